/*
 * Exercises the Swing models that sit over observable lists. ObservableArrayList reports each
 * change to one listener. ObservableListModel, ObservableComboBoxModel and ObservableTableModel
 * either wrap such a list or expose one through getItems, so editing the list alone must reach the
 * model and its component. Fila is the row type for the table model: toVector turns it into cells
 * and setValues writes them back. Each test builds its own models on fresh components, so no state
 * is shared between tests.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

/**
 * The Swing models over observable lists.
 */
public class ModelosTest {

    /**
     * Row with two cells, name at index 0 and count at index 1, the order both methods rely on.
     */
    public static class Fila implements Vectorizable {
        String nombre;
        int cantidad;

        Fila(String nombre, int cantidad) {
            this.nombre = nombre;
            this.cantidad = cantidad;
        }

        @Override
        public Object[] toVector() {
            return new Object[]{nombre, cantidad};
        }

        @Override
        public void setValues(Object[] row) {
            // nombre is written before parseInt can throw, so a failing row such as {"Pan",
            // "siete"} still changes the name but leaves cantidad as it was.
            nombre = (String) row[0];
            // Going through toString lets the cell arrive either as a String typed in or as an
            // Integer; a non-number throws NumberFormatException.
            cantidad = Integer.parseInt(row[1].toString());
        }
    }

    @Test
    public void observableArrayListAvisaCadaCambio() {
        List<String> avisos = new ArrayList<>();
        ObservableArrayList<String> lista = new ObservableArrayList<>();
        lista.setListener(avisos::add);
        lista.add("a");
        lista.add(0, "b");
        lista.set(1, "c");
        lista.remove("b");
        // Trace: add gives [a], add(0, b) gives [b, a], set(1, c) gives [b, c], and remove(b)
        // gives [c].
        assertEquals(List.of("c"), lista);
        // The listener gets the item that each add or set brings, in call order; the fourth
        // notice, from the removal, is counted but its value is not checked.
        assertEquals(List.of("a", "b", "c"), avisos.subList(0, 3));
        assertEquals(4, avisos.size());
    }

    @Test
    public void observableListModelRespetaElLimite() {
        List<String> avisos = new ArrayList<>();
        ObservableListModel<String> modelo = new ObservableListModel<>(v -> avisos.add("cambio"), new JList<>());
        modelo.setMaxOccurs(2);
        modelo.add("uno");
        modelo.add("dos");
        // The third add goes past the limit of two and is refused rather than pushing out the
        // oldest item: had "uno" been dropped, index 1 would hold "tres", not "dos".
        modelo.add("tres");
        assertEquals(2, modelo.getSize());
        assertEquals("dos", modelo.getElementAt(1));
        modelo.remove(0);
        assertEquals(1, modelo.getSize());
        // Only a lower bound on the notices is checked, so how many each change sends is left
        // open.
        assertEquals(true, avisos.size() >= 4);

        // A model made from its items alone tells a JList of each change.
        List<Integer> eventos = new ArrayList<>();
        ObservableArrayList<String> items = new ObservableArrayList<>();
        ObservableListModel<String> soloItems = new ObservableListModel<>(items);
        soloItems.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) { eventos.add(e.getType()); }
            public void intervalRemoved(ListDataEvent e) { eventos.add(e.getType()); }
            public void contentsChanged(ListDataEvent e) { eventos.add(e.getType()); }
        });
        items.add("uno");
        // One add on the wrapped list yields exactly one ListDataEvent to the registered listener.
        assertEquals(1, eventos.size());
    }

    @Test
    public void observableComboBoxModelLlenaElCombo() {
        JComboBox<String> combo = new JComboBox<>();
        ObservableComboBoxModel<String> modelo = new ObservableComboBoxModel<>(combo, "a", "b");
        combo.setModel(modelo);
        // setItems replaces the two items given to the constructor.
        modelo.setItems(List.of("x", "y", "z"));
        assertEquals(List.of("x", "y", "z"), modelo.getItems());
        modelo.selectIndex(2);
        assertEquals("z", modelo.getCastedSelectedItem());
        modelo.drop();
        assertEquals(true, modelo.isEmpty());
        modelo.setItems(List.of("x"));
        // Setting an empty list after a non-empty one must leave the model empty, so setItems
        // replaces rather than appends.
        modelo.setItems(List.of());
        assertEquals(true, modelo.isEmpty());
    }

    @Test
    public void observableTableModelEscribeLaEdicionEnElElemento() {
        ObservableTableModel<Fila> modelo = new ObservableTableModel<>(new String[]{"Nombre", "Cantidad"}, new JTable());
        Fila leche = new Fila("Leche", 2);
        // Rows are added through the live list that getItems returns, and the row count follows
        // it.
        modelo.getItems().add(leche);
        modelo.getItems().add(new Fila("Pan", 10));
        assertEquals(2, modelo.getRowCount());
        assertEquals("Pan", modelo.getValueAt(1, 0));
        // The edit reaches Fila.setValues, so the String "7" becomes the int 7 and reads back as 7
        // through toVector.
        modelo.setValueAt("7", 0, 1);
        assertEquals(7, leche.cantidad);
        assertEquals(7, modelo.getValueAt(0, 1));
        List<String> errores = new ArrayList<>();
        modelo.setOnError(v -> errores.add("error"));
        // "siete" fails parseInt; the model is expected to hand the failure to the onError handler
        // once and leave the count at 7.
        modelo.setValueAt("siete", 0, 1);
        assertEquals(List.of("error"), errores);
        assertEquals(7, leche.cantidad);

        // Made from the table alone, its cells are read-only until marked editable, also the
        // columns that setColumns adds.
        ObservableTableModel<Fila> soloTabla = new ObservableTableModel<>(new JTable());
        assertEquals(false, soloTabla.isCellEditable(0, 0));
        ObservableArrayList<String> columnas = new ObservableArrayList<>();
        columnas.add("Nombre");
        soloTabla.setColumns(columnas);
        assertEquals(1, soloTabla.getColumnCount());
        // The column list passed to setColumns stays live: adding to it afterwards raises the
        // column count from 1 to 2.
        columnas.add("Cantidad");
        assertEquals(2, soloTabla.getColumnCount());
        soloTabla.getItems().add(new Fila("Pan", 10));
        // Editability is set per column, so marking column 0 leaves column 1 of the same row
        // read-only.
        soloTabla.setColumnEditable(0, true);
        assertEquals(true, soloTabla.isCellEditable(0, 0));
        assertEquals(false, soloTabla.isCellEditable(0, 1));
    }
}
