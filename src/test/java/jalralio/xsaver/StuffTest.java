/*
 * Checks JalralioXSaver against real databases on the test server in three areas: reading a report
 * of a sample database, deciding whether a database counts as clean, and running commands that
 * change it. Each test creates its own sample through Servidor under a distinct name and logs in
 * with Servidor.saver. valor reads single results straight over JDBC for comparison.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Stuff's jobs on a database: inspect it and change it.
 */
public class StuffTest {

    private static String valor(String sql) throws Exception {
        try (Connection conexion = Servidor.conectar()) {
            ResultSet fila = conexion.createStatement().executeQuery(sql);
            // Returns the first column of the first row, or null when the query yields no row.
            return fila.next() ? fila.getString(1) : null;
        }
    }

    @Test
    public void getWrapperLeeTablasConteosYDatosDeLaEmpresa() throws Exception {
        Servidor.crearMuestra("muestra_stuff");
        JalralioXSaver saver = Servidor.saver();
        DBReporte reporte = saver.getWrapper("muestra_stuff");
        // Both sides go into TreeMaps so the comparison ignores the order of the report's map.
        assertEquals(Servidor.conteos("muestra_stuff"), new TreeMap<>(reporte.getMap()));
        assertEquals("Abarrotes Lupita SA", reporte.getEmpresa());
        assertEquals("3.1", reporte.getVersion());
        assertEquals("2018-06-01", reporte.getLastFecha());
        assertEquals(0, reporte.getFunciones());
        assertEquals("muestra_stuff", reporte.getDB());
        // A table that the database lacks is reported as -1.
        assertEquals(-1, saver.getNumeroDeDatos("muestra_stuff", "no_existe"));
        saver.desconectar();
        assertFalse(saver.isConectado());
        // Once disconnected, counting is expected to give 0 rather than fail.
        assertEquals(0, saver.getNumeroDeDatos("muestra_stuff", "venta"));
    }

    @Test
    public void isCleanDBSoloConKorsanVacia() throws Exception {
        Servidor.crearMuestra("muestra_limpia");
        JalralioXSaver saver = Servidor.saver();
        // The sample alone is not clean; only an empty korsan table makes it clean, and one row in
        // that table makes it not clean again.
        assertFalse(saver.isCleanDB("muestra_limpia"));
        Servidor.ejecutar("CREATE TABLE muestra_limpia.korsan (id INT)");
        assertTrue(saver.isCleanDB("muestra_limpia"));
        Servidor.ejecutar("INSERT INTO muestra_limpia.korsan VALUES (1)");
        assertFalse(saver.isCleanDB("muestra_limpia"));
        Servidor.borrar("muestra_limpia");
    }

    @Test
    public void cambiaLaBase() throws Exception {
        Servidor.crearMuestra("muestra_cambios");
        Servidor.ejecutar("CREATE TABLE muestra_cambios.abonocliente (id INT)");
        JalralioXSaver saver = Servidor.saver();

        assertTrue(saver.instalarJalralioRegex("muestra_cambios"));
        // Installing a second time must still succeed and still leave exactly one function.
        assertTrue(saver.instalarJalralioRegex("muestra_cambios"));
        assertEquals(1, saver.getFunciones("muestra_cambios"));
        assertEquals("a-b", valor("SELECT muestra_cambios.regex_replace('[0-9]', '-', 'a1b2')"));

        assertTrue(saver.cleanAPI("muestra_cambios"));
        assertEquals("", valor("SELECT claveApi FROM muestra_cambios.empresa"));

        // The lowercase abonocliente created above is expected to come out renamed as
        // abonoCliente.
        saver.convertirWindowsToUnix("muestra_cambios");
        assertTrue(Servidor.conteos("muestra_cambios").containsKey("abonoCliente"));

        // Starting from 16 MiB (16777216) shows that setMaxPacketSize raises the global limit to 1
        // GiB, which is 1073741824 bytes.
        Servidor.ejecutar("SET GLOBAL max_allowed_packet=16777216");
        saver.setMaxPacketSize();
        assertEquals("1073741824", valor("SELECT @@GLOBAL.max_allowed_packet"));
        Servidor.borrar("muestra_cambios");
    }
}
