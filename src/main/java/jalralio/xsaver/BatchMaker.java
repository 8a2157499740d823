/*
 * Writes one-line Windows batch files that run the mysql client against a database and feed it a
 * dump file through input redirection. The two createBatch variants differ only in whether a
 * --password option is included, and createBackupBatch writes a caller-built command unchanged.
 * User-supplied values pass through escapeCmd so cmd.exe reads them as literal text, while the
 * executable and dump paths are only wrapped in double quotes. Each method returns null if writing
 * fails.
 */
package jalralio.xsaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BatchMaker {
 
    public static File createBatch(String mysql,String db,String host,int port,String user,String password,File respaldo) {
          try {
              File bat=Tools.getTemporaryFile(null, "temp-"+db+".bat");
              Util.verbose("Bat: "+bat.getAbsolutePath());              
              try (BufferedWriter writer = new BufferedWriter(new FileWriter(bat))) {
                  String pass = escapeCmd(password);
                  // The masking replace below finds the password because the command always puts a
                  // space right after it, before the input redirection.
                  String comando="\"" + mysql + "\" " + escapeCmd(db) + " --default-character-set=utf8 --comments --max_allowed_packet=512M --verbose  -h " + escapeCmd(host) + " -P " + port + " --user=" + escapeCmd(user) + " --password=" + pass + " < \"" + respaldo.getAbsolutePath() + "\"";
                  // la contraseña no se muestra en el log
                  Util.verbose(comando.replace(" --password=" + pass + " ", " --password=**** "));
                  writer.write(comando);
              }
              return bat;
          } catch (IOException ex) {
              Logger.getLogger(BatchMaker.class.getName()).log(Level.SEVERE, null, ex);
          }
          return null;
    }
    public static File createBackupBatch(String comando){
        try {
            // createTempFile adds a unique part to the name, so separate calls get separate files.
            File bat=File.createTempFile("temp-restore", ".bat");
            Util.verbose("Bat: "+bat.getAbsolutePath());   
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(bat))) {
                Util.verbose(comando);
                writer.write(comando);
            }             
            return bat;
        } catch (IOException ex) {
            Logger.getLogger(BatchMaker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    public static File createBatch(String mysql,String db,String host,int port,String user,File respaldo) {
          try {
              File bat=Tools.getTemporaryFile(null, "temp-"+db+".bat");
              Util.verbose("Bat: "+bat.getAbsolutePath());              
              try (BufferedWriter writer = new BufferedWriter(new FileWriter(bat))) {
                  String comando="\"" + mysql + "\" " + escapeCmd(db) + " --default-character-set=utf8 --comments --max_allowed_packet=512M --verbose -h " + escapeCmd(host) + " -P " + port + " --user=" + escapeCmd(user) + " < \"" + respaldo.getAbsolutePath() + "\"";
                  writer.write(comando);
              }
              return bat;
          } catch (IOException ex) {
              Logger.getLogger(BatchMaker.class.getName()).log(Level.SEVERE, null, ex);
          }
          return null;
    }

    private static String escapeCmd(String value) {
        StringBuilder sb = new StringBuilder();
        int backslashes = 0;
        // String.valueOf turns a null value into the text "null" instead of throwing.
        for (char ch : String.valueOf(value).toCharArray()) {
            if (ch == '\\') {
                backslashes++;
                sb.append(ch);
                continue;
            }
            if (ch == '"') {
                // Backslashes right before a quote are doubled and the quote becomes \^"; for
                // example, a\"b turns into a\\\^"b.
                for (int i = 0; i < backslashes; i++) {
                    sb.append('\\');
                }
                sb.append("\\^\"");
            } else if (ch == '%') {
                // Percent signs are doubled so the batch file does not expand them as variables.
                sb.append("%%");
            } else {
                // Other cmd.exe metacharacters, including carriage return and newline, get a caret
                // in front so they are taken literally.
                if ("^&|<>()\r\n".indexOf(ch) >= 0) {
                    sb.append('^');
                }
                sb.append(ch);
            }
            backslashes = 0;
        }
        return sb.toString();
    }
    
}
