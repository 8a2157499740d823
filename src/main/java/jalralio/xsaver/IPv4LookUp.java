/*
 * Both lookup methods return a new empty list at once, without reading the address or port or
 * touching the progress bar.
 */
package jalralio.xsaver;

import java.util.ArrayList;

import javax.swing.JProgressBar;

public class IPv4LookUp 
{
        public static ArrayList<Integer> lookUpPuertos(String ip, 
                JProgressBar progressBar)
        {
            return new ArrayList<>();
        }

        public static ArrayList<String> lookUp(int puerto, JProgressBar obj)
        {
            return new ArrayList<>();
        }
}
