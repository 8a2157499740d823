/*
 * Covers helpers that work outside the database: FileDownloader against a local HTTP server, the
 * Windows batch and Bourne shell import scripts from BatchMaker and BourneShellMaker, and small
 * utilities for keys, durations, disk space, temporary files and launchers. Downloads and scripts
 * are written under relative names in the working directory. The shell test runs the generated
 * script with a fake client that only prints its arguments, so what the script passes can be
 * compared word for word.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Downloads, import scripts and the small utilities.
 */
public class UtilidadesTest {

    @Test
    public void fileDownloaderDescargaDeUnServidorLocal() throws Exception {
        // 5000 bytes of the same letter; each successful download is checked only by its size.
        byte[] datos = new byte[5000];
        Arrays.fill(datos, (byte) 'x');
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/archivo", intercambio -> {
            // A declared length of 5000 gives the downloader a total to measure progress against,
            // so the property must end above 0.
            intercambio.sendResponseHeaders(200, datos.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(datos);
            }
        });
        servidor.start();
        try {
            String url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/archivo";
            SimpleFloatProperty propiedad = new SimpleFloatProperty();
            assertEquals(5000, Files.size(FileDownloader.downloadFile(url, "descarga1.bin", propiedad, null).toPath()));
            assertTrue(propiedad.get() > 0);
            // Each overload is tried: a progress property or a JProgressBar, with or without a
            // label, and with a file name or an explicit target File.
            assertEquals(5000, Files.size(FileDownloader.downloadFile(url, "descarga2.bin", new SimpleFloatProperty(), null, new JLabel()).toPath()));
            File destino = new File("descarga3.bin");
            assertEquals(5000, Files.size(FileDownloader.downloadFile(url, new SimpleFloatProperty(), null, new JLabel(), null, destino).toPath()));
            JProgressBar barra = new JProgressBar();
            assertEquals(5000, Files.size(FileDownloader.downloadFile(url, "descarga4.bin", barra, null).toPath()));
            assertEquals(5000, Files.size(FileDownloader.downloadFile(url, "descarga5.bin", barra, null, new JLabel()).toPath()));
            assertEquals(5000, Files.size(FileDownloader.downloadFile(url, barra, null, new JLabel(), null, new File("descarga6.bin")).toPath()));
            // A string that is not a URL makes the download return null instead of throwing.
            assertNull(FileDownloader.downloadFile("no es una url", "mala.bin", new SimpleFloatProperty(), null));
            // No context is registered for /falta, so the server answers 404 and null is expected.
            assertNull(FileDownloader.downloadFile(url.replace("/archivo", "/falta"), "falta.bin", new JProgressBar(), null));
            // A host that cannot be resolved gives the button back, as the other errors do.
            JButton boton = new JButton();
            assertNull(FileDownloader.downloadFile("http://[fe80::1%nosuchif]/x", new SimpleFloatProperty(), null, null, boton, new File("sin_host.bin")));
            assertTrue(boton.isEnabled());
            boton.setEnabled(false);
            try (Dialogos dialogos = new Dialogos(JOptionPane.OK_OPTION)) {
                assertNull(FileDownloader.downloadFile("http://[fe80::1%nosuchif]/x", new JProgressBar(), null, null, boton, new File("sin_host.bin")));
            }
            assertTrue(boton.isEnabled());
        } finally {
            // Stopping with delay 0 frees the port even when an assertion has failed.
            servidor.stop(0);
        }
    }

    @Test
    public void losGuionesDeImportacionLlevanLosDatos() throws Exception {
        File respaldo = new File("respaldo.sql");
        // The password holds &, |, " and % so that the batch escaping of each one can be checked.
        String bat = Files.readString(BatchMaker.createBatch("C:\\mysql\\bin\\mysql.exe", "tienda", "servidor", 3306, "root", "p&s|s\"%", respaldo).toPath());
        assertTrue(bat.startsWith("\"C:\\mysql\\bin\\mysql.exe\" tienda "), bat);
        // Expected escapes: & becomes ^&, | becomes ^|, " becomes \^" and % is doubled to %%.
        assertTrue(bat.contains(" --user=root --password=p^&s^|s\\^\"%% < \"" + respaldo.getAbsolutePath() + "\""), bat);
        // The overload without a password must write no --password option at all.
        assertFalse(Files.readString(BatchMaker.createBatch("mysql.exe", "tienda", "servidor", 3306, "root", respaldo).toPath()).contains("--password"));

        // The script hands each value to the client as one word, as given.
        File cliente = new File("cliente_falso.sh");
        // printf '%s\n' "$@" prints each argument on its own line, so output lines map one to one
        // onto arguments.
        Files.writeString(cliente.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\"\n");
        cliente.setExecutable(true);
        File sh = BourneShellMaker.createShell(cliente.getAbsolutePath(), "tienda", "servidor", 3306, "root", "a$b;c 'd'", respaldo);
        // Gives the script an existing, empty respaldo.sql to work with.
        Files.writeString(respaldo.toPath(), "");
        Process proceso = new ProcessBuilder("sh", sh.getAbsolutePath()).redirectErrorStream(true).start();
        // The password with $, ;, spaces and quotes must arrive whole as the last argument, after
        // the fixed options and the host and port.
        assertEquals(List.of("tienda", "--default-character-set=utf8", "--comments", "--verbose", "--max_allowed_packet=512M", "-h", "servidor", "-P", "3306",
                "--user=root", "--password=a$b;c 'd'"), Servidor.salida(proceso).lines().collect(Collectors.toList()));
        // The script carries the password, so other users must not be able to read it.
        assertFalse(Files.getPosixFilePermissions(sh.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(Files.readString(BourneShellMaker.createShell("/usr/bin/mysql", "tienda", "servidor", 3306, "root", respaldo).toPath()).contains("--password"));
    }

    @Test
    public void utilidades() throws Exception {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword("ENCRYPTION_PASSWORD");
        // The generated key decrypts to comma-separated text whose first field is the current year
        // and whose sixth field is the input in upper case.
        String[] partes = encryptor.decrypt(Validation.generateKey("abc")).split(",");
        assertEquals(LocalDate.now().getYear(), Integer.parseInt(partes[0]));
        assertEquals("ABC", partes[5]);

        // Under a minute, the time is given in seconds with the word Segundos.
        assertEquals("45 Segundos", TimeUtil.getTime(45000L));
        // 125000 ms is 2 min 5 s, written as 2:5 with no zero padding.
        assertEquals("2:5 Minutos", TimeUtil.getTime(125000L));
        // 3725000 ms is 1 h 2 min 5 s, written as zero-padded hh:mm:ss.
        assertEquals("01:02:05", TimeUtil.getTime(3725000L));

        Path carpeta = Files.createTempDirectory("espacio");
        assertTrue(ComputerStatus.getUsableSpaceOnPath(carpeta) > 0);
        // Only the relation between total and usable space is checked, since the values depend on
        // the machine.
        assertTrue(ComputerStatus.getTotalSpaceOnHDD() >= ComputerStatus.getUsableSpaceOnHDD());

        // Expects the file in the working directory; the "sub" argument does not show up in the
        // path.
        assertEquals(new File("temporal.txt").getAbsoluteFile(), Tools.getTemporaryFile("sub", "temporal.txt").getAbsoluteFile());

        LauncherCreator.createLauncher("512m", "128m");
        // The call must not leave launcherXSaver.bat in the working directory.
        assertFalse(new File("launcherXSaver.bat").exists());
    }
}
