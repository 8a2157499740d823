/*
 * Rates a database server's health from its error log: it reads the log's lines, scans them for a
 * fixed list of InnoDB and server phrases, and lets the worst match set the rating. analize
 * chooses how to read the log by platform. On Windows it opens the path from Settings.getLogger()
 * directly, and on Mac it asks MacRunner.readProtectedFile for the contents. On other platforms,
 * on a failed read or on user cancel, it returns empty. The result bundles the rating, all log
 * lines and a flag that is true only on the Windows path.
 */
package jalralio.xsaver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Doctor {

    /**
     * A higher value means worse health; max compares these numbers, not declaration order.
     */
    public enum Salud {
        NOT404(0),
        EXCELENTE(1),
        BUENA(2),
        REGULAR(3),
        MALA(4),
        INCOMPLETA(5),
        ARCHIVOS_INCOMPLETOS(6),
        CORRUPTA(7);

        final int value;

        private Salud(int val) {
            value = val;
        }

        int getValue() {
            return value;
        }

        public static Salud max(Salud a, Salud b) {
            return a.getValue() > b.getValue() ? a : b;
        }

        /**
         * Matches the exact constant name; any other text, including null, yields BUENA instead of
         * failing.
         */
        public static Salud of(String v) {
            for (Salud sal : Salud.values()) {
                if (sal.toString().equals(v)) {
                    return sal;
                }
            }
            return Salud.BUENA;
        }
    }
    /**
     * detect refers to entries by index, so inserting or reordering phrases changes which rating
     * each one gives.
     */
    private static final String[] errors = new String[]{
        "InnoDB: Your database may be corrupt or you may have copied the InnoDB",
        "InnoDB: is in the future!", //corrupta
        "InnoDB: Error:",
        "InnoDB: error clustered record for sec rec not found",
        "InnoDB: Starting crash recovery.",
        "This could be because you hit a bug.", // corrupta
        "mysqld died", // corrupta
        "InnoDB: Database page corruption on disk or a failed", // corrupta
        "InnoDB: You may have to recover from a backup.", // corrupta
        "InnoDB: It is possible that the database is now corrupt!", //corrupta
        "Forcing close of thread",
    };

    /**
     * The rating starts at REGULAR and only grows through max, so any match leaves it at REGULAR
     * or CORRUPTA. Matches of errors[0] count as found without raising it. With no match the
     * result is EXCELENTE. For example, a log whose only hit is "mysqld died" gives CORRUPTA, and
     * one whose only hit is "Forcing close of thread" gives REGULAR.
     */
    private static Salud detect(List<String> list) {
        ArrayList<String> encontrados = new ArrayList<>();
        ArrayList<String> errores = new ArrayList<>();
        Salud salud = Salud.REGULAR; // salud por defecto es regular
        for (int i = 0; i < list.size(); i++) {
            for (String error : errors) {
                // A line holding several phrases is recorded once per phrase, so encontrados can
                // list the same line more than once.
                if (list.get(i).contains(error) || list.get(i).startsWith(error) || list.get(i).endsWith(error)) {
                    encontrados.add(list.get(i));
                    errores.add(error);

                    if (!error.equals(errors[0])) { // si el error es distinto a LOS QUE NO SON, continua la evaluacion 
                        if (error.equals(errors[1])) {
                            salud = Salud.max(salud, Salud.CORRUPTA);// si ya tenia mas de lo esperado debe seguir siendo mas de lo esperado
                        } else if (error.equals(errors[2])) {
                            salud = Salud.max(salud, Salud.REGULAR);
                        } else if (error.equals(errors[3])) {
                            salud = Salud.max(salud, Salud.REGULAR);
                        } else if (error.equals(errors[4])) {
                            salud = Salud.max(salud, Salud.REGULAR);
                        } else if (error.equals(errors[5])) {
                            salud = Salud.max(salud, Salud.CORRUPTA);
                        } else if (error.equals(errors[6])) {
                            salud = Salud.max(salud, Salud.CORRUPTA);
                        } else if (error.equals(errors[7])) {
                            salud = Salud.max(salud, Salud.CORRUPTA);
                        } else if (error.equals(errors[8])) {
                            salud = Salud.max(salud, Salud.CORRUPTA);
                        } else if (error.equals(errors[9])) {
                            salud = Salud.max(salud, Salud.CORRUPTA);
                        } else if (error.equals(errors[10])) {
                            salud = Salud.max(salud, Salud.REGULAR);
                        }
                    }
                }
            }
        }
        if (errores.isEmpty()) {
            return Salud.EXCELENTE; // si no hay errores si esta excelente
        }
        // Matched lines are echoed to standard output, shortest first, as a side effect of the
        // check.
        encontrados.stream()
                .sorted(Comparator.comparingInt(String::length))
                .forEach(System.out::println);
        return salud;
    }

    /**
     * A null path makes the File constructor throw NullPointerException, which is logged before
     * returning empty; a missing file also returns empty.
     */
    private static Optional<File> getErr(String path) {
        try {
            File err = new File(path);
            System.out.println("Err: " + err.getAbsolutePath());
            if (err.exists()) {
                return Optional.of(err);
            }
        } catch (Exception ex) {
            Logger.getLogger(Doctor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    public static Optional<MultiWrapper<Salud, List<String>, Boolean>> analize(Settings settings) {
        if (MacRunner.isWindows()) {
            try {
                Optional<File> err = getErr(settings.getLogger());
                if (err.isPresent()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(err.get()))) {
                        List<String> list = reader.lines().collect(Collectors.toList());
                        return Optional.of(new MultiWrapper<>(detect(list), list, true));
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(Doctor.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (MacRunner.isMac()) {
            Optional<ExecutionResult> protectedFile = MacRunner.readProtectedFile(settings.getLogger(), true);
            if (protectedFile.isPresent()) {
                ExecutionResult execution = protectedFile.get();
                // Checked before splitting, so a cancelled privileged read reports nothing instead
                // of a rating.
                if (MacRunner.isUserCanceled(execution)) {
                    return Optional.empty();
                }
                // Empty output still splits into one empty line, which matches no phrase and so
                // rates EXCELENTE.
                List<String> list = Arrays.asList(execution.getOutput().split("\n"));
                return Optional.of(new MultiWrapper<>(detect(list), list, false));
            }
        }
        return Optional.empty();
    }
}
