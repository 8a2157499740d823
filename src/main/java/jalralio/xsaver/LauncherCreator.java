/*
 * Logs each environment variable, then a dashed rule, then each system property through
 * Util.verbose, and finally checks Util.getSystem for Windows.
 */
package jalralio.xsaver;

import java.io.File;

public class LauncherCreator 
{
    /**
     * Dumps the environment and system properties to the log. The Windows branch creates no
     * file.
     */
    public static void createLauncher(String max, String starting) 
    {
        System.getenv().keySet().forEach(key -> Util.verbose("Key: " + key +
                " Value: " + System.getenv(key)));
        
        Util.verbose("\n-------------------------------------------------\n");
        
        // Properties keys come back as Objects, so each is turned into a String before getProperty
        // looks it up.
        System.getProperties().keySet().forEach(key -> Util.verbose("Key: " + 
                key + " Value: " + System.getProperties().getProperty(key.toString())));
        
        Enumerator.SistemaOperativo os = Util.getSystem();
        
        if(os == Enumerator.SistemaOperativo.WINDOWS)
        {
            // Constructing a File only names a path relative to the working directory and touches
            // nothing on disk.
            File file = new File("launcherXSaver.bat");
        }
    }
}
