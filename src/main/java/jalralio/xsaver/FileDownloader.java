/*
 * Copies the body of a URL into a local file in 1024-byte chunks while reporting progress. Each
 * downloadFile overload follows the same path: reset the shared byte counter, disable the optional
 * frame, open an HttpURLConnection, store its Content-Length in the shared size field, then read
 * and write until end of stream, close both streams and return the file. The overloads differ in
 * the progress sink (a SimpleFloatProperty or a JProgressBar, with an optional label and button)
 * and in whether the target is a temporary file or the caller's. Failures give null. Because size
 * and toRead are static, downloads must not overlap.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Static helpers that stream a URL into a file and report progress through a JavaFX property and
 * optional Swing widgets.
 */
public class FileDownloader
{
	/**
	 * Shared by every call, so two downloads at once overwrite each other's size.
	 */
	private static int size;
	/**
	 * Reset at the start of each download.
	 */
	private static float toRead = 0;
	/**
	 * When false, the private verbose method forwards nothing to Util.verbose, so the messages of
	 * every overload are silenced together.
	 */
	public static boolean verbose = true;
	/**
	 * Two decimals with at least one integer digit, so 25 prints as "25.00" and 0.5 as "0.50".
	 */
	private static DecimalFormat formatter = new DecimalFormat("#0.00");
	
	/**
	 * Copies the URL into a temporary file named after nombre and returns it, or null on any
	 * error. The frame is disabled but never re-enabled here.
	 */
	public static File downloadFile(String url, String nombre, 
					SimpleFloatProperty p, JFrame frame)
	{
		verbose("iniciando la descarga de " + url);
		// The counter is static, so without this reset a download would start from the byte total
		// of the previous one.
		toRead = 0;
		
		if(frame != null)frame.setEnabled(false);
		
		verbose("hilo iniciado");
		byte[] buffer = new byte[1024];
		try 
		{
			HttpURLConnection request = (HttpURLConnection) 
					new URL(url).openConnection();
			// getContentLength gives -1 both when the header is absent and when the length exceeds
			// Integer.MAX_VALUE, which is why the check below tests for a negative value.
			size = request.getContentLength();
			// When the server sends no Content-Length the size is -1, so a fixed 600000000 bytes
			// is used instead.
			if(size < 0)
			{
				size = 600000000;
			}
			verbose("Download Size: " + size);
			InputStream in = request.getInputStream();
			File downloadedFile = Tools.getTemporaryFile(null, nombre);
			FileOutputStream out = new FileOutputStream(downloadedFile);
			// The first read happens before the loop. An empty body returns -1 at once, so the
			// loop is skipped and an empty file is returned.
			int len = in.read(buffer);
			verbose("Len: " + len);
			
			while(len != -1)
			{
				out.write(buffer, 0, len);
				// Progress is published after the next read, so each update reports the bytes
				// already written, not the chunk just read.
				toRead += len;
				len = in.read(buffer);
				// Here the property gets the raw byte count, not a fraction.
				if(p != null) p.setValue(toRead);
			}
			in.close();
			out.close();
			return downloadedFile;
		}
		catch (MalformedURLException ex) 
		{
			verbose("MalformedURLException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE,
					null, ex); 
		}
		catch(UnknownHostException ex)
		{
			// UnknownHostException is a subclass of IOException, so its catch must come before the
			// general one or the code will not compile. Here it returns null without the SEVERE
			// log.
			verbose("UnknownHostException: " + ex.getMessage());
			return null;
		}
		catch (IOException ex) 
		{
			verbose("IOException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, 
					null, ex);
		}
		// Reached only after the MalformedURLException or IOException handlers. The success path
		// has already returned inside the try.
		verbose("Descarga terminada");
		return null;
	}        
	
	/**
	 * Like the four-argument version, but the property gets a 0..1 fraction and the label shows a
	 * percentage.
	 */
	public static File downloadFile(String url, String nombre, 
					SimpleFloatProperty p, JFrame frame, JLabel label)
	{
		verbose("iniciando la descarga de " + url);
		toRead = 0;
		
		if(frame != null)frame.setEnabled(false);
		
		verbose("hilo iniciado");
		byte[] buffer = new byte[1024];
		try 
		{
			HttpURLConnection request = (HttpURLConnection) 
					new URL(url).openConnection();
			// Unlike the first overload, the raw length is logged before the negative fallback
			// replaces it.
			size = request.getContentLength();
			verbose("Download Size: " + size);
			if(size < 0)
			{
				size = 600000000;
			}
			InputStream in = request.getInputStream();
			File downloadedFile = Tools.getTemporaryFile(null, nombre);
			verbose("Archivo de descarga: " + 
							downloadedFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(downloadedFile);
			int len = in.read(buffer);
			verbose("Len: " + len);
			
			while(len != -1)
			{
				out.write(buffer, 0, len);
				toRead += len;
				len = in.read(buffer);
				if(p != null) 
				{
					if(label != null)
					{
						// For example, 150000 of 600000 bytes gives "25.00 %".
						String log = "Descargando: " + formatter.format(
								(toRead * 100)/size) + " %";
						label.setText(log);
						Util.verbose(log);
					}
					// toRead is a float, so this is a floating-point division: 300000 of 600000
					// bytes sets 0.5.
					p.setValue(toRead/size);
				}
			}
			in.close();
			out.close();
			return downloadedFile;
		}
		catch (MalformedURLException ex) 
		{
			verbose("MalformedURLException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE,
					null, ex); 
		}
		catch (IOException ex) 
		{
			// This overload has no catch of its own for UnknownHostException, so an unknown host
			// lands here and is logged as SEVERE.
			verbose("IOException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, 
					null, ex);
		}
		verbose("Descarga terminada");
		return null;
	}
	
	/**
	 * Writes into the caller's file and disables boton during the download. The file is returned
	 * on success, otherwise null.
	 */
	public static File downloadFile(String url, SimpleFloatProperty p, 
					JFrame frame, JLabel labelMensaje, JButton boton,
					File downloadedFile)
	{
		verbose("iniciando la descarga de " + url);
		toRead = 0;
		// The button is disabled first and re-enabled on every exit: in each catch and after a
		// normal finish.
		if(boton != null)boton.setEnabled(false);
		if(frame != null)frame.setEnabled(false);
		
		verbose("hilo iniciado");
		byte[] buffer = new byte[1024];
		try 
		{
			HttpURLConnection request = (HttpURLConnection) 
					new URL(url).openConnection();
			size = request.getContentLength();
			if(size < 0)
			{
				size = 600000000;
			}
			InputStream in = request.getInputStream();
			// downloadedFile must be non-null. It is dereferenced here, and a NullPointerException
			// is not one of the caught types.
			verbose("Download..." + downloadedFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(downloadedFile);
			int len = in.read(buffer);
			verbose("Len: " + len);
			
			while(len != -1)
			{
				out.write(buffer, 0, len);
				toRead += len;
				len = in.read(buffer);
				if(p != null)
				{
					// A cast percentage; 300000 of 600000000 bytes gives 0.
					int valor = (int)(toRead * 100.0/size);
					// Forces a negative value to be shown as positive.
					if(valor < 0) valor *= -1;
					// The property gets a 0..1 fraction, while the label gets the whole-number
					// percentage held in valor.
					p.setValue(toRead/size);
					Util.verbose("Valor: " + valor);
					if(labelMensaje != null)
						labelMensaje.setText(valor+"% descargado");
				}
			}
			if(labelMensaje != null)
				labelMensaje.setText("Descarga completada"); 
			in.close();
			out.close();
		}
		catch (MalformedURLException ex) 
		{
			verbose("MalformedURLException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE,
					null, ex);
			if(boton != null)boton.setEnabled(true);
			return null;
		}
		catch(UnknownHostException ex)
		{
			verbose("UnknownHostException: " + ex.getMessage());
			if(boton != null)boton.setEnabled(true);
			return null;
		}
		catch (IOException ex) 
		{
			verbose("IOException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, 
					null, ex);
			if(boton != null)boton.setEnabled(true);
			return null;
		}
		// The try has no return, so a finished download falls through to here and returns the
		// caller's file.
		verbose("finalizado");
		if(boton != null)boton.setEnabled(true);
		verbose("Descarga terminada");
		return downloadedFile;
	}         
	
	public static File downloadFile(String url, String nombre, JProgressBar p, JFrame frame){
		verbose("iniciando la descarga de " + url);
		toRead = 0;
		if (frame != null)
			frame.setEnabled(false);
		verbose("hilo iniciado");
		byte[] buffer = new byte[1024];
		try {
			HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
			size = request.getContentLength();

			// Tamaño desconocido: se usa un máximo aproximado para la barra
			if (size < 0) {
				size = 600_000_000;
			}
			if (p != null)
				p.setMaximum(size);
			verbose("Download Size: " + size);
			InputStream in = request.getInputStream();
			File downloadedFile = Tools.getTemporaryFile(null, nombre);
			FileOutputStream out = new FileOutputStream(downloadedFile);

			int len = in.read(buffer);
			verbose("Len: " + len);
			while (len != -1) {
				out.write(buffer, 0, len);
				toRead += len;
				len = in.read(buffer);
				if (p != null)
					p.setValue((int) toRead);
			}
			if (p != null) {
				// Once the download completes, the bar goes back to 0 of 100, so later code can
				// treat it as a percentage bar.
				p.setValue(0);
				p.setMaximum(100);
			}
			in.close();
			out.close();
			return downloadedFile;
		} catch (MalformedURLException ex) {
			verbose("MalformedURLException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnknownHostException ex) {
			verbose("UnknownHostException: " + ex.getMessage());
			// The dialog blocks this thread until dismissed, and null is returned afterwards.
			JOptionPane.showMessageDialog(frame, "Verifica tu conexcion a internet", "Host desconocido", JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (IOException ex) {
			verbose("IOException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
		}
		verbose("Descarga terminada");
		return null;

	}

	public static File downloadFile(String url, String nombre, JProgressBar p, JFrame frame, JLabel label){
		verbose("iniciando la descarga de " + url);
		toRead = 0;
		if (frame != null)
			frame.setEnabled(false);
		verbose("hilo iniciado");
		byte[] buffer = new byte[1024];
		try {
			HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
			size = request.getContentLength();
			verbose("Download Size: " + size);
			// Tamaño desconocido: se usa un máximo aproximado para la barra
			if (size < 0) {
				size = 600_000_000;
			}
			if (p != null)
				p.setMaximum(size);
			InputStream in = request.getInputStream();
			File downloadedFile = Tools.getTemporaryFile(null, nombre);
			verbose("Archivo de descarga: " + downloadedFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(downloadedFile);

			int len = in.read(buffer);
			verbose("Len: " + len);
			while (len != -1) {
				out.write(buffer, 0, len);
				toRead += len;
				len = in.read(buffer);
				if (p != null) {
					// The label and the bar both derive from toRead: 90000 of 600000 bytes shows
					// "15.00 %" and a bar value of 90000.
					if (label != null)
						label.setText("Descargando: " + formatter.format(toRead * 100 / size) + " %");
					p.setValue((int) toRead);
				}
			}
			if (p != null) {
				p.setValue(0);
				p.setMaximum(100);
			}
			in.close();
			out.close();
			return downloadedFile;
		} catch (MalformedURLException ex) {
			verbose("MalformedURLException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			verbose("IOException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
		}
		verbose("Descarga terminada");
		return null;
	}

	/**
	 * This overload combines the bar of the fourth overload with the button and caller-supplied
	 * file of the third.
	 */
	public static File downloadFile(String url, JProgressBar p, JFrame frame, JLabel labelMensaje, JButton boton, File downloadedFile){
		verbose("iniciando la descarga de " + url);
		toRead = 0;
		if (boton != null)
			boton.setEnabled(false);
		if (frame != null)
			frame.setEnabled(false);
		verbose("hilo iniciado");
		byte[] buffer = new byte[1024];
		try {
			HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
			size = request.getContentLength();

			// Tamaño desconocido: se usa un máximo aproximado para la barra
			if (size < 0) {
				size = 600_000_000;
			}
			// As in the other JProgressBar overloads, the bar's maximum is the byte count, so
			// setValue below takes raw bytes.
			if (p != null)
				p.setMaximum(size);
			InputStream in = request.getInputStream();
			verbose("Download..." + downloadedFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(downloadedFile);

			int len = in.read(buffer);
			verbose("Len: " + len);
			while (len != -1) {
				out.write(buffer, 0, len);
				toRead += len;
				len = in.read(buffer);
				if (p != null) {
					// valor exists only for the label: 300000 of 600000 bytes gives 50, shown as
					// "50% descargado".
					int valor = (int) (toRead * 100.0 / size);
					if (valor < 0)
						valor = valor * -1;
					p.setValue((int) toRead);
					// This line goes straight to standard output, so the verbose flag does not
					// silence it.
					System.out.println("Valor: " + valor);
					if (labelMensaje != null)
						labelMensaje.setText(valor + "% descargado");
				}
			}
			// The bar is reset before the label changes to "Descarga completada", so both end in
			// their finished state.
			if (p != null) {
				p.setValue(0);
				p.setMaximum(100);
			}
			if (labelMensaje != null)
				labelMensaje.setText("Descarga completada");
			in.close();
			out.close();

		} catch (MalformedURLException ex) {
			verbose("MalformedURLException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
			if (boton != null)
				boton.setEnabled(true);
			return null;
		} catch (UnknownHostException ex) {
			verbose("UnknownHostException: " + ex.getMessage());
			// The dialog blocks before the button is re-enabled, so the user cannot retry until it
			// is closed.
			JOptionPane.showMessageDialog(frame, "Verifica tu conexcion a internet", "Host desconocido", JOptionPane.ERROR_MESSAGE);
			if (boton != null)
				boton.setEnabled(true);
			return null;
		} catch (IOException ex) {
			verbose("IOException");
			Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
			if (boton != null)
				boton.setEnabled(true);
			return null;
		}
		// Only a normal finish reaches this point. Each catch has already re-enabled the button
		// and returned null.
		verbose("finalizado");
		if (boton != null)
			boton.setEnabled(true);
		verbose("Descarga terminada");
		return downloadedFile;
	}

	/**
	 * Logs only while the public verbose flag is true.
	 */
	private static void verbose(String x)
	{
		// Gated by the public flag, so one assignment silences every overload's progress and error
		// messages.
		if(verbose) Util.verbose(x);
	}
}
