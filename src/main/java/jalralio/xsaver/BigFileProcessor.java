/*
 * Rewrites a MySQL dump so that its database statements point at a chosen schema name, and appends
 * a regex_replace stored function to it. renameNeeded reads the dump as text lines and reports
 * whether a USE statement naming the target comes before the first DROP TABLE IF EXISTS. The two
 * normalize overloads read the dump one byte at a time into a new temporary file. They replace
 * CREATE DATABASE and USE statements and, when neither has been met, place a header before the
 * first "-- Table structure" comment. They differ in how they report progress: one sets a fraction
 * on a JavaFX float property, the other sets a byte count on a Swing progress bar. The class has
 * no fields, so nothing carries over between calls.
 */
package jalralio.xsaver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleFloatProperty;

import javax.swing.JProgressBar;

/**
 * Holds only static methods and declares no fields. Each call therefore depends only on its
 * arguments, the files it opens and the system line separator, and two calls on different files do
 * not affect each other.
 */
public class BigFileProcessor {

    /**
     * Writes each char as one byte through write(int), keeping only the low 8 bits, so characters
     * above 0xFF are written wrongly. On the first IOException it logs and stops, leaving a
     * partial write and raising nothing to the caller.
     */
    public static void write(BufferedOutputStream stream, char[] chars) {
        // Characters are written in array order. An empty array writes nothing. A null array
        // throws NullPointerException when chars.length is read, before any byte is written.
        for (int i = 0; i < chars.length; i++) {
            try {
                // The byte goes into the BufferedOutputStream's buffer and may not reach the file
                // until the stream is flushed or closed. Both normalize overloads close the writer
                // at the end of their success path.
                stream.write(chars[i]);
            } catch (IOException ex) {
                // The log record has no message text of its own. The exception supplies the cause
                // and the stack trace.
                Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
                break;
            }
        }
    }

    /**
     * Convenience overload. A null string throws NullPointerException from toCharArray.
     */
    public static void write(BufferedOutputStream stream, String string) {
        // toCharArray produces the array that the loop overload walks. For the same text, both
        // overloads write exactly the same bytes, which is why normalize mixes the two forms
        // freely.
        write(stream, string.toCharArray());
    }

    /**
     * Scans the dump line by line and decides whether it must be rewritten to target nombre. It
     * returns false only when a "USE `name`" line naming nombre comes before the first "DROP TABLE
     * IF EXISTS". Reaching a DROP TABLE first, reaching end of file, or failing to open or read
     * the file all return true.
     */
    public static boolean renameNeeded(File sql, String nombre) {

        // The reader is declared outside the try so that the close after the catch blocks can
        // still reach it. It stays null when the FileInputStream constructor throws.
        BufferedReader reader = null;
        try {
            // No charset is passed, so the platform default charset decodes the file before the
            // keyword and backquote tests below are applied.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sql)));
            String line;
            // readLine strips the line terminator and returns null at end of file. That ends the
            // loop without either early return being taken.
            while ((line = reader.readLine()) != null) {
                // startsWith is case-sensitive and needs no space after USE. The index test
                // requires two separate backquotes. With none, both calls return -1. With exactly
                // one, both return the same index. In either case the comparison is false and the
                // line is skipped.
                if (line.startsWith("USE") && line.indexOf('`') < line.lastIndexOf('`')) {
                    // The name is taken between the first and last backquote on the line. A USE
                    // line without a pair of backquotes is passed over.
                    String name = line.substring(line.indexOf('`') + 1, line.lastIndexOf('`'));
                    // Every USE line with a backquoted pair is reported through Util.verbose,
                    // whether or not its name matches nombre.
                    Util.verbose("Name: `" + name + "`");
                    // The comparison is exact and case-sensitive. For the line "USE `shop`;" and
                    // nombre "shop", the method returns false. For nombre "Shop", the scan moves
                    // on to the next line.
                    if (name.equals(nombre)) {
                        // The early return skips the close that follows the catch blocks, so the
                        // reader is closed here before leaving.
                        reader.close();
                        return false;
                    }
                } else if (line.startsWith("DROP TABLE IF EXISTS")) {
                    // Only the part of the dump before the first table drop is searched. Once that
                    // line is seen, any later USE line is never examined and the answer is true.
                    reader.close();
                    return true;
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing or unopenable file is logged and leaves reader null. The close below is
            // then skipped and the method returns true.
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            // A read failure is logged here. The method then still tries to close the reader and
            // returns true, the same as when no match was found.
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The reader is also reached here after the loop ends normally. Closing it again after the
        // early-return paths is not needed, because those paths already closed it.
        if (reader != null) {
            try {
                // This point is reached after the loop hits end of file or after an IOException is
                // caught, and it releases the file handle in both cases.
                reader.close();
            } catch (IOException ex) {
                Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Example: a dump whose only USE line names `other` reaches its first DROP TABLE IF
        // EXISTS, or the end of the file, and so gets true.
        return true;
    }

    /**
     * Copies the dump into a temporary file, pointing its CREATE DATABASE and USE
     * statements at db, and appends the regex_replace function.
     */
    public static File normalize(File sql, SimpleFloatProperty progress, final String db) {
        // The platform line separator is placed only between pieces of SQL that this method
        // generates. Bytes copied from the dump keep whatever line endings the dump already had.
        String lineSeparator = System.getProperty("line.separator");
        // Status messages in this overload go through Util.verbose, whereas the JProgressBar
        // overload prints them with System.out.
        Util.verbose("Iniciando.");

        if (sql == null) {
            Util.verbose("SQL es null!");
            // On this path no temporary file is created and no stream is opened, so there is
            // nothing to clean up.
            return null;
        }
        try {
            // The timestamp in the name keeps repeated runs on the same dump from using the same
            // temporary file.
            File normalized = Tools.getTemporaryFile(null, sql.getName() + System.currentTimeMillis() + ".sql");
            // Buffering matters here because every read call below fetches a single byte. The
            // BufferedInputStream serves those bytes from memory instead of going to the file on
            // each call.
            BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(sql));
            // FileOutputStream creates the temporary file, or truncates it if it already exists,
            // before any byte of the dump is copied into it.
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(normalized));
            // contador is a long, so it is not bounded by int range on very large dumps. It grows
            // in the default branch, by fixed amounts for matched keywords, and by one per byte of
            // a skipped statement, and it feeds every progress value.
            long contador = 0;
            // chr is an int so that read's end-of-stream value, -1, stays distinct from the byte
            // 0xFF, which read returns as 255.
            int chr;
            // normalizer starts false and is only ever set to true, never reset, during a run.
            // Once it is true, no further header is injected before "-- Table structure" comments.
            boolean normalizer = false;

            // Each pass reads one byte and copies it to the output, unless the byte starts one of
            // three patterns: "-- Table structure", "CREATE DATABASE" or "USE `". Reading stops at
            // end of stream (-1); a zero byte is copied like any other.
            while ((chr = buffer.read()) != -1) {
                // The switch looks only at the first byte of a possible keyword, and matching is
                // case-sensitive. A lowercase "create database" or "use `x`" therefore goes
                // through the default branch unchanged.
                switch (chr) {
                    case '-':
                        // The nested reads below match "-- Table structure" one byte at a time.
                        // Every else branch replays the bytes matched so far plus the byte that
                        // failed, so text that only partly matches passes through byte for byte.
                        // Bytes read inside these branches do not advance contador, so progress
                        // falls behind on files full of "-" characters.
                        if ((chr = buffer.read()) == '-') {
                            // Each test reads the next byte into chr before comparing it. When a
                            // test fails, chr holds the byte that broke the match, and that byte
                            // must be written after the replayed prefix so the output keeps the
                            // input's order.
                            if ((chr = buffer.read()) == ' ') {
                                if ((chr = buffer.read()) == 'T') {
                                    if ((chr = buffer.read()) == 'a') {
                                        if ((chr = buffer.read()) == 'b') {
                                            if ((chr = buffer.read()) == 'l') {
                                                if ((chr = buffer.read()) == 'e') {
                                                    if ((chr = buffer.read()) == ' ') {
                                                        if ((chr = buffer.read()) == 's') {
                                                            if ((chr = buffer.read()) == 't') {
                                                                if ((chr = buffer.read()) == 'r') {
                                                                    if ((chr = buffer.read()) == 'u') {
                                                                        if ((chr = buffer.read()) == 'c') {
                                                                            if ((chr = buffer.read()) == 't') {
                                                                                if ((chr = buffer.read()) == 'u') {
                                                                                    if ((chr = buffer.read()) == 'r') {
                                                                                        if ((chr = buffer.read()) == 'e') {
                                                                                            // normalizer records whether a database header has
                                                                                            // already been written, either here or by a
                                                                                            // rewritten CREATE DATABASE or USE statement. Only
                                                                                            // the first "-- Table structure" comment in a dump
                                                                                            // without its own header gets the CREATE DATABASE
                                                                                            // and USE lines before it. Later ones are copied
                                                                                            // unchanged.
                                                                                            if (!normalizer) {
                                                                                                // Example: with db "shop", this writes the CREATE
                                                                                                // DATABASE line with `shop` in backquotes, then a
                                                                                                // line separator, then USE `shop`; and another
                                                                                                // separator. The db text is inserted exactly as
                                                                                                // given, with no escaping.
                                                                                                write(writer, ("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `" + db + "` /*!40100 DEFAULT CHARACTER SET latin1 */;").toCharArray());
                                                                                                write(writer, lineSeparator.toCharArray());
                                                                                                write(writer, ("USE `" + db + "`;").toCharArray());
                                                                                                write(writer, lineSeparator.toCharArray());
                                                                                                // The comment text is written back after the
                                                                                                // injected header, so the dump keeps its original
                                                                                                // "-- Table structure" line, now placed below the
                                                                                                // new USE statement.
                                                                                                write(writer, "-- Table structure ".toCharArray());
                                                                                                normalizer = true;
                                                                                            } else {
                                                                                                // All 18 matched bytes are written back, so later
                                                                                                // "-- Table structure" comments reach the output
                                                                                                // unchanged. The byte after the final 'e' is handled
                                                                                                // by the next pass of the outer loop.
                                                                                                writer.write('-');
                                                                                                writer.write('-');
                                                                                                writer.write(' ');
                                                                                                writer.write('T');
                                                                                                writer.write('a');
                                                                                                writer.write('b');
                                                                                                writer.write('l');
                                                                                                writer.write('e');
                                                                                                writer.write(' ');
                                                                                                writer.write('s');
                                                                                                writer.write('t');
                                                                                                writer.write('r');
                                                                                                writer.write('u');
                                                                                                writer.write('c');
                                                                                                writer.write('t');
                                                                                                writer.write('u');
                                                                                                writer.write('r');
                                                                                                writer.write('e');

                                                                                            }
                                                                                        } else {
                                                                                            // At this point 17 bytes, "-- Table structur", have
                                                                                            // matched, and the byte in chr was not 'e'. They are
                                                                                            // replayed in order before chr.
                                                                                            writer.write('-');
                                                                                            writer.write('-');
                                                                                            writer.write(' ');
                                                                                            writer.write('T');
                                                                                            writer.write('a');
                                                                                            writer.write('b');
                                                                                            writer.write('l');
                                                                                            writer.write('e');
                                                                                            writer.write(' ');
                                                                                            writer.write('s');
                                                                                            writer.write('t');
                                                                                            writer.write('r');
                                                                                            writer.write('u');
                                                                                            writer.write('c');
                                                                                            writer.write('t');
                                                                                            writer.write('u');
                                                                                            writer.write('r');
                                                                                            // When a byte breaks the match, the prefix matched
                                                                                            // so far is written out, followed by the mismatching
                                                                                            // byte. That byte is never checked as the start of a
                                                                                            // new pattern, so "--- Table" or "-C" cannot start a
                                                                                            // match at the second character.
                                                                                            writer.write(chr);
                                                                                        }
                                                                                    } else {
                                                                                        // Here 16 bytes, up to "-- Table structu", matched
                                                                                        // before chr failed to be 'r'. Each shallower else
                                                                                        // below writes one byte fewer before chr.
                                                                                        writer.write('-');
                                                                                        writer.write('-');
                                                                                        writer.write(' ');
                                                                                        writer.write('T');
                                                                                        writer.write('a');
                                                                                        writer.write('b');
                                                                                        writer.write('l');
                                                                                        writer.write('e');
                                                                                        writer.write(' ');
                                                                                        writer.write('s');
                                                                                        writer.write('t');
                                                                                        writer.write('r');
                                                                                        writer.write('u');
                                                                                        writer.write('c');
                                                                                        writer.write('t');
                                                                                        writer.write('u');
                                                                                        writer.write(chr);
                                                                                    }
                                                                                } else {
                                                                                    writer.write('-');
                                                                                    writer.write('-');
                                                                                    writer.write(' ');
                                                                                    writer.write('T');
                                                                                    writer.write('a');
                                                                                    writer.write('b');
                                                                                    writer.write('l');
                                                                                    writer.write('e');
                                                                                    writer.write(' ');
                                                                                    writer.write('s');
                                                                                    writer.write('t');
                                                                                    writer.write('r');
                                                                                    writer.write('u');
                                                                                    writer.write('c');
                                                                                    writer.write('t');
                                                                                    writer.write(chr);
                                                                                }
                                                                            } else {
                                                                                writer.write('-');
                                                                                writer.write('-');
                                                                                writer.write(' ');
                                                                                writer.write('T');
                                                                                writer.write('a');
                                                                                writer.write('b');
                                                                                writer.write('l');
                                                                                writer.write('e');
                                                                                writer.write(' ');
                                                                                writer.write('s');
                                                                                writer.write('t');
                                                                                writer.write('r');
                                                                                writer.write('u');
                                                                                writer.write('c');
                                                                                writer.write(chr);
                                                                            }
                                                                        } else {
                                                                            writer.write('-');
                                                                            writer.write('-');
                                                                            writer.write(' ');
                                                                            writer.write('T');
                                                                            writer.write('a');
                                                                            writer.write('b');
                                                                            writer.write('l');
                                                                            writer.write('e');
                                                                            writer.write(' ');
                                                                            writer.write('s');
                                                                            writer.write('t');
                                                                            writer.write('r');
                                                                            writer.write('u');
                                                                            writer.write(chr);
                                                                        }
                                                                    } else {
                                                                        writer.write('-');
                                                                        writer.write('-');
                                                                        writer.write(' ');
                                                                        writer.write('T');
                                                                        writer.write('a');
                                                                        writer.write('b');
                                                                        writer.write('l');
                                                                        writer.write('e');
                                                                        writer.write(' ');
                                                                        writer.write('s');
                                                                        writer.write('t');
                                                                        writer.write('r');
                                                                        writer.write(chr);
                                                                    }
                                                                } else {
                                                                    writer.write('-');
                                                                    writer.write('-');
                                                                    writer.write(' ');
                                                                    writer.write('T');
                                                                    writer.write('a');
                                                                    writer.write('b');
                                                                    writer.write('l');
                                                                    writer.write('e');
                                                                    writer.write(' ');
                                                                    writer.write('s');
                                                                    writer.write('t');
                                                                    writer.write(chr);
                                                                }
                                                            } else {
                                                                writer.write('-');
                                                                writer.write('-');
                                                                writer.write(' ');
                                                                writer.write('T');
                                                                writer.write('a');
                                                                writer.write('b');
                                                                writer.write('l');
                                                                writer.write('e');
                                                                writer.write(' ');
                                                                writer.write('s');
                                                                writer.write(chr);
                                                            }
                                                        } else {
                                                            writer.write('-');
                                                            writer.write('-');
                                                            writer.write(' ');
                                                            writer.write('T');
                                                            writer.write('a');
                                                            writer.write('b');
                                                            writer.write('l');
                                                            writer.write('e');
                                                            writer.write(' ');
                                                            writer.write(chr);
                                                        }
                                                    } else {
                                                        writer.write('-');
                                                        writer.write('-');
                                                        writer.write(' ');
                                                        writer.write('T');
                                                        writer.write('a');
                                                        writer.write('b');
                                                        writer.write('l');
                                                        writer.write('e');
                                                        writer.write(chr);
                                                    }
                                                } else {
                                                    writer.write('-');
                                                    writer.write('-');
                                                    writer.write(' ');
                                                    writer.write('T');
                                                    writer.write('a');
                                                    writer.write('b');
                                                    writer.write('l');
                                                    writer.write(chr);
                                                }
                                            } else {
                                                writer.write('-');
                                                writer.write('-');
                                                writer.write(' ');
                                                writer.write('T');
                                                writer.write('a');
                                                writer.write('b');
                                                writer.write(chr);
                                            }
                                        } else {
                                            writer.write('-');
                                            writer.write('-');
                                            writer.write(' ');
                                            writer.write('T');
                                            writer.write('a');
                                            writer.write(chr);
                                        }
                                    } else {
                                        writer.write('-');
                                        writer.write('-');
                                        writer.write(' ');
                                        writer.write('T');
                                        writer.write(chr);
                                    }
                                } else {
                                    // "-- " matched, but the next byte is not 'T'. An ordinary SQL
                                    // comment such as "-- Dump" is replayed here as "-- " followed
                                    // by 'D'.
                                    writer.write('-');
                                    writer.write('-');
                                    writer.write(' ');
                                    writer.write(chr);
                                }
                            } else {
                                // Two dashes followed by anything other than a space end here. For
                                // example, "--x" writes both dashes and then 'x'.
                                writer.write('-');
                                writer.write('-');
                                writer.write(chr);
                            }
                        } else {
                            // A single dash not followed by another one, as in "-5", writes '-'
                            // and then '5'. The '5' is consumed here, so it does not add to
                            // contador.
                            writer.write('-');
                            writer.write(chr);
                        }
                        // Each case ends with break, so the next loop pass starts on a fresh byte.
                        // Bytes read inside a case are never offered to the switch again.
                        break;
                    // A 'C' anywhere in the dump, including inside data values or words such as
                    // COMMENT, starts this lookahead, because matching does not look at context.
                    case 'C':

                        // This is the same byte-by-byte lookahead as the dash case. Fourteen more
                        // bytes are compared one at a time to complete "CREATE DATABASE".
                        if ((chr = buffer.read()) == 'R') {
                            if ((chr = buffer.read()) == 'E') {
                                if ((chr = buffer.read()) == 'A') {
                                    if ((chr = buffer.read()) == 'T') {
                                        if ((chr = buffer.read()) == 'E') {
                                            if ((chr = buffer.read()) == ' ') {
                                                if ((chr = buffer.read()) == 'D') {
                                                    if ((chr = buffer.read()) == 'A') {
                                                        if ((chr = buffer.read()) == 'T') {
                                                            if ((chr = buffer.read()) == 'A') {
                                                                if ((chr = buffer.read()) == 'B') {
                                                                    if ((chr = buffer.read()) == 'A') {
                                                                        if ((chr = buffer.read()) == 'S') {
                                                                            // On success the terminating byte ('E') is consumed
                                                                            // and never written.
                                                                            if ((chr = buffer.read()) == 'E') {
                                                                                // The 15 counts the bytes of "CREATE DATABASE". The
                                                                                // first 'C' was not counted in the default branch.
                                                                                contador += 15;
                        if (progress != null) {
                            // Progress is contador scaled by a fixed factor and divided by the
                            // file length in bytes. For example, contador 1000 on a 2000-byte file
                            // gives about 0.5027. The value is not clamped, so it can pass 1.0
                            // near the end.
                            progress.setValue((float) (contador * 1.0053104) / sql.length());
                        }
                                                                                // read receives the bytes of the backquoted name in
                                                                                // the inner loop. The outer loop keeps using chr for
                                                                                // the rest of the statement.
                                                                                int read;
                                                                                // builder collects the old database name so it can
                                                                                // be compared with db once the whole statement has
                                                                                // been consumed.
                                                                                StringBuilder builder = new StringBuilder();
                                                                                // inicio stays false until the first backquote has
                                                                                // been seen, and is true from then on.
                                                                                boolean inicio = false;
                                                                                // Take the first backquoted name of the statement as the database name
                                                                                while ((char) (chr = buffer.read()) != ';' && chr != -1) {
                                                                                    // Casting -1 to char gives U+FFFF, not ';', so end
                                                                                    // of stream is caught by the chr != -1 test in the
                                                                                    // loop condition. The ';' that ends the statement is
                                                                                    // read and dropped, and the replacement written
                                                                                    // below supplies its own.
                                                                                    contador += 1;

                                                                                    if ((char) chr == ';') {
                                                                                        break;
                                                                                    } else if (!inicio && chr == '`') {
                                                                                        // Bytes are collected until the closing backquote
                                                                                        // or the end of the stream. Bytes read here do not
                                                                                        // add to contador.
                                                                                        while (((read = buffer.read()) != '`') && ((read) != -1)) {
                                                                                            // Each byte becomes one char with the same numeric
                                                                                            // value. Example: for `shop`, the loop appends s, h,
                                                                                            // o and p, and the closing backquote is consumed
                                                                                            // without being appended.
                                                                                            builder.append((char) read);
                                                                                        }
                                                                                        // inicio stops later backquoted names in the same
                                                                                        // statement, such as ones inside version comments,
                                                                                        // from adding to the captured name.
                                                                                        inicio = true;
                                                                                    }
                                                                                }
                                                                                // If the dump already creates a database named db,
                                                                                // no rewrite is needed. The partial temporary file
                                                                                // is deleted, or marked for deletion at exit, and
                                                                                // the original file is returned. The caller must
                                                                                // therefore accept getting back the same File it
                                                                                // passed in.
                                                                                if (builder.toString().equals(db)) {
                                                                                    // The message shows the collected name that matched
                                                                                    // db.
                                                                                    Util.verbose("Intentando renombrar con el mismo nombre. Nombre: " + builder.toString());
                                                                                    // Both streams are closed before the delete;
                                                                                    // deleteOnExit() is the fallback.
                                                                                    buffer.close();
                                                                                    writer.close();
                                                                                    if (!normalized.delete()) {
                                                                                        normalized.deleteOnExit();
                                                                                    }
                                                                                    // Returning sql instead of normalized means no copy
                                                                                    // is kept. Any bytes already written to the
                                                                                    // temporary file go away with it.
                                                                                    return sql;
                                                                                }
                                                                                // This second update adds the bytes counted while
                                                                                // the old statement was being skipped.
                                                                                if (progress != null) {
                                                                                    progress.setValue((float) ((contador) * 1.0053104) / sql.length());
                                                                                }
                                                                                normalizer = true;
                                                                                // The replacement always declares the latin1
                                                                                // character set, whatever the original statement
                                                                                // used. Because normalizer becomes true, any later
                                                                                // "-- Table structure" line will not add a second
                                                                                // header.
                                                                                write(writer, ("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `" + db + "` /*!40100 DEFAULT CHARACTER SET latin1 */;").toCharArray());
                                                                                // After the replacement, the loop resumes with the
                                                                                // byte that followed the original ';', such as a
                                                                                // newline, and the default branch copies it.
                                                                                write(writer, lineSeparator.toCharArray());
                                                                            } else {
                                                                                // Fourteen bytes, "CREATE DATABAS", matched before
                                                                                // chr failed to be 'E'. For input ending "DATABASX",
                                                                                // this writes the fourteen bytes and then 'X'.
                                                                                writer.write('C');
                                                                                writer.write('R');
                                                                                writer.write('E');
                                                                                writer.write('A');
                                                                                writer.write('T');
                                                                                writer.write('E');
                                                                                writer.write(' ');
                                                                                writer.write('D');
                                                                                writer.write('A');
                                                                                writer.write('T');
                                                                                writer.write('A');
                                                                                writer.write('B');
                                                                                writer.write('A');
                                                                                writer.write('S');
                                                                                writer.write(chr);
                                                                            }
                                                                        } else {
                                                                            writer.write('C');
                                                                            writer.write('R');
                                                                            writer.write('E');
                                                                            writer.write('A');
                                                                            writer.write('T');
                                                                            writer.write('E');
                                                                            writer.write(' ');
                                                                            writer.write('D');
                                                                            writer.write('A');
                                                                            writer.write('T');
                                                                            writer.write('A');
                                                                            writer.write('B');
                                                                            writer.write('A');
                                                                            writer.write(chr);
                                                                        }
                                                                    } else {
                                                                        writer.write('C');
                                                                        writer.write('R');
                                                                        writer.write('E');
                                                                        writer.write('A');
                                                                        writer.write('T');
                                                                        writer.write('E');
                                                                        writer.write(' ');
                                                                        writer.write('D');
                                                                        writer.write('A');
                                                                        writer.write('T');
                                                                        writer.write('A');
                                                                        writer.write('B');
                                                                        writer.write(chr);
                                                                    }
                                                                } else {
                                                                    writer.write('C');
                                                                    writer.write('R');
                                                                    writer.write('E');
                                                                    writer.write('A');
                                                                    writer.write('T');
                                                                    writer.write('E');
                                                                    writer.write(' ');
                                                                    writer.write('D');
                                                                    writer.write('A');
                                                                    writer.write('T');
                                                                    writer.write('A');
                                                                    writer.write(chr);
                                                                }
                                                            } else {
                                                                writer.write('C');
                                                                writer.write('R');
                                                                writer.write('E');
                                                                writer.write('A');
                                                                writer.write('T');
                                                                writer.write('E');
                                                                writer.write(' ');
                                                                writer.write('D');
                                                                writer.write('A');
                                                                writer.write('T');
                                                                writer.write(chr);
                                                            }
                                                        } else {
                                                            writer.write('C');
                                                            writer.write('R');
                                                            writer.write('E');
                                                            writer.write('A');
                                                            writer.write('T');
                                                            writer.write('E');
                                                            writer.write(' ');
                                                            writer.write('D');
                                                            writer.write('A');
                                                            writer.write(chr);
                                                        }
                                                    } else {
                                                        writer.write('C');
                                                        writer.write('R');
                                                        writer.write('E');
                                                        writer.write('A');
                                                        writer.write('T');
                                                        writer.write('E');
                                                        writer.write(' ');
                                                        writer.write('D');
                                                        writer.write(chr);
                                                    }
                                                } else {
                                                    // "CREATE " matched but the next byte is not 'D'.
                                                    // CREATE TABLE statements take this path and are
                                                    // copied unchanged: "CREATE " first, then 'T'.
                                                    writer.write('C');
                                                    writer.write('R');
                                                    writer.write('E');
                                                    writer.write('A');
                                                    writer.write('T');
                                                    writer.write('E');
                                                    writer.write(' ');
                                                    writer.write(chr);
                                                }
                                            } else {
                                                writer.write('C');
                                                writer.write('R');
                                                writer.write('E');
                                                writer.write('A');
                                                writer.write('T');
                                                writer.write('E');
                                                writer.write(chr);
                                            }
                                        } else {
                                            writer.write('C');
                                            writer.write('R');
                                            writer.write('E');
                                            writer.write('A');
                                            writer.write('T');
                                            writer.write(chr);
                                        }
                                    } else {
                                        writer.write('C');
                                        writer.write('R');
                                        writer.write('E');
                                        writer.write('A');
                                        writer.write(chr);
                                    }
                                } else {
                                    writer.write('C');
                                    writer.write('R');
                                    writer.write('E');
                                    writer.write(chr);
                                }
                            } else {
                                writer.write('C');
                                writer.write('R');
                                writer.write(chr);
                            }
                        } else {
                            // A 'C' followed by anything other than 'R', as in "CHARSET", writes
                            // 'C' and 'H'. The replayed bytes in this case do not add to contador.
                            writer.write('C');
                            writer.write(chr);
                        }
                        break;
                    case 'U':

                        // Example: for "USE `old`;", U, S, E, the space and the backquote match.
                        // The loop below then consumes old, the closing backquote and the ';', and
                        // USE `db`; is written in their place.
                        if ((chr = buffer.read()) == 'S') {
                            if ((chr = buffer.read()) == 'E') {
                                if ((chr = buffer.read()) == ' ') {
                                    // Only "USE `" followed by a backquote counts as a USE
                                    // statement to rewrite. "USE " followed by anything else is
                                    // copied unchanged. Inside the dump's data, a match anywhere
                                    // (even inside a string value) is rewritten, since matching
                                    // ignores context.
                                    if ((chr = buffer.read()) == '`') {
                                        // The 4 counts "USE " plus the backquote, minus the 'U'
                                        // not counted by the default branch. The counts only need
                                        // to be roughly proportional to bytes read.
                                        contador += 4;
                        // Progress is updated as soon as the prefix has been counted, before the
                        // old name is skipped.
                        if (progress != null) {
                            progress.setValue((float) (contador * 1.0053104) / sql.length());
                        }
                                        // Skip the original USE statement; it is replaced by one for db
                                        while ((char) (chr = buffer.read()) != ';' && chr != -1) {
                                            // One is added for each skipped byte before the ';',
                                            // so progress keeps moving across the discarded name.
                                            contador += 1;

                                            if ((char) chr == ';') {
                                                break;
                                            }
                                        }
                                        // This update reports the count after the whole old
                                        // statement has been consumed.
                                        if (progress != null) {
                                            progress.setValue((float) (contador * 1.0053104) / sql.length());
                                        }
                                        // Writing a USE for db here, and setting normalizer, means
                                        // the injected header before "-- Table structure" is
                                        // skipped for dumps that already had their own USE.
                                        write(writer, ("USE `" + db + "`;").toCharArray());
                                        normalizer = true;
                                    } else {
                                        // "USE " followed by something other than a backquote,
                                        // such as "USE shop;", is replayed here. Unquoted names
                                        // therefore stay in the output unchanged.
                                        writer.write('U');
                                        writer.write('S');
                                        writer.write('E');
                                        writer.write(' ');
                                        writer.write(chr);
                                    }
                                } else {
                                    // "USE" not followed by a space, as in "USER", writes U, S, E
                                    // and then R.
                                    writer.write('U');
                                    writer.write('S');
                                    writer.write('E');
                                    writer.write(chr);
                                }
                            } else {
                                writer.write('U');
                                writer.write('S');
                                writer.write(chr);
                            }
                        } else {
                            // A 'U' followed by anything other than 'S', as in "UNLOCK", writes
                            // 'U' and 'N'.
                            writer.write('U');
                            writer.write(chr);
                        }
                        break;
                    default:
                        // Only bytes handled here, plus the fixed amounts added for matched
                        // keywords, advance contador. Progress is updated and printed to standard
                        // output once per byte, so large files produce one console line per byte.
                        contador += 1;
                        // sql.length() is queried again on every update. Dividing a float by the
                        // length does not throw, so a zero length would not raise an
                        // ArithmeticException.
                        if (progress != null) {
                            progress.setValue((float) (contador * 1.0053104) / sql.length());
                            System.out.println((float) (contador * 1.0053104) / sql.length());
                        }
                        // write(int) keeps only the low 8 bits. Input bytes are copied unchanged,
                        // so the output keeps the dump's original encoding.
                        writer.write(chr);
                        break;
                }
            }

            // The regex_replace function is always appended after the dump, in the db schema, even
            // when the dump already had one. DROP FUNCTION IF EXISTS lets the script run again
            // against a database that already has it.
            write(writer, ("DROP FUNCTION IF EXISTS `" + db + "`.`regex_replace`;").toCharArray());
            // The first separator ends the DROP FUNCTION line, and the second leaves a blank line
            // before the delimiter change.
            write(writer, lineSeparator.toCharArray());
            write(writer, lineSeparator.toCharArray());
            // The delimiter is switched to $$ so the semicolons inside the function body do not
            // end the CREATE FUNCTION statement early. It is set back to ";" after END $$. The
            // mysql command-line client reads DELIMITER; other executors might not.
            write(writer, "DELIMITER $$ ".toCharArray());
            // Each generated statement is followed by a line separator, so the appended script
            // reads as one statement per line.
            write(writer, lineSeparator.toCharArray());
            // The saved mode goes into the user variable @TEMP_SQL_MODE. The trailing $$ ends this
            // statement, because $$ is now the delimiter.
            write(writer, "/*!50003 SET @TEMP_SQL_MODE=@@SQL_MODE, SQL_MODE='' */ $$ ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // The DEFINER and the latin1 return charset are fixed text, and the db name is put
            // between backquotes without escaping. A db containing a backquote would produce
            // invalid SQL.
            write(writer, ("CREATE DEFINER=`root`@`127.0.0.1` FUNCTION  `" + db + "`.`regex_replace`(pattern VARCHAR(1000),replacement VARCHAR(1000),original VARCHAR(1000)) RETURNS varchar(1000) CHARSET latin1 ").toCharArray());
            write(writer, lineSeparator.toCharArray());
            // DETERMINISTIC declares that the same arguments always give the same result. The body
            // reads nothing but its three parameters.
            write(writer, "    DETERMINISTIC ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // BEGIN opens the compound body. It is closed by END $$, written after the RETURN.
            write(writer, "BEGIN ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // temp accumulates the result. Its VARCHAR(1000) size matches the declared return
            // type.
            write(writer, " DECLARE temp VARCHAR(1000); ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // ch holds the single character of original examined on each pass of the loop.
            write(writer, " DECLARE ch VARCHAR(1); ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // i is the 1-based character position passed to SUBSTRING. It starts at 1 because
            // SUBSTRING positions count from 1.
            write(writer, " DECLARE i INT; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, " DECLARE j INT; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, " DECLARE qbTemp VARCHAR(1000); ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, " SET i = 1; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, " SET j = 1; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // temp starts as the empty string because CONCAT returns NULL when any argument is
            // NULL. Left unset, temp would stay NULL through every CONCAT in the loop.
            write(writer, " SET temp = ''; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, " SET qbTemp = ''; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // The function walks the input one character at a time only when the whole string
            // matches pattern. Each character that matches pattern on its own is replaced, and the
            // others are kept.
            write(writer, " IF original REGEXP pattern THEN ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // The label is the target of LEAVE below. A MySQL LOOP has no exit condition of its
            // own.
            write(writer, "  loop_label: LOOP ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // CHAR_LENGTH counts characters rather than bytes, which matches the character-based
            // SUBSTRING below.
            write(writer, "   IF i>CHAR_LENGTH(original) THEN ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, "    LEAVE loop_label; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, "   END IF; ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // SUBSTRING(original,i,1) takes exactly one character, at position i.
            write(writer, "   SET ch = SUBSTRING(original,i,1); ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // Each single character is tested against the same pattern that matched the whole
            // string. Example: pattern '[0-9]', replacement 'x' and original 'a1b2' build 'axbx'
            // before the trimming steps.
            write(writer, "   IF NOT ch REGEXP pattern THEN ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, "    SET temp = CONCAT(temp,ch); ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            write(writer, "   ELSE ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // The whole replacement string is appended, so it may be longer than the one character
            // it stands for.
            write(writer, "    SET temp = CONCAT(temp,replacement); ".toCharArray());
            write(writer, lineSeparator.toCharArray());
            // These lines use the String overload of write. It produces the same bytes as the
            // char[] calls around it.
            write(writer, "   END IF; ");
            write(writer, lineSeparator.toCharArray());
            // i advances by one character per pass. This is what eventually lets the length test
            // reach LEAVE.
            write(writer, "   SET i=i+1; ");
            write(writer, lineSeparator.toCharArray());
            write(writer, "  END LOOP; ");
            write(writer, lineSeparator.toCharArray());
            // Strings in which pattern matches nowhere skip the loop and go on to the trimming
            // steps as they are.
            write(writer, " ELSE ");
            write(writer, lineSeparator.toCharArray());
            write(writer, "  SET temp = original; ");
            write(writer, lineSeparator.toCharArray());
            write(writer, " END IF; ");
            write(writer, lineSeparator.toCharArray());
            // Replacement text is trimmed from both ends. The nested REPLACE then collapses runs
            // of replacement, using '#' as a marker. Any '#' already present in the string is
            // removed as well.
            write(writer, " SET temp = TRIM(BOTH replacement FROM temp); ");
            write(writer, lineSeparator.toCharArray());
            // Example with replacement '-': "a---b" becomes "a-#-b" after the first REPLACE, "a-b"
            // after removing "#-", and stays "a-b" after the '#' removal.
            write(writer, " SET temp = REPLACE(REPLACE(REPLACE(temp , CONCAT(replacement,replacement),CONCAT(replacement,'#')),CONCAT('#',replacement),''),'#',''); ");
            write(writer, lineSeparator.toCharArray());
            // The returned value fits the VARCHAR(1000) return type declared in the function
            // header.
            write(writer, " RETURN temp; ");
            write(writer, lineSeparator.toCharArray());
            // END $$ closes the body and, because $$ is still the delimiter, also ends the CREATE
            // FUNCTION statement.
            write(writer, "END $$ ");
            write(writer, lineSeparator.toCharArray());
            // This runs after the function exists and puts back the SQL_MODE saved earlier. It
            // ends with $$ because the delimiter has not been switched back yet.
            write(writer, "/*!50003 SET SESSION SQL_MODE=@TEMP_SQL_MODE */  $$ ");
            write(writer, lineSeparator.toCharArray());
            // Setting the delimiter back to ';' leaves the client ready for ordinary statements
            // after the script.
            write(writer, "DELIMITER ;");
            write(writer, lineSeparator.toCharArray());

            Util.verbose("Normalized Terminado");
            // The streams are closed only on this success path. If an IOException is thrown
            // earlier, both streams stay open and null is returned.
            writer.close();
            buffer.close();
            // The returned file is a different File from sql. It holds the rewritten dump followed
            // by the function script.
            return normalized;
        } catch (FileNotFoundException ex) {
            // Reached when the input file or the temporary file cannot be opened. The error is
            // logged and null is returned below.
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            // Any read or write failure during copying or script writing ends up here, and null is
            // returned.
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Copies a SQL dump byte by byte into a new temporary file. Along the way it points the
     * database statements at db and appends a regex_replace function definition at the end. It
     * returns the new file, or sql itself if the dump's CREATE DATABASE already names db. It
     * returns null when sql is null or an I/O error occurs.
     */
    public static File normalize(File sql, JProgressBar progress, String db)
    {
        // As in the other overload, the platform separator is placed only between generated
        // statements. Copied bytes keep their own line endings.
        String lineSeparator=System.getProperty("line.separator");
        // Status lines in this overload go to standard output rather than through Util.verbose.
        System.out.println("Iniciando.");
        // A null sql returns null before any temporary file is created.
        if (sql==null)
        {
            System.out.println("SQL es null!");
            // Returns before the progress bar is touched, so its maximum and value stay as the
            // caller left them.
            return null;
        }

        try
        {
            // The current time in the name keeps repeated runs on the same dump from writing to
            // the same temporary file.
            File normalized= Tools.getTemporaryFile(null, sql.getName()+System.currentTimeMillis()+".sql");
            BufferedInputStream buffer= new BufferedInputStream(new FileInputStream(sql));
            // Opening the output stream creates or truncates the temporary file before the first
            // byte is copied.
            BufferedOutputStream writer= new BufferedOutputStream(new FileOutputStream(normalized));


            // c is an int so that end of stream, -1, stays distinct from the byte value 255.
            int c;
            // contador is a long that counts consumed bytes for the progress bar. It grows in the
            // default branch, by fixed amounts for keywords, and per skipped statement byte.
            long contador=0;
            // normalizer becomes true once a header, a CREATE DATABASE or a USE for db has been
            // written. It stays true for the rest of the run.
            boolean normalizer=false;
            // A null progress means no progress is reported. Every update below checks for null.
            if (progress!=null)
                progress.setMaximum((int)sql.length());
            // The loop stops at end of input (-1); a zero byte is copied like any other.
            while ((c=buffer.read())!=-1)
            {
                // Only bytes that start one of the three watched prefixes ("--", "C", "U") trigger
                // lookahead. Every other byte is copied unchanged.
                switch (c) 
                {
                    // Matches the comment "-- Table structure" one byte at a time. On the first
                    // mismatch, the branch re-emits the bytes already matched plus the mismatching
                    // byte, so unmatched text reaches the output unchanged. The byte after a
                    // mismatch is not checked again for a new prefix. For example, "-C" writes '-'
                    // and 'C' without testing "CREATE".
                    case '-':
                        // Here the first lookahead byte is read on its own line. The later tests
                        // read and compare in one expression, with the same effect.
                        c=buffer.read();
                        if (c == '-')
                        {
                            if ((c=buffer.read()) == ' ')
                            {
                                if ((c=buffer.read()) == 'T' )
                                {
                                    if ((c=buffer.read()) == 'a' )
                                    {
                                        if ((c=buffer.read()) == 'b' )
                                        {
                                            if ((c=buffer.read()) == 'l' )
                                            {
                                                if ((c=buffer.read()) == 'e' )
                                                {
                                                    if ((c=buffer.read()) == ' ' )
                                                    {
                                                        if ((c=buffer.read()) == 's' )
                                                        {
                                                            if ((c=buffer.read()) == 't' )
                                                            {
                                                                if ((c=buffer.read()) == 'r' )
                                                                {
                                                                    if ((c=buffer.read()) == 'u' )
                                                                    {
                                                                        if ((c=buffer.read()) == 'c' )
                                                                        {
                                                                            if ((c=buffer.read()) == 't' )
                                                                            {
                                                                                if ((c=buffer.read()) == 'u' )
                                                                                {
                                                                                    if ((c=buffer.read()) == 'r' )
                                                                                    {
                                                                                        if ((c=buffer.read()) == 'e' )
                                                                                        {
                                                                                            // The first "-- Table structure" comment, when seen
                                                                                            // before any CREATE DATABASE or USE, makes the file
                                                                                            // start with a CREATE DATABASE and a USE for db.
                                                                                            // Later occurrences are copied as they are.
                                                                                            if (!normalizer)
                                                                                            {
                                                                                                // Example: with db "shop", the header is the CREATE
                                                                                                // DATABASE line naming `shop` and the line USE
                                                                                                // `shop`;, placed directly before the comment they
                                                                                                // precede.
                                                                                                write(writer,("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `"+db+"` /*!40100 DEFAULT CHARACTER SET latin1 */;").toCharArray());
                                                                                                write(writer,lineSeparator.toCharArray());
                                                                                                write(writer,("USE `"+db+"`;").toCharArray());
                                                                                                write(writer,lineSeparator.toCharArray());
                                                                                                // The bytes consumed by the match are written back
                                                                                                // here. The rest of the comment line follows through
                                                                                                // the default branch.
                                                                                                write(writer,"-- Table structure ".toCharArray());
                                                                                                // This is set so the database header is written at
                                                                                                // most once per run. The CREATE and USE branches set
                                                                                                // it too.
                                                                                                normalizer=true;
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // All eighteen matched bytes are written back
                                                                                                // unchanged. No header is added, because normalizer
                                                                                                // shows one is already in the output.
                                                                                                writer.write('-');
                                                                                                writer.write('-');
                                                                                                writer.write(' ');
                                                                                                writer.write('T');
                                                                                                writer.write('a');
                                                                                                writer.write('b');
                                                                                                writer.write('l');
                                                                                                writer.write('e');
                                                                                                writer.write(' ');
                                                                                                writer.write('s');
                                                                                                writer.write('t');
                                                                                                writer.write('r');
                                                                                                writer.write('u');
                                                                                                writer.write('c');
                                                                                                writer.write('t');
                                                                                                writer.write('u');
                                                                                                writer.write('r');
                                                                                                writer.write('e');
                                                                                            }
                                                                                            
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            writer.write('-');
                                                                                            writer.write('-');
                                                                                            writer.write(' ');
                                                                                            writer.write('T');
                                                                                            writer.write('a');
                                                                                            writer.write('b');
                                                                                            writer.write('l');
                                                                                            writer.write('e');
                                                                                            writer.write(' ');
                                                                                            writer.write('s');
                                                                                            writer.write('t');
                                                                                            writer.write('r');
                                                                                            writer.write('u');
                                                                                            writer.write('c');
                                                                                            writer.write('t');
                                                                                            writer.write('u');
                                                                                            writer.write('r');
                                                                                            // The byte that broke the match is written last,
                                                                                            // keeping the output in the same order as the input.
                                                                                            // The same pattern applies in each else branch
                                                                                            // below.
                                                                                            writer.write(c);
                                                                                        }
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // Sixteen bytes, up to "-- Table structu", matched
                                                                                        // before c failed to be 'r'. Each shallower else
                                                                                        // below replays one byte fewer.
                                                                                        writer.write('-');
                                                                                        writer.write('-');
                                                                                        writer.write(' ');
                                                                                        writer.write('T');
                                                                                        writer.write('a');
                                                                                        writer.write('b');
                                                                                        writer.write('l');
                                                                                        writer.write('e');
                                                                                        writer.write(' ');
                                                                                        writer.write('s');
                                                                                        writer.write('t');
                                                                                        writer.write('r');
                                                                                        writer.write('u');
                                                                                        writer.write('c');
                                                                                        writer.write('t');
                                                                                        writer.write('u');
                                                                                        writer.write(c);
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    writer.write('-');
                                                                                    writer.write('-');
                                                                                    writer.write(' ');
                                                                                    writer.write('T');
                                                                                    writer.write('a');
                                                                                    writer.write('b');
                                                                                    writer.write('l');
                                                                                    writer.write('e');
                                                                                    writer.write(' ');
                                                                                    writer.write('s');
                                                                                    writer.write('t');
                                                                                    writer.write('r');
                                                                                    writer.write('u');
                                                                                    writer.write('c');
                                                                                    writer.write('t');
                                                                                    writer.write(c);
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                writer.write('-');
                                                                                writer.write('-');
                                                                                writer.write(' ');
                                                                                writer.write('T');
                                                                                writer.write('a');
                                                                                writer.write('b');
                                                                                writer.write('l');
                                                                                writer.write('e');
                                                                                writer.write(' ');
                                                                                writer.write('s');
                                                                                writer.write('t');
                                                                                writer.write('r');
                                                                                writer.write('u');
                                                                                writer.write('c');
                                                                                writer.write(c);
                                                                            }

                                                                        }
                                                                        else
                                                                        {
                                                                            writer.write('-');
                                                                            writer.write('-');
                                                                            writer.write(' ');
                                                                            writer.write('T');
                                                                            writer.write('a');
                                                                            writer.write('b');
                                                                            writer.write('l');
                                                                            writer.write('e');
                                                                            writer.write(' ');
                                                                            writer.write('s');
                                                                            writer.write('t');
                                                                            writer.write('r');
                                                                            writer.write('u');
                                                                            writer.write(c);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        writer.write('-');
                                                                        writer.write('-');
                                                                        writer.write(' ');
                                                                        writer.write('T');
                                                                        writer.write('a');
                                                                        writer.write('b');
                                                                        writer.write('l');
                                                                        writer.write('e');
                                                                        writer.write(' ');
                                                                        writer.write('s');
                                                                        writer.write('t');
                                                                        writer.write('r');
                                                                        writer.write(c);
                                                                    }

                                                                }
                                                                else
                                                                {
                                                                    writer.write('-');
                                                                    writer.write('-');
                                                                    writer.write(' ');
                                                                    writer.write('T');
                                                                    writer.write('a');
                                                                    writer.write('b');
                                                                    writer.write('l');
                                                                    writer.write('e');
                                                                    writer.write(' ');
                                                                    writer.write('s');
                                                                    writer.write('t');
                                                                    writer.write(c);
                                                                }

                                                            }
                                                            else
                                                            {
                                                                writer.write('-');
                                                                writer.write('-');
                                                                writer.write(' ');
                                                                writer.write('T');
                                                                writer.write('a');
                                                                writer.write('b');
                                                                writer.write('l');
                                                                writer.write('e');
                                                                writer.write(' ');
                                                                writer.write('s');
                                                                writer.write(c);
                                                            }

                                                        }
                                                        else
                                                        {
                                                            writer.write('-');
                                                            writer.write('-');
                                                            writer.write(' ');
                                                            writer.write('T');
                                                            writer.write('a');
                                                            writer.write('b');
                                                            writer.write('l');
                                                            writer.write('e');
                                                            writer.write(' ');
                                                            writer.write(c);
                                                        }


                                                    }
                                                    else
                                                    {
                                                        writer.write('-');
                                                        writer.write('-');
                                                        writer.write(' ');
                                                        writer.write('T');
                                                        writer.write('a');
                                                        writer.write('b');
                                                        writer.write('l');
                                                        writer.write('e');
                                                        writer.write(c);
                                                    }


                                                }
                                                else
                                                {
                                                    writer.write('-');
                                                    writer.write('-');
                                                    writer.write(' ');
                                                    writer.write('T');
                                                    writer.write('a');
                                                    writer.write('b');
                                                    writer.write('l');
                                                    writer.write(c);
                                                }

                                            }
                                            else
                                            {
                                                writer.write('-');
                                                writer.write('-');
                                                writer.write(' ');
                                                writer.write('T');
                                                writer.write('a');
                                                writer.write('b');
                                                writer.write(c);
                                            }

                                        }
                                        else
                                        {
                                            writer.write('-');
                                            writer.write('-');
                                            writer.write(' ');
                                            writer.write('T');
                                            writer.write('a');
                                            writer.write(c);
                                        }

                                    }
                                    else
                                    {
                                        writer.write('-');
                                        writer.write('-');
                                        writer.write(' ');
                                        writer.write('T');
                                        writer.write(c);
                                    }

                                }
                                else
                                {
                                    // "-- " followed by anything other than 'T', as in "-- Host",
                                    // writes "-- " and then 'H'.
                                    writer.write('-');
                                    writer.write('-');
                                    writer.write(' ');
                                    writer.write(c);
                                }

                            }
                            else
                            {
                                // "--" followed by anything other than a space writes both dashes
                                // and then that byte.
                                writer.write('-');
                                writer.write('-');
                                writer.write(c);
                            }

                        }
                        else
                        {
                            // A lone '-' followed by another byte, as in "-1", writes both. The
                            // second byte is consumed here and is never tested as the start of a
                            // pattern.
                            writer.write('-');
                            writer.write(c);
                        }
                        // break returns control to the outer loop, which reads a fresh byte.
                        break;
                    // Matches "CREATE DATABASE" with the same byte-by-byte lookahead. A mismatch
                    // restores the consumed prefix together with the mismatching byte.
                    case 'C' :
                        // Fourteen further bytes are compared to complete "CREATE DATABASE".
                        // Lowercase spellings do not match and are copied as they are.
                        if ((c=buffer.read())=='R')
                        {
                            if ((c=buffer.read())=='E')
                            {
                                if ((c=buffer.read())=='A')
                                {
                                    if ((c=buffer.read())=='T')
                                    {
                                        if ((c=buffer.read())=='E')
                                        {
                                            if ((c=buffer.read())==' ')
                                            {
                                                if ((c=buffer.read())=='D')
                                                {
                                                    if ((c=buffer.read())=='A')
                                                    {
                                                        if ((c=buffer.read())=='T')
                                                        {
                                                            if ((c=buffer.read())=='A')
                                                            {
                                                                if ((c=buffer.read())=='B')
                                                                {
                                                                    if ((c=buffer.read())=='A')
                                                                    {
                                                                        if ((c=buffer.read())=='S')
                                                                        {
                                                                            if ((c=buffer.read())=='E')
                                                                            {
                                                                                // The 15 counts the matched "CREATE DATABASE" bytes,
                                                                                // so the progress value tracks the bytes consumed.
                                                                                contador+=15;
                                                                                // Example: contador 1000 sets the bar to (int)(1000
                                                                                // * 1.0053104), which is 1005, against a maximum
                                                                                // equal to the file length.
                                                                                if (progress!=null)
                                                                                    progress.setValue((int)(contador*1.0053104));
                                                                                // builder receives the old database name so it can
                                                                                // be compared with db below.
                                                                                StringBuilder builder= new StringBuilder();
                                                                                // inicio records that a backquoted name has already
                                                                                // been captured.
                                                                                boolean inicio=false;
                                                                                // Reads up to the next ';' and drops the whole
                                                                                // statement. Only the first backquoted name is kept,
                                                                                // because inicio is set after it. For example,
                                                                                // "CREATE DATABASE `shop` ..." collects "shop".
                                                                                while ((c=buffer.read())!=';' && c!=-1)
                                                                                {
                                                                                    // Each byte of the dropped statement before the ';'
                                                                                    // adds one to contador. The ';' itself is consumed
                                                                                    // and not written.
                                                                                    contador+=1;
                                                                                    if (c==';')
                                                                                        break;
                                                                                    if (!inicio && c=='`')
                                                                                    {
                                                                                        // Collects characters up to the closing backquote
                                                                                        // or the end of input.
                                                                                        while ((c=buffer.read())!='`' && c!=-1)
                                                                                        {
                                                                                            // The name bytes read here do not add to contador.
                                                                                            // The closing backquote ends this loop and is not
                                                                                            // appended.
                                                                                            builder.append((char)c);
                                                                                        }
                                                                                        inicio=true;
                                                                                    }
                                                                                }
                                                                                // If the dump already creates db, no renaming is
                                                                                // needed. The temporary file is removed, or
                                                                                // scheduled for removal when removal fails, and the
                                                                                // original file is returned.
                                                                                if (builder.toString().equals(db))
                                                                                {
                                                                                    // The message prints the collected name that matched
                                                                                    // db.
                                                                                    System.out.println("Intentando renombrar con el mismo nombre. Nombre: "+builder.toString());
                                                                                    // Both streams are closed before delete(), so
                                                                                    // neither still holds the temporary file open.
                                                                                    buffer.close();
                                                                                    writer.close();
                                                                                    // If the delete fails, deleteOnExit removes the file
                                                                                    // when the JVM ends.
                                                                                    if (!normalized.delete())
                                                                                            normalized.deleteOnExit();
                                                                                    // The caller gets back the same File it passed in.
                                                                                    // The progress bar is not reset on this path,
                                                                                    // because the reset only happens after a complete
                                                                                    // copy.
                                                                                    return sql;
                                                                                }
                                                                                // Updates the bar with the bytes counted while the
                                                                                // old statement was being skipped.
                                                                                if (progress!=null)
                                                                                    progress.setValue((int)(contador*1.0053104));
                                                                                
                                                                                // This marks the header as written, so a later "--
                                                                                // Table structure" comment does not add a second
                                                                                // CREATE DATABASE.
                                                                                normalizer=true;
                                                                                // The dropped statement is replaced by one that
                                                                                // creates db with latin1 as the default character
                                                                                // set. The versioned comments are kept so that older
                                                                                // servers skip those clauses.
                                                                                write(writer,("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `"+db+"` /*!40100 DEFAULT CHARACTER SET latin1 */;").toCharArray());
                                                                                // The separator ends the generated statement. The
                                                                                // byte after the original ';' is copied next by the
                                                                                // default branch.
                                                                                write(writer,lineSeparator.toCharArray());
                                                                            }
                                                                            else
                                                                            {
                                                                                // Fourteen bytes matched before c failed to be 'E'.
                                                                                // They are written back unchanged, followed by c.
                                                                                writer.write('C');
                                                                                writer.write('R');
                                                                                writer.write('E');
                                                                                writer.write('A');
                                                                                writer.write('T');
                                                                                writer.write('E');
                                                                                writer.write(' ');
                                                                                writer.write('D');
                                                                                writer.write('A');
                                                                                writer.write('T');
                                                                                writer.write('A');
                                                                                writer.write('B');
                                                                                writer.write('A');
                                                                                writer.write('S');
                                                                                writer.write(c);
                                                                            }

                                                                        }
                                                                        else
                                                                        {
                                                                            writer.write('C');
                                                                            writer.write('R');
                                                                            writer.write('E');
                                                                            writer.write('A');
                                                                            writer.write('T');
                                                                            writer.write('E');
                                                                            writer.write(' ');
                                                                            writer.write('D');
                                                                            writer.write('A');
                                                                            writer.write('T');
                                                                            writer.write('A');
                                                                            writer.write('B');
                                                                            writer.write('A');
                                                                            writer.write(c);
                                                                        }

                                                                    }
                                                                    else
                                                                    {
                                                                        writer.write('C');
                                                                        writer.write('R');
                                                                        writer.write('E');
                                                                        writer.write('A');
                                                                        writer.write('T');
                                                                        writer.write('E');
                                                                        writer.write(' ');
                                                                        writer.write('D');
                                                                        writer.write('A');
                                                                        writer.write('T');
                                                                        writer.write('A');
                                                                        writer.write('B');
                                                                        writer.write(c);
                                                                    }

                                                                }
                                                                else
                                                                {
                                                                    writer.write('C');
                                                                    writer.write('R');
                                                                    writer.write('E');
                                                                    writer.write('A');
                                                                    writer.write('T');
                                                                    writer.write('E');
                                                                    writer.write(' ');
                                                                    writer.write('D');
                                                                    writer.write('A');
                                                                    writer.write('T');
                                                                    writer.write('A');
                                                                    writer.write(c);
                                                                }

                                                            }
                                                            else
                                                            {
                                                                writer.write('C');
                                                                writer.write('R');
                                                                writer.write('E');
                                                                writer.write('A');
                                                                writer.write('T');
                                                                writer.write('E');
                                                                writer.write(' ');
                                                                writer.write('D');
                                                                writer.write('A');
                                                                writer.write('T');
                                                                writer.write(c);
                                                            }

                                                        }
                                                        else
                                                        {
                                                            writer.write('C');
                                                            writer.write('R');
                                                            writer.write('E');
                                                            writer.write('A');
                                                            writer.write('T');
                                                            writer.write('E');
                                                            writer.write(' ');
                                                            writer.write('D');
                                                            writer.write('A');
                                                            writer.write(c);
                                                        }


                                                    }
                                                    else
                                                    {
                                                        writer.write('C');
                                                        writer.write('R');
                                                        writer.write('E');
                                                        writer.write('A');
                                                        writer.write('T');
                                                        writer.write('E');
                                                        writer.write(' ');
                                                        writer.write('D');
                                                        writer.write(c);
                                                    }


                                                }
                                                else
                                                {
                                                    // "CREATE " followed by anything other than 'D' ends
                                                    // here. CREATE TABLE statements pass through this
                                                    // branch unchanged.
                                                    writer.write('C');
                                                    writer.write('R');
                                                    writer.write('E');
                                                    writer.write('A');
                                                    writer.write('T');
                                                    writer.write('E');
                                                    writer.write(' ');
                                                    writer.write(c);
                                                }

                                            }
                                            else
                                            {
                                                writer.write('C');
                                                writer.write('R');
                                                writer.write('E');
                                                writer.write('A');
                                                writer.write('T');
                                                writer.write('E');
                                                writer.write(c);
                                            }

                                        }
                                        else
                                        {
                                            writer.write('C');
                                            writer.write('R');
                                            writer.write('E');
                                            writer.write('A');
                                            writer.write('T');
                                            writer.write(c);
                                        }

                                    }
                                    else
                                    {
                                        writer.write('C');
                                        writer.write('R');
                                        writer.write('E');
                                        writer.write('A');
                                        writer.write(c);
                                    }

                                }
                                else
                                {
                                    writer.write('C');
                                    writer.write('R');
                                    writer.write('E');
                                    writer.write(c);
                                }

                            }
                            else
                            {
                                writer.write('C');
                                writer.write('R');
                                writer.write(c);
                            }

                        }
                        else
                        {
                            // A 'C' not followed by 'R', as in "COMMENT", writes 'C' and 'O'.
                            writer.write('C');
                            writer.write(c);
                        }
                        break;
                        
                    // Matches "USE `". The database name after the backquote is discarded up to
                    // ';' and replaced by a USE of db.
                    case 'U' :
                        // Example: "USE `old`;" is consumed up to and including the ';' and
                        // replaced by USE `db`;. The byte after it is copied by the next loop
                        // pass.
                        if ((c=buffer.read())=='S')
                        {
                            if ((c=buffer.read())=='E')
                            {
                                if ((c=buffer.read())==' ')
                                {
                                    if ((c=buffer.read())=='`')
                                    {
                                        //Ignorar el nombre
                                        contador+=4;
                                        // The bar moves once the "USE `" prefix has been counted.
                                        if (progress!=null)
                                            progress.setValue((int)(contador*1.0053104));
                                        // Skips the old name and its closing backquote. The ';' is
                                        // consumed and does not reach the output, which is why the
                                        // string written below supplies its own ';'.
                                        while ((c=buffer.read())!=';' && c!=-1)
                                        {
                                            // Each skipped byte before the ';' adds one to
                                            // contador.
                                            contador+=1;
                                            if (c==';')
                                                break;
                                        }
                                        // Reports progress after the whole old statement has been
                                        // consumed.
                                        if (progress!=null)
                                            progress.setValue((int)(contador*1.0053104));
                                        //Replace it with a USE of the target database.
                                        write(writer,("USE `"+db+"`;").toCharArray());
                                        // Set so that a later "-- Table structure" comment does
                                        // not write a second header.
                                        normalizer=true;
                                    }
                                    else
                                    {
                                        // "USE " without a following backquote, such as "USE
                                        // shop;", is copied unchanged.
                                        writer.write('U');
                                        writer.write('S');
                                        writer.write('E');
                                        writer.write(' ');
                                        writer.write(c);
                                    }

                                }
                                else
                                {
                                    // "USE" followed by anything other than a space, as in "USER",
                                    // is copied unchanged.
                                    writer.write('U');
                                    writer.write('S');
                                    writer.write('E');
                                    writer.write(c);
                                }

                            }
                            else
                            {
                                writer.write('U');
                                writer.write('S');
                                writer.write(c);
                            }

                        }
                        else
                        {
                            // A 'U' followed by anything other than 'S', as in "UNLOCK", writes
                            // 'U' and 'N'.
                            writer.write('U');
                            writer.write(c);
                        }
                        break;

                    // Only bytes in this branch, or inside a consumed CREATE/USE statement,
                    // advance contador. Bytes copied by the matching branches are not counted, so
                    // the bar can stay below the file length.
                    default:
                        // The bar takes an int, so the cast drops the fractional part of the
                        // scaled count. For example, contador 3 gives 3.0159312, shown as 3.
                        contador+=1;
                        // The bar's maximum is the file length, set before the loop. Scaling
                        // contador by this factor raises the value the bar shows.
                        if (progress!=null)
                            progress.setValue((int)(contador*1.0053104));
                        writer.write(c);
                        break;

                }
           }
           // After the whole dump has been copied, this appends a drop and recreation of a
           // regex_replace function inside db. The function body is emitted as MySQL text, one
           // line per statement.
           write(writer,("DROP FUNCTION IF EXISTS `"+db+"`.`regex_replace`;").toCharArray());
            // The first separator ends the DROP FUNCTION line, and the second leaves a blank line
            // before the delimiter change.
            write(writer,lineSeparator.toCharArray());
            write(writer,lineSeparator.toCharArray());
            // The delimiter is switched to $$ so the ';' characters inside the function body do
            // not end the CREATE FUNCTION statement. It is switched back to ';' at the end.
            write(writer,"DELIMITER $$ ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // Saves the session SQL_MODE and clears it while the function is created. Line 828
            // restores it, so these two lines must stay paired.
            write(writer,"/*!50003 SET @TEMP_SQL_MODE=@@SQL_MODE, SQL_MODE='' */ $$ ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // The function belongs to `root`@`localhost`. Importing it needs an account allowed to
            // set that definer.
            write(writer,("CREATE DEFINER=`root`@`localhost` FUNCTION  `"+db+"`.`regex_replace`(pattern VARCHAR(1000),replacement VARCHAR(1000),original VARCHAR(1000)) RETURNS varchar(1000) CHARSET latin1 ").toCharArray());
            write(writer,lineSeparator.toCharArray());
            // DETERMINISTIC declares that equal arguments give equal results. The body reads only
            // its three parameters.
            write(writer,"    DETERMINISTIC ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "BEGIN ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " DECLARE temp VARCHAR(1000); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " DECLARE ch VARCHAR(1); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " DECLARE i INT; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " DECLARE j INT; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " DECLARE qbTemp VARCHAR(1000); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // SUBSTRING positions start at 1, so i starts at 1 as well.
            write(writer,    " SET i = 1; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " SET j = 1; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // temp starts empty rather than NULL because CONCAT with a NULL argument returns NULL.
            write(writer,    " SET temp = ''; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " SET qbTemp = ''; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // When original does not match pattern at all, it is returned as is, apart from the
            // trimming and collapsing steps below.
            write(writer,      " IF original REGEXP pattern THEN ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "  loop_label: LOOP ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // The loop exits when i passes the last character. CHAR_LENGTH counts characters,
            // matching SUBSTRING.
            write(writer,    "   IF i>CHAR_LENGTH(original) THEN ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "    LEAVE loop_label; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,     "   END IF; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "   SET ch = SUBSTRING(original,i,1); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // Each character that matches pattern on its own is replaced by replacement. For
            // example, pattern '[^a-z]', replacement '-' and "a b" give "a-b".
            write(writer,    "   IF NOT ch REGEXP pattern THEN ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // Characters that do not match pattern on their own are appended unchanged.
            write(writer,    "    SET temp = CONCAT(temp,ch); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "   ELSE ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            // The full replacement string is appended in place of one matching character.
            write(writer,    "    SET temp = CONCAT(temp,replacement); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,"   END IF; ");
            write(writer,lineSeparator.toCharArray());
            // Advancing i is what lets the length test eventually reach LEAVE.
            write(writer,"   SET i=i+1; ");
            write(writer,lineSeparator.toCharArray());
            write(writer,"  END LOOP; "); 
            write(writer,lineSeparator.toCharArray());
            write(writer," ELSE ");
            write(writer,lineSeparator.toCharArray());
            write(writer,"  SET temp = original; ");
            write(writer,lineSeparator.toCharArray());
            write(writer," END IF; ");
            write(writer,lineSeparator.toCharArray());
            // Removes leading and trailing copies of replacement.
            write(writer," SET temp = TRIM(BOTH replacement FROM temp); ");
            write(writer,lineSeparator.toCharArray());
            // Collapses doubled replacements by way of '#' as a placeholder. With replacement '-',
            // "a--b" becomes "a-#b", then "a-b". Any '#' in the original text is also removed by
            // the last REPLACE.
            write(writer," SET temp = REPLACE(REPLACE(REPLACE(temp , CONCAT(replacement,replacement),CONCAT(replacement,'#')),CONCAT('#',replacement),''),'#',''); ");
            write(writer,lineSeparator.toCharArray());
            // The result fits the VARCHAR(1000) return type declared in the function header.
            write(writer," RETURN temp; ");
            write(writer,lineSeparator.toCharArray());
            // END $$ closes the body and, with $$ still the delimiter, ends the CREATE FUNCTION
            // statement.
            write(writer,"END $$ ");
            write(writer,lineSeparator.toCharArray());
            // Restores the saved SQL_MODE. It ends with $$ because the delimiter is still $$ here.
            write(writer,"/*!50003 SET SESSION SQL_MODE=@TEMP_SQL_MODE */  $$ ");
            write(writer,lineSeparator.toCharArray());
            // Switching the delimiter back to ';' lets ordinary statements follow the script.
            write(writer,"DELIMITER ;");
            write(writer,lineSeparator.toCharArray());

            // Printed only when both the dump copy and the function script have been written in
            // full.
            System.out.println("Normalized Terminado");
            // The writer is closed before returning so the buffered bytes reach the temporary
            // file. On an exception, neither stream is closed here.
            writer.close();
            buffer.close();
            if (progress!=null)
            {
                // Resets the bar to 0 of 100 for whatever uses it next.
                progress.setValue(0);
                progress.setMaximum(100);
            }
            // The returned file is the new temporary file holding the rewritten dump followed by
            // the function script.
            return normalized;
        }
        catch (FileNotFoundException ex)
        {
            // Reached when the input file or the temporary file cannot be opened. The error is
            // logged and null is returned below.
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            // Any read or write failure during copying ends up here. The bar keeps whatever value
            // it last had.
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Null signals to the caller that no usable output file was produced.
        return null;
    }

}
