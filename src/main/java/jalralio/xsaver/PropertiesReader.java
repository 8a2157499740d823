/*
 * Reads JDBC connection details from a properties file. The whole file is loaded into memory, then
 * lines starting with the user, password or url keys are picked out, and the url is split into
 * host, port and database. It returns a Conexion holding these values, or null when the file
 * cannot be opened or read.
 */
package jalralio.xsaver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesReader {

    public static Conexion getConexion(File origen){
        BufferedReader reader=null;
        try {

            // These defaults, port 3306 and empty strings, reach the result for any key that is
            // absent, and for every key when the file has fewer than two lines.
            String host="",usuario="",password="",db="";
            int puerto =3306;
            String line;
            ArrayList<String> lines=new ArrayList<>();
            reader = new BufferedReader(new FileReader(origen));
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            if (lines.size()>1) {
                // A key that appears more than once keeps its last value; only the text after the
                // key is trimmed.
                for(String l:lines){
                    if(l.startsWith("javax.persistence.jdbc.user=")){
                        usuario=l.substring("javax.persistence.jdbc.user=".length(),l.length()).trim();
                    }else if(l.startsWith("javax.persistence.jdbc.password=")){
                        password=l.substring("javax.persistence.jdbc.password=".length(),l.length()).trim();
                    }else if(l.startsWith("javax.persistence.jdbc.url=")){
                        // URL con la direccion del servidor escrita entre parentesis
                        if(isNewProperty(l)){
                            String x =l.substring(l.indexOf(")"));
                            x=x.substring(0,x.lastIndexOf(")"));
                            x=x.substring(x.indexOf("("),x.length());
                            x=x.substring(x.indexOf("("),x.length());
                            x=x.substring(x.indexOf("=")+1,x.length());
                            host=x.substring(0, x.indexOf(")"));
                            // Database is everything after the last slash, and port is the text
                            // between the last "=" and the last ")", giving "db" and 3307.
                            db=l.substring(l.lastIndexOf("/")+1);
                            puerto=Integer.valueOf(l.substring(l.lastIndexOf("=")+1,l.lastIndexOf(")")));
                        }else{
                            String x=l.substring(l.indexOf("/")+1);
                            String []data=x.split(":");
                            host=data[0].substring(1);
                            String split[]=data[1].split("/");
                            db=split[1];
                            // A port that is not a number throws NumberFormatException, which
                            // neither catch handles, so it reaches the caller.
                            puerto=Integer.valueOf(split[0]);
                        }
                    }
                }
            }

            return new Conexion(host, puerto, usuario, password, db);
           
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PropertiesReader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PropertiesReader.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            try {
                if (reader!=null) {
                    reader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PropertiesReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }
    
    /**
     * True when the line holds either parenthesis anywhere, which selects the address=(...) form
     * of the url.
     */
    private static boolean isNewProperty(String line){
        char[]c=line.toCharArray();
        for(char d:c){
            if(d=='('||d==')'){
                return true;
            }
        }
        return false;
    }

    public static class Conexion {

        String host;
        int puerto;
        String usuario;
        String password;
        String db;

        public Conexion(String host, int puerto, String usuario, String password, String db) {
            this.host = host;
            this.puerto = puerto;
            this.usuario = usuario;
            this.password = password;
            this.db = db;
        }

        public String getDb() {
            return db;
        }

        public String getHost() {
            return host;
        }

        public String getPassword() {
            return password;
        }

        public int getPuerto() {
            return puerto;
        }

        public String getUsuario() {
            return usuario;
        }

        @Override
        public String toString() {
            return "Conexion{" + "host=" + host + ", puerto=" + puerto + ", usuario=" + usuario + ", password=" + password + ", db=" + db + '}';
        }

    }
    
}
