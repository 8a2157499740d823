/*
 * Runs the backup, restore and verify flows through the SimpleFloatProperty overloads. It also
 * checks the Result code for null, empty or invalid arguments, for a backup whose XML report was
 * altered, and for a destination folder removed while saving. copiaConXML makes the altered
 * backups by rewriting only the XML entry of the shared backup. Each test drops the databases it
 * created.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

/**
 * The SimpleFloatProperty generation: backup, restore and verify against the MariaDB server.
 */
public class JalralioXSaverTest {

    /**
     * A copy of the shared backup whose XML report is changed by cambio.
     */
    private static File copiaConXML(String nombre, UnaryOperator<String> cambio) throws Exception {
        // Written under the working directory with the given name.
        File copia = new File(nombre);
        // Entries are copied byte for byte, and only those ending in .xml go through cambio.
        try (ZipFile zip = new ZipFile(Servidor.respaldo()); ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(copia))) {
            for (ZipEntry entrada : Collections.list(zip.entries())) {
                byte[] datos = zip.getInputStream(entrada).readAllBytes();
                if (entrada.getName().endsWith(".xml")) {
                    // The text is decoded and re-encoded as UTF-8 around the change.
                    datos = cambio.apply(new String(datos, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                // A fresh entry with only the name is used, because the original entry's stored
                // sizes would not match altered XML.
                salida.putNextEntry(new ZipEntry(entrada.getName()));
                salida.write(datos);
                salida.closeEntry();
            }
        }
        return copia;
    }

    @Test
    public void respaldaRestauraYVerifica() throws Exception {
        File sr = Servidor.respaldo();
        List<String> entradas = new ArrayList<>();
        try (ZipFile zip = new ZipFile(sr)) {
            zip.stream().forEach(e -> entradas.add(e.getName().substring(e.getName().lastIndexOf('.'))));
        }
        assertTrue(entradas.containsAll(List.of(".sql", ".xml", ".html")), entradas.toString());

        Servidor.borrar("muestra_rest");
        SimpleFloatProperty progress = new SimpleFloatProperty();
        float[] maximo = {0};
        // Keeps the highest progress seen, so a later reset to zero does not hide that progress
        // was reported.
        progress.addListener((obs, anterior, nuevo) -> maximo[0] = Math.max(maximo[0], nuevo.floatValue()));
        JalralioXSaver saver = Servidor.saver();
        assertEquals(Enumerator.Result.OK, saver.restore("muestra_rest", sr, progress, null, null));
        assertTrue(maximo[0] > 0);
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_rest"));

        assertEquals(Enumerator.Result.OK, saver.verify("muestra_rest", sr, new SimpleFloatProperty(), null));
        Servidor.ejecutar("DELETE FROM muestra_rest.venta WHERE ven_id = 1");
        // Deleting one venta row leaves 3 rows where the backup's report has 4, so verify returns
        // ERROR.
        assertEquals(Enumerator.Result.ERROR, saver.verify("muestra_rest", sr, new SimpleFloatProperty(), null));
        Servidor.borrar("muestra_rest");
    }

    @Test
    public void unReporteQueNoCuadraEsUnError() throws Exception {
        JalralioXSaver saver = Servidor.saver();
        // A report naming no tables fails verify in both overloads.
        File roto = copiaConXML("reporte_roto.sr", xml -> "<basededatos name=\"x\"></basededatos>");
        assertEquals(Enumerator.Result.ERROR, saver.verify("muestra", roto, new SimpleFloatProperty(), null));
        assertEquals(Enumerator.Result.ERROR, saver.verify("muestra", roto, new JProgressBar(), null));

        // The report expects more rows than the dump holds: the restored database is dropped and
        // the backup file is kept.
        File incompleto = copiaConXML("incompleto.sr", xml -> xml.replace("nombre=\"venta\">4<", "nombre=\"venta\">9<"));
        Servidor.borrar("muestra_incompleta");
        // The cast picks the overload for null. conteos throwing afterwards shows the database no
        // longer exists, checked for each overload.
        assertEquals(Enumerator.Result.ERROR, saver.restore("muestra_incompleta", incompleto, (SimpleFloatProperty) null, null, null));
        assertThrows(SQLException.class, () -> Servidor.conteos("muestra_incompleta"));
        assertEquals(Enumerator.Result.ERROR, saver.restore("muestra_incompleta", incompleto, (JProgressBar) null, null, null));
        assertThrows(SQLException.class, () -> Servidor.conteos("muestra_incompleta"));
        assertTrue(incompleto.exists());
    }

    @Test
    public void saveAvisaSiElRespaldoNoLlegaALaCarpeta() throws Exception {
        Servidor.respaldo();
        Servidor.crearMuestra("muestra_destino");
        File destino = Files.createTempDirectory("destino").toFile();
        File destinoBarra = Files.createTempDirectory("destino").toFile();
        // The folders go away while the backups are made, before the archives are moved there.
        CompletableFuture.runAsync(() -> {
            try {
                // After 8 seconds both folders are removed; the saves must still be running then
                // for IOFAIL to result.
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                return;
            }
            // File.delete removes a directory only when it is empty, which holds until the
            // archives are moved in.
            destino.delete();
            destinoBarra.delete();
        });
        // The bar overload runs on another thread, so both saves lose their folder at the same
        // time.
        CompletableFuture<Enumerator.Result> barra = CompletableFuture.supplyAsync(() -> Servidor.saver().save("muestra_destino", destinoBarra, new JProgressBar(), null));
        assertEquals(Enumerator.Result.IOFAIL, Servidor.saver().save("muestra", destino, new SimpleFloatProperty(), null, false));
        assertEquals(Enumerator.Result.IOFAIL, barra.get());
        // The folders stay gone, so no archive was placed there.
        assertFalse(destino.exists() || destinoBarra.exists());
        Servidor.borrar("muestra_destino");
    }

    @Test
    public void restoreRechazaNombreArchivoYBaseExistente() throws Exception {
        File sr = Servidor.respaldo();
        JalralioXSaver saver = Servidor.saver();
        File carpeta = Files.createTempDirectory("x.sr").toFile();
        File noSr = Files.createTempFile("respaldo", ".zip").toFile();
        // A null or empty name gives NULL before the file is looked at.
        assertEquals(Enumerator.Result.NULL, saver.restore(null, sr, (SimpleFloatProperty) null, null, null));
        assertEquals(Enumerator.Result.NULL, saver.restore("", sr, (SimpleFloatProperty) null, null, null));
        // A .zip file and a directory named like x.sr both give INVALID_BACKUP, so only a regular
        // file with the backup form is accepted.
        assertEquals(Enumerator.Result.INVALID_BACKUP, saver.restore("nueva", noSr, (SimpleFloatProperty) null, null, null));
        assertEquals(Enumerator.Result.INVALID_BACKUP, saver.restore("nueva", carpeta, (SimpleFloatProperty) null, null, null));
        // An invalid name, an existing database with data and a saver with no connection settings
        // each give ERROR.
        assertEquals(Enumerator.Result.ERROR, saver.restore("mal-nombre", sr, (SimpleFloatProperty) null, null, null));
        assertEquals(Enumerator.Result.ERROR, saver.restore("muestra", sr, (SimpleFloatProperty) null, null, null));
        assertEquals(Enumerator.Result.ERROR, new JalralioXSaver().restore("nueva", sr, (SimpleFloatProperty) null, null, null));
    }

    @Test
    public void saveRechazaCarpetaONombreInvalido() throws Exception {
        JalralioXSaver saver = Servidor.saver();
        File carpeta = Files.createTempDirectory("destino").toFile();
        File archivo = Files.createTempFile("destino", ".txt").toFile();
        // A missing folder or a null or empty name gives NULL, a plain file as folder gives FAIL,
        // and an unconfigured saver gives ERROR; none of them writes anything.
        assertEquals(Enumerator.Result.NULL, saver.save("muestra", new File(carpeta, "falta"), null, null, false));
        assertEquals(Enumerator.Result.NULL, saver.save(null, carpeta, null, null, false));
        assertEquals(Enumerator.Result.FAIL, saver.save("muestra", archivo, null, null, false));
        assertEquals(Enumerator.Result.NULL, saver.save("", carpeta, null, null, false));
        assertEquals(Enumerator.Result.ERROR, new JalralioXSaver().save("muestra", carpeta, null, null, false));
        assertEquals(0, carpeta.list().length);
    }

    @Test
    public void restaurarEstaticoYRespaldarEnHilo() throws Exception {
        File sr = Servidor.respaldo();
        Servidor.borrar("muestra_estatico");
        assertEquals(Enumerator.Result.OK, JalralioXSaver.restaurar(Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, "muestra_estatico", sr));
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_estatico"));
        // A missing backup file gives ERROR, while a wrong password gives DB404.
        assertEquals(Enumerator.Result.ERROR, JalralioXSaver.restaurar(Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, "otra", new File("no_existe.sr")));
        assertEquals(Enumerator.Result.DB404, JalralioXSaver.restaurar(Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, "mala", "otra", sr));

        File carpeta = Files.createTempDirectory("hilo").toFile();
        JLabel label = new JLabel();
        Servidor.saver().respaldar("muestra_estatico", carpeta, label);
        // Same one-second polling as esperar, for up to 180 seconds, for the label-only overload.
        for (int i = 0; i < 180 && !"Listo".equals(label.getText()); i++) {
            Thread.sleep(1000);
        }
        assertEquals("Listo", label.getText());
        assertEquals(1, carpeta.list((dir, nombre) -> nombre.endsWith(".sr")).length);
        Servidor.borrar("muestra_estatico");
    }
}
