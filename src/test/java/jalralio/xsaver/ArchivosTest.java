/*
 * Exercises the file helpers one per test, mostly on small files written into the working
 * directory by escribir and zip. The dump tests also use the test MySQL server through Servidor,
 * plus the mysql and mysqldump clients found on PATH. Databases are named per test and dropped
 * before and after use, so reruns start clean. Several results are read back only through the
 * helpers under test, so those tests check round trips rather than exact file formats.
 */
package jalralio.xsaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

/**
 * The file helpers: archives, dumps, reports, settings and option files. Temporary files go to
 * the working directory, as on Linux the program puts them there.
 */
public class ArchivosTest {

    /**
     * Returns the file, so it can be written and passed on in one expression.
     */
    private static File escribir(File archivo, String texto) throws Exception {
        Files.writeString(archivo.toPath(), texto);
        return archivo;
    }

    /**
     * Every entry gets the text "contenido de " followed by its name, so an extracted file shows
     * which entry it came from. The archive is written to the working directory under nombre.
     */
    private static File zip(String nombre, String... entradas) throws Exception {
        File zip = new File(nombre);
        try (ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entrada : entradas) {
                salida.putNextEntry(new ZipEntry(entrada));
                salida.write(("contenido de " + entrada).getBytes());
                salida.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void zipperEmpaquetaYExtrae() throws Exception {
        File carpeta = Files.createTempDirectory("zipper").toFile();
        ArrayList<File> archivos = new ArrayList<>(List.of(escribir(new File(carpeta, "z_datos.sql"), "sql"),
                escribir(new File(carpeta, "z_datos.xml"), "xml"), escribir(new File(carpeta, "z_datos.html"), "html")));
        // createZip appends .zip to the path it is given.
        File zip = Zipper.createZip(new File(carpeta, "paquete").getPath(), archivos);
        assertEquals("paquete.zip", zip.getName());
        // Full extraction goes to the working directory, which is where the html file is read back
        // from.
        Zipper.unZip(zip, new JProgressBar());
        assertEquals("html", Files.readString(new File("z_datos.html").toPath()));
        // The list holds only the sql and xml entries, in that order, and not the html.
        assertEquals(List.of("z_datos.sql", "z_datos.xml"), Zipper.unZipToList(zip, null).stream().map(File::getName).collect(Collectors.toList()));
        assertEquals("xml", Files.readString(Zipper.unZipXML(zip, null).toPath()));
        assertEquals("html", Files.readString(Zipper.unZipHTML(zip, null).toPath()));
        assertEquals("sql", Files.readString(Zipper.unZipSQL(zip, new JProgressBar()).toPath()));
        // For an archive holding a directory and a file inside it, unZip returns the directory.
        assertEquals("z_carpeta", Zipper.unZip(zip("carpeta.zip", "z_carpeta/", "z_carpeta/a.sql"), null).getName());
    }

    @Test
    public void zipperRechazaEntradasFueraDeLaCarpeta() throws Exception {
        // A single entry escaping with ../ makes the whole archive refused, so even bien.sql is
        // not listed.
        File zip = zip("fuera.zip", "bien.sql", "../fuera.xml");
        assertTrue(Zipper.unZipToList(zip, null).isEmpty());
        assertNull(Zipper.unZipXML(zip, null));
        // Nothing was written one level above the working directory.
        assertFalse(new File("../fuera.xml").exists());
    }

    @Test
    public void bigFileProcessorApuntaElDumpAOtraBase() throws Exception {
        // The shared backup's dump must be rewritten to target muestra_normal. A dump that already
        // has USE with the backquoted name needs no rewrite, while an unquoted USE still does.
        File sql = Zipper.unZipSQL(Servidor.respaldo(), null);
        assertTrue(BigFileProcessor.renameNeeded(sql, "muestra_normal"));
        File conUse = escribir(new File("con_use.sql"), "USE `muestra_normal`;\nDROP TABLE IF EXISTS `t`;\n");
        assertFalse(BigFileProcessor.renameNeeded(conUse, "muestra_normal"));
        assertTrue(BigFileProcessor.renameNeeded(escribir(new File("use_sin_comillas.sql"), "USE muestra_normal;\n"), "muestra_normal"));
        // A zero byte in the data is copied like any other, and the rest of the dump follows it.
        File conCero = escribir(new File("con_cero.sql"), "INSERT INTO t VALUES ('a\0b');\nSELECT 1;\n");
        // The same check applies to both overloads, with a SimpleFloatProperty and with a
        // JProgressBar.
        assertTrue(Files.readString(BigFileProcessor.normalize(conCero, new SimpleFloatProperty(), "x").toPath()).contains("'a\0b');\nSELECT 1;"));
        assertTrue(Files.readString(BigFileProcessor.normalize(conCero, new JProgressBar(), "x").toPath()).contains("'a\0b');\nSELECT 1;"));

        // The third argument is the target database: the property run targets muestra_normal and
        // the bar run targets muestra_normal2.
        File propiedad = BigFileProcessor.normalize(sql, new SimpleFloatProperty(), "muestra_normal");
        File barra = BigFileProcessor.normalize(sql, new JProgressBar(), "muestra_normal2");
        assertTrue(Files.readString(propiedad.toPath()).contains("USE `muestra_normal`;"));
        Servidor.borrar("muestra_normal", "muestra_normal2");
        for (File normalizado : new File[]{propiedad, barra}) {
            // The client is started with no database chosen, so each normalized dump must select
            // its own. A non-zero exit fails the test with the client's output as the message.
            Process mysql = new ProcessBuilder("mysql", "-h", Servidor.HOST, "-P", "" + Servidor.PUERTO, "--user=" + Servidor.USUARIO,
                    "--password=" + Servidor.PASSWORD).redirectInput(normalizado).redirectErrorStream(true).start();
            assertEquals(0, mysql.waitFor(), Servidor.salida(mysql));
        }
        // Both copies must have the same per-table row counts as the source, muestra.
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_normal"));
        assertEquals(Servidor.conteos("muestra"), Servidor.conteos("muestra_normal2"));
        Servidor.borrar("muestra_normal", "muestra_normal2");
    }

    @Test
    public void algoritmoSQLLeeUnDumpDeMysqldump() throws Exception {
        // Stored as the API key and expected back unchanged from the dump.
        String clave = "QUJDREVGR0hJSktMTU5PUFFSU1RVVg==";
        Servidor.borrar("muestra_algoritmo");
        // empresa carries the name and key in columns 10 and 11 of its 12, subversion has one row
        // with id 1, and venta has three rows.
        Servidor.ejecutar("CREATE DATABASE muestra_algoritmo", "USE muestra_algoritmo",
                "CREATE TABLE empresa (emp_id INT, c1 INT, c2 INT, c3 INT, c4 INT, c5 INT, c6 INT, c7 INT, c8 INT, nombreFiscal VARCHAR(50), claveApi VARCHAR(60), activo INT)",
                "INSERT INTO empresa VALUES (1, 0, 0, 0, 0, 0, 0, 0, 0, 'Ferreteria Centro', '" + clave + "', 1)",
                "CREATE TABLE subversion (sub_id INT, subversion VARCHAR(10), fecha DATE, version VARCHAR(10), notas VARCHAR(10))",
                "INSERT INTO subversion VALUES (1, '180602', '2018-06-02', '3.1', 'x')",
                "CREATE TABLE venta (ven_id INT)", "INSERT INTO venta VALUES (1), (2), (3)");
        File dump = new File("algoritmo.sql");
        // With --databases, the dump itself names muestra_algoritmo, which getDb must return.
        Process mysqldump = new ProcessBuilder("mysqldump", "-h", Servidor.HOST, "-P", "" + Servidor.PUERTO, "--user=" + Servidor.USUARIO,
                "--password=" + Servidor.PASSWORD, "--databases", "muestra_algoritmo", "--result-file=" + dump.getAbsolutePath()).start();
        assertEquals(0, mysqldump.waitFor());

        SimpleFloatProperty progress = new SimpleFloatProperty();
        AlgoritmoSQL.SQLDump analisis = AlgoritmoSQL.analizar(dump, progress);
        // The value for each table is a collection of counts; for venta they add up to the 3
        // inserted rows.
        assertEquals(3, analisis.getHashTablas().get("venta").stream().mapToInt(i -> i).sum());
        // Sorting through a TreeMap makes the check independent of the returned map's key order.
        assertEquals(List.of("empresa", "subversion", "venta"), new ArrayList<>(new TreeMap<>(analisis.getHashTablas()).keySet()));
        assertEquals("3.1", analisis.getVersion());
        assertEquals("180602", analisis.getSubversion());
        assertEquals("Ferreteria Centro", analisis.getEmpresa());
        assertEquals(clave, analisis.getClaveAPI());
        assertEquals("muestra_algoritmo", analisis.getDb());
        // A positive value shows that the parser reported progress while reading.
        assertTrue(progress.get() > 0);
        Servidor.borrar("muestra_algoritmo");
    }

    @Test
    public void losLectoresDeDumpsTerminanEnUnDumpCortado() throws Exception {
        // Each dump stops in the middle of a statement. The 30-second preemptive limit turns a
        // reader that never finishes into a failure instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (String cortado : new String[]{"USE `tienda", "CREATE TABLE `venta` ", "INSERT INTO ", "INSERT INTO `subversion` VALUES (1,'3.1'",
                "CREATE DATABASE `tienda", "CREATE DATABASE /*!32312 IF NOT EXISTS*/ `tienda`", "INSERT INTO `venta"}) {
                File dump = escribir(new File("cortado.sql"), "-- dump\n" + cortado);
                // Only needs to return; its result is not checked.
                AlgoritmoSQL.analizar(dump, null);
                // Even on a cut dump, the output of both normalize overloads contains
                // regex_replace, and no duplicate keys are found.
                assertTrue(Files.readString(BigFileProcessor.normalize(dump, new SimpleFloatProperty(), "otra").toPath()).contains("regex_replace"));
                assertTrue(Files.readString(BigFileProcessor.normalize(dump, new JProgressBar(), "otra").toPath()).contains("regex_replace"));
                assertTrue(DuplicateKeySeeker.searchDuplicatePrimaryKeys(dump).isEmpty());
            }
        });
    }

    @Test
    public void elReporteXMLSeEscribeYSeLee() throws Exception {
        // The expected map is built separately from the report, so getMap is compared with plain
        // name-to-count pairs.
        HashMap<String, Integer> mapa = new HashMap<>();
        mapa.put("venta", 4);
        mapa.put("articulo", 3);
        // The values come back through getDB, getVersion, getSoporte, getReporte, getEmpresa,
        // getSubversion, getFunciones, getLastFecha and getDate; the final flag is not read back.
        DBReporte reporte = new DBReporte(new ArrayList<>(List.of(new Tabla("venta", 4), new Tabla("articulo", 3))), "tienda",
                LocalDate.of(2018, 6, 2), "3.1", "tecnico", "RkVG", "Abarrotes", "180602", 1, "2018-06-01", true);
        File xml = WrapperEncoder.encode(reporte, new File("reporte.xml"));
        DBReporte leido = XMLReportDecoder.decode(xml);
        assertEquals(mapa, leido.getMap());
        assertEquals(List.of("tienda", "3.1", "tecnico", "RkVG", "Abarrotes", "180602", "2018-06-01"),
                List.of(leido.getDB(), leido.getVersion(), leido.getSoporte(), leido.getReporte(), leido.getEmpresa(), leido.getSubversion(), leido.getLastFecha()));
        assertEquals(LocalDate.of(2018, 6, 2), leido.getDate());
        assertEquals(1, leido.getFunciones());

        // A name without an extension gets .xml appended.
        File sinExtension = WrapperEncoder.encode(reporte, new File("reporte_sin_extension"));
        assertTrue(sinExtension.getName().endsWith("reporte_sin_extension.xml"));
        // A basededatos element with no content decodes to null, while a null file gives a report
        // whose database is NA.
        assertNull(XMLReportDecoder.decode(escribir(new File("roto.xml"), "<basededatos name=\"x\"></basededatos>")));
        assertEquals("NA", XMLReportDecoder.decode(null).getDB());
    }

    @Test
    public void reportBuilderEscribeLaPagina() throws Exception {
        DBReporte reporte = new DBReporte(new ArrayList<>(List.of(new Tabla("venta", 4))), "tienda",
                LocalDate.of(2018, 6, 2), "3.1", "NA", "NA", "Abarrotes", "180602", 0, "?", false);
        String pagina = Files.readString(ReportBuilder.crearReporte(reporte).toPath());
        // LocalDate prints in ISO form as 2018-06-02, and the table appears as one row with a name
        // cell and a count cell.
        for (String texto : new String[]{"tienda", "Abarrotes", "3.1", "2018-06-02", "<td>venta</td><td>4</td>"}) {
            assertTrue(pagina.contains(texto), texto);
        }
    }

    @Test
    public void settingsDencoderGuardaYAbre() throws Exception {
        File archivo = new File(SettingsDencoder.NAME);
        // Deleting the file first makes open fall back to the defaults (time 15:00) and write the
        // file.
        archivo.delete();
        assertEquals("15:00", SettingsDencoder.open().getTime());
        assertTrue(archivo.exists());
        Settings settings = new Settings();
        settings.setTime("09:30");
        settings.setModo(2);
        settings.setProgress(true);
        // 1234567890123 exceeds the int maximum of 2147483647, so it survives only if it is stored
        // as a long.
        settings.setMaxUploadSize(1234567890123L);
        SettingsDencoder.save(settings);
        Settings leido = SettingsDencoder.open();
        assertEquals(List.of("09:30", 2, true, 1234567890123L), List.of(leido.getTime(), leido.getModo(), leido.isProgress(), leido.getMaxUploadSize()));
        // The file is removed so later runs start from the defaults again.
        archivo.delete();
    }

    @Test
    public void propertiesReaderLeeAmbasFormasDeURL() throws Exception {
        // The classic host:port/db form of the URL.
        File vieja = escribir(new File("persistence_vieja.properties"), "javax.persistence.jdbc.user=root\njavax.persistence.jdbc.password=secreto\n"
                + "javax.persistence.jdbc.url=jdbc:mysql://servidor:3306/tienda\n");
        PropertiesReader.Conexion conexion = PropertiesReader.getConexion(vieja);
        assertEquals(List.of("servidor", 3306, "root", "secreto", "tienda"),
                List.of(conexion.getHost(), conexion.getPuerto(), conexion.getUsuario(), conexion.getPassword(), conexion.getDb()));
        // The address=(protocol=tcp)(host=…)(port=…) form of the URL, with the database after the
        // slash.
        File nueva = escribir(new File("persistence_nueva.properties"), "javax.persistence.jdbc.user=admin\njavax.persistence.jdbc.password=clave\n"
                + "javax.persistence.jdbc.url=jdbc:mysql://address=(protocol=tcp)(host=otro)(port=3310)/matriz\n");
        conexion = PropertiesReader.getConexion(nueva);
        assertEquals(List.of("otro", 3310, "admin", "clave", "matriz"),
                List.of(conexion.getHost(), conexion.getPuerto(), conexion.getUsuario(), conexion.getPassword(), conexion.getDb()));
    }

    @Test
    public void myIniCreatorCambiaPuertosFueraDeRango() throws Exception {
        // 70000 is above 65535, the highest TCP port, so the file gets 6060 instead.
        String ini = Files.readString(MyIniCreator.createMyIni(70000, new File("/opt/mysql"), new File("/datos")).toPath());
        assertTrue(ini.contains("port=6060"));
        assertFalse(ini.contains("port=70000"));
        assertTrue(ini.contains("basedir=\"/opt/mysql\"") && ini.contains("datadir=\"/datos\"") && ini.contains("innodb_force_recovery=1"));
        File my = File.createTempFile("myini", ".ini");
        // The double-recovery variant writes into the given file, keeps the valid port 3308 and
        // raises innodb_force_recovery from 1 to 6.
        String doble = Files.readString(MyIniCreator.createMyIniDoubleRecovery(my, 3308, new File("/opt/mysql"), new File("/datos")).toPath());
        assertTrue(doble.contains("port=3308") && doble.contains("innodb_force_recovery=6"));
    }

    @Test
    public void dbCheckYMySQLHotFixReponenLosArchivosFaltantes() throws Exception {
        File mysql = Files.createTempDirectory("mysql").toFile();
        escribir(new File(mysql, "db.frm"), "x");
        new File(mysql, "sub").mkdir();
        escribir(new File(mysql, "sub/db.MYD"), "x");
        // db.MYD sits in a subdirectory yet counts as present, while db.MYI and func.frm are
        // reported missing.
        ArrayList<String> faltantes = DBCheck.getArchivosFaltantesMySQL(mysql);
        assertFalse(faltantes.contains("db.frm") || faltantes.contains("db.MYD"));
        assertTrue(faltantes.contains("db.MYI") && faltantes.contains("func.frm"));

        // Written to the working directory as mysql.zip; otro.frm is an extra entry that nobody
        // asks for.
        zip("mysql.zip", "db.MYI", "func.frm", "otro.frm");
        // False for the full list, which names files the archive lacks; true once the list holds
        // only db.MYI and func.frm.
        assertFalse(MySQLHotFix.recuperarArchivoMySQL(faltantes, mysql, null, new JProgressBar()));
        assertTrue(MySQLHotFix.recuperarArchivoMySQL(new ArrayList<>(List.of("db.MYI", "func.frm")), mysql, null, null));
        assertEquals("contenido de db.MYI", Files.readString(new File(mysql, "db.MYI").toPath()));
        // Only the requested entries are extracted, so otro.frm stays out.
        assertTrue(new File(mysql, "func.frm").exists() && !new File(mysql, "otro.frm").exists());
        assertFalse(DBCheck.getArchivosFaltantesMySQL(mysql).contains("func.frm"));

        File performance = Files.createTempDirectory("performance").toFile();
        // An empty directory misses threads.frm and db.opt, among others.
        ArrayList<String> faltanPerformance = DBCheck.getArchivosFaltantesPerformance(performance);
        assertTrue(faltanPerformance.contains("threads.frm") && faltanPerformance.contains("db.opt"));
        zip("performance_schema.zip", "threads.frm");
        // The same rule as above: false while performance_schema.zip lacks files on the list, true
        // for threads.frm alone.
        assertFalse(MySQLHotFix.recuperarArchivoPerformance(faltanPerformance, performance, null, null));
        assertTrue(MySQLHotFix.recuperarArchivoPerformance(new ArrayList<>(List.of("threads.frm")), performance, null, null));
        assertFalse(DBCheck.getArchivosFaltantesPerformance(performance).contains("threads.frm"));
    }

    @Test
    public void duplicateKeySeekerRecorreElDump() throws Exception {
        // The shared backup's dump has no duplicate primary keys.
        assertTrue(DuplicateKeySeeker.searchDuplicatePrimaryKeys(Zipper.unZipSQL(Servidor.respaldo(), null)).isEmpty());
        PrintStream salida = System.out;
        ByteArrayOutputStream impreso = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the printed tuples can be checked, and it is
        // restored in finally even if the search throws.
        System.setOut(new PrintStream(impreso, true));
        try {
            DuplicateKeySeeker.searchDuplicatePrimaryKeys(escribir(new File("tuplas.sql"), "INSERT INTO `venta` VALUES (1,'a'),(2,'b'),(3,'c');\n"));
        } finally {
            System.setOut(salida);
        }
        // Only lines containing a quote are tuples: the first two of the three are printed, and
        // "3,'c'" is not.
        assertEquals(List.of("1,'a'", "2,'b'"), impreso.toString().lines().filter(l -> l.contains("'")).collect(Collectors.toList()));
    }
}
