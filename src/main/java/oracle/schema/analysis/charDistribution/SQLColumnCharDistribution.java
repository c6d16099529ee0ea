/*
 * Reads per-position character statistics and related column data for a table column straight from
 * an Oracle database through JDBC. Table names pass through a shared TableColumnSanitizer, and
 * column names are quoted by the driver before being formatted into SQL text, while the position
 * limit is bound as a parameter. getColumnCharDistribution runs one query that counts characters
 * per position both from the left and from the reversed value, then trims blank entries from the
 * end of the result; the multi-column methods repeat it per column. Most errors are logged and
 * turn into empty or partial results; only table-name verification in queryObjectColumnNames
 * throws to the caller.
 */
package oracle.schema.analysis.charDistribution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.TableColumnSanitizer;

public class SQLColumnCharDistribution {

    /**
     * Bound into the row-generator queries, where "connect by rownum < 25" yields rows 1 to 24, so
     * SQL positions are 1-based and stop at 24.
     */
    public static final int analysisChars = 25;

    /**
     * Groups the column's values with their row counts, crosses them with the position rows and
     * sums the counts per position and substring character, reading each value from the left.
     */
    private final static String queryFormat =
            "with st as (select %s, count(*) cs from %s group by %s),"
            + "x as (select rownum r from dual connect by rownum < ?) "
            + "select x.r, substr(TO_CHAR(%s), x.r, 1), sum(cs) cs "
            + "from st, x "
            + "group by x.r, substr(TO_CHAR(%s), x.r, 1)"
            + "order by 1, 2";

    /**
     * The same count taken over the reversed text, so position 1 is the last character.
     */
    private final static String queryFormatR
            = "with st as (select %s, count(*) cs from %s group by %s),"
            + "x as (select rownum r from dual connect by rownum < ?) "
            + "select x.r, substr(REVERSE(TO_CHAR(%s)), x.r, 1), sum(cs) cs "
            + "from st, x "
            + "group by x.r, substr(REVERSE(TO_CHAR(%s)), x.r, 1)"
            + "order by 1, 2";

    /**
     * Unions the left-reading count, flagged 0 in the fourth column, with the reversed count,
     * flagged 1, and orders the rows by position, then character. The flag keeps rows of the two
     * directions distinct under UNION. The six %s slots take column, table and column, twice in a
     * row.
     */
    private final static String queryFormatD = "(select * from "
            + "(with st as (select %s le, count(*) cs from %s group by %s),"
            + "x as (select rownum r from dual connect by rownum < ?) "
            + "select x.r, substr(le, x.r, 1), sum(cs) csle, 0  "
            + "from st, x "
            + "group by x.r,substr(le, x.r, 1))) "
            + "UNION"
            + "(select * from "
            + "(with st as (select REVERSE(TO_CHAR(%s)) ri, count(*) cs from %s group by %s),"
            + "x as (select rownum r from dual connect by rownum < ?) "
            + "select x.r, substr(ri, x.r, 1), sum(cs) csri, 1 "
            + "from st, x "
            + "group by x.r,substr(ri, x.r, 1))) "
            + "order by 1, 2";
    
   
   
    /**
     * Created on first use with the connection passed at that time, then reused by later calls
     * whatever connection they pass.
     */
    private static TableColumnSanitizer tableColumnSanitizer;

    private static String verifiedTableName(Connection conn, String tableName) throws Exception {
        if (tableColumnSanitizer==null)
            tableColumnSanitizer=new TableColumnSanitizer(conn);
        return tableColumnSanitizer.verifyTableName(tableName);
    }

    /**
     * Uses JDBC enquoteIdentifier with alwaysQuote false, so the driver decides whether the name
     * needs double quotes.
     */
    private static String quotedColumnName(Connection conn, String columnName) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return st.enquoteIdentifier(columnName, false);
        }
    }

    public static ArrayList<CharDistribution> getColumnCharDistribution(Connection conn, String tableName, String columnName) {
        ArrayList<CharDistribution> res = new ArrayList<CharDistribution>();

        String query;
        try {
            String table = verifiedTableName(conn, tableName);
            String column = quotedColumnName(conn, columnName);
            query = String.format(queryFormatD
                    , column, table, column, column, table, column);
        } catch (Exception e) {
            AnalysisLogger.logError( "SQLColumnCharDistribution.pr("+tableName+"."+columnName+") was aborted due to Exception: " + e.getMessage());
            return res;
        }

            // Both placeholders receive 25, and the timeout is in seconds, as JDBC defines it.
            try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
           
                preparedStatement.setInt( 1, analysisChars );
                preparedStatement.setInt( 2, analysisChars );
                preparedStatement.setQueryTimeout( 1000 );

                try (ResultSet rs = preparedStatement.executeQuery()) {

                    while( rs.next() ) {
                        int pos = rs.getInt( 1 );
                        // substr past the end of a value gives SQL NULL, which the String
                        // constructor stores as char 0; the flag read into dir becomes jR.
                        String cs = rs.getString( 2 );
                        long cnt = rs.getLong( 3 );
                        int dir = rs.getInt( 4 );

                        CharDistribution r = new CharDistribution( pos, cs, cnt, dir );
                        
                        res.add( r );
                    }// while

                }catch (Exception ex) {
                    // A failure while reading keeps the rows already added to res.
                    AnalysisLogger.logError( "SQLColumnCharDistribution.rs("+query+") was aborted due to Exception: " + ex.getMessage());                                            
                }
            } catch (Exception e) {
                AnalysisLogger.logError( "SQLColumnCharDistribution.pr("+query+") was aborted due to Exception: " + e.getMessage());                                            
            }//try

        res.trimToSize();

            // drop trailing entries whose character is empty or whitespace
            int maxPos=res.size();
            // Oracle's default ascending order puts NULL characters after the others within a
            // position. The scan stops at the first entry from the end that is neither char 0 nor
            // whitespace, so blank entries earlier in the list stay; for example, a tail 'x',' ',0
            // loses only its last two entries.
            for (int i=res.size()-1; i>=0 && (res.get(i).c==0 || Character.isWhitespace(res.get(i).c));i--) {
                maxPos=i;
            }
         
        
            // Removing from the end keeps the indexes below maxPos valid while entries are
            // removed.
            for (int i=res.size()-1;i>=maxPos;i--) {
                res.remove(i);
            }
            res.trimToSize();

        return res;
    }// getColumnCharDistribution
    
    /**
     * Results are keyed by the given column name; a repeated name keeps the later result, and a
     * failed column maps to an empty list.
     */
    public static HashMap<String, ArrayList<CharDistribution>> getColumnsCharDistribution(Connection conn, String tableName, String[] columnNames) {

        ArrayList<CharDistribution> tmp = null;
        HashMap<String, ArrayList<CharDistribution>> res = new HashMap<String, ArrayList<CharDistribution>>();

        for (String columnName : columnNames) {
            tmp = getColumnCharDistribution(conn, tableName, columnName);

            res.put(columnName, tmp);
        }

        return res;
    }
    
    /**
     * Same as the array form, for a list of names.
     */
    public static HashMap<String, ArrayList<CharDistribution>> getColumnsCharDistribution(Connection conn, String tableName, ArrayList<String> columnNames) {

        ArrayList<CharDistribution> tmp = null;
        HashMap<String, ArrayList<CharDistribution>> res = new HashMap<String, ArrayList<CharDistribution>>();

        for (String columnName : columnNames) {
            tmp = getColumnCharDistribution(conn, tableName, columnName);
            res.put(columnName, tmp);
        }

        return res;
    }
    
    public static ArrayList<String> queryObjectColumnNames(Connection conn, String object) throws Exception {

        ArrayList<String> res = new ArrayList<String>();

        if (tableColumnSanitizer==null)
            tableColumnSanitizer=new TableColumnSanitizer(conn);
        
        // A verification failure is thrown to the caller rather than logged.
        object=tableColumnSanitizer.verifyTableName(object);
        
        
        // Binding 1 makes "rownum < 1" match no rows, so only the result set's metadata, which
        // lists the columns, is used.
        String query = "select * from "+object+" where rownum<?";

            try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                preparedStatement.setInt(1, 1);

                try (ResultSet rs = preparedStatement.executeQuery()) {

                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        res.add(md.getColumnName(i));
                    }

                }catch (Exception ex) {
                    AnalysisLogger.logError( "queryObjectColumnNames.rs("+query+") was aborted due to Exception: " + ex.getMessage());                                            
                }
            } catch (Exception e) {
                AnalysisLogger.logError( "queryObjectColumnNames.pr("+query+") was aborted due to Exception: " + e.getMessage());                        
        }//try

        return res;
    }

    /**
     * Produces the value-to-count map taken by CharDistribution.getColumnCharDistribution and the
     * CharacterDistributionArrays constructor, with every value read as a string.
     */
    public static HashMap<String, Integer>  getColumnValues(Connection conn, String tableName, String columnName) {
        
        HashMap<String, Integer> res = new HashMap<String, Integer>();
        
        // count of the column skips NULLs, so the NULL value group is stored under a null key with
        // count 0.
        String queryTemplate = "select %s,count(%s) cnt from %s group by %s";
        
        String query;
        try {
            String table = verifiedTableName(conn, tableName);
            String column = quotedColumnName(conn, columnName);
            query = String.format(queryTemplate, column, column, table, column);
        } catch (Exception e) {
            AnalysisLogger.logError( "getColumnValues.pr("+tableName+"."+columnName+") was aborted due to Exception: " + e.getMessage());
            return res;
        }
        

        try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {

            try (ResultSet rs = preparedStatement.executeQuery()) {
                
                while (rs.next()) {
                    String key = rs.getString(1);
                    int value = rs.getInt(2);
                    
                    res.put(key, value);                
                }
            } catch (Exception ex) {
                AnalysisLogger.logError( "getColumnValues.rs("+query+") was aborted due to Exception: " + ex.getMessage());                        
            }

        } catch (Exception e) {
            AnalysisLogger.logError( "getColumnValues.pr("+query+") was aborted due to Exception: " + e.getMessage());                        
        }
        
        return res;
    }

}
