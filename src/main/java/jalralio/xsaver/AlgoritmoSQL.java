/*
 * Reads a mysqldump text file one byte at a time, matching keywords by hand, and sums it up in an
 * SQLDump. It counts CREATE TABLE and CREATE DATABASE statements and counts the tuples in each
 * INSERT per table. It also pulls the database name from USE, version fields from the subversion
 * table, and the company name and API key from the empresa table. analizar keeps all its working
 * state in local variables and hands it to the SQLDump constructor at the end; the only shared
 * state is the static verbose flag. A read error ends the scan, but the values gathered up to that
 * point are still returned.
 */
package jalralio.xsaver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

/**
 *
 * Clase para analizar respaldos que fueron realizados con mysql-dump
 */
public class AlgoritmoSQL {

    /**
     * Public and static, so one setting applies to every call of analizar. When true, the table
     * names being added, each long empresa field and the API key are logged. The key goes to
     * System.err.
     */
    public static boolean verbose=true;
    /**
     * Byte value of the space character, compared against the ints returned by read().
     */
    public static final int SPACE= 32;

    /**
     * Analiza el respaldo byte por byte para contar tablas e inserciones y
     * obtener la version, la empresa, la clave API y la base de datos
     */
    public static SQLDump analizar(File respaldo, SimpleFloatProperty progress) {
        // These "?" defaults are what the SQLDump carries whenever the matching statement never
        // appears in the file. They differ from the "NA" defaults of the no-argument SQLDump
        // constructor.
        String version = "?";
        String subver = "?";
        // Counts the bytes the scan accounts for, and it drives progress. The keyword checks in
        // the D, U and C cases read extra bytes without counting them, so the count can fall below
        // the file length.
        long contador = 0;
        int create_table = 0;
        int create_data = 0;
        // Totals across all tables: aumentosLegales counts each ")," followed by "(" separator
        // between tuples. aumentosIlegales counts each INSERT closed by ");" followed by a
        // newline.
        int aumentosLegales = 0;
        int aumentosIlegales = 0;
        // Becomes true only when the exact byte sequence checked in the 'D' case follows a 'D'. It
        // never goes back to false.
        boolean regex = false;
        boolean use_database = false;
        String claveApi = "?";
        String nombreEmpresa = "?";
        String dataBase = "?";
        Util.verbose("Tamaño del respaldo: " + Util.humanReadableByteCount(respaldo.length(), false));
        HashMap<String, ArrayList<Integer>> hashTablas = new HashMap<>();
        ArrayList<String> create_tables = new ArrayList<>();
        // Try-with-resources closes the stream whether the loop ends normally or throws.
        try (BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(respaldo))) {
            int c;
            // The loop ends at end of file (-1). read() never returns a value above 255, so the
            // next check never skips anything.
            while ((c = buffer.read()) != -1) {
                if (c > 255) {
                    continue;
                }
                contador++;
                if (progress != null) {
                    // Progress is the byte count times 1.0053104 / 100. For example, 1,000 bytes
                    // give about 10.05. The value is not scaled to the file length.
                    progress.setValue(contador * 1.0053104 / 100);
                }
                // Matching is case-sensitive and keyed on the first letter. Each case then reads
                // the next bytes with short-circuit &&, so reading stops at the first mismatch.
                // The mismatched byte is consumed and never reaches this switch. For example, in
                // "CCREATE" the second C is consumed by the failed check and the following R
                // starts no match, so that statement is missed.
                switch (c) {
                    case 'D':
                        if (buffer.read() == 'R' && buffer.read() == 'O' && buffer.read() == 'P' && buffer.read() == '\n' && buffer.read() == 'F' && buffer.read() == 'U' && buffer.read() == 'N' && buffer.read() == 'C' && buffer.read() == 'T' && buffer.read() == 'I' && buffer.read() == 'O' && buffer.read() == 'F') {
                            regex = true;
                        }
                        break;
                    case 'U':// USE `base`
                        // Each later USE statement overwrites dataBase, so the last one in the
                        // file wins.
                        if (buffer.read() == 'S' && buffer.read() == 'E' && buffer.read() == SPACE && buffer.read() == '`') {
                            use_database = true;
                            StringBuilder builder = new StringBuilder();
                            int x;
                            // Collects the name up to the closing backtick or the end of the stream.
                            while ((x = buffer.read()) != '`' && x != -1) {
                                builder.append((char) x);
                            }
                            dataBase = builder.toString();
                        }
                        break;
                    case 'C':
                        if (buffer.read() == 'R' && buffer.read() == 'E'
                                && buffer.read() == 'A' && buffer.read() == 'T' && buffer.read() == 'E' && buffer.read() == SPACE) {
                            // The byte after "CREATE " chooses between DATABASE and TABLE. Any
                            // other word, such as VIEW, is skipped without counting.
                            switch (buffer.read()) {
                                case 'D':
                                    if (buffer.read() == 'A' && buffer.read() == 'T' && buffer.read() == 'A' && buffer.read() == 'B' && buffer.read() == 'A' && buffer.read() == 'S' && buffer.read() == 'E') {
                                        // Only counted; the database name after CREATE DATABASE is
                                        // not read here. The name comes from USE instead.
                                        create_data++;
                                    }
                                    break;
                                case 'T':
                                    if (buffer.read() == 'A' && buffer.read() == 'B' && buffer.read() == 'L' && buffer.read() == 'E') {
                                        create_table++;
                                        StringBuilder builder = new StringBuilder();
                                        // Collects the table name up to the opening parenthesis
                                        // (40), dropping backticks and spaces. A "db.tabla" name
                                        // is reduced to "tabla".
                                        while ((c = buffer.read()) != 40 && c != -1) {
                                            if (c != '`' && c != SPACE) {
                                                builder.append((char) c);
                                            }
                                        }
                                        // indexOf finds the first dot, so everything after it is
                                        // kept. For example, "a.b.c" becomes "b.c".
                                        String e = builder.toString();
                                        if (e.contains(".")) {
                                            e = e.substring(e.indexOf(".") + 1, e.length());
                                        }
                                        if(verbose){
                                            Util.verbose("Agregando tabla: " + e);
                                        }
                                        // The same table can appear in several CREATE TABLE
                                        // statements. hashTablas keeps one entry per table, while
                                        // create_tables records each occurrence.
                                        if (!hashTablas.containsKey(e)) {
                                            hashTablas.put(e, new ArrayList<>());
                                        }
                                        create_tables.add(e);
                                    }
                                    break;

                            }
                        }
                        break;
                    case 'I':
                        // Each matched letter of INSERT adds one to contador. A mismatch stops the
                        // check, and the INSERT case then does nothing more.
                        if (buffer.read() == 'N') {
                            contador++;
                            if (buffer.read() == 'S') {
                                contador++;
                                if (buffer.read() == 'E') {
                                    contador++;
                                    if (buffer.read() == 'R') {
                                        contador++;
                                        if (buffer.read() == 'T') {
                                            contador++;
                                            // Skips to the first backtick (96), which opens the
                                            // table name after INSERT.
                                            while ((c = buffer.read()) != 96 && c != -1) {
                                                contador++;
                                                if (progress != null) {
                                                    progress.setValue(contador * 1.0053104 / 100);
                                                }
                                                if (c == 96) {
                                                    break;
                                                }
                                            }
                                            StringBuilder nombre = new StringBuilder();
                                            // Reads the name up to the next space and drops
                                            // backticks. For example, `db`.`t` becomes db.t and
                                            // then t.
                                            while ((c = buffer.read()) != SPACE && c != -1) {
                                                contador++;
                                                if (progress != null) {
                                                    progress.setValue(contador * 1.0053104 / 100);
                                                }
                                                if (c == SPACE) {
                                                    break;
                                                }
                                                if (c != 96) {
                                                    nombre.append((char) c);
                                                }
                                            }
                                            // The same qualified-name reduction as in CREATE
                                            // TABLE, so INSERT and CREATE TABLE use the same map
                                            // key for a table.
                                            String n = nombre.toString();
                                            if (n.contains(".")) {
                                                n = n.substring(n.indexOf(".") + 1, n.length());
                                            }
                                            // Both flags start false on every INSERT. Only the
                                            // first INSERT for a table, found by its empty list,
                                            // can set them.
                                            boolean empresa = false;
                                            boolean subversion = false;
                                            // empresa and subversion are set only on the first
                                            // INSERT for a table. Later INSERTs into those tables
                                            // are counted like any other table.
                                            if (!hashTablas.containsKey(n)) {
                                                hashTablas.put(n, new ArrayList<>());
                                                if(verbose){
                                                    Util.verbose("Agregando tabla: '" + n + "'");
                                                }
                                            }
                                            // CREATE TABLE registers the table first, so the first INSERT is the one
                                            // whose table has no tuple count yet.
                                            if (hashTablas.get(n).isEmpty()) {
                                                // The empresa name must match exactly. For
                                                // subversion, both the lowercase and the camel-case
                                                // spelling are accepted.
                                                empresa = n.equals("empresa");
                                                subversion = n.equals("subversion") || n.equals("subVersion");

                                            }

                                            if (subversion) {
                                                // la version es la cuarta columna y la subversion la segunda
                                                StringBuilder builder = new StringBuilder();

                                                // Reads up to the first ';' (59). A ';' inside a
                                                // quoted value cuts the row short.
                                                while ((c = buffer.read()) != 59 && c != -1) {
                                                    builder.append((char) c);

                                                }
                                                // A fixed count of 1 is recorded for this INSERT,
                                                // however many tuples it holds. Because the list is
                                                // now non-empty, later INSERTs into the table take
                                                // the normal counting path.
                                                hashTablas.get(n).add(1);

                                                // Splitting on every comma ignores quoting. A comma
                                                // inside a quoted value shifts the column indexes
                                                // used below.
                                                String[] split = builder.toString().split(",");

                                                // The row is split on commas. Column index 3 is
                                                // version and index 1 is subversion, each with its
                                                // outer quotes removed. For example, '12' becomes
                                                // 12. version is trimmed only when it is longer than
                                                // 3 characters.
                                                if (split.length >= 4) {
                                                    version = split[3];
                                                    subver = split[1];
                                                    if (version.length() > 3) {
                                                        version = version.substring(1, version.length() - 1);
                                                    }
                                                    // A subversion field shorter than two characters
                                                    // makes substring throw. The outer catch then ends
                                                    // the whole scan.
                                                    subver = subver.substring(1, subver.length() - 1);
                                                }

                                                // The INSERT is already consumed up to ';', so the
                                                // row-counting loop below is skipped.
                                                continue;
                                            } else if (empresa) {
                                                // Reads the empresa INSERT up to the first ';' (59)
                                                // or end of stream, the same way as the subversion
                                                // branch above.
                                                StringBuilder builder = new StringBuilder();
                                                while ((c = buffer.read()) != 59 && c != -1) {
                                                    builder.append((char) c);
                                                }
                                                // As with subversion, the first empresa INSERT
                                                // always records a single tuple, whatever its
                                                // contents.
                                                hashTablas.get(n).add(1);
                                                String[] split = builder.toString().split(",");
                                                // Column index 9 is taken as the company name, with
                                                // its quotes removed.
                                                if (split.length > 9) {
                                                    // Column index 9 is used only when the split yields
                                                    // at least 10 fields. Otherwise nombreEmpresa keeps
                                                    // its "?" default.
                                                    nombreEmpresa = split[9].substring(1, split[9].length() - 1);
                                                }
                                                for (String ap : split) {
                                                    // The first field longer than 10 characters that,
                                                    // once the quote at each end is dropped, is over 25
                                                    // characters and ends in "==" is taken as the API
                                                    // key.
                                                    if (ap.length() > 10) {
                                                        if (verbose) {
                                                            Util.verbose("Split: " + ap);
                                                        }
                                                        // The field is trimmed, then one character is cut
                                                        // from each end, using the untrimmed length as the
                                                        // end index.
                                                        String key = ap.trim().substring(1, ap.length() - 1);
                                                        // break keeps the first qualifying field, so any
                                                        // later field that also qualifies is ignored.
                                                        if (key.endsWith("==") && key.length() > 25) {
                                                            claveApi = key;
                                                            if (verbose) {
                                                                System.err.println("Key: " + claveApi);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (verbose) {
                                                    Util.verbose("Empresa: " + builder.toString());
                                                }

                                                // Like the subversion branch, this skips tuple
                                                // counting, because the statement has already been
                                                // read through ';'.
                                                continue;

                                            }

                                            // counter starts at 1 for the first tuple. Each "),("
                                            // adds one more, so "(a),(b),(c);" followed by a
                                            // newline records 3.
                                            int counter = 1;
                                            // Set once the statement's end is found. It ends the
                                            // counting loop and returns control to the outer byte
                                            // loop.
                                            boolean breakSwitch = false;
                                            while ((c = buffer.read()) != -1) {
                                                contador++;
                                                if (progress != null) {
                                                    progress.setValue(contador * 1.0053104 / 100);
                                                }
                                                // 41 is ')'. The byte after it tells a tuple
                                                // separator (',') apart from a statement end (';').
                                                if (c == 41) {
                                                    switch (buffer.read()) {
                                                        case 44: // caso #,#) -> ,
                                                            // MariaDB's mysqldump starts each tuple on a new line: "),\n("
                                                            int siguiente;
                                                            // Any number of newlines between ")," and "(" are
                                                            // skipped and counted. The first byte that is not a
                                                            // newline is consumed, whether or not it is '('.
                                                            while ((siguiente = buffer.read()) == 10) {
                                                                contador++;
                                                            }
                                                            switch (siguiente) {
                                                                // Only ")," followed by optional newlines and then
                                                                // "(" counts as a new tuple. ")," followed by
                                                                // anything else is consumed without counting.
                                                                case 40: // caso ),( -> ,
                                                                    counter++;
                                                                    contador += 2;
                                                                    aumentosLegales++;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        // ");" followed by a newline closes the statement.
                                                        // The tuple count is appended to the table's list.
                                                        case 59: // caso #); -> ; 
                                                            // If ");" is not directly followed by a newline, the
                                                            // statement is not closed and the scan goes on
                                                            // looking for a later end.
                                                            if (buffer.read() == 10) { // caso #);/n
                                                                contador++;
                                                                hashTablas.get(n).add(counter);
                                                                aumentosIlegales++;
                                                                breakSwitch = true;
                                                            }
                                                            break;
                                                        default:
                                                            break;

                                                    }
                                                } else if (c == 59) {
                                                    if (buffer.read() == 10) { // caso #);/n
                                                        contador++;
                                                        hashTablas.get(n).add(counter);
                                                        breakSwitch = true;
                                                    }
                                                }
                                                // Without this break, the loop would keep reading
                                                // past the end of the statement and add the
                                                // following bytes to this table's count.
                                                if (breakSwitch) {
                                                    break;
                                                }

                                            }

                                        }

                                    }
                                }
                            }
                        }
                        break;

                }

            }

            // Reached only when the loop hits end of file without throwing.
            Util.verbose("Algoritmo: Buffer cerrado");

        } catch (Exception ex) {
            // Any exception is logged here, including an I/O error or an index error from the
            // substring calls on short fields. Execution then falls through, so the partial counts
            // are still returned.
            Logger.getLogger(Stuff.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The two numbers can differ. create_table counts every CREATE TABLE, while the map has
        // one key per table, including tables seen only in INSERTs.
        Util.verbose("Numero de tablas: " + create_table + " Numero de tablas en hash " + hashTablas.keySet().size());

        // The argument order differs from the field order: db and subversion are the last two
        // parameters.
        return new SQLDump(version, claveApi, nombreEmpresa,
                create_table, create_data, aumentosLegales,
                aumentosIlegales, regex, use_database, hashTablas, create_tables, dataBase, subver);
    }

    /**
     * Result of analizar. hashTablas maps each table to one tuple count per INSERT statement,
     * while create_tables lists the names in the order they appear.
     */
    public static class SQLDump {

        /**
         * These "NA" and "?" defaults remain only when the no-argument constructor is used.
         * analizar always supplies every value.
         */
        String subversion = "NA";
        String version = "NA";
        String claveAPI = "?";
        String empresa = "NA";
        String db = "NA";
        
        int create_table = 0;
        int create_data = 0;
        int aumentosLegales = 0;
        int aumentosIlegales = 0;
        boolean regex = false;
        boolean use_database = false;
        HashMap<String, ArrayList<Integer>> hashTablas;
        ArrayList<String> create_tables;

        /**
         * Starts with an empty map and an empty list, so the getters never return null for objects
         * built this way.
         */
        public SQLDump() {
            create_tables = new ArrayList<>();
            hashTablas = new HashMap<>();
        }

        /**
         * The map and list are stored as the same objects passed in. Changes made through the
         * getters are therefore seen by the caller that built them.
         */
        public SQLDump(String version, String claveAPI, String empresa, int create_table, int create_data, int aumentosLegales, int aumentosIlegales, boolean regex, boolean use_database, HashMap<String, ArrayList<Integer>> hashTablas, ArrayList<String> create_tables, String db, String subversion) {
            this.version = version;
            this.claveAPI = claveAPI;
            this.empresa = empresa;
            this.create_table = create_table;
            this.create_data = create_data;
            this.aumentosLegales = aumentosLegales;
            this.aumentosIlegales = aumentosIlegales;
            this.regex = regex;
            this.use_database = use_database;
            this.hashTablas = hashTablas;
            this.create_tables = create_tables;
            this.db = db;
            this.subversion = subversion;
        }

        /**
         * db and subversion have getters but no setters, so they keep whatever the constructor
         * gave them.
         */
        public String getDb() {
            return db;
        }

        public String getSubversion() {
            return subversion;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public int getCreate_table() {
            return create_table;
        }

        public void setCreate_table(int create_table) {
            this.create_table = create_table;
        }

        public int getCreate_data() {
            return create_data;
        }

        public void setCreate_data(int create_data) {
            this.create_data = create_data;
        }

        public int getAumentosLegales() {
            return aumentosLegales;
        }

        public void setAumentosLegales(int aumentosLegales) {
            this.aumentosLegales = aumentosLegales;
        }

        public int getAumentosIlegales() {
            return aumentosIlegales;
        }

        public void setAumentosIlegales(int aumentosIlegales) {
            this.aumentosIlegales = aumentosIlegales;
        }

        public boolean isRegex() {
            return regex;
        }

        public void setRegex(boolean regex) {
            this.regex = regex;
        }

        public boolean isUse_database() {
            return use_database;
        }

        public void setUse_database(boolean use_database) {
            this.use_database = use_database;
        }

        /**
         * The values are the per-INSERT tuple counts, in the order the INSERT statements appear.
         * An empty list means the table appeared only in CREATE TABLE.
         */
        public HashMap<String, ArrayList<Integer>> getHashTablas() {
            return hashTablas;
        }

        public void setHashTablas(HashMap<String, ArrayList<Integer>> hashTablas) {
            this.hashTablas = hashTablas;
        }

        /**
         * Duplicates are kept. A table created twice appears twice here, unlike the map keys.
         */
        public ArrayList<String> getCreate_tables() {
            return create_tables;
        }

        public void setCreate_tables(ArrayList<String> create_tables) {
            this.create_tables = create_tables;
        }

        public String getClaveAPI() {
            return claveAPI;
        }

        public String getEmpresa() {
            return empresa;
        }

        public void setClaveAPI(String claveAPI) {
            this.claveAPI = claveAPI;
        }

        public void setEmpresa(String empresa) {
            this.empresa = empresa;
        }

        /**
         * Prints the whole map and list, so the output grows with the number of tables in the
         * dump.
         */
        @Override
        public String toString() {
            return "SQLDump{" + "subversion=" + subversion + ", version=" + version + ", claveAPI=" + claveAPI + ", empresa=" + empresa + ", db=" + db + ", create_table=" + create_table + ", create_data=" + create_data + ", aumentosLegales=" + aumentosLegales + ", aumentosIlegales=" + aumentosIlegales + ", regex=" + regex + ", use_database=" + use_database + ", hashTablas=" + hashTablas + ", create_tables=" + create_tables + '}';
        }

    }
}
