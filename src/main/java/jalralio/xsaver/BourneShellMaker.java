/*
 * Writes a one-line shell script that runs the MySQL client at the given path against a database,
 * feeding it the origen file through standard input. It returns the script file, or null after
 * logging an I/O failure. The two overloads differ only in whether the password goes into the
 * command and whether read access is narrowed to the owner. Every value except puerto passes
 * through MacRunner.shellQuote before it joins the command line.
 */
package jalralio.xsaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BourneShellMaker {
    
    /**
     * puerto is written unquoted, in Java's decimal form of the int.
     */
    public static File createShell(String mysql, String db, String host, int puerto, String user, String password, File origen){
        try {
            File sh = Tools.getTemporaryFile(null, "Temp-"+db+".sh");
            Util.verbose("shell: " + sh.getAbsolutePath());
            try (BufferedWriter buffer = new BufferedWriter(new FileWriter(sh))) {
                // Each value is single-quoted, so the shell takes it as one word as given. Only the
                // owner may read the script, which holds the password.
                sh.setReadable(false, false);
                sh.setReadable(true, true);
                buffer.write(MacRunner.shellQuote(mysql)+" "+MacRunner.shellQuote(db)+" --default-character-set=utf8 --comments --verbose --max_allowed_packet=512M  -h "+MacRunner.shellQuote(host)+" -P "+puerto+" --user="+MacRunner.shellQuote(user)+" --password="+MacRunner.shellQuote(password)+" < "+MacRunner.shellQuote(origen.getAbsolutePath()) );
            }
            // Runs after try-with-resources has closed the writer, so the script is fully written
            // before it is marked executable.
            sh.setExecutable(true);
            return sh;
        } catch (IOException ex) {
            Logger.getLogger(BourneShellMaker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public static File createShell(String mysql, String db, String host, int puerto, String user, File origen){
        try {
            File sh = Tools.getTemporaryFile(null, "Temp-"+db+".sh");
            Util.verbose("shell: " + sh.getAbsolutePath());
            try (BufferedWriter buffer = new BufferedWriter(new FileWriter(sh))) {
                // Same command as the other overload but with no --password option, so no secret
                // is written into the script.
                buffer.write(MacRunner.shellQuote(mysql)+" "+MacRunner.shellQuote(db)+" --default-character-set=utf8 --comments --verbose --max_allowed_packet=512M  -h "+MacRunner.shellQuote(host)+" -P "+puerto+" --user="+MacRunner.shellQuote(user)+" < "+MacRunner.shellQuote(origen.getAbsolutePath()) );
            }
            sh.setExecutable(true);
            return sh;
        } catch (IOException ex) {
            Logger.getLogger(BourneShellMaker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
