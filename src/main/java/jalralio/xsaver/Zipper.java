/*
 * Packs a list of files into one deflated zip archive and unpacks archives into local files,
 * either all entries, all into a list, or just the first entry with a given suffix. Every
 * extracting method passes each entry name through entryFile, which rejects absolute or
 * parent-escaping names before asking Tools.getTemporaryFile for the target. Each target is also
 * marked for deletion at JVM exit. The extractors share one pattern for an optional Swing progress
 * bar: save its value, set its maximum to the entry count, step it once per entry, and restore it
 * before the final return. Errors are logged rather than thrown, so callers detect failure through
 * a null or empty result.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;

public class Zipper {

    /**
     * The entry name is normalized and rejected with IOException if it is absolute or its first
     * element is "..". For example, "a/../../x" normalizes to "../x" and fails, while "a/./b.txt"
     * becomes "a/b.txt" and passes. Path.startsWith compares whole elements, so a name like
     * "..data" is allowed. The unnormalized name is what reaches Tools.getTemporaryFile.
     */
    private static File entryFile(String name) throws IOException {
        try {
            Path path = Paths.get(name).normalize();
            if (path.getRoot() != null || path.startsWith("..")) {
                throw new IOException("Entrada fuera del directorio de destino: " + name);
            }
        } catch (InvalidPathException ex) {
            throw new IOException("Nombre de entrada no válido: " + name, ex);
        }
        return Tools.getTemporaryFile(null, name);
    }

    /**
     * Writes fileName plus ".zip" and returns that file, or null if any input cannot be read or
     * written. Entries are named by File.getName only, so folders are flattened. Two inputs with
     * the same name make putNextEntry throw a duplicate-entry ZipException, which also ends in
     * null.
     */
    public static File createZip(String fileName, ArrayList<File> archivos) {

        archivos.stream().forEach((archivo) -> {
            System.out.println("Archivo a agregar: " + archivo.getName());
        });
        // Resources close in reverse order, so the ZipOutputStream finishes the archive's central
        // directory before the FileOutputStream closes.
        try (
                FileOutputStream fos = new FileOutputStream(new File(fileName + ".zip"));
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Maximum compression trades speed for size; DEFLATED is also the stream's default
            // method.
            zos.setLevel(Deflater.BEST_COMPRESSION);
            zos.setMethod(ZipOutputStream.DEFLATED);

            for (File file : archivos) {

                // A directory or a missing file in the list makes this constructor throw, which
                // aborts the whole archive rather than skipping that item.
                try (FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zos.putNextEntry(zipEntry);

                    byte[] bytes = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, and the 1024-byte buffer keeps memory per
                    // copy fixed whatever the file size.
                    while ((length = fis.read(bytes)) >= 0) {
                        zos.write(bytes, 0, length);
                    }
                    zos.closeEntry();
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Zipper.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return new File(fileName + ".zip");
    }

    /**
     * Extracts every entry. The progress bar is borrowed: its maximum is set to the entry count
     * and afterwards it is restored to its earlier value with maximum 100; with no bar the saved
     * value defaults to 100. Returns the last directory entry extracted, or null when there is none.
     */
    public static File unZip(File zip, JProgressBar progress) {
        int progresback = 100;
        if (progress != null) {
            progresback = progress.getValue();
        }
        File origen = null;
        try (ZipFile zipFile = new ZipFile(zip)) {

            // size counts every entry, directories included, and each entry advances the bar once,
            // so the maximum equals the number of steps.
            int size = zipFile.size();
            if (progress != null) {

                progress.setMaximum(size);
                progress.setValue(0);
            }
            // The step wraps to 0 when it reaches the maximum. With 3 entries the value goes 1,
            // then 2, then 3 resets to 0, so the bar shows 0 while the last entry is processed.
            for (Enumeration<?> enu = zipFile.entries(); enu.hasMoreElements();) {
                if (progress != null) {
                    progress.setValue(progress.getValue() + 1);
                    if (progress.getValue() == progress.getMaximum()) {
                        progress.setValue(0);
                    }
                }
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                String name = zipEntry.getName();
                File file = entryFile(name);
                // The file is registered before it is written. Deletion at JVM exit runs in
                // reverse registration order, so a directory entry listed before its files is
                // removed after them, once it can be empty.
                file.deleteOnExit();

                //si es un directorio
                if (name.endsWith("/")) {
                    // Directory entries only create folders and update origen, so the result is
                    // the last directory entry in archive order, not necessarily the top one.
                    file.mkdirs();
                    origen = file;
                    continue;
                }

                File parent = file.getParentFile();

                //si existe algún directorio padre
                if (parent != null) {

                    // An archive may list a file without a preceding directory entry, so missing
                    // parents are created here before the output stream opens.
                    parent.mkdirs();
                }

                //y ahora la parte del proceso de la escritura del archivo
                try (InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(file)) {

                    byte[] bytes = new byte[1024];
                    int length;

                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }

                if (file.isDirectory()) {
                    origen = file;
                }

            }

        } catch (IOException ex) {
            // The failure is only logged: the bar is still restored below, and origen keeps
            // whatever directory was seen before the error.
            Logger.getLogger(Zipper.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (progress != null) {
            progress.setValue(progresback);
            progress.setMaximum(100);
        }
        return origen;
    }

    /**
     * Extracts every entry except those whose names end in ".html" and returns the regular files
     * written, in archive order; directory entries are created but not listed. On any IOException
     * it returns a new empty list without restoring the progress bar, and files already extracted
     * stay on disk until exit.
     */
    public static ArrayList<File> unZipToList(File zip, JProgressBar progress) {
        int progresback = 100;
        if (progress != null) {
            progresback = progress.getValue();
        }
        ArrayList<File> lista = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            // This count includes the .html and directory entries handled below, because each of
            // them also advances the bar once.
            int size = zipFile.size();
            if (progress != null) {
                progress.setMaximum(size);
                progress.setValue(0);
            }
            for (Enumeration<?> enu = zipFile.entries(); enu.hasMoreElements();) {
                if (progress != null) {
                    progress.setValue(progress.getValue() + 1);
                    if (progress.getValue() == progress.getMaximum()) {
                        progress.setValue(0);
                    }
                }
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                String name = zipEntry.getName();
                // The .html filter runs before entryFile, so skipped entries are never validated
                // or created.
                if (name.endsWith(".html")) {
                    continue;
                }
                File file = entryFile(name);
                file.deleteOnExit();

                System.out.println("Zipper: " + file.getAbsolutePath());

                //si es un directorio
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }

                File parent = file.getParentFile();

                //si existe algún directorio padre
                if (parent != null) {

                    parent.mkdirs();
                }

                //y ahora la parte del proceso de la escritura del archivo
                try (InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }

                // A file is added only after its copy completes, so the list holds fully written
                // files.
                lista.add(file);
            }
        } catch (IOException ex) {
            Logger.getLogger(Zipper.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<>();
        }
        if (progress != null) {
            progress.setValue(progresback);
            progress.setMaximum(100);
        }
        return lista;
    }

    /**
     * Extracts only the first entry, in archive order, whose name ends in ".xml" and returns it.
     * Returns null when the zip is null, has no such entry or cannot be read. Returning from
     * inside the loop skips the restoration at the end, so a found file leaves the bar with the
     * entry count as its maximum.
     */
    public static File unZipXML(File zip, JProgressBar progress) {
        if (zip == null) {
            return null;
        }
        int progresback = 100;
        if (progress != null) {
            progresback = progress.getValue();
        }
        File xml = null;
        try (ZipFile zipFile = new ZipFile(zip)) {

            int size = zipFile.size();
            if (progress != null) {

                progress.setMaximum(size);
                progress.setValue(0);
            }
            for (Enumeration<?> enu = zipFile.entries(); enu.hasMoreElements();) {
                if (progress != null) {
                    progress.setValue(progress.getValue() + 1);
                    if (progress.getValue() == progress.getMaximum()) {
                        progress.setValue(0);
                    }
                }
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                // The suffix test is case-sensitive, so an entry named "DATA.XML" is skipped,
                // though it still advanced the bar.
                if (!zipEntry.getName().endsWith(".xml")) {
                    continue;
                }
                String name = zipEntry.getName();
                File file = entryFile(name);
                file.deleteOnExit();
                System.out.println(file.getAbsolutePath());
                //si es un directorio
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }

                File parent = file.getParentFile();

                //si existe algún directorio padre
                if (parent != null) {

                    parent.mkdirs();
                }

                //y ahora la parte del proceso de la escritura del archivo
                try (InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(file)) {

                    byte[] bytes = new byte[1024];
                    int length;

                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }

                // Later .xml entries are never read, and try-with-resources closes the ZipFile on
                // the way out.
                return file;
            }
        } catch (IOException ex) {
            Logger.getLogger(Zipper.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (progress != null) {
            progress.setValue(progresback);
            progress.setMaximum(100);
        }
        // This line is reached only when no .xml entry exists or reading failed; in both cases xml
        // is still null.
        return xml;
    }

    /**
     * Selects the first ".html" entry the same way unZipXML selects ".xml", with the same null
     * cases and the same early return that leaves the bar's maximum at the entry count.
     */
    public static File unZipHTML(File zip, JProgressBar progress) {
        if (zip == null) {
            return null;
        }
        int progresback = 100;
        if (progress != null) {
            progresback = progress.getValue();
        }
        File html = null;
        try (ZipFile zipFile = new ZipFile(zip)) {

            int size = zipFile.size();
            if (progress != null) {

                progress.setMaximum(size);
                progress.setValue(0);
            }
            for (Enumeration<?> enu = zipFile.entries(); enu.hasMoreElements();) {
                if (progress != null) {
                    progress.setValue(progress.getValue() + 1);
                    if (progress.getValue() == progress.getMaximum()) {
                        progress.setValue(0);
                    }
                }
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                if (!zipEntry.getName().endsWith(".html")) {
                    continue;
                }
                String name = zipEntry.getName();
                File file = entryFile(name);
                file.deleteOnExit();
                System.out.println(file.getAbsolutePath());
                //si es un directorio
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }

                File parent = file.getParentFile();

                //si existe algún directorio padre
                if (parent != null) {

                    parent.mkdirs();
                }

                //y ahora la parte del proceso de la escritura del archivo
                try (InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(file)) {

                    byte[] bytes = new byte[1024];
                    int length;

                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }

                // The first match wins: with index.html followed by help.html, only index.html is
                // extracted.
                return file;
            }
        } catch (IOException ex) {
            Logger.getLogger(Zipper.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (progress != null) {
            progress.setValue(progresback);
            progress.setMaximum(100);
        }
        return html;
    }

    /**
     * Uses the same pattern for the first ".sql" entry, returning null when the zip is null or
     * holds none.
     */
    public static File unZipSQL(File zip, JProgressBar progress) {
        if (zip == null) {
            return null;
        }
        int progresback = 100;
        if (progress != null) {
            progresback = progress.getValue();
        }
        File sql = null;
        try (ZipFile zipFile = new ZipFile(zip)) {

            int size = zipFile.size();
            if (progress != null) {

                progress.setMaximum(size);
                progress.setValue(0);
            }
            for (Enumeration<?> enu = zipFile.entries(); enu.hasMoreElements();) {
                if (progress != null) {
                    progress.setValue(progress.getValue() + 1);
                    if (progress.getValue() == progress.getMaximum()) {
                        progress.setValue(0);
                    }
                }
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                // Non-matching entries are skipped without being extracted, but each one still
                // advances the progress bar.
                if (!zipEntry.getName().endsWith(".sql")) {
                    continue;
                }
                String name = zipEntry.getName();
                File file = entryFile(name);
                file.deleteOnExit();
                System.out.println(file.getAbsolutePath());
                //si es un directorio
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }

                File parent = file.getParentFile();

                //si existe algún directorio padre
                if (parent != null) {

                    parent.mkdirs();
                }

                //y ahora la parte del proceso de la escritura del archivo
                try (InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(file)) {

                    byte[] bytes = new byte[1024];
                    int length;

                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }

                return file;
            }
        } catch (IOException ex) {
            Logger.getLogger(Zipper.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (progress != null) {
            progress.setValue(progresback);
            progress.setMaximum(100);
        }
        // Null here means the archive holds no .sql entry or could not be opened or read.
        return sql;
    }
}
