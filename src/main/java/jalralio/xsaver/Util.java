/*
 * Static helpers with no shared state. They cover console logging, detecting the operating system
 * from os.name, and formatting byte counts. They also provide a reversible rotation of letters and
 * digits, and two adapters that link a Swing JProgressBar and a JavaFX SimpleFloatProperty, each
 * in one direction.
 */
package jalralio.xsaver;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JProgressBar;

/**
 * Shared helpers: the log, the system, sizes, the text transform of the report and the bridges
 * between the two progress types.
 */
public class Util {

    public static void verbose(String texto) {
        System.out.println(texto);
    }

    public static Enumerator.SistemaOperativo getSystem() {
        // Matching is by lower-cased prefix, so "Windows 10" gives WINDOWS and "Mac OS X" gives
        // MAC. Anything else, such as "SunOS", gives UNKNOW.
        String so = System.getProperty("os.name").toLowerCase();
        if (so.startsWith("windows")) {
            return Enumerator.SistemaOperativo.WINDOWS;
        } else if (so.startsWith("linux")) {
            return Enumerator.SistemaOperativo.LINUX;
        } else if (so.startsWith("mac")) {
            return Enumerator.SistemaOperativo.MAC;
        }
        return Enumerator.SistemaOperativo.UNKNOW;
    }

    /**
     * For example 1536 bytes give "1.5 KiB" (si false) or "1.5 kB" (si true).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unidad = si ? 1000 : 1024;
        if (bytes < unidad) {
            return bytes + " B";
        }
        // exp is the largest power of the unit that does not exceed bytes: 2500000 with si gives
        // exp 2, prefix 'M' and "2.5 MB". A long never reaches exp 7, so six prefixes are enough.
        int exp = (int) (Math.log(bytes) / Math.log(unidad));
        String prefijo = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unidad, exp), prefijo);
    }

    /**
     * Rotates letters by 13 and digits by 5; desencriptar undoes it.
     */
    public static String encriptar(String texto) {
        StringBuilder builder = new StringBuilder();
        for (char c : texto.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                // Since 13 + 13 = 26 and 5 + 5 = 10, applying the transform twice restores the
                // text, which is why desencriptar just calls it. For example, 'a' becomes 'n' and
                // '7' becomes '2'. Other characters, accented letters included, pass through
                // unchanged.
                c = (char) ('a' + (c - 'a' + 13) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + 13) % 26);
            } else if (c >= '0' && c <= '9') {
                c = (char) ('0' + (c - '0' + 5) % 10);
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public static String desencriptar(String texto) {
        return encriptar(texto);
    }

    /**
     * A bar whose value changes are copied into the property.
     */
    public static JProgressBar barra(SimpleFloatProperty propiedad) {
        if (propiedad == null) {
            return null;
        }
        JProgressBar barra = new JProgressBar();
        // The link runs only from bar to property; setting the property later does not move the
        // bar.
        barra.addChangeListener(e -> propiedad.setValue(barra.getValue()));
        return barra;
    }

    /**
     * A property whose value changes are copied into the bar.
     */
    public static SimpleFloatProperty propiedad(JProgressBar barra) {
        if (barra == null) {
            return null;
        }
        SimpleFloatProperty propiedad = new SimpleFloatProperty();
        // intValue truncates, so 42.9 shows as 42. The listener runs on whichever thread sets the
        // property.
        propiedad.addListener((obs, anterior, nuevo) -> barra.setValue(nuevo.intValue()));
        return propiedad;
    }
}
