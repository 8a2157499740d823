package jalralio.xsaver;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class ComputerStatus {

    public static double getUsableSpaceOnHDD(){
        for (Path root : FileSystems.getDefault().getRootDirectories()) {

            System.out.print(root + "->: ");

            try {
                FileStore store = Files.getFileStore(root);
                double y =store.getUsableSpace()/1000000000;
                return y;
            } catch (IOException e) {
                System.out.println("error querying space: " + e.toString());
            }
        }
        return 0;
    }
    
    public static double getTotalSpaceOnHDD(){
        for (Path root : FileSystems.getDefault().getRootDirectories()) {

            System.out.print(root + "->: ");

            try {
                FileStore store = Files.getFileStore(root);
                double y =store.getTotalSpace()/1000000000;
                return y;
            } catch (IOException e) {
                System.out.println("error querying space: " + e.toString());
            }
        }
        return 0;
    }
    
    public static double getUsableSpaceOnPath(Path root){
        System.out.print(root + "->: ");

            try {
                FileStore store = Files.getFileStore(root);
                double y =store.getUsableSpace()/1000000000;
                return y;
            } catch (IOException e) {
                System.out.println("error querying space: " + e.toString());
            }
        return 0;
    }
    
}
