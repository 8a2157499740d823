package jalralio.xsaver;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

import com.jalralio.Restablecer;
import jalralio.swing.Directorio;
import jalralio.swing.Reporte;

/**
 * Builds on Stuff: the unqualified helpers used here, such as isConectado, getWrapper,
 * getDumpCommand, crearSchema and DROP, and fields such as soporte, os, routines, purged and
 * maxPacket, are not declared in this class and so come from Stuff or its ancestors.
 */
public class JalralioXSaver extends Stuff {

    public static boolean developerMode = false;

    public static final double VERSION_VALUE = 3.1;
    /**
     * Concatenating the double yields "v3.1" followed by the release label; the field is public
     * and not final, so other code may replace it at run time.
     */
    public static String version = "v" + VERSION_VALUE + " BETA | Febrero 1, 2018";
    public static final String NOMBRE_VERSION = "Zoe";
    /**
     * Set by both save overloads to the absolute path of the destination folder just before the
     * archive is moved there, so it holds the last folder used, not the path of the archive
     * itself.
     */
    public static String lastRespaldo = "";

    /**
     * formatterMB keeps up to three decimals without grouping, while formatterGB drops decimals
     * and groups thousands; for example 2048.0 prints as "2,048" with the second and "2048" with
     * the first.
     */
    public static DecimalFormat formatterMB = new DecimalFormat("#.###");
    public static DecimalFormat formatterGB = new DecimalFormat("#,###");

    /**
     * Mismatch counters for revisar. Lambdas passed to forEach cannot assign captured local
     * variables, so the counts live in static fields; they are reset at the start of each revisar
     * run and are shared by every caller.
     */
    static int erroresSQL = 0;
    static int erroresXML = 0;

    /**
     * Builds a report set from a plain SQL dump without touching a server: the script is parsed by
     * AlgoritmoSQL, converted into a DBReporte stamped with today's date, encoded to XML and
     * rendered to HTML by ReportBuilder. A generated_SR folder is requested inside destino;
     * File.mkdir just returns false when it exists or the parent is missing.
     */
    public static void generarSR(File sql, JProgressBar progress, File destino) {
        File carpeta = new File(destino, "generated_SR");
        carpeta.mkdir();
        // Util.propiedad turns the JProgressBar into the SimpleFloatProperty form that
        // AlgoritmoSQL.analizar takes, the same adapter used by checkSR and revisar.
        AlgoritmoSQL.SQLDump dump = AlgoritmoSQL.analizar(sql, Util.propiedad(progress));
        DBReporte wrapper = toWrapper(dump);
        wrapper.setDate(LocalDate.now());
        // The XML goes to a file from Tools.getTemporaryFile and the HTML to the file crearReporte
        // returns; the two printed paths are the only way the caller learns where the outputs were
        // written.
        File xml = WrapperEncoder.encode(wrapper, Tools.getTemporaryFile(null, "generated_sr_.xml"));

        File html = ReportBuilder.crearReporte(wrapper);
        System.out.println(html.getAbsolutePath());
        System.out.println(xml.getAbsoluteFile());
    }

    /**
     * Headless backup: a fresh instance with support mode off, the fixed credential pair given to
     * verificarPassword, a connection from iniciar and verbose logging, then the JProgressBar save
     * overload with no progress bar or label. The iniciar result is not checked here; only an OK
     * result maps to true, so a connection that isConectado rejects, which makes save return
     * ERROR, also gives false.
     */
    public static boolean save(String host, String user, String pass, int port, String db, File destino) {
        JalralioXSaver sxs = new JalralioXSaver();
        sxs.setSoporte(false);
        // setSoporte writes a static flag, so switching support off here also affects every other
        // instance in the process.
        sxs.verificarPassword(new String[]{"instalador", "?SQIEQLB@I"});
        sxs.iniciar(host, port, user, pass, null, null);
        sxs.setVerbose(true);
        return sxs.save(db, destino, null, null) == Enumerator.Result.OK;
    }

    /**
     * Compares the two halves of an .sr archive with each other rather than with a server. The
     * dump is parsed and the XML decoded, then for each table the sum of the dump's integer list
     * is compared with the XML count. Mismatching tables come back as Tabla(name, dump sum, XML
     * count) and an empty list means all agree. When the table counts differ a dialog reports both
     * and null is returned, so callers must tell null apart from an empty list.
     */
    public static ArrayList<Tabla> checkSR(Frame frame, File origen, JProgressBar progress, JLabel label) {
        File sql = Zipper.unZipSQL(origen, progress);
        File xml = Zipper.unZipXML(origen, progress);
        AlgoritmoSQL.SQLDump dump = AlgoritmoSQL.analizar(sql, Util.propiedad(progress));
        DBReporte wrapper = XMLReportDecoder.decode(xml);
        ArrayList<Tabla> errores = new ArrayList<>();
        // The identifier check only runs when the dump carries a key longer than 10 characters; a
        // mismatch between the decrypted dump key and the value decryptReporte derives from the
        // XML shows an error dialog but does not stop the table comparison that follows.
        if (dump.getClaveAPI().length() > 10) {
            String claveDump = Restablecer.decrypt(dump.getClaveAPI(), "S1");
            String claveReporte = decryptReporte(wrapper.getReporte());
            if (!claveDump.equals(claveReporte)) {
                JOptionPane.showMessageDialog(frame, "No concuerdan los identificadores ", "ERROR", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Only the number of tables is compared before the loop, so the loop expects every dump
        // table name to exist in the XML map; a name missing there yields a null Integer, which
        // fails when unboxed into the int conteoXML.
        if (dump.getHashTablas().size() == wrapper.getMap().size()) {
            dump.getHashTablas().keySet().stream().forEach((key) -> {
                // Example: a table whose dump list holds 120 and 30 sums to 150; with an XML count
                // of 150 it is not reported, with 149 it is added as Tabla(key, 150, 149).
                int suma = dump.getHashTablas().get(key).stream().mapToInt(i -> i).sum();
                int conteoXML = wrapper.getMap().get(key);
                if (suma != conteoXML) {
                    errores.add(new Tabla(key, suma, conteoXML));
                }
            });
            return errores;
        }
        JOptionPane.showMessageDialog(frame, "Error, No son el mismo numero de tablas SQL:" + dump.getHashTablas().size() + " XML: " + wrapper.getMap().size());
        return null;
    }

    /**
     * Checks an archive against a live database table by table. The XML counts and, separately,
     * the number of elements in each dump table's list are compared with getNumeroDeDatos. Returns
     * false when origen is null or missing, or when neither file could be extracted; otherwise
     * true unless the XML side and the SQL side both found mismatches.
     */
    public static boolean revisar(String db, String host, int puerto, String usuario, String password, File origen, JProgressBar progress) {
        if (origen != null && origen.exists()) {
            JalralioXSaver saver = new JalralioXSaver();
            saver.setSoporte(false);
            // verificarPassword runs only after a successful iniciar; the live counts below are
            // still requested when the connection failed.
            if (saver.iniciar(host, puerto, usuario, password, null, null)) {
                saver.verificarPassword(new String[]{"instalador", "?SQIEQLB@I"});
            }
            // The two entries are extracted separately and either may come back null; one of them
            // present is enough for the checks to run.
            File sql = Zipper.unZipSQL(origen, progress);
            File xml = Zipper.unZipXML(origen, progress);
            if (sql != null || xml != null) {
                erroresSQL = 0;
                erroresXML = 0;
                if (xml != null) {
                    DBReporte wrapper = XMLReportDecoder.decode(xml);
                    // XML side: every table in the report is counted live, and any difference from
                    // the recorded count increments erroresXML; tables that exist only in the
                    // database are not visited.
                    wrapper.getMap().keySet().stream().forEach((tabla) -> {
                        int t = saver.getNumeroDeDatos(db, tabla);
                        if (t != wrapper.getMap().get(tabla)) {
                            erroresXML++;
                        }
                    });
                }
                if (sql != null) {
                    AlgoritmoSQL.SQLDump dump = AlgoritmoSQL.analizar(sql, Util.propiedad(progress));
                    // SQL side: compares the live count with the number of elements in the dump's
                    // list for that table, not with their sum as checkSR does.
                    dump.getHashTablas().keySet().stream().forEach((tabla) -> {
                        int t = saver.getNumeroDeDatos(db, tabla);
                        if (t != dump.getHashTablas().get(tabla).size()) {
                            erroresSQL++;
                        }
                    });
                }
                // Example outcomes: erroresXML 0 returns true whatever the SQL side found;
                // erroresXML 2 with erroresSQL 0 returns true; erroresXML 2 with erroresSQL 1
                // returns false.
                if (erroresXML > 0) {
                    return erroresSQL == 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Headless restore: a null or missing origen gives ERROR, a failed iniciar gives DB404,
     * otherwise the SimpleFloatProperty restore overload runs with no progress, label or combo.
     * The cast on null is what selects that overload, since a bare null would match both restore
     * signatures and not compile.
     */
    public static Enumerator.Result restaurar(String host, int puerto, String usuario, String password, String db, File origen) {
        if (origen == null) {
            return Enumerator.Result.ERROR;
        }
        if (!origen.exists()) {
            return Enumerator.Result.ERROR;
        }
        JalralioXSaver saver = new JalralioXSaver();
        saver.setSoporte(false);
        if (saver.iniciar(host, puerto, usuario, password, null, null)) {
            saver.verificarPassword("instalador", "?SQIEQLB@I");

            return saver.restore(db, origen, (SimpleFloatProperty) null, null, null);
        }
        return Enumerator.Result.DB404;

    }

    /**
     * Set by the verify lambdas when any table count differs; it is a field because a lambda
     * cannot assign a local. Each verify resets it at the start, so concurrent verify calls on one
     * instance share the same flag.
     */
    private boolean wrong = false;

    /**
     * Maps the os.name system property onto Enumerator.SistemaOperativo by lowercase prefix:
     * "Windows 10" gives WINDOWS, "Linux" gives LINUX and "Mac OS X" gives MAC; any other name
     * leaves os as it already was.
     */
    public JalralioXSaver() {
        String SO = System.getProperty("os.name");
        if (SO.toLowerCase().startsWith("windows")) {
            os = Enumerator.SistemaOperativo.WINDOWS;
        } else if (SO.toLowerCase().startsWith("linux")) {
            os = Enumerator.SistemaOperativo.LINUX;
        } else if (SO.toLowerCase().startsWith("mac")) {
            os = Enumerator.SistemaOperativo.MAC;
        }
        // Registers an entry under "tecnico" in the inherited preAccounts map on every
        // construction, so a repeated put simply overwrites the same key.
        preAccounts.put("tecnico", "CHANGE_ME");
    }

    /**
     * Writes the static soporte flag through an instance method, so the setting applies to every
     * instance, including those created by the static helpers, which all switch it off.
     */
    public void setSoporte(boolean soporte) {
        JalralioXSaver.soporte = soporte;
    }

    /*
     *  Verifica el archivo contra la base de datos DB
     */
    public Enumerator.Result verify(String db, File origen, SimpleFloatProperty progress, JLabel label) {
        // Returns NULL for a null origen, ERROR when the XML cannot be extracted or decoded, and
        // otherwise compares each table count from the archive's XML with the count from
        // getWrapper(db). The extracted XML is deleted on every path after extraction; any
        // mismatch gives ERROR with "Errores en tablas" in the label, and agreement gives OK.
        if (origen == null) {
            return Enumerator.Result.NULL;
        }
        wrong = false;
        mostrar("Extrayendo XML", label);
        // Util.barra turns the property into the JProgressBar form that Zipper.unZipXML takes; the
        // other verify overload passes its bar directly.
        File xml = Zipper.unZipXML(origen, Util.barra(progress));
        if (xml == null) {
            return Enumerator.Result.ERROR;
        }

        mostrar("Mapeando base de datos", label);
        // getWrapper is called in this class with three argument types, the extracted XML file,
        // the database name and a parsed dump; each yields a DBReporte whose map holds an Integer
        // count per table name.
        DBReporte wrapper = getWrapper(xml);
        if (wrapper == null) {
            xml.delete();
            return Enumerator.Result.ERROR;
        }
        // dbWrapper is dereferenced inside the loop without a null check, so getWrapper(db) must
        // produce a report for this method to finish.
        DBReporte dbWrapper = getWrapper(db);

        mostrar("Buscando errores", label);
        ArrayList<Tabla> errores = new ArrayList<>();
        // Every table named in the XML is checked against the database map; a table missing there
        // gets -1, so even an XML count of 0 differs from it and sets wrong.
        wrapper.getMap().keySet().stream().forEach(tabla -> {
            verbose("Verificando tabla: " + wrapper.getMap().get(tabla));
            int resultado = wrapper.getMap().get(tabla);

            int resultadoDB = -1;

            if (dbWrapper.getMap().containsKey(tabla)) {
                resultadoDB = dbWrapper.getMap().get(tabla);
            }

            if (resultado != resultadoDB) {
                wrong = true;
            }

            errores.add(new Tabla(tabla, resultado, resultadoDB));
        });

        // Compares only the first min(length) characters by char code and the first difference
        // decides. Names where one is a prefix of the other, such as "venta" and "ventas", compare
        // as 0 and keep their relative order, because List.sort is stable.
        errores.sort((Tabla o1, Tabla o2) -> {
            char[] tabla1 = o1.tabla.toCharArray();
            char[] tabla2 = o2.tabla.toCharArray();

            if (o1.tabla.length() < o2.tabla.length()) {
                for (int i = 0; i < tabla1.length; i++) {
                    if (tabla1[i] != tabla2[i]) {
                        if (tabla1[i] < tabla2[i]) {
                            return -1;
                        }
                        return 1;
                    }
                }
            } else {
                for (int i = 0; i < tabla2.length; i++) {
                    if (tabla1[i] != tabla2[i]) {
                        if (tabla1[i] < tabla2[i]) {
                            return -1;
                        }
                        return 1;
                    }
                }
            }
            return 0;

        });

        // The extracted XML is deleted before either result is returned, so nothing from the
        // archive stays in the temp location after a verify.
        if (!wrong) {
            xml.delete();
            return Enumerator.Result.OK;
        }
        mostrar("Errores en tablas", label);
        xml.delete();
        return Enumerator.Result.ERROR;

    }

    /**
     * Restores an .sr archive into a new database named db. Each validation failure returns early
     * with its own result, and the connection must already be open. The archive must contain both
     * a .sql and a .xml entry; the schema is then created, the script normalized when
     * BigFileProcessor asks for it, and the import run through ejecutarRestauracion. Afterwards
     * table and row counts are checked against the XML; a shortfall or a different table count
     * drops the new database and gives ERROR, and only a clean check returns OK.
     */
    public Enumerator.Result restore(String db, File origen, SimpleFloatProperty progress, JLabel label, JComboBox combo) {
        /*
         * Validaciones
         */
        verbose("\n------------------------------------------------------------------------------------");
        verbose("                      INICIANDO RESTAURACION DE BASE DE DATOS");
        verbose("------------------------------------------------------------------------------------\n");
        // db is tested for null first, but for emptiness only after the origen checks further
        // down, since calling isEmpty on a null name would throw.
        if (db == null) {
            dialog("debes ingresar el nombre de la DB");
            mostrar("No se ingreso el nombre de la DB", label);
            return Enumerator.Result.NULL;
        }

        verbose("Iniciando...");
        if (origen == null) {
            verbose("El origen no puede ser null");
            mostrar("El respaldo no puede ser nulo", label);
            return Enumerator.Result.NULL;
        }
        // endsWith is case-sensitive: a file named "backup.SR" fails this test and returns
        // INVALID_BACKUP before any file work.
        if (!origen.getName().endsWith(".sr")) {
            verbose("Archivo .sr no valido, " + origen.getName());
            mostrar("Archivo de respaldo no es válido", label);

            return Enumerator.Result.INVALID_BACKUP;
        }

        // Checked after the suffix, so only a directory whose name ends in .sr reaches this test
        // and gets its own dialog.
        if (origen.isDirectory()) {
            dialog("El archivo de respaldo es un directorio, tiene que ser un archivo .SR");
            mostrar("El archivo de respaldo es un directorio.", label);

            return Enumerator.Result.INVALID_BACKUP;
        }

        if (db.isEmpty()) {
            dialog("Sin nombre la base de datos");
            mostrar("Sin nombre la base de datos", label);

            return Enumerator.Result.NULL;
        }

        if (!validarNombre(db)) {
            dialog("Nombre con caracteres inválidos");
            mostrar("Nombre incorrecto", label);
            return Enumerator.Result.ERROR;

        }
        /**
         * *****************************
         *
         * ARCHIVO DE RESPALDO
         *
         *******************************
         */
        if (!isConectado()) {
            // When not connected the method returns before the main window is disabled, so there
            // is nothing to re-enable on this path.
            verbose("No esta conectado al servidor;");
            mostrar("No esta conectado al servidor.", label);

            return Enumerator.Result.ERROR;
        }

        // The main window stays disabled from here on. The finally block re-enables it only for
        // paths that reach the try; the thread wrappers re-enable it after every return.
        if (getMain() != null) {
            getMain().setEnabled(false);
        }

        mostrar("Obteniendo bases de datos...", label);
        ArrayList<String> dbs = getBasesDedatos();
        boolean dbExistente = false;
        // Exact, case-sensitive comparison with every name from getBasesDedatos; the loop does not
        // stop at the first hit, which only affects the log lines.
        for (String d : dbs) {
            if (db.equals(d)) {
                verbose("DB Existente: " + db + " ---> " + d);
                dbExistente = true;
            }

        }

        boolean cleanDB = false;
        boolean sobreescribir = false;

        // A database that already has this exact name ends the restore with ERROR before anything
        // is extracted, so this overload only restores into a schema it creates itself.
        if (dbExistente) {
            return Enumerator.Result.ERROR;
        }

        /*
         * Obtenemos los respaldos almacenados en el Zip
         */
        ArrayList<File> lista = Zipper.unZipToList(origen, Util.barra(progress));

        /*
         * Verificamos que no este vacio
         */
        if (lista.isEmpty()) {
            // An empty list means nothing usable came out of the archive; the forEach over it is
            // then a no-op and INVALID_BACKUP is returned.
            dialog("El archivo de respaldo esta vacio!");
            mostrar("No es válido el respaldo", label);

            lista.forEach(File::delete);
            return Enumerator.Result.INVALID_BACKUP;
        }

        boolean archivoXML = false;
        boolean archivoSQL = false;

        File respaldo = null;
        File XML = null;

        /*
         * Buscamos los archivos .SQL y .XML 
         *
         */
        for (int i = 0; i < lista.size(); i++) {

            // Each entry is classified by suffix, and with several .sql or .xml entries the last
            // one seen wins; the continue only skips a suffix test that a .sql name could not pass
            // anyway.
            File f = lista.get(i);

            if (f.getName().endsWith(".sql")) {
                archivoSQL = true;
                respaldo = f;
                continue;

            }

            if (f.getName().endsWith(".xml")) {
                archivoXML = true;
                XML = f;

            }
        }

        // respaldo and XML are assigned together with their flags, so each missing part fails two
        // of these tests; all failing tests still log and update the label, and the label ends up
        // showing the last message written.
        if (!archivoXML || !archivoSQL || respaldo == null || XML == null) {
            if (!archivoXML) {
                verbose("No no encontro ningun archivo XML");
                mostrar("No se encontro el archivo XML", label);
            }

            if (!archivoSQL) {
                verbose("No se encontro ningun archivo SQL");
                mostrar("No se encontro el script SQL", label);
            }

            if (respaldo == null) {
                verbose("respaldo == null");
                mostrar("Respalo es nulo", label);
            }

            if (XML == null) {
                verbose("XML es null");
                mostrar("XML es nulo", label);
            }

            return Enumerator.Result.INVALID_BACKUP;
        }

        /*
         * Tamaño en Megabytes
         *
         */
        mostrar("Archivo XML y SQL válidos, continuando...", label);
        // Integer division truncates twice: a 1,572,864-byte script logs as 1 Mb, and any script
        // under 1,048,576 bytes logs 0 Mb.
        verbose("Size del respaldo: " + (respaldo.length() / 1024) / 1024 + " Mb");

        /*
         * *******************************
         *
         * Comienza la lectura
         *
         *
         * *********************************
         *
         */
        /**
         *
         * ***********************
         *
         * RESPALDO LOCAL
         *
         ********************************
         *
         */
        verbose("Iniciando import local");
        mostrar("Iniciando import LOCAL", label);

        /*
         * Contamos las bases de datos para verificar
         * que se creo el schema.
         */
        int numeroDeBases;
        // Server database count taken before the schema is created; after the import a difference
        // of exactly one is logged as the new database having appeared.
        numeroDeBases = (int) getBasesDedatos().stream().count();

        if (!sobreescribir) {
            /*
             * Creamos el esquema
             */
            if (crearSchema(db) == -1) {
                // A -1 from crearSchema stops the restore with DB_ERROR and a dialog asking for
                // another name; the extracted entries are not deleted on this path.
                dialog("Selecciona otro nombre que no sea: " + db);
                mostrar("Nombre repetido.", label);

                return Enumerator.Result.DB_ERROR;
            }
            mostrar("Esquema creado", label);

        } else if (cleanDB && sobreescribir) {
            if (crearSchema(db) == -1) {
                return Enumerator.Result.DB_ERROR;
            }
            mostrar("No se pudo crear la base de datos " + db, label);

        }

        mostrar("Asignando Max Packet Size", label);

        // Raises the server packet limit before the import; the boolean result is ignored here, so
        // the import is attempted even when the server refuses.
        setMaxPacketSize();

        File normalized;

        mostrar("Convirtiendo script SQL", label);

        // When BigFileProcessor.renameNeeded reports true for this script and db, normalize
        // produces a separate file that is imported instead; otherwise the extracted script is
        // imported as is. A null from normalize is handled after the XML has been read.
        if (BigFileProcessor.renameNeeded(respaldo, db)) {
            verbose("Creando archivo SQL");

            normalized = BigFileProcessor.normalize(respaldo, progress, db);

        } else {
            verbose("Utilizando origen, omitiendo normalized");;
            normalized = respaldo;
        }
        mostrar("Script modificado", label);

        /*
         * Agregamos las tablas
         */
        verbose("Leyendo XML");
        DBReporte wrapper = getWrapper(XML);

        // If the XML cannot be read or lists no tables, the expected table counts are rebuilt by
        // analysing the extracted SQL script.
        if (wrapper == null) {
            verbose("El archivo XML es nulo, leyendo el archivo SQL.");
            wrapper = getWrapper(AlgoritmoSQL.analizar(respaldo, progress));
        } else if (wrapper.getMap().keySet().isEmpty()) {
            verbose("El archivo XML no tiene tablas registradas, leyendo el SQL.");
            wrapper = getWrapper(AlgoritmoSQL.analizar(respaldo, progress));
        }

        // tablas is the expected table count handed to ejecutarRestauracion, where it scales the
        // progress and the "tabla N de M" label; a value of 0 disables the progress updates there.
        int tablas = wrapper.getMap().keySet().size();

        verbose("Numero de tablas registradas en XML: " + tablas);

        /**
         * ************************************************************************
         *
         * RESTAURACION DE BASE DE DATOS CON COMANDO MYSQL OPERACION DELICADA
         *
         **************************************************************************
         */
        if (normalized == null) {
            // With no script to import, the extracted script and XML are removed now, or at JVM
            // exit when delete fails, and the method returns IOFAIL.
            verbose("No se pudo normalizar el archivo .sql");
            mostrar("Error al convertir script SQL", label);
            if (respaldo.delete()) {

                verbose("respaldo descomprimirdo eliminado");
            } else {
                respaldo.deleteOnExit();
            }
            if (XML.delete()) {
                verbose("XML eliminado");
            } else {
                XML.deleteOnExit();
            }
            return Enumerator.Result.IOFAIL;

        }
        /*
         * ELIMINAMOS NORMALIZED EN CASO DE QUE EXISTA UNO
         *
         */
        normalized.deleteOnExit();
        // normalized is first marked for deletion at exit as a fallback, so it goes even on a path
        // that never deletes it explicitly; getMySQLCommand then turns the client path, db and
        // script into the argument array for Runtime.exec.
        String[] comando = getMySQLCommand(getMySQL(Util.barra(progress)), db, normalized);

        Util.verbose("Ejecutando comando: " + Arrays.toString(comando));

        try {
            mostrar("Restaurando... ", label);

            // passDB is passed along so ejecutarRestauracion can replace the password in the
            // client's error text before logging it.
            ErroresMYSQL res = ejecutarRestauracion(comando, progress, label, db, tablas, passDB);

            // DUPLICATE_ENTRY and ACCESS_DENIED each get an explanatory dialog; every failure then
            // shares the removal of normalized, the script and the XML, a final generic dialog and
            // an ERROR result.
            if (res != ErroresMYSQL.OK) {
                if (res == ErroresMYSQL.DUPLICATE_ENTRY) {
                    dialog("No se pudo restaurar por que el archivo SQL esta corrupto, por favor sube el respaldo con el SAVER a Drive y reporta este error");
                }
                if (res == ErroresMYSQL.ACCESS_DENIED) {
                    dialog("No se pudo restaurar la base de datos el usuario " + userDB + " no tiene permiso para restaurar DBs");
                }
                Util.verbose("\n********************* ERROR *********************\n");
                Util.verbose("Error al realizar la restauración con mysqldump.");
                if (normalized.delete()) {
                    verbose("Normalized eliminado;");
                }
                if (respaldo.delete()) {
                    verbose("archivo respaldo.sql eliminado");
                }
                if (XML.delete()) {
                    verbose("Archivo XML eliminado");
                } else {
                    XML.deleteOnExit();
                }
                dialog("No se pudo realizar la restauracion");
                Util.verbose("\n********************* ERROR *********************\n");
                return Enumerator.Result.ERROR;
            }

            /*
             * Si el comando es un solo archivo, lo eliminamos.
             */
            if (comando.length == 1) {
                // When getMySQLCommand produced a single element, that element is treated as a
                // file path and removed after a successful import.
                File archivo = new File(comando[0]);
                if (archivo.exists()) {
                    archivo.delete();
                }

            }

            mostrar("Base de datos restaurada!", label);
            verbose("Base de datos restaurada");

            if (normalized.delete()) {
                verbose("Normalized eliminado");
            } else {
                normalized.deleteOnExit();
                /*
                 * lo marcamos para que se elimine en
                 * caso de que el software
                 * se mantenga abierto por demasiado tiempo
                 */
                verbose("Archivo marcado para eliminar");
            }

            /*
             * Intentamos ver el progreso realizado
             * en el loop.
             */
            for (int i = 1; i < 6; i++) {
                // Five one-second pauses step the progress to 20, 40, 60, 80 and 100 so the user
                // sees completion before the checks start; the import itself has already finished.
                Thread.sleep(1000);
                if (progress != null) {
                    progress.setValue(20 * i);
                }
            }

            /**
             * ***********************************
             *
             * REVISION DE TABLAS Y REPORTES
             *
             * *************************************
             */
            mostrar("Contando las bases de datos...", label);
            int nuevas = (int) getBasesDedatos().stream().count();
            // Example: 12 databases before and 13 after logs success and updates the label; the
            // count is informational and does not change the result.
            if ((nuevas - numeroDeBases) == 1) {
                verbose("Si se creo la base de datos.");
                if (label != null) {
                    label.setText("restauración aparente correcta.");
                }
            }

            /*
             * Comprobamos que la DB tenga
             * el mismo numero de tablas que el XML.
             */
            mostrar("Obteniendo el numero de tablas", label);
            // Two independent checks follow, the table count (pedosXML) and the per-table rows
            // (pedosTablas); either one leads to DROP further down.
            int numeroDeTablasWrapper = wrapper.getMap().keySet().size();
            int numeroDeTablasCurrent = getNumeroDeTablas(db);

            verbose("\n-------------------------------------------------------------");
            verbose("Numero De tablas Wrapper (XML): " + numeroDeTablasWrapper);
            verbose("Numero De tablas Current (MySQL): " + numeroDeTablasCurrent);
            verbose("---------------------------------------------------------------\n");

            boolean pedosXML = false;
            boolean pedosTablas = false;

            // A differing table count only sets pedosXML here; the per-table row check still runs,
            // so the log lists every shortfall before the database is dropped.
            if (numeroDeTablasWrapper != numeroDeTablasCurrent) {
                pedosXML = true;
                mostrar("Error, diferente numero de tablas", label);
                verbose("El numero de tablas de la DB con el Wrapper no son iguales,.");
                verbose("\n");

                verbose("Tablas esperadas: " + numeroDeTablasWrapper);
                verbose("Tablas encontradas: " + numeroDeTablasCurrent);

                verbose("\n");

            } else {
                verbose("El numero de tablas de la DB con el Wrapper son iguales, sin pedos");
                mostrar("Numero de tablas iguales", label);
            }

            /*
            * Revisamos cada tabla
             */
            ArrayList<Tabla> tablasConErrores = new ArrayList<>();
            // hash aliases the wrapper's map. The lambda below fills the two collections in place,
            // since lambdas may only use effectively final locals.
            HashMap<String, Integer> hash = wrapper.getMap();
            HashMap<String, String> excedentes = new HashMap<>();

            verbose("Revisando registros en base de datos.");

            wrapper.getMap().keySet().stream().forEach((key) -> {
                mostrar("Revisando y registrando tabla: " + key, label);
                int registros = getNumeroDeDatos(db, key);
                Util.verbose("Registros en DB: " + registros + " Registros en XML: " + hash.get(key));
                // Only a shortfall counts as an error. Example: XML 500 and database 498 adds
                // Tabla(key, 500, 498); database 503 is stored as an excess message and only
                // logged.
                if (registros < hash.get(key)) {
                    tablasConErrores.add(new Tabla(key, hash.get(key), registros));
                } else if (registros > hash.get(key)) {
                    // putIfAbsent keeps the first message per table, though keys come from a map
                    // and so each table appears once anyway.
                    excedentes.putIfAbsent(key, "Excedente, valor en Hash: " + hash.get(key) + " registros en DB: " + registros);
                }

            });
            /*
            * Si hay excedentes, informar.
             */
            if (!excedentes.isEmpty()) {
                // Excess rows never fail the restore; they are only listed in the log for manual
                // review.
                Util.verbose("********************** EXCEDENTES **********************\n");
                Util.verbose("por favor verifica la información de la base de datos, generalmente\n no aparecen errores, pero por si las dudas.");
                excedentes.keySet().stream().forEach(key -> Util.verbose("Tabla: " + key + " " + excedentes.get(key)));
                Util.verbose("\n********************** EXCEDENTES **********************");
            }

            if (!tablasConErrores.isEmpty()) {
                pedosTablas = true;
                mostrar("Error con " + tablasConErrores.size() + " tablas", label);
                verbose("Error con " + tablasConErrores.size() + " tablas");
                tablasConErrores.stream().forEach(t -> verbose(t.getTabla()));

                if (soporte) {
                }

                // Extracted entries and the normalized script are removed here, but the decision
                // to drop the database comes later, after the regex function step.
                lista.forEach(File::delete);
                normalized.delete();
                mostrar("Error, diferente numero de tablas", label);
                verbose("El numero de tablas de la DB con el Wrapper no son iguales");
                verbose("Tablas esperadas: " + numeroDeTablasWrapper);
                verbose("Tablas encontradas: " + numeroDeTablasCurrent);
            } else {
                verbose("No se registraron errores en las tablas");
                if (label != null) {
                    label.setText("No se registraron errores.");
                }
            }

            /*
             * Instalamos la funcion utilizada para
             * usar el regex en MySQL
             */
            if (getFunciones(db) == 0) {
                // The jalralio_Regex function is installed only when getFunciones reports none for
                // db; the count is read again afterwards, and a failed install only shows a
                // privileges dialog without affecting the result.
                mostrar("Instalando función", label);
                if (instalarJalralioRegex(db)) {
                    Util.verbose("Funcion jalralio_Regex instalada.");
                } else {
                    Util.verbose("Funcion jalralio_Regex no instalada.");
                }
            }
            boolean funcion = (getFunciones(db) >= 1);
            if (!funcion) {
                dialog("No se instalo la función regex, posiblemente el usuario " + userDB + " no cuenta con los privilegios necesarios.\nContinue manualmente despues de terminar.");
            }

            /*
             * SI hubo algún pedo en la instalación
             * marcamos que si hubo pedos con la base de datos.
             */
            if (pedosTablas || pedosXML) {

                /*
                * DB, Algoritmo SQL, XML <- No concuerda.
                 */
                verbose("Se registraron problemas eliminando DB");
                // Any table or row problem drops the freshly restored database; execution then
                // leaves the try without returning, and the method ends with ERROR after the
                // finally block.
                DROP(db);

                if (label != null) {
                    label.setText("Restauración fallida, DB restaurada eliminada.");
                }
                mostrar("Error, diferente numero de tablas", label);
                verbose("El numero de tablas de la DB con el Wrapper no son iguales\u00a0");
                verbose("Tablas esperadas: " + numeroDeTablasWrapper);
                verbose("Tablas encontradas: " + numeroDeTablasCurrent);

                if (getMain() != null) {

                    getMain().setEnabled(true);
                }

            } else {
                if (label != null) {
                    label.setText("Restauración realizada sin problemas");
                }

                if (progress != null) {

                    // Progress resets to 0 on success so the bar starts empty for the next
                    // operation.
                    progress.setValue(0);

                }

                // Successful path: the extracted entries and the normalized script are deleted and
                // the combo box is refreshed through actualizarCombo before OK is returned.
                lista.forEach(File::delete);
                normalized.delete();

                /*
                * REVISION NORMAL FINALIZADA.
                 */
                verbose("Listo.");

                actualizarCombo(combo);

                return Enumerator.Result.OK;

            }

        } catch (IOException | InterruptedException ex) {
            // IO or interrupt failures while running the import delete the extracted entries and
            // the normalized script and return IOFAIL.
            Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
            verbose("Error al intentar importar el comando, Runtime.");

            lista.forEach(File::delete);
            normalized.delete();

            return Enumerator.Result.IOFAIL;

        } finally {

            // A finally block runs after every exit from the try, including the returns inside it,
            // so the main window is usable again once the import phase ends.
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        }

        // Reached when the mismatch branch has dropped the database, since that branch does not
        // return inside the try.
        return Enumerator.Result.ERROR;
    }

    /*
     * Realiza el respaldo con el comando mysqldump
     */
    public Enumerator.Result save(String db, File destino, SimpleFloatProperty progress, JLabel label, boolean extraccion) {

        // Creates an .sr backup of db in destino. Validation runs in order: destino exists, db not
        // null, destino is a directory, db not empty, an open connection and at most one server
        // connection; destino is dereferenced first, so it must not be null. The dump is then
        // retried with adjusted options, an XML of row counts and an HTML report are produced, and
        // all are zipped into destino; extraccion is passed to generarXML and recorded on the
        // report.
        if (!destino.exists()) {
            dialog("La carpeta final no existe");
            mostrar("La carpeta de destino no existe", label);

            return Enumerator.Result.NULL;
        }

        if (db == null) {
            verbose("db == null");
            mostrar("Nombre de la DB a respaldar es nulo", label);
            return Enumerator.Result.NULL;
        }

        if (!destino.isDirectory()) {
            dialog("La carpeta final no es un directorio");
            mostrar("Carpeta de destino no es un directorio", label);

            return Enumerator.Result.FAIL;
        }

        if (db.isEmpty()) {
            dialog("Sin nombre la base de datos");
            mostrar("Nombre de la DB no válida", label);

            return Enumerator.Result.NULL;
        }

        /*
         * Conexión al servidor
         */
        if (!isConectado()) {
            // Without a connection the window is re-enabled here even though it was not disabled
            // yet, and ERROR is returned without a message.
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
            return Enumerator.Result.ERROR;
        }

        /*
         *  No se respalda con más de una conexión abierta
         */
        int conexiones = getNumeroDeConexiones();

        // More than one open connection, as counted by getNumeroDeConexiones, refuses the backup
        // with FAIL; this overload shows no dialog, unlike the JProgressBar one.
        if (conexiones > 1) {
            return Enumerator.Result.FAIL;
        }

        // From here the main window stays disabled; the finally block of the try below re-enables
        // it on every exit.
        if (getMain() != null) {

            getMain().setEnabled(false);
        }

        /**
         * ********************************
         *
         * Identificamos el nombre
         *
         */
        try {

            // The base name joins db, an underscore, getFirstToken applied to the company name
            // read from db, and getAliasNube(db).
            String nombre = db + "_" + getFirstToken(getNombreEmpresa(db)) + getAliasNube(db);

            /**
             * *******************
             *
             * CREAMOS EL RESPALDO SQL
             *
             *********************
             */
            setMaxPacketSize();

            /**
             * ***********************************************
             *
             *
             * Creamos una folder con los datos de la backup
             */
            verbose("Archivo de destino: " + destino.getAbsolutePath());

            // createTempFile inserts a generated sequence between the prefix and ".sql", so the
            // name is unique in the temp directory; that full name is reused below for the XML,
            // the HTML report and the staging folder.
            File archivo = File.createTempFile(nombre + "-" + getFecha(), ".sql");

            verbose("Archivo de respaldo: " + archivo.getAbsolutePath());

            mostrar("Creando respaldo...", label);

            /*
             * Habilita (o deshabilita) banderas, como private function
             */
            Stuff.ErroresMySQLDUMP exit = ErroresMySQLDUMP.OK;

            // Up to six dump attempts. Each recognised error switches a field such as routines or
            // purged, or retries the packet size, and the command is rebuilt on the next pass; an
            // OK exit ends the loop early. maxPacket is cleared after the sixth run and stays
            // false on this instance for later calls.
            for (int i = 0; i < 6; i++) {
                String cmd = getDumpCommand(getMySQLDump(Util.barra(progress)), db, archivo);
                Util.verbose("Comando de respaldo: " + cmd);

                exit = ejecutar(cmd);
                if (i == 5) {
                    verbose("quitando max packet size del comando");
                    maxPacket = false;
                }
                // SHOW_FUNCTION and INSUFFICIENT_PRIVILEGES switch routines off, SELECT_GTID_MODE
                // switches purged off, and PACKET_SIZE asks the server again for the larger packet
                // limit before the next attempt.
                switch (exit) {
                    case SHOW_FUNCTION:
                        verbose("Error al respaldar las funciones");
                        routines = false;
                        break;

                    case SELECT_GTID_MODE:
                        verbose("Error al ejecutar con: Global Transaction Identifiers");
                        purged = false;
                        break;

                    case INSUFFICIENT_PRIVILEGES:
                        if (soporte) {
                            Util.verbose("Usuario sin privilegios DBA");
                        }
                        routines = false;
                        break;

                    case PACKET_SIZE:
                        if (setMaxPacketSize()) {
                            Util.verbose("Se asigno el MAX_PACKET_SIZE");
                        } else {
                            Util.verbose("No se asigno el MAX_PACKET_SIZE, Si es MySQL 5.5?");
                        }
                        break;

                    // If purged was already false when this error appears, routines is switched
                    // off too; purged is false afterwards either way.
                    case UNKNOWN_VARIABLE:
                        if (!purged) {
                            routines = false;
                        }
                        purged = false;
                        break;
                    // A DUPLICATE_ENTRY result ends the backup at once with a dialog and
                    // INVALID_BACKUP, without further attempts.
                    case DUPLICATE_ENTRY:
                        dialog("El archivo de respaldo se encuentra corrupto, por favor sube el archivo desde Saver y reporta el error.");
                        return Enumerator.Result.INVALID_BACKUP;
                }

                if (exit == ErroresMySQLDUMP.OK) {
                    break;
                }
                verbose("MySQLDUMP ERROR EXIT: " + exit);

            }

            // After the attempts run out, the last error code is shown with the host, port and
            // database; on Windows a second dialog asks to run the application as administrator.
            if (exit != ErroresMySQLDUMP.OK) {
                mostrar("No se pudo crear la base de datos", label);
                dialog("No se pudo respaldar la base de datos: " + hostDB + ":" + puertoDB + "/" + db + " Salida: " + exit);

                if (os == Enumerator.SistemaOperativo.WINDOWS) {
                    dialog("Ejecuta la aplicación como administrador!");
                    mostrar("Sin privilegios de administrador.", label);
                }

                if (getMain() != null) {

                    getMain().setEnabled(true);
                }

                return Enumerator.Result.IOFAIL;
            }
            mostrar("Respaldo SQL realizado", label);

            /*
             * Esperamos unos segundos
             * solamente para poder
             * ver el progreso realizado
             */
            for (int i = 1; i < 20; i++) {
                // Nineteen one-second pauses step the progress from 5 to 95, adding about nineteen
                // seconds to every successful dump.
                Thread.sleep(1000);

                if (progress != null) {
                    progress.setValue(5 * i);

                }
            }

            /*
            * Revisamos el tamaño del archivo
             */
            mostrar("Creando directorios", label);

            // Truncated whole mebibytes: 1,610,612,736 bytes give 1536.0, which exceeds 1000 and
            // so is formatted with formatterGB as "1,536".
            double megas = (archivo.length() / 1024) / 1024;
            String size;
            if (megas > 1000) {
                size = "Tamaño del respaldo: " + formatterGB.format(megas) + " Gigabytes";
            } else {
                size = "Tamaño del respaldo: " + formatterMB.format(megas) + " Megabytes";
            }

            mostrar(size, label);

            verbose(size);

            // Drops the trailing "sql" but keeps the dot: a dump path ending "…123.sql" becomes
            // "…123.", and the folder name continues with "_", getHora(), "_v", the version date
            // and "_" plus getIdentificador().
            String name = archivo.getAbsolutePath().substring(0, archivo.getAbsolutePath().length() - 3);

            File carpeta = new File(name + "_" + getHora() + "_v" + getJalralioVersionFecha(db) + "_" + getIdentificador());

            // An existing folder with the same name is reused as is.
            if (!carpeta.exists()) {
                verbose("creando la carpeta de destino");
                carpeta.mkdir();

            }

            verbose("respaldo: " + archivo.getAbsolutePath());
            verbose("destino: " + carpeta.getAbsolutePath());

            mostrar("Preparando archivos de verificación...", label);

            /*
            * Creamos el archivo en XML
             */
            if (!archivo.exists()) {
                // The dump file must still exist after the pauses; if it is gone the backup ends
                // with INVALID_BACKUP.
                verbose("El respaldo no existe");
                mostrar("El respaldo no existe", label);

                if (getMain() != null) {

                    getMain().setEnabled(true);
                }
                return Enumerator.Result.INVALID_BACKUP;
            }

            // The XML name is the dump name minus ".sql" plus ".xml", located through
            // Tools.getTemporaryFile.
            File xml = Tools.getTemporaryFile(null, archivo.getName().substring(0, archivo.getName().length() - 4) + ".xml");

            verbose("XML: " + xml.getAbsolutePath());

            // generarXML may return null; a broken database then rebuilds the XML from the dump,
            // and otherwise the null makes the method end with ERROR before packing.
            File resultXML = generarXML(db, xml, Util.barra(progress), label, extraccion);

            /**
             * *******************************
             *
             *
             * Comprobación
             */
            if (label != null) {
                label.setText("Verificando " + archivo.getName());

            }

            boolean procesar = true;
            boolean pedos = false;

            /*
             * guardamos las excepciones.
             */
            HashMap<String, int[]> tablaErrores = new HashMap<>();
            boolean fuckedDB = false;

            // A -1 row count for the empresa table marks the database as broken; only then is the
            // dump compared table by table, otherwise tablaErrores stays empty and the backup
            // passes this stage.
            if (getNumeroDeDatos(db, "empresa") == -1) {
                fuckedDB = true;
            }

            if (megas > 1000) {
                if (resultXML != null) {
                    if (soporte) {
                        if (fuckedDB) {
                            procesar = true;
                        }
                    }
                }

            }

            // reporteDump starts as the report built from the database name, and setFromExtraction
            // records extraccion on it; it is replaced by a dump-based report only when the XML
            // could not be generated.
            DBReporte reporteDump = getWrapper(db);
            reporteDump.setFromExtraction(extraccion);
            AlgoritmoSQL.SQLDump dump;

            /*
             * Si hay error en la base de datos, revisamos
             * el dump para validar que tenga todos los datos
             * y no se haya alterado.
             */
            if (fuckedDB && procesar) {

                verbose("Error en la base de datos");

                mostrar("Analizando SQL", label);

                // Parsing the whole dump only happens when generarXML failed; the resulting report
                // is encoded to the xml path and becomes resultXML.
                if (resultXML == null) {
                    dump = AlgoritmoSQL.analizar(archivo, progress);
                    reporteDump = getWrapper(dump);

                    resultXML = WrapperEncoder.encode(reporteDump, xml);
                    verbose("Fallo al crear XML con la base de datos, creando en base al dump.");

                }
                /*
                * Revisamos todas las tablas y número de registros
                 */

                for (String key : reporteDump.getMap().keySet()) {
                    if (label != null) {
                        label.setText("Analizando tabla: " + key);
                    }

                    if (progress != null) {
                        progress.setValue(progress.getValue() + 1);
                    }

                    // A mismatch stores {database count, dump count}; for example {-1, 340}
                    // records a table the database could not count but the dump holds 340 rows
                    // for.
                    int datos = getNumeroDeDatos(db, key); //desde DB

                    int datosDump = reporteDump.getMap().get(key);

                    if (datos != datosDump) {
                        int[] error = new int[2];
                        error[0] = datos;
                        error[1] = datosDump;

                        tablaErrores.put(key, error);

                    }
                }

                verbose("XML: " + xml.getAbsolutePath());
                verbose("ResultXML: " + resultXML.getAbsolutePath());
                verbose("Error en MySQL? " + fuckedDB);

                if (!fuckedDB) {
                    int tablasDump = reporteDump.getMap().keySet().size();
                    int tablasDB = getNumeroDeTablas(db);

                    if (tablasDump != tablasDB) {
                        pedos = true;
                        mostrar("Problemas con la base de datos.", label);
                    } else {
                        verbose("Dump y DB tienen el mismo numero de tablas.");
                        mostrar("Dump y DB tiene el mismo numero de tablas", label);
                    }

                }

            }

            if (progress != null) {
                progress.setValue(0);
            }
            if (procesar) {
                // An empty map means every table matched. Any mismatch makes the backup INCOMPLETE,
                // deleting its files; more than one mismatched table also shows a dialog, exactly
                // one logs a warning.
                if (tablaErrores.keySet().isEmpty()) {

                    if (label != null) {
                        label.setText("Respaldo sin errores.");
                        verbose("Respaldo sin errores");

                    }

                } else if (tablaErrores.keySet().size() > 1) {
                    dialog("El respaldo no se realizo completamente, numero tablas con errores: " + tablaErrores.keySet().size());

                    mostrar("Error en el respaldo tablas con errores: " + tablaErrores.keySet().size(), label);
                    pedos = true;
                } else {
                    tablaErrores.keySet().stream().forEach(key -> {
                        Util.verbose("¡Advertencia! " + key + " esperado -> " + Arrays.toString(tablaErrores.get(key)) + " <- resultante");
                    });
                    pedos = true;
                }
            }

            // Any recorded problem deletes the dump and the XML target, or queues them for exit,
            // re-enables the window and returns INCOMPLETE.
            if (pedos) {
                /*
                 * El respaldo tiene errores, le informamos
                 * al cliente y eliminamos los archivos.
                 * 
                 */
                mostrar("Eliminando los archivos.", label);
                // delete can fail, for example on a file still held open; deleteOnExit then queues
                // it for removal when the JVM stops.
                if (archivo.delete()) {
                    verbose("Respaldo eliminado.");
                } else {
                    archivo.deleteOnExit();
                    verbose("No se elimino el respaldo, marcado para eliminarse.");

                }

                if (xml.delete()) {
                    verbose("XML eliminado");
                } else {
                    xml.deleteOnExit();
                    verbose("No se elimino el XML, marcado para eliminarse");
                }

                /*
                * finalizamos.
                 */
                if (getMain() != null) {

                    getMain().setEnabled(true);
                }

                return Enumerator.Result.INCOMPLETE;
            }
            // A null XML at this point prevents packing and ends with ERROR.
            if (resultXML == null) {
                verbose("Error al crear el XML");
                return Enumerator.Result.ERROR;

            }
            if (!pedos) {
                //copia del archivo al directorio

                mostrar("Sin problemas, moviendo directorios...", label);

                verbose("Moviendo directorios");

                String index = carpeta.getAbsolutePath();

                if (index.endsWith(".sql")) {
                    index = index.substring(0, index.length() - 3);
                }

                verbose("Index: " + index);
                // Targets inside the staging folder: the dump and XML keep their names, and the
                // HTML report takes the dump name with "sql" replaced by "html".
                String renameRespaldo = index + File.separator + archivo.getName();
                String renameXML = index + File.separator + resultXML.getName();
                String nameHtml = index + File.separator + archivo.getName().substring(0, archivo.getName().length() - 3) + "html";

                verbose("Reporte: " + nameHtml);
                verbose("Rename Respaldo: " + renameRespaldo);
                verbose("Rename XML: " + renameXML);

                File renamedSQL = new File(renameRespaldo);
                File renamedXML = new File(renameXML);

                /*
                 * Nombre y ruta del html
                 */
                File html = new File(nameHtml);

                // The HTML report is built from a fresh getWrapper(db) and written straight into
                // the staging folder, so it is zipped with the other two files.
                mostrar("Creando reporte", label);

                /*
                 * Creamos el reporte
                 */
                ReportBuilder.crearReporte(getWrapper(db), html);

                // renameTo is tried first; when it returns false, FileUtils.moveFile is the
                // fallback, which can also copy and delete. Each fallback's finally re-enables the
                // main window at that point.
                boolean respaldox = archivo.renameTo(renamedSQL);
                //si true, se completo el rename

                boolean equisemele = resultXML.renameTo(renamedXML);

                verbose("Respaldox: " + respaldox);
                verbose("XML: " + equisemele);

                mostrar("Moviendo respaldo", label);

                /*
                 * Si falla el rename intentamos mover el archivo
                 */
                if (!respaldox) {

                    try {
                        FileUtils.moveFile(archivo, renamedSQL);
                        respaldox = true;
                    } catch (IOException ex) {
                        respaldox = false;
                    } finally {

                        if (getMain() != null) {

                            getMain().setEnabled(true);
                        }

                    }
                }

                // Same fallback for the XML; a failure logs the exception message and leaves
                // equisemele false, which selects the packEntries branch below.
                if (!equisemele) {

                    try {
                        FileUtils.moveFile(resultXML, renamedXML);
                        equisemele = true;
                    } catch (IOException ex) {
                        verbose("XML FUCKED, no se movio: " + ex.getMessage());
                        equisemele = false;
                    } finally {

                        if (getMain() != null) {

                            getMain().setEnabled(true);
                        }

                    }
                }

                if (label != null) {
                    label.setText("Moviendo archivos...");
                }

                // Twenty one-second pauses step the progress from 5 to 100 after the moves.
                for (int i = 1; i < 21; i++) {
                    Thread.sleep(1000);

                    if (progress != null) {
                        progress.setValue(5 * i);
                    }

                }

                /*
                 * Si movemos correctamente
                 * el respaldo y el XML
                 */
                if (respaldox && equisemele) {

                    verbose("Los directorios se movieron correctamente");
                    // The archive sits beside the staging folder, named as the folder plus ".sr";
                    // ZipUtil.pack zips the folder's contents, the dump, the XML and the HTML
                    // report.
                    File zip2 = new File(carpeta.getAbsolutePath() + ".sr");
                    verbose("Empaquetando Zip: " + zip2.getAbsolutePath());
                    /*
                         * Empaquetamos
                     */
                    mostrar("Empaquetando archivos...", label);
                    long inicio = System.currentTimeMillis();

                    // Only the packing step is timed, and the elapsed milliseconds are logged
                    // through TimeUtil.getTime.
                    ZipUtil.pack(carpeta, zip2);

                    long fin = System.currentTimeMillis();
                    
                    Util.verbose("-----------------------------------------------------------------\n");
                    Util.verbose("Archivo comprimido en " + TimeUtil.getTime(fin - inicio));
                    Util.verbose("\n-----------------------------------------------------------------");

                    if (label != null) {
                        label.setText("archivo respaldo creado");

                    }

                    mostrar("Preparando archivos...", label);

                    verbose("Moviendo directorios");

                    verbose("Zip path: " + zip2.getPath());
                    verbose("Destino: " + destino.getAbsolutePath());

                    // Records the destination folder before the move is attempted, so it is set
                    // even when the move fails.
                    lastRespaldo = destino.getAbsolutePath();

                    // The archive is moved into destino unless its path already equals destino. A
                    // failed move leaves it beside the folder and the method returns IOFAIL.
                    Enumerator.Result resultado = Enumerator.Result.OK;
                    if (!zip2.getPath().equals(destino.getAbsolutePath())) {
                        try {

                            FileUtils.moveFileToDirectory(zip2, destino, false);

                        } catch (IOException ex) {
                            Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
                            verbose("Error al mover el Zip!");
                            resultado = Enumerator.Result.IOFAIL;
                        } finally {

                            if (getMain() != null) {

                                getMain().setEnabled(true);
                            }

                        }

                    }

                    // After packing, the temporary files and their staging copies are removed;
                    // files already moved no longer exist at their old path, so their delete
                    // returns false and they are merely queued for exit.
                    if (resultXML.delete()) {
                        verbose("xml eliminado;");
                    } else {
                        verbose("XML no eliminado");
                        resultXML.deleteOnExit();
                    }

                    if (archivo.delete()) {
                        verbose("respaldo eliminado;");
                    } else {
                        verbose("Respaldo no eliminado");
                        archivo.deleteOnExit();
                    }

                    if (renamedSQL.delete()) {
                        verbose("RenamedSQL eliminado");
                    } else {
                        verbose("RenamedSQL no eliminado");
                        renamedSQL.deleteOnExit();
                    }

                    if (renamedXML.delete()) {
                        verbose("Renamed XML eliminado");
                    } else {
                        verbose("RenamedXML no eliminado");

                        renamedXML.deleteOnExit();
                    }

                    // deleteDirectory removes the staging folder and whatever is left in it,
                    // including the HTML report, which then survives only inside the archive.
                    FileUtils.deleteDirectory(carpeta);

                    verbose("Trabajo finalizado");
                    if (label != null) {
                        label.setText("Trabajo finalizado correctamente");

                    }

                    if (progress != null) {
                        progress.setValue(0);
                    }

                    if (soporte) {

                    }
                    if (getMain() != null) {

                        getMain().setEnabled(true);
                    }
                    mostrar("Listo!", label);

                    // resultado stays OK unless the move into destino threw, in which case IOFAIL
                    // is returned.
                    return resultado;

                } else {
                    /*
                     * Error al mover los archivos
                     */

                    Util.verbose("Error de archivos");
                    if (!respaldox) {
                        verbose("No se movio correctamente el respaldo");
                    }

                    if (!equisemele) {
                        verbose("No se movio correctamente el XML");
                    }

                    //FINALMENTE LO EMPAQUETAMOS
                    File[] archivos = {respaldox ? renamedSQL : archivo, equisemele ? renamedXML : resultXML};

                    // Fallback when a move into the staging folder failed: each file is zipped
                    // from wherever it is now and the archive is moved into destino. The HTML
                    // report is not among the packed entries, and an IOException from the move
                    // reaches the outer catch and gives ERROR.
                    mostrar("Empaquetando archivos...", label);

                    File zipperd = new File(carpeta.getAbsolutePath() + ".sr");

                    ZipUtil.packEntries(archivos, zipperd);

                    FileUtils.moveFileToDirectory(zipperd, destino, false);

                    if (archivo.delete()) {
                        verbose("Archivo eliminado");
                    } else {
                        archivo.deleteOnExit();
                    }
                    if (resultXML.delete()) {
                        verbose("ResultXML eliminado.");
                    } else {
                        resultXML.deleteOnExit();
                    }

                    if (soporte) {
                    }

                    if (progress != null) {
                        progress.setValue(0);

                    }

                    if (getMain() != null) {

                        getMain().setEnabled(true);
                    }

                    return Enumerator.Result.OK;

                }

            }

        } catch (IOException | InterruptedException ex) {
            // A message starting with "Cannot run program" comes from the process launcher when
            // the dump client cannot be started; getMessage can be null, hence the check before
            // startsWith.
            if (ex.getMessage() != null && ex.getMessage().startsWith("Cannot run program")) {
                System.out.println("No se pudo encontrar el MySQLDump");
            }

            Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
            if (getMain() != null) {

                getMain().setEnabled(true);
            }

            // Every IO or interrupt failure inside the try, including one from the fallback move,
            // ends here with ERROR.
            return Enumerator.Result.ERROR;

        } finally {
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        }
        if (getMain() != null) {

            getMain().setEnabled(true);
        }

        return Enumerator.Result.ERROR;

    }
    
    
    /**
     * Runs verify on a new thread and returns at once; the outcome only shows in the label, "No se
     * registraron errores" for OK and "Error" for any other result, and the main window is
     * re-enabled afterwards.
     */
    public void verificar(String db, File origen, JLabel label, SimpleFloatProperty progress){
        Thread hilo = new Thread(() -> {
            if(verify(db, origen, progress, label) == Enumerator.Result.OK){
                mostrar("No se registraron errores", label);
            }else{
                mostrar("Error", label);
            }
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
            
        });
        hilo.start();
        
    }
    
    

    /**
     * Runs restore on a new thread; only an OK result changes the label to "Listo", and the main
     * window is re-enabled whatever the result, covering the restore paths that return while it is
     * disabled.
     */
    public void restaurar(String db, File origen, JLabel label, JComboBox combo, SimpleFloatProperty progress) {
        Thread hilo = new Thread(() -> {
           if(restore(db, origen, progress, label, combo) == Enumerator.Result.OK){
               mostrar("Listo", label);
           }
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        }
        );
        
        hilo.start();

    }

    /**
     * Takes no progress argument: the progress passed to save is a field not declared in this
     * class, and extraccion is always false.
     */
    public void respaldar(String db, File destino, JLabel label) {
        Thread hilo = new Thread(() -> {
            if (save(db, destino, progress, label, false) == Enumerator.Result.OK) {
                mostrar("Listo", label);
            }
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        });

        hilo.start();
    }

    /**
     * Same comparison as the SimpleFloatProperty overload, but a mismatch opens a Reporte dialog
     * with the sorted table list, the archive's report and a fresh database report, then deletes
     * the XML and returns ERROR. A null origen gives NULL, and a failed extraction falls through
     * to ERROR.
     */
    public Enumerator.Result verify(String db, File origen, JProgressBar progress, JLabel label) {
        if (origen != null) {
            wrong = false;
            mostrar("Extrayendo XML", label);
            File xml = Zipper.unZipXML(origen, progress);
            if (xml != null) {
                mostrar("Mapeando base de datos", label);
                DBReporte wrapper = this.getWrapper(xml);
                if (wrapper == null) {
                    xml.delete();
                    return Enumerator.Result.ERROR;
                }
                DBReporte dbWrapper = this.getWrapper(db);
                mostrar("Buscando errores", label);
                ArrayList<Tabla> errores = new ArrayList<>();
                wrapper.getMap().keySet().stream().forEach((key) -> {
                    verbose("Verificando tabla: " + wrapper.getMap().get(key));
                    int resultado = wrapper.getMap().get(key);
                    int resultadoDB = -1;
                    if (dbWrapper.getMap().containsKey(key)) {
                        resultadoDB = dbWrapper.getMap().get(key);
                    }
                    if (resultado != resultadoDB) {
                        wrong = true;
                    }
                    errores.add(new Tabla(key, resultado, resultadoDB));
                });
                // Same prefix-only ordering as in the other verify overload, written with a
                // conditional expression.
                errores.sort((tabla1, tabla2) -> {
                    char[] chars1 = tabla1.tabla.toCharArray();
                    char[] chars2 = tabla2.tabla.toCharArray();
                    if (tabla1.tabla.length() < tabla2.tabla.length()) {
                        for (int i = 0; i < chars1.length; i++) {
                            if (chars1[i] != chars2[i]) {
                                return chars1[i] < chars2[i] ? -1 : 1;
                            }
                        }

                    } else {
                        for (int i = 0; i < chars2.length; i++) {
                            if (chars1[i] != chars2[i]) {
                                return chars1[i] < chars2[i] ? -1 : 1;
                            }
                        }
                    }
                    return 0;
                });

                if (!wrong) {
                    xml.delete();
                    return Enumerator.Result.OK;

                } else {
                    mostrar("Errores en tablas", label);
                    // After setVisible returns, the extracted XML is deleted and the method falls
                    // through to ERROR.
                    Reporte report = new Reporte(getMain(), true);
                    report.setData(errores, wrapper, getWrapper(db));
                    report.setVisible(true);
                    xml.delete();
                }
            }
        } else {
            return Enumerator.Result.NULL;
        }
        return Enumerator.Result.ERROR;
    }

    /**
     * Differs from the other overload in several places. An existing database may be reused when
     * the user agrees and isCleanDB allows it, in which case it is dropped and recreated. The
     * import runs through Runtime.exec with only its exit code checked. Table counts must match,
     * and then every table must match exactly, so both excess and shortfall fail. Every failure
     * after a successful schema step drops the database.
     */
    public Enumerator.Result restore(String db, File origen, JProgressBar progress, JLabel label, JComboBox combo) {
        if (db == null) {
            dialog("debes ingresar el nombre de la DB");
            mostrar("No se ingreso el nombre de la DB", label);
            return Enumerator.Result.NULL;
        }
        verbose("Iniciando...");
        if (origen == null) {
            verbose("El origen no puede ser null");
            mostrar("El respaldo no puede ser nulo", label);
            return Enumerator.Result.NULL;
        } else if (!origen.getName().endsWith(".sr")) {
            verbose("Archivo .sr no valido, " + origen.getName());
            mostrar("Archivo de respaldo no es válido", label);
            return Enumerator.Result.INVALID_BACKUP;
        } else if (origen.isDirectory()) {
            dialog("El archivo de respaldo es un directorio, tiene que ser un archivo .SR");
            mostrar("El archivo de respaldo es un directorio.", label);
            return Enumerator.Result.INVALID_BACKUP;
        } else if (db.isEmpty()) {
            dialog("Sin nombre la base de datos");
            mostrar("Sin nombre la base de datos", label);
            return Enumerator.Result.NULL;
        } else if (!validarNombre(db)) {
            dialog("Nombre con caracteres inválidos");
            mostrar("Nombre incorrecto", label);
            return Enumerator.Result.ERROR;
        }
        // Without a connection the method shows a message and falls through to ERROR at the end.
        if (isConectado()) {
            if (getMain() != null) {
                getMain().setEnabled(false);
            }
            mostrar("Obteniendo bases de datos...", label);
            ArrayList<String> dbs = this.getBasesDedatos();
            boolean dbExistente = false;
            for (String d : dbs) {
                if (db.equals(d)) {
                    verbose("DB: " + db + " ---> " + d);
                    dbExistente = true;
                }
            }
            boolean cleanDB = false;
            boolean sobreescribir = false;
            if (dbExistente) {
                // preguntar asks a yes or no question; answering no returns DB404 before any file
                // is extracted.
                sobreescribir = preguntar("Deseas usar la base de datos " + db + " ?");
                if (!sobreescribir) {
                    dialog("Por favor vuelve a intentarlo con otro nombre");
                    return Enumerator.Result.DB404;
                }
                // isCleanDB decides whether the existing database may be reused; false ends with
                // ERROR after re-enabling the main window.
                cleanDB = isCleanDB(db);
                if (dbExistente && !cleanDB) {
                    dialog("No se puede restaurar en una Base de Datos Existente con datos.");
                    mostrar("Base de datos ya existente.", label);
                    if (getMain() != null) {
                        getMain().setEnabled(true);
                    }
                    return Enumerator.Result.ERROR;
                }
            }
            // The archive is extracted only after the database question, so a refused restore
            // never touches the temp folder.
            ArrayList<File> lista = Zipper.unZipToList(origen, progress);
            if (!lista.isEmpty()) {
                boolean archivoXML = false;
                boolean archivoSQL = false;
                File respaldo = null;
                File XML = null;
                // Unlike the other overload there is no continue, so each entry is tested against
                // both suffixes; the last .sql and the last .xml entry win.
                for (File f : lista) {
                    if (f.getName().endsWith(".sql")) {
                        archivoSQL = true;
                        respaldo = f;
                    }
                    if (f.getName().endsWith(".xml")) {
                        archivoXML = true;
                        XML = f;
                    }
                }
                if (archivoXML && archivoSQL && respaldo != null && XML != null) {
                    mostrar("Archivo XML y SQL válidos, continuando...", label);
                    verbose("Size del respaldo: " + (respaldo.length() / 1024) / 1024 + " Mb");
                    verbose("Size del XML: " + (XML.length() / 1024) + " Kb");
                    verbose("Iniciando import local");
                    mostrar("Iniciando import LOCAL", label);
                    // Counts the databases on the server. After the import, a difference of
                    // exactly 1 shows that a new database appeared.
                    int numeroDeBases = (int) this.getBasesDedatos().stream().count();
                    // A new name gets its schema created; a reused clean database is dropped and
                    // recreated so the import starts from an empty schema.
                    if (!sobreescribir) {
                        if (crearSchema(db) == -1) {
                            dialog("Selecciona otro nombre que no sea: " + db);
                            mostrar("Nombre repetido.", label);
                            return Enumerator.Result.DB_ERROR;
                        }
                        mostrar("esquema creado", label);

                    } else if (cleanDB) {
                        if (sobreescribir) {
                            DROP(db);
                            if (crearSchema(db) == -1) {
                                mostrar("No se pudo crear la base de datos " + db, label);
                                return Enumerator.Result.DB_ERROR;
                            }
                        }
                    }
                    mostrar("Asignando Max Packet Size", label);
                    setMaxPacketSize();
                    mostrar("Convirtiendo script SQL", label);
                    File normalized;
                    // Same normalization choice as the other overload; a null result skips the
                    // import and reaches the cleanup after the else.
                    if (BigFileProcessor.renameNeeded(respaldo, db)) {
                        normalized = BigFileProcessor.normalize(respaldo, progress, db);
                    } else {
                        verbose("Utilizando origen, omitiendo normalized");
                        normalized = respaldo;
                    }
                    mostrar("Script modificado", label);
                    if (normalized != null) {
                        normalized.deleteOnExit();
                        String[] comando = getMySQLCommand(getMySQL(progress), db, normalized);
                        verbose("Ejecutando comando: " + Arrays.toString(comando));
                        // FakeProgress animates the bar while the client runs, since no client
                        // output is read; it is shut down on the success, failure and exception
                        // paths that follow.
                        FakeProgress faker = new FakeProgress(progress);
                        faker.start();
                        try {
                            mostrar("Restaurando... ", label);
                            Process p = Runtime.getRuntime().exec(comando);
                            // Only the exit code decides success; zero leads to the post-import
                            // checks and anything else to the drop and cleanup branch.
                            if (p.waitFor() == 0) {
                                // A single-element command is treated as a file path and removed
                                // after a successful import.
                                if (comando.length == 1) {
                                    File archivo = new File(comando[0]);
                                    if (archivo.exists()) {
                                        archivo.delete();
                                    }
                                }
                                mostrar("Base de datos restaurada!", label);
                                verbose("Base de datos restaurada");
                                faker.shutdown();
                                if (normalized.delete()) {
                                    verbose("Normalized eliminado");
                                } else {
                                    normalized.deleteOnExit();
                                    verbose("Archivo marcado para eliminar");
                                }
                                // Five one-second pauses step the progress to 20, 40, 60, 80 and
                                // 100 before the checks.
                                for (int i = 1; i < 6; i++) {
                                    Thread.sleep(1000);
                                    if (progress != null) {
                                        progress.setValue(20 * i);
                                    }
                                }
                                mostrar("Contando las bases de datos...", label);
                                int nuevas = (int) this.getBasesDedatos().stream().count();
                                if ((nuevas - numeroDeBases) == 1) {
                                    verbose("Si se creo la base de datos.");
                                    if (label != null) {
                                        label.setText("restauración aparente correcta.");
                                    }
                                }
                                // Unlike the other overload, the XML is decoded only after the
                                // import has finished.
                                DBReporte wrapper = getWrapper(XML);
                                // With no readable XML, the expected counts are taken by parsing
                                // the extracted SQL script.
                                if (wrapper == null) {
                                    wrapper = getWrapper(AlgoritmoSQL.analizar(respaldo, Util.propiedad(progress)));
                                }
                                mostrar("Obteniendo el numero de tablas", label);
                                int numeroDeTablasWrapper = wrapper.getMap().keySet().size();
                                int numeroDeTablasCurrent = getNumeroDeTablas(db);
                                verbose("Numero De tablas Wrapper (XML): " + numeroDeTablasWrapper);
                                verbose("Numero De tablas Current: (MySQL): " + numeroDeTablasCurrent);
                                boolean pedosXML = false;
                                boolean pedosTablas = false;
                                // Table counts must match before rows are compared; a different
                                // count goes straight to the failure branch, whose dialog asks for
                                // a new backup.
                                if (numeroDeTablasWrapper == numeroDeTablasCurrent) {
                                    verbose("El numero de tablas de la DB con el Wrapper son iguales, sin pedos");
                                    mostrar("Numero de tablas iguales", label);
                                    ArrayList<Tabla> tablasConErrores = new ArrayList<>();
                                    HashMap<String, Integer> hash = wrapper.getMap();
                                    wrapper.getMap().keySet().stream().forEach((key) -> {
                                        mostrar("Revisando tabla: " + key, label);
                                        int registros = getNumeroDeDatos(db, key);
                                        // Exact match required: any difference adds the table,
                                        // recorded as Tabla(key, found, expected), the reverse
                                        // argument order of the SimpleFloatProperty overload.
                                        if (registros != hash.get(key)) {
                                            tablasConErrores.add(new Tabla(key, registros, hash.get(key)));
                                        }
                                    });
                                    if (tablasConErrores.isEmpty()) {
                                        verbose("No se registraron errores en las tablas");
                                        if (label != null) {
                                            label.setText("No se registraron errores.");
                                        }
                                        // The regex function is installed only after a clean row
                                        // check; the recount below alone decides whether the
                                        // privileges dialog appears.
                                        if (getFunciones(db) == 0) {
                                            mostrar("Instalando función", label);
                                            instalarJalralioRegex(db);
                                        }
                                        boolean funcion = getFunciones(db) >= 1;
                                        if (!funcion) {
                                            dialog("No se instalo la función regex, posiblemente el usuario " + userDB + " no cuenta con los privilegios necesarios.\nContinue manualmente despues de terminar.");
                                        }
                                        if (!pedosTablas && !pedosXML) {
                                            if (label != null) {
                                                label.setText("Restauración realizada sin problemas");
                                            }
                                            if (progress != null) {
                                                progress.setValue(0);
                                            }
                                            lista.forEach(File::delete);
                                            normalized.delete();
                                            verbose("Listo.");
                                            actualizarCombo(combo);
                                            return Enumerator.Result.OK;
                                        } else {
                                            verbose("Se registraron problemas eliminando DB");
                                            DROP(db);
                                            if (label != null) {
                                                label.setText("Restauración fallida, DB restaurada eliminada.");
                                            }
                                            lista.forEach(File::delete);
                                            normalized.delete();
                                            origen.delete();
                                            if (getMain() != null) {
                                                getMain().setEnabled(true);
                                            }
                                            return Enumerator.Result.ERROR;
                                        }
                                    } else {
                                        mostrar("Error con " + tablasConErrores.size() + " tablas", label);
                                        verbose("Error con " + tablasConErrores.size() + " tablas");
                                        tablasConErrores.stream().forEach((tabla) -> {
                                            verbose(tabla.getTabla());
                                        });
                                        // In support mode a Reporte dialog lists the failing
                                        // tables with the archive report before the files are
                                        // removed and the database dropped.
                                        if (soporte) {
                                            Reporte report = new Reporte(getMain(), true);
                                            report.setData(tablasConErrores, wrapper);
                                            report.setVisible(true);
                                        }
                                        lista.forEach(File::delete);
                                        normalized.delete();
                                        if (getMain() != null) {
                                            getMain().setEnabled(true);
                                        }
                                        // DROP runs after the window is re-enabled and the
                                        // extracted files removed, so a failed row check ends
                                        // without the restored database.
                                        DROP(db);
                                        return Enumerator.Result.ERROR;
                                    }
                                } else {
                                    mostrar("Error, diferente numero de tablas", label);
                                    verbose("El numero de tablas de la DB con el Wrapper no son iguales, con pedos!" + '\u00a0');
                                    verbose("Tablas esperadas: " + numeroDeTablasWrapper);
                                    verbose("Tablas encontradas: " + numeroDeTablasCurrent);
                                    dialog("Respaldo incompleto, "
                                            + "Numero de tablas en respaldo: " + numeroDeTablasWrapper
                                            + " Numero de tablas en MySQL: " + numeroDeTablasCurrent
                                            + "\nvuelve a realizar un respaldo nuevo.");
                                    // The archive itself is queued for deletion at exit only in
                                    // support mode and only when the inherited user field is not
                                    // "usuario_dev".
                                    if (!user.equals("usuario_dev")) {
                                        if (soporte) {
                                            origen.deleteOnExit();
                                        }
                                    }
                                    lista.forEach(File::delete);
                                    normalized.delete();
                                    if (getMain() != null) {
                                        getMain().setEnabled(true);
                                    }
                                    DROP(db);
                                    return Enumerator.Result.ERROR;
                                }
                            } else {
                                // Non-zero exit: the partly imported database is dropped first,
                                // then the client's stderr is printed by imprimirStream and the
                                // extracted files removed.
                                faker.shutdown();
                                this.DROP(db);
                                imprimirStream(p.getErrorStream());
                                if (normalized.delete()) {
                                    verbose("Normalized eliminado;");
                                }
                                if (respaldo.delete()) {
                                    verbose("archivo respaldo.sql eliminado");
                                }
                                if (XML.delete()) {
                                    verbose("Archivo XML eliminado");
                                } else {
                                    XML.deleteOnExit();
                                }
                                dialog("No se pudo realizar la restauracion");
                                return Enumerator.Result.ERROR;
                            }
                        } catch (IOException | InterruptedException ex) {
                            // On an IO or interrupt failure the database is dropped as well,
                            // unlike the other overload, and IOFAIL is returned.
                            Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
                            faker.shutdown();
                            verbose("Error al intentar importar el comando, Runtime.");
                            lista.forEach(File::delete);
                            normalized.delete();
                            this.DROP(db);
                            return Enumerator.Result.IOFAIL;
                        } finally {
                            if (getMain() != null) {
                                getMain().setEnabled(true);
                            }
                        }
                    } else {
                        // When normalization yields nothing, the schema created above is dropped,
                        // the message shown, and execution falls through to the cleanup below.
                        DROP(db);
                        verbose("No se pudo normalizar el archivo .sql");
                        mostrar("Error al convertir script SQL", label);
                    }
                    // Reached only when normalization failed, since every path through the import
                    // returns inside the try; the cleanup ends with IOFAIL.
                    if (respaldo.delete()) {
                        verbose("respaldod descomprimirdo eliminado");
                    } else {
                        respaldo.deleteOnExit();
                    }
                    if (XML.delete()) {
                        verbose("XML eliminado");
                    } else {
                        XML.deleteOnExit();
                    }
                    return Enumerator.Result.IOFAIL;
                } else {
                    if (!archivoXML) {
                        verbose("No no encontro ningun archivo XML");
                        mostrar("No se encontro el archivo XML", label);
                    }
                    if (!archivoSQL) {
                        verbose("No se encontro ningun archivo SQL");
                        mostrar("No se encontro el script SQL", label);
                    }
                    if (respaldo == null) {
                        verbose("respaldo == null");
                        mostrar("Respalo es nulo", label);
                    }
                    if (XML == null) {
                        verbose("XML es null");
                        mostrar("XML es nulo", label);
                    }
                    return Enumerator.Result.INVALID_BACKUP;
                }
            } else {
                // An empty extraction returns INVALID_BACKUP with the main window still disabled;
                // the restaurar wrapper re-enables it.
                dialog("El archivo de respaldo esta vacio!");
                mostrar("No es válido el respaldo", label);
                lista.forEach(File::delete);
                return Enumerator.Result.INVALID_BACKUP;
            }
        } else {
            // Not connected: only a message is shown, and the method returns ERROR below.
            verbose("No esta conectado al servidor;");
            mostrar("No esta conectado al servidor.", label);
        }
        return Enumerator.Result.ERROR;
    }

    /**
     * Same backup pipeline as the SimpleFloatProperty overload with these differences: an
     * ignorar.txt file skips the whole backup and reports OK, too many connections show a dialog
     * with the count, support mode may rename the backup and decline processing of a large broken
     * database, and FakeProgress animates the long steps. destino is dereferenced on the first
     * line, so it must not be null.
     */
    public Enumerator.Result save(String db, File destino, JProgressBar progress, JLabel label) {
        if (!destino.exists()) {
            dialog("La carpeta final no existe");
            mostrar("La carpeta de destino no existe", label);
            return Enumerator.Result.NULL;
        } else if (db == null) {
            verbose("db == null");
            mostrar("Nombre de la DB a respaldar es nulo", label);
            return Enumerator.Result.NULL;
        } else if (!destino.isDirectory()) {
            dialog("La carpeta final no es un directorio");
            mostrar("Carpeta de destino no es un directorio", label);
            return Enumerator.Result.FAIL;
        } else if (db.isEmpty()) {
            dialog("Sin nombre la base de datos");
            mostrar("Nombre de la DB no válida", label);
            return Enumerator.Result.NULL;
        }
        // new File("ignorar.txt") resolves against the process working directory; its mere
        // presence makes the method return OK without connecting or writing anything.
        if (new File("ignorar.txt").exists()) {
            return Enumerator.Result.OK;
        }
        // Without a connection the whole body is skipped and ERROR is returned at the end.
        if (isConectado()) {
                int conexiones = getNumeroDeConexiones();
                if (conexiones > 1) {
                    // The dialog names the connection count, for example "Existen 3 Conexiones",
                    // and the backup is refused with FAIL before the window is disabled.
                    JOptionPane.showMessageDialog(getMain(), "Existen " + conexiones + " Conexiones. Por favor cierra las terminales.");
                    return Enumerator.Result.FAIL;
                }
                if (getMain() != null) {
                    getMain().setEnabled(false);
                }
                try {
                    String nombre = db + "_" + getFirstToken(getNombreEmpresa(db));
                    if (soporte) {
                        // A cancelled dialog (null) or an answer shorter than two characters keeps
                        // the generated name.
                        String aux = JOptionPane.showInputDialog(getMain(), "Ingresa el nombre del respaldo.", nombre);
                        if (aux != null && aux.length() > 1) {
                            nombre = aux;
                        }
                    }
                    File archivo;
                    setMaxPacketSize();
                    verbose("Archivo de destino: " + destino.getAbsolutePath());

                    mostrar("Obteniendo el power necesario..", label);
                    // The dump file name is nombre, a dash, getFecha() and ".sql", located through
                    // Tools.getTemporaryFile.
                    archivo = Tools.getTemporaryFile(null, nombre + "-" + getFecha() + ".sql");
                    verbose("Archivo de respaldo: " + archivo.getAbsolutePath());
                    mostrar("Preparando unas cosas...", label);
                    // The animation covers the whole retry loop and is shut down right after it.
                    FakeProgress faker = new FakeProgress(progress);
                    faker.start();
                    mostrar("Creando respaldo...", label);
                    ErroresMySQLDUMP exit = ErroresMySQLDUMP.OK;
                    // Reintenta mysqldump ajustando las opciones según el error reportado
                    for (int i = 0; i < 6; i++) {
                        // The command is rebuilt each pass so that flags switched in the previous
                        // pass apply; codes with no adjustment fall into default, and the loop
                        // simply tries again.
                        String cmd = getDumpCommand(getMySQLDump(progress), db, archivo);
                        verbose("Comando de restauracion: " + cmd);
                        exit = ejecutar(cmd);
                        if (i == 5) {
                            verbose("quitando max packet size del comando");
                            maxPacket = false;
                        }
                        switch (exit) {
                            case SHOW_FUNCTION:
                                verbose("Error al respaldar las funciones");
                                routines = false;
                                break;
                            case SELECT_GTID_MODE:
                                verbose("Error al ejecutar con: Global Transaction Identifiers");
                                purged = false;
                                break;
                            case INSUFFICIENT_PRIVILEGES:
                                if (soporte) {
                                    System.out.println("Usuario sin privilegios DBA");
                                }
                                routines = false;
                                break;
                            case PACKET_SIZE:
                                if (setMaxPacketSize()) {
                                    System.out.println("Se asigno el MAX_PACKET_SIZE");
                                } else {
                                    System.out.println("No se asigno el MAX_PACKET_SIZE, Si es MySQL 5.5?");
                                }
                                break;
                            case UNKNOWN_VARIABLE:
                                if (!purged) {
                                    routines = false;
                                }
                                purged = false;
                                break;
                            default:
                                break;
                        }
                        if (exit == ErroresMySQLDUMP.OK) {
                            break;
                        }
                        verbose("MySQLDUMP ERROR EXIT: " + exit);
                    }
                    faker.shutdown();
                    // Success runs nineteen one-second pauses from 5 to 95; failure reports the
                    // last exit code, adds the administrator hint on Windows and returns IOFAIL.
                    if (exit == ErroresMySQLDUMP.OK) {
                        for (int i = 1; i < 20; i++) {
                            Thread.sleep(1000);
                            if (progress != null) {
                                progress.setValue(5 * i);
                            }
                        }
                    } else {
                        mostrar("No se pudo crear la base de datos", label);
                        dialog("No se pudo respaldar la base de datos: " + hostDB + ":" + puertoDB + "/" + db + " Salida: " + exit);
                        if (os == Enumerator.SistemaOperativo.WINDOWS) {
                            dialog("Ejecuta la aplicación como administrador!");
                            mostrar("Sin privilegios de administrador.", label);
                        }
                        if (getMain() != null) {
                            getMain().setEnabled(true);
                        }
                        return Enumerator.Result.IOFAIL;
                    }
                    mostrar("Creando directorios", label);
                    // Same truncated mebibyte figure as the other overload; here the size is only
                    // logged, not shown in the label.
                    double megas = (archivo.length() / 1024L) / 1024L;
                    if (megas > 1000L) {
                        verbose("Tamaño del respaldo: " + formatterGB.format(megas) + " Gigabytes");
                    } else {
                        verbose("Tamaño del respaldo: " + formatterMB.format(megas) + " Megabytes");
                    }
                    // Cuts the last three characters ("sql") from the dump path and keeps the dot.
                    // For example, ".../x-fecha.sql" becomes ".../x-fecha.", and the hour, Jalralio
                    // version and identifier are then appended to form the staging folder name.
                    String name = archivo.getAbsolutePath().substring(0, archivo.getAbsolutePath().length() - 3);
                    File carpeta = new File(name + "_" + getHora() + "_v" + this.getJalralioVersionFecha(db) + "_" + getIdentificador());
                    if (!carpeta.exists()) {
                        verbose("creando la carpeta de destino");
                        carpeta.mkdir();
                    }
                    verbose("respaldo: " + archivo.getAbsolutePath());
                    verbose("destino: " + carpeta.getAbsolutePath());
                    mostrar("Preparando archivos de verificación...", label);
                    if (!archivo.exists()) {
                        verbose("El respaldo no existe");
                        mostrar("El respaldo no existe", label);
                        if (getMain() != null) {
                            getMain().setEnabled(true);
                        }
                        return Enumerator.Result.INVALID_BACKUP;

                    }
                    File xml = Tools.getTemporaryFile(null, archivo.getName().substring(0, archivo.getName().length() - 4) + ".xml");
                    verbose("XML: " + xml.getAbsolutePath());
                    // extraccion is fixed to false in this overload.
                    File resultXML = this.generarXML(db, xml, progress, label, false);
                    if (label != null) {
                        label.setText("Verificando " + archivo.getName());
                    }
                    boolean procesar = true;
                    boolean pedos = false;
                    HashMap<String, int[]> tablaErrores = new HashMap<>();
                    boolean fuckedDB = false;
                    // The same -1 rule on the empresa table marks the database as broken and
                    // enables the dump comparison.
                    if (getNumeroDeDatos(db, "empresa") == -1) {
                        fuckedDB = true;
                    }
                    // Only a dump over 1000 MiB, in support mode, with an XML in hand and a broken
                    // database lets the user decline; declining sets procesar false, which skips
                    // both the table comparison and the evaluation of tablaErrores.
                    if (megas > 1000) {

                        if (resultXML != null && soporte && fuckedDB) {
                            procesar = preguntar("Deseas procesar el respaldo de " + megas + " Mb?");
                        }
                    }
                    DBReporte reporteDump = this.getWrapper(db);
                    if (fuckedDB && procesar) {
                        verbose("Error en la base de datos");
                        mostrar("Analizando SQL", label);
                        if (resultXML == null) {
                            AlgoritmoSQL.SQLDump dump = AlgoritmoSQL.analizar(archivo, Util.propiedad(progress));
                            reporteDump = this.getWrapper(dump);
                            resultXML = WrapperEncoder.encode(reporteDump, xml);
                            verbose("Fallo al crear XML con la base de datos, creando en base al dump.");
                        }
                        if (progress != null) {
                            // The bar is rescaled to one step per table, for example 0 to 45 for
                            // 45 tables, before the counting loop advances it.
                            progress.setMaximum(reporteDump.getMap().keySet().size());
                            progress.setValue(0);
                        }
                        for (String key : reporteDump.getMap().keySet()) {
                            if (label != null) {
                                label.setText("Analizando tabla: " + key);
                            }
                            if (progress != null) {
                                progress.setValue(progress.getValue() + 1);
                            }
                            // A mismatch stores {database count, dump count} under the table name,
                            // as in the other overload.
                            int datos = getNumeroDeDatos(db, key);
                            int datosDump = reporteDump.getMap().get(key);
                            if (datos != datosDump) {
                                int[] error = new int[2];
                                error[0] = datos;
                                error[1] = datosDump;
                                tablaErrores.put(key, error);
                            }
                        }

                        verbose("XML: " + xml.getAbsolutePath());
                        verbose("ResultXML: " + resultXML.getAbsolutePath());
                        verbose("Error en MySQL? " + fuckedDB);
                        if (!fuckedDB) {
                            if (reporteDump.getMap().keySet().size() != getNumeroDeTablas(db)) {
                                pedos = true;
                                mostrar("Problemas con la base de datos.", label);
                            } else {
                                verbose("Dump y DB tienen el mismo numero de tablas.");
                                mostrar("Dump y DB tiene el mismo numero de tablas", label);
                            }
                        }
                    }
                    if (progress != null) {
                        progress.setValue(0);
                    }
                    if (procesar) {
                        if (tablaErrores.keySet().isEmpty()) {
                            if (label != null) {
                                label.setText("Respaldo sin errores.");
                                verbose("Respaldo sin errores");
                            }
                        } else {
                            // More than one mismatched table shows a dialog and label message but
                            // leaves pedos unchanged, so packing continues; exactly one mismatch
                            // prints a warning and sets pedos, which discards the backup.
                            if (tablaErrores.keySet().size() > 1) {
                                dialog("El respaldo no se realizo completamente, numero tablas con errores: " + tablaErrores.keySet().size());
                                mostrar("Error en el respaldo tablas con errores: " + tablaErrores.keySet().size(), label);
                            } else {
                                tablaErrores.keySet().stream().forEach((key) -> {
                                    System.out.println("\u00a1Advertencia! " + key + " esperado -> " + Arrays.toString(tablaErrores.get(key)) + " <- resultante");
                                });
                                pedos = true;
                            }
                        }
                    }
                    // Any problem deletes the dump and the XML target, or queues them for exit,
                    // re-enables the window and returns INCOMPLETE.
                    if (pedos) {
                        mostrar("Eliminando los archivos.", label);
                        if (archivo.delete()) {
                            verbose("Respaldo eliminado.");
                        } else {
                            archivo.deleteOnExit();
                            verbose("No se elimino el respaldo, marcado para eliminarse.");
                        }
                        if (xml.delete()) {
                            verbose("XML eliminado");
                        } else {
                            xml.deleteOnExit();
                            verbose("No se elimino el XML, marcado para eliminarse");
                        }
                        if (getMain() != null) {
                            getMain().setEnabled(true);
                        }
                        return Enumerator.Result.INCOMPLETE;
                    }
                    if (resultXML == null) {
                        verbose("Error al crear el XML");
                        return Enumerator.Result.ERROR;
                    }
                    if (pedos == false) {
                        mostrar("Sin problemas, moviendo directorios...", label);
                        verbose("Moviendo directorios");

                        // A new FakeProgress animates report creation and the moves; it is shut
                        // down before the fixed twenty-second progress run.
                        faker = new FakeProgress(progress);
                        faker.start();
                        String index = carpeta.getAbsolutePath();
                        if (index.endsWith(".sql")) {
                            index = index.substring(0, index.length() - 3);
                        }
                        verbose("Index: " + index);
                        String renameRespaldo = index + File.separator + archivo.getName();
                        String renameXML = index + File.separator + resultXML.getName();
                        String nameHtml = index + File.separator + archivo.getName().substring(0, archivo.getName().length() - 3) + "html";
                        verbose("Reporte: " + nameHtml);
                        verbose("Rename Respaldo: " + renameRespaldo);
                        verbose("Rename XML: " + renameXML);
                        File renamedSQL = new File(renameRespaldo);
                        File renamedXML = new File(renameXML);
                        File html = new File(nameHtml);
                        mostrar("Creando reporte", label);
                        // The report is built from the live database, not from reporteDump, even
                        // when the dump was parsed.
                        ReportBuilder.crearReporte(this.getWrapper(db), html);
                        // renameTo is tried first for both files, with FileUtils.moveFile as the
                        // fallback for each that returns false.
                        boolean respaldox = archivo.renameTo(renamedSQL);
                        boolean equisemele = resultXML.renameTo(renamedXML);
                        verbose("Respaldox: " + respaldox);
                        verbose("XML: " + equisemele);
                        mostrar("Moviendo la cumbia", label);
                        if (!respaldox) {
                            try {
                                FileUtils.moveFile(archivo, renamedSQL);
                                respaldox = true;
                            } catch (IOException ex) {
                                respaldox = false;
                            } finally {
                                if (getMain() != null) {
                                    getMain().setEnabled(true);
                                }
                            }
                        }
                        if (!equisemele) {
                            try {
                                FileUtils.moveFile(resultXML, renamedXML);
                                equisemele = true;
                            } catch (IOException ex) {
                                verbose("XML FUCKED, no se movio: " + ex.getMessage());
                                equisemele = false;
                            } finally {
                                if (getMain() != null) {
                                    getMain().setEnabled(true);
                                }
                            }
                        }
                        if (label != null) {
                            label.setText("Moviendo archivos...");
                        }
                        // The animation stops before the twenty one-second pauses take the bar
                        // from 5 to 100.
                        faker.shutdown();
                        for (int i = 1; i < 21; i++) {
                            Thread.sleep(1000);
                            if (progress != null) {
                                progress.setValue(5 * i);
                            }
                        }
                        if (respaldox && equisemele) {
                            verbose("Los directorios se movieron correctamente");
                            faker = new FakeProgress(progress);
                            faker.start();
                            File zip = new File(carpeta.getAbsolutePath() + ".sr");
                            verbose("Empaquetando Zip: " + zip.getAbsolutePath());
                            mostrar("Empaquetando archivos...", label);
                            // ZipUtil.pack runs under a fresh FakeProgress; afterwards the four
                            // file objects and the staging folder are deleted, with deleteOnExit
                            // as the fallback for each file.
                            ZipUtil.pack(carpeta, zip);
                            if (label != null) {
                                label.setText("archivo respaldo creado");
                            }
                            mostrar("Preparando archivos...", label);
                            verbose("Moviendo directorios");
                            verbose("Zip path: " + zip.getPath());
                            verbose("Destino: " + destino.getAbsolutePath());
                            lastRespaldo = destino.getAbsolutePath();
                            // Compares the zip's own path with the destination directory path.
                            // These are normally different, so the zip is moved into destino
                            // without creating missing directories. A failed move returns IOFAIL.
                            Enumerator.Result resultado = Enumerator.Result.OK;
                            if (!zip.getPath().equals(destino.getAbsolutePath())) {
                                try {

                                    FileUtils.moveFileToDirectory(zip, destino, false);
                                } catch (IOException ex) {
                                    verbose("Error al mover el Zip!");
                                    resultado = Enumerator.Result.IOFAIL;
                                } finally {
                                    if (getMain() != null) {
                                        getMain().setEnabled(true);
                                    }
                                }
                            }
                            if (resultXML.delete()) {
                                verbose("xml eliminado;");
                            } else {
                                verbose("XML no eliminado");
                                resultXML.deleteOnExit();
                            }
                            if (archivo.delete()) {
                                verbose("respaldo eliminado;");
                            } else {
                                verbose("Respaldo no eliminado");
                                archivo.deleteOnExit();
                            }
                            if (renamedSQL.delete()) {
                                verbose("RenamedSQL eliminado");
                            } else {
                                verbose("RenamedSQL no eliminado");
                                renamedSQL.deleteOnExit();
                            }
                            if (renamedXML.delete()) {
                                verbose("Renamed XML eliminado");
                            } else {
                                verbose("RenamedXML no eliminado");
                                renamedXML.deleteOnExit();
                            }
                            FileUtils.deleteDirectory(carpeta);
                            verbose("carpeta eliminada;");
                            faker.shutdown();
                            verbose("Trabajo finalizado");
                            if (label != null) {
                                label.setText("Trabajo finalizado correctamente");
                            }
                            if (progress != null) {
                                progress.setValue(0);
                            }
                            // In support mode a successful move is followed by a dialog showing a
                            // Directorio view of the archive's path inside destino.
                            if (soporte && resultado == Enumerator.Result.OK) {
                                Directorio dir = new Directorio(destino.getAbsolutePath() + File.separator + zip.getName());
                                JOptionPane.showMessageDialog(getMain(), dir);
                            }
                            if (getMain() != null) {
                                getMain().setEnabled(true);
                            }
                            mostrar("Listo!", label);
                            return resultado;
                        } else {
                            System.out.println("Error de archivos");
                            if (!respaldox) {
                                verbose("No se movio correctamente el respaldo");
                            }
                            if (!equisemele) {
                                verbose("No se movio correctamente el XML");
                            }
                            // Fallback package built from the files directly, each where it now is.
                            // This runs when one of the moves into the staging folder failed.
                            File[] archivos = {respaldox ? renamedSQL : archivo, equisemele ? renamedXML : resultXML};
                            mostrar("Empaquetando archivos...", label);
                            File zipperd = new File(carpeta.getAbsolutePath() + ".sr");
                            ZipUtil.packEntries(archivos, zipperd);
                            // An IOException from this move is caught by the outer handler and the
                            // method returns ERROR.
                            FileUtils.moveFileToDirectory(zipperd, destino, false);
                            if (archivo.delete()) {
                                verbose("Archivo eliminado");
                            } else {
                                archivo.deleteOnExit();
                            }
                            if (resultXML.delete()) {
                                verbose("ResultXML eliminado.");
                            } else {
                                resultXML.deleteOnExit();
                            }
                            // Support mode shows the fallback archive's final path in a Directorio
                            // dialog; this branch returns OK whichever of the two files had moved.
                            if (soporte) {
                                Directorio dir = new Directorio(destino.getAbsolutePath() + File.separator + zipperd.getName());
                                JOptionPane.showMessageDialog(getMain(), dir);
                            }
                            if (progress != null) {
                                progress.setValue(0);
                            }
                            if (getMain() != null) {
                                getMain().setEnabled(true);
                            }
                            return Enumerator.Result.OK;
                        }
                    }
                } catch (IOException | InterruptedException ex) {
                    // A failure to launch the dump client gets a dedicated error dialog before the
                    // generic logging.
                    if (ex.getMessage().startsWith("Cannot run program")) {
                        JOptionPane.showMessageDialog(getMain(), "No se pudo encontrar el MySQLDump", "MySQLDump no encontrado", JOptionPane.ERROR_MESSAGE);
                    }
                    Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
                    if (getMain() != null) {
                        getMain().setEnabled(true);
                    }
                    return Enumerator.Result.ERROR;
                } finally {
                    if (getMain() != null) {
                        getMain().setEnabled(true);
                    }
                }
            
        }
        // Reached when no connection was available; the window is re-enabled and ERROR returned
        // without a message.
        if (getMain() != null) {
            getMain().setEnabled(true);
        }
        return Enumerator.Result.ERROR;
    }

    /**
     * Thread wrapper for the JProgressBar verify: it returns at once, reports OK or Error in the
     * label and re-enables the main window afterwards.
     */
    public void verificar(String db, File origen, JProgressBar progress, JLabel label) {
        new Thread(() -> {
            if (this.verify(db, origen, progress, label) == Enumerator.Result.OK) {
                mostrar("No se registraron errores", label);
            } else {
                mostrar("Error", label);
            }
            if (getMain() != null) {
                getMain().setEnabled(true);
            }
        }).start();
    }

    /**
     * Thread wrapper for the JProgressBar restore; only OK sets "Listo", and the window is
     * re-enabled whatever the result.
     */
    public void restaurar(String db, File origen, JProgressBar progress, JLabel label, JComboBox combo) {
        new Thread(() -> {
            if (this.restore(db, origen, progress, label, combo) == Enumerator.Result.OK) {
                mostrar("Listo", label);
            }
            if (getMain() != null) {
                getMain().setEnabled(true);
            }
        }).start();
    }

    /**
     * Thread wrapper for the JProgressBar save; only OK sets "Listo", and the window is re-enabled
     * whatever the result.
     */
    public void respaldar(String db, File destino, JProgressBar progress, JLabel label) {
        new Thread(() -> {
            if (this.save(db, destino, progress, label) == Enumerator.Result.OK) {
                mostrar("Listo", label);
            }
            if (getMain() != null) {
                getMain().setEnabled(true);
            }
        }).start();
    }

    /**
     * Null-tolerant label update used throughout, so every workflow can run with a null label, as
     * the static helpers do.
     */
    private void mostrar(String mensaje, JLabel label) {
        if (label != null) {
            label.setText(mensaje);
        }
    }

    /**
     * Runs the mysql import and reads its output while it runs: each CREATE TABLE echoed by the
     * client (--verbose) moves the progress out of tablas. The password is never printed.
     */
    public ErroresMYSQL ejecutarRestauracion(String[] comando, SimpleFloatProperty progress, JLabel label, String db, int tablas, String pass) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(comando);
        // Filled by the reader thread and read only after join below, which makes the thread's
        // writes visible here.
        StringBuilder errores = new StringBuilder();
        // stderr is drained on its own thread while stdout is read on this one; reading just one
        // stream can let the other's pipe fill, and the client then blocks writing to it.
        Thread lectorErrores = new Thread(() -> {
            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String line;
                while ((line = buffer.readLine()) != null) {
                    errores.append(line).append('\n');
                }
            } catch (IOException ex) {
                Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        lectorErrores.start();
        int creadas = 0;
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = buffer.readLine()) != null) {
                if (line.startsWith("CREATE TABLE")) {
                    creadas++;
                    mostrar("Restaurando " + db + ": tabla " + creadas + " de " + tablas, label);
                    // Example: tablas 40 and the tenth CREATE TABLE line give 25.0; lines beyond
                    // 40 are capped at 100 by Math.min, and tablas 0 skips the update to avoid
                    // dividing by zero.
                    if (progress != null && tablas > 0) {
                        progress.setValue(100f * Math.min(creadas, tablas) / tablas);
                    }
                }
            }
        }
        // waitFor runs after stdout has reached end of stream, and join then waits for the stderr
        // reader, so texto holds the complete error output.
        int salida = p.waitFor();
        lectorErrores.join();
        String texto = errores.toString();
        // Each literal occurrence of the password is replaced with "****" before logging; a null
        // or empty password skips the replacement.
        if (pass != null && !pass.isEmpty()) {
            texto = texto.replace(pass, "****");
        }
        verbose(texto);
        // Exit code 0 wins even when stderr holds warnings; otherwise the text is searched for
        // "Duplicate entry" first, then "Access denied", and anything else is plain ERROR.
        if (salida == 0) {
            return ErroresMYSQL.OK;
        }
        if (texto.contains("Duplicate entry")) {
            return ErroresMYSQL.DUPLICATE_ENTRY;
        }
        if (texto.contains("Access denied")) {
            return ErroresMYSQL.ACCESS_DENIED;
        }
        return ErroresMYSQL.ERROR;
    }

    // Ejecuta mysqldump y clasifica el primer error reconocido en su salida de errores
    public ErroresMySQLDUMP ejecutar(String cmd) throws InterruptedException, IOException {
        // Runtime.exec(String) splits cmd on whitespace, so the client path at its start must
        // contain no spaces; the same first token is what the replace below rewrites in each line.
        Process p = Runtime.getRuntime().exec(cmd);
        // The exit code from waitFor is discarded; classification comes only from stderr lines
        // read after the process ends, and with no recognised line the method returns OK.
        p.waitFor();
        BufferedReader buffer = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        // The first recognised line decides the result; unrecognised lines are printed with a
        // request to report them, and reading continues.
        while ((line = buffer.readLine()) != null) {
            // The client names itself by the path it was started with; the checks expect its bare name.
            line = line.replace(cmd.substring(0, cmd.indexOf(' ')) + ":", "mysqldump:");
            System.out.println("---");
            System.out.println(line);
            System.out.println("---");
            if (line.startsWith("mysqldump: Couldn't execute 'SHOW FUNCTION STATUS WHERE")) {
                return ErroresMySQLDUMP.SHOW_FUNCTION;
            } else if (line.startsWith("mysqldump: Couldn't execute 'SELECT @@GTID_MODE':")) {
                return ErroresMySQLDUMP.SELECT_GTID_MODE;
            } else if (line.startsWith("mysqldump: unknown variable 'set-gtid-purged=OFF'")) {
                return ErroresMySQLDUMP.UNKNOWN_VARIABLE;
            } else if (line.startsWith("mysqldump: Error 2020: Got packet bigger than")) {
                return ErroresMySQLDUMP.PACKET_SIZE;
            } else if (line.contains("has insufficent privileges to SHOW CREATE FUNCTION")) {
                return ErroresMySQLDUMP.INSUFFICIENT_PRIVILEGES;
            } else {
                System.out.println("Error MySQLDUMP: " + line);
                System.out.println("Por favor reporta este error al departamento de desarrollo: desarrollo@empresa.example");
            }
        }
        return ErroresMySQLDUMP.OK;
    }

    /**
     * Outcome of ejecutarRestauracion: OK for exit code 0, DUPLICATE_ENTRY or ACCESS_DENIED when
     * stderr contains those phrases, and ERROR for any other failure.
     */
    public enum ErroresMYSQL {

        ERROR,
        OK,
        DUPLICATE_ENTRY,
        ACCESS_DENIED;
    }

}
