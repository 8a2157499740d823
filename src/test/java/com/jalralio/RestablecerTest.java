/*
 * Runs Restablecer's verificarVer, restaurar and verificarRes commands in child JVMs against the
 * test server described by Servidor, and calls verificaVersion directly. Each check reads the
 * child's output and exit code. A command that ends with -1 prints "Salida> -1" and exits with
 * 255, the low eight bits of -1.
 */
package com.jalralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import jalralio.xsaver.Blinder;
import jalralio.xsaver.Servidor;
import jalralio.xsaver.Util;
import jalralio.xsaver.XMLReportDecoder;
import jalralio.xsaver.Zipper;

/**
 * Restablecer's three commands, each run from main in its own JVM.
 */
public class RestablecerTest {

    private static Process restablecer(String... argumentos) throws Exception {
        // The class name goes first and the command arguments follow, as in
        // ["com.jalralio.Restablecer", "verificarVer", host, …].
        String[] todos = new String[argumentos.length + 1];
        todos[0] = "com.jalralio.Restablecer";
        System.arraycopy(argumentos, 0, todos, 1, argumentos.length);
        // Each run gets its own new temporary directory.
        return Servidor.java(Files.createTempDirectory("restablecer").toFile(), todos);
    }

    private static Process verificarVer(String db, String version) throws Exception {
        // verificarVer takes host, port, user, password, database and version. restaurar below
        // takes user, password, port and host instead, so the argument orders differ.
        return restablecer("verificarVer", Servidor.HOST, "" + Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, db, version);
    }

    @Test
    public void verificarVerComparaLaFechaDeLaSubversion() throws Exception {
        Servidor.crearMuestra("muestra_ver");
        // The sample's subversion is 180602: the same value gives 0, while 180603 and the shorter
        // 1806 both give -1.
        Process igual = verificarVer("muestra_ver", "180602");
        assertTrue(Servidor.salida(igual).contains("Salida> 0"));
        assertEquals(0, igual.exitValue());
        for (String otra : new String[]{"180603", "1806"}) {
            Process distinta = verificarVer("muestra_ver", otra);
            assertTrue(Servidor.salida(distinta).contains("Salida> -1"), otra);
            assertEquals(255, distinta.exitValue());
        }
    }

    @Test
    public void verificaVersionSinFilaUnoOFechaInvalida() throws Exception {
        Servidor.crearMuestra("muestra_sin_ver");
        // Moving the only row to sub_id 2 leaves no row 1, so verificaVersion returns -1. A
        // version that is not a date, such as "junio", throws ParseException instead.
        Servidor.ejecutar("UPDATE muestra_sin_ver.subversion SET sub_id = 2");
        assertEquals(-1, Restablecer.verificaVersion(Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, "muestra_sin_ver", "180602"));
        assertThrows(ParseException.class, () -> Restablecer.verificaVersion(Servidor.HOST, Servidor.PUERTO, Servidor.USUARIO, Servidor.PASSWORD, "muestra_sin_ver", "junio"));
        Servidor.borrar("muestra_sin_ver");
    }

    @Test
    public void restaurarCreaLaBaseYRechazaExistenteONoSr() throws Exception {
        File sr = Servidor.respaldo();
        Servidor.borrar("muestra_cli");
        // Restoring into a database that does not exist yet must exit with 0 and give the same
        // per-table counts as the source, muestra.
        Process nueva = restablecer("restaurar", Servidor.USUARIO, Servidor.PASSWORD, "" + Servidor.PUERTO, Servidor.HOST, "muestra_cli", sr.getAbsolutePath());
        Servidor.salida(nueva);
        assertEquals(0, nueva.exitValue());
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_cli"));

        // The same name again is refused with 255, because the database now exists.
        Process existente = restablecer("restaurar", Servidor.USUARIO, Servidor.PASSWORD, "" + Servidor.PUERTO, Servidor.HOST, "muestra_cli", sr.getAbsolutePath());
        Servidor.salida(existente);
        assertEquals(255, existente.exitValue());
        // This copy has the same bytes and a new target database; only the file name ending in
        // .zip differs, and it is refused.
        File zip = Files.createTempFile("respaldo", ".zip").toFile();
        Files.copy(sr.toPath(), zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Process noSr = restablecer("restaurar", Servidor.USUARIO, Servidor.PASSWORD, "" + Servidor.PUERTO, Servidor.HOST, "muestra_otra", zip.getAbsolutePath());
        Servidor.salida(noSr);
        assertEquals(255, noSr.exitValue());
        // A hyphen in the target name is reported with a message and exit 255.
        Process malNombre = restablecer("restaurar", Servidor.USUARIO, Servidor.PASSWORD, "" + Servidor.PUERTO, Servidor.HOST, "mal-nombre", sr.getAbsolutePath());
        assertTrue(Servidor.salida(malNombre).contains("Nombre con caracteres inv"));
        assertEquals(255, malNombre.exitValue());
        Servidor.borrar("muestra_cli");
    }

    @Test
    public void verificarResLeeLaVersionYRechazaLaLicencia() throws Exception {
        // The license argument is not accepted, so the exit code is non-zero, yet the backup's
        // version is still printed.
        Process proceso = restablecer("verificarRes", "LICENCIA", Servidor.respaldo().getAbsolutePath(), "v3.1R180602");
        assertTrue(Servidor.salida(proceso).contains("VERSION: v3.1R180602"));
        assertNotEquals(0, proceso.exitValue());
        // The report stored in the backup's XML, once the rotation and the Base64/XOR layer are
        // removed, must read API123. decryptReporte then hands that text to Restablecer.decrypt.
        String reporte = XMLReportDecoder.decode(Zipper.unZipXML(Servidor.respaldo(), null)).getReporte();
        assertEquals("API123", Blinder.decryptBase64StringToString(Util.desencriptar(reporte), new byte[]{0, 0, 0, 0, 0}));
    }
}
