/*
 * Renders a DBReporte as one HTML page and writes it as UTF-8. The one-argument form builds a file
 * name from the database and the current time, passes it to the two-argument form and returns that
 * file. The page lists the database details followed by one table row per table.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the HTML page of a report: database, company, version, date and each table with its
 * row count.
 */
public class ReportBuilder {

    public static void crearReporte(DBReporte reporte, File html) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><head><meta charset=\"UTF-8\"><title>Reporte ").append(reporte.getDB()).append("</title></head><body>\n");
        builder.append("<h1>Base de datos: ").append(reporte.getDB()).append("</h1>\n");
        builder.append("<p>Empresa: ").append(reporte.getEmpresa()).append("</p>\n");
        builder.append("<p>Version: ").append(reporte.getVersion()).append("</p>\n");
        builder.append("<p>Fecha: ").append(reporte.getDate()).append("</p>\n");
        builder.append("<table border=\"1\"><tr><th>Tabla</th><th>Registros</th></tr>\n");
        // Copying into a TreeMap lists the tables alphabetically by name, whatever order getMap
        // returns them in.
        new TreeMap<>(reporte.getMap()).forEach((tabla, registros)
                -> builder.append("<tr><td>").append(tabla).append("</td><td>").append(registros).append("</td></tr>\n"));
        builder.append("</table></body></html>\n");
        try {
            Files.write(html.toPath(), builder.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // A write failure is only logged. Callers, including the one-argument form, still get
            // the File back even though nothing was written.
            Logger.getLogger(ReportBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static File crearReporte(DBReporte reporte) {
        // The millisecond timestamp keeps two reports of the same database apart, as in
        // reporte_tienda_<millis>.html.
        File html = Tools.getTemporaryFile(null, "reporte_" + reporte.getDB() + "_" + System.currentTimeMillis() + ".html");
        crearReporte(reporte, html);
        return html;
    }
}
