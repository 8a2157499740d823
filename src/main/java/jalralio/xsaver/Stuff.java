/*
 * Collects facts about a MySQL schema and turns them into DBReporte objects, which are written to
 * and read from XML files. It also runs schema maintenance statements and finds the mysql client
 * binary for the current operating system. Most methods first check isConectado() and then reuse
 * the inherited connect connection. They each overwrite the shared statement and resultSet fields,
 * so a result read by one call is lost once the next query runs. The report builders, getWrapper
 * and generarXML, call getTablasEnDB and then getNumeroDeDatos once per table, so they cost one
 * COUNT(*) query per table.
 */
package jalralio.xsaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Uses connect, statement, resultSet, main, user, userDB, os, verbose, replace and isConectado
 * without declaring them, so they come from Restore or its ancestors. Every query method here
 * assigns statement and resultSet before reading them, so callers should not keep a resultSet
 * across calls.
 */
public class Stuff extends Restore
{
      
    

/**
 * Builds a report from a parsed SQL dump instead of a live connection, so the date, support user
 * and last historial date stay unset. Each table count is the sum of the integers that the dump
 * keeps for that table. For example, a list of [3, 2] gives 5.
 */
public static DBReporte toWrapper( AlgoritmoSQL.SQLDump dump )
    {
        DBReporte wrapper = new DBReporte();
        
        HashMap<String, Integer> map = new HashMap<>();
        // The keys come from the dump's table map, so a table that the dump never listed gets no
        // entry in the map.
        dump.getHashTablas().keySet().stream().forEach( key ->{
            map.put( key, dump.getHashTablas().get( key ).stream().mapToInt( i -> i ).sum() );
        } );
        
        wrapper.setMap( map );        
        // Functions are stored as a flag count: 1 when the dump reports the regex function, else
        // 0.
        wrapper.setFunciones( dump.isRegex() ? 1 : 0 );
        wrapper.setEmpresa( dump.getEmpresa() );
        // The API key from the dump goes through the same generarReporte pipeline that getReporte
        // uses for a live schema, so reports from dumps and from databases stay comparable.
        wrapper.setReporte( generarReporte( dump.getClaveAPI() ) );
        // This static builder sets the version, which the instance getWrapper(SQLDump) overload
        // leaves unset.
        wrapper.setVersion( dump.getVersion() );        
        wrapper.setSubversion( dump.getSubversion() );
        wrapper.setDB( dump.getDb() );
        return wrapper;
    }
/**
 * Passes the key text first through Blinder.encryptToBase64String with the fixed key below and
 * then through Util.encriptar. getReporte repeats these same two steps inline for a value read
 * from the database.
 */
protected static String generarReporte( String api )
    {
        byte[] key =
        {
            0, 0, 0, 0, 0
        };
        return Util.encriptar( Blinder.encryptToBase64String( api, key ) );
    }

  /**
   * Doubles each backtick so that a name placed between backticks stays one quoted identifier. For
   * example, a`b becomes a``b. A null name stays null, and string concatenation then writes the
   * text null into the query.
   */
  private static String escaparIdentificador( String nombre )
  {
      return nombre == null ? null : nombre.replace( "`", "``" );
  }
         
  /**
   * Lets getFunciones show its permission dialog only once for each instance. Later failures are
   * only logged.
   */
  private boolean oneTime = true;  
  /**
   * historial, articulos, creditoCliente, venta, compra and contador are set by isCleanDB. Its
   * forEach lambda writes them, and Java lambdas cannot assign enclosing local variables.
   * isCleanDB resets them at the start of every call.
   */
  boolean historial;
  boolean articulos;
  boolean creditoCliente;
  boolean venta;
  boolean compra;
  int contador;      
  /**
   * When set, this flag asks callers to skip the connection-count check. getNumeroDeConexiones in
   * this class always returns 0.
   */
  public boolean ignorarNumeroConexiones = false;
  /**
   * Returns -1 in three cases: no connection, no result row, or an SQL error. So a real count of 0
   * can be told apart from a failure.
   */
  protected  int getNumeroDeTablas(String db)
  {
      if(!isConectado())
          return -1;
      
      try
      {
          // The schema name is bound as a parameter because here it is compared as a string value
          // in information_schema, not used as an identifier.
          final String query = "SELECT COUNT(*) as total FROM information_schema.tables WHERE table_schema = ?";         
          verbose( "Query: "+query );
          PreparedStatement prepared = connect.prepareStatement( query );
          prepared.setString( 1, db );
          // The prepared statement is also stored in the shared field, keeping the same
          // bookkeeping as the methods that use createStatement.
          statement = prepared;
          resultSet = prepared.executeQuery();
          if(!resultSet.next())
              return -1;          
          // COUNT(*) is read through getBigDecimal and then narrowed to int.
          return resultSet.getBigDecimal( 1 ).intValue();
      } catch( SQLException ex )
      {
          Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
      }
      return -1;
  }
  
   /**
    * Prints the max_allowed_packet value, sets the global value to 1073741824 bytes (1 GiB), and
    * prints it again. SHOW VARIABLES without GLOBAL reports session values, and a SET GLOBAL
    * change applies to sessions opened afterwards. It returns false when there is no connection or
    * when any of the three statements throws, for example when the user lacks the privilege for
    * SET GLOBAL.
    */
   public boolean setMaxPacketSize(  )
   {
       if(isConectado())
       {
           int x;
           try
           {
               statement = connect.createStatement();
               // The value is in the second column. The first column holds the variable name.
               resultSet = statement.executeQuery( "SHOW VARIABLES WHERE Variable_name = 'max_allowed_packet'" );
               
               if( resultSet.next())
               {
                   String size = resultSet.getString( 2 );
                   System.out.println( "Max Packet Size Anterior: "+size );                   
               }
               statement = connect.createStatement();
               final String query ="SET GLOBAL max_allowed_packet=1073741824";
               verbose( "Query: "+query );
               x = statement.executeUpdate( query );
               
               statement = connect.createStatement();
               resultSet = statement.executeQuery( "SHOW VARIABLES WHERE Variable_name = 'max_allowed_packet'" );
               if( resultSet.next())
               {
                   String size = resultSet.getString( 2 );
                   System.out.println( "Max Packet Size Actual: "+size );                   
               }                             

           }catch(SQLException ex)
           {
                // Any failure in the read, set or re-read ends the method with false, even after
                // the SET has already taken effect.
                Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
                return false;
           }
                        
           // SET GLOBAL gives an update count of 0; only the SQLException path above fails.
           return x>=0;
       }
       return false;
   }
     /**
      * Drops the whole schema. The name is escaped so that backticks inside it cannot end the
      * quoted identifier. It returns false when there is no connection or when the statement
      * throws.
      */
     protected boolean DROP(String database)
  {
      if(isConectado())
      {
          try
          {
              statement = connect.createStatement();
              final String query = "DROP DATABASE `"+escaparIdentificador( database )+"`";
              // This message is logged before the drop runs, so it also appears when the DROP
              // later fails.
              verbose( database+" DROPPED" );              
              // The result is true only when the update count is exactly 1.
              return statement.executeUpdate(query) == 1 ;
          } catch( SQLException ex )
          {
              Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
          }
      }
       return false;
  }
  /**
   * Interactive variant. It counts every table first and only then opens the save dialog, so
   * cancelling throws that counting work away. A count of -1 for an unreadable table is kept in
   * the report as it is.
   */
  protected void generarXML(String db)
  {
      HashMap<String,Boolean> tablas = getTablasEnDB(db);
      ArrayList<Tabla> tabla = new ArrayList<>();
      tablas.keySet().stream().forEach( item ->{
          tabla.add( new Tabla(item, getNumeroDeDatos(db, item) ) );
      } );
      JFileChooser chooser = new JFileChooser();
      // main is the dialog's parent component. Nothing is written unless the user confirms a file.
      if( chooser.showSaveDialog( main ) == JFileChooser.APPROVE_OPTION )
      {
          // Each getter here runs its own query on the shared statement, and each falls back to
          // "?", "NA" or a fixed string instead of throwing.
          DBReporte w = new DBReporte( tabla, db, LocalDate.now(), 
                  getJalralioVersion( db ), user,
                  getReporte( db ), getNombreEmpresa( db ), getJalralioVersionFecha( db ), getFunciones( db ),
                  getLastHistorial( db ), false );
          guardarXML( w, chooser.getSelectedFile() );

      }
  }
  
  /**
   * Non-interactive variant used with progress feedback. It returns null in three cases: the
   * schema has no tables (or could not be listed), any table count fails, or guardarXML returns
   * null. progress and label may each be null. The progress bar's maximum is the number of tables,
   * and it advances by one per counted table.
   */
  protected File generarXML(String db, File xml, JProgressBar progress, JLabel label, boolean extraccion)
  {
      int lastProgress = 0;
      if(progress!=null)
          progress.getValue();
    
      HashMap<String,Boolean> tablas = getTablasEnDB(db);
      
      // getTablasEnDB returns an empty map both when disconnected and on error, so those cases
      // also end here with null.
      if( tablas.keySet().isEmpty() )
          return null;
      ArrayList<Tabla> tabla = new ArrayList<>();
      if(progress!=null)
      {
        progress.setMaximum( tablas.size() );
        progress.setValue( 0 );
      }
      // Unlike the dialog variant, a -1 from getNumeroDeDatos stops the loop and the method
      // produces no file at all, so no report with a failed count is written.
      boolean conteoFallido = false;
      for(String item:tablas.keySet())
      {
          int x;
          if( (x = getNumeroDeDatos(db, item)) == -1)
          {
              conteoFallido = true;
              break;
          }
          
          tabla.add( new Tabla(item, x) );
          if(progress!=null)
          progress.setValue( progress.getValue()+1 );
          if(label!=null)
          label.setText("Obteniendo datos de tabla: "+item);                                       
      }
      
      if( conteoFallido )
          return null;
      
          // extraccion is passed through into the report; the dialog variant always passes false.
          DBReporte w = new DBReporte( tabla, db, LocalDate.now(), 
                  getJalralioVersion( db ), user,
                  getReporte( db ), getNombreEmpresa( db ), getJalralioVersionFecha( db ), getFunciones( db ),
                  getLastHistorial( db ), extraccion );
          
         File guardado = guardarXML( w, xml);
         if(guardado != null)
         {
             if(progress!=null)
                progress.setValue( lastProgress );
             return guardado;
         }
              
  
       return null;
      
  }
  
  
  
  /**
   * Closes the inherited connection when one exists. The field keeps its reference afterwards, and
   * close errors are only logged.
   */
  public void desconectar()
  {
      if( connect != null)
      {
          try
          {
              connect.close();
          } catch( SQLException ex )
          {
              Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
          }
      }
  }
  /**
   * Counts rows in db.tabla. It returns -1 only on an SQL error, such as a missing table or no
   * privilege. It returns 0 when disconnected or when no row comes back, so callers cannot tell
   * "not connected" from "empty table". isCleanDB and the progress generarXML both depend on the
   * -1 case.
   */
  public int getNumeroDeDatos(String db, String tabla)
  {
        if(isConectado())
        {
            try
            {
                statement = connect.createStatement();
                // Both names are escaped and backtick-quoted, so names with mixed case or odd
                // characters still resolve.
                resultSet = statement.executeQuery("SELECT COUNT(*) as total FROM `"+escaparIdentificador( db )+"`.`"+escaparIdentificador( tabla )+"`");
                if(!resultSet.next())
                    return 0;
                
                return resultSet.getBigDecimal( 1 ).intValue();
                
            } catch( SQLException ex )
            {
                Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
                return -1;
            }
        }
      return 0;
  }
 /**
  * Live-connection report builder. It fills the same fields as generarXML but returns the object
  * instead of saving it. Each table adds one COUNT(*) query, and failed counts show up as -1
  * entries in the map.
  */
 public DBReporte getWrapper(String db)
 {
     DBReporte wrapper = new DBReporte();
     wrapper.setDate( LocalDate.now() );
     wrapper.setEmpresa( getNombreEmpresa( db ) );
     wrapper.setVersion( getJalralioVersion( db ) );
     wrapper.setSoporte( user );
     wrapper.setReporte( getReporte( db ) );
     wrapper.setDB( db );
     wrapper.setFunciones( getFunciones( db ) );
     wrapper.setLastFecha( getLastHistorial( db ));
     HashMap<String,Boolean> tablas = getTablasEnDB( db );
     HashMap<String,Integer> tab = new HashMap<>();
     tablas.keySet().stream().forEach(key -> {
         tab.put( key, getNumeroDeDatos( db, key ) );
   });     
     wrapper.setMap( tab );
     return wrapper;
 }
 
   /**
    * Instance twin of toWrapper. It fills the same fields except the version, which stays unset
    * here.
    */
   public DBReporte getWrapper(AlgoritmoSQL.SQLDump dump)
    {
        DBReporte wrapper = new DBReporte();
       
        HashMap<String, Integer> map = new HashMap<>();
        dump.getHashTablas().keySet().stream().forEach( key ->{
            map.put( key, dump.getHashTablas().get( key ).stream().mapToInt( i -> i ).sum() );
        } );
        
        wrapper.setMap( map );
        wrapper.setFunciones( dump.isRegex() ? 1 : 0 );
        wrapper.setEmpresa( dump.getEmpresa() );
        wrapper.setReporte( generarReporte( dump.getClaveAPI() ) );
        wrapper.setSubversion( dump.getSubversion() );
        
        wrapper.setDB( dump.getDb() );
        return wrapper;
    }
 
 

    /**
     * Returns the update count from CREATE SCHEMA, or -1 when there is no connection or the
     * statement throws, for example when the schema already exists.
     */
    protected int crearSchema( String nombre )
    {
        if( isConectado() )
        {
            // The trailing semicolon is part of the single statement text sent to the server.
            final String query = "CREATE SCHEMA `" + escaparIdentificador( nombre ) + "`;";            
            try
            {
                statement = connect.createStatement();
                int result = statement.executeUpdate( query );
                verbose( "crearSchema result code: " +result);
                return result;
            } catch( SQLException ex )
            {
                Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }
        return -1;
    } 

 /**
  * Counts the stored functions in schema db. The first column of SHOW FUNCTION STATUS is the
  * schema name, so rows are grouped by it. It returns -1 on an SQL error, which is often a missing
  * privilege. It returns 0 when there is no connection or db has no functions.
  */
 public  int getFunciones(String db) 
   {
       if(isConectado())
       {
           try
           {
               // The inner try handles SQL errors. The outer try turns the NullPointerException
               // from hash.get(db) into the "no functions" result of 0.
               try {
               HashMap<String,ArrayList<Integer>> hash = new HashMap<>();
               String query;
               query = "SHOW FUNCTION STATUS";            
               statement = connect.createStatement();
               resultSet = statement.executeQuery(query);
               
               while(resultSet.next())
               {
                   String tabla = resultSet.getString( 1 );
                   if(!hash.containsKey( tabla ))
                       hash.put( tabla,  new ArrayList<>() );
                    
                   // Each row adds a 1 to its schema's list, so summing the list below gives the
                   // number of functions in that schema.
                   hash.get( tabla ).add( 1 );
               }                             
               

               // hash.get(db) is null when the server listed no function for db. The stream call
               // then throws the NullPointerException caught below.
               return hash.get( db ).stream().mapToInt( i -> i ).sum();
               
           } catch( SQLException ex )
           {
               Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
               if(oneTime)
               {
                  // The dialog blocks the caller until it is dismissed, and it is shown only while
                  // oneTime is still true.
                  JOptionPane.showMessageDialog(getMain(), (ex.getMessage()+"\nProblablemente el usuario "+userDB+" no cuenta con el permiso para consultar funciones."));
                  oneTime = false;
               }
           
               return -1;
           }}catch(NullPointerException ex)
           {
               System.out.println( "Base de datos sin funciones" );
               return 0;
           }
       }
       return 0;
   }

   /**
    * Removes regex_replace from schema db if it exists. Statement.execute returns true only for a
    * statement that yields a result set, so this returns false after a completed DROP as well.
    * instalarJalralioRegex ignores the value.
    */
   protected boolean dropFunction( String db )
   {
       if(isConectado())
       {
           try
           {
               final String query = "DROP FUNCTION IF EXISTS `"+escaparIdentificador( db )+"`.`regex_replace`; ";
               statement = connect.createStatement();
               return statement.execute( query );    
           } catch( SQLException ex )
           {
               Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
           }
       }
       return false;
   }
 
   
   /**
    * Returns true only when a connection exists and CREATE FUNCTION ran without throwing. Creating
    * a function can require extra server privileges or settings, and when they are missing the
    * SQLException path returns false.
    */
   public boolean instalarJalralioRegex(String db)
   {
        dropFunction( db );
       // The function is created in the db schema, where the drop above removed any older one. It
       // copies each character that does not match pattern and replaces matching ones
       // with replacement, then trims replacement from both ends and collapses doubled
       // replacements.
       final String query = "CREATE FUNCTION  `"+escaparIdentificador( db )+"`.`regex_replace`(pattern VARCHAR(1000),replacement VARCHAR(1000),original VARCHAR(1000))   RETURNS VARCHAR(1000) DETERMINISTIC BEGIN"+
            "  DECLARE temp VARCHAR(1000);  DECLARE ch VARCHAR(1);  DECLARE i INT;  DECLARE j INT;  DECLARE qbTemp VARCHAR(1000);    SET i = 1;  SET j = 1;  SET temp = ''; "+ 
            " SET qbTemp = '';     IF original REGEXP pattern THEN   loop_label: LOOP    IF i>CHAR_LENGTH(original) THEN     LEAVE loop_label;     END IF;    SET ch = SUBSTRING(original,i,1);    IF NOT ch REGEXP pattern THEN     SET temp = CONCAT(temp,ch);    ELSE     SET temp = CONCAT(temp,replacement);    END IF;    SET i=i+1; "+
            "  END LOOP;  ELSE   SET temp = original;  END IF;  SET temp = TRIM(BOTH replacement FROM temp);  SET temp = REPLACE(REPLACE(REPLACE(temp , CONCAT(replacement,replacement),CONCAT(replacement,'#')),CONCAT('#',replacement),''),'#','');  RETURN temp; END;";
       // The query text is built before this check, but it is sent only when a connection exists.
       if(isConectado())
       {
           try
           {
               verbose( "Query: "+query );
               statement = connect.createStatement();
               // execute returns true only when the statement yields a result set, so a successful
               // CREATE FUNCTION gives false there and true here.
               boolean x = !statement.execute(query);
               // The log label reads crearSchema, but it reports this method's result.
               verbose( "crearSchema result code: " +x);
               return x;
               
           } catch( SQLException ex )
           {
               Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
           }
       }
       return false;
   }
   /**
    * Always reports 0 connections in this class.
    */
   protected int getNumeroDeConexiones()
   {
       return 0;
   }
  /**
   * Returns the server's datadir setting as the server reports it. It returns an empty string when
   * disconnected, when no row comes back, or on error.
   */
  protected String getMySQLDataDir()
    {
        if( isConectado() )
        {
            try
            {
                statement = connect.createStatement();
                resultSet = statement.executeQuery("SHOW VARIABLES WHERE Variable_name = 'datadir'");
                if(!resultSet.next())
                    return "";
                return resultSet.getString( 2 );
            } catch( SQLException ex )
            {
                Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }        
        return "";
    }  
 
  /**
   * Finds a mysql client binary path from the server's basedir. That path points at the client
   * only when the server runs on the same machine as this program. When the expected file is
   * missing it calls the matching descargarMySQL method. The versions in this class return null,
   * so the fallback results are used. It returns an empty string when disconnected, when no
   * basedir row exists, on an SQL error, or when os is null.
   */
  protected String getMySQL( JProgressBar progress )
  {

        if( isConectado() )
        {
            try
            {
                statement = connect.createStatement();
                resultSet = statement.executeQuery( "SHOW VARIABLES WHERE `Variable_name` = 'basedir'" );
                if( !resultSet.next() )
                    return "";
                String dir = "";
                // With a null os the switch is skipped and the empty dir is returned.
                if( null != os ) 
                switch( os ) 
                {
                    case MAC:
                        // On Mac the path is basedir + "/bin/mysql". For example, a basedir of
                        // /usr/local/mysql gives /usr/local/mysql/bin/mysql.
                        dir = resultSet.getString( 2 )+"/bin/mysql";
                        verbose( "Mac MySQL: "+ dir);
                        if(new File( dir ).exists())
                        return dir;
                        else                        
                        {
                            File mysql = descargarMySQLMac( progress );
                            if(mysql != null)
                            {
                                // A downloaded binary is made executable and scheduled for
                                // deletion when the JVM exits, so it lasts only for this session.
                                mysql.setExecutable(true);
                                mysql.deleteOnExit();
                                return mysql.getAbsolutePath();
                            }
                            // The bare name "mysql" leaves the lookup to the system PATH when the
                            // command runs.
                            return "mysql";
                        }
                       
                    case WINDOWS:
                        
                        // On Windows the path is basedir\bin\mysql.exe, built with the platform
                        // separator.
                        dir = resultSet.getString( 2 )+File.separator+"bin"+File.separator+"mysql.exe";
                        // cambia '/' por '\'
                        dir = replace( dir, 47, 92 );
                        verbose( "Windows MySQL: "+ dir);
                        File xr = new File( dir ); 
                        if( xr.exists() )
                        {
                            verbose( "Si existe: "+replace( xr.getAbsolutePath(), 47, 92 ) );
                            return dir;
                        }
                        else
                        {
                            verbose( "No existe el archivo mysql.exe" ); 
                            File mysql = descargarMySQLWindows(progress);
                            if(mysql!=null)
                            {
                                
                                mysql.setExecutable(true);
                                mysql.deleteOnExit();
                                verbose( "Directorio: "+ mysql.getAbsolutePath() );
                                return replace( mysql.getAbsolutePath(), 47, 92 );
                            }
                            else
                            {                                   
                                // If nothing is downloaded, the Windows branch returns the missing
                                // path unchanged instead of a bare command name.
                                return dir;
                            }                                
                        }
                    case LINUX:
                        dir = resultSet.getString( 2 );
                        // A basedir of exactly "/usr" uses the client /usr/bin/mysql. Any other
                        // basedir gets "bin/mysql" appended with no separator, so that branch
                        // relies on basedir ending in a slash.
                        if(dir.equals( "/usr" ))
                        {
                            dir+="/bin/mysql";
                            if(new File(dir).exists())
                                return dir;
                            else
                            {
                                 File mysql = descargarMySQLLinux( progress );
                                 if(mysql != null)
                                 {
                                    mysql.setExecutable( true );
                                    mysql.deleteOnExit();
                                    return mysql.getAbsolutePath();
                                 }
                            }                            
                            
                            return "mysql";
                        }
                        else
                        {                            
                            // For example, a basedir of /opt/mysql/ gives /opt/mysql/bin/mysql.
                            dir+="bin/mysql";
                            if(new File(dir).exists())
                                return dir;
                            else
                            {
                                File mysql = descargarMySQLLinux( progress );
                                 if(mysql != null)
                                 {
                                    mysql.setExecutable( true );
                                    mysql.deleteOnExit();
                                    return mysql.getAbsolutePath();
                                 }
                            }
                            return "mysql";
                        }
                    default:
                        // An os value other than MAC, WINDOWS or LINUX yields the server daemon
                        // name.
                        dir = "mysqld";
                        break;
                }
                verbose( "Instalacion: "+dir );                
                return dir;
            } catch( SQLException ex )
            {
                Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }
        return "";
  }
  /**
   * Derives the mysqldump path from the mysql path. For example, /usr/bin/mysql becomes
   * /usr/bin/mysqldump, and ...\bin\mysql.exe becomes ...\bin\mysqldump.exe.
   */
  protected String getMySQLDump( JProgressBar progress )
  {
      String mysql = getMySQL( progress );
      // mysqldump esta junto al cliente mysql: cambia el nombre, conserva la ruta y la extension
      int i = mysql.lastIndexOf( "mysql" );
      // An empty result from getMySQL has no "mysql" in it, so the bare command name is used.
      if( i < 0 )
          return "mysqldump";
      // lastIndexOf picks the file name, not an earlier "mysql" in the directory path. The +5
      // skips the five letters of "mysql" and keeps any suffix such as ".exe".
      return mysql.substring( 0, i )+"mysqldump"+mysql.substring( i+5 );
  }
  /**
   * descargarMySQLMac, descargarMySQLWindows and descargarMySQLLinux share one contract with
   * getMySQL: return the client file, or null when there is none. These versions only log and
   * return null.
   */
  protected File descargarMySQLMac( JProgressBar progress )
  {
      verbose( "No hay direccion de descarga del cliente MySQL para Mac" );
      return null;
  }
  protected File descargarMySQLWindows( JProgressBar progress )
  {
      verbose( "No hay direccion de descarga del cliente MySQL para Windows" );
      return null;
  }
  protected File descargarMySQLLinux( JProgressBar progress )
  {
      verbose( "No hay direccion de descarga del cliente MySQL para Linux" );
      return null;
  }
  /**
   * Returns "_" followed by the first column of the first nubeId row, ready to append to a name.
   * It returns an empty string when disconnected, when the table is empty, or when the query
   * fails; a failure is logged only through verbose.
   */
  protected String getAliasNube( String db )
  {
      if( isConectado() )
      {
          try
          {
              statement = connect.createStatement();
              resultSet = statement.executeQuery( "SELECT * FROM `"+escaparIdentificador( db )+"`.`nubeId` LIMIT 1" );
              if( resultSet.next() )
                  return "_"+resultSet.getString( 1 );
          } catch( SQLException ex )
          {
              verbose( "Sin alias de nube: "+ex.getMessage() );
          }
      }
      return "";
  }
  /**
   * Reads the version column of the first subversion row. Every failure, whether no connection, no
   * row or an SQL error, gives "?".
   */
  protected String getJalralioVersion( String db )
 {
     if( isConectado() )
     {
         try
          {
              
              statement = connect.createStatement();
              resultSet = statement.executeQuery( "SELECT version FROM `"+escaparIdentificador( db )+"`.`subversion`" );
              if( !resultSet.next() )
                  return "?";
              
              return resultSet.getString( 1 );
          } catch( SQLException ex )
          {
              this.verbose( "No se pudo obtener la version de JALRALIO" );
              return "?";
          }
     }
        return "?";
   
 } 
  
 /**
  * Returns the most recent calendar day found in historial.fecha as the driver formats a DATE. An
  * empty table, an error or no connection gives "?".
  */
 public String getLastHistorial( String db )
 {
     if( isConectado() )
     {
         try
          {
              
              statement = connect.createStatement();
              // Ordering by DATE(fecha) with LIMIT 1 returns only the day of the newest row,
              // without its time.
              resultSet = statement.executeQuery( "SELECT DATE(fecha) FROM `"+escaparIdentificador( db )+"`.`historial`  ORDER BY DATE(fecha) DESC LIMIT 1" );
              if( !resultSet.next() )
                  return "?";
              
              return resultSet.getString( 1 );
          } catch( SQLException ex )
          {
              this.verbose( "No se pudo obtener la ultima fecha de JALRALIO" );
              return "?";
          }
     }
        return "?";
   
 } 
 
 /**
  * Returns the subversion fecha as a compact string. It returns "?" when disconnected or when no
  * row exists, and "NA" on an SQL error.
  */
 protected String getJalralioVersionFecha( String db )
 {
     if( isConectado() )
     {
         try
          {
              
              statement = connect.createStatement();
              resultSet = statement.executeQuery( "SELECT fecha FROM `"+escaparIdentificador( db )+"`.`subversion`" );
              if( !resultSet.next() )
                  return "?";
              String fecha = resultSet.getString( 1 );
              // Drops the first two characters. For a value shaped yyyy-mm-dd this leaves
              // yy-mm-dd, and the loop below then removes the dashes, giving yymmdd.
              fecha = fecha.substring( 2, fecha.length() );
              char[] c = fecha.toCharArray();
              fecha = "";
              for(char d :c )
              {
                  if(d != '-' )
                      fecha+=d;
              }
              return fecha;
          } catch( SQLException ex )
          {
              this.verbose( ex.getMessage() );
              this.verbose( "No se pudo obtener la version de JALRALIO " +ex.getMessage());
              return "NA";
          }
     }
        return "?";
   
 }
 /**
  * Reads nombreFiscal from the first empresa row. Any failure gives "?".
  */
 protected String getNombreEmpresa( String db )
 {
     if( isConectado() )
     {
         try
          {
              statement = connect.createStatement();
              resultSet = statement.executeQuery( "SELECT nombreFiscal FROM `"+escaparIdentificador( db )+"`.`empresa`" );
              if( !resultSet.next() )
                  return "?";
              
              return resultSet.getString( 1 );
          } catch( SQLException ex )
          {
              this.verbose( "No se pudo obtener la version de JALRALIO" );
              return "?";
          }
     }
        return "?";
 
 }
 
 
 /**
  * Reads claveApi from the first empresa row and passes it through the same two steps as
  * generarReporte. The fixed text "1234567890" is returned when disconnected, when no row exists,
  * or on an SQL error. "NA" is returned when the pipeline produces an empty string.
  */
 protected String getReporte( String db )
     {
         String sql = "SELECT claveApi FROM `" + escaparIdentificador( db ) + "`.empresa";
         if( isConectado() )
         {
             
             try
             {
                 statement = connect.createStatement();
                 resultSet = statement.executeQuery(sql );
                 if(!resultSet.next())
                     return "1234567890";
                 
                 byte[] key =
                 {
                     0, 0, 0, 0, 0
                 };
                String reporte = Util.encriptar(Blinder.encryptToBase64String(resultSet.getString(1), key));
                verbose("Reporte: "+reporte);              
                
                if(reporte.length()<=0)
                    return "NA";
                return reporte;
             } catch (SQLException ex) {
                 verbose("No se pudo obtener el reporte de la DB");
                 return "1234567890";
             }
         }
         
         return "1234567890";
              
        }
 /**
  * Lists the table names of schema db as map keys; each value is true, so the map serves as a set.
  * It returns an empty map when disconnected or on error, and callers treat that the same as a
  * schema with no tables.
  */
 public HashMap<String,Boolean> getTablasEnDB(String db)
 {
     String sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = ?";            
     HashMap<String,Boolean> tablas = new HashMap<>();
     if(isConectado())
     {
         try
         {
             PreparedStatement prepared = connect.prepareStatement( sql );
             prepared.setString( 1, db );
             statement = prepared;
             resultSet = prepared.executeQuery();             
         
             
             while(resultSet.next() )
                 tablas.put( resultSet.getString( 1 ), true );            
         } catch( SQLException ex )
         {
             this.verbose( "Valio chorizo" );
         
             Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );                         
             // A fresh empty map is returned on error, so names read before the failure are
             // dropped.
             return new HashMap<>();
         }
     }
     return tablas;
 }
 

 
     /**
      * Builds a readable local timestamp with no zero padding. A day and time such as 7, 9:05:03
      * appear as "Dia: 7" and "9:5:3".
      */
     protected String getFechaYHora()
    {
        LocalDate fecha = LocalDate.now();
        LocalTime time = LocalTime.now();
        StringBuilder builder = new StringBuilder();
        builder.append("Dia: ").append(fecha.getDayOfMonth()).append(" Mes: ").append(fecha.getMonthValue()).append(" A\u00f1o: ").append(fecha.getYear());
        builder.append("-");
        builder.append(time.getHour()).append(":").append(time.getMinute()).append(":").append(time.getSecond());
        return builder.toString();
    }

    /**
     * Returns the current second, so values lie in 0..59 and repeat every minute.
     */
    protected int getIdentificador()
    {
        return LocalTime.now().getSecond();
    }

    /**
     * Returns hour-minute-second separated by dashes and without padding. For example, 9:05:03
     * gives "9-5-3".
     */
    protected String getHora()
    {
        LocalTime time = LocalTime.now();
        return time.getHour()+"-"+time.getMinute()+"-"+time.getSecond();
    }

    /**
     * Concatenates the last two digits of the year with the month and the day, all without
     * padding. Different dates can therefore produce strings of different lengths.
     */
    protected String getFecha()
    {
        LocalDate fecha = LocalDate.now();
        return ((fecha.getYear()+"").substring(2))+fecha.getMonthValue()+fecha.getDayOfMonth();
    }
 /**
  * Renames a fixed list of lowercase table names to their mixed-case forms. It runs on the
  * existing statement field, so an earlier call must have left an open Statement there. It does
  * not check isConectado.
  */
 public void convertirWindowsToUnix(String db)
 {
     // The name is escaped once here, and the escaped form is reused in every ALTER below.
     db = escaparIdentificador( db );
     // Each entry records the update count returned for one rename, keyed by the target name.
     HashMap<String,Integer> map = new HashMap<String,Integer>();
        try
        {
            // Renames run in order. The first one that throws, for example because its table is
            // missing, skips all the renames after it, and those get no entry in the map.
            map.put( "abonoCliente", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`abonocliente` RENAME TO `"+db+"`.`abonoCliente`" ) );
            map.put( "abonoProveedor", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`abonoproveedor` RENAME TO `"+db+"`.`abonoProveedor`" ) );
            map.put( "abrirCajon", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`abrircajon` RENAME TO `"+db+"`.`abrirCajon`" ) );
            map.put( "ajusteInventario", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`ajusteinventario` RENAME TO `"+db+"`.`ajusteInventario`" ) );
            map.put( "ajusteInventarioArticulo", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`ajusteinventarioarticulo` RENAME TO `"+db+"`.`ajusteInventarioArticulo`" ) );
            map.put( "articuloImpuesto", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`articuloimpuesto` RENAME TO `"+db+"`.`articuloImpuesto`" ) );
            map.put( "compraImp", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`compraimp` RENAME TO `"+db+"`.`compraImp`" ) );
            map.put( "compraTipoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`compratipopago` RENAME TO `"+db+"`.`compraTipoPago`" ) );
            map.put( "corteCaja", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`cortecaja` RENAME TO `"+db+"`.`corteCaja`" ) );
            map.put( "corteTipoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`cortetipopago` RENAME TO `"+db+"`.`corteTipoPago`" ) );
            map.put( "creditoCliente", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`creditocliente` RENAME TO `"+db+"`.`creditoCliente`" ) );
            map.put( "creditoProveedor", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`creditoproveedor` RENAME TO `"+db+"`.`creditoProveedor`" ) );
            map.put( "detalleC", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallec` RENAME TO `"+db+"`.`detalleC`" ) );
            map.put( "detalleCot", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallecot` RENAME TO `"+db+"`.`detalleCot`" ) );
            map.put( "detalleCotPre", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallecotpre` RENAME TO `"+db+"`.`detalleCotPre`" ) );
            map.put( "detalleP", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallep` RENAME TO `"+db+"`.`detalleP`" ) );
            map.put( "detalleV", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallev` RENAME TO `"+db+"`.`detalleV`" ) );
            map.put( "facturacbbImp", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`facturacbbimp` RENAME TO `"+db+"`.`facturacbbImp`" ) );
            map.put( "facturacbbVen", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`facturacbbven` RENAME TO `"+db+"`.`facturacbbVen`" ) );
            map.put( "facturacfdiImp", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`facturacfdiimp` RENAME TO `"+db+"`.`facturacfdiImp`" ) );
            map.put( "facturacfdiVen", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`facturacfdiven` RENAME TO `"+db+"`.`facturacfdiVen`" ) );
            map.put( "facturaImp", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`facturaimp` RENAME TO `"+db+"`.`facturaImp`" ) );
            map.put( "facturaVen", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`facturaven` RENAME TO `"+db+"`.`facturaVen`" ) );
            map.put( "formatoElemento", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`formatoelemento` RENAME TO `"+db+"`.`formatoElemento`" ) );
            map.put( "formatoTicket", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`formatoticket` RENAME TO `"+db+"`.`formatoTicket`" ) );
            map.put( "inventarioInicial", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`inventarioinicial` RENAME TO `"+db+"`.`inventarioInicial`" ) );
            map.put( "inventarioInicialArticulo", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`inventarioinicialarticulo` RENAME TO `"+db+"`.`inventarioInicialArticulo`" ) );
            map.put( "lineaCampo", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`lineacampo` RENAME TO `"+db+"`.`lineaCampo`" ) );
            map.put( "preArticulo", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`prearticulo` RENAME TO `"+db+"`.`preArticulo`" ) );
            map.put( "preArticuloImpuesto", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`prearticuloimpuesto` RENAME TO `"+db+"`.`preArticuloImpuesto`" ) );
            map.put( "selloDigital", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`sellodigital` RENAME TO `"+db+"`.`selloDigital`" ) );
            map.put( "serieCfdi", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`seriecfdi` RENAME TO `"+db+"`.`serieCfdi`" ) );
            map.put( "serieCompra", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`seriecompra` RENAME TO `"+db+"`.`serieCompra`" ) );
            map.put( "serieVenta", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`serieventa` RENAME TO `"+db+"`.`serieVenta`" ) );
            map.put( "servidorMail", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`servidormail` RENAME TO `"+db+"`.`servidorMail`" ) );
            map.put( "tipoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`tipopago` RENAME TO `"+db+"`.`tipoPago`" ) );
            map.put( "usuarioMail", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`usuariomail` RENAME TO `"+db+"`.`usuarioMail`" ) );
            map.put( "ventaConf", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`ventaconf` RENAME TO `"+db+"`.`ventaConf`" ) );
            map.put( "ventaImp", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`ventaimp` RENAME TO `"+db+"`.`ventaImp`" ) );
            map.put( "ventaTipoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`ventatipopago` RENAME TO `"+db+"`.`ventaTipoPago`" ) );
            map.put( "xmlCfdi", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`xmlcfdi` RENAME TO `"+db+"`.`xmlCfdi`" ) );
            map.put( "cuentaCliente", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`cuentacliente` RENAME TO `"+db+"`.`cuentaCliente`" ) );
            map.put( "detalleVImpuesto", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallevimpuesto` RENAME TO `"+db+"`.`detalleVImpuesto`" ) );
            map.put( "compraConf", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`compraconf` RENAME TO `"+db+"`.`compraConf`" ) );
            map.put( "aboCliPadre", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`aboclipadre` RENAME TO `"+db+"`.`aboCliPadre`" ) );
            map.put( "aboProPadre", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`abopropadre` RENAME TO `"+db+"`.`aboProPadre`" ) );
            map.put( "codigoBascula", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`codigobascula` RENAME TO `"+db+"`.`codigoBascula`" ) );
            map.put( "importarArticulo", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`importararticulo` RENAME TO `"+db+"`.`importarArticulo`" ) );
            map.put( "importarArticuloDetalle", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`importararticulodetalle` RENAME TO `"+db+"`.`importarArticuloDetalle`" ) );
            map.put( "notificacionCfg", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`notificacioncfg` RENAME TO `"+db+"`.`notificacionCfg`" ) );
            map.put( "nubeId", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`nubeid` RENAME TO `"+db+"`.`nubeId`" ) );
            map.put( "nubeAct", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`nubeact` RENAME TO `"+db+"`.`nubeAct`" ) );
            map.put( "nubeCfg", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`nubecfg` RENAME TO `"+db+"`.`nubeCfg`" ) );
            map.put( "nubeInc", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`nubeinc` RENAME TO `"+db+"`.`nubeInc`" ) );
            map.put( "solicitudTraspaso", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`solicitudtraspaso` RENAME TO `"+db+"`.`solicitudTraspaso`" ) );
            map.put( "detalleST", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallest` RENAME TO `"+db+"`.`detalleST`" ) );
            map.put( "detallePaqST", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallepaqst` RENAME TO `"+db+"`.`detallePaqST`" ) );
            map.put( "detalleT", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallet` RENAME TO `"+db+"`.`detalleT`" ) );
            map.put( "detallePaqT", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallepaqt` RENAME TO `"+db+"`.`detallePaqT`" ) );
            map.put( "resumenCorteCaja", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`resumencortecaja` RENAME TO `"+db+"`.`resumenCorteCaja`" ) );
            map.put( "resumenTipoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`resumentipopago` RENAME TO `"+db+"`.`resumenTipoPago`" ) );
            map.put( "servicioRpm", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`serviciorpm` RENAME TO `"+db+"`.`servicioRpm`" ) );
            map.put( "transaccionRpm", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`transaccionrpm` RENAME TO `"+db+"`.`transaccionRpm`" ) );
            map.put( "logRpm", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`logrpm` RENAME TO `"+db+"`.`logRpm`" ) );
            map.put( "notificacionPagoRpm", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`notificacionpagorpm` RENAME TO `"+db+"`.`notificacionPagoRpm`" ) );
            map.put( "antifraudeRpm", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`antifrauderpm` RENAME TO `"+db+"`.`antifraudeRpm`" ) );
            map.put( "permisoSync", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`permisosync` RENAME TO `"+db+"`.`permisoSync`" ) );
            map.put( "metodoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`metodopago` RENAME TO `"+db+"`.`metodoPago`" ) );
            map.put( "serieNotaCredito", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`serienotacredito` RENAME TO `"+db+"`.`serieNotaCredito`" ) );
            map.put( "notaCredito", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`notacredito` RENAME TO `"+db+"`.`notaCredito`" ) );
            map.put( "notaCreditoImp", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`notacreditoimp` RENAME TO `"+db+"`.`notaCreditoImp`" ) );
            map.put( "detalleN", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallen` RENAME TO `"+db+"`.`detalleN`" ) );
            map.put( "movimientoMon", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`movimientomon` RENAME TO `"+db+"`.`movimientoMon`" ) );
            map.put( "detalleVLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallevlote` RENAME TO `"+db+"`.`detalleVLote`" ) );
            map.put( "detallePLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detalleplote` RENAME TO `"+db+"`.`detallePLote`" ) );
            map.put( "detalleTLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detalletlote` RENAME TO `"+db+"`.`detalleTLote`" ) );
            map.put( "detallePaqTLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallepaqtlote` RENAME TO `"+db+"`.`detallePaqTLote`" ) );
            map.put( "detallePaqN", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallepaqn` RENAME TO `"+db+"`.`detallePaqN`" ) );
            map.put( "notaCreditoTipoPago", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`notacreditotipopago` RENAME TO `"+db+"`.`notaCreditoTipoPago`" ) );
            map.put( "detalleNLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallenlote` RENAME TO `"+db+"`.`detalleNLote`" ) );
            map.put( "detallePaqNLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detallepaqnlote` RENAME TO `"+db+"`.`detallePaqNLote`" ) );
            map.put( "ajusteLote", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`ajustelote` RENAME TO `"+db+"`.`ajusteLote`" ) );
            map.put( "detallePed", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`detalleped` RENAME TO `"+db+"`.`detallePed`" ) );
            map.put( "grupoVendedor", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`grupovendedor` RENAME TO `"+db+"`.`grupoVendedor`" ) );
            map.put( "etiquetaZebra", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`etiquetazebra` RENAME TO `"+db+"`.`etiquetaZebra`" ) );
            map.put( "codigoBarrasZebra", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`codigobarraszebra` RENAME TO `"+db+"`.`codigoBarrasZebra`" ) );
            map.put( "campoZebra", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`campozebra` RENAME TO `"+db+"`.`campoZebra`" ) );
            map.put( "textoZebra", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`textozebra` RENAME TO `"+db+"`.`textoZebra`" ) );
            map.put( "lineaZebra", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`lineazebra` RENAME TO `"+db+"`.`lineaZebra`" ) );
            map.put( "proveedorArticulo", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`proveedorarticulo` RENAME TO `"+db+"`.`proveedorArticulo`" ) );
            // The map key for this entry differs from the table names in its statement.
            map.put( "apiJalralio", this.statement.executeUpdate( "ALTER TABLE `"+db+"`.`apisicar` RENAME TO `"+db+"`.`apiSicar`" ) );
        } catch( SQLException ex )
        {
            Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
        }
        // Prints an error line for each rename whose update count is positive. Renames that
        // completed without error are not printed.
        map.keySet().stream().forEach( key ->{
            if( map.get( key ) > 0 )
            System.out.println( "Error al renombrar la tabla: "+key );
        } );
 }

    /**
     * guardarXML and getWrapper(File) are the two halves of the XML round trip. The saved file, or
     * null, comes back from WrapperEncoder.encode.
     */
    protected File guardarXML( DBReporte w, File archivo)
    {        
          return WrapperEncoder.encode( w, archivo);
    }

    protected DBReporte getWrapper( File xml )
    {
        return XMLReportDecoder.decode( xml );
    }

    protected File guardarHTML( String x, String nombre)
    { 

        // Replaces the last four characters of nombre with ".html". For example, reporte.xml
        // becomes reporte.html. nombre must be at least four characters long.
        File html = new File( nombre.substring( 0, nombre.length()-4 )+".html" ); 
        // try-with-resources closes the writer even when write throws.
        try( BufferedWriter writer = new BufferedWriter( new FileWriter( html )))
        {                 
            writer.write( x );
        } catch( FileNotFoundException ex )
        {
            Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
        } catch( IOException ex )
        {
            Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
        }
        // The File is returned even when writing failed, since errors here are only logged.
        return html;
    }

    /**
     * Blanks claveApi for the empresa row whose emp_id is '1'. It returns true only when exactly
     * one row changed, and false on an SQL error.
     */
    public boolean cleanAPI( String db )
    {
        try
        {
                         
            statement = connect.createStatement();
            return statement.executeUpdate( "UPDATE `"+escaparIdentificador( db )+"`.`empresa` SET `claveApi`='' WHERE `emp_id`='1'" ) == 1;
            
        } catch( SQLException ex )
        {
            Logger.getLogger( Stuff.class.getName() ).log( Level.SEVERE, null, ex );
        }
        return false;
             
    }

    /**
     * Decides whether schema db looks clean. It returns false when disconnected or when the korsan
     * table cannot be counted. It returns true when the schema has no tables or korsan has zero
     * rows. Otherwise every one of these must hold: historial has exactly 4 rows, articulo exactly
     * 1, and creditocliente, venta and compra 0 each.
     */
    public boolean isCleanDB( String db )
    {
        // The table list is read before the connection check, and it comes back empty when
        // disconnected.
        HashMap<String,Boolean> tablas = getTablasEnDB( db );
        historial = false;
        articulos = false;
        creditoCliente = false;
        venta = false;
        compra = false;
        contador = 0;
        // No connection, or a count of -1 (the korsan table could not be counted, for example when
        // it is missing), ends the check as not clean before the other tables are looked at.
        if(!isConectado() || getNumeroDeDatos(db, "korsan") == -1)
            return false;
        // isConectado() is already known to be true at this point, so this test only checks for an
        // empty table list.
        if( isConectado() && tablas.keySet().isEmpty() )       
                return true;
              
        // korsan is counted a second time here, now to compare the count with zero.
        boolean korsan = getNumeroDeDatos( db, "korsan" ) == 0;
        
        if( korsan )
            return true;
        
        verbose( "Korsan: "+korsan );
        
        // A table that is absent from the schema is never visited, so its flag stays false and the
        // result is false.
        tablas.keySet().stream().forEach( key ->{
            // Names are compared in lowercase, so both creditoCliente and creditocliente match.
            switch(key.toLowerCase())
            {
                case "historial":                                      
                   int x =  this.getNumeroDeDatos( db, key );                    
                   // historial must hold exactly 4 rows. Its count is added to contador whether or
                   // not it matches.
                   if(x == 4)
                       historial = true;
                   contador+=x;
                   break;
                case "creditocliente":
                    int creditoClienteCount =  this.getNumeroDeDatos( db, key );
                    // For creditocliente, venta and compra, contador gains only the matching
                    // count, which is 0.
                    if(creditoClienteCount ==0 )
                    {
                        creditoCliente = true;
                        contador+=creditoClienteCount;
                    }
                    break;
                case "articulo":
                    int articuloCount =  this.getNumeroDeDatos( db, key );
                    // articulo must hold exactly 1 row to count as clean.
                    if(articuloCount ==1)
                    {
                        articulos = true;
                        contador+=articuloCount;
                    }
                    
                    break;
                case "venta":
                    int ventaCount =  this.getNumeroDeDatos( db, key );
                    if(ventaCount == 0)
                    {
                        venta = true;
                        contador+=ventaCount;
                    }
                    break;
                case "compra":
                    int compraCount =  this.getNumeroDeDatos( db, key );
                    if(compraCount == 0)
                    {
                        compra = true;
                        contador+=compraCount;
                    }
                    
                    break;
                // Each table not named above costs one COUNT(*) query, and its rows are added to
                // contador.
                default: verbose( "Analizando tabla: "+key );contador+=this.getNumeroDeDatos( db, key );                               
            }
        } );
        
                        
        // Only the five flags decide the result; contador does not.
        return compra && venta && articulos && creditoCliente && historial;
    }
    /**
     * One constant per named outcome, with OK as the no-error case.
     */
    public enum ErroresMySQLDUMP {
        SHOW_FUNCTION,
        SELECT_GTID_MODE,
        UNKNOWN_VARIABLE,
        PACKET_SIZE,
        INSUFFICIENT_PRIVILEGES,
        DUPLICATE_ENTRY,
        OK
    }
}
