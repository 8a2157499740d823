/*
 * Runs bash scripts with macOS administrator privileges and captures what they print.
 * readProtectedFile and execute write a temporary script, make it executable and pass it to
 * executeShellScript. That method writes a second temporary script that asks osascript to run the
 * first with an administrator prompt, starts it, and packs the text read back and an exit code
 * into an ExecutionResult. I/O errors and interrupts are logged and become an empty Optional, and
 * a host whose OS name does not start with Mac runs nothing.
 */
package jalralio.xsaver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacRunner {
    private static final String OS = System.getProperty("os.name");

    /**
     * True when the captured output contains "User canceled", the text osascript prints when the
     * administrator prompt is dismissed.
     */
    public static boolean isUserCanceled(ExecutionResult er) {
        return er.getOutput().contains("User canceled");
    }

    /**
     * Writes a script that prints the lines of the file at path. It runs with elevation.
     */
    public static Optional<ExecutionResult> readProtectedFile(String path, boolean waitFor) {
        try {
            File executor = File.createTempFile("Executor", ".sh");
            try (PrintWriter writer = new PrintWriter(executor, "UTF-8")) {
                writer.println("#!/bin/bash");
                writer.println();
                // The path goes through shellQuote so spaces or shell characters in it stay one
                // literal word.
                writer.println("value=" + shellQuote(path));
                writer.println("while read line; do ");
                writer.println("    echo $line   ");
                writer.println("done < \"$value\"");
                writer.println();
                writer.println("exit;");
            }

            // The elevator runs this script by its path, so it must be executable; deleteOnExit
            // removes it only when the JVM exits.
            executor.setExecutable(true);
            executor.deleteOnExit();
            return executeShellScript(executor, waitFor);
        } catch (IOException ex) {
            Logger.getLogger(MacRunner.class.getName()).log(Level.SEVERE, null, ex);
        }

        return Optional.empty();
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen), so it's becomes 'it'\''s'.
     */
    static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Writes param verbatim as the script body, so it may hold several lines of commands.
     */
    public static Optional<ExecutionResult> execute(String param, boolean waitFor) {
        try {
            File executor = File.createTempFile("Executor", ".sh");
            try (PrintWriter writer = new PrintWriter(executor, "UTF-8")) {
                writer.println("#!/bin/bash");
                writer.println();
                writer.println(param);
            }

            executor.setExecutable(true);
            executor.deleteOnExit();
            return executeShellScript(executor, waitFor);
        } catch (IOException ex) {
            Logger.getLogger(MacRunner.class.getName()).log(Level.SEVERE, null, ex);
        }

        return Optional.empty();
    }

    public static Optional<ExecutionResult> executeShellScript(File executor, boolean waitFor) {
        try {
            if (!isMac()) {
                return Optional.empty();
            }

            // A missing script raises FileNotFoundException, which the handler below logs and
            // turns into an empty result; a name not ending in .sh throws
            // IllegalArgumentException, which is not caught here and reaches the caller.
            if (!executor.exists()) {
                throw new FileNotFoundException("No se encontro el script.");
            }

            if (!executor.getName().endsWith(".sh")) {
                throw new IllegalArgumentException("El tipo de archivo es incorrecto.");
            }

            File elevator = File.createTempFile("Elevator", ".sh");
            elevator.deleteOnExit();
            // The elevator's own arguments reach the script through $*, and the exec call below
            // passes none; sed '$d' deletes the last line osascript prints.
            String cmd = "osascript -e " + "\"do shell script \\\"" + executor.getPath() + " $*\\\" with administrator privileges without altering line endings\" | sed '$d'";

            try (PrintWriter writer = new PrintWriter(elevator, "UTF-8")) {
                writer.println("#!/bin/bash");
                writer.println();
                writer.println(cmd);
                writer.println();
                writer.println("exit;");
            }

            elevator.setExecutable(true);
            Process p = Runtime.getRuntime().exec(elevator.getPath());

            // Output is read while the process is still running. If waitFor is false the exit code
            // stays 0 and stdout is read only when bytes are already waiting, otherwise stderr is
            // read; if it is true stdout is read, then stderr when stdout had nothing, then the exit.
            int wait = 0;
            InputStream out = (waitFor || p.getInputStream().available() > 0) ? p.getInputStream() : p.getErrorStream();
            StringBuilder builder = new StringBuilder();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(out));
            String line;
            // readLine blocks until the process closes the chosen stream.
            while ((line = buffer.readLine()) != null) {
                builder.append(line).append("\n");
            }
            buffer.close();
            if (waitFor) {
                if (builder.length() == 0) {
                    // Error text is kept only when stdout gave nothing; waitFor then supplies the
                    // real exit code.
                    new BufferedReader(new InputStreamReader(p.getErrorStream())).lines().forEach(l -> builder.append(l).append("\n"));
                }
                wait = p.waitFor();
            }
            return Optional.of(new ExecutionResult(builder.toString(), wait));
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(MacRunner.class.getName()).log(Level.SEVERE, null, ex);
            // Restores the interrupt flag so callers can still see it.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return Optional.empty();
    }

    public static boolean isMac() {
        return OS.startsWith("Mac");
    }

    public static boolean isWindows() {
        return OS.startsWith("Windows");
    }

    public static boolean isLinux() {
        return OS.startsWith("Linux");
    }
}
