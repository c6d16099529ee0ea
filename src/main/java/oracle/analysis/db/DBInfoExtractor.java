/*
 * Opens read-only JDBC connections and pairs one with a new DBInfo. The one-argument
 * generateConnection takes the user and password out of a thin-style URL and passes them to the
 * three-argument form. That form builds the driver properties through generateProperties and
 * retries the connect.
 */
package oracle.analysis.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.schema.analysis.queryanalysis.DBInfo;

public class DBInfoExtractor
{
  public Connection conn = null;
  public DBInfo dbInfo;
  public DBInfoExtractor(Connection connection)
  {
    try
    {
      this.conn = connection;
      dbInfo = new DBInfo();
    }
    catch (Exception e)
    {
      System.out.println("ERROR: " + e.getMessage());
    }
  }
  
  public static Connection generateConnection( String url ) throws Exception 
  {
    // jdbc:oracle:thin:user/pass@host:port:sid
    String user = "";
    String pass = "";
    
    int at    = url.indexOf("@");
    int slash = url.indexOf("/");
    // For "jdbc:oracle:thin:u/p@h:1:s" the offsets are colon=17, slash=18 and at=20, giving user
    // "u" and pass "p"; in "...thin:@//h:1/s" the first slash comes after the @, so both stay
    // empty.
    int colon = url.indexOf("thin:")+5;
    
    if ( colon < slash && slash < at )
    {
      user = url.substring( colon, slash );
      pass = url.substring( slash+1, at );
    }
    
    return DBInfoExtractor.generateConnection( url, user, pass );
  }
  
  /**
   * jdbc:oracle:thin:user/pass@host:port:sid
   */
  public static Connection generateConnection( String url, String user, String pass ) throws Exception 
  {
    Connection conn = null;
    // hide any password embedded in the url
    System.out.println( "Using: " + String.valueOf( url ).replaceFirst( "(thin:[^/@]*/)[^@]*@", "$1****@" ) );
    Properties props = generateProperties( user, pass );
    
    int retries = 0;
    Exception ex = null;
    // The post-increment lets retries 0 through 5 pass, so there are at most six attempts; the
    // loop also ends once a connection is open.
    while ( ( conn == null || conn.isClosed() ) && (retries++) <= 5 )
    {
      try
      {
        conn = DriverManager.getConnection( url, props );
        conn.setReadOnly( true );
      }
      catch ( SQLException e )
      {
        System.out.println( e.getMessage() + " : " + e.getSQLState() );
        ex = e;
      }
      catch ( Exception e )
      {
        System.out.println( e.getMessage() );
        ex = e;
        conn = null;
      }
    }
    
    // If every attempt fails, ex holds the last caught exception and is rethrown.
    if ( conn == null || conn.isClosed() )
    {
      throw ex;
    }
    
    return conn;
  }
  
  private static Properties generateProperties( String user, String pass ) 
  {
    Properties props = new Properties();
    props.setProperty("user", user );
    props.setProperty("password", pass );
    props.setProperty("connectTimeout","7200");
    props.setProperty("autoReconnect","true");
    props.setProperty("maxReconnects","100");
    return props;
  }
}
