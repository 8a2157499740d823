package jalralio.xsaver;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import zip.ZipUtil;
import zip.commons.FileUtils;

public class JalralioXSaver extends Stuff {

    public static boolean developerMode = false;

    public static final double VERSION_VALUE = 3.1;
    public static String version = "v" + VERSION_VALUE + " BETA | Febrero 1, 2018";
    public static final String NOMBRE_VERSION = "Zoe";
    public static String lastRespaldo = "";

    public static DecimalFormat formatterMB = new DecimalFormat("#.###");
    public static DecimalFormat formatterGB = new DecimalFormat("#,###");

    static int erroresSQL = 0;
    static int erroresXML = 0;

    /**
     * Static entry point that restores without a UI. Every progress, label and combo argument is
     * passed as null. A missing or null source file gives ERROR, and a failed connection gives
     * DB404 rather than ERROR.
     */
    public static Enumerator.Result restaurar(String host, int puerto, String usuario, String password, String db, File origen) {
        if (origen == null) {
            return Enumerator.Result.ERROR;
        }
        if (!origen.exists()) {
            return Enumerator.Result.ERROR;
        }
        JalralioXSaver saver = new JalralioXSaver();
        // The support flag is a static field, so this call changes it for every instance, not just
        // this one.
        saver.setSoporte(false);
        boolean iniciar = saver.iniciar(host, puerto, usuario, password, null, null);
        if (iniciar) {
            saver.verificarPassword("instalador", "?SQIEQLB@I");

            return saver.restore(db, origen, null, null, null);
        }
        return Enumerator.Result.DB404;

    }

    private boolean wrong = false;

    /**
     * Only Windows, Linux and Mac names set the os field. On any other system it keeps whatever
     * value it already had.
     */
    public JalralioXSaver() {
        String SO = System.getProperty("os.name");
        if (SO.toLowerCase().startsWith("windows")) {
            os = Util.SO.WINDOWS;
        } else if (SO.toLowerCase().startsWith("linux")) {
            os = Util.SO.LINUX;
        } else if (SO.toLowerCase().startsWith("mac")) {
            os = Util.SO.MAC;
        }

    }

    public void setSoporte(boolean soporte) {
        JalralioXSaver.soporte = soporte;
    }

    /*
     *  Verifica el archivo contra la base de datos DB
     */
    public Enumerator.Result verify(String db, File origen, SimpleFloatProperty progress, JLabel label) {
        if (origen == null) {
            return Enumerator.Result.NULL;
        }
        wrong = false;
        m("Extrayendo XML", label);
        File xml = Zipper.unZipXML(origen, progress);
        if (xml == null) {
            return Enumerator.Result.ERROR;
        }

        m("Mapeando base de datos", label);
        DBReporte wrapper = getWraper(xml);
        DBReporte dbWrapper = getWrapper(db);

        m("Buscando errores", label);
        ArrayList<Tabla> errores = new ArrayList<>();
        // Each table recorded in the XML is checked against the live database. A table missing
        // from the database gets -1, so it always counts as a mismatch, even when the XML records
        // 0 rows for it. Tables that exist only in the database are never looked at.
        wrapper.getMap().keySet().stream().forEach(tabla -> {
            verbose("Verificando tabla: " + wrapper.getMap().get(tabla));
            int resutltado = wrapper.getMap().get(tabla);

            int resultadoDB = -1;

            if (dbWrapper.getMap().containsKey(tabla)) {
                resultadoDB = dbWrapper.getMap().get(tabla);
            }

            if (resutltado != resultadoDB) {
                wrong = true;
            }

            errores.add(new Tabla(tabla, resutltado, resultadoDB));
        });

        // Compares names one character at a time, but only over the length of the shorter name.
        // Two names where one is a prefix of the other (for example "venta" and "ventas") compare
        // as equal, so the relative order of such pairs is left to the stable sort. The list is
        // sorted but not used after this point.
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

        // The extracted XML is deleted on both the success and the error path. Only the early
        // return after a failed extraction leaves nothing to delete.
        if (!wrong) {
            xml.delete();
            return Enumerator.Result.OK;
        }
        m("Errores en tablas", label);
        xml.delete();
        return Enumerator.Result.ERROR;

    }

    /**
     * Restores a .sr backup into a new database named db. The checks run in this order: name not
     * null, file not null, .sr extension, not a directory, name not empty, valid characters,
     * connected to the server. Each failure returns before the main window is disabled.
     */
    public Enumerator.Result restore(String db, File origen, SimpleFloatProperty progress, JLabel label, JComboBox combo) {
        /*
         * Validaciones
         */
        verbose("\n------------------------------------------------------------------------------------");
        verbose("                      INICIANDO RESTAURACION DE BASE DE DATOS");
        verbose("------------------------------------------------------------------------------------\n");
        if (db == null) {
            dialog("debes ingresar el nombre de la DB");
            m("No se ingreso el nombre de la DB", label);
            return Enumerator.Result.NULL;
        }

        verbose("Iniciando...");
        if (origen == null) {
            verbose("El origen no puede ser null");
            m("El respaldo no puede ser nulo", label);
            return Enumerator.Result.NULL;
        }
        if (!origen.getName().endsWith(".sr")) {
            verbose("Archivo .sr no valido, " + origen.getName());
            m("Archivo de respaldo no es válido", label);

            return Enumerator.Result.INVALID_BACKUP;
        }

        if (origen.isDirectory()) {
            dialog("El archivo de respaldo es un directorio, tiene que ser un archivo .SR");
            m("El archivo de respaldo es un directorio.", label);

            return Enumerator.Result.INVALID_BACKUP;
        }

        if (db.isEmpty()) {
            dialog("Sin nombre la base de datos");
            m("Sin nombre la base de datos", label);

            return Enumerator.Result.NULL;
        }

        if (!validarNombre(db)) {
            dialog("Nombre con caracteres inválidos");
            m("Nombre incorrecto", label);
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
            verbose("No esta conectado al servidor;");
            m("No esta conectado al servidor.", label);

            return Enumerator.Result.ERROR;
        }

        if (getMain() != null) {
            getMain().setEnabled(false);
        }

        m("Obteniendo bases de datos...", label);
        ArrayList<String> dbs = getBasesDedatos();
        boolean dbExistente = false;
        for (String d : dbs) {
            if (db.equals(d)) {
                verbose("DB Existente: " + db + " ---> " + d);
                dbExistente = true;
            }

        }

        boolean cleanDB = false;
        boolean sobreescribir = false;

        // Restoring over an existing database is refused outright. Because of this, sobreescribir
        // and cleanDB are always false below, and the schema is always created fresh.
        if (dbExistente) {
            return Enumerator.Result.ERROR;
        }

        /*
         * Obtenemos los respaldos almacenados en el Zip
         */
        ArrayList<File> lista = Zipper.unZipToList(origen, progress);

        /*
         * Verificamos que no este vacio
         */
        if (lista.isEmpty()) {
            dialog("El archivo de respaldo esta vacio!");
            m("No es válido el respaldo", label);

            // The list is empty here, so this forEach deletes nothing.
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

            File f = lista.get(i);

            // If the archive holds several .sql or .xml files, the last one of each type in list
            // order is the one used.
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

        // All four conditions are checked separately so that every missing piece is logged, not
        // just the first one found.
        if (!archivoXML || !archivoSQL || respaldo == null || XML == null) {
            if (!archivoXML) {
                verbose("No no encontro ningun archivo XML");
                m("No se encontro el archivo XML", label);
            }

            if (!archivoSQL) {
                verbose("No se encontro ningun archivo SQL");
                m("No se encontro el script SQL", label);
            }

            if (respaldo == null) {
                verbose("respaldo == null");
                m("Respalo es nulo", label);
            }

            if (XML == null) {
                verbose("XML es null");
                m("XML es nulo", label);
            }

            return Enumerator.Result.INVALID_BACKUP;
        }

        /*
         * Tamaño en Megabytes
         *
         */
        m("Archivo XML y SQL válidos, continuando...", label);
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
        m("Iniciando import LOCAL", label);

        /*
         * Contamos las bases de datos para verificar
         * que se creo el schema.
         */
        int numeroDeTablas;
        // Counts the databases before the schema is created. After the restore, a difference of
        // exactly one is taken as proof that the new database appeared. For example, 7 before and
        // 8 after counts as created.
        numeroDeTablas = (int) getBasesDedatos().stream().count();

        if (!sobreescribir) {
            /*
             * Creamos el esquema
             */
            if (crearSchema(db) == -1) {
                dialog("Selecciona otro nombre que no sea: " + db);
                m("Nombre repetido.", label);

                return Enumerator.Result.DB_ERROR;
            }
            m("Esquema creado", label);

        } else if (cleanDB && sobreescribir) {
            if (crearSchema(db) == -1) {
                return Enumerator.Result.DB_ERROR;
            }
            m("No se pudo crear la base de datos " + db, label);

        }

        m("Asignando Max Packet Size", label);

        setMaxPacketSize();

        File normalized;

        m("Convirtiendo script SQL", label);

        // The script is rewritten only when its embedded database name has to change to db.
        // Otherwise the extracted file is used as is, and later deletes of normalized then remove
        // the extracted .sql itself.
        if (BigFileProcessor.renameNeeded(respaldo, db)) {
            verbose("Creando archivo SQL");

            normalized = BigFileProcessor.normalize(respaldo, progress, db);

        } else {
            verbose("Utilizando origen, omitiendo normalized");;
            normalized = respaldo;
        }
        m("Script modificado", label);

        /*
         * Agregamos las tablas
         */
        verbose("Leyendo XML");
        DBReporte wrapper = getWraper(XML);

        // If the XML cannot be read or lists no tables, the expected table counts are rebuilt by
        // analysing the .sr file directly.
        if (wrapper == null) {
            verbose("El archivo XML es nulo, leyendo el archivo SQL.");
            wrapper = getWrapper(AlgoritmoSQL.analizar(origen, progress));
        } else if (wrapper.getMap().keySet().isEmpty()) {
            verbose("El archivo XML no tiene tablas registradas, leyendo el SQL.");
            wrapper = getWrapper(AlgoritmoSQL.analizar(origen, progress));
        }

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
            verbose("No se pudo normalizar el archivo .sql");
            m("Error al convertir script SQL", label);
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
        String[] comando = getMySQLCommand(getMySQL(progress), db, normalized);

        Util.verbose("Ejecutando comando: " + Arrays.toString(comando));

        try {
            m("Restaurando... ", label);

            // The expected table count taken from the XML is passed in, so the import can report
            // progress against it.
            ErroresMYSQL res = ejecutarRestauracion(comando, progress, label, db, tablas, passDB);

            // Any result other than OK removes the normalized script, the extracted SQL and the
            // XML, then returns ERROR. Duplicate-entry and access-denied results also show a
            // specific message first.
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
                File archivo = new File(comando[0]);
                if (archivo.exists()) {
                    archivo.delete();
                }

            }

            m("Base de datos restaurada!", label);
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
            m("Contando las bases de datos...", label);
            int nuevas = (int) getBasesDedatos().stream().count();
            if ((nuevas - numeroDeTablas) == 1) {
                verbose("Si se creo la base de datos.");
                if (label != null) {
                    label.setText("restauración aparente correcta.");
                }
            }

            /*
             * Comprobamos que la DB tenga
             * el mismo numero de tablas que el XML.
             */
            m("Obteniendo el numero de tablas", label);
            int numeroDeTablasWrapper = wrapper.getMap().keySet().size();
            int numeroDeTablasCurrent = getNumeroDeTablas(db);

            verbose("\n-------------------------------------------------------------");
            verbose("Numero De tablas Wrapper (XML): " + numeroDeTablasWrapper);
            verbose("Numero De tablas Current (MySQL): " + numeroDeTablasCurrent);
            verbose("---------------------------------------------------------------\n");

            boolean pedosXML = false;
            boolean pedosTablas = false;

            if (numeroDeTablasWrapper != numeroDeTablasCurrent) {
                m("Error, diferente numero de tablas", label);
                verbose("El numero de tablas de la DB con el Wrapper no son iguales,.");
                verbose("\n");

                verbose("Tablas esperadas: " + numeroDeTablasWrapper);
                verbose("Tablas encontradas: " + numeroDeTablasCurrent);

                verbose("\n");

            } else {
                verbose("El numero de tablas de la DB con el Wrapper son iguales, sin pedos");
                m("Numero de tablas iguales", label);
            }

            /*
            * Revisamos cada tabla
             */
            ArrayList<Tabla> tablasConErrores = new ArrayList<>();
            HashMap<String, Integer> hash = wrapper.getMap();
            HashMap<String, String> excedentes = new HashMap<>();

            verbose("Revisando registros en base de datos.");

            wrapper.getMap().keySet().stream().forEach((key) -> {
                m("Revisando y registrando tabla: " + key, label);
                int registros = getNumeroDeDatos(db, key);
                Util.verbose("Registros en DB: " + registros + " Registros en XML: " + hash.get(key));
                // A table with fewer rows than the XML records counts as an error. A table with
                // more rows is only logged as a surplus and does not fail the restore.
                if (registros < hash.get(key)) {
                    tablasConErrores.add(new Tabla(key, hash.get(key), registros));
                } else if (registros > hash.get(key)) {
                    excedentes.putIfAbsent(key, "Excedente, valor en Hash: " + hash.get(key) + " registros en DB: " + registros);
                }

            });
            /*
            * Si hay excedentes, informar.
             */
            if (!excedentes.isEmpty()) {
                Util.verbose("********************** EXCEDENTES **********************\n");
                Util.verbose("por favor verifica la información de la base de datos, generalmente\n no aparecen errores, pero por si las dudas.");
                excedentes.keySet().stream().forEach(key -> Util.verbose("Tabla: " + key + " " + excedentes.get(key)));
                Util.verbose("\n********************** EXCEDENTES **********************");
            }

            if (!tablasConErrores.isEmpty()) {
                m("Error con " + tablasConErrores.size() + " tablas", label);
                verbose("Error con " + tablasConErrores.size() + " tablas");
                tablasConErrores.stream().forEach(t -> verbose(t.getTabla()));

                if (soporte) {
                }

                // Temporary files are removed here, but execution continues on to the regex
                // function install and the final result.
                lista.forEach(File::delete);
                normalized.delete();
                m("Error, diferente numero de tablas", label);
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
                m("Instalando función", label);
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

                if (label != null) {
                    label.setText("Restauración fallida, DB restaurada eliminada.");
                }
                m("Error, diferente numero de tablas", label);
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

                    progress.setValue(0);

                }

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
            Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
            verbose("Error al intentar importar el comando, Runtime.");

            lista.forEach(File::delete);
            normalized.delete();

            return Enumerator.Result.IOFAIL;

        } finally {

            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        }

        return Enumerator.Result.ERROR;
    }

    /*
     * Realiza el respaldo con el comando mysqldump
     */
    public Enumerator.Result save(String db, File destino, SimpleFloatProperty progress, JLabel label, boolean extraccion) {

        // destino is dereferenced before any null check, so a null destination throws here.
        if (!destino.exists()) {
            dialog("La carpeta final no existe");
            m("La carpeta de destino no existe", label);

            return Enumerator.Result.NULL;
        }

        if (db == null) {
            verbose("db == null");
            m("Nombre de la DB a respaldar es nulo", label);
            return Enumerator.Result.NULL;
        }

        if (!destino.isDirectory()) {
            dialog("La carpeta final no es un directorio");
            m("Carpeta de destino no es un directorio", label);

            return Enumerator.Result.FAIL;
        }

        if (db.isEmpty()) {
            dialog("Sin nombre la base de datos");
            m("Nombre de la DB no válida", label);

            return Enumerator.Result.NULL;
        }

        /*
         * Conexión al servidor
         */
        if (!isConectado()) {
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
            return Enumerator.Result.ERROR;
        }

        /*
         *  No se respalda con más de una conexión abierta
         */
        int conexiones = getNumeroDeConexiones();

        // More than one open connection aborts the backup with FAIL.
        if (conexiones > 1) {
            return Enumerator.Result.FAIL;
        }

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

            File archivo = File.createTempFile(nombre + "-" + getFecha(), ".sql");

            verbose("Archivo de respaldo: " + archivo.getAbsolutePath());

            m("Creando respaldo...", label);

            /*
             * Habilita (o deshabilita) banderas, como private function
             */
            Stuff.ErroresMySQLDUMP exit = ErroresMySQLDUMP.OK;

            // Makes up to six attempts. After each failure the dump flags (routines, purged,
            // maxPacket) are adjusted for the next try based on the error reported. maxPacket is
            // cleared only during the sixth pass, after that pass's command has already run.
            for (int i = 0; i < 6; i++) {
                String cmd = getDummpCommand(getMySQLDump(progress), db, archivo);
                Util.verbose("Comando de respaldo: " + cmd);

                exit = ejecutarRespaldo(cmd, progress, label);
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

                    // An unknown variable first disables purged. If purged was already off,
                    // routines is disabled too, so two such failures remove both flags.
                    case UNKNOWN_VARIABLE:
                        if (!purged) {
                            routines = false;
                        }
                        purged = false;
                        break;
                    // A duplicate entry returns at once without retrying, and the temporary .sql
                    // file is left in place.
                    case DUPLICATE_ENTRY:
                        dialog("El archivo de respaldo se encuentra corrupto, por favor sube el archivo desde Saver y reporta el error.");
                        return Enumerator.Result.INVALID_BACKUP;
                }

                // Leaves the loop on the first successful attempt. If all six attempts fail, exit
                // holds the last error.
                if (exit == ErroresMySQLDUMP.OK) {
                    break;
                }
                verbose("MySQLDUMP ERROR EXIT: " + exit);

            }

            if (exit != ErroresMySQLDUMP.OK) {
                m("No se pudo crear la base de datos", label);
                dialog("No se pudo respaldar la base de datos: " + hostDB + ":" + puertoDB + "/" + db + " Salida: " + exit);

                if (os == Util.SO.WINDOWS) {
                    dialog("Ejecuta la aplicación como administrador!");
                    m("Sin privilegios de administrador.", label);
                }

                if (getMain() != null) {

                    getMain().setEnabled(true);
                }

                return Enumerator.Result.IOFAIL;
            }
            m("Respaldo SQL realizado", label);

            /*
             * Esperamos unos segundos
             * solamente para poder
             * ver el progreso realizado
             */
            for (int i = 1; i < 20; i++) {
                Thread.sleep(1000);

                if (progress != null) {
                    progress.setValue(5 * i);

                }
            }

            /*
            * Revisamos el tamaño del archivo
             */
            m("Creando directorios", label);

            // The division is done on whole numbers before the result is stored as a double. For
            // example, 1,572,864 bytes gives 1, not 1.5.
            double megas = (archivo.length() / 1024) / 1024;
            String size;
            if (megas > 1000) {
                size = "Tamaño del respaldo: " + formatterGB.format(megas) + " Gigabytes";
            } else {
                size = "Tamaño del respaldo: " + formatterMB.format(megas) + " Megabytes";
            }

            m(size, label);

            verbose(size);

            // Drops the last three characters of the path, keeping the dot. For example,
            // "/tmp/db_x-123.sql" becomes "/tmp/db_x-123.", which the folder suffixes are then
            // appended to.
            String name = archivo.getAbsolutePath().substring(0, archivo.getAbsolutePath().length() - 3);

            File carpeta = new File(name + "_" + getHora() + "_v" + getJalralioVersionFecha(db) + "_" + getIdentificador());

            if (!carpeta.exists()) {
                verbose("creando la carpeta de destino");
                carpeta.mkdir();

            }

            verbose("respaldo: " + archivo.getAbsolutePath());
            verbose("destino: " + carpeta.getAbsolutePath());

            m("Preparando archivos de verificación...", label);

            /*
            * Creamos el archivo en XML
             */
            if (!archivo.exists()) {
                verbose("El respaldo no existe");
                m("El respaldo no existe", label);

                if (getMain() != null) {

                    getMain().setEnabled(true);
                }
                return Enumerator.Result.INVALID_BACKUP;
            }

            // Removes the four-character ".sql" so the XML shares the dump's base name.
            File xml = Tools.getTemporaryFile(null, archivo.getName().substring(0, archivo.getName().length() - 4) + ".xml");

            verbose("XML: " + xml.getAbsolutePath());

            File resultXML = generarXML(db, xml, progress, label, extraccion);

            /**
             * *******************************
             *
             *
             * Comprobación
             */
            if (label != null) {
                label.setText("Verificando " + archivo.getName());

            }

            // procesar starts as true and nothing in this method sets it to false.
            boolean procesar = true;
            boolean pedos = false;

            /*
             * guardamos las excepciones.
             */
            HashMap<String, int[]> tablaErrores = new HashMap<>();
            boolean fuckedDB = false;

            // A count of -1 from the "empresa" table marks the database as damaged. Only then is
            // the dump re-checked table by table against the live row counts.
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

            DBReporte dumpy = getWrapper(db);
            dumpy.setFromExtraction(extraccion);
            AlgoritmoSQL.SQLDump dumpu;

            /*
             * Si hay error en la base de datos, revisamos
             * el dump para validar que tenga todos los datos
             * y no se haya alterado.
             */
            if (fuckedDB && procesar) {

                verbose("Error en la base de datos");

                m("Analizando SQL", label);

                // If the XML could not be generated from the database, it is rebuilt by analysing
                // the dump file.
                if (resultXML == null) {
                    dumpu = AlgoritmoSQL.analizar(archivo, progress);
                    dumpy = getWrapper(dumpu);

                    resultXML = XMLReportEncoder.encode(dumpy, xml);
                    verbose("Fallo al crear XML con la base de datos, creando en base al dump.");

                }
                /*
                * Revisamos todas las tablas y número de registros
                 */

                for (String key : dumpy.getMap().keySet()) {
                    if (label != null) {
                        label.setText("Analizando tabla: " + key);
                    }

                    if (progress != null) {
                        progress.setValue(progress.getValue() + 1);
                    }

                    int datos = getNumeroDeDatos(db, key); //desde DB

                    int datosDump = dumpy.getMap().get(key);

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
                    int tablasDump = dumpy.getMap().keySet().size();
                    int tablasDB = getNumeroDeTablas(db);

                    if (tablasDump != tablasDB) {
                        pedos = true;
                        m("Problemas con la base de datos.", label);
                    } else {
                        verbose("Dump y DB tienen el mismo numero de tablas.");
                        m("Dump y DB tiene el mismo numero de tablas", label);
                    }

                }

            }

            if (progress != null) {
                progress.setValue(0);
            }
            if (procesar) {
                // An empty map means every table matched. More than one mismatched table only
                // shows a dialog and continues. Exactly one mismatch logs a warning and makes the
                // backup INCOMPLETE, deleting its files.
                if (tablaErrores.keySet().isEmpty()) {

                    if (label != null) {
                        label.setText("Respaldo sin errores.");
                        verbose("Respaldo sin errores");

                    }

                } else if (tablaErrores.keySet().size() > 1) {
                    dialog("El respaldo no se realizo completamente, numero tablas con errores: " + tablaErrores.keySet().size());

                    m("Error en el respaldo tablas con errores: " + tablaErrores.keySet().size(), label);
                } else {
                    tablaErrores.keySet().stream().forEach(key -> {
                        Util.verbose("¡Advertencia! " + key + " esperado -> " + Arrays.toString(tablaErrores.get(key)) + " <- resultante");
                    });
                    pedos = true;
                }
            }

            if (pedos) {
                /*
                 * El respaldo tiene errores, le informamos
                 * al cliente y eliminamos los archivos.
                 * 
                 */
                m("Eliminando los archivos.", label);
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
            // Reached when the XML could not be created. The dump file is kept and the main window
            // is not re-enabled here; the finally block does that.
            if (resultXML == null) {
                verbose("Error al crear el XML");
                return Enumerator.Result.ERROR;

            }
            if (!pedos) {
                //copia del archivo al directorio

                m("Sin problemas, moviendo directorios...", label);

                verbose("Moviendo directorios");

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

                /*
                 * Nombre y ruta del html
                 */
                File html = new File(nameHtml);

                m("Creando reporte", label);

                /*
                 * Creamos el reporte
                 */
                ReportBuilder.crearReporte(getWrapper(db), html);

                // renameTo can fail, for example across file systems. In that case each file is
                // moved with FileUtils instead.
                boolean respaldox = archivo.renameTo(renamedSQL);
                //si true, se completo el rename

                boolean equisemele = resultXML.renameTo(renamedXML);

                verbose("Respaldox: " + respaldox);
                verbose("XML: " + equisemele);

                m("Moviendo respaldo", label);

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

                // Twenty one-second steps move the progress from 5 to 100.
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
                    File zip2 = new File(carpeta.getAbsolutePath() + ".sr");
                    verbose("Empaquetando Zip: " + zip2.getAbsolutePath());
                    /*
                         * Empaquetamos
                     */
                    m("Empaquetando archivos...", label);
                    Long inicio = System.currentTimeMillis();

                    // Packs the whole folder into a .sr file placed next to it, named after the
                    // folder.
                    ZipUtil.pack(carpeta, zip2, progress);

                    Long fin = System.currentTimeMillis();
                    
                    Util.verbose("-----------------------------------------------------------------\n");
                    Util.verbose("Archivo comprimido en " + TimeUtil.getTime(fin - inicio));
                    Util.verbose("\n-----------------------------------------------------------------");

                    if (label != null) {
                        label.setText("archivo respaldo creado");

                    }

                    m("Preparando archivos...", label);

                    verbose("Moviendo directorios");

                    verbose("Zip path: " + zip2.getPath());
                    verbose("Destino: " + destino.getAbsolutePath());

                    lastRespaldo = destino.getAbsolutePath();

                    // The archive is moved into destino unless its path already equals destino. A
                    // failed move is logged, but the method still returns OK.
                    if (!zip2.getPath().equals(destino.getAbsolutePath())) {
                        try {

                            FileUtils.moveFileToDirectory(zip2, destino, false);

                        } catch (IOException ex) {
                            Logger.getLogger(JalralioXSaver.class.getName()).log(Level.SEVERE, null, ex);
                            verbose("Error al mover el Zip!");
                        } finally {

                            if (getMain() != null) {

                                getMain().setEnabled(true);
                            }

                        }

                    }

                    // The sources were renamed into the folder, so the original paths usually no
                    // longer exist and these deletes report failure. The renamed copies are then
                    // deleted, and finally the folder itself.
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
                    m("Listo!", label);

                    return Enumerator.Result.OK;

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
                    File[] archivos = {archivo, renamedXML};

                    m("Empaquetando archivos...", label);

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
            // This message comes from the runtime when the mysqldump executable cannot be started.
            if (ex.getMessage() != null && ex.getMessage().startsWith("Cannot run program")) {
                System.out.println("No se pudo encontrar el MySQLDump");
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
        if (getMain() != null) {

            getMain().setEnabled(true);
        }

        return Enumerator.Result.ERROR;

    }
    
    
    /**
     * Runs verify on a new thread so the caller is not blocked. The main window is re-enabled
     * afterwards whatever the result, and only the label reports whether the check passed.
     */
    public void verificar(String db, File origen, JLabel label, SimpleFloatProperty progress){
        Thread hilo = new Thread(() -> {
            if(verify(db, origen, progress, label) == Enumerator.Result.OK){
                m("No se registraron errores", label);
            }else{
                m("Error", label);
            }
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
            
        });
        hilo.start();
        
    }
    
    

    /**
     * Runs restore on a new thread. The main window is re-enabled afterwards, even though
     * restore's own finally block already does so.
     */
    public void restaurar(String db, File origen, JLabel label, JComboBox combo, SimpleFloatProperty progress) {
        Thread hilo = new Thread(() -> {
           if(restore(db, origen, progress, label, combo) == Enumerator.Result.OK){
               m("Listo", label);
           }
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        }
        );
        
        hilo.start();

    }

    /**
     * Runs save on a new thread with extraction off, using the inherited progress field rather
     * than a parameter.
     */
    public void respaldar(String db, File destino, JLabel label) {
        Thread hilo = new Thread(() -> {
            if (save(db, destino, progress, label, false) == Enumerator.Result.OK) {
                m("Listo", label);
            }
            if (getMain() != null) {

                getMain().setEnabled(true);
            }
        });

        hilo.start();
    }

    /**
     * Results of the mysql import. Only OK lets a restore continue. DUPLICATE_ENTRY and
     * ACCESS_DENIED each get their own message.
     */
    public enum ErroresMYSQL {

        ERROR,
        OK,
        DUPLICATE_ENTRY,
        ACCESS_DENIED;
    }

}
