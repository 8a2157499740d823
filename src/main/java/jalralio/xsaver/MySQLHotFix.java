/*
 * Restores named files into a folder from a zip archive: a local copy in the working directory is
 * reused, otherwise it is fetched through FileDownloader, then unpacked by Zipper, and each
 * requested name is copied across before the extracted files are removed.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.apache.commons.io.FileUtils;

public class MySQLHotFix {

	public final static String MYSQL = "https://drive.google.com/uc?export=download&id=MYSQL_FILE_ID";
	public final static String PERFORMANCE = "https://drive.google.com/uc?export=download&id=PERFORMANCE_FILE_ID";
	private final static String MYSQL_NAME = "mysql.zip";
	private final static String PERFORMANCE_NAME = "performance_schema.zip";

	/**
	 * Returns true only when every name in archivos exists in carpetamysql afterwards; failed
	 * copies and names absent from the archive are only printed, never thrown.
	 */
	public static boolean recuperarArchivoMySQL(ArrayList<String> archivos, File carpetamysql, JFrame frame, JProgressBar bar){
		File archivo = new File(MYSQL_NAME);
		// Because the archive is only scheduled for deletion at exit, later calls in the same run
		// find it and skip the download.
		if (!archivo.exists())
			archivo = FileDownloader.downloadFile(MYSQL, MYSQL_NAME, bar, frame);
		if (archivo == null)
			return false;
		ArrayList<File> ar = Zipper.unZipToList(archivo, bar);
		// Keyed by bare file name, so if two entries in the archive share a name, the one listed
		// later wins.
		HashMap<String, File> files = new HashMap<>();
		ar.stream().forEach((f) -> {
			files.put(f.getName(), f);
		});
		archivos.stream().forEach((faltante) -> {
			if (files.containsKey(faltante)) {
				try {
					// The final false means the copy does not keep the original modification time.
					FileUtils.copyFileToDirectory(files.get(faltante), carpetamysql, false);
				} catch (IOException ex) {
					System.out.println("No se pudo mover el archivo:" + faltante);
					Logger.getLogger(MySQLHotFix.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				System.out.println("Archivo no encontrado: " + faltante);
			}
		});
		archivo.deleteOnExit();
		ar.stream().forEach((f) -> {

			// Extracted copies are removed right away, and the return value of delete is ignored.
			f.delete();

		});
		// Checks the folder rather than the copy results, so a file that was already present
		// counts as restored, and an empty list yields true.
		return archivos.stream().allMatch((faltante) -> new File(carpetamysql, faltante).exists());
	}

	/**
	 * Same steps as recuperarArchivoMySQL, using the performance archive and target folder.
	 */
	public static boolean recuperarArchivoPerformance(ArrayList<String> archivos, File carpetaPerformance, JFrame frame, JProgressBar bar){
		File archivo = new File(PERFORMANCE_NAME);
		if (!archivo.exists())
			archivo = FileDownloader.downloadFile(PERFORMANCE, PERFORMANCE_NAME, bar, frame);
		if (archivo == null)
			return false;
		ArrayList<File> ar = Zipper.unZipToList(archivo, bar);
		HashMap<String, File> files = new HashMap<>();
		ar.stream().forEach((f) -> {
			files.put(f.getName(), f);
		});
		archivos.stream().forEach((faltante) -> {
			if (files.containsKey(faltante)) {
				try {
					FileUtils.copyFileToDirectory(files.get(faltante), carpetaPerformance, false);
				} catch (IOException ex) {
					System.out.println("No se pudo mover el archivo:" + faltante);
					Logger.getLogger(MySQLHotFix.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				System.out.println("Archivo no encontrado: " + faltante);
			}
		});
		archivo.deleteOnExit();
		ar.stream().forEach((f) -> {

			f.delete();

		});
		// As above, the result rests only on which names now exist in carpetaPerformance.
		return archivos.stream().allMatch((faltante) -> new File(carpetaPerformance, faltante).exists());
	}

}
