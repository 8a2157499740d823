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

import javax.swing.JProgressBar;

/**
 * Stream-level rewriting of SQL dump files. It works byte by byte, so files of any size can be
 * handled without loading them into memory.
 */
public class BigFileProcessor
{

    /**
     * Writes each char as a single byte, so only the low 8 bits of each char reach the stream. The
     * first IOException is logged and stops the write, and the caller is not told about it.
     */
    public static void write(BufferedOutputStream stream, char[] c)
    {
        for (int i=0;i<c.length;i++)
        {
            try
            {
                stream.write(c[i]);
            }
            catch (IOException ex)
            {
                Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
                break;
            }
        }
    }

    /**
     * Same as the char[] overload. c must not be null.
     */
    public static void write(BufferedOutputStream stream, String c)
    {
        write(stream,c.toCharArray());
    }

    /**
     * Scans the dump line by line and decides whether it must be rewritten for the database named
     * nombre. It returns false only when a line starting with "USE" names nombre before any "DROP
     * TABLE IF EXISTS" line. Every other outcome returns true, including a missing file, a read
     * error, or a file with neither kind of line.
     */
    public static boolean renameNeeded(File sql, String nombre)
    {
        BufferedReader reader=null;
        try
        {
            reader= new BufferedReader(new InputStreamReader(new FileInputStream(sql)));
            String line;
            while ((line=reader.readLine())!=null)
            {
                if (line.startsWith("USE"))
                {
                    // Takes the text between the first and last backquote on the line. A USE line
                    // without backquotes makes substring throw StringIndexOutOfBoundsException,
                    // which is not caught here.
                    String name=line.substring(line.indexOf('`')+1, line.lastIndexOf('`'));
                    System.out.println("Name: `"+name+"`");
                    // A USE naming another database does not end the scan. A later USE can still
                    // match nombre.
                    if (name.equals(nombre))
                    {
                        //No hay que cambiar nada
                        reader.close();
                        return false;
                    }
                }
                else if (line.startsWith("DROP TABLE IF EXISTS"))
                {
                    //Hay que cambiar
                    reader.close();
                    return true;
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after an exception or end of input, since the early returns close the
        // reader themselves.
        if (reader!=null)
            try {
                reader.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    /**
     * Copies a SQL dump byte by byte into a new temporary file. Along the way it points the
     * database statements at db and appends a regex_replace function definition at the end. It
     * returns the new file, or sql itself if the dump's CREATE DATABASE already names db. It
     * returns null when sql is null or an I/O error occurs.
     */
    public static File normalize(File sql, JProgressBar progress, String db)
    {
        String lineSeparator=System.getProperty("line.separator");
        System.out.println("Iniciando.");
        // A null sql returns null before any temporary file is created.
        if (sql==null)
        {
            System.out.println("SQL es null!");
            return null;
        }

        try
        {
            // The current time in the name keeps repeated runs on the same dump from writing to
            // the same temporary file.
            File normalized= Tools.getTemporaryFile(null, sql.getName()+System.currentTimeMillis()+".sql");
            BufferedInputStream buffer= new BufferedInputStream(new FileInputStream(sql));
            BufferedOutputStream writer= new BufferedOutputStream(new FileOutputStream(normalized));


            int c;
            long contador=0;
            boolean normalizer=false;
            // A null progress means no progress is reported. Every update below checks for null.
            if (progress!=null)
                progress.setMaximum((int)sql.length());
            // The loop stops at end of input (-1) and also at a zero byte, so nothing after a NUL
            // byte in the dump is copied to the output.
            while ((c=buffer.read())>0)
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
                                    writer.write('-');
                                    writer.write('-');
                                    writer.write(' ');
                                    writer.write(c);
                                }

                            }
                            else
                            {
                                writer.write('-');
                                writer.write('-');
                                writer.write(c);
                            }

                        }
                        else
                        {
                            writer.write('-');
                            writer.write(c);
                        }
                        break;
                    // Matches "CREATE DATABASE" with the same byte-by-byte lookahead. A mismatch
                    // restores the consumed prefix together with the mismatching byte.
                    case 'C' :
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
                                                                                if (progress!=null)
                                                                                    progress.setValue((int)(contador*1.0053104));
                                                                                StringBuilder builder= new StringBuilder();
                                                                                boolean inicio=false;
                                                                                // Reads up to the next ';' and drops the whole
                                                                                // statement. Only the first backquoted name is kept,
                                                                                // because inicio is set after it. For example,
                                                                                // "CREATE DATABASE `shop` ..." collects "shop".
                                                                                while ((c=buffer.read())!=';')
                                                                                {
                                                                                    contador+=1;
                                                                                    if (c==';')
                                                                                        break;
                                                                                    if (!inicio && c=='`')
                                                                                    {
                                                                                        // Collects characters up to the closing backquote.
                                                                                        // End of input (-1) does not stop this loop.
                                                                                        while ((c=buffer.read())!='`' && c!='`')
                                                                                        {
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
                                                                                    System.out.println("Intentando renombrar con el mismo nombre. Nombre: "+builder.toString());
                                                                                    buffer.close();
                                                                                    // The writer is not closed on this path before the
                                                                                    // delete is attempted. If the delete fails,
                                                                                    // deleteOnExit removes the file when the JVM ends.
                                                                                    if (!normalized.delete())
                                                                                            normalized.deleteOnExit();
                                                                                    return sql;
                                                                                }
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
                                                                                write(writer,lineSeparator.toCharArray());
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
                            writer.write('C');
                            writer.write(c);
                        }
                        break;
                        
                    // Matches "USE `". The database name after the backquote is discarded up to
                    // ';' and replaced by a USE of db.
                    case 'U' :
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
                                        if (progress!=null)
                                            progress.setValue((int)(contador*1.0053104));
                                        // Skips the old name and its closing backquote. The ';' is
                                        // consumed and does not reach the output, which is why the
                                        // string written below supplies its own ';'.
                                        while ((c=buffer.read())!=';')
                                        {
                                            contador+=1;
                                            if (c==';')
                                                break;
                                        }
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
                                        writer.write('U');
                                        writer.write('S');
                                        writer.write('E');
                                        writer.write(' ');
                                        writer.write(c);
                                    }

                                }
                                else
                                {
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
                            writer.write('U');
                            writer.write(c);
                        }
                        break;

                    // Only bytes in this branch, or inside a consumed CREATE/USE statement,
                    // advance contador. Bytes copied by the matching branches are not counted, so
                    // the bar can stay below the file length.
                    default:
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
            write(writer,    " SET i = 1; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    " SET j = 1; ".toCharArray());
            write(writer,lineSeparator.toCharArray());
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
            write(writer,    "    SET temp = CONCAT(temp,ch); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "   ELSE ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,    "    SET temp = CONCAT(temp,replacement); ".toCharArray());
            write(writer,lineSeparator.toCharArray());
            write(writer,"   END IF; ");
            write(writer,lineSeparator.toCharArray());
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
            write(writer," RETURN temp; ");
            write(writer,lineSeparator.toCharArray());
            write(writer,"END $$ ");
            write(writer,lineSeparator.toCharArray());
            write(writer,"/*!50003 SET SESSION SQL_MODE=@TEMP_SQL_MODE */  $$ ");
            write(writer,lineSeparator.toCharArray());
            write(writer,"DELIMITER ;");
            write(writer,lineSeparator.toCharArray());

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
            return normalized;
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(BigFileProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

}
