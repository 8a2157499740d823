/*
 * Holds one JDBC connection to a MySQL server, together with the host, port and credentials used
 * to open it, plus the helpers that jobs run over that session. iniciar must come first: it stores
 * the server values, opens the connection and fills an optional combo with the server's databases.
 * Later calls such as getBasesDedatos, getMySQLCommand and getDumpCommand read that connection or
 * those stored values. Messages and questions open dialogs only when soporte is set and a display
 * exists; otherwise they are printed through Util.verbose.
 */
package jalralio.xsaver;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import com.jalralio.Restablecer;

/**
 * The JDBC session with the MySQL server that the backup, restore and verify jobs share.
 */
public class Restore {

    /**
     * Interactive mode: messages and questions open dialogs.
     */
    protected static boolean soporte = true;

    /**
     * Null until iniciar succeeds once. A later failed iniciar leaves the previous connection in
     * place.
     */
    protected Connection connect;
    /**
     * statement and resultSet are overwritten by each query in getBasesDedatos, so they hold only
     * the latest query.
     */
    protected Statement statement;
    protected ResultSet resultSet;
    /**
     * Picks the script type in getMySQLCommand: WINDOWS gets a batch file, and any other value,
     * null included, gets a shell script.
     */
    protected Enumerator.SistemaOperativo os;
    protected JFrame main;
    /**
     * These hold the values from the last iniciar call, even when that call failed, and the
     * command builders pass them to mysql and mysqldump.
     */
    protected String hostDB;
    protected int puertoDB;
    protected String userDB;
    protected String passDB;
    /**
     * The support account shown in the reports.
     */
    protected String user = "NA";
    /**
     * Account names mapped to passwords, read by verificarPassword.
     */
    protected HashMap<String, String> preAccounts = new HashMap<>();
    protected SimpleFloatProperty progress = new SimpleFloatProperty();
    /**
     * While true, each of these three flags adds one option in getDumpCommand; all three start on.
     */
    protected boolean routines = true;
    protected boolean purged = true;
    protected boolean maxPacket = true;
    /**
     * Gates only verbose(); dialog and preguntar print through Util.verbose whatever its value.
     */
    private boolean verbose = false;

    public JFrame getMain() {
        return main;
    }

    /**
     * Opens the connection and keeps its values; false when it fails.
     */
    public boolean iniciar(String host, int puerto, String usuario, String password, JLabel label, JComboBox combo) {
        // The values are stored before connecting, so even a failed attempt replaces the values
        // the command builders use.
        hostDB = host;
        puertoDB = puerto;
        userDB = usuario;
        passDB = password;
        try {
            // The URL ends at '/', so no default schema is selected and queries must name their
            // database.
            connect = DriverManager.getConnection("jdbc:mysql://" + host + ":" + puerto + "/", usuario, password);
            statement = connect.createStatement();
        } catch (SQLException ex) {
            verbose("No se pudo conectar a " + host + ":" + puerto + " " + ex.getMessage());
            if (label != null) {
                label.setText("No se pudo conectar al servidor");
            }
            return false;
        }
        if (label != null) {
            label.setText("Conectado a " + host + ":" + puerto);
        }
        // Reached only on success; a failed connection leaves the combo as it was.
        actualizarCombo(combo);
        return true;
    }

    public boolean isConectado() {
        try {
            // A null connection, a closed one and an error while checking all count as not
            // connected.
            return connect != null && !connect.isClosed();
        } catch (SQLException ex) {
            return false;
        }
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void verbose(String texto) {
        if (verbose) {
            Util.verbose(texto);
        }
    }

    public void dialog(String mensaje) {
        // Without interactive mode or a display, the message goes to the console, so the same call
        // works in headless runs.
        if (soporte && !GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(getMain(), mensaje);
        } else {
            Util.verbose(mensaje);
        }
    }

    public boolean preguntar(String pregunta) {
        if (soporte && !GraphicsEnvironment.isHeadless()) {
            return JOptionPane.showConfirmDialog(getMain(), pregunta, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        }
        // With no dialog, the question is only printed and the answer is always no, so unattended
        // runs take the negative branch.
        Util.verbose(pregunta);
        return false;
    }

    public boolean validarNombre(String nombre) {
        // Accepts one or more letters, digits or underscores: "tienda_1" passes and "mal-nombre"
        // fails.
        return nombre.matches("[A-Za-z0-9_]+");
    }

    public ArrayList<String> getBasesDedatos() {
        ArrayList<String> bases = new ArrayList<>();
        // When not connected, the result is an empty list rather than an error.
        if (isConectado()) {
            try {
                // Each call creates a fresh statement that replaces the shared field. A query
                // failure is logged, and the method returns whatever names were read before it.
                statement = connect.createStatement();
                resultSet = statement.executeQuery("SHOW DATABASES");
                while (resultSet.next()) {
                    bases.add(resultSet.getString(1));
                }
            } catch (SQLException ex) {
                Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return bases;
    }

    public void actualizarCombo(JComboBox combo) {
        if (combo == null) {
            return;
        }
        // Items are removed before refilling, so an unreachable server leaves the combo empty.
        combo.removeAllItems();
        getBasesDedatos().forEach(combo::addItem);
    }

    /**
     * The first word of the company name.
     */
    public String getFirstToken(String nombre) {
        // Trimming first stops leading blanks from producing an empty first token: "  Ferreteria
        // Centro" gives "Ferreteria".
        String[] tokens = nombre.trim().split("\\s+");
        return tokens[0];
    }

    /**
     * Every char a becomes b.
     */
    public String replace(String texto, int a, int b) {
        // Callers can pass chars, which widen to int: replace(s, '-', '_') turns "mal-nombre" into
        // "mal_nombre".
        return texto.replace((char) a, (char) b);
    }

    public void imprimirStream(InputStream stream) {
        // Reads with the platform charset until the end of the stream, so it blocks until the
        // producer closes its output. The stream is closed afterwards.
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = buffer.readLine()) != null) {
                Util.verbose(line);
            }
        } catch (IOException ex) {
            Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True, and user becomes the account, only when preAccounts maps it to that password.
     */
    public boolean verificarPassword(String... cuenta) {
        // Fewer than two arguments, a null password, or an account missing from preAccounts (get
        // returns null) all fail without changing user.
        if (cuenta.length < 2 || cuenta[1] == null || !cuenta[1].equals(preAccounts.get(cuenta[0]))) {
            return false;
        }
        user = cuenta[0];
        return true;
    }

    /**
     * The script that feeds sql to the mysql client for db on the session's server.
     */
    protected String[] getMySQLCommand(String mysql, String db, File sql) {
        // Either way, the returned array holds only the script's absolute path, ready to be
        // executed as a command.
        if (os == Enumerator.SistemaOperativo.WINDOWS) {
            return new String[]{BatchMaker.createBatch(mysql, db, hostDB, puertoDB, userDB, passDB, sql).getAbsolutePath()};
        }
        return new String[]{BourneShellMaker.createShell(mysql, db, hostDB, puertoDB, userDB, passDB, sql).getAbsolutePath()};
    }

    /**
     * One command line that dumps db into archivo with the flags still allowed.
     */
    protected String getDumpCommand(String mysqldump, String db, File archivo) {
        // Example: host h, port 3306, user u and all flags on give "mysqldump -h h -P 3306
        // --user=u --password=… --routines --set-gtid-purged=OFF --max_allowed_packet=512M
        // --result-file=/ruta db".
        String cmd = mysqldump + " -h " + hostDB + " -P " + puertoDB + " --user=" + userDB + " --password=" + passDB;
        if (routines) {
            cmd += " --routines";
        }
        if (purged) {
            cmd += " --set-gtid-purged=OFF";
        }
        if (maxPacket) {
            cmd += " --max_allowed_packet=512M";
        }
        // The database name comes last, after every option, as mysqldump's positional argument.
        return cmd + " --result-file=" + archivo.getAbsolutePath() + " " + db;
    }

    /**
     * Undoes Stuff.generarReporte, then the S1 layer of the API key.
     */
    protected static String decryptReporte(String reporte) {
        byte[] key = {0, 0, 0, 0, 0};
        // The layers come off in reverse order: first the letter-and-digit rotation, then Base64
        // with the key XOR, and finally Restablecer's S1 decryption.
        return Restablecer.decrypt(Blinder.decryptBase64StringToString(Util.desencriptar(reporte), key), "S1");
    }
}
