/*
 * Formats a millisecond duration as text, in seconds, minutes or hours form by size.
 */
package jalralio.xsaver;

import java.text.DecimalFormat;

public class TimeUtil {
    private static final DecimalFormat TIMEFORMAT = new DecimalFormat("00");

    public static String getTime(Long milis) {
        long seconds = (milis / 1000);
        long hor = (seconds / 3600);
        long min = ((seconds - (3600 * hor)) / 60);
        long seg = (seconds - ((hor * 3600) + (min * 60)));
        // Examples: 45000 gives "45 Segundos", 125000 gives "2:5 Minutos" with no padding, 3725000
        // gives "01:02:05".
        if (hor == 0 && min > 0) {
            return min + ":" + seg + " Minutos";
        } else {
            if (hor == 0 && min == 0) {
                return (milis / 1000) + " Segundos";
            } else {
                return TIMEFORMAT.format(hor) + ":" + TIMEFORMAT.format(min) + ":" + TIMEFORMAT.format(seg);
            }
        }
    }
}
