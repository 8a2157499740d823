/*
 * Runs a background thread that moves a progress bar from 0 to 99 in steps every half second,
 * wrapping back to 0, until shutdown is called or the thread is interrupted, and then resets the
 * bar to 0.
 */
package jalralio.xsaver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

public class FakeProgress extends Thread {

    /**
     * Inverted flag: true means keep looping, and shutdown sets it false.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(true);
    private JProgressBar progress;

    public FakeProgress(JProgressBar progress) {
        this.progress = progress;
    }

    public void shutdown() {
        this.shutdown.set(false);
    }

    @Override
    public void run() {
        int contador = 0;
        int tiempoTranscurrido = 0;
        if(progress!=null)
        progress.setMaximum(100);
        System.out.println("Faker: iniciando trabajo.");
        while (shutdown.get()) {
            try {
                // Sleeping before each update means the first value appears after 500 ms, and a
                // stop request takes effect within one sleep.
                Thread.sleep(500);
                if(progress!=null)
                progress.setValue(contador);
                contador++;
                tiempoTranscurrido++;
                // The wrap makes the bar cycle through 0..99 forever, one full pass every 50
                // seconds.
                if (contador == 100) {
                    contador = 0;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(FakeProgress.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println("Faker: hilo interrumpido, saliendo...");
                break;
            }
        }
        if(progress!=null)
        progress.setValue(0);
        System.out.println("Faker: trabajo terminado.");
    }

}
