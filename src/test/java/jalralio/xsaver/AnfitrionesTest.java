/*
 * Each check starts Anfitrion or ServiceFetcher in a new JVM whose PATH puts the project's stubs
 * directory first, so the sc, reg and osascript commands those classes run resolve there. Service
 * state lives in the file named by SC_ESTADO, so a change made in one JVM is seen by the next.
 * Output is merged with errors and filtered by line prefix.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * ServiceFetcher, Doctor and MacRunner on the stand-ins stubs/sc, stubs/reg and stubs/osascript.
 */
public class AnfitrionesTest {

    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * state file path; the file itself is not created here.
     */
    private final File estado = new File(Files.createTempDirectory("sc").toFile(), "servicios");

    /**
     * This constructor exists only to declare the checked exception from the field initializer,
     * because Java requires every constructor to declare it.
     */
    public AnfitrionesTest() throws Exception {
    }

    private String correr(Map<String, String> entorno, String... argumentos) throws Exception {
        List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        comando.addAll(List.of(argumentos));
        ProcessBuilder builder = new ProcessBuilder(comando).redirectErrorStream(true);
        // basedir is read as a system property, and stubs go ahead of the inherited PATH.
        builder.environment().put("PATH", new File(System.getProperty("basedir"), "stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("SC_ESTADO", estado.getAbsolutePath());
        // These entries are applied last, so one here overrides SC_ESTADO or PATH.
        builder.environment().putAll(entorno);
        return Servidor.salida(builder.start());
    }

    private String correr(String... argumentos) throws Exception {
        return correr(Map.of(), argumentos);
    }

    private List<String> lineas(String salida, String prefijo) {
        return salida.lines().filter(l -> l.startsWith(prefijo)).collect(Collectors.toList());
    }

    @Test
    public void serviceFetcherListaLosServiciosDeWindows() throws Exception {
        // As Windows 10 there are three services with Spooler second, and the MySQL image keeps
        // its quotes and the arguments after the executable.
        List<String> servicios = lineas(correr("jalralio.xsaver.Anfitrion", "Windows 10", "ServiceFetcher"), "Service{");
        assertEquals(3, servicios.size());
        assertEquals("Service{service='Spooler', status='RUNNING', image='C:\\Windows\\System32\\spoolsv.exe'}", servicios.get(1));
        assertTrue(servicios.get(0).contains("image='\"C:\\Program Files\\MySQL\\MySQL Server 5.7\\bin\\mysqld.exe\" --defaults-file="));
        // Without Anfitrion, os.name stays the JVM's own value and no service lines are expected.
        assertEquals(List.of(), lineas(correr("jalralio.xsaver.ServiceFetcher"), "Service{"));
        // An image path stored as REG_SZ rather than REG_EXPAND_SZ.
        File otro = new File(estado.getParentFile(), "otros");
        Files.writeString(otro.toPath(), "Tarea|RUNNING|C:\\Tareas\\tarea.exe|REG_SZ\n");
        // SC_ESTADO is overridden here to point at the file with one service.
        assertEquals(List.of("Service{service='Tarea', status='RUNNING', image='C:\\Tareas\\tarea.exe'}"),
                lineas(correr(Map.of("SC_ESTADO", otro.getAbsolutePath()), "jalralio.xsaver.Anfitrion", "Windows 10", "ServiceFetcher"), "Service{"));
    }

    @Test
    public void losServiciosSeDetienenArrancanYBorran() throws Exception {
        // Stop, start and delete each run in a separate JVM sharing one state file, so order
        // matters: each step sees what the previous one left.
        assertEquals(List.of("resultado true"), lineas(correr("jalralio.xsaver.Anfitrion", "Windows 10", "servicio", "stop", "Spooler"), "resultado"));
        assertTrue(correr("jalralio.xsaver.Anfitrion", "Windows 10", "ServiceFetcher").contains("service='Spooler', status='STOPPED'"));
        correr("jalralio.xsaver.Anfitrion", "Windows 10", "servicio", "start", "Spooler");
        assertTrue(correr("jalralio.xsaver.Anfitrion", "Windows 10", "ServiceFetcher").contains("service='Spooler', status='RUNNING'"));
        assertEquals(List.of("resultado true"), lineas(correr("jalralio.xsaver.Anfitrion", "Windows 10", "servicio", "delete", "MySQL57"), "resultado"));
        // Deleting MySQL57 takes the list from three services to two.
        assertEquals(2, lineas(correr("jalralio.xsaver.Anfitrion", "Windows 10", "ServiceFetcher"), "Service{").size());
    }

    @Test
    public void doctorCalificaElRegistroDeErrores() throws Exception {
        String[] registros = {
            "",
            "InnoDB: Your database may be corrupt or you may have copied the InnoDB",
            "InnoDB: Error: tablespace\nInnoDB: Starting crash recovery.\nForcing close of thread 12",
            "2018 InnoDB: is in the future!",
            "Forcing close of thread 3\nmysqld died",
            "2026-12-16 10:00:00 0 [Note] InnoDB: Buffer pool(s) load completed\n".repeat(3000)
                    + "2026-12-16 10:00:01 0 [ERROR] InnoDB: Database page corruption on disk or a failed read",
        };
        // Arguments 0 to 2 select the job, so the six logs sit at indexes 3 to 8 and the missing
        // path at index 9.
        List<String> argumentos = new ArrayList<>(List.of("jalralio.xsaver.Anfitrion", "Windows 10", "doctor"));
        for (String registro : registros) {
            File log = File.createTempFile("error", ".err");
            // Non-empty logs get a trailing newline; the first log stays a zero-length file.
            Files.writeString(log.toPath(), registro.isEmpty() ? "" : registro + "\n");
            argumentos.add(log.getAbsolutePath());
        }
        argumentos.add("/no/existe.err");
        // One result per path, in order: the empty log is EXCELENTE and the two InnoDB warnings
        // are REGULAR. The future timestamp, the dead server and the corruption after 3000 note
        // lines are CORRUPTA, and the missing file gives no result.
        assertEquals(List.of("salud EXCELENTE", "salud REGULAR", "salud REGULAR", "salud CORRUPTA", "salud CORRUPTA", "salud CORRUPTA", "salud vacio"),
                lineas(correr(argumentos.toArray(new String[0])), "salud"));

        // Index 8 is the sixth log, the one whose error line comes after 3000 note lines.
        String mac = argumentos.get(8);
        assertEquals(List.of("salud CORRUPTA"), lineas(correr("jalralio.xsaver.Anfitrion", "Mac OS X", "doctor", mac), "salud"));
        // When the osascript stub is told to cancel, the Mac branch gives no result, and on Linux
        // there is no result either.
        assertEquals(List.of("salud vacio"), lineas(correr(Map.of("OSASCRIPT_CANCELAR", "1"), "jalralio.xsaver.Anfitrion", "Mac OS X", "doctor", mac), "salud"));
        assertEquals(List.of("salud vacio"), lineas(correr("jalralio.xsaver.Anfitrion", "Linux", "doctor", mac), "salud"));
    }

    @Test
    public void macRunnerEjecutaConPrivilegios() throws Exception {
        // On Mac the command's whole output comes back, both lines included; on Linux MacRunner
        // returns nothing.
        assertTrue(correr("jalralio.xsaver.Anfitrion", "Mac OS X", "mac", "echo uno; echo dos").contains("[uno\ndos\n]"));
        assertTrue(correr("jalralio.xsaver.Anfitrion", "Linux", "mac", "echo uno").contains("[vacio]"));
    }
}
