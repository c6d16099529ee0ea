package oracle.schema.analysis.core;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.SQLOperations;

/**
 * This class is responsible for calculating relationships and joins using PLSQL procedure calls
 */
public class PLSQLAVPackage {

    /**
     * Static and shared by all instances; each constructor call replaces it with that instance's
     * connection.
     */
    public static Connection currentConn = null;

    /**
     * The order matters: installPackageIfNeeded may switch the O2M flags off, and the version is
     * read only if some PL/SQL flag is still on afterwards. The version stays null otherwise,
     * which pLSQLVersionErlierThen treats as the older calling form.
     */
    public PLSQLAVPackage(Connection conn, String projectName) {
        currentConn = conn;
        this.projectName = projectName;
        resetPlsqlErrorCounter();
        installPackageIfNeeded(conn, false);
        if (GlobalEnv.usePLSQL4O2M || GlobalEnv.usePLSQL4FKPK || GlobalEnv.getUsePLSQL()) {
            version = getVersion(conn);
        }
    }

    private static long sampleSizeInRows4O2M = GlobalEnv.getInteger("sampleSizeInRows", 50000);
    /**
     * Static, so it is read from GlobalEnv once, when the class loads. It is bound as the maxsize
     * argument of findhier_tf.
     */
    private static long maxsize = GlobalEnv.getInteger("PLSQLAVPackageMaxSize", 9999999);

    private long sampleSizeInRows4FK2PK = GlobalEnv.getInteger("SchemaBrowseSampleSize", 100000);

    /**
     * Packages earlier than this version are called without the BUSINESSMODEL and columnlist
     * arguments.
     */
    private static String PLSQLAVChangeVersion = GlobalEnv.getString("PLSQLAVChangeVersion", "21.5.999.0.484");//package version from which the newer calling form is used

    private String progressIndicatorName = "";

    private static final int maxLiteralBlock = 3000;//maximum length of a single string literal block

    public String getProgressIndicatorName() {
        return progressIndicatorName;
    }

    public void setProgressIndicatorName(String _progressIndicatorName) {
        this.progressIndicatorName = _progressIndicatorName;
    }

    /**
     * @return  The PL/SQL Package DDL String.
     */
    private static String getDDLString() {
        return PLSQLPackageDDLString.getDDLString();
    }

    /**
     *
     * @param conn
     * @return True if the AUTOAV Package exists, False otherwise
     */
    private static boolean isPackageInstalled(Connection conn) {
        // Any exception is logged and reported as not installed, so the caller would then try to
        // install.
        boolean ret = false;
        int res;
        String query = "select * from SYS.DBA_PROCEDURES where object_type='PACKAGE' AND OBJECT_NAME ='AUTOAV'";
        try (Statement  stmt = conn.createStatement())
        {
            res = stmt.executeUpdate(query);
            if (res > 1)
            {
                ret = true;//if installed, we dont have to install it
            }
        } catch (Exception ex) {
            AnalysisLogger.log("Failed AUTOAVPLSQL (INSTALL) Query: " + query + " ; ERROR " + ex.getMessage());
        }

        return ret;
    }

    /**
     *
     * @param conn
     * @param forceinstall  True if force install or install if not already installed, False otherwise
     * @return False in case of failure parsing or creating the package, True otherwise
     */
    public static boolean installPackageIfNeeded(Connection conn, boolean forceinstall) {
        boolean ret = true;

        if (GlobalEnv.usePLSQL4O2M) {
            //check if current version of Oracle supports o2m PLSQL
            try {
                DatabaseMetaData dbMetaData = conn.getMetaData();
                // Accepted when (major >= 12 and minor >= 2) or major > 12. For example, 12.1 is
                // rejected, while 12.2 and 19.3 are accepted.
                int db_major_version = dbMetaData.getDatabaseMajorVersion();
                int db_minor_version = dbMetaData.getDatabaseMinorVersion();

                /*
                   Check Oracle version for O2M compatibility (12.2 or later).
                */
                if (!(db_major_version >= 12 && db_minor_version >= 2 || db_major_version > 12)) {
                    AnalysisLogger.log("populatePLSQLPackage: Oracle Version too old (" + db_major_version + "." + db_minor_version + ") - cannot use o2m plsql");
                    GlobalEnv.usePLSQL4O2MDEBUG = false;
                    GlobalEnv.usePLSQL4O2M = false;
                }
            } catch (Exception ex) {
                // Unlike the old-version branch, a metadata failure also turns off the global
                // usePLSQL setting.
                AnalysisLogger.log("Failed populatePLSQLPackage: Cant read Oracle Server Version - cannot use o2m plsql");
                GlobalEnv.usePLSQL4O2MDEBUG = false;
                GlobalEnv.usePLSQL4O2M = false;
                GlobalEnv.put("usePLSQL", false);

            }
        }

        //Print PLSQL config settings
        AnalysisLogger.log("usePLSQL           :" + GlobalEnv.getUsePLSQL());
        AnalysisLogger.log("usePLSQLDEBUG      :" + GlobalEnv.usePLSQLDEBUG);
        // Per-feature flags are logged only when they differ from the overall setting.
        if (GlobalEnv.usePLSQL4O2M != GlobalEnv.getUsePLSQL())
            AnalysisLogger.log("usePLSQL4O2M       :" + GlobalEnv.usePLSQL4O2M);
        if (GlobalEnv.usePLSQL4O2MDEBUG != GlobalEnv.usePLSQLDEBUG)
            AnalysisLogger.log("usePLSQL4O2MDEBUG  :" + GlobalEnv.usePLSQL4O2MDEBUG);
        if (GlobalEnv.usePLSQL4FKPK != GlobalEnv.getUsePLSQL())
            AnalysisLogger.log("usePLSQL4FKPK      :" + GlobalEnv.usePLSQL4FKPK);
        if (GlobalEnv.usePLSQL4FKPKDEBUG != GlobalEnv.usePLSQLDEBUG)
            AnalysisLogger.log("usePLSQL4FKPKDEBUG :" + GlobalEnv.usePLSQL4FKPKDEBUG);



        //Get PLSQL Package Version
        if (GlobalEnv.getUsePLSQL())
            AnalysisLogger.log("AUTOAVPLSQLversion :" + getVersion(conn));



        //check if we need to create the package
        if (GlobalEnv.usePLSQL4O2M == !GlobalEnv.usePLSQL4O2M)// never true, so the package is not installed from here
        {
            //if we want to use the PLSQL package o2m or FKPK
            if (GlobalEnv.usePLSQL4O2M || GlobalEnv.usePLSQL4FKPK) {
                //see if we need to actually install it (by forceinstal flag or it is not installed already)
                if (forceinstall || !isPackageInstalled(conn)) {
                    try (Statement st = conn.createStatement())
                    {
                        //try installing it
                        String ddl_string = getDDLString();
                        AnalysisLogger.log(ddl_string);
                        st.executeUpdate(ddl_string);
                    } catch (Exception ex) {
                        // A failed install is logged and reported through the return value;
                        // nothing is thrown.
                        AnalysisLogger.log("Faild creating AUTOAV package, ERROR:" + ex.getMessage());
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Create a JSON String including the Owner and Table name:
     * <p>
     * { "DimOwner": "owner name" , "DimTable": "table name" }
     *
     * @param owneName  Table Owner Name.
     * @param tableName Table Name.
     * @return The JSON String.
     */
    private static String createJsonTableObject(String owneName, String tableName) {
        final String template = "{\"DimOwner\":\"%s\",\"DimTable\":\"%s\"}";
        // Only the table name has its double quotes stripped; the owner is inserted as given.
        return String.format(template, owneName, SQLOperations.removeDoubleQuoteForPrepareStatement(tableName));
    }

    /**
     * Create JSON string including list of object definition according to the <tt>createJsonTableObject</tt>
     * method output.
     *
     * @param owneName  Table Owner Name.
     * @param tableName Table Name.
     * @return JSON String including list of object definition according to the <tt>createJsonTableObject</tt>
     * method output.
     */
    private static String createJsonTableObjectList(String owneName, String[] tableName) {
        //open String
        StringBuilder jsonTableObjectList = new StringBuilder("[");

        //loop all tables
        boolean first = true;
        // Null and empty names are skipped without leaving a stray comma. An array holding only
        // such names yields "[]".
        for (String name : tableName) {
            if (name != null && !name.isEmpty()) {
                //add comma if needed
                if (!first) {
                    jsonTableObjectList.append(",");
                } else {
                    first = false;
                }
                //create owner name and table name JSON object
                String tableObj = createJsonTableObject(owneName, name);
                jsonTableObjectList.append(tableObj);
            }
        }

        jsonTableObjectList.append("]");

        return jsonTableObjectList.toString();

    }

    /**
     * Convert JSON string to CLOB if needed.
     *
     * @param jsonTableObjectList JSON string to convert.
     * @return JSON CLOB string.
     */
    public static String convertToCLOBSIfNeeded(StringBuilder jsonTableObjectList) {
        // Input shorter than maxLiteralBlock is returned as one quoted literal; exactly 3000
        // characters already goes through the chunked form. The argument is changed in place: full
        // blocks are deleted from it, and only the final block is left in it. For example, 7000
        // characters become to_clob('3000')||to_clob('3000')||to_clob('1000'). 6000 characters
        // give two blocks, because the loop needs more than 3000 remaining.
        if (jsonTableObjectList.length() < maxLiteralBlock) //if we have less than maxLiteralBlock characters, encapsulate the string in a literal and return it
        {
            return "'" + jsonTableObjectList.toString() + "'";
        }
        String tmp = jsonTableObjectList.substring(0, maxLiteralBlock);//get a sub string of allowed size
        // This is only an initial capacity. For example, 7000 characters give 7000 + 98000/3000 +
        // 14 = 7046.
        StringBuilder newJsonTableObjectList = new StringBuilder(jsonTableObjectList.length() + ((jsonTableObjectList.length() * 14) / maxLiteralBlock) + 14);//original size plus an approximate overhead of 14 characters per block for the "')||to_clob('" separators
        jsonTableObjectList = jsonTableObjectList.delete(0, maxLiteralBlock);//remove these characters from the main string
        newJsonTableObjectList.append("to_clob('" + tmp);//add the first block to the large string

        //from now on, keep cutting the remaining string into blocks of maxLiteralBlock and adding them
        while (jsonTableObjectList.length() > maxLiteralBlock) {
            tmp = jsonTableObjectList.substring(0, maxLiteralBlock);
            newJsonTableObjectList.append("')||to_clob('" + tmp);
            jsonTableObjectList = jsonTableObjectList.delete(0, maxLiteralBlock);
        }
        //finish by appending the last occurrence
        newJsonTableObjectList.append("')||to_clob('" + jsonTableObjectList + "')");

        return newJsonTableObjectList.toString();
    }

    /**
     * Convert JSON string to DBMS_LOB.append statements on the given CLOB if needed.
     *
     * @param jsonTableObjectList JSON string to convert.
     * @param clobName name of the CLOB variable to append to.
     * @return JSON literal or DBMS_LOB.append statements.
     */
    public static String convertToCLOBSIfNeeded(StringBuilder jsonTableObjectList, String clobName) {
        // Short input returns a quoted literal, while long input returns newline-separated
        // DBMS_LOB.append statements on clobName. The caller must handle both shapes. The argument
        // is consumed in the same way as in the other overload.
        if (jsonTableObjectList.length() < maxLiteralBlock) //if we have less than maxLiteralBlock characters, encapsulate the string in a literal and return it
        {
            return "'" + jsonTableObjectList.toString() + "'";
        }
        String tmp = jsonTableObjectList.substring(0, maxLiteralBlock);//get a sub string of allowed size
        StringBuilder newJsonTableObjectList = new StringBuilder(jsonTableObjectList.length() + ((jsonTableObjectList.length() * 14) / maxLiteralBlock) + 14);//original size plus an approximate overhead per block
        jsonTableObjectList = jsonTableObjectList.delete(0, maxLiteralBlock);//remove these characters from the main string
        newJsonTableObjectList.append("DBMS_LOB.append(" + clobName + ",'" + tmp + "');");//add the first block to the large string

        //from now on, keep cutting the remaining string into blocks of maxLiteralBlock and adding them
        while (jsonTableObjectList.length() > maxLiteralBlock) {
            tmp = jsonTableObjectList.substring(0, maxLiteralBlock);
            newJsonTableObjectList.append("\nDBMS_LOB.append(" + clobName + ",'" + tmp + "');");
            jsonTableObjectList = jsonTableObjectList.delete(0, maxLiteralBlock);

        }
        //finish by appending the last occurrence
        newJsonTableObjectList.append("\nDBMS_LOB.append(" + clobName + ",'" + jsonTableObjectList + "');");

        return newJsonTableObjectList.toString();
    }


    /**
     * o2m[i][j] true means column i may be one-to-many with column j. Indices come from the
     * columns map.
     */
    private boolean[][] o2m = null;
    /**
     * o2o[j] holds the lead column index that j is one-to-one with. 0 means none, so column 0 can
     * never serve as a lead.
     */
    private int[] o2o = null;
    private int nf = 0;
    private HashMap<String, Integer> columns = null;
    private long[] columnStatisticsCD = null; // distinct count (trailing number is the rowcount)
    private String projectName;

    /**
     * Returns null when O2M PL/SQL is disabled. Otherwise each row is [source, stripped
     * relationship, target], and rows with a null source or target are dropped.
     */
    public ArrayList<String[]> calculateRelationships(Connection conn, String _table, String projectName, Schema schema) throws Exception {
        if (!GlobalEnv.usePLSQL4O2M) {
            return null;
        }
        long st = System.currentTimeMillis();

        ArrayList<String[]> res = new ArrayList<>();
        String[] row = new String[3];

        String table = _table;

        //check if we have user name as prefix
        String user = SQLOperations.getUserFromTableName(table);
        if (user == null || user.isEmpty()) {//if no user.table structure
            user = conn.getSchema();//use current schema
        } else {//if using user.table structure
            // The user prefix and the one-character separator after it are removed.
            table = table.substring(user.length() + 1);//then change table to table without user
        }

        String limitDimsColsString = generateLimitString(schema, table);
        //older package versions are called without the business model tag and column list
        String query;
        // A null or unread package version also counts as older.
        boolean olderVersion = pLSQLVersionErlierThen(PLSQLAVChangeVersion);
        if (olderVersion) {
            query = "select source_col, relationship, target_col from table(DBMS_AV_AUTO.findhier_tf(?" +//schema name
                    ", ?" + //table name
                    ", maxsize => ?" +
                    ")" +
                    ") test" +
                    " order by 1, 3, 2";

        } else { //with business model tag
            query = "select source_col, relationship, target_col from table(DBMS_AV_AUTO.findhier_tf(?" +//schema name
                    ", ?" + //table name
                    ", BUSINESSMODEL=>?" + //business model
                    ", maxsize => ?" +
                    (limitDimsColsString.isEmpty() ? "" : ", columnlist=>?") +
                    ")" +
                    ") test" +
                    " order by 1, 3, 2";
        }

        System.out.println("Running: " + query);

        String err = null;
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            if (GlobalEnv.getBoolean("generateExceptioninCalculateRelationships")) {
                throw new Exception("activated generateExceptioninCalculateRelationships");
            }
            // The binds must follow the placeholder order of the chosen query: user, table,
            // business model (newer form only), maxsize, then columnlist (newer form with a
            // non-empty list only).
            int p = 1;
            stmt.setString(p++, user);
            stmt.setString(p++, table);
            if (!olderVersion) {
                stmt.setString(p++, progressIndicatorName);
            }
            stmt.setLong(p++, maxsize);
            // This must match the columnlist condition used when the query text was built.
            if (!olderVersion && !limitDimsColsString.isEmpty()) {
                stmt.setString(p++, limitDimsColsString);
            }
            try (ResultSet rset = stmt.executeQuery()) {
                String col1;
                String col2;
                while (rset.next()) {
                    row = new String[3];

                    col1 = rset.getString(1);
                    col2 = rset.getString(3);

                    if (col1 != null && col2 != null) {
                        row[0] = col1;
                        row[1] = rset.getString(2);
                        row[1] = row[1] != null ? row[1].strip() : null;
                        row[2] = col2;
                        res.add(row);
                    }
                }
            } catch (SQLException ex) {
                // SQL errors are rethrown unchanged and do not disable the package.
                err = "AUTOAVPLSQL Failed Executing (O2M) query: " + query + " ; " + ex.getMessage();
                AnalysisLogger.log(err);
                incrementPlsqlErrorCounter();

                throw ex;
            } catch (Exception ex) {
                //Failed executing the query
                err = "AUTOAVPLSQL Failed Executing (O2M) query: " + query + " ; " + ex.getMessage();
                AnalysisLogger.log(err);
                incrementPlsqlErrorCounter();

                // In O2M debug mode, non-SQL failures are swallowed and the rows read so far are
                // returned.
                if (!GlobalEnv.usePLSQL4O2MDEBUG) {
                    throw new Exception(err);
                }

            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            // err is set only when the inner handler has already logged the failure. The package
            // is then disabled globally before rethrowing.
            if (err != null) {//If we have already caught this exception we just rethrow the exception
                GlobalEnv.avoidPLSQLPackage();

                throw ex;
            } else { //couldn't create the statement
                // This also catches the forced generateExceptioninCalculateRelationships
                // exception, because err is still null at that point. It is logged and counted,
                // and an empty list is returned.
                AnalysisLogger.log("Faild creating statement in AUTOAV package (O2M), error:" + ex.getMessage());

                incrementPlsqlErrorCounter();
                //Not stopping the analysis for this exception
            }

        }

        StringBuilder queryLog = new StringBuilder(query + ";  -- findhier_tf(" + table + ") execution time:" + ((System.currentTimeMillis() - st)) + "[ms]" + "\n");
        if (res != null) {
            for (String[] r : res) {
                if (r != null) {
                    for (String col : r) {
                        if (col != null) {
                            queryLog.append(col + "\t");
                        }
                    }
                }
                queryLog.append("\n");
            }
        }

        commitIfPossible(conn);

        AnalysisLogger.log(queryLog.toString());
        return res;
    }

    private static void commitIfPossible(Connection conn) throws SQLException {
        // JDBC rejects commit() while auto-commit is on, so commit is called only in manual-commit
        // mode.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }

    }

    /**
     * Generate a limit string
     *
     * @param schema schema to use
     * @param table table to use
     * @return The restriction String.
     */
    private String generateLimitString(Schema schema, String table) {
        // An empty string means no columnlist argument is bound.
        if (schema == null || schema.getTable(table) == null || schema.getTable(table).getColumns().size() == 0) {
            return "";
        }
        StringBuilder retVal = new StringBuilder();
        retVal.append("[");
        for (Column c : schema.getTable(table).getColumns()) {
            String colName = c.getName();
            retVal.append("\"" + colName + "\",");
        }
        // The trailing comma is replaced. At least one column is guaranteed by the check above, so
        // columns A and B give ["A","B"].
        retVal.replace(retVal.length() - 1, retVal.length(), "]");

        return retVal.toString();
    }

    /**
     * Determines if PLSQL package version is older then the provided version
     *
     * @param targetVersion version string
     * @return true if current AUTOAV package version is older then the target version
     */
    private boolean pLSQLVersionErlierThen(String targetVersion) {
        // A null version counts as older. A version or target without a dot counts as not older.
        if (version == null || targetVersion == null) {
            return true;
        }
        if (!version.contains(".") || !targetVersion.contains(".")) {
            return false;
        }

        String tmp = version.toLowerCase();
        // The string is cut at the first 'd' after position 0, ignoring case. For example,
        // "21.6.1d2" is compared as "21.6.1".
        int loc = tmp.indexOf("d");
        if (loc > 0) {
            tmp = tmp.substring(0, loc);
        }

        String[] versionFields = tmp.split("\\.");
        String[] stringFields = targetVersion.split("\\.");
        int index = 0, s, v;
        // Fields are compared numerically from left to right, and the first difference decides.
        // With the default target, "21.5.999.0.483" is older and "22.1" is not. "21.5" is older
        // because it runs out of fields, and an equal version is not older.
        for (String field : stringFields) {
            if (index >= versionFields.length) {
                return true;
            }
            s = 0;
            v = 0;
            try {
                s = Integer.parseInt(field);
                v = Integer.parseInt(versionFields[index++]);
            } catch (Exception ex) {
                AnalysisLogger.log("Failed to analyze AUTOAV PLSQL Package version number(" + version + "): " + ex.getMessage());
                // An unparsable field compares as equal, so the next field decides.
                v = s;//treat an unreadable field as equal
            }
            if (v < s) {
                return true;
            }
            if (v > s) {
                return false;
            }
        }
        return false;
    }

    /**
     *
     * @param owner        tables owner name
     * @param tableName    Tables name
     * @param dimTableName Array of dimension tables names
     * @return The query string.
     */
    private String generateFindJoinQuery(String owner, String tableName, String[] dimTableName) {
        // Placeholders: 1 is the dimension-table JSON CLOB, 2 is the owner, 3 is the table, and 4
        // is the business model (newer form only). The fourth positional argument is always an
        // empty literal. The order of the six output columns is what calculateJoins and
        // fillClassValues(String, ...) index into.
        StringBuilder query = new StringBuilder("select * from json_table(DBMS_AV_AUTO.find_fact_joins(");

        query.append("?");
        query.append(",?");
        query.append(",?");
        query.append(",''");

        if (!pLSQLVersionErlierThen(PLSQLAVChangeVersion)) {
            query.append(", BUSINESSMODEL=>?");
        }

        query.append("),'$[*]' columns (");
        query.append("DimOwner      varchar2(30) PATH '$.DimOwner',");
        query.append("DimTable      varchar2(30) PATH '$.DimTable',");
        query.append("DimColumn     varchar2(30) PATH '$.DimColumn',");
        query.append("col           varchar2(30) PATH '$.Column',");
        query.append("matchpct      number(22,3) path '$.MatchPercent',");
        query.append("DistinctRatio number(22,3) path '$.DistinctRatio'))");

        return query.toString();
    }

    /**
     *
     * @param conn
     * @param schemaName
     * @param _table       fact table name
     * @param dimTableName dimension table name
     * @param projectName
     * @return
     * @throws Exception
     */
    public ArrayList<String[]> calculateJoins(Connection conn, String schemaName, String _table, String[] dimTableName, String projectName) throws Exception {
        long st = System.currentTimeMillis();

        ArrayList<String[]> res = new ArrayList<>();
        String[] row = new String[6];
        String table = _table;

        //check if we have user name as prefix
        if (schemaName == null || schemaName.isEmpty()) {//if no user.table structure
            schemaName = conn.getSchema();//use current schema
        } else if (table.startsWith(schemaName + ".")) {//if using user.table structure
            table = table.substring(schemaName.length() + 1);//then change table to table without user
        }
        String query = generateFindJoinQuery(schemaName, table, dimTableName);

        if (GlobalEnv.usePLSQL4FKPKDEBUG) {
            AnalysisLogger.log(query.toString());
        }

        String err = null;
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            if (GlobalEnv.getBoolean("generateExceptioninCalculateJoins")) {
                throw new Exception("activated generateExceptioninCalculateJoins");

            }
            Clob dimTables = conn.createClob();
            dimTables.setString(1, createJsonTableObjectList(schemaName, dimTableName));
            stmt.setClob(1, dimTables);
            stmt.setString(2, schemaName);
            stmt.setString(3, table);
            // This uses the same version test as generateFindJoinQuery, so the bind count matches
            // the placeholders.
            if (!pLSQLVersionErlierThen(PLSQLAVChangeVersion)) {
                stmt.setString(4, progressIndicatorName);
            }
            try (ResultSet rset = stmt.executeQuery()) {
                String col;
                while (rset.next()) {
                    row = new String[6];
                    for (int i = 0; i < 6; i++) {
                        col = rset.getString(i + 1);
                        // All six values, including the numeric ones, go through
                        // addDoubleQuoteForOracle.
                        row[i] = SQLOperations.addDoubleQuoteForOracle(col);
                    }
                    res.add(row);
                }
            } catch (SQLException ex) {

                // Unlike calculateRelationships, every failure path here disables the PL/SQL
                // package globally.
                GlobalEnv.avoidPLSQLPackage();
                throw ex;

            } catch (Exception ex) {
                //Failed executing the query

                GlobalEnv.avoidPLSQLPackage();
                err = "AUTOAVPLSQL (FK-PK) - Query: " + query + " ; " + ex.getMessage();
                AnalysisLogger.log(err);

                incrementPlsqlErrorCounter();
                if (!GlobalEnv.usePLSQL4FKPKDEBUG) {
                    throw new Exception(err);
                }
            }
        } catch (SQLException ex) {
            GlobalEnv.avoidPLSQLPackage();
            throw ex;
        } catch (Exception ex) {

            GlobalEnv.avoidPLSQLPackage();
            if (err != null)//already logged while executing the query
            {
                throw ex;
            } else { //couldn't create the statement
                // The statement-creation failure and the forced test exception end here; the
                // package is disabled, and an empty list is returned.
                AnalysisLogger.log("Faild creating statement in AUTOAV package (FK-PK), error:" + ex.getMessage());
                incrementPlsqlErrorCounter();
                //Not stopping the analysis for this exception
            }

        }

        StringBuilder queryLog = new StringBuilder(query.toString() + ";  -- find_fact_joins(" + table + ") execution time:" + (System.currentTimeMillis() - st) + "[ms]" + "\n");
        if (res != null) {
            for (String[] r : res) {
                if (r != null) {
                    for (String col : r) {
                        if (col != null) {
                            queryLog.append(col + "\t");
                        }
                    }
                }
                queryLog.append("\n");
            }
        }


        commitIfPossible(conn);
        AnalysisLogger.log(queryLog.toString());
        return res;
    }

    /**
     *
     * @return projectname
     */
    public String getProjectName() {
        return projectName;
    }

    private String version;

    /**
     *
     * @param conn
     * @return the AUTOAV package version, or null if it could not be read
     */
    public static String getVersion(Connection conn) {

        // This never throws. The inner throw is caught by the outer catch, so a failed read
        // returns null after switching all PL/SQL flags off.
        String res = null;
        String err;
        String query = "select dbms_av_auto.get_version from sys.dual";
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rset = stmt.executeQuery(query)) {
                if (rset.next()) //should return only one
                {
                    res = rset.getString(1);
                }
                rset.close();
            } catch (Exception ex) {
                err = "Failed AUTOAVPLSQL (Version) Query: " + query + " ; ERROR " + ex.getMessage() + " -- Reverting to java only mode";
                GlobalEnv.usePLSQL4O2M = false;
                GlobalEnv.usePLSQL4FKPK = false;
                GlobalEnv.put("usePLSQL", false);
                GlobalEnv.reGetUsePLSQL();
                AnalysisLogger.log(err);
                if (!GlobalEnv.usePLSQLDEBUG) {
                    throw new Exception(err);
                }
            }

        } catch (Exception ex) {
            AnalysisLogger.log("Faild creating statement in AUTOAV package (Version), error:" + ex.getMessage());
        }

        return res;


    }

    /**
     *
     * @param res
     * @param columnName
     * @param columnStatisticsCD
     */
    public void fillClassValues(ArrayList<String[]> res, String[] columnName, long[] columnStatisticsCD) {
        // If any argument is null, the fields from a previous call are left unchanged.
        if (res == null || columnName == null || columnStatisticsCD == null) {
            return;
        }

        nf = columnName.length;

        this.columnStatisticsCD = columnStatisticsCD;

        //create the o2m matrix
        o2m = new boolean[nf][nf];
        for (int i = 0; i < nf; i++) {
            for (int j = 0; j < nf; j++) {
                // Every off-diagonal pair starts as possibly one-to-many. The statistics and the
                // PL/SQL rows only refine this.
                o2m[i][j] = (i != j);
            }
        }

        //o2o[j] holds the index of the column j is one-to-one with, 0 if none
        o2o = new int[nf];

        //populate the columns map
        columns = new HashMap<>();//creates labels to columns
        int cId = 0;//labels the first column

        for (String name : columnName) {
            //put column in map and increase counter for next
            columns.put(name, cId++);
        }

        // columnStatisticsCD is expected to hold one distinct count per column followed by the row
        // count.
        long rowCount = columnStatisticsCD[columnStatisticsCD.length - 1];//last one is the row count

        // Index 0 is excluded here and again below by the i > 0 and j > 0 checks. For example,
        // with 100 rows, CD[i]=100 and CD[j]=40 clear o2m[i][j], and CD[i]=1 with CD[j]=5 clears
        // o2m[j][i].
        for (int i = 1; i < nf; i++) {//we start at 1, the first column is skipped
            for (int j = 1; j < nf; j++) {
                if (columnStatisticsCD[i] <= 1 && columnStatisticsCD[j] > 1) {//if i has 0/1 distinct values and j has more, then it cant be o2m
                    o2m[j][i] = false;
                } else if (columnStatisticsCD[i] == rowCount && columnStatisticsCD[j] < rowCount)//i is unique, so j cant o2m
                {
                    o2m[i][j] = false;
                } else if (i < j && columnStatisticsCD[i] == rowCount && columnStatisticsCD[j] == rowCount)//if both are distinct then only the first column needs to record it
                {
                    // Chains resolve to the lowest index. If columns 1, 3 and 5 are all unique,
                    // o2o[3]=1 and o2o[5]=1.
                    o2o[j] = o2o[i] == 0 ? i : o2o[i];//if one of them or if one of their lead columns already received a 1, propagate it
                } else if (i < j && columnStatisticsCD[i] <= 1 && columnStatisticsCD[j] <= 1)//if both have 0 or 1 distinct values
                {
                    o2o[j] = o2o[i] == 0 ? i : o2o[i];//if one of them or if one of their lead columns already received a 1, propagate it
                }
            }
        }

        //apply the relationships returned by the PLSQL call
        for (String[] row : res) {
            // -1 marks a name not found in the map, so that pair is rejected below.
            cId = -1;
            int i = cId;
            int j = cId;
            // The names are quoted the same way as the keys built from columnName, so the lookups
            // match.
            String row0 = SQLOperations.addDoubleQuoteForOracle(row[0]);
            String row2 = SQLOperations.addDoubleQuoteForOracle(row[2]);
            if (row[1].equalsIgnoreCase("o2o")) {
                Integer iObj = columns.get(row0);
                if (iObj != null) {
                    i = iObj;
                }

                Integer jObj = columns.get(row2);
                if (jObj != null) {
                    j = jObj;
                }
                if (i > 0 && j > 0) {
                    // A PL/SQL o2o result overrides any lead derived from the statistics and
                    // clears o2m in both directions.
                    o2o[i] = j;
                    o2m[i][j] = false;
                    o2m[j][i] = false;
                }

                continue;


            }
            Integer iobj = columns.get(row0);
            if (iobj != null) {
                i = iobj;
            }

            Integer jObj = columns.get(row2);
            if (jObj != null) {
                j = jObj;
            }
            if (i > 0 && j > 0) {
                // "o2m" and "m2o" set opposite directions and clear the reverse entry.
                if (row[1].equalsIgnoreCase("o2m")) {
                    o2m[j][i] = false;
                    o2m[i][j] = true;
                    continue;
                } else if (row[1].equalsIgnoreCase("m2o")) {
                    o2m[i][j] = false;
                    o2m[j][i] = true;
                    continue;
                } else {
                    AnalysisLogger.log("Unknown PLSQL package table Analaysis return columnId " + row[1]);
                    continue;
                }
            }

            // This is reached when either name is missing from the map or maps to index 0.
            AnalysisLogger.log("Unknown PLSQL package table Analaysis return type " + row[1]);
        }

    }

    public boolean[][] getO2m() {
        return o2m;
    }

    public int[] getO2o() {
        return o2o;
    }

    public long getCD(int colId) {
        // An index past the end returns -1.
        if (colId >= columnStatisticsCD.length) {
            return -1;
        }
        return columnStatisticsCD[colId];
    }

    public long getCD(String name) {
        // An unknown column name returns -1.
        long cd = -1;
        Integer cId = columns.get(name);
        if (cId != null) {
            cd = columnStatisticsCD[cId];
        }
        return cd;
    }

    /**
     * relTbl rows use the calculateJoins layout. Each row yields factTable.row[3]=row[1].row[2],
     * so the fact column equals the dimension table's column.
     */
    public String[] fillClassValues(String factTable, ArrayList<String[]> relTbl, ConcurrentHashMap<String, String[]> columnNames, ConcurrentHashMap<String, long[]> columnDistinctCounts) {
        String[] joins = new String[relTbl.size()];
        int rId = 0;
        for (String[] row : relTbl) {
            joins[rId++] = factTable + "." + row[3] + "=" + row[1] + "." + row[2];

        }
        return joins;
    }

    /**
     * Public and counted per instance. The constructor resets it.
     */
    public final AtomicInteger plsqlErrorCounter = new AtomicInteger(0);

    /**
     * Resets plsql error counter to 0
     */
    public void resetPlsqlErrorCounter() {
        plsqlErrorCounter.set(0);
    }

    /**
     *
     * @return plsql error count
     */
    public int getPlsqlErrorCounter() {
        return plsqlErrorCounter.get();

    }

    /**
     * Increases plsql error count by 1
     */
    public void incrementPlsqlErrorCounter() {
        int existingValue;
        int newValue;
        // This retry loop has the same effect as incrementAndGet.
        do {
            existingValue = getPlsqlErrorCounter();
            newValue = existingValue + 1;
        } while (!plsqlErrorCounter.compareAndSet(existingValue, newValue));
    }

    /**
     * The filters drop the constraint, relation and value sections, leaving four columns read by
     * position: name, data type, distinct count and null count.
     */
    private static String query = "select * from json_table(dbms_data_profile.get_table_json(?, ?, 5, filters=>'{\"columnConstraints\":false,\"columnRelations\":false,\"columnValues\":false}'), '$.columnDetails[*]' columns (columnName varchar2(130), dataType varchar2(130), numDistinct number, numNulls number))";

    public static ArrayList<String[]> fillStatistics(Connection conn, String user, String tableName) throws SQLException {

        ArrayList<String[]> list = new ArrayList<>();

        // This flag keeps a result-set failure from being logged again by the outer catch.
        boolean gotResultSetException = false;
        try (PreparedStatement preparedStatement =
                     conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {

            preparedStatement.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(user));
            preparedStatement.setString(2, SQLOperations.removeDoubleQuoteForPrepareStatement(tableName));


            try (ResultSet rs = preparedStatement.executeQuery()) {

                while (rs.next()) {
                    String[] sts = new String[4];
                    sts[0] = rs.getString(1);
                    sts[1] = rs.getString(2);
                    sts[2] = rs.getString(3);
                    sts[3] = rs.getString(4);
                    list.add(sts);
                }
            } catch (SQLException ex) {
                AnalysisLogger.log("Failed AUTOAVPLSQL ResultSet (dbms_data_profile.get_table_json) Query: " + query + " ; ERROR " + ex.getMessage());
                gotResultSetException = true;
                throw ex;
            }

        } catch (SQLException ex) {
            if (!gotResultSetException) {
                AnalysisLogger.log("Failed AUTOAVPLSQL PreparedStatement (dbms_data_profile.get_table_json) Query: " + query + " ; ERROR " + ex.getMessage());
            }

            throw ex;
        }

        commitIfPossible(conn);
        return list;
    }


}
