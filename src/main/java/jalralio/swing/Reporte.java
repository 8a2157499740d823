/*
 * A dialog with a three-column table: table name, row count and expected count. setData refills
 * the table from a list of Tabla and puts the report's database in the title. The three-argument
 * form also names the database it was compared against.
 */
package jalralio.swing;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import jalralio.xsaver.DBReporte;
import jalralio.xsaver.Tabla;

/**
 * Lists the tables whose row counts differ.
 */
public class Reporte extends JDialog {

    private final DefaultTableModel modelo = new DefaultTableModel(new Object[]{"Tabla", "Registros", "Esperados"}, 0);

    public Reporte(Frame owner, boolean modal) {
        super(owner, modal);
        add(new JScrollPane(new JTable(modelo)));
        setSize(500, 400);
        setLocationRelativeTo(owner);
    }

    public void setData(ArrayList<Tabla> tablas, DBReporte reporte) {
        setTitle("Tablas con errores: " + reporte.getDB());
        // Clearing the rows first stops repeated calls from adding rows to the previous report.
        modelo.setRowCount(0);
        tablas.forEach(tabla -> modelo.addRow(tabla.toObject()));
    }

    public void setData(ArrayList<Tabla> tablas, DBReporte reporte, DBReporte actual) {
        // This call has to come before the title is extended, because the two-argument form
        // overwrites the title. For example, databases A and B give "Tablas con errores: A contra
        // B".
        setData(tablas, reporte);
        setTitle(getTitle() + " contra " + actual.getDB());
    }
}
