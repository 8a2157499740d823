/*
 * Lists Windows services by running the sc tool and parsing its text output into Service rows,
 * each holding a name, a state word and an executable path read from the registry. getServices
 * runs one sc query, turns each name line into the start of a new record and each state line into
 * a comma-appended field, then splits the records back out. Each Service constructor at once runs
 * a reg query to fill its image property, and stop, start and delete each run one sc command. On
 * any system but Windows no process is started and the list is empty.
 */
package jalralio.xsaver;

import com.sun.javafx.PlatformUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;

public class ServiceFetcher {
         
    /**
     * Prints every service; the getImage call here runs the registry lookup again after the
     * constructor's, before toString shows the image.
     */
    public static void main(String[] args) {
        List<Service> servs = getServices();
        servs.stream().map((r) -> {
            r.getImage();
            return r;
        }).forEach(System.out::println);
    }
    
    public static List<Service> getServices() {
        // Non-Windows systems get an empty list rather than null, so callers can iterate without a
        // check.
        if(!PlatformUtil.isWindows()) return new ArrayList<>();         
        try {
            Process sc_query = Runtime.getRuntime().exec("sc query state= all");
            InputStream in = sc_query.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF8");            
            BufferedReader buffer = new BufferedReader(reader);
            // State lines are matched after trimming, so indented lines still match, while name
            // lines must start at the first column.
            String result = buffer.lines()
                                  .filter((r) -> r.startsWith("NOMBRE_DE") ||
                                                 r.trim().startsWith("ESTADO") ||
                                                 r.trim().startsWith("STATE") || 
                                                 r.startsWith("NOMBRE_S") || r.startsWith("STATUS")
                                                 || r.startsWith("NAME") || r.startsWith("SERVICE"))
                                  .map((s) -> {
                                      // Example: "SERVICE_NAME: Xyz" splits at the first colon
                                      // into " Xyz", loses its leading space and becomes "\nXyz",
                                      // opening a new record.
                                      if(s.startsWith("NOMBRE") || s.startsWith("NAME") || s.startsWith("SERVICE")) {
                                          String x = s.split(":")[1];
                                          return "\n"+x.substring(1,x.length());
                                      } else {
                                          // Example: a state value " 4  RUNNING" drops its first
                                          // four characters to "RUNNING" and is appended as
                                          // ",RUNNING", so the record reads "Xyz,RUNNING".
                                          String x = s.split(":")[1];
                                          return ","+x.substring(4,x.length());
                                      }
                                  }).collect(Collectors.joining());
            buffer.close();
            // The joined text starts with "\n", so the first piece is empty; it and any name with
            // no state have fewer than two parts and are dropped as null.
            return Arrays.stream(result.split("\n")).map((r) -> {
                String[] split = r.split(",");
                if(split.length < 2) return null;
                return new Service(split[0], split[1]);
            }).filter(Objects::nonNull).collect(Collectors.toList());
        } catch (IOException ex) {
            ex.printStackTrace();
        }        
        return new ArrayList<>();
    }
    
    /**
     * Keeps a service as three JavaFX string properties, so anything observing serviceProperty,
     * statusProperty or imageProperty sees changes made through the setters.
     */
    public static class Service {
        private final SimpleStringProperty service;
        private final SimpleStringProperty status;
        private SimpleStringProperty image;

        /**
         * Private, so only ServiceFetcher builds instances; each construction blocks until the
         * registry query process has finished.
         */
        private Service(String service, String status) {
            this.service = new SimpleStringProperty(service);
            this.status = new SimpleStringProperty(status);
            image = new SimpleStringProperty("");
            getImage();
        }

        public String getService() {
            return service.get();
        }
        
        public SimpleStringProperty serviceProperty() {
            return service;
        }

        public void setService(String service) {
            this.service.set(service);
        }

        public String getStatus() {
            return status.get();
        }
        
        public SimpleStringProperty statusProperty() {
            return status;
        }
        
        public void setStatus(String status) {
            this.status.set(status);
        }
        
        public SimpleStringProperty imageProperty() {
            return image;
        }
        
        public void setImage(String image) {
            this.image.set(image);
        }
        
        /**
         * True only when sc exits with code 0; the status property is not refreshed after the
         * command.
         */
        public boolean stop() {
            return execute("sc stop "+service.get());
        }
        
        public boolean start() {
            return execute("sc start "+service.get());
        }
        
        /**
         * The result of stop is ignored, so the delete command runs whether or not the service
         * stopped.
         */
        public boolean delete() {
            stop();
            return execute("sc delete "+service.get());
        }
        
        /**
         * Waits for the process before reading its output, then treats only exit code 0 as
         * success.
         */
        private boolean execute(String command) {
            try {
                Process process = Runtime.getRuntime().exec(command);
                int wait = process.waitFor();
                InputStreamReader reader = new InputStreamReader(process.getInputStream(), "UTF8");
                BufferedReader buffer = new BufferedReader(reader);
                String salida = buffer.lines().collect(Collectors.joining());
                buffer.close();
                System.out.println(salida+" > "+wait);
                return wait==0;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // Any failure, including interruption while waiting, is printed and reported as false.
            return false;
        }

            
        /**
         * Reads the ImagePath value from this service's key under HKLM Services; the output lines
         * are joined with no separator, so the value runs to the end of the joined text.
         */
        private void getImage() {
            try {
                String cmd = "reg query \"HKLM\\System\\CurrentControlSet\\Services\\"+service.get()+"\" /v \"ImagePath\"";
                Process process = Runtime.getRuntime().exec(cmd);
                process.waitFor();
                InputStream in = process.getInputStream();
                InputStreamReader reader = new InputStreamReader(in, "UTF8");            
                BufferedReader buffer = new BufferedReader(reader);
                String salida = buffer.lines().collect(Collectors.joining());
                buffer.close();
                // Empty output leaves the empty string set by the constructor.
                if(salida.isEmpty()) return;
                // The type label (REG_EXPAND_SZ or REG_SZ) is followed by four spaces.
                int tipo = salida.indexOf("REG_EXPAND_SZ") >= 0 ? salida.indexOf("REG_EXPAND_SZ")+17 : salida.indexOf("REG_SZ")+10;
                // The offsets are label length plus four: 13+4=17 for REG_EXPAND_SZ and 6+4=10 for
                // REG_SZ, so the substring starts at the value itself.
                image.set(salida.substring(tipo,salida.length()));
            } catch (Exception e) {
                // Any exception leaves image as it was.
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "Service{" +
                    "service='" + service.get() + '\'' +
                    ", status='" + status.get() + '\'' +
                    ", image='" + image.get() + '\'' +
                    '}';
        }
    }
}
