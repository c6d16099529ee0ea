/*
 * Holds the shared state of a schema analysis run over JDBC: a pool of connection and statement
 * pairs, per-table caches of column names, types, nullability, distinct counts and rebuilt select
 * queries, and the primary and foreign key candidate arrays. initConnection creates the first
 * connection, and workers then borrow pairs with getExclusiveRollingConnection and hand them back
 * with returnExclusiveConnection. getTableColumnNames loads column metadata lazily into the caches
 * that getCD, getColumnType and the other lookups read. Fact tables take their metadata from the
 * attached JdbcReader instead of the database. Column arrays built from database metadata leave
 * index 0 empty, so real columns start at index 1.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.analysis.jdbc.JdbcReader;
import oracle.jdbc.OracleDriver;
import oracle.schema.analysis.core.MostCommonSubStr;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.Profiling;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.TableColumnSanitizer;
import oracle.schema.analysis.util.WordDistance;

public class SchemaBrowseData {

	private static final String EssbaseToAVExportPrefix = "AV_ESSBASE_"; // note this is capital

	public String jdbcUrl;
	public String userid;
	public String password;
	public String schemaStringName;
	public Schema schema;
	/**
	 * Pairs waiting to be borrowed; a borrowed pair is absent from the queue until
	 * returnExclusiveConnection adds it back, so two threads never hold the same pair at once.
	 */
	private ConcurrentLinkedQueue<Pair<Connection, Statement>> connectionPool = new ConcurrentLinkedQueue<>();
	public Integer connSync = new Integer(0);
	public Integer cubeToDotSync = new Integer(0);
	public Long maxDimsRowCount = new Long(0);
	public ConcurrentHashMap<String, Long> rowCounts = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, long[]> columnDistinctCounts = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, String[]> columnNames = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, String[]> columnTypes = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, boolean[]> columnNullAbles = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, String> cleanQuery = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, String> analyzedDimTableList = new ConcurrentHashMap<>();
	public Map<String, Integer> tableList = new HashMap<>();
	public ConcurrentLinkedQueue<String> tableQueue = new ConcurrentLinkedQueue<>();
	public String doubleQuoteForOracle = "";
	/**
	 * Separator placed between column names when they are joined into a count-distinct list; the
	 * constructor and setOracleDB rebuild it once the quote is known, giving ")),count(distinct("
	 * with a double quote on each side for Oracle and no quotes otherwise.
	 */
	public String countDistinct = doubleQuoteForOracle + ")),count(distinct(" + doubleQuoteForOracle;
	public boolean supportOAV;
	public long totalTimeForAnalysis;
	public ArrayList<String> skipNames;
	public ArrayList<String> factTableName;
	public ArrayList<String> tableNameList;
	public long startTimens;
	public AtomicInteger scannedTables = new AtomicInteger(0);
	public AtomicInteger columnLoaded = new AtomicInteger(0);
	public AtomicInteger factAnalyzed = new AtomicInteger(0);
	public AtomicInteger dimAnalyzed = new AtomicInteger(0);
	private AtomicInteger rolling = new AtomicInteger(0);
	public AtomicInteger pkIndex = new AtomicInteger(0);
	public AtomicInteger failedCDQueryCount = new AtomicInteger(0);
	public AtomicInteger failedDQueryCount = new AtomicInteger(0);
	public long minimalCd;
	public String[] joins;
	/**
	 * Every pool size defaults to this value or less: with the default of 1, the four derived
	 * sizes below are all 1, and with 32 they are 16, 16, 6 and 4.
	 */
	static int MaxThreadPoolSize = GlobalEnv.getInteger("SchemaBrowseMaxThreadPoolSize", 1);
	static int CollectPKThreadPoolSize = GlobalEnv.getInteger("SchemaBrowseCollectPKThreadPoolSize", Integer.min(MaxThreadPoolSize, 16));
	static int BloomLoadPKThreadPoolSize = GlobalEnv.getInteger("SchemaBrowseBloomLoadPKThreadPoolSize", Integer.min(MaxThreadPoolSize, 16));
	public static int DimAnalysisThreadPoolSize = GlobalEnv.getInteger("SchemaBrowseDimAnalysisThreadPoolSize", Integer.min(MaxThreadPoolSize, 6));
	public static int FactAnalysisThreadPoolSize = GlobalEnv.getInteger("SchemaBrowseFactAnalysisThreadPoolSize", Integer.min(MaxThreadPoolSize, 4));
	public PK[] pk = null;
	public FK[] fk = null;
	public int PKColumnCount;
	public int FKColumnCount;
	public String fKprefix;
	public String fKpostfix;
	public String pKpostfix;
	public String pKprefix;
	public Integer syncFK = 0;
	public BloomFilter bf;
	public Integer syncPK = 0;
	public boolean analyzeSnowFlake = GlobalEnv.getBoolean("AnalyzeSnowFlake", true);
	public static boolean singleConnection = GlobalEnv.getBoolean("SchemaBrowseSingleConnection", true);
	public Connection conn;
	/**
	 * Kept as a fraction; setAccuracy logs it as a percentage, so 0.95 appears as 95.0%.
	 */
	private double accuracy = 0.95;
	private double pKAccuracy = 0.95;
	public ArrayList<String> constrainsList;
	public ArrayList<String> viewList;
	public HashMap<String, String> tablePrimaryKey;
	public String NLS_DATE_FORMAT = "";
	int sampleSize = GlobalEnv.getInteger("sampleSize");
	private boolean emptyDimList;
	public static boolean avoidMemoryTrash = GlobalEnv.getBoolean("SchemaBrowseAvoidMemoryTrash", true);
	public static boolean minimizeLogs = GlobalEnv.getBoolean("SchemaBrowseMinimizeLogs", true);
	public Profiling timings = new Profiling();
	private float factDimRatio;
	int dimAlwaysAllowedRows;
	/**
	 * Target row count for sampled scans; createSampledStringIfNeeded turns it into a block-sample
	 * percentage for each table.
	 */
	int SAMPLE_SIZE = 100000;
	public HashMap<String, Integer>[] factColumnsValues;
	public String[] dimTable;
	public Schema dimAndColumnFilterSchema;
	public boolean useNewFilter;
	public ArrayList<String> excludedDimTableList = new ArrayList<>();

	private String projectName;
	private Boolean noDefaultConnection = false;
	private OracleDriver ora = new OracleDriver();
	private JdbcReader readerInterface = null;
	private boolean firstTimePrint = true;

	private HashMap<String, HashMap<String, Integer>[]> tableColumnsValues;
	private boolean isDualityView;

	private static final String queryPrefix = "select ";
	private static final String queryFrom = " from ";
	private static final String comma = ",";
	static final String dateString = "DATE";

	public SchemaBrowseData(String jdbcUrl, String userid, String password, String schema, String projectName, int INIT_SIZE) {
		this.jdbcUrl = jdbcUrl;
		this.projectName = projectName;
		// Only Oracle URLs get quoted identifiers, and countDistinct must be rebuilt because its
		// field initializer ran while the quote was still empty.
		if (jdbcUrl != null && jdbcUrl.startsWith("jdbc:oracle:")) {
			doubleQuoteForOracle = "\"";
		}
		countDistinct = doubleQuoteForOracle + ")),count(distinct(" + doubleQuoteForOracle;
		this.userid = userid;
		// With no user id given, the schema name is used as the login. An unquoted name is
		// upper-cased because Oracle stores unquoted identifiers in upper case, while a quoted
		// name keeps its exact case.
		if (userid == null || userid.isEmpty()) {
			this.userid = schema;
		}
		if (this.userid != null && !this.userid.contains("\"")) {
			this.userid = this.userid.toUpperCase();
		}
		this.password = password;

		this.schemaStringName = schema;
		if (schemaStringName != null && !schemaStringName.contains("\"")) {
			schemaStringName = schemaStringName.toUpperCase();
		}

		// Both key arrays start at the caller's initial size; FKColumnCount and PKColumnCount
		// track how much of them is used.
		pk = new PK[INIT_SIZE];
		fk = new FK[INIT_SIZE];
		tableNameList = new ArrayList<>();

		if (avoidMemoryTrash && !minimizeLogs) {
			AnalysisLogger.log("MinimizeLogs should be set for avoidMemoryTrash to get the best result");
		}
		AnalysisLogger.log("            sampleSize=                " + sampleSize);
		AnalysisLogger.log("            AnalyzeSnowFlake=          " + analyzeSnowFlake);
		AnalysisLogger.log("SchemaBrowseMaxThreadPoolSize=         " + MaxThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseCollectPKThreadPoolSize=   " + CollectPKThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseBloomLoadPKThreadPoolSize= " + BloomLoadPKThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseDimAnalysisThreadPoolSize= " + DimAnalysisThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseFactAnalysisThreadPoolSize=" + FactAnalysisThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseAvoidMemoryTrash=          " + avoidMemoryTrash);
		AnalysisLogger.log("SchemaBrowseSingleConnection=          " + singleConnection);
		// Caps every later DriverManager.getConnection call at 60 seconds, which bounds how long
		// pool refills can block.
		DriverManager.setLoginTimeout(60);
	}

	public void setReaderInterface(JdbcReader readerInterface) {
		this.readerInterface = readerInterface;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		AnalysisLogger.log("SchemaBrowseAccuracy=                  " + (accuracy * 100) + "%");
		this.accuracy = accuracy;
	}

	public void setOracleDB() {
		doubleQuoteForOracle = "\"";
		countDistinct = doubleQuoteForOracle + ")),count(distinct(" + doubleQuoteForOracle;
	}

	/**
	 * The first connection is made synchronously so conn is set before the schema name is read
	 * from its metadata. Failures are only logged, leaving conn possibly null. Only then does it
	 * start MaxThreadPoolSize + 4 GenerateConnection threads, five with the default size of 1,
	 * each given this instance.
	 */
	public void initConnection() throws SQLException {
		try {
			generateAndAddConnectionToPool();
			if (schemaStringName == null || schemaStringName.isEmpty()) {
				schemaStringName = conn.getMetaData().getUserName();
			}
		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
		}
		generateAndAddAll2ConnectionPool();
	}

	private void generateAndAddAll2ConnectionPool() {
		for (int i = 0; i < MaxThreadPoolSize + 4; i++) {
			GenerateConnection gn = new GenerateConnection(this);
			gn.start();
		}
	}

	/**
	 * Adds one connection and statement pair to the pool. It first tries the in-database default
	 * connection; once that fails, noDefaultConnection stays true and later calls go straight to
	 * DriverManager. In that mode a valid conn under single-connection mode is reused, so several
	 * pool entries share one connection with separate statements. Otherwise a new connection opens
	 * from conn's URL, or from jdbcUrl, userid and password when conn is missing or closed.
	 */
	public void generateAndAddConnectionToPool() throws Exception {

		boolean connValid = false;

		if (conn != null) {
			if (!conn.isClosed()) {
				connValid = true;
			}
		}

		Connection lconn = conn;
		Statement stmt = null;

		if (!noDefaultConnection) {
			try {
				lconn = ora.defaultConnection();
			} catch (Exception ex) {
				// classical JDBC mode so changing method
				synchronized (noDefaultConnection) {
					noDefaultConnection = true;
				}
			}
			if (firstTimePrint) {
				if (noDefaultConnection) {
					AnalysisLogger.log("Using " + (isSingleConnection(conn) ? "Single Connection" : "multi JDBC Connections"));
				} else {
					AnalysisLogger.log("Using Default Connections (OJVM)");
				}
				firstTimePrint = false;
			}
		}

		// used when classical JDBC connection is used
		if (noDefaultConnection) {
			if (connValid && !isSingleConnection(conn)) {
				lconn = DriverManager.getConnection(conn.getMetaData().getURL());
			} else if (!connValid) {
				lconn = DriverManager.getConnection(jdbcUrl, userid, password);
			}
		}
		try {
			// Forward-only, read-only statements with a fetch size of 8000 rows suit the large
			// scans that borrowers run; the same settings are used when
			// getExclusiveRollingConnection rebuilds a statement.
			stmt = lconn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(8000);
			Pair<Connection, Statement> p = new Pair<>(lconn, stmt);
			connectionPool.add(p);
			// The first connection that yields a working statement becomes conn, which later
			// metadata calls such as isView and getCD use directly.
			if (!connValid) {
				conn = lconn;
			}
		} catch (Exception ex) {
			// If the statement cannot be created but the new connection is open, it still replaces
			// conn, so the next call starts from a live connection.
			if (conn != lconn && lconn != null && !lconn.isClosed()) {
				conn = lconn;
			}
		}

	}

	public boolean isSingleConnection() {
		return isSingleConnection(conn);
	}

	public static boolean isSingleConnection(Connection conn) {

		if (singleConnection) {
			return true;
		}
		String url = "";
		try {
			url = conn.getMetaData().getURL();
		} catch (SQLException e) {
			AnalysisLogger.log("Cant get url: " + e.getMessage());
		}
		boolean res = url.startsWith("jdbc:oracle:thin:") && !url.startsWith("jdbc:oracle:thin:@");
		return !res;
	}

	/**
	 * Joins the non-empty names, skipping null slots such as index 0: {null, "A", "", "B"} with
	 * table T gives "select A,B from T".
	 */
	public static String generateDetailedQuery(String[] cnames, String tableName) {
		StringBuilder query = new StringBuilder(queryPrefix);
		int i = 0;
		for (String cname : cnames) {
			if (cname != null && !cname.isEmpty()) {
				if (i == 0) {
					query.append(cname);
					i++;
				} else {
					query.append(comma).append(cname);
				}
			}
		}
		query.append(queryFrom).append(tableName);
		return query.toString();
	}

	/**
	 * Reverses generateDetailedQuery: "select A,B from T" with table T gives {"A", "B"}. Any other
	 * prefix or table suffix gives null.
	 */
	public static String[] generateDetailedQueryToColonmList(String query, String tableName) {

		String[] res = null;
		String queryPostFix = queryFrom + tableName;
		if ((query != null) && query.startsWith(queryPrefix) && query.endsWith(queryPostFix)) {
			String csvStr = query.substring(queryPrefix.length(), query.length() - queryPostFix.length());
			res = csvStr.split(comma);
		}
		return res;
	}

	/**
	 * Polls the pool for up to 30 seconds and throws away entries whose connection is null or
	 * closed. After one second with an empty pool it tries to add a connection itself, and stops
	 * early on error code 17002 or on any non-SQL error. It sleeps 100 ms between attempts and may
	 * return null, so callers must check the result and return the pair when they are done.
	 */
	public Pair<Connection, Statement> getExclusiveRollingConnection() {

		Pair<Connection, Statement> p = null;
		long st = System.currentTimeMillis();
		while ((p == null) && ((System.currentTimeMillis() - st) < 30000)) {
			p = connectionPool.poll();
			try {
				if ((p == null) || (p.getKey() == null) || p.getKey().isClosed()) {
					if (p != null) {
						AnalysisLogger.log("Removing connection(" + p.getKey() + ") - pool size " + connectionPool.size());
					}
					p = null;
				}
			} catch (Exception ex) {
				p = null;
			}
			if ((p == null) && ((System.currentTimeMillis() - st) > 1000) && (connectionPool.isEmpty())) {
				try {
					generateAndAddConnectionToPool();
				} catch (SQLException ex) {
					AnalysisLogger.log(ex.getMessage());
					if (ex.getErrorCode() == 17002) {
						// not finding DB at all.
						break;
					}
				} catch (Exception ex) {
					AnalysisLogger.log(ex.getMessage());
					break;

				}
			}
			if (p == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					AnalysisLogger.logError(e.getMessage());
				}
			}
		}
		if (p == null) {
			AnalysisLogger.log("cant get connection from pool");
		} else {
			try {
				// A pair with a live connection but a missing or closed statement gets a fresh
				// statement, so callers can use getValue at once.
				if ((p.getKey() == null) || p.getKey().isClosed()) {
					AnalysisLogger.log("closed or missing connection in pool entry");
				} else if ((p.getValue() == null) || p.getValue().isClosed()) {
					AnalysisLogger.log("closed or missing statment in pool entry");
					Connection lconn = p.getKey();
					Statement stmt = p.getKey().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setFetchSize(8000);
					p = new Pair<>(lconn, stmt);
				}
			} catch (Exception ex) {
				AnalysisLogger.log("issue in pool entry");
			}
		}
		return p;
	}

	/**
	 * Rejects null pairs, closed connections or statements, and pairs already queued; contains
	 * keeps a double return from adding a duplicate that two threads could then borrow together.
	 */
	public void returnExclusiveConnection(Pair<Connection, Statement> p) {
		try {
			if ((p == null) || (p.getKey() == null) || (p.getValue() == null) || p.getKey().isClosed() || p.getValue().isClosed() || connectionPool.contains(p)) {
				AnalysisLogger.log("issue in returned pool entry");
			} else {
				connectionPool.add(p);
			}
		} catch (SQLException e) {
		}
	}

	public String[] getTableColumnTypes(String tableName) {
		return columnTypes.get(tableName);
	}

	public boolean[] getTableColumnNullAbles(String tableName) {
		return columnNullAbles.get(tableName);
	}

	/**
	 * Cache-first lookup; on a miss it borrows a pooled statement for the two-argument overload
	 * and returns the pair afterwards. It returns null for a blank name, when no connection is
	 * available, or when the load throws.
	 */
	public String[] getTableColumnNames(String tableName) {
		String cQuery = null;
		String[] columnName = null;

		if (tableName == null || tableName.isEmpty()) {
			return null;
		}
		synchronized (columnNames) {
			columnName = columnNames.get(tableName);
		}
		if (columnName == null) {
			Pair<Connection, Statement> p = getExclusiveRollingConnection();
			if (p == null) {
				return null;
			}
			Statement stmt = p.getValue();
			try {
				columnName = getTableColumnNames(tableName, stmt);
			} catch (Exception e) {
				e.getMessage();
			}
			returnExclusiveConnection(p);
		}
		return columnName;
	}

	/**
	 * The view list is fetched once from conn's metadata with the pattern "%", then reused for
	 * every later call.
	 */
	public boolean isView(String viewName) {
		if (viewList == null) {
			try {
				viewList = JDBCScans.getViewsByPattern(schemaStringName, conn.getMetaData(), "%");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return viewList.contains(viewName);
	}

	/**
	 * Reads the session date format into NLS_DATE_FORMAT; on a query failure the field keeps its
	 * previous value, which starts as "".
	 */
	public void setNLS_DATE_FORMAT() {
		String query = "select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_DATE_FORMAT'";
		Pair<Connection, Statement> p = getExclusiveRollingConnection();
		Statement stmt = p.getValue();
		try (ResultSet rset = stmt.executeQuery(query);) {
			rset.next();
			NLS_DATE_FORMAT = rset.getString(1);
		} catch (Exception e) {
			e.getMessage();
		}
		AnalysisLogger.log("DataBase NLS_DATE_FORMAT=           " + NLS_DATE_FORMAT);
		returnExclusiveConnection(p);
	}

	/**
	 * Loads and caches column metadata for one table. An owner prefix such as "OWNER.T" is split
	 * off, so the caches are keyed by "T" while the query uses the owner. Names already cached are
	 * returned without a query.
	 */
	public String[] getTableColumnNames(String _tableName, Statement stmt) throws SQLException {
		String tableName = _tableName;
		String cQuery = null;
		String[] columnName = null;
		String[] columnType = null;
		boolean[] columnNullAble = null;
		String user = SQLOperations.getUserFromTableName(tableName);
		if ((user == null) || user.isEmpty()) {
			user = schemaStringName;
		} else {
			tableName = tableName.substring(user.length() + 1);
		}
		if (!user.contains("\"")) {
			user = user.toUpperCase();
		}
		synchronized (columnNames) {
			columnName = columnNames.get(tableName);
			columnType = columnTypes.get(tableName);
			columnNullAble = columnNullAbles.get(tableName);
		}
		// factTableName must be set before this call. Fact tables are never queried: their arrays
		// are copied from the reader with length columnCount + 1, which pads with nulls or cuts
		// off whatever is longer.
		boolean isFactTable = factTableName.contains(tableName);
		String columnsCommaList = getWhiteListColumnsOfTable(tableName);
		if (columnName == null) {
			if (isFactTable) {
				// fact table columns are taken from the reader
				int columnCount = readerInterface.getColCount();
				cleanQuery.put(tableName, readerInterface.getQuery());
				tableList.put(tableName, columnCount);
				columnNames.put(tableName, Arrays.copyOf(readerInterface.getColumnName(), columnCount + 1));
				columnTypes.put(tableName, Arrays.copyOf(readerInterface.getColumnType(), columnCount + 1));
				columnNullAbles.put(tableName, Arrays.copyOf(readerInterface.getColumnNullAble(), columnCount + 1));
				columnName = columnNames.get(tableName);
			} else {
				// where 1=0 returns only the result metadata, no rows
				String query = "select " + columnsCommaList + " from " + SQLOperations.addDoubleQuoteForOracle(user) + "." + SQLOperations.addDoubleQuoteForOracle(tableName) + " where 1=0 ";

				try {
					// Before the query runs, every whitelisted column name and the owner are
					// checked with TableColumnSanitizer; any failure becomes an SQLException and
					// nothing is cached.
					TableColumnSanitizer tableColumnSanitizer = new TableColumnSanitizer(stmt.getConnection());
					if (!columnsCommaList.equals("*")) {
						List<String> clmns = new ArrayList<>(Arrays.asList(columnsCommaList.split(",")));
						for (String clmn : clmns) {
							tableColumnSanitizer.verifyColumnName(tableName, clmn);
						}
					}
					tableColumnSanitizer.verifySchemaName(user);
				} catch (Exception x) {
					String err = "While running query to get column names of table/view:" + query + " Failed to sanitize inputs:" + x.getMessage();
					AnalysisLogger.log(err);
					throw new SQLException(err);
				}

				try (ResultSet rset = stmt.executeQuery(query)) {
					int activeCId = 1;
					int columnCount = 0;

					ResultSetMetaData metadata = rset.getMetaData();
					columnCount = metadata.getColumnCount();
					columnName = new String[columnCount + 1];
					columnType = new String[columnCount + 1];
					columnNullAble = new boolean[columnCount + 1];

					for (int i = 1; i <= columnCount; i++) {
						String colName = metadata.getColumnName(i);
						String colType = metadata.getColumnTypeName(i);
						int nullAble = metadata.isNullable(i);
						// Only types listed in JdbcReader.hashCDTypes are kept. Each skipped
						// column shortens all three arrays by one from the end, so kept columns
						// stay packed from index 1. For example, three columns with the middle one
						// skipped start as length 4 and end as length 3, holding the first and
						// third columns at 1 and 2.
						if (JdbcReader.hashCDTypes.contains(colType)) {
							columnName[activeCId] = SQLOperations.addDoubleQuoteForOracle(colName);
							columnType[activeCId] = colType;
							columnNullAble[activeCId++] = (nullAble != ResultSetMetaData.columnNoNulls);
						} else {
							if (!minimizeLogs) {
								AnalysisLogger.log("Skip " + colName + " - " + colType);
							}
							columnName = Arrays.copyOf(columnName, columnName.length - 1);
							columnType = Arrays.copyOf(columnType, columnType.length - 1);
							columnNullAble = Arrays.copyOf(columnNullAble, columnNullAble.length - 1);
						}
					}
					// When no column type qualifies, an empty array is returned and nothing is
					// cached, so the next call queries the table again.
					if (activeCId == 1) {
						return new String[0];
					}
					cQuery = generateDetailedQuery(columnName, tableName);
					cleanQuery.put(tableName, cQuery);
					columnNames.put(tableName, columnName);
					columnTypes.put(tableName, columnType);
					columnNullAbles.put(tableName, columnNullAble);
					// For database tables tableList records the array length, which includes the
					// empty slot 0; the fact-table branch records the reader's column count.
					tableList.put(tableName, columnName.length);
				} catch (Exception e) {
					AnalysisLogger.log(tableName + " is " + e.getMessage());
					return new String[0];
				}
			}
		}
		return columnName;
	}

	/**
	 * Builds the select list for getTableColumnNames: "*" whenever the new filter is off or the
	 * filter schema has no entry or no columns for the table. Otherwise the filter's column names
	 * are joined with commas, so columns A and B give "A,B".
	 */
	public String getWhiteListColumnsOfTable(String tableName) {
		StringBuilder res = new StringBuilder();
		try {
			if (!useNewFilter) {
				return "*";
			}
			if (dimAndColumnFilterSchema == null || dimAndColumnFilterSchema.getTables() == null) {
				return "*";
			} else if (dimAndColumnFilterSchema.getTables().size() == 0) {
				return "*";
			} else {
				Table t = dimAndColumnFilterSchema.getTable(tableName);
				if (t == null) {
					return "*";
				} else if ((t.getColumns() == null) || (t.getColumns().size() == 0)) {
					return "*";
				} else {
					for (Column c : t.getColumns()) {
						res.append(c.getName() + ",");
					}
					res.deleteCharAt(res.length() - 1);
				}
			}
		} catch (Exception x) {
			AnalysisLogger.logError("Problem getting white list of columns for table: " + tableName + " reason: " + x.getMessage());
		}
		return res.toString();
	}

	/**
	 * Scans the whole fk array, skipping null slots, and matches table and column ignoring case;
	 * -1 means no match.
	 */
	public int findFKId(String tableName, String columnName) {
		for (int fKId = 0; fKId < fk.length; fKId++) {
			if (fk[fKId] != null && fk[fKId].FKTableName != null && fk[fKId].FKTableName.equalsIgnoreCase(tableName) && fk[fKId].FKColumnName != null && fk[fKId].FKColumnName.equalsIgnoreCase(columnName)) {
				return fKId;
			}
		}
		return -1;
	}

	/**
	 * Returns the smallest positive cached distinct count, or 0 when none is cached. While the
	 * running value is not positive it takes the current element. For {0, 5, 3}: cd becomes 0,
	 * then 5, then 3, which is returned. All zeros give 0.
	 */
	public long getMinimalNonZeroCD(String tableName) {
		if (tableName == null) {
			return 0;
		}
		String[] fcn = getTableColumnNames(tableName);
		if (fcn == null || fcn.length == 0) {
			return 0;
		}
		long[] distincts = columnDistinctCounts.get(tableName);
		if (distincts == null) {
			return 0;
		}
		long cd = -1;
		for (int i = 0; i < distincts.length; i++) {
			if (cd <= 0) {
				cd = distincts[i];
			}
			if (distincts[i] > 0 && distincts[i] < cd) {
				cd = distincts[i];
			}
		}
		return cd;
	}

	/**
	 * Distinct counts are fetched on the first request and cached per table. "*" returns the last
	 * element. Any other name must equal the cached name exactly, quoting included, and its
	 * position in the name array indexes the counts array, so both arrays must share one layout.
	 */
	public long getCD(String columnName, String tableName) {
		if ((tableName == null) || (columnName == null)) {
			return 0;
		}
		String[] fcn = getTableColumnNames(tableName);
		if (fcn == null || fcn.length == 0) {
			return 0;
		}
		long[] distincts = columnDistinctCounts.get(tableName);
		if (distincts == null) {
			distincts = SQLOperations.getTableColumnDistinctCounts(conn, schemaStringName, tableName, fcn, -1);
			if (distincts != null) {
				columnDistinctCounts.put(tableName, distincts);
			}
		}
		if (distincts == null) {
			return 0;
		}

		if (columnName.equals("*")) {
			return distincts[distincts.length - 1];
		}
		List<String> fcnArray = Arrays.asList(fcn);
		int ndx = fcnArray.indexOf(columnName);
		if (ndx < 0) {
			return 0;
		}

		long cd = distincts[ndx];
		return cd;
	}

	/**
	 * Makes sure column names are loaded, then returns only what is already cached; unlike getCD
	 * by column name, it never queries for counts.
	 */
	public long[] getCD(String tableName, Statement stmt) {
		if ((tableName == null) || tableName.isEmpty()) {
			return null;
		}
		String[] fcn = getTableColumnNames(tableName);
		if (fcn == null || fcn.length == 0) {
			return null;
		}
		long[] distincts = columnDistinctCounts.get(tableName);
		return distincts;
	}

	/**
	 * Splits a join string into its first table and column and looks them up as a foreign key.
	 */
	public int findFKId(String tableColumnJoin) {
		String table1 = JoinString.getTable1(tableColumnJoin);
		String column1 = JoinString.getColumn1(tableColumnJoin);
		return findFKId(table1, column1);
	}

	/**
	 * Searches only the first PKColumnCount slots and matches case-sensitively, unlike findFKId.
	 */
	public int findpKId(String tableName, String columnName) {
		for (int pKId = 0; pKId < PKColumnCount; pKId++) {
			if (pk[pKId] == null) {
				System.out.println("Null at pk[" + pKId + "]");
			}
			if (pk[pKId] != null && pk[pKId].PKTableName != null && pk[pKId].PKTableName.equals(tableName) && pk[pKId].PKColumnName != null && pk[pKId].PKColumnName.equals(columnName)) {
				return pKId;
			}
		}
		return -1;
	}

	public void increaseFKArrays() {
		increaseFKArrays(1);
	}

	/**
	 * Grows fk by doubling when FKColumnCount plus the added size reaches its length: 10 used plus
	 * 1 added against length 11 grows it to 20.
	 */
	public void increaseFKArrays(int addedSize) {
		int oldSize = FKColumnCount;
		if ((oldSize + addedSize) >= fk.length) {
			int newSize = oldSize * 2;
			if (newSize == 0) {
				newSize = 2;
			}
			if (oldSize > 0) {
				fk = Arrays.copyOf(fk, newSize);
			}
		}
	}

	/**
	 * Picks the table other than fkt whose distance from the column and table names is lowest.
	 * Only a distance of exactly 0 returns a name; anything else returns "". Once a zero has been
	 * found, later tables whose names imply a dimension replace a best name that does not.
	 */
	public String findBestProbableTableMatch(String fkc, String fkt) {
		double bestDist = 1.0;
		if ((fkc == null) || (fkt == null)) {
			return "";
		}
		String bestName = "";
		for (String pkt : tableNameList) {
			if (fkt.equals(pkt)) {
				continue;
			}
			double currentDist = WordDistance.getbestOfTwoDist(fkc, "ROW_WID", fkt, pkt);
			if (currentDist < bestDist) {
				bestName = pkt;
				bestDist = currentDist;
			} else if (bestDist == 0.0) {
				// Dual distance- select appropriate
				if (WordDistance.tableNameImplyDimension(pkt)) {
					if (!WordDistance.tableNameImplyDimension(bestName)) {
						bestName = pkt;
					}
				}
			}
		}
		return bestDist == 0 ? bestName : "";
	}

	/**
	 * rowCounts must already hold the table. For 1,000,000 rows the percentage is 100000 * 100 /
	 * 1000000 + 0.01 = 10.01, giving "sample block(10.01,1)". For 50,000 rows it is 200.01, so the
	 * plain name is returned. The fixed SEED makes Oracle draw the same blocks on every run.
	 */
	String createSampledStringIfNeeded(String tableName) {

		long rowCount = rowCounts.get(tableName);
		String schemaName = "";
		if (schemaStringName != null && !schemaStringName.isEmpty()) {
			schemaName = SQLOperations.addDoubleQuoteForOracle(schemaStringName) + ".";
		}

		String tableSampled = schemaName + SQLOperations.addDoubleQuoteForOracle(tableName);
		double samplePercent = (SAMPLE_SIZE * 100.0 / rowCount) + .01;// round up
		if (samplePercent > 100) {
			return tableSampled;
		}
		if (rowCount > SAMPLE_SIZE) {
			tableSampled = tableSampled + " sample block(" + samplePercent + ",1) SEED(139918438)";
		}

		return tableSampled;
	}

	/**
	 * Copies foreign key column names into a compact array in slot order: fk {X, null, Y} gives
	 * the column names of X and Y.
	 */
	public String[] getFKColumnNamesArray() {
		String[] names = new String[fk.length];
		int cnt = 0;
		for (int i = 0; i < fk.length; i++) {
			if (fk[i] != null) {
				names[cnt++] = fk[i].FKColumnName;
			}
		}
		return Arrays.copyOf(names, cnt);
	}

	/**
	 * Same compaction as getFKColumnNamesArray, over primary key table names.
	 */
	public String[] getPKTableNamesArray() {
		String[] names = new String[pk.length];
		int cnt = 0;
		for (int i = 0; i < pk.length; i++) {
			if (pk[i] != null) {
				names[cnt++] = pk[i].PKTableName;
			}
		}
		return Arrays.copyOf(names, cnt);
	}

	/**
	 * Examines column names from index 1 onward, which drops the empty slot 0, and returns their
	 * longest common prefix. A table with two or fewer real columns returns "".
	 */
	public String getPKTableColumnPrefix(String tableName) {
		String[] names = getTableColumnNames(tableName);
		if (names.length <= 3) // if there are only two columns, one is the pkId Column, remove it
								// skip pkCulumn
		{
			return "";
		}
		names = Arrays.copyOfRange(names, 1, names.length);
		MostCommonSubStr mcs = new MostCommonSubStr(names);
		return mcs.getMostCommonPrefix();

	}

	/**
	 * Returns the previous timeout so the caller can restore it later; if the timeout cannot be
	 * read it returns 0.
	 */
	public static int setQueryTimeOut(Statement stmt, int time) {
		int oldTimeOut = 0;
		try {
			oldTimeOut = stmt.getQueryTimeout();
			stmt.setQueryTimeout(time);
		} catch (SQLException e1) {
			AnalysisLogger.logError(e1.getMessage());
		}
		return oldTimeOut;
	}

	/**
	 * Compares the type name with "DATE" exactly; a column not found in the cache gives false.
	 */
	public boolean isColumnTypeDate(String columnName, String tableName) {
		String[] name = columnNames.get(tableName);
		String[] type = columnTypes.get(tableName);
		// skip pkCulumn
		for (int cId = 1; cId < name.length; cId++) {
			if ((name[cId] != null) && name[cId].equals(columnName)) {
				return type[cId].equals(dateString);
			}
		}
		return false;
	}

	/**
	 * Returns "unknown" both when the table is not cached and when the column is not found.
	 */
	public String getColumnType(String tableName, String columnName) {
		String[] name = columnNames.get(tableName);
		String[] type = columnTypes.get(tableName);
		if (name == null || type == null) {
			return "unknown";
		}
		// skip pkCulumn
		for (int cId = 1; cId < name.length; cId++) {
			if ((name[cId] != null) && name[cId].equals(columnName)) {
				return type[cId];
			}
		}
		return "unknown";
	}

	public void setEmptyDimList(boolean emptyDimList) {
		this.emptyDimList = emptyDimList;

	}

	public boolean getEmptyDimList() {
		return emptyDimList;
	}

	/**
	 * Logs only when the value changes, as a percentage: 0.25 is logged as 25.0%.
	 */
	public void setFactDimRatio(float factDimRatio) {
		if (this.factDimRatio != factDimRatio) {
			AnalysisLogger.log("factDimRatio=                          " + (factDimRatio * 100) + "%");
		}
		this.factDimRatio = factDimRatio;

	}
	
	public long getDimAlwaysAllowedRows() {
		return dimAlwaysAllowedRows;
	}

	public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
		if (this.dimAlwaysAllowedRows != dimAlwaysAllowedRows) {
			AnalysisLogger.log("dimAlwaysAllowedRows=                  " + dimAlwaysAllowedRows);
		}
		this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;

	}
	
	public double getFactDimRatio() {
		return factDimRatio;
	}

	public static String getEssbasetoavexportprefix() {
		return EssbaseToAVExportPrefix;
	}

	/**
	 * Requires the case-sensitive "AV_ESSBASE_" prefix, MBR as the first real column and TOP as
	 * the last.
	 */
	public boolean isEssbaseToAVExportTable(String tableName) {
		if ((tableName != null) && (tableName.startsWith(EssbaseToAVExportPrefix))) {
			String[] name = getTableColumnNames(tableName);
			return name[1].equals("MBR") && name[name.length - 1].equals("TOP");
		}
		return false;
	}

	/**
	 * Matches a foreign key column name against each top member name with spaces removed, ignoring
	 * case: "Total Market" matches "TOTALMARKET". The first match wins.
	 */
	public int findEssbaseToAVExportPKId(String fKColumnName) {
		int id = -1;
		if ((fKColumnName != null) && !fKColumnName.isEmpty()) {
			for (int pKId = 0; pKId < pk.length; pKId++) {
				if ((pk[pKId] != null) && pk[pKId].PKessbaseTopDimensionMemberName != null) {
					String tmp = pk[pKId].PKessbaseTopDimensionMemberName.replace(" ", "").toUpperCase();
					if (fKColumnName.equalsIgnoreCase(tmp)) {
						id = pKId;
						break;
					}
				}
			}
		}
		return id;
	}

	public double getpKAccuracy() {
		return pKAccuracy;

	}

	public void setpKAccuracy(double pKAccuracy) {
		this.pKAccuracy = pKAccuracy;
	}

	/**
	 * Shifts the matched column's entries one place left in all four arrays and drops the last
	 * slot. The counts array is one longer than the name array, and its last element moves down
	 * too. Names {null, A, B, C} and counts {c0, a, b, c, t}, with B removed, become {null, A, C}
	 * and {c0, a, c, t}. The cached query is then rebuilt from the shorter name list.
	 */
	private void removeTableColumn(String tableName, String columnName) {

		long[] columnDistinctCount = columnDistinctCounts.get(tableName);
		String[] columnNames = this.columnNames.get(tableName);
		String[] columnTypes = this.columnTypes.get(tableName);
		boolean[] columnNullAbles = this.columnNullAbles.get(tableName);
		int cId = 0;
		for (int i = 1; i < columnNames.length; i++) {
			if (columnName.equals(columnNames[i])) // case sensitive check
			{
				for (int j = i + 1; j < columnNames.length; j++) {
					columnNames[j - 1] = columnNames[j];
					columnTypes[j - 1] = columnTypes[j];
					columnNullAbles[j - 1] = columnNullAbles[j];
					columnDistinctCount[j - 1] = columnDistinctCount[j];
				}
				columnDistinctCount[columnNames.length - 1] = columnDistinctCount[columnNames.length];
				columnNames = Arrays.copyOf(columnNames, columnNames.length - 1);
				columnTypes = Arrays.copyOf(columnTypes, columnTypes.length - 1);
				columnNullAbles = Arrays.copyOf(columnNullAbles, columnNullAbles.length - 1);
				columnDistinctCount = Arrays.copyOf(columnDistinctCount, columnDistinctCount.length - 1);
				cId = i;
				break;
			}
		}
		if (cId != 0) {
			String cQuery = generateDetailedQuery(columnNames, tableName);
			cleanQuery.put(tableName, cQuery);
			this.columnNames.put(tableName, columnNames);
			this.columnTypes.put(tableName, columnTypes);
			this.columnNullAbles.put(tableName, columnNullAbles);
			columnDistinctCounts.put(tableName, columnDistinctCount);
			AnalysisLogger.log("remove: column(" + cId + ") " + columnName + " from table " + tableName);
		} else {
			AnalysisLogger.log("remove: column " + columnName + " not found in table " + tableName);
		}
	}

	/**
	 * Walks columns from the last one down to index 1 so each removal shifts only entries already
	 * visited, and drops every column whose cached distinct count is 0.
	 */
	public void removeEmptyColumns(Statement stmt, String tableName) {

		String[] columnName = null;
		try {
			columnName = getTableColumnNames(tableName, stmt);
		} catch (SQLException e) {
			AnalysisLogger.logError(e.getMessage());
		}
		long[] cnts = columnDistinctCounts.get(tableName);
		for (int i = columnName.length - 1; i > 0; i--) {
			if (cnts[i] == 0) {
				removeTableColumn(tableName, columnName[i]);
			}
		}
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public ColumnDataAttribute[] getCDA() {
		return readerInterface.getSaxExcelAnalysis().getColumnDatatAttribute();

	}

	/**
	 * A name that already has an owner prefix is returned unchanged; otherwise the schema name is
	 * added, upper-cased when unquoted, and both parts are quoted for Oracle.
	 */
	public String getSchemaDotTable(String _tableName) {
		String tableName = _tableName;

		String user = SQLOperations.getUserFromTableName(tableName);
		if ((user == null) || user.isEmpty()) {
			user = schemaStringName;
		} else {
			return _tableName;
		}
		if (!user.contains("\"")) {
			user = user.toUpperCase();
		}
		return SQLOperations.addDoubleQuoteForOracle(user) + "." + SQLOperations.addDoubleQuoteForOracle(tableName);
	}

	public void setTableColumnsValues(HashMap<String, HashMap<String, Integer>[]> tableColumnsValues) {
		this.tableColumnsValues = tableColumnsValues;
	}

	public HashMap<String, Integer>[] getTableColumnsValues(String tableName) {
		return tableColumnsValues != null ? tableColumnsValues.get(tableName) : null;
	}

	public HashMap<String, HashMap<String, Integer>[]> getTableColumnsValues() {
		return tableColumnsValues;
	}

	public void setDualityView(boolean isDualityView) {
		this.isDualityView = isDualityView;
	}

	/**
	 * Installs the reader's column arrays, query and distinct counts under the table name after
	 * the first dot, so "OWNER.T" is stored as "T" and later lookups need no database query.
	 */
	public void setStatisticCDFromReader(JdbcReader readerInterface) {
		String tableName = readerInterface.getTableName();
		String cQuery = generateDetailedQuery(readerInterface.getColumnName(), tableName);

		int id = tableName.indexOf(".");
		if (id > 0) {
			tableName = tableName.substring(id + 1);
		}
		cQuery = generateDetailedQuery(readerInterface.getColumnName(), tableName);
		cleanQuery.put(tableName, cQuery);
		columnNames.put(tableName, readerInterface.getColumnName());
		columnTypes.put(tableName, readerInterface.getColumnType());
		columnNullAbles.put(tableName, readerInterface.getColumnNullAble());
		columnDistinctCounts.put(tableName, readerInterface.getColumnStatisticsCD());
	}
}
