/*
 * Chooses where temporary files go: on Linux a bare name in the working directory, elsewhere under
 * the shared tempFolder, at first java.io.tmpdir, plus an optional subfolder created on demand.
 * Only a File path is returned; the file itself is not created.
 */
package jalralio.xsaver;

import java.io.File;

public class Tools {
    private static volatile String tempFolder = System.getProperty("java.io.tmpdir");
        
    public static File getTemporaryFile(String subfolder, String name) {
        String os = System.getProperty("os.name");
        boolean LINUX = os.startsWith("Linux");
        Util.verbose("is linux?: "+LINUX);
        String folder = ".";
        // On Linux the subfolder argument is ignored.
        if(!LINUX) {
            folder = tempFolder;
            if(subfolder!=null && !subfolder.isEmpty()) {            
                if(!tempFolder.endsWith(File.separator)) folder+=File.separator;
                folder+=subfolder;
            }
            File dir = new File(folder);
            if(!dir.exists()) {
                boolean x =dir.mkdirs();
                System.out.println("Mkdirs: "+x);
            }
        }
        File tmp;
        if(!folder.equals(".")) tmp = new File(folder, name);
        else tmp = new File(name);
        Util.verbose("Temp File: "+tmp.getAbsolutePath());
        return tmp;
    }
    
    /**
     * Points tempFolder at a .tempJalralio/tmp folder under user.home for all later
     * getTemporaryFile calls; volatile makes the change visible to other threads.
     */
    private static File useHomeFolderForTempFiles(String name) {
        String baseFolder = System.getProperty("user.home")+File.separator+".tempJalralio"+File.separator;
        tempFolder = baseFolder+"tmp";
        File directory = new File(tempFolder);        
        boolean x = directory.mkdirs();
        System.out.println("Mkdirs: "+x);
        return new File(directory, name);
    }
}
