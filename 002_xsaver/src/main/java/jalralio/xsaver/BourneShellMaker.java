package jalralio.xsaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BourneShellMaker {
	
	public static File createShell(String mysql,String db,String host,int puerto,String user,String password,File origen){
		try {
			File sh = Tools.getTemporaryFile(null,"Temp-"+db+".sh");
			System.out.println("shell: "+sh.getAbsolutePath());
			try (BufferedWriter buffer = new BufferedWriter(new FileWriter(sh))) {
				buffer.write( mysql+ " " +quote(db)  + " -h " + quote(host) +" -P " + puerto+ " --user="+quote(user)+" --password="+quote(password)+" < "+quote(origen.getAbsolutePath()));
			}
			sh.setExecutable(true);
			return sh;
		} catch (IOException ex) {
			Logger.getLogger(BourneShellMaker.class.getName()).log(Level.SEVERE, null, ex);
		}

		return null;
	}
        
        public static File createShell(String mysql,String db,String host,int puerto,String user,File origen){
		try {
			File sh = Tools.getTemporaryFile(null,"Temp-"+db+".sh");
			System.out.println("shell: "+sh.getAbsolutePath());
			try (BufferedWriter buffer = new BufferedWriter(new FileWriter(sh))) {
				buffer.write( mysql+ " " +quote(db)  + " -h " + quote(host) +" -P " + puerto+ " --user="+quote(user)+" < "+quote(origen.getAbsolutePath()));
			}
			sh.setExecutable(true);
			return sh;
		} catch (IOException ex) {
			Logger.getLogger(BourneShellMaker.class.getName()).log(Level.SEVERE, null, ex);
		}

		return null;
	}

	private static String quote(String value){
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

}
