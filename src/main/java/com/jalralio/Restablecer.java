/*
 * Command-line entry point that checks or restores a MySQL database and reports the outcome
 * through the process exit code. The first argument picks one of three modes: compare a stored
 * date with a yyMMdd version, compare a backup's embedded license and version with expected
 * values, or restore a backup file through JalralioXSaver. Arguments after the first are read by
 * position with no count check, and an unknown or missing command just returns.
 */
package com.jalralio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

import org.jasypt.util.text.BasicTextEncryptor;

import jalralio.xsaver.Blinder;
import jalralio.xsaver.DBReporte;
import jalralio.xsaver.Enumerator;
import jalralio.xsaver.JalralioXSaver;
import jalralio.xsaver.Util;
import jalralio.xsaver.XMLReportDecoder;
import jalralio.xsaver.Zipper;

public class Restablecer {
    
    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            String command = args[0];
            switch (command) {
                case "verificarVer":
                    String ser = args[1];
                    String pto = args[2];
                    String user = args[3];
                    String passwo = args[4];
                    String dbname = args[5];
                    String vers = args[6];
                    int v = -1;
                    try {
                        // Any SQL or date-parse failure is logged and leaves v at -1, so the exit
                        // code is 0 only on a confirmed match.
                        v = verificaVersion(ser, Integer.parseInt(pto), user, passwo, dbname, vers);
                    } catch (SQLException | ParseException ex) {
                        Logger.getLogger(Restablecer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.out.println("Salida> " + v);
                    System.exit(v);
                    break;
                case "verificarRes":
                    String licencia = args[1];
                    String origen = args[2];
                    String version = args[3];
                    // Exit codes are 0 when license and version both match, 1 when only the
                    // version differs, 2 when only the license differs, and 3 when both differ.
                    int res = verificaRespaldo(licencia, origen, version);
                    System.exit(res);
                    break;
                case "restaurar":
                    String usuario = args[1];
                    String password = args[2];
                    String port = args[3];
                    String host = args[4];
                    String dbName = args[5];
                    String file = args[6];
                    JalralioXSaver saver = new JalralioXSaver();
                    saver.setVerbose(true);
                    try {
                        saver.iniciar(host, Integer.parseInt(port), usuario, password, null, null);
                       
                    } catch (Exception e) {
                        // Exit code -2 means connection setup failed, before any restore was
                        // attempted.
                        System.exit(-2);
                    }
                    try {
                        Enumerator.Result restore = saver.restore(dbName, new File(file), (SimpleFloatProperty) null, null, null);
                        // Any result other than OK maps to -1, while an exception thrown by
                        // restore maps to -3 instead.
                        int resultado = (restore == Enumerator.Result.OK) ? 0 : -1;
                        System.exit(resultado);
                    } catch (Exception e) {
                        System.exit(-3);
                    }
                default:
                    break;
            }
        }
    }

    public static int verificaRespaldo(String licencia, String origen, String version) {
        // When the archive yields no XML report, verXml and d1 stay empty strings and the checks
        // below run against those empty values.
        File xml = Zipper.unZipXML(new File(origen), null);
        String verXml = "";
        String rep = "";
        String cadena = "";
        String d1 = "";
        if (xml != null && xml.exists()) {
            DBReporte w = XMLReportDecoder.decode(xml);
            // Builds the comparison key, which must equal the version argument exactly; for
            // example, version 3 and subversion 12 give "v3R12".
            verXml = "v" + w.getVersion() + "R" + w.getSubversion();
            System.out.println("VERSION: " + verXml);
            rep = w.getReporte();
            byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00};
            // The report passes through two decoding layers, Util.desencriptar and then the
            // Blinder Base64 step, before decrypt produces the license text.
            cadena = jalralio.xsaver.Util.desencriptar(rep);
            d1 = jalralio.xsaver.Blinder.decryptBase64StringToString(cadena, key);
        }
        // decrypt runs again in each branch on the same input; the checks give 0 on a full match,
        // then 3 when both differ, then 1 or 2 for a single mismatch.
        if (decrypt(d1, "PASSWORD_PLACEHOLDER").equals(licencia) && version.equals(verXml)) {
            return 0;
        } else if (!decrypt(d1, "PASSWORD_PLACEHOLDER").equals(licencia) && !version.equals(verXml)) {
            return 3;
        } else if (!version.equals(verXml)) {
            return 1;
        } else if (!decrypt(d1, "PASSWORD_PLACEHOLDER").equals(licencia)) {
            return 2;
        } else {
            return 4;
        }
    }

    /**
     * Uses jasypt's BasicTextEncryptor with a password-derived key; the text must have been
     * encrypted with the same password, or decrypt throws instead of returning.
     */
    public static String decrypt(String cadena, String pass) {
        BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
        textEncryptor.setPassword(pass);
        String myEncryptedText = textEncryptor.decrypt(cadena);
        return myEncryptedText;
    }

    /**
     * Verifica que la fecha de la subversion guardada en la base coincida con
     * la version indicada (formato yyMMdd); regresa 0 si coincide, -1 si no
     */
    public static int verificaVersion(String ser, int pto, String user, String pwd, String dbname, String version) throws SQLException, ParseException {
        Connection conn = null;
        Statement st = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        // Parsing happens before the driver is loaded or any connection is opened, so a version
        // that does not fit yyMMdd throws ParseException without touching the database.
        Date fecha = sdf.parse(version);

        /* verifica la instancia del driver */
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Restablecer.class.getName()).log(Level.SEVERE, null, ex);
        }
        conn = DriverManager.getConnection("jdbc:mysql://" + ser + ":" + pto + "/" + dbname, user, pwd);
        // Closing the connection, on return or on an error, also closes its statement and result.
        try {
            st = conn.createStatement();
            // Only the row with sub_id 1 is read; compareTo on the two Date values compares exact
            // instants, and any other value or a missing row gives -1.
            String sql = "SELECT * FROM subversion s WHERE s.sub_id = 1";
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                Date fDB = rs.getDate("fecha");
                if (fDB.compareTo(fecha) == 0) {
                    return 0;
                }
            }
            return -1;
        } finally {
            conn.close();
        }
    }

}
