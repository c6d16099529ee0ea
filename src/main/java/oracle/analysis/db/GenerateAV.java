/*
 * Turns a JSON model description into an analytic view by running generated PL/SQL over JDBC.
 * jsonToAv2 builds two blocks and hands each to runPLSQL. runPLSQL reuses the caller's connection
 * when it still fits; otherwise it logs in again with a password from the static
 * schema-to-password map. That map is shared across all calls and is seeded while empty. Failures
 * inside jsonToAv2 are printed, not thrown.
 */
package oracle.analysis.db;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.schema.analysis.core.PLSQLAVPackage;

public class GenerateAV {

  
  private static BufferedWriter logSQLOut = null;
  /**
   * Seconds given to Connection.isValid before a reused connection is treated as unusable.
   */
  private static final int timeOut = 12;
  private static HashMap<String,String> schemaToPasswordMap = new HashMap<String,String>();
  
  private static void fillSchemaToPwMap(String user, String password)
  {
  	schemaToPasswordMap.put(user, password);
  }
  
  /*
   * Looks up the password for a schema, falling back to the lowercase
   * schema name when no entry is found.
   */
  public static String schemaToPasswordMapGet(String schemaName, String user, String passw)
  {
    // Only a call made while the map is empty stores a pair; user and password from later calls
    // are not added.
    if ( schemaToPasswordMap.isEmpty() )
      fillSchemaToPwMap(user, passw);
    
    String pass = schemaToPasswordMap.get(schemaName); 
    
    if ( pass == null || pass.isEmpty() )
      pass = schemaToPasswordMap.get(schemaName.toLowerCase());
    
    // Last fallback is the lowercase schema name itself: with only {ADMIN=x} stored, schema "HR"
    // misses both "HR" and "hr" and yields "hr".
    if ( pass == null || pass.isEmpty() )
      pass = schemaName.toLowerCase();
    
    
    return pass;
  }
  
  // doubles single quotes so the value can sit inside a PL/SQL string literal
  private static String escapeLiteral(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }
  
  public static void jsonToAv2( String json, String schemaName, String avPrefix, 
    Connection conn, String user, String password, String dbServer, String dbIpPortServiceName )
  {
    // Creates LOG_AVJSON_OUTPUT, swallowing only sqlcode -955 from the CREATE TABLE and re-raising
    // any other error, so a repeat run does not fail on it.
    String plsqlVerifyLogTable = 
      "BEGIN\r\n"
    + "  EXECUTE IMMEDIATE 'CREATE TABLE LOG_AVJSON_OUTPUT (TS TIMESTAMP,AVJ CLOB)';\r\n"
    + "  EXCEPTION \r\n"
    + "    WHEN OTHERS THEN\r\n"
    + "      IF sqlcode != -0955 THEN RAISE;\r\n"
    + "      END IF;\r\n"
    + "END;\r\n";
      
    // Both values end up inside quoted literals below, so a name like O'Neil is sent as O''Neil.
    String schemaLiteral = escapeLiteral(schemaName);
    String prefixLiteral = escapeLiteral(avPrefix);
    
    // The statements that convertToCLOBSIfNeeded generates for variable c fill the temporary CLOB.
    // Every "<schema>_" in it is then rewritten to "<prefix>_" before the model <prefix>_PROJECT
    // is created, its entity id is looked up and the view is generated.
    String plsql = 
        "declare  c clob;"
      + "  lang_context number := dbms_lob.default_lang_ctx;"
      + "  warning number;"
      + "  dest_offset  integer := 1;"
      + "  src_offset   integer := 1;"
      + "  avjson CLOB := empty_clob();"
      + "  projectName varchar2(516);"
      + "  objOwner varchar2(128);"
      + "  projectID integer;"
      + "  model_id integer;"
      + "  avDDLJSON CLOB := empty_clob();"
      + "  executeDDL boolean := true;"
      + "begin"
      + "  dbms_lob.createtemporary(c,true);"
      +   PLSQLAVPackage.convertToCLOBSIfNeeded(new StringBuilder(json),"c")
      + "\n  avjson := c;\n"
      + "  objOwner := '" + schemaLiteral + "';\n"
      + "  projectName := '" + prefixLiteral + "_PROJECT';\n"
      + "  projectID := null;\n"
      + "  SELECT REPLACE (avjson, '" + schemaLiteral + "_', '" + prefixLiteral + "_') into avjson from dual;\n"
      + "  dbms_av_designer.create_model(projectName, avjson, true, true);\n"
      + "  select entity_id into model_id from ALL_LINEAGE_ENTITIES \n"
      + "  where entity_name  = projectName \n"
      + "      and entity_type  = 'BUSINESSMODEL' \n"
      + "      and upper(owner) = upper(objOwner) \n"
      + "      and application_name = 'AVDESIGNER'; \n"
      + " avDDLJSON := dbms_av_designer.generate_av(objOwner, model_id, avjson, true, true);\n"
      + "--dbms_avtune.auto_cache_modify('" + prefixLiteral + "_PROJECT_AV', REFRESH_INTVL => 0, TUNING_INTVL => 0, ARCHIVE_INTVL => 0);\n"
      + "end;";

    // A failure here is only printed; the main block still runs.
    try {
      runPLSQL( conn, schemaName, plsqlVerifyLogTable, user,  password,  dbServer,  dbIpPortServiceName );
    } catch (Exception e) {
      System.out.println("Faile JSON to AV sql script\n");
    }
        
    System.out.println("Calling JSON to AV ...");
    System.out.println("PLSQL=\n" + plsql);
    
    
    try 
    {
      // The block is written out before running and again on failure, so the last text sent can be
      // inspected.
      debugPrint("/tmp/jsonToAvplsql.txt", plsql);
      runPLSQL( conn, schemaName, plsql,  user,  password,  dbServer,  dbIpPortServiceName );
    } 
    catch (Exception e) 
    {
      System.out.println("JSON to AV FAILED with ..." + e.getMessage());
      debugPrint("/tmp/jsonToAvplsql.txt", plsql);
      e.printStackTrace();
    }
    
    System.out.println("JSON to AV Done");
  }
  
  private static void debugPrint(String path, String plsql) {
    try {
      Files.write( Paths.get(path), plsql.getBytes());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  protected static long runPLSQL(Connection conn, String schemaName, String plsql, String user, String password, String dbServer, String dbIpPortServiceName) throws Exception{
    return runPLSQL( conn, schemaName, plsql, true,  user,  password,  dbServer,  dbIpPortServiceName );
  }

  
  protected static long runPLSQL(Connection conn, String schemaName
          , String plsql, boolean print, String user, String password, String dbServer, String dbIpPortServiceName) throws Exception{
    
    long tm = 0;
    // Here user and password only seed the shared map; the login uses the pw resolved for
    // schemaName.
    String pw = schemaToPasswordMapGet(schemaName, user, password);
    if ( !schemaName.equals("sys") && pw == null ) {
      System.out.println("password for schema " + schemaName + "is missing from predefined hashmap");
      System.exit(1);
    }
    try {
      
      // dbIpPortServiceName follows the password directly, so it must start with the @ part, e.g.
      // "@//host:port/service".
      String connectionStr = "jdbc:oracle:thin:" + schemaName + "/" + pw + dbIpPortServiceName;
      //                          jdbc:oracle:thin:username/password@//hostname:port/servicename
      
      Connection localConn = null;
      // The caller's connection is reused only if it answers within timeOut and its schema equals
      // schemaName exactly, including case.
      if( ( conn == null || !conn.isValid(timeOut) ) 
              || ( !conn.getSchema().equals(schemaName) )
          ) 
      {
        System.out.println("conn is null or invlid");
        localConn = DriverManager.getConnection(connectionStr);
      }
      else
        localConn = conn;
        
      
      CallableStatement cs = localConn.prepareCall(plsql);
      cs.closeOnCompletion();
      // Only execute is timed; the method returns this span in nanoseconds.
      tm = System.nanoTime();
      cs.execute();
      tm = System.nanoTime() - tm;
      logSQL2File( plsql, tm );
      // Only a connection opened here is closed; conn stays the caller's.
      if ( localConn != conn )
        localConn.close();
    }
    catch (SQLException x)
    {
      System.out.println("PLSQL SQL ERROR: " + x.getMessage());
      System.out.println("Schema:" + schemaName + " Query:" + plsql );
      throw new Exception( x );
    }
    catch (Exception e)
    {
      System.out.println("PLSQL run ERROR: " + e.getMessage());
      System.out.println("Schema:" + schemaName + " Query:" + plsql );
      throw new Exception( e );
    }
    return tm;
  }
  
  private static void logSQL2File(String sql, long tm )
  {
    // Writes only when logSQLOut has been set; write errors are printed, not passed on.
    if ( logSQLOut != null )
      try
      {
        logSQLOut.write( sql );
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
  }
}
