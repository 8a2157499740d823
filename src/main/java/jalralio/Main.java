/*
 * Manual run that restores a fixed backup file into the database "rest" on a local MySQL server at
 * port 3305, printing every progress change.
 */
package jalralio;

import java.io.File;

import javafx.beans.property.SimpleFloatProperty;

import jalralio.xsaver.JalralioXSaver;

public class Main {
    public static void main(String[] args) {
        JalralioXSaver saver=new JalralioXSaver();
        saver.setVerbose(true);
        SimpleFloatProperty progress=new SimpleFloatProperty();
        progress.addListener((obsv,oldValue,newVal)->{
            System.out.println("Progress: "+newVal);
        });
        File respaldo=new File("\\\\Mac\\Home\\Documents\\respaldo_rest-180602__1527964705347_NA.sr");
        if(!respaldo.exists()){
            System.out.println("No existe el archivo de respaldo");
            System.exit(0);
            return;
        }
        saver.iniciar("127.0.0.1",3305, "root", "PASSWORD_PLACEHOLDER", null, null);
        
        // restore runs on a new thread; main returns right after starting it, and the JVM stays
        // alive until that non-daemon thread finishes.
        new Thread(()->{      
            saver.restore("rest",respaldo,progress,null, null);
        }).start();
        
    }
    
}
