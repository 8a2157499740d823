/*
 * Walks a SQL dump one character at a time, matching the literal prefix INSERT INTO followed by a
 * backtick one character per nested test, then reads the table name, skips the next word and
 * splits the parenthesised tuples into strings. The nested loops all share one reader and one
 * variable for the last character read, so each loop starts where the previous one stopped. After
 * end of file the tuples still in the list are printed once, and read failures are logged rather
 * than thrown.
 */
package jalralio.xsaver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans a SQL dump for INSERT INTO `table` statements and collects row tuples; it always returns
 * an empty map and only prints what it collected.
 */
public class DuplicateKeySeeker {

    /**
     * Success, a missing file and an IO failure all return the same empty map, so a caller cannot
     * tell from the result whether the file was read at all.
     */
    public static HashMap<String, String[]> searchDuplicatePrimaryKeys(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // x holds the last character read, or -1 at end of file; when an inner loop ends on
            // -1, the outer while reads -1 again and stops.
            int x;
            ArrayList<String> valores = new ArrayList<>();
            // read returns -1 at EOF.
            while ((x = reader.read()) != -1) {
                if (x == 73) { //I

                    if (reader.read() == 78) {//N
                        if (reader.read() == 83) {//S
                            if (reader.read() == 69) {//E
                                if (reader.read() == 82) {//R
                                    if (reader.read() == 84) {//T
                                        if (reader.read() == 32) {//espacio

                                            if (reader.read() == 73) {//I
                                                if (reader.read() == 78) {//N
                                                    if (reader.read() == 84) {//T
                                                        if (reader.read() == 79) {//O
                                                            if (reader.read() == 32) {//espacio
                                                                if (reader.read() == 96) {//`
                                                                    // The name collects every character up to the
                                                                    // closing backtick, so a name containing no backtick
                                                                    // is taken whole.
                                                                    String nombreTabla = "";
                                                                    // valores is cleared per statement, so only the last
                                                                    // INSERT's tuples are printed.
                                                                    valores.clear();
                                                                    // Stops at the closing backtick or at the end of the file.
                                                                    while ((x = reader.read()) != 96 && x != -1) {
                                                                        if (x == 96) {
                                                                            break;
                                                                        }
                                                                        nombreTabla += ((char) x);
                                                                    }
                                                                    Util.verbose("Leyendo tabla: " + nombreTabla);
                                                                    // Skips the space after the table name.
                                                                    reader.read();

                                                                    // Skips the word VALUES up to the next space.
                                                                    while ((x = reader.read()) > 0) {
                                                                        if (x == 32) {
                                                                            Util.verbose("VALUES omitido");
                                                                            break;
                                                                        }
                                                                    }
                                                                    // cache gathers the characters of the current tuple
                                                                    // and is stored in valores and reset only when a ')'
                                                                    // is followed by a ','.
                                                                    String cache = "";
                                                                    // Loops of the form read() > 0 stop at end of file
                                                                    // (-1) and also at a character with code 0.
                                                                    while ((x = reader.read()) > 0) {
                                                                        // Character 40 opens a tuple. For "(1,2),(3" the
                                                                        // inner loop copies 1, the inner comma and 2 into
                                                                        // cache, stores "1,2" when it meets ')' then ',',
                                                                        // and the outer loop then reads the next 40.
                                                                        if (x == 40) {
                                                                            while ((x = reader.read()) > 0) {
                                                                                // The second read consumes the character after ')';
                                                                                // when it is not ',', the ')' is re-added to cache
                                                                                // before it.
                                                                                boolean cierre = x == 41;
                                                                                if (cierre && (x = reader.read()) == 44) {
                                                                                    valores.add(cache);
                                                                                    cache = "";
                                                                                    break;
                                                                                }
                                                                                // Character 59 or end of file stops the tuple copy
                                                                                // and leaves cache unchanged; the outer loop then
                                                                                // reads on from there.
                                                                                if (x == 59 || x <= 0) {
                                                                                    break;
                                                                                }
                                                                                // Here x already holds the character after ')', so
                                                                                // the ')' is written before it to keep the tuple
                                                                                // text in order, as in "f(2)x".
                                                                                if (cierre) {
                                                                                    cache += ')';
                                                                                }
                                                                                cache += ((char) x);
                                                                            }
                                                                        } else {
                                                                            // Outside a tuple, a ')' decides by the character
                                                                            // that follows: 59 ends the statement, 44 stores
                                                                            // cache, and any other character is read and
                                                                            // dropped.
                                                                            if (x == 41) {
                                                                                x = reader.read();
                                                                                if (x == 59) {
                                                                                    break;
                                                                                }
                                                                                if (x == 44) {
                                                                                    valores.add(cache);
                                                                                    cache = "";
                                                                                }
                                                                            } else {
                                                                                // Any other character outside a tuple, such as a
                                                                                // line break between tuples, ends the value scan,
                                                                                // and control returns to the outer search for the
                                                                                // next INSERT.
                                                                                Util.verbose("Se salio del ciclo");
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                    

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Printing happens once, after the outer loop has reached end of file.
            Util.verbose("Archivo SQL leido, procesando valores repetidos.");
            valores.stream().forEach(System.out::println);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DuplicateKeySeeker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DuplicateKeySeeker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new HashMap<>();
    }
}
