/*
 * Every 100 ms a Swing Timer on the event thread scans the open windows and handles each showing
 * JDialog once. An option pane has its message recorded and then gets the fixed answer. Any other
 * dialog has its title and table rows copied, and is then disposed. Tests wrap the dialog-raising
 * call in try-with-resources and read the lists afterwards. The lists are copy-on-write because
 * the event thread fills them while the test thread reads them.
 */
package jalralio.xsaver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: answers every dialog that opens on the (Xvfb) display with one option, keeping the
 * messages of the JOptionPanes and the title and table rows of the other dialogs, which it closes.
 */
public class Dialogos implements AutoCloseable {

    /**
     * Holds each pane's raw message object, which may be a component rather than text, in the
     * order found.
     */
    public final List<Object> mensajes = new CopyOnWriteArrayList<>();
    public final List<String> titulos = new CopyOnWriteArrayList<>();
    public final List<List<Object>> filas = new CopyOnWriteArrayList<>();
    /**
     * Compared by identity, so a window is handled on one tick only; an answered pane can stay
     * showing until its caller closes it, and without this its message would be recorded again.
     */
    private final Set<Object> vistos = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Timer timer;

    public Dialogos(int respuesta) {
        timer = new Timer(100, e -> {
            for (Window ventana : Window.getWindows()) {
                if (!ventana.isShowing() || !(ventana instanceof JDialog) || !vistos.add(ventana)) {
                    continue;
                }
                JOptionPane pane = buscar(((JDialog) ventana).getContentPane(), JOptionPane.class);
                if (pane != null) {
                    mensajes.add(pane.getMessage());
                    // Without this, an input pane would hand back no usable input, so the initial
                    // selection becomes the typed answer.
                    if (pane.getWantsInput()) {
                        pane.setInputValue(pane.getInitialSelectionValue());
                    }
                    pane.setValue(respuesta);
                } else {
                    titulos.add(((JDialog) ventana).getTitle());
                    JTable tabla = buscar(((JDialog) ventana).getContentPane(), JTable.class);
                    // A dialog with no table records only its title.
                    for (int i = 0; tabla != null && i < tabla.getRowCount(); i++) {
                        List<Object> fila = new ArrayList<>();
                        for (int j = 0; j < tabla.getColumnCount(); j++) {
                            fila.add(tabla.getValueAt(i, j));
                        }
                        // One list per row in column order, e.g. a report row becomes [venta, 4,
                        // 3].
                        filas.add(fila);
                    }
                    ventana.dispose();
                }
            }
        });
        timer.start();
    }

    /**
     * Depth-first with the parent checked before its children; gives the first match, or null when
     * none exists.
     */
    private static <T> T buscar(Component componente, Class<T> tipo) {
        if (tipo.isInstance(componente)) {
            return tipo.cast(componente);
        }
        if (componente instanceof Container) {
            for (Component hijo : ((Container) componente).getComponents()) {
                T encontrado = buscar(hijo, tipo);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        // Runs stop on the event thread and waits, so a tick already running has finished before
        // the test reads the lists.
        SwingUtilities.invokeAndWait(timer::stop);
    }
}
