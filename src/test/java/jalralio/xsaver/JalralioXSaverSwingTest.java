/*
 * Drives the JProgressBar and JLabel overloads of JalralioXSaver against the test server set up by
 * Servidor. Each test creates its own sample databases and drops them at the end. With dialog
 * support on, Dialogos answers and records the dialogs, and the assertions check the answers and
 * the recorded messages. The background variants (respaldar, restaurar, verificar) return at once,
 * so esperar polls their label for the final text. Progress is checked through the peak value the
 * bar reached, not its final value.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jalralio.swing.Directorio;

/**
 * The JProgressBar generation of JalralioXSaver and its dialogs, under the X display.
 */
public class JalralioXSaverSwingTest {

    /**
     * The flag is cleared on a new instance, so this only reaches later tests if the flag outlives
     * a single instance.
     */
    @AfterEach
    public void sinSoporte() {
        new JalralioXSaver().setSoporte(false);
    }

    /**
     * Stores the highest value the bar ever held in a one-element array, which the listener lambda
     * can write to; this still proves progress happened if the bar is reset later.
     */
    private static int[] maximo(JProgressBar barra) {
        int[] maximo = {0};
        barra.addChangeListener(e -> maximo[0] = Math.max(maximo[0], barra.getValue()));
        return maximo;
    }

    /**
     * Checks once a second, up to 180 times, since the label is set from a background thread; the
     * final assert reports expected and actual text on timeout.
     */
    private static void esperar(JLabel label, String texto) throws InterruptedException {
        for (int i = 0; i < 180 && !texto.equals(label.getText()); i++) {
            Thread.sleep(1000);
        }
        assertEquals(texto, label.getText());
    }

    @Test
    public void saveConBarraPreguntaElNombreYMuestraElDirectorio() throws Exception {
        Servidor.crearMuestra("muestra_barra");
        File carpeta = Files.createTempDirectory("barra").toFile();
        JalralioXSaver saver = Servidor.saver();
        saver.setSoporte(true);
        JProgressBar barra = new JProgressBar();
        int[] maximo = maximo(barra);
        // OK answers both the name prompt, with its initial value, and the closing message.
        try (Dialogos dialogos = new Dialogos(JOptionPane.OK_OPTION)) {
            assertEquals(Enumerator.Result.OK, saver.save("muestra_barra", carpeta, barra, new JLabel()));
            File[] sr = carpeta.listFiles((dir, nombre) -> nombre.endsWith(".sr"));
            assertEquals(1, sr.length);
            List<String> entradas = new ArrayList<>();
            try (ZipFile zip = new ZipFile(sr[0])) {
                // Keeps each entry name from its last dot, so "muestra.sql" becomes ".sql".
                zip.stream().forEach(e -> entradas.add(e.getName().substring(e.getName().lastIndexOf('.'))));
            }
            assertTrue(entradas.containsAll(List.of(".sql", ".xml", ".html")), entradas.toString());
            assertTrue(maximo[0] > 0);
            // The first message is the name prompt; the last is a Directorio component whose child
            // at index 1 is a text field holding the written file's path.
            assertEquals("Ingresa el nombre del respaldo.", dialogos.mensajes.get(0));
            Directorio directorio = (Directorio) dialogos.mensajes.get(dialogos.mensajes.size() - 1);
            assertEquals(sr[0].getAbsolutePath(), ((JTextField) directorio.getComponent(1)).getText());
        }
        Servidor.borrar("muestra_barra");
    }

    @Test
    public void saveEstaticoYRespaldarEnHilo() throws Exception {
        Servidor.crearMuestra("muestra_estatica");
        File carpeta = Files.createTempDirectory("estatico").toFile();
        // The static form reports success as a boolean instead of a Result.
        assertTrue(JalralioXSaver.save(Servidor.HOST, Servidor.USUARIO, Servidor.PASSWORD, Servidor.PUERTO, "muestra_estatica", carpeta));
        assertEquals(1, carpeta.list((dir, nombre) -> nombre.endsWith(".sr")).length);

        File otra = Files.createTempDirectory("hilo").toFile();
        JLabel label = new JLabel();
        // Returns before the backup ends; the label switching to "Listo" marks completion.
        Servidor.saver().respaldar("muestra_estatica", otra, new JProgressBar(), label);
        esperar(label, "Listo");
        assertEquals(1, otra.list((dir, nombre) -> nombre.endsWith(".sr")).length);
        Servidor.borrar("muestra_estatica");
    }

    @Test
    public void restoreConBarraLlenaElCombo() throws Exception {
        File sr = Servidor.respaldo();
        // Both targets are dropped first so each restore starts from a missing database.
        Servidor.borrar("muestra_combo", "muestra_combo2");
        JProgressBar barra = new JProgressBar();
        int[] maximo = maximo(barra);
        JComboBox<String> combo = new JComboBox<>();
        JalralioXSaver saver = Servidor.saver();
        assertEquals(Enumerator.Result.OK, saver.restore("muestra_combo", sr, barra, new JLabel(), combo));
        // conteos maps table names to row counts, so equal maps mean every table came back with
        // the same number of rows.
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_combo"));
        assertTrue(maximo[0] > 0);
        assertTrue(((javax.swing.DefaultComboBoxModel<String>) combo.getModel()).getIndexOf("muestra_combo") >= 0);

        JLabel label = new JLabel();
        // A null combo is accepted here.
        saver.restaurar("muestra_combo2", sr, new JProgressBar(), label, null);
        esperar(label, "Listo");
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_combo2"));
        Servidor.borrar("muestra_combo", "muestra_combo2");
    }

    @Test
    public void restoreEnBaseExistentePreguntaYRechazaLaQueTieneDatos() throws Exception {
        File sr = Servidor.respaldo();
        Servidor.borrar("muestra_vacia");
        Servidor.ejecutar("CREATE DATABASE muestra_vacia", "CREATE TABLE muestra_vacia.korsan (id INT)");
        JalralioXSaver saver = Servidor.saver();
        // Without support there is no one to ask, so an existing database yields DB404.
        assertEquals(Enumerator.Result.DB404, saver.restore("muestra_vacia", sr, new JProgressBar(), null, null));

        saver.setSoporte(true);
        try (Dialogos dialogos = new Dialogos(JOptionPane.YES_OPTION)) {
            // With support on and YES given, the restore goes ahead into the existing database,
            // whose one table is empty.
            assertEquals(Enumerator.Result.OK, saver.restore("muestra_vacia", sr, new JProgressBar(), null, null));
            assertEquals("Deseas usar la base de datos muestra_vacia ?", dialogos.mensajes.get(0));
        }
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_vacia"));

        Servidor.ejecutar("CREATE TABLE muestra_vacia.korsan (id INT)", "INSERT INTO muestra_vacia.korsan VALUES (1)");
        try (Dialogos dialogos = new Dialogos(JOptionPane.YES_OPTION)) {
            // A table holding a row makes the restore refuse with ERROR, and the row is still
            // there afterwards.
            assertEquals(Enumerator.Result.ERROR, saver.restore("muestra_vacia", sr, new JProgressBar(), null, null));
            assertTrue(dialogos.mensajes.contains("No se puede restaurar en una Base de Datos Existente con datos."));
        }
        assertEquals(1, Servidor.conteos("muestra_vacia").get("korsan"));
        Servidor.borrar("muestra_vacia");
    }

    @Test
    public void verifyConBarraMuestraElReporteDeLasDiferencias() throws Exception {
        File sr = Servidor.respaldo();
        JalralioXSaver saver = Servidor.saver();
        // A database checked against its own backup gives OK, and the background variant reports
        // the no-errors text.
        assertEquals(Enumerator.Result.OK, saver.verify("muestra", sr, new JProgressBar(), null));
        JLabel label = new JLabel();
        saver.verificar("muestra", sr, new JProgressBar(), label);
        esperar(label, "No se registraron errores");

        Servidor.crearMuestra("muestra_distinta");
        // Removing one venta row makes the report differ from the backup's count.
        Servidor.ejecutar("DELETE FROM muestra_distinta.venta WHERE ven_id = 1");
        try (Dialogos dialogos = new Dialogos(JOptionPane.OK_OPTION)) {
            assertEquals(Enumerator.Result.ERROR, saver.verify("muestra_distinta", sr, new JProgressBar(), null));
            assertTrue(dialogos.titulos.get(0).contains("muestra"));
            // The report dialog's row lists the table, the backup's count (4), then the current
            // count (3).
            assertTrue(dialogos.filas.contains(List.of("venta", 4, 3)), dialogos.filas.toString());
        }
        Servidor.borrar("muestra_distinta");
    }

    @Test
    public void checkSRRevisarYGenerarSR() throws Exception {
        File sr = Servidor.respaldo();
        // A valid backup gives an empty result.
        assertTrue(JalralioXSaver.checkSR(null, sr, new JProgressBar(), null).isEmpty());
        assertTrue(JalralioXSaver.revisar("muestra", Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, sr, new JProgressBar()));
        Servidor.crearMuestra("muestra_distinta2");
        Servidor.ejecutar("DELETE FROM muestra_distinta2.venta WHERE ven_id = 1");
        assertFalse(JalralioXSaver.revisar("muestra_distinta2", Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, sr, new JProgressBar()));
        Servidor.borrar("muestra_distinta2");

        // generarSR prints the HTML and XML paths last, so stdout is captured; the finally
        // restores it even if generation throws.
        File sql = Zipper.unZipSQL(sr, null);
        File destino = Files.createTempDirectory("sr").toFile();
        PrintStream salida = System.out;
        ByteArrayOutputStream impreso = new ByteArrayOutputStream();
        System.setOut(new PrintStream(impreso, true));
        try {
            JalralioXSaver.generarSR(sql, new JProgressBar(), destino);
        } finally {
            System.setOut(salida);
        }
        String[] lineas = impreso.toString().trim().split("\n");
        File xml = new File(lineas[lineas.length - 1].trim());
        File html = new File(lineas[lineas.length - 2].trim());
        // The XML report built from the dump must match the live row counts of muestra.
        assertEquals(Servidor.conteos("muestra"), new java.util.TreeMap<>(XMLReportDecoder.decode(xml).getMap()));
        assertTrue(Files.readString(html.toPath()).contains("venta"));
        assertTrue(new File(destino, "generated_SR").isDirectory());
    }

    @Test
    public void dialogosSoloConSoporte() throws Exception {
        JalralioXSaver saver = new JalralioXSaver();
        try (Dialogos dialogos = new Dialogos(JOptionPane.NO_OPTION)) {
            saver.dialog("sin soporte");
            assertFalse(saver.preguntar("sin soporte?"));
            saver.setSoporte(true);
            saver.dialog("con soporte");
            assertFalse(saver.preguntar("con soporte?"));
            assertEquals(List.of("con soporte", "con soporte?"), dialogos.mensajes);
        }
        try (Dialogos dialogos = new Dialogos(JOptionPane.YES_OPTION)) {
            // A YES answer makes preguntar return true.
            assertTrue(saver.preguntar("si?"));
        }
    }
}
