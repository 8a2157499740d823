/*
 * Checks jalralio.Main end to end. With the backup copied under its fixed name into a working
 * directory, Main must restore it into the database rest on the server given by the environment or
 * the defaults, printing progress. With an empty directory, it must report that the file is
 * missing.
 */
package jalralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import jalralio.xsaver.Servidor;

/**
 * Main restores its fixed backup file into "rest" on the server it names (127.0.0.1:3305, root);
 * .ci/run starts that server. JALRALIO_MAIN_PORT and _PASS say where it is.
 */
public class MainTest {

    /**
     * Java unescapes this to a leading double backslash. On a Unix-like file system backslashes
     * are ordinary characters, so new File(directorio, ARCHIVO) is a single file directly inside
     * directorio.
     */
    private static final String ARCHIVO = "\\\\Mac\\Home\\Documents\\respaldo_rest-180602__1527964705347_NA.sr";

    @Test
    public void restauraElRespaldoFijoEnRest() throws Exception {
        String url = "jdbc:mysql://" + Servidor.HOST + ":" + Servidor.ajuste("JALRALIO_MAIN_PORT", "3305") + "/";
        try (Connection conexion = DriverManager.getConnection(url, "root", Servidor.ajuste("JALRALIO_MAIN_PASS", "PASSWORD_PLACEHOLDER"))) {
            // Dropping rest first means the count below reflects only this run's restore.
            conexion.createStatement().execute("DROP DATABASE IF EXISTS rest");
            File directorio = Files.createTempDirectory("main").toFile();
            Files.copy(Servidor.respaldo().toPath(), new File(directorio, ARCHIVO).toPath());
            String salida = Servidor.salida(Servidor.java(directorio, "jalralio.Main"));
            assertTrue(salida.contains("Progress: "));
            ResultSet filas = conexion.createStatement().executeQuery("SELECT COUNT(*) FROM rest.venta");
            filas.next();
            // The shared backup holds four venta rows.
            assertEquals(4, filas.getInt(1));
            conexion.createStatement().execute("DROP DATABASE rest");
        }
    }

    @Test
    public void sinArchivoLoDice() throws Exception {
        String salida = Servidor.salida(Servidor.java(Files.createTempDirectory("main").toFile(), "jalralio.Main"));
        assertTrue(salida.contains("No existe el archivo de respaldo"));
    }
}
