/*
 * Gives the tests one place for the database server. Connection settings are read once at class
 * load. Plain JDBC helpers run statements and count rows, and a factory returns a logged-in
 * JalralioXSaver. crearMuestra loads the muestra.sql resource into a fresh database, and respaldo
 * builds the "muestra" sample, saves it once and hands every later caller the same .sr file. java
 * and salida start a child JVM on the current classpath and collect its merged output; salida must
 * read that output before the exit is relied on.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javafx.beans.property.SimpleFloatProperty;

/**
 * Test helper: the MariaDB server the tests log in to (settings JALRALIO_DB_HOST, _PORT, _USER,
 * _PASS as system properties or environment), the sample database and one shared backup of it.
 */
public class Servidor {

    /**
     * Read once at class load; a non-numeric port makes parseInt throw, and the class then fails
     * to initialise.
     */
    public static final String HOST = ajuste("JALRALIO_DB_HOST", "127.0.0.1");
    public static final int PUERTO = Integer.parseInt(ajuste("JALRALIO_DB_PORT", "3307"));
    public static final String USUARIO = ajuste("JALRALIO_DB_USER", "prueba");
    public static final String PASSWORD = ajuste("JALRALIO_DB_PASS", "prueba");

    private static File respaldo;

    public static String ajuste(String nombre, String defecto) {
        // The environment value is only the default of the property lookup, so a system property
        // wins; when both are absent the given default is used.
        String valor = System.getProperty(nombre, System.getenv(nombre));
        return valor == null ? defecto : valor;
    }

    public static Connection conectar() throws SQLException {
        // The URL names no database, so statements must qualify table names or issue USE first.
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PUERTO + "/", USUARIO, PASSWORD);
    }

    public static void ejecutar(String... sentencias) throws SQLException {
        // All statements share one connection and statement and run in order; the first failure
        // throws and leaves the earlier statements applied.
        try (Connection conexion = conectar(); Statement st = conexion.createStatement()) {
            for (String sentencia : sentencias) {
                st.execute(sentencia);
            }
        }
    }

    public static void borrar(String... bases) throws SQLException {
        for (String base : bases) {
            // IF EXISTS lets a name that was never created pass without error.
            ejecutar("DROP DATABASE IF EXISTS `" + base + "`");
        }
    }

    /**
     * Creates db anew with the sample tables and rows of muestra.sql.
     */
    public static void crearMuestra(String db) throws Exception {
        String sql = new String(Servidor.class.getResourceAsStream("/muestra.sql").readAllBytes(), StandardCharsets.UTF_8);
        borrar(db);
        // USE only holds for the later statements because ejecutar runs every statement on this
        // one connection.
        List<String> sentencias = new ArrayList<>(List.of("CREATE DATABASE `" + db + "`", "USE `" + db + "`"));
        // Statements are split only where a semicolon is followed by a newline, so a semicolon
        // inside a line is kept and a script with CRLF line endings would not be split; blank
        // pieces, such as the text after the last statement, are dropped.
        Arrays.stream(sql.split(";\n")).filter(s -> !s.isBlank()).forEach(sentencias::add);
        ejecutar(sentencias.toArray(new String[0]));
    }

    /**
     * Table name to row count.
     */
    public static TreeMap<String, Integer> conteos(String db) throws SQLException {
        TreeMap<String, Integer> conteos = new TreeMap<>();
        try (Connection conexion = conectar(); Statement st = conexion.createStatement()) {
            ResultSet tablas = st.executeQuery("SHOW TABLES FROM `" + db + "`");
            // Names are collected first because running the next query on the same Statement
            // closes this ResultSet.
            while (tablas.next()) {
                conteos.put(tablas.getString(1), 0);
            }
            for (String tabla : conteos.keySet()) {
                ResultSet filas = st.executeQuery("SELECT COUNT(*) FROM `" + db + "`.`" + tabla + "`");
                filas.next();
                // Replacing the value of an existing key is not a structural change, so writing
                // during the keySet loop is allowed.
                conteos.put(tabla, filas.getInt(1));
            }
        }
        return conteos;
    }

    public static JalralioXSaver saver() {
        JalralioXSaver saver = new JalralioXSaver();
        // Set before iniciar, which is expected to return true with the shared settings and null
        // for the last two arguments.
        saver.setSoporte(false);
        assertTrue(saver.iniciar(HOST, PUERTO, USUARIO, PASSWORD, null, null));
        return saver;
    }

    /**
     * The backup of the sample database "muestra", made once by save and shared by the tests.
     */
    public static synchronized File respaldo() throws Exception {
        // Synchronized lazy build: the first caller pays for creating and saving the sample; if
        // the save assertion fails, the field stays null and the next call tries again.
        if (respaldo == null) {
            crearMuestra("muestra");
            File carpeta = Files.createTempDirectory("respaldo").toFile();
            assertEquals(Enumerator.Result.OK, saver().save("muestra", carpeta, new SimpleFloatProperty(), null, false));
            // Takes the first .sr file that the save left in the fresh folder.
            respaldo = carpeta.listFiles((dir, nombre) -> nombre.endsWith(".sr"))[0];
        }
        return respaldo;
    }

    /**
     * Runs a start in its own headless JVM on the test classpath; returns its output.
     */
    public static Process java(File directorio, String... argumentos) throws Exception {
        // Uses the java launcher of the running JVM and its class path; headless mode means the
        // child needs no display.
        List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
        comando.addAll(Arrays.asList(argumentos));
        return new ProcessBuilder(comando).directory(directorio).redirectErrorStream(true).start();
    }

    public static String salida(Process proceso) throws Exception {
        // Output is read to the end before waitFor, so a child that fills the pipe cannot block
        // while the parent waits.
        String texto = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        proceso.waitFor();
        return texto;
    }
}
