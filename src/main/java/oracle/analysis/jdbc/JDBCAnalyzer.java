/*
 * Finds a fact table and its candidate dimension tables over a JDBC connection, then discovers
 * fact-to-dimension joins and dimension hierarchies and renders the result as a dot graph. A
 * constructor resolves the fact table, or a JSON duality view, and the candidate dimension names
 * through init. analyze must then be called: it builds a reader on a query over the fact table,
 * starts a ParallelFactAnalysis, runs getAndAnalyzeDimTableHierarchies and finelizeFactAnalyze,
 * and copies the outcome into the Schema object. Join strings pass through savedMatchedList,
 * factDimJoins and dimList, which the getters expose afterwards. Settings come from
 * JDBCAnalyzerConfig and GlobalEnv flags, and an optional PLSQLAVPackage runs parts of the work
 * inside the database.
 */
package oracle.analysis.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

import oracle.analysis.relational.CubeToDot;
import oracle.analysis.relational.FK;
import oracle.analysis.relational.ParallelCompositeSearch;
import oracle.analysis.relational.ParallelDimAnalysis;
import oracle.analysis.relational.SchemaBrowse;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.DBInfo;
import oracle.schema.analysis.queryanalysis.MiscUtil;
import oracle.schema.analysis.queryanalysis.NestedSqlJson;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.SchemaToDot;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.semanticTypes.SemanticTypeColumnData;
import oracle.schema.analysis.upload.ParallelFactAnalysis;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

/**
 * java interface to JDBCAnalyzer
 *
 */
public class JDBCAnalyzer {

    AnalysisLogger LOGGER = AnalysisLogger.createLogger(JDBCAnalyzer.class);

    private static final String JAR_VERSION = "20.3.1.187";
    private Connection conn;
    private JdbcReader readerInterface;
    private String factTableName;
    private String projectName;  
    /**
     * Sum of the PL/SQL error counts of every dimension analysis whose results were copied in the
     * snowflake loop; getPlqsqlErrCount adds it only when a PLSQLAVPackage exists.
     */
    private int dimPlsqlErrors = 0; ;
    /**
     * Candidate dimension table names fixed by init, with the fact table and the names in
     * removeUnrelatedNames taken out; an empty array puts analyze into denormalized mode.
     */
    private String dimTableList[];
    private Schema schema;
    /**
     * Set by the constructors that take a Schema; init then derives the dimension name list from
     * that schema's tables through fillOldFilterFromNew instead of from a string array.
     */
    private boolean useNewFilter = false;
    /**
     * Schema part of a "schema.table" fact name given to the String[] constructor with a config;
     * the no-argument analyze() scans this schema instead of the connection's current one.
     */
    private String schemaToScanName = null; 

    /**
     * Before analyze this is the filter schema passed in or built by init; after analyze it is the
     * object returned by JDBCCopyToSchemaObject.analyzeStructures.
     */
    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
    
    
    //just to remember the matched list for it to be returned for user settings.
    private ArrayList<String> savedMatchedList = new ArrayList<String>(); 

    /**
     * Created anew by each analyze call; its data object carries config limits, row counts, FK
     * arrays and joins that the dimension analyses share.
     */
    private SchemaBrowse schemaBrowse; 
    /**
     * Joins between fact and dimension kept after filtering in getAndAnalyzeDimTableHierarchies: a
     * join whose FK was in the original list, or any composite join.
     */
    private String[] factDimJoins;
    
    /**
     * One AutoCubeDim per accepted join, filled in getAndAnalyzeDimTableHierarchies and handed to
     * the fact cube data in analyze before finelizeFactAnalyze runs.
     */
    private ArrayList<AutoCubeDim> dimList = new ArrayList<AutoCubeDim>();    
    private CubeToDot cubeToDot = null;
    public ParallelFactAnalysis f = null;
    private JDBCAnalyzerConfig config;
    
    
     //relationships collected during the execution of the analysis

    private String relations = "";

    public PLSQLAVPackage pLSQLResults;
    private String plSqlProducerVersion;
    private String javaProducerVersion;
    /**
     * Best composite key of each ParallelCompositeSearch, appended to the matched joins when the
     * findCompositeKeys flag is on and the source is not a duality view.
     */
    private ArrayList<String> matchedCompositJoins = new ArrayList<String>(); 
    
    
    private boolean isDualityView = false;
    private String dualityViewDDL; 
    private String dualityFact = null;
    
    /**
     * Semantic type data per table, filled only when the fact pattern matches more than one table.
     */
    private HashMap<String, SemanticTypeColumnData[]> semanticTypeColumnDataMap;
    /**
     * @param conn a connection to the JDBC data-source 
     * @param factTable - constraints the fact table selection
     * @param dimTableList - constraints the selection of dimension tables
     * @param projectName - this string will be used to generate unique names for the procedures/functions generated in the database.
     *
     * @throws Exception 
     */      
    public JDBCAnalyzer(Connection conn, String factTable, String[] dimTableList, String projectName) throws Exception {
        // Default configuration; with no schema argument init falls back to the connection's
        // current schema.
        JDBCAnalyzerConfig conf = new JDBCAnalyzerConfig();
        init(conn, factTable, dimTableList, projectName, conf);
    }
             
    
    /**
     * @param conn a connection to the JDBC data-source 
     * @param factTable - constraints the fact table selection
     * @param dimTableListSchema - the list of permitted dimension names and their constraint is given in the schema object
     * As of now the Schema object accepts the construction string only, but not more complex schema objects
     * @param projectName - this string will be used to generate unique names for the procedures/functions generated in the database.
    */   
    public JDBCAnalyzer(Connection conn, String factTable, Schema dimTableListSchema, String projectName) 
            throws Exception{
        // Must be set before init so that init builds the dimension list from the Schema object
        // rather than from a string array.
        useNewFilter = true;
        JDBCAnalyzerConfig conf = new JDBCAnalyzerConfig();
        schema = dimTableListSchema;  
        init(conn, factTable, null, projectName, conf); 
        
    }
    
    /**
     * @param conn a connection to the JDBC data-source 
     * @param factTable - constraints the fact table selection
     * @param dimTableList - constraints the selection of dimension tables
     * @param projectName - this string will be used to generate unique names for the procedures/functions generated in the database.
    * @param conf  - config parameters for the analyzer 
     * @throws Exception 
     */          
    public JDBCAnalyzer(Connection conn, String factTable, String[] dimTableList, String projectName, JDBCAnalyzerConfig conf) throws Exception {
        String schemaName = null;
        // A qualified name such as "SALES.ORDERS" is split so that SALES becomes the schema to
        // scan and ORDERS the fact pattern; an unqualified name leaves both schema values null.
        if (factTable.contains("."))
            schemaToScanName = schemaName = getSchemaFromTableName(factTable);
        if (schemaName != null) {
            factTable = removeUserFromFact(factTable);
        }    
        init(conn,  schemaName, factTable, dimTableList, projectName, conf); 
    }     
     
    /**
     * @param conn a connection to the JDBC data-source 
     * @param factTable - constraints the fact table selection
     * @param dimTableListSchema - list of permitted dimension names and their constraints,  the Schema object
     * As of now the Schema object accepts the construction string only, but not more complex schema objects
     * @param projectName - this string will be used to generate unique names for the procedures/functions generated in the database.
     * @param conf  - config parameters for the analyzer
    */        
    
    public JDBCAnalyzer(Connection conn, String factTable, Schema dimTableListSchema, String projectName, JDBCAnalyzerConfig conf) 
        throws Exception{
       this(conn, null, factTable, dimTableListSchema, projectName, conf);
    }    
    
    /**
     * @param conn a connection to the JDBC data-source 
     * @param schemaName 
     * @param factTable - constraints the fact table selection
     * @param dimTableListSchema - list of permitted dimension names and their constraints,  the Schema object
     * As of now the Schema object accepts the construction string only, but not more complex schema objects
     * @param projectName - this string will be used to generate unique names for the procedures/functions generated in the database.
     * @param conf  - config parameters for the analyzer
    */      
    public JDBCAnalyzer(Connection conn, String schemaName, String factTable, Schema dimTableListSchema, String projectName, JDBCAnalyzerConfig conf) 
        throws Exception{
        useNewFilter = true;
        schema = dimTableListSchema; 
        // With no schema name the owner reported by the connection is used, or the Schema object's
        // valid name when one was given.
        if ( schemaName == null || schemaName.isEmpty()){    
            schemaName = (dimTableListSchema == null) ? SQLOperations.getOwner(conn) : dimTableListSchema.getValidName();
        }
        init(conn, schemaName, factTable, null, projectName, conf); 
    }    
    
    private void init(Connection conn, String factTable, String[] dimTableList,  String projectName, JDBCAnalyzerConfig conf) throws Exception {
         init(conn, null, factTable,  dimTableList, projectName, conf);
    }
    
    /**
     * A SQLException while resolving names is only logged, and the fields below are still set from
     * whatever allList holds; a name that matches neither a table nor a duality view throws a
     * plain Exception, which is not caught here.
     */
    private void init(Connection conn, String user, String factTable, String[] dimTableList,  String projectName, JDBCAnalyzerConfig conf) throws Exception {
        LinkedHashSet<String> allList = new LinkedHashSet<String>();
        
        try {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            if ( user == null || user.isEmpty())
                user = conn.getSchema();
            // factTable acts as a pattern for JDBCScans, so it may match several tables.
            ArrayList<String> list = JDBCScans.getTableByPattern(user, dbMetaData, factTable);
            if (list.size() == 0) {
                // No table matched, so the name is tried as a duality view, whose tables come from
                // parsing its DDL in initDualityView.
                list = JDBCScans.getDualityViewByPattern(user, dbMetaData, factTable); 
                if (list.size() == 0)
                   throw new  Exception("Could not find table : " + factTable);
                AnalysisLogger.logInfo("Analyze "+user + "." + factTable + " as "+"Duality View");
                dimTableList =  initDualityView(conn, user, dbMetaData, list);
            }
            // A single matched table is also compared against the duality views of the same name,
            // so a view reported among the tables is still treated as a duality view.
            if (list.size() == 1) {
                ArrayList<String> dvList = JDBCScans.getDualityViewByPattern(user, dbMetaData, factTable);
                if (dvList.size() == 1 && list.size() == 1 && list.get(0).equals(dvList.get(0))) {
                    AnalysisLogger.logInfo("Analyze "+user + "." + factTable + " as "+"Duality View");
                    dimTableList =  initDualityView(conn, user, dbMetaData, list);
                }
                
            }
            else {
                // Several matches are reordered and the first entry becomes the fact table.
                list = orderListByFactProbability(conn, list, user, dbMetaData);
            }

            factTableName = list.get(0);
            AnalysisLogger.logInfo("Analyze "+user + "." + factTableName);
            if (useNewFilter) {
                // Replaces any string list with the non-fact tables of the Schema object; null
                // here means every table is a candidate, while an empty array means none.
                dimTableList = fillOldFilterFromNew();
            }
         
            if (dimTableList != null) {
                for (String name : dimTableList) {
                    list = JDBCScans.getTableByPattern(user, dbMetaData, name);
                    allList.addAll(list);
                }
           }
            else
                //the dimTableList is null consider all tables as possible dimTables 
                //need to check if this is a dualityView to scan and populate all tables
               if (!isDualityView) { 
                   list = JDBCScans.getTableByPattern(user, dbMetaData, "%");
                   allList.addAll(list);
               }
               
           // A Schema is always present after this point, named after the scanned user when none
           // was supplied.
           if (schema == null) {
               schema = new Schema(user);
           }           
           schema.convertJoinStringToJoinColumn();
           // Runs after factTableName is set so the fact table itself is dropped from the
           // candidates.
           removeUnrelatedNames(allList, user);
        }
        catch (SQLException e) {
            AnalysisLogger.log("ERROR: "+e.getMessage());
        }
        
        this.projectName = projectName; 
        // The field is sized from the de-duplicated set, so a table matched by two patterns
        // appears once.
        this.dimTableList = new String[allList.size()];
        this.dimTableList = allList.toArray(this.dimTableList);
        this.conn = conn;
         
         // Auto-commit on the connection changes only when GlobalEnv defines an autoCommit entry;
         // otherwise the connection's own setting stays.
         String autoCommit = GlobalEnv.getString("autoCommit", null);
         if (autoCommit != null) {
             conn.setAutoCommit (GlobalEnv.getBoolean("autoCommit"));
         }
         AnalysisLogger.log("Connection autoCommit="+ conn.getAutoCommit());
         config = conf;
         AnalysisLogger.log(GlobalEnv.string().replace(", ",",\n "));
    }

    /**
     * Only lists with two or more names are processed: a table with more than one column gets an
     * array of SemanticTypeColumnData with 1-based column ids and quoted names, stored in
     * semanticTypeColumnDataMap and logged with its grade. The list is then sorted by name, so for
     * ORDERS and ITEMS the fact table becomes ITEMS.
     */
    private ArrayList<String> orderListByFactProbability(Connection conn, ArrayList<String> list, String user, DatabaseMetaData dbMetaData) {
        if (list != null && list.size() > 1) {
            semanticTypeColumnDataMap = new HashMap<String,SemanticTypeColumnData[]>();
            for (String tableName : list) {
                double grade = 0;
                int cId = 1;
                ArrayList<String> colList = new ArrayList<String>();
                colList = SQLOperations.getTableColumnNames(conn, tableName);
                if (colList.size() > 1) {
                    SemanticTypeColumnData[] semanticTypeColumnData = new SemanticTypeColumnData[colList.size()];
                    for (String columnName : colList) {
                        String columnType = SQLOperations.getTableColumnType(conn, tableName, columnName);
                        // cId starts at 1 and is incremented after use, so array slot cId-1 holds
                        // the column with id cId, e.g. the third column goes to slot 2 with id 3.
                        semanticTypeColumnData[cId-1] = new SemanticTypeColumnData(conn, SQLOperations.addDoubleQuoteForOracle(columnName), columnType, SQLOperations.addDoubleQuoteForOracle(tableName), "?", cId++);
                        
                    }
                    semanticTypeColumnDataMap.put(tableName,semanticTypeColumnData);
                    grade = gradeAsFact(tableName, semanticTypeColumnData);
                    AnalysisLogger.log("orderListByFactProbability:" + "finished table " + tableName + " gradeAsFact:" + grade);

                }
                
            }
            Collections.sort(list);
            
        }
        return list;
    }

    private double gradeAsFact(String tableName, SemanticTypeColumnData[] semanticTypeColumnData) {
        double grade = 0;
        int colCnt = semanticTypeColumnData.length;
        int textCnt = 0;
        int numCnt = 0;
        for(SemanticTypeColumnData stcd : semanticTypeColumnData) {
            String colType = stcd.getColumnType();
        }
        return grade;
    }

    /**
     * Parses the view DDL into a Schema, which replaces any schema given to the constructor. The
     * last table the parser added is the fact and overwrites list slot 0, so init takes it as
     * factTableName. Dimension names are every schema table when AnalyzeSnowFlake is set,
     * otherwise only the star tables around that fact.
     */
    private String[] initDualityView(Connection conn, String user, DatabaseMetaData dbMetaData, ArrayList<String> list) {
        dualityViewDDL = JDBCScans.getViewDDL(list.get(0), dbMetaData);
        System.out.println("dualityViewDDL: " + dualityViewDDL);
        isDualityView = true; 
        NestedSqlJson c = new NestedSqlJson(conn); 
        c.setListFromNestSqlJsonString(dualityViewDDL);
        dualityFact = c.getLastTableAdded();
        list.set(0, dualityFact);
        schema = c.toSchema(user);
        boolean isSnowFlake = GlobalEnv.getBoolean("AnalyzeSnowFlake");
            

        ArrayList<Table> tableList = (isSnowFlake == true) ? schema.getTables() : schema.getStarTables(dualityFact);
        String[] dimTableList = new String[tableList.size()];
        int id = 0;
        for (Table table: tableList)
            dimTableList[id++] = table.getName();
        return dimTableList;
    }
    
    public String getDualityViewDDL() {
        return dualityViewDDL;
    }
    public boolean isDualityView() {
        return isDualityView;
    }

    /**
     * The fact table and a fixed set of names, among them the user name plus "_AVVIEW" (for user
     * SALES, "SALES_AVVIEW"), are taken out so they are never analysed as dimensions; removing an
     * absent name does nothing.
     */
    private void removeUnrelatedNames( LinkedHashSet<String> allList, String user){
        allList.remove(factTableName);
        allList.remove(user + "_AVVIEW"); 
        allList.remove("QRY_ANALYSIS");
        allList.remove("QRY_ANALYSIS_BKP");
        allList.remove("LOG_AVJSON_OUTPUT");
        allList.remove("TKHCS_LOG_BASE_VIEW");
        allList.remove("TKHCS_LOG_DIAG_LOG_EXT_VIEW");
        allList.remove("TKHCS_LOG_LASTSESS_VIEW");
        allList.remove("TKHCS_LOG_CURRSESS_VIEW");
        allList.remove("TKHCS_LOG_CURRSESS_LASTLOG_VIEW");
        allList.remove("TKHCS_LOG_VIEW");
        allList.remove("_INSIGHT_AV_VALIDATION_LOG"); 
    }
    
    
  /**
   * Collects the names of non-fact tables from the Schema object, the star tables around the
   * view's fact for a duality view, and trims the array to the count found: with four tables of
   * which one is fact, a size-4 array is cut to 3. An empty result is returned as an empty array
   * only when the construction string ends in "{}", which yields denormalized mode; otherwise it
   * becomes null, meaning all tables.
   */
  private String[] fillOldFilterFromNew() {
      if (schema == null || schema.getDimTables() == null) 
          return null;
      ArrayList<Table> tblList = (isDualityView) ?schema.getStarTables(dualityFact): schema.getTables();
      int numOfTables = tblList.size();
      String[] res = new String[numOfTables];
      int cnt = 0;
      for (Table tab : tblList) {
          if (!tab.isFact())
              res[cnt++] = tab.getName();
      }
      if (cnt < numOfTables) {
          String[] tmp = new String[cnt];
          System.arraycopy(res, 0, tmp, 0, cnt);
          res = tmp; 
      }    
      return ((res.length == 0 && schema.getConstructionString().endsWith("{}")) ? res : ((res.length > 0) ? res : null));  
  }  
     
  
    /**
     *@return 0 if no plsql errors have occurred , otherwise get error count
     * if no plsql analysis was performed the result is 0
     */    
    public int getPlqsqlErrCount(){
        // Dimension errors are counted only when a PL/SQL package was created in analyze; without
        // it the result is 0 even if dimPlsqlErrors is not.
        if (pLSQLResults != null) {
            return pLSQLResults.getPlsqlErrorCounter() + dimPlsqlErrors;
        }
        else return 0;
    }

    public static String getVersion(boolean longVersion) {
        String retVal = "";

        // The long form adds a property-style prefix before the jar version; the short form is the
        // bare version.
        if (longVersion) {
            retVal += "com.oracle.analysis.analysisjdbc.version = ";
        }
        retVal += JAR_VERSION;

        return retVal;
    }
/**
    * 
     @return  short version of analysis jar 
    */
    public String getShortVersionNonStatic (){
             return getVersion(false);
        }  

    
    /**
     * @return a short text with the results of the schema analysis 
     * @throws SQLException when the analysis or dimensions relationship encounters errors
     */
    public String analyze() throws SQLException {
        // Scans the schema taken from a qualified fact name when there was one, otherwise the
        // connection's current schema.
        return analyze(schemaToScanName == null ? conn.getSchema() : schemaToScanName);
     }
    
    /**
     * 
     * @param user schema name
     * @return a short text with the results of the schema analysis 
     * @throws SQLException when the analysis or dimensions relationship encounters errors
     */
    public String analyze(String user) throws SQLException  {
        return analyze(user, "NoProgressIndicatorPassed");
    }
    
    /**
     * Must follow construction, since it relies on conn, factTableName, dimTableList and config
     * set there. Returns a header plus the printed cube, or null if the connection is closed after
     * dimension analysis; a SQLException is rethrown after the reader is finished, and any other
     * exception is wrapped in a SQLException that carries the version text.
     */
    public String analyze(String user, String progressIndicatorName) throws SQLException  {
        long startTime = System.nanoTime();
        // Unquoted names are upper-cased, so "sales" becomes "SALES" while "\"Sales\"" keeps its
        // case.
        if (user != null && !user.contains("\"") )
            user = user.toUpperCase();
        String resultsText = "[ Java analysis version " + getVersion(true) + "]\n";
        //Update the version numbers of Java and PLSQL producers
        this.javaProducerVersion  = getVersion(false);       
        if (GlobalEnv.getUsePLSQL()) {
            this.plSqlProducerVersion = PLSQLAVPackage.getVersion(conn);    
            resultsText += "[ Using PLSQL analysis " + plSqlProducerVersion + "]\n";
        } else {
            resultsText += " [ Using Java analysis ]\n";
        }

        try {
            

            // The package is created if any of the three PL/SQL flags is on; otherwise null is
            // passed to the reader and the analyses, and no PL/SQL errors are counted.
            if (GlobalEnv.usePLSQL4O2M
                || GlobalEnv.usePLSQL4FKPK
                || GlobalEnv.getUsePLSQL()) {
                pLSQLResults = new PLSQLAVPackage(conn, projectName);
                pLSQLResults.setProgressIndicatorName(progressIndicatorName);
            }            
            // Defaults to all columns; prefixed with the user only when one is known.
            String query = "select * from " + ((user != null && !user.isEmpty()) ? user + "." : "") + factTableName;
            if (schema != null) {
                Table table = schema.getTable(factTableName);
                if (table != null){
                    String columnList = "";
                    // Each column uses its valid name when that is non-empty, else its plain name,
                    // joined by commas; for columns A and B the list is "A,B".
                    for(Column column: table.getColumns())
                        columnList += (columnList.isEmpty()? "" : ",") + ((column.getValidName()!= null && !column.getValidName().isEmpty()) ? column.getValidName() : column.getName());
                    if (columnList.isEmpty())
                        columnList = "*";
                    query =  "select " + columnList + " from " + ((user != null && !user.isEmpty()) ? user + "." : "") + SQLOperations.addDoubleQuoteForOracle(factTableName); 
                }
            }

            readerInterface = new JdbcReader(query,  conn, pLSQLResults);
            
            readerInterface.setSchema(schema);
            UnifiedReader reader = new UnifiedReader(readerInterface);
            TableFormatScanner scan = new TableFormatScanner(reader);

            // True only for an empty candidate array, meaning the fact table is analysed with no
            // separate dimension tables; a null array does not count.
            boolean denormalizedMode = (dimTableList!= null && dimTableList.length == 0); 
            f = new ParallelFactAnalysis(reader, scan, factTableName, "discoverDimensionTables", denormalizedMode, pLSQLResults);
            
            if (schema == null)
               schema = new Schema(user);
            // Database info is loaded once per Schema object and reused when analyze runs again.
            if (schema.dbInfo == null) {
                DBInfo dbInfo = new DBInfo();
                dbInfo.load(conn, user);
                schema.setdbInfo(dbInfo);
            }
            schema.fillSuggestedFact(conn);
            schemaBrowse  = new SchemaBrowse(f, conn, projectName, user);
                  // The same accuracy, fact/dimension ratio and always-allowed row count are given
                  // to both the browse data and the fact analysis below.
                  schemaBrowse.data.setAccuracy(config.getAccuracy());
                  schemaBrowse.data.setFactDimRatio(config.getFactDimRatio());
                  schemaBrowse.data.setDimAlwaysAllowedRows(config.getDimAlwaysAllowedRows());
                  schemaBrowse.setEmptyDimList(denormalizedMode);
                  f.setFactDimRatio(config.getFactDimRatio());
                  f.setAccuracy(config.getAccuracy());
                  f.setDimAlwaysAllowedRows(config.getDimAlwaysAllowedRows());
                  // The fact row count is stored under the fact table name so later steps can read
                  // it from the shared row-count map.
                  f.factTableRowCount = reader.getRowCount();
                  schemaBrowse.data.rowCounts.put(factTableName, f.factTableRowCount);
                  schemaBrowse.data.setStatisticCDFromReader(readerInterface);
            AnalysisLogger.log("f.factTableRowCount=" + schemaBrowse.data.rowCounts.get(factTableName) + " " + factTableName);
            // Clears the joins kept by a previous run before this run starts adding to the same
            // list.
            if (savedMatchedList != null && !savedMatchedList.isEmpty()) {
                savedMatchedList.clear();
            }
           schemaBrowse.data.schema = schema;
            System.out.println("********** starting thread Before *****");
            f.start();
            System.out.println("********** starting thread After *****");
            Table table = schema.getTable(factTableName);
            schema.addFactTable(table);
            // Fills dimList and the saved joins, which the next lines hand to the fact cube data
            // and to printCube.
            getAndAnalyzeDimTableHierarchies(pLSQLResults);
            if ( conn.isClosed())
                return null;
            f.autoCubeData.autoCubeDimList = dimList;
            finelizeFactAnalyze(f.autoCubeData, f.factTableRowCount );
            relations += "Fact Table:" + f.getFactTable() + "\n" + f.analyzeExcel.allRelationships(f.autoCubeBuild);
                            
            resultsText += f.autoCubeBuild.printCube(false, savedMatchedList);
           
        } 
        catch (SQLException e) {
            try {
                // A failure in finish is only logged, including the case where the error came
                // before the reader was created, so the original SQLException is still the one
                // thrown.
                readerInterface.finish();
            } catch (Exception e1) {
                AnalysisLogger.logError("Failed finish:" + e1.getMessage());
            }
            throw e;
        }
        catch (Exception e) {
            System.out.println("Analyze ERROR:");
            AnalysisLogger.logError(e.getMessage());
            e.printStackTrace();
            String errWithVersion = e.getMessage() + " [ Java analysis version " + getVersion(true) + "]";
            throw new SQLException(errWithVersion, e);
        }
        
        AnalysisLogger.log("Total Analysis Time:" + (System.nanoTime()-startTime)/1.0e9);
        // The analysed cube and the kept joins are copied into a new Schema object, which from now
        // on is what getSchema returns.
        JDBCCopyToSchemaObject jDBCCopyToSchemaObject = new JDBCCopyToSchemaObject(schema, user);
        schema = jDBCCopyToSchemaObject.analyzeStructures(f.autoCubeBuild, savedMatchedList);
        System.out.println("Schema:" + schema);
        return resultsText;
            
    }

 
 /**
  * Analyze the dimension hierarchies using the strategy of parallel dimension analysis
  */

private void getAndAnalyzeDimTableHierarchies(PLSQLAVPackage pLSQLResults) throws Exception{
    AutoCubeBuild[] autoCubeBuildArray = null;
    boolean foundDimTables = false;
    String[] matched = null;
    ArrayList<String> matchedList = new ArrayList<String>();
    schemaBrowse.data.setDualityView(isDualityView);
    // With no candidate dimensions the fact table alone is tested before the usual join search.
    if (schemaBrowse.data.getEmptyDimList()) {
        schemaBrowse.noTableTest(new String[]{factTableName});
    }
    schemaBrowse.data.setReaderInterface(readerInterface);
    if (!isDualityView) 
        matched = schemaBrowse.multiTableTest(new String[]{factTableName}, dimTableList, schema, useNewFilter,  pLSQLResults); 
    else {
       // For a duality view the joins come from the parsed view schema rather than from data
       // tests, and the constraint, fact and skip lists are reset to match.
       matched = schemaBrowse.data.joins = 
            schemaBrowse.data.analyzeSnowFlake? schema.getSnowJoins(factTableName):  schema.getStarJoins(factTableName); 
        schemaBrowse.data.constrainsList = new ArrayList<String>();
        schemaBrowse.data.constrainsList.addAll(Arrays.asList(matched));
        schemaBrowse.data.factTableName = new ArrayList<String>();
        schemaBrowse.data.factTableName.add(factTableName);
        schemaBrowse.data.skipNames = new ArrayList<String>();
    }
    matched = collectForwardJoins(matched);
   
    if (matched == null)
        return;
    // An empty join list switches to denormalized handling, testing the fact table with no
    // dimensions.
    if (matched.length == 0) {
         schemaBrowse.data.setEmptyDimList(true);
         schemaBrowse.noTableTest(new String[]{factTableName});
    }
    

    long st2 = System.nanoTime();
    ArrayList<ParallelDimAnalysis> dimAnalysis = new ArrayList<ParallelDimAnalysis>();
    ArrayList<ParallelCompositeSearch> compositeKeyList = null;
    if (GlobalEnv.getBoolean("findCompositeKeys") && !isDualityView) {  
        compositeKeyList = schemaBrowse.findCompositeKeys();
        for (int i = 0; i < compositeKeyList.size(); i++) {
            matchedCompositJoins.add( compositeKeyList.get(i).getBestCompositeKey());
        }
    }
    matchedList.addAll(Arrays.asList(matched));
    matchedList.addAll(matchedCompositJoins);
    savedMatchedList.addAll(matchedList);
    factDimJoins =  new String[matchedList.size()];
    int ndx = 0;
    // A join is kept when its fact-side FK exists and was in the original list, or when it is
    // composite; when both PL/SQL FK/PK flags and its debug flag are set, no join is kept and
    // factDimJoins is empty.
    for (String str: matchedList) {
        if (str != null && !str.isEmpty()) {
          FK fk = getFkByJoin(schemaBrowse.data.fk, str);
          if (GlobalEnv.usePLSQL4FKPK && GlobalEnv.usePLSQL4FKPKDEBUG){
              continue;
          }
          if (fk != null && ! fk.wasNotInOriginalList){
             factDimJoins[ndx++] = str;
          }
          else if (JoinString.isCompositeJoin(str)){
             factDimJoins[ndx++] = str; 
          }
        }
    }
    // The array was sized for every matched join, so it is trimmed to the count actually kept.
    if (factDimJoins.length > ndx) {
        factDimJoins = Arrays.copyOf(factDimJoins, ndx);
   }
    ArrayList<String>  notJoinedDimTableList = new ArrayList<String>();
    
    // matchedList is reused as the work list: each snowflake pass replaces its contents with the
    // newly found joins, and the loop ends when no new joins are found or a pass starts no new
    // analysis.
    while (matchedList!= null && matchedList.size() > 0) {     
        foundDimTables = true; 
        boolean finishedDimTables = true;
        for (String dimJoin : matchedList) {
            // A join already covered by an analysis, by exact string or by the same dimension
            // table and column, is not started again.
            if (!dimensionTableInList(dimJoin, dimAnalysis)) {
                ParallelDimAnalysis da = new ParallelDimAnalysis(dimJoin, "", schemaBrowse.data); 
                if (pLSQLResults != null){
                    da.setProgressIndicatorName(pLSQLResults.getProgressIndicatorName());
                }
                da.start(); 
                if (!da.skip) {
                    // Stays true in star mode, so the else branch joins all analyses and leaves;
                    // in snowflake mode any new analysis that is not skipped forces another pass.
                    finishedDimTables = !schemaBrowse.data.analyzeSnowFlake; 
                    dimAnalysis.add(da);
                }
            } 
        }


        if (!finishedDimTables) {
           long estMaxSize = schemaBrowse.estimateMaxDimSizeForAV();
            for (ParallelDimAnalysis da : dimAnalysis) {
                // wasCopied marks analyses whose FK data were already copied in an earlier pass,
                // so each one is copied and its errors counted once.
                if (da.wasCopied)
                    continue;
                da.join();
                if (da.getAutoCubeBuild() == null)
                     continue;
                // FK names and column ids are limited by the estimated maximum dimension size, and
                // the first argument of each call is true only in star mode.
                schemaBrowse.copyAndShrinkFKArrays(da.dimTable, da.autoCubeBuild.getFKNames(schemaBrowse.data.analyzeSnowFlake ==false, estMaxSize), da.autoCubeBuild.getFKColId(schemaBrowse.data.analyzeSnowFlake == false, estMaxSize));
                dimPlsqlErrors += da.getPlqsqlErrCount();
                da.wasCopied = true;

            }
            String[] res = null;
            ArrayList<String[]> res2 = null;
            // The not-yet-joined list holds the candidate dimension tables minus every table that
            // already has an analysis; these are the only targets searched in this pass.
            for (String name : dimTableList) {
                if (!notJoinedDimTableList.contains(name))
                    notJoinedDimTableList.add(name);
            }
            for (ParallelDimAnalysis da : dimAnalysis) {
                notJoinedDimTableList.remove(da.dimTable);
            }
            String[] notJoinedDimTableArray = new String[notJoinedDimTableList.size()];
            int index = 0;
            for (String name : notJoinedDimTableList) {
                notJoinedDimTableArray[index++] = name; 
            }
            ArrayList<String> snowFlakeJoinStrings = new ArrayList<String>();
            HashMap<String, HashMap<String, Integer>[]>  tableColumnsValues = new HashMap<String, HashMap<String, Integer>[]> ();
            for (ParallelDimAnalysis da : dimAnalysis) {
                if (da.getAutoCubeBuild() == null)
                     continue;
                String table = da.dimTable;
                HashMap<String, Integer>[] columnsValues = da.autoCubeBuild.autoCubeData.columnsValues;
                tableColumnsValues.put(table, columnsValues);
                  
                // With the PL/SQL FK/PK and AnalyzeSnowFlake flags the next-level joins are
                // computed in the database from each analysed table; otherwise a Bloom-filter
                // check over the shared column values is used.
                if (GlobalEnv.usePLSQL4FKPK && GlobalEnv.getBoolean("AnalyzeSnowFlake")){
                   res2 = pLSQLResults.calculateJoins(conn, schemaBrowse.data.schemaStringName, table, notJoinedDimTableArray, schemaBrowse.data.getProjectName());
                   da.setSnowFlakeJoinStrings(convertToJoinStrings(table, res2));
                   snowFlakeJoinStrings.addAll( da.getSnowFlakeJoinStrings());
                }
            }
            schemaBrowse.data.setTableColumnsValues(tableColumnsValues);
            if (GlobalEnv.usePLSQL4FKPK &&  GlobalEnv.getBoolean("AnalyzeSnowFlake")) {
                res = new String[snowFlakeJoinStrings.size()];
                int ind = 0;
                for (String join: snowFlakeJoinStrings)
                    res[ind++] = join;
            }
            else {
                res  = schemaBrowse.checkAllFKColumnWithBloomFilter(notJoinedDimTableList);
            }
            res = SchemaBrowse.removeConflictingJoins(res, notJoinedDimTableList);

            // New joins are saved only if neither they nor their reversed form are already saved,
            // so a relationship found from both ends is kept once.
            for (String str : res) {
                 if (!savedMatchedList.contains(str) && !savedMatchedList.contains(JoinString.getReverseJoinString(str)) )
                     savedMatchedList.add(str);
            }
            matchedList.clear();
            for (String str : res) {
                if (str != null && !str.isEmpty()) {
                    matchedList.add(str);
                }    
            }
        } else {
            for (ParallelDimAnalysis da : dimAnalysis) {
                da.join();
            }
            break;
        }
    }
    int counter = 0;
  
    
    // Empty and null joins are skipped, and conflicting joins are then removed over the whole
    // saved set before dimension objects are built.
    String[] joinArray = new String[savedMatchedList.size()];
    int idx = 0;
    for (String str : savedMatchedList) { 
        if (str != null && !str.isEmpty()) {
           joinArray[idx++] = str;
        }
    }
    joinArray =   SchemaBrowse.removeConflictingJoins(joinArray); 
    savedMatchedList = new ArrayList<String>(Arrays.asList(joinArray));
    
    
    autoCubeBuildArray = new AutoCubeBuild[savedMatchedList.size()];
    ArrayList<String> sortedDimNames = new ArrayList<String>(); 
    for (ParallelDimAnalysis da : dimAnalysis) {
        if (da != null && da.dimTable != null) {
            if (!sortedDimNames.contains(da.dimTable))
                sortedDimNames.add(da.dimTable);
        }
    }

    // Relationship text is appended in table-name order, using the first analysis found for each
    // table.
    Collections.sort(sortedDimNames);
    for (String dimTable : sortedDimNames) {
        for (ParallelDimAnalysis da : dimAnalysis) {
            if (da != null && da.dimTable != null) {

                if (dimTable.equals(da.dimTable)) {
                     relations += "Dim Table:" + dimTable + "\n"  + da.relations;
                    break;
                }
            }
        }
    }

    ArrayList<String> done = new ArrayList<String>();
    // Each distinct join is handled once; done collects every such join, whether or not an
    // analysis result was found for it, and then replaces savedMatchedList.
    for (String dimJoin : savedMatchedList) {
        if (dimJoin != null && !dimJoin.isEmpty() && !done.contains(dimJoin)) {
            done.add(dimJoin);
            // we now need to find the autoCubeBuild for this fact-dim relationship. 
            // there are several approaches. We will do it without queries.
            int colId[] = getFkColIdByJoin(schemaBrowse.data.fk, dimJoin); 
            long st = System.nanoTime();
            ParallelDimAnalysis da  = getDimAnalysisFromDimJoin(dimJoin, dimAnalysis);
            AutoCubeBuild ab = (da == null) ? null : da.getAutoCubeBuild();
            st = System.nanoTime() - st;
            if (ab != null) {
                String query = schemaBrowse.data.cleanQuery.get(ab.autoCubeData.getTableName());
                AutoCubeDim autoCubeDim = new AutoCubeDim(ab.autoCubeData, dimJoin, colId, query);
                dimList.add(autoCubeDim);
                autoCubeBuildArray[counter++] = ab;
                AnalysisLogger.log(dimJoin + " (FKNum=" + autoCubeDim.getFKColumnNumber()[0] + ")");
                AnalysisLogger.log(ab.printCube(false));
                AnalysisLogger.log("Execution Time: " + st/1000000 + " ms" );
              
            }
        }
    } 
    savedMatchedList = done; 
    // In snowflake mode dimList is rebuilt from the analyses whose join was kept, with a
    // placeholder column id of 0 and an empty query.
    if (schemaBrowse.data.analyzeSnowFlake){
       int[] dummy = {0};
       dimList.clear();
       for (ParallelDimAnalysis da : dimAnalysis){
           if (!done.contains(da.dimJoin))
               continue;
           AutoCubeDim acd = new AutoCubeDim(da.autoCubeBuild.autoCubeData, da.dimJoin, dummy, "");    
           dimList.add(acd);
       } 
    }
    //statistics functions need to be called for fact columns used in
    //analysis
    ArrayList<String> fKList = new ArrayList<String>();
    // Collects the fact-side columns of every kept join so their statistics are generated on the
    // fact cube data.
    for (ParallelDimAnalysis da : dimAnalysis) {
        String join = da.dimJoin;
        if (done.contains(da.dimJoin)){
            for (String name : JoinString.getColumn1s(join))
              fKList.add(name);
        }
    }
    if (fKList.size() > 0){
       // The designation mode is switched only for this call and restored afterwards, so later
       // fact processing keeps the original mode.
       AutoCubeData.DimDesignationMode tmp = f.autoCubeData.dimDesignationMode;
       f.autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
       f.autoCubeData.generateCubeData(fKList);
       f.autoCubeData.dimDesignationMode = tmp;
    }
    AnalysisLogger.log("analyzeDim loop Execution Time: " + (System.nanoTime()-st2)/1000000 + " ms" );
    if (schemaBrowse.data.bf != null)
        AnalysisLogger.log("Bloom filter size [MB]" + (schemaBrowse.data.bf.bloomMemSize()/1000000) );
    CubeToDot.displayInfoStatistics(schemaBrowse.data);
    String resultsText = null; 
    cubeToDot = new CubeToDot(f.autoCubeData,schemaBrowse.data,  matchedList);
    if (cubeToDot != null) {
        resultsText = cubeToDot.toString();
        CubeToDot.toUserFile(schemaBrowse.data, resultsText);
        CubeToDot.displyInBrowser(resultsText); 
    }

    // The two messages are mutually exclusive and logged only when no dimension join was processed
    // and the dimension list is not empty on purpose.
    if ((schemaBrowse.data.PKColumnCount <= 0) && !foundDimTables  && !schemaBrowse.data.getEmptyDimList() ) {
        AnalysisLogger.logInfo("No Primary Keys found in Schema tables");
    } else if (schemaBrowse.data.tableList.size() > 1 && !foundDimTables  && !schemaBrowse.data.getEmptyDimList() && !schemaBrowse.data.analyzeSnowFlake) {
        AnalysisLogger.logInfo("No Foreign Key to Primary Keys relationships found");
    }
  }
    
/**
 * When no fact name is set, the first fact table of the schema is used. Joins are regrouped by
 * their first table in the order of tableOrder, starting from the fact table; a join whose first
 * table is not in that list is dropped. For joins SALES→CUST and CUST→REGION with SALES as fact,
 * SALES→CUST comes first.
 */
private String[] collectForwardJoins(String[] matched) {
    ArrayList<String> al = new ArrayList<String>();                  
    ArrayList<String> tableOrder = new ArrayList<String>(); 
    if (factTableName == null || factTableName.isEmpty()) {
        ArrayList<Table> factTables  = schema.getFactTables();    
        Table fTable =  factTables.get(0);
        factTableName = fTable.getName();
    }
    tableOrder.add(factTableName);
    tableOrder = selectNextLevelTablesNest (matched, tableOrder, factTableName);
    for (String tableName: tableOrder) {
        for (String join :matched) {
            if (JoinString.getTable1(join).equals(tableName))
               al.add(join);
        }
    }
    String[] res = new String[al.size()];
    for (int i = 0; i < res.length; i++) 
            res[i] = al.get(i);  
        return res;
}

/**
 * Appends each second table of a join whose first table is topTable, once each, after the tables
 * already in the list, and returns the same list object it was given.
 */
private ArrayList<String> selectNextLevelTablesNest(String[] matched, ArrayList<String> tableList, String topTable) {
    int tableListSize = tableList.size();
    for (String join: matched) {
        String tbl1 = JoinString.getTable1(join);
        if (topTable.equals(tbl1)) {
            String tbl2 = JoinString.getTable2(join);
            if (!tableList.contains(tbl2))
                tableList.add(tbl2);
        }
    }
    if (tableListSize > tableList.size()) {
      boolean skip = true;
      for (String table : tableList) {
          if (skip && table.equals(topTable)) {
              skip = false;
              continue;
          }
          if (skip)
              continue;
          ArrayList<String> res = selectNextLevelTablesNest(matched, tableList, table);
          for (String tbl : res) {
              if (!tableList.contains(tbl))
                  tableList.add(tbl);
          }
      }
    }
        
    return tableList;
}


/**
 * Builds a JoinString from the table and fields 3, 1 and 2 of each row, in that order, and keeps
 * each resulting string once.
 */
private ArrayList<String>convertToJoinStrings(String table, ArrayList<String[]> res2) {
    ArrayList<String> joinList = new ArrayList<String>();
    for (String[] entry: res2) {
        JoinString joinObject = new JoinString(table, entry[3], entry[1], entry[2]);
        String join = joinObject.toString();
        if (! joinList.contains(join))
            joinList.add(join);
    }
    return joinList;
}



private boolean dimensionTableInList(String dimJoin, ArrayList<ParallelDimAnalysis> dimAnalysis) {
   return (getDimAnalysisFromDimJoin(dimJoin, dimAnalysis) != null);
}

/**
 * Handles at most two fact columns: a column not found in an FK, or a third column, keeps id 0.
 */
private int[] getFkColIdByJoin(FK[] fkList, String dimJoin) {
    String[] factColumnNames = JoinString.getColumn1s(dimJoin);
    String  factTableName = JoinString.getTable1(dimJoin);
    int[] res = new int[factColumnNames.length];
    for (FK fk: fkList) {
        if (fk != null && fk.FKTableName.equals(factTableName)) {
            if (fk.FKColumnName.equals(factColumnNames[0]))
                res[0] = fk.FKColumnId;
            if (factColumnNames.length == 2 && fk.FKColumnName.equals(factColumnNames[1]))
                res[1] = fk.FKColumnId;
        }
    }
    return res;
}

/**
 * Matches on the prefix "table.column=" of the join, so "SALES.CUST_ID=CUSTOMERS.ID" finds the FK
 * with table SALES and column CUST_ID; returns null when none matches.
 */
private FK getFkByJoin(FK[] fkList, String dimJoin) {
    for (FK fk: fkList) {
        if (fk != null && dimJoin.startsWith(fk.FKTableName+ "." + fk.FKColumnName + "=")) {
            return fk;
        }
    }
    return null;
}

/**
 * An exact join match wins; failing that, any analysis whose join ends with the same dimension
 * table and column is returned, which links a join to an analysis started from a different
 * fact-side column.
 */
private ParallelDimAnalysis getDimAnalysisFromDimJoin(String dimJoin, ArrayList<ParallelDimAnalysis> dimAnalysis) {
    String tableColumnName = JoinString.getTable2(dimJoin) + "." + JoinString.getColumn2(dimJoin);
    for (ParallelDimAnalysis da : dimAnalysis) {
        if (da != null && da.dimJoin != null) {
            if (dimJoin.equals(da.dimJoin)) {
                return da;
            }
        }
    }
    for (ParallelDimAnalysis da : dimAnalysis) {
        if (da != null && da.dimJoin != null) {
            if (da.dimJoin.endsWith(tableColumnName)) {
                return da;
            }
        }
    }
    return null;
}

public String getRelations() {
    return relations;
}


    /**
    * 
    * print the results of analyzeExcel in a dot graph
    * @param  autoCubeData 
    * @param  rowCount 
    * @throws Exception 
    */    
   private void finelizeFactAnalyze(AutoCubeData autoCubeData, long rowCount) throws Exception {
        // Prepares the fact cube data (table name, query, FK restructuring, duplicate names) and
        // throws when no cube build exists, noting an empty table when the row count is 0. With
        // more than one fact table the whole schema is drawn with SchemaToDot; otherwise CubeToDot
        // draws the fact cube with the saved joins and the PL/SQL error count.
        autoCubeData.supportOAV = schemaBrowse.data.supportOAV;
       autoCubeData.setTableName(factTableName);
       autoCubeData.generateQuery();
        autoCubeData.resturcturEFKCWithNonFKC();
        autoCubeData.fixDuplicateNames();
        String resultsText = "Analysis failed - structures not found" + ((rowCount == 0) ? " - table looks empty" : "");
        AutoCubeBuild  autoCubeBuild = autoCubeData.autoCubeBuild;
        if (autoCubeBuild == null && autoCubeData != null) {
            autoCubeBuild = autoCubeData.autoCubeBuild;
        }
        if (autoCubeBuild == null) {
            throw new Exception(resultsText);
        }
        resultsText = autoCubeBuild.printCube(false);
        AnalysisLogger.log(resultsText);
        if (autoCubeBuild != null) {
              if (autoCubeBuild.autoCubeData != null) {
                  if (schema != null && schema.getFactTables() != null && schema.getFactTables().size() > 1) {
                      HashMap<String, Schema> schemaHash = new HashMap<String, Schema>();   
                      schemaHash.put(schema.getName(), schema);
                      resultsText = SchemaToDot.toDot(schemaHash);
                  }
                  else {
                      this.cubeToDot = new CubeToDot(autoCubeBuild.autoCubeData,schemaBrowse.data,  savedMatchedList);
                      cubeToDot.plsqlErrors  = getPlqsqlErrCount();
                      resultsText = this.cubeToDot.toString();
                  }
              }
       }
        CubeToDot.toUserFile(schemaBrowse.data, resultsText);
        AnalysisLogger.log("===>>>\n\n" + resultsText + "\n<<<===\n");
        CubeToDot.displyInBrowser(resultsText);
   
   }
   
   
public SchemaBrowse getSchemaBrowse(){
    return schemaBrowse;
}   
   
/**
 * Valid only after analyze; before that the fact analysis field is null and this call throws
 * NullPointerException.
 */
public AutoCubeData getAutoCubeData(){
    return f.autoCubeData;
}

/**
 * Null until getAndAnalyzeDimTableHierarchies has run.
 */
public String[] getFactDimJoins(){
    return factDimJoins; 
}

 /**
  *     @return plsql analysis version    
  */
    public String getPlSqlProducerVersion() {
         return plSqlProducerVersion;
    } 
 /**
  *     @return java analysis version    
  */      
    public String getJavaProducerVersion() {
         return javaProducerVersion;
    }

    /**
     * @return configuration parameters of jdbc interface
     */
    public JDBCAnalyzerConfig getConfig() {
         return config; 
    }
       
 /**
  * Returns the text before the first dot when that dot is past position 0, else null; a name
  * starting with a dot therefore has no schema.
  */
 private String getSchemaFromTableName(String tableName) {
     int ind = MiscUtil.indexOf(0, tableName, "."); 
     String user = null; 
     if (ind > 0)
         user = tableName.substring(0, ind);
     return user; 
 }
 
 /**
  * Cuts the schema and its dot from the front: "SALES.ORDERS" has a five-character schema, so the
  * name from index 6 on, "ORDERS", remains.
  */
 private String removeUserFromFact(String factTable) {
    String fUser = getSchemaFromTableName(factTable);
    if (fUser != null && !fUser.isEmpty())
        factTable = factTable.substring(fUser.length()+1);
    return factTable;
 }
 
 /**
  * 
  * @return the questioned relationships internally generated for the user to decide 
  * regarding the final relationship model underlying the star/snowflake schema
  */
 public ArrayList<String> getSavedMatchedList(){
     // analyze replaces this list with a new object, so a reference taken before analyze does not
     // show the final joins.
     return savedMatchedList;
   }

public Connection getConn() {
    return conn;
}
   
}
