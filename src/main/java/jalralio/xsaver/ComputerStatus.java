/*
 * Reports disk space in decimal gigabytes through java.nio FileStore queries, dividing bytes by
 * 1,000,000,000, so 250,000,000,000 bytes gives 250.0. It measures either the first file-system
 * root that answers or the store holding a given path. Each method returns 0 when nothing can be
 * queried, and callers cannot tell that apart from a full disk.
 */
package jalralio.xsaver;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class ComputerStatus {

    public static double getUsableSpaceOnHDD() { // obtiene el total de espacios disponible.
        // Returns on the first root whose store answers; later roots, such as other drive letters
        // on Windows, are tried only when earlier ones throw.
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            Util.verbose(root + "->: ");
            FileStore store;
            double gigabytes;
            try {
                store = Files.getFileStore(root);
                gigabytes = store.getUsableSpace() / 1000000000.0;// 1000 megas
                return gigabytes;
            } catch (IOException e) {
                Util.verbose("error querying space: " + e.toString());
            }
        }
        return 0;
    }

    /**
     * Same first-readable-root rule as getUsableSpaceOnHDD, but for the store's total size.
     */
    public static double getTotalSpaceOnHDD() {
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            Util.verbose(root + "->: ");
            FileStore store;
            double gigabytes;
            try {
                store = Files.getFileStore(root);
                gigabytes = store.getTotalSpace() / 1000000000.0;// 1000 megas
                return gigabytes;
            } catch (IOException e) {
                Util.verbose("error querying space: " + e.toString());
            }
        }
        return 0;
    }

    /**
     * A path that does not exist makes Files.getFileStore throw, which also yields 0.
     */
    public static double getUsableSpaceOnPath(Path root) {
        Util.verbose(root + "->: ");
        FileStore store;
        double gigabytes;
        try {
            store = Files.getFileStore(root);
            gigabytes = store.getUsableSpace() / 1000000000.0;// 1000 megas
            return gigabytes;
        } catch (IOException e) {
            Util.verbose("error querying space: " + e.toString());
        }
        return 0;
    }
}
