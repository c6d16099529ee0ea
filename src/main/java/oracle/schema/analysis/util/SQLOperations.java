/*
 * Static helpers read Oracle data-dictionary views and run count queries over JDBC to get row
 * counts, column lists and types, column counts and per-column distinct counts, plus foreign-key
 * gap and duplicate-key counts. Several lookups try optimizer statistics first
 * (ALL_TAB_STATISTICS, ALL_TAB_COLS) and fall back to COUNT queries on the table when the
 * statistics value is missing, zero, stale or its query fails. Identifiers are handled in two
 * directions: addDoubleQuoteForOracle quotes names that are spliced into SQL text, consulting the
 * reserved-word map filled by the static initializer, while removeDoubleQuoteForPrepareStatement
 * strips quotes from names bound as parameters against dictionary columns. Database failures are
 * logged through AnalysisLogger and reported as sentinel results such as 0, -1, null, an empty
 * string or an empty list. The three data-quality counts and clearStats share one lazily created
 * TableColumnSanitizer that vets names before their statement executes.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.MiscUtil;

/**
 * Utility for database access - all the database specific functions will be
 * here.
 */
public class SQLOperations {
	/**
	 * number of seconds to timeout query.
	 */
	private static int TIME_OUT = 5 * 60;
	/**
	 * max sample size for query-based SQL functions
	 */
	private static long MAX_SAMPLE_SIZE = 100000L;
	/**
	 * Created on first use from whichever connection the first data-quality call passes, then kept
	 * and reused by later calls even when they pass a different connection.
	 */
	private static TableColumnSanitizer tableColumnSanitizer;
	/**
	 * Filled once by the static initializer at class load, so every quoting decision sees the full
	 * list; keys are upper-case words and isOracleRestrictedWord checks only keys, upper-casing
	 * the name it is given.
	 */
	private static final HashMap<String, String> oracleRestrictedList = new HashMap<>();
	
	static {loadOracleRestrictedList();}

	/**
	 * get the distinct count of a column using a distinct query
	 *
	 * @param conn - the database connection
	 * @param schemaName - the schema name, prepended when the table is not qualified
	 * @param tableName - the table name
	 * @param columnName - the column name
	 * @return long - the distinct value
	 */
	public static long getCountDistinctColumnByQuery(Connection conn, String schemaName, String tableName, String columnName) {

		// Stays 0 when prepare or execution fails or no row comes back, so callers see the same 0
		// for a failure as for a column with no non-null values; COUNT(DISTINCT x) ignores NULLs.
		long countDistinct = 0;
		// The column is quoted only when needed, so a name like Order Id becomes "Order Id" while
		// ORDER_ID is used bare.
		String query = "select COUNT(distinct(" + addDoubleQuoteForOracle(columnName) + ")) from ";
		// The schema is prepended only when tableName does not already start with it in raw or
		// quoted form; with schema SALES, ORDERS becomes SALES.ORDERS while SALES.ORDERS is left
		// alone.
		if (schemaName != null && !schemaName.isEmpty() && !tableName.startsWith(addDoubleQuoteForOracle(schemaName) + ".") && !tableName.startsWith(schemaName + ".")) {
			query += addDoubleQuoteForOracle(schemaName) + ".";
		}
		// tableName is appended exactly as given, without quoting, so the caller must pass text
		// that is already valid SQL, which may include a sample clause.
		query += tableName;
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			try (ResultSet rs = preparedStatement.executeQuery();) {
				if (rs.next()) {
					countDistinct = rs.getInt(1);
				}
			} catch (Exception ex) {
				AnalysisLogger.logError("column distinct count query (" + query + ") was aborted due to Exception: " + ex.getMessage());
			}

		} catch (Exception e) {
			AnalysisLogger.logError("column distinct count query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}
		return countDistinct;

	}

	/**
	 * get the distinct count of a column from the table statistics
	 *
	 * @param conn - the database connection
	 * @param tableName - the table name
	 * @param columnName - the column name
	 * @return long - the distinct value, -1 if not available
	 */
	public static long getCountDistinctColumnByStatistics(Connection conn, String tableName, String columnName) {
		// The owner bound below is the connection's current schema, so tableName is matched as a
		// bare dictionary name and should not carry a schema prefix.
		String owner = getOwner(conn);
		// -1 signals that no dictionary row matched or a call failed; a matching row whose
		// NUM_DISTINCT is NULL reads as 0 through getLong, so 0 means the column exists but has no
		// distinct-value statistic.
		long distinctCount = -1;
		String query = "select num_distinct from ALL_TAB_COLS where owner = ? and table_name = ? and column_name = ?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			// Bind values are compared with names as stored in the dictionary, so surrounding
			// double quotes are stripped; unquoted names are bound as given and are not
			// upper-cased here.
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			preparedStatement.setString(3, removeDoubleQuoteForPrepareStatement(columnName));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				if (rs.next()) {
					distinctCount = rs.getLong(1);
				}
				rs.close();
			} catch (Exception ex) {
				AnalysisLogger.logError("Error getCountDistinctColumnByStatistics " + tableName + ". execute query aborted (" + ex.getMessage() + ")");
			}
		} catch (Exception e) {
			AnalysisLogger.logError("Error getCountDistinctColumnByStatistics " + tableName + ". Prepare Statement aborted (" + e.getMessage() + ")");
		}
		return distinctCount;

	}

	/**
	 * Returns NUM_DISTINCT per column in column_id order, starting at index 1 so index 0 stays 0;
	 * with three columns the result is [0, d1, d2, d3]. If the dictionary returns more rows than
	 * numberOfColumns, the write past the end throws, is logged, and the values filled so far are
	 * kept.
	 */
	public static long[] getCountDistinctTableStatistics(Connection conn, String tableName, int numberOfColumns) {
		String owner = getOwner(conn);
		long[] distinctCount = new long[numberOfColumns + 1];
		int i = 1;
		String query = "select num_distinct FROM ALL_TAB_COLS where owner = ? and table_name = ? order by column_id";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next()) {
					// A NULL NUM_DISTINCT is read as 0 by getLong, so unanalyzed columns show 0
					// rather than a sentinel.
					distinctCount[i++] = rs.getLong(1);
				}
			} catch (Exception ex) {
				// Rethrowing sends execution failures to the outer catch, so one log line with the
				// query text covers both prepare and execute failures.
				throw ex;
			}
		} catch (Exception e) {
			AnalysisLogger.logError("getCountDistinctTableStatistics: query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}
		return distinctCount;
	}

	/**
	 * Returns the names of the table's columns whose data type is in the scalar list below, in the
	 * order the dictionary returns them, since the query has no ORDER BY.
	 */
	public static ArrayList<String> getTableColumnNames(Connection conn, String table) {
		ArrayList<String> columnName = new ArrayList<String>();
		// get the schema of the table and the table name
		String user = getUserFromTableName(table);
		if (user == null || user.isEmpty()) {
			user = getOwner(conn);
		} else {
			table = table.substring(user.length() + 1);
		}
		// Unquoted owners are upper-cased to match how the dictionary stores them; quoted owners
		// keep their case and lose their quotes only at bind time. The table part is not
		// upper-cased.
		if (!user.contains("\"")) {
			user = user.toUpperCase();
		}
		// Columns of types outside this list, such as LOB or RAW, are left out, so the list can be
		// shorter than the table's column count.
		String query = "select COLUMN_NAME from all_tab_cols where OWNER=? and TABLE_NAME=? and DATA_TYPE in ('NUMBER','VARCHAR','VARCHAR2','NCHAR','NVARCHAR2','CHAR','DATE','TIMESTAMP','INT','FLOAT','DECIMAL','BINARY_DOUBLE','BINARY_FLOAT','LONG')";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(user));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(table));
			try (ResultSet rset = preparedStatement.executeQuery();) {
				while (rset.next()) {
					columnName.add(rset.getString(1));
				}
			} catch (Exception e) {
				AnalysisLogger.log("ERROR:getTableColumnNames:executeQuery:"+user+"."+table+" --> "+e.getMessage());
				// A failure discards any names already read, so the caller gets an empty list, the
				// same result as for a table that is not found.
				columnName = new ArrayList<String>();
			}
		}catch (Exception e) {
			AnalysisLogger.log("ERROR:getTableColumnNames:PreparedStatement:"+user+"."+table+" --> "+e.getMessage());
			columnName = new ArrayList<String>();
		}
		return columnName;

	}

	/**
	 * Resolves owner and table the same way as getTableColumnNames and returns the DATA_TYPE of
	 * one column: null when no column matches, and an empty string when prepare or execution
	 * fails.
	 */
	public static String getTableColumnType(Connection conn, String table, String column) {
		// get the schema of the table and the table name
		String user = getUserFromTableName(table);
		if (user == null || user.isEmpty()) {
			user = getOwner(conn);
		} else {
			table = table.substring(user.length() + 1);
		}
		if (!user.contains("\"")) {
			user = user.toUpperCase();
		}
		String type = null;
		String query = "select DATA_TYPE from all_tab_cols where OWNER=? and TABLE_NAME=? and COLUMN_NAME=?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(user));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(3, removeDoubleQuoteForPrepareStatement(column));
			try (ResultSet rset = preparedStatement.executeQuery();) {
				// Only the first row is read; the break stops after one DATA_TYPE value.
				while (rset.next()) {
					type = rset.getString(1);
					break;
				}
			} catch (Exception e) {
				AnalysisLogger.log("ERROR:getTableColumnType:executeQuery:"+user+"."+table+"."+column+" --> "+e.getMessage());
				return "";
			}
		}catch (Exception e) {
			AnalysisLogger.log("ERROR:getTableColumnType:PreparedStatement:"+user+"."+table+"."+column+" --> "+e.getMessage());
			return "";
		}
		return type;

	}

	/**
	 * Starts from the array built by getCountDistinctTableStatistics, then reads NUM_DISTINCT in
	 * column_id order from the same view and writes it over the same positions from index 1, so
	 * the layout matches: index 0 unused, one entry per column after it.
	 */
	public static long[] getCountDistinctTableMix(Connection conn, String tableName, int numberOfColumns) {
		String owner = getOwner(conn);
		long[] distinctCount = getCountDistinctTableStatistics(conn, tableName, numberOfColumns);
		int i = 1;
		String query = "select num_distinct FROM ALL_TAB_COLS where owner = ? and table_name = ? order by column_id";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next()) {
					distinctCount[i++] = rs.getLong(1);
				}
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			// The log text names getCountDistinctTableStatistics, so failures from both methods
			// read alike in the log.
			AnalysisLogger.logError("getCountDistinctTableStatistics: query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}
		return distinctCount;

	}

	/**
	 * The array is sized from getTableColumnsCount, so its length is that count plus one.
	 */
	public static long[] getCountDistinctTableStatistics(Connection conn, String tableName) {
		return getCountDistinctTableStatistics(conn, tableName, getTableColumnsCount(conn, tableName));
	}

	/**
	 * Counts a table's columns; a qualified name like HR.EMP is split into owner HR and table EMP,
	 * otherwise the connection's schema is used as returned.
	 */
	public static int getTableColumnsCount(Connection conn, String tableParam) {

		// Stays -1 only until the fallback below, which replaces any value of zero or less.
		int cols = -1;
		// get the schema of the table and the table name
		String tableName = tableParam;
		String owner = getUserFromTableName(tableName);
		if (owner == null || owner.isEmpty()) {
			owner = getOwner(conn);
		} else {
			tableName = tableName.substring(owner.length() + 1);
		}

		// COUNT(num_distinct) skips NULLs, so only columns that carry a distinct-value statistic
		// are counted; a five-column table with three analyzed columns yields 3.
		String query = "select count (num_distinct) FROM ALL_TAB_COLS where owner = ? and table_name = ?";
		// The format string has no specifiers, so this call leaves the query text unchanged and
		// the values are supplied through the bind parameters below.
		query = String.format(query, addDoubleQuoteForOracle(owner), addDoubleQuoteForOracle(tableName));

		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				if (rs.next()) {
					cols = rs.getInt(1);
				}
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			// ignored, the column count is taken from the table below
		}
		// When the dictionary count is zero or the query failed, the column count is taken from
		// the metadata of an empty result over the table itself, narrowed from long to int.
		if (cols <= 0) {
			cols = (int) getColumnCountFromTable(conn, owner, tableName);

		}
		return cols;
	}

	/**
	 * Chooses between the NUM_DISTINCT statistic and a direct COUNT(DISTINCT) query by comparing
	 * the table's last change time with the column's last analysis time.
	 */
	public static long getCountDistinctColumnMixed(Connection conn, Statement stmt, String tableName, String columnName) {
		// The Statement is used only to reach its connection and read the current schema.
		String owner = getOwner(stmt);
		// Only the second format argument, the quoted table name, is placed in the FROM of the
		// subquery; it is unqualified and so resolves in the session's schema.
		// SCN_TO_TIMESTAMP(MAX(ORA_ROWSCN)) gives the time of the table's latest change, and the
		// third column is taken from the difference between that time and last_analyzed.
		String query = "select cl.column_name, cl.num_distinct, extract(second from tbl.LAST_CHANGE_TIME - cl.last_analyzed) as AnalyzedChangeDiff FROM (select SCN_TO_TIMESTAMP(MAX(ORA_ROWSCN)) as LAST_CHANGE_TIME FROM %2$s) tbl CROSS JOIN ALL_TAB_COLS cl where cl.table_name = ? and cl.owner = ? and cl.column_name = ?";
		query = String.format(query, addDoubleQuoteForOracle(owner), addDoubleQuoteForOracle(tableName), addDoubleQuoteForOracle(columnName));

		long timeDiff = -1;
		long distinctCount = -1;

		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(tableName));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(3, removeDoubleQuoteForPrepareStatement(columnName));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				// Only the first row is used; when last_analyzed is NULL the difference is NULL
				// and getLong reads 0.
				while (rs.next()) {
					rs.getString(1);
					distinctCount = rs.getLong(2);
					timeDiff = rs.getLong(3);
					break;
				}
			}
		} catch (SQLException e) {
			if (e.getMessage().contains("SYS.SCN_TO_TIMESTAMP"))
				AnalysisLogger.log("Error getting SCN_TO_TIMESTAMP - using statistics");
			distinctCount = getCountDistinctColumnByStatistics(conn,tableName, columnName);
			if (distinctCount >= 0)
				return distinctCount;

			AnalysisLogger.logWarn("using statistics fails - trying query");
			return getCountDistinctColumnByQuery(conn, owner, tableName, columnName);
		} catch (Exception e) {
			AnalysisLogger.logError("Error getCountDistinctColumnMixed for table " + tableName + ". query statisics aborted (" + e.getMessage() + ")");
		}

		// A negative difference means statistics were gathered after the last change, so
		// NUM_DISTINCT is kept; changed at 10:00:05 and analyzed at 10:00:00 gives +5 and a fresh
		// query. A NULL analysis time reads as 0 and also triggers the query.
		if (timeDiff < 0) {
			AnalysisLogger.log("Getting column distinct from statistics");
		} else {
			AnalysisLogger.log("Getting column distinct from query");
			distinctCount = getCountDistinctColumnByQuery(conn, owner, tableName, columnName);
		}
		return distinctCount;
	}

	/**
	 * Returns an empty string when the connection or schema cannot be read.
	 */
	private static String getOwner(Statement stmt) {
		String owner = "";
		try {
			owner = stmt.getConnection().getSchema();
		} catch (Exception e) {
			AnalysisLogger.logError("Cant retrive schema name from Statment.getConnection()");
		}
		return owner;
	}

	/**
	 * Returns an empty string when the schema cannot be read; callers then bind that as the owner,
	 * so dictionary lookups match nothing.
	 */
	public static String getOwner(Connection conn) {
		String owner = "";
		try {
			owner = conn.getSchema();
		} catch (Exception e) {
			AnalysisLogger.logError("Cant retrive schema name from Connection");
		}
		return owner;
	}

	/**
	 * Strips one pair of surrounding double quotes after trimming, so a quoted "Ab" becomes Ab; a
	 * name without surrounding quotes is returned as passed, untrimmed. Null passes through as
	 * null.
	 */
	public static String removeDoubleQuoteForPrepareStatement(String name) {
		if (name != null) {
			String trimName = name.trim();
			if (trimName.startsWith("\"") && trimName.endsWith("\"")) {
				name = trimName.substring(1, trimName.length() - 1);
			}
		}
		return name;
	}

	/**
	 * Turns a name into an SQL string literal only when it needed quoting: my table becomes "my
	 * table" and then 'my table', while EMP stays EMP without single quotes. The name must not be
	 * null, since trim is called first.
	 */
	public static String replaceDoubleQuoteForOracleWithSingleQuote(String name) {
		name = name.trim();
		name = addDoubleQuoteForOracle(name);
		if (name.startsWith("\"") && name.endsWith("\"")) {
			name = "'" + name.substring(1, name.length() - 1) + "'";
		}
		return name;
	}

	/**
	 * add double quote to a table name. prevents invalid identifier issues.
	 *
	 * @param name - the table name.
	 * @return the name, quoted when needed
	 */
	public static String addDoubleQuoteForOracle(String name) {
		// Names that already start with a double quote, and null or empty names, are returned
		// unchanged.
		String doubleQuoteForOracle = "\"";
		if (name == null || name.isEmpty() || name.startsWith("\"")) {
			return name;
		} else {
			// Problem: now with table names that contain blanks, commas and dots as
			// separator for schema/user.
			// We need to distinguish if table name is simple, with user/schema or
			// sampled.
			// We start with the sampling, because if table is from sample, then, any fixing
			// at table name would not work.
			String table = name;
			// The sample clause is recognised only by the exact lower-case text " sample block("
			// after the name with a closing parenthesis at the end, so only the name before it is
			// judged for quoting.
			int sample = name.indexOf(" sample block(");
			if (sample > 0 && name.endsWith(")") && !name.startsWith("\"")) {
				table = name.substring(0, sample);
			}
			String res = "";
			// Since && binds tighter than ||, a name stays bare when it is upper-case, has no
			// listed special character, is not reserved and starts with a letter, or when it
			// starts or ends with a quote. EMP stays EMP, Emp becomes "Emp", ORDER becomes
			// "ORDER", and HR.EMP becomes "HR.EMP" as one identifier, so schema and table must be
			// quoted separately.
			if (table.toUpperCase().equals(table) && !table.matches(".*[ ,'\"=&.*/()+\\-\\[\\]].*") && !isOracleRestrictedWord(table) && Character.isLetter(table.charAt(0)) || table.startsWith("\"") || table.endsWith("\"")) {
				res = table;
			}
			else {
				res = doubleQuoteForOracle + table + doubleQuoteForOracle;
			}
			// The original sample clause text is appended after the possibly quoted name, so emp
			// sample block(10) becomes "emp" sample block(10).
			if (sample > 0) {// re-add sample parameters
				res += name.substring(sample);
			}
			return res;
		}
	}

	/**
	 * Reads NUM_ROWS for the current user's tables and merges them into the caller's map, which is
	 * both changed and returned. When a table name appears in several rows, the largest value
	 * wins: rows of 1000, 400 and 600 leave 1000.
	 */
	public static ConcurrentHashMap<String, Long> getRowCount(Statement stmt, ConcurrentHashMap<String, Long> rowCounts) {
		long rowCount = 0;
		String query = "SELECT NUM_ROWS, TABLE_NAME FROM USER_TAB_STATISTICS";
		try (ResultSet rs = stmt.executeQuery(query);) {
			while (rs.next()) {
				// A NULL NUM_ROWS reads as 0 through getInt, so no null value reaches the
				// concurrent map.
				rowCount = rs.getInt(1);
				String tableName = rs.getString(2);
				if (!rowCounts.containsKey(tableName)) {
					rowCounts.put(tableName, rowCount);
				} else {
					long val = rowCounts.get(tableName);
					if (rowCount > val) {
						rowCounts.put(tableName, rowCount);
					}
				}
			}
		} catch (Exception e) {
			// ignored, the counts collected so far are returned
		}
		// On failure the entries merged before the error remain in the map.
		return rowCounts;
	}

	/**
	 * Passing a null schema lets the resolver take it from the table prefix or the connection.
	 */
	public static long getRowCount(Statement st, String table) {
		return getRowCount(st, null, table);
	}

	/**
	 * Returns -1 when the statement's connection cannot be obtained.
	 */
	public static long getRowCount(Statement st, String schemaName, String table) {
		try {
			Connection conn = st.getConnection();
			return getRowCount(conn, schemaName, table);
		} catch (SQLException e) {
			AnalysisLogger.logError(e.getMessage());
		}
		return -1l;
	}

	/**
	 * Splits at the first dot: HR.EMP gives schema HR from getUserFromTableName, which upper-cases
	 * unquoted text, and table EMP; a name without a dot leaves the schema to be resolved later.
	 */
	public static long getRowCount(Connection conn, String tableParam) {
		String schemaName = null;
		int n = tableParam.indexOf(".");
		if (n > 0) {
			schemaName = getUserFromTableName(tableParam);
			tableParam = tableParam.substring(n + 1);
		} else
			schemaName = null;
		return getRowCount(conn, schemaName, tableParam);
	}

	/**
	 * Returns NUM_ROWS from statistics when it is positive, and otherwise counts the rows
	 * directly.
	 */
	public static long getRowCount(Connection conn, String schemaName, String tableParam) {

		String table = tableParam;
		// try using statistics
		long rowCount = -1;
		// The schema comes from the parameter, then from the table's prefix, then from the
		// connection; the prefix is cut only when the table text starts with exactly that schema
		// and a dot, as with HR and HR.EMP.
		if (schemaName == null || schemaName.isEmpty())
			schemaName = getUserFromTableName(table);
		if (schemaName == null || schemaName.isEmpty())
			schemaName = getOwner(conn);
		else if (table.startsWith(schemaName + "."))
			table = table.substring(schemaName.length() + 1);

		// use of statistics
		String query = "select NUM_ROWS from ALL_TAB_STATISTICS where TABLE_NAME = ? and OWNER= ? and OBJECT_TYPE = 'TABLE'";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(schemaName));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next()) {
					// Only the first row is used; a NULL NUM_ROWS reads as 0, which sends the
					// lookup to the direct count below.
					rowCount = rs.getInt(1);
					break;
				}
				rs.close();
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			AnalysisLogger.logError("getRowCount: query (" + query + ") was aborted due to Exception: " + e.getMessage());

		}
		// if issues with statistics directly count rows
		if (rowCount <= 0)
			try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
				rowCount = getRowCountFromTable(stmt, schemaName, table, rowCount);
			} catch (SQLException e) {
				AnalysisLogger.logError(e.getMessage());
			}
		return rowCount;

	}

	/**
	 * Returns the text before the separator that MiscUtil.indexOf reports from position 0, or null
	 * when that index is not above 0; hr.emp gives HR, while text containing a quote keeps its
	 * case.
	 */
	public static String getUserFromTableName(String table) {
		String user = null;
		// locate the schema separator
		int ind = MiscUtil.indexOf(0, table, ".");
		if (ind > 0) {
			user = table.substring(0, ind);
			if (!user.contains("\"")) {
				user = user.toUpperCase();
			}
		}
		return user;
	}

	/**
	 * Schema and table are quoted separately, so HR and emp give select COUNT(*) from HR."emp"; an
	 * empty or null user leaves the table unqualified so it resolves in the session's schema. The
	 * incoming rowCount is returned if the query fails.
	 */
	public static long getRowCountFromTable(Statement stmt, String user, String table, long rowCount) {

		String query = "select COUNT(*) from " + (user != null && !user.isEmpty() ? (addDoubleQuoteForOracle(user) + ".") : "") + addDoubleQuoteForOracle(table);
		try (ResultSet rs = stmt.executeQuery(query);) {
			while (rs.next()) {
				rowCount = rs.getInt(1);
				break;
			}
			rs.close();
		} catch (Exception ex) {
			AnalysisLogger.logError("row count query (" + query + ") was aborted due to Exception: " + ex.getMessage());
		}


		return rowCount;
	}

	/**
	 * If the statement cannot be created, null is passed on and the delegate's executeQuery fails
	 * inside its try, so the result is logged and 0 is returned.
	 */
	public static long getColumnCountFromTable(Connection conn, String user, String table) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
		} catch (SQLException e) {
		}
		return getColumnCountFromTable(stmt, user, table);
	}

	/**
	 * WHERE 1=0 returns no rows, but the result-set metadata still describes every column, so the
	 * column count is read without scanning data; 0 is returned on failure.
	 */
	public static long getColumnCountFromTable(Statement stmt, String user, String table) {
		int colCount = 0;
		String query = "select * from " + addDoubleQuoteForOracle(user) + "." + addDoubleQuoteForOracle(table) + " where 1=0";

		try (ResultSet rs = stmt.executeQuery(query);) {
			colCount = rs.getMetaData().getColumnCount();
		} catch (Exception ex) {
			AnalysisLogger.logError("column count query (" + query + ") was aborted due to Exception: " + ex.getMessage());
		}

		return colCount;
	}

	/**
	 * Passes the name as a bind value to the Oracle DBMS_ASSERT.SIMPLE_SQL_NAME function, which
	 * returns the name when it is a valid simple SQL name and raises an error otherwise; the error
	 * is logged and an empty string is returned, so an empty result means rejected or failed.
	 */
	public static String sanitizeSimpleSqlNameNew(Connection conn, String name) {
		String retStr = "";
		String query = "SELECT sys.DBMS_ASSERT.simple_sql_name(?) FROM sys.dual";
		try (PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery();) {
				if (rs.next()) {
					retStr = rs.getString(1);
				}
				rs.close();
			} catch (Exception ex) {
				AnalysisLogger.logError("(stmt) SQL name validation failed on SQL name:\n" + name + "\nException: " + ex.getMessage());
			}
		} catch (SQLException e) {
			AnalysisLogger.logError("(conn) SQL name validation failed on SQL name:\n" + name + "\nException: " + e.getMessage());
		}
		return retStr;
	}

	/**
	 * get the distinct count for an array of columns in a table.
	 *
	 * @param conn - the database connection.
	 * @param tableParam - the fully qualified table name.
	 * @param columnNames - the column names
	 * @param rowCount - the total row count.
	 * @return long[] - the distinct count for each column in the table. Last
	 *         member of the array contains the number of rows.
	 */
	public static long[] getTableColumnDistinctCounts(Connection conn, String tableParam, String[] columnNames, long rowCount) {

		// A null schema lets the resolver take it from the table prefix or the connection.
		return getTableColumnDistinctCounts(conn, null, tableParam, columnNames, rowCount);
	}

	/**
	 * Fills one distinct count per entry of columnNames from statistics when they are at least as
	 * recent as the latest table modification, and otherwise by per-column count queries. Only
	 * indices 1 onward of columnNames are looked at, so cnts[0] stays 0, and the extra last slot
	 * holds the row count.
	 */
	public static long[] getTableColumnDistinctCounts(Connection conn, String schemaName, String tableParam, String[] columnNames, long rowCount) {


		double samplePercent = 100;

		String query = "";
		long[] cnts = new long[columnNames.length + 1];
		String table = tableParam;
		// A non-empty schemaName wins over the table's prefix, then the connection's schema is
		// used; the prefix is cut only when the table text starts with that schema and a dot.
		String user = schemaName != null && !schemaName.isEmpty() ? schemaName : getUserFromTableName(tableParam);
		if (user == null || user.isEmpty())
			user = getOwner(conn);
		else {
			if (table.startsWith(user + "."))
				table = table.substring(user.length() + 1);
		}
		// Both times start at the epoch, so a missing or NULL dictionary value compares as equal
		// and does not make statistics look stale.
		Timestamp tableTimeStamp = new java.sql.Timestamp(0);
		Timestamp statisticsTimeStamp = new java.sql.Timestamp(0);
		// try using statistics
		if (rowCount < 0)
			rowCount = SQLOperations.getRowCount(conn,user+"."+table);
		cnts[columnNames.length] = rowCount;
		// Above twice the maximum sample size the percentage is scaled down: 1,000,000 rows give
		// 100000 / 10000.0 = 10 percent.
		if (rowCount > SQLOperations.MAX_SAMPLE_SIZE * 2)
			samplePercent = SQLOperations.MAX_SAMPLE_SIZE / (rowCount / 100.0);
		// check the last change time
		query = "select MAX(timestamp) from ALL_TAB_MODIFICATIONS where TABLE_NAME= ? and TABLE_OWNER = ?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(user));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while ((rs != null) && rs.next()) {
					tableTimeStamp = rs.getTimestamp(1);
					if (tableTimeStamp == null)
						tableTimeStamp = new java.sql.Timestamp(0);
				}
			} catch (Exception e) {
				AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:resultsetTabModification exception table:" + tableParam + " - " + e.getMessage());
			}
		} catch (Exception e) {
			AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:prepareStatementTabModification exception table:" + tableParam + " - " + e.getMessage());
		}
		// ALL_TAB_STATS_HISTORY gives when statistics were last updated, which the check below
		// compares with the modification time.
		query = "select MAX(STATS_UPDATE_TIME) from ALL_TAB_STATS_HISTORY where TABLE_NAME=? and OWNER=?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(user));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while ((rs != null) && rs.next()) {
					statisticsTimeStamp = rs.getTimestamp(1);
					if (statisticsTimeStamp == null)
						statisticsTimeStamp = new java.sql.Timestamp(0);
				}
			} catch (Exception ex) {
				AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:resultsetTabStats exception table:" + tableParam + " - " + ex.getMessage());
			}
		} catch (Exception e) {
			AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:prepareStatementTabStats exception table:" + tableParam + " - " + e.getMessage());
		}
		// Statistics are used when the table was not modified after they were gathered: modified
		// at 10:00 with statistics at 11:00 uses them, modified at 12:00 skips them and leaves the
		// counts at 0.
		if (!tableTimeStamp.after(statisticsTimeStamp)) {
			query = "select NUM_DISTINCT,COLUMN_NAME FROM ALL_TAB_COLUMNS where TABLE_NAME = ? and OWNER = ? order by column_id";
			try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
				preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
				preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(user));
				try (ResultSet rs = preparedStatement.executeQuery();) {
					while (rs.next()) {
						long distinctCount = rs.getLong(1);
						// Dictionary names are quoted the same way callers quote theirs, so an
						// upper-case EMP_ID compares bare and a mixed-case name compares in its
						// quoted form, ignoring case.
						String colName = addDoubleQuoteForOracle(rs.getString(2));
						int ind = 0;
						
						// Only the first matching position is filled, so a name repeated in
						// columnNames gets its count at its earliest index from 1.
						for (ind = 1; ind < columnNames.length; ind++) {
							if (colName.equalsIgnoreCase(columnNames[ind])) {
								cnts[ind] = distinctCount;
								break;
							}
						}
					}
				} catch (Exception e) {
					AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:resultsetTabCol exception table:" + tableParam + " - " + e.getMessage());
				}
			} catch (Exception e) {
				AnalysisLogger.logError("SQLOpeations.getTableColumnDistionctCounts:prepareStatementTabCol exception table:" + tableParam + " - " + e.getMessage());
			}

		}
		boolean okToUsePLSQLAVPackage = false;
		if (allZeros(cnts) && okToUsePLSQLAVPackage) {
			long st = System.nanoTime();
			try {
				ArrayList<String[]> res = PLSQLAVPackage.fillStatistics(conn, user, table);
				for (String[] row : res)
					if (row != null && row.length > 2) {

						for (int ind = 1; ind < columnNames.length; ind++) {
							if (columnNames[ind] == null)
								continue;
							int i = Arrays.asList(columnNames).indexOf(row[0]);
							if (i >= 0 && row[2] != null) {
								cnts[ind] = Integer.valueOf(row[2]);
							}
						}
					}

			} catch (SQLException e) {
				AnalysisLogger.logWarn(e.getMessage());
			}
			AnalysisLogger.logDebug("debug: getting Statistics select from  dbms_data_profile - time [ms] " + ((System.nanoTime() - st) / 1000000L));
		}
		// if still all zeros run count distinct queries
		if (allZeros(cnts)) {
			String format = "Table:%s Statistics(%s) is older then last table update Time(%s) or Statistics do not exist, executing count distinct queries";
			AnalysisLogger.logWarn(String.format(format, tableParam, statisticsTimeStamp, tableTimeStamp));
			long st = System.nanoTime();
			for (int ind = 1; ind < columnNames.length; ind++) {
				// The query receives the original schemaName and tableParam rather than the
				// resolved user and table, and lets getCountDistinctColumnByQuery add the schema
				// itself; null names stay 0.
				if (columnNames[ind] != null)
					cnts[ind] = getCountDistinctColumnByQuery(conn, schemaName, tableParam, columnNames[ind]);
			}
			// Elapsed nanoseconds are divided by 1,000,000 to log milliseconds.
			AnalysisLogger.logWarn("Time to calculate CD for columns of " + tableParam + " is: " + ((System.nanoTime() - st) / 1000000L) + " [ms]");
		}
		return cnts;
	}

	// check if all zeros
	private static boolean allZeros(long[] cnts) {
		if (cnts == null)
			return true;
		// The last slot is skipped because it carries the row count, and values of zero or less
		// count as zero: [0, 0, 1000] gives true while [0, 5, 1000] gives false.
		for (int i = 0; i < cnts.length - 1; i++) {
			if (cnts[i] > 0)
				return false;
		}
		return true;
	}

	/**
	 * Times how long it takes to run and fetch 10,000 identical rows of a constant string,
	 * generated from sys.dual with CONNECT BY LEVEL, as wall-clock milliseconds including
	 * execution and fetch.
	 */
	public static long get10KR100BSizeTimeMS(Statement stmt) {
		String rateQuery = "SELECT 'AX01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890' therow FROM (SELECT 1 just_a_column FROM sys.dual CONNECT BY LEVEL <= 10000 )";
		long st = System.currentTimeMillis();
		String temp = "";
		try (ResultSet result = stmt.executeQuery(rateQuery);) {
			while (result.next()) {
				// Each row value is read so the timing includes fetching the data, not just
				// stepping the cursor.
				temp = result.getString(1);
			}
			result.close();
		} catch (Exception ex) {
			// The logged length is that of the last row read, 0 when none was read.
			AnalysisLogger.logError("bandwidth check (" + rateQuery + ") with row length " + temp.length() + " was aborted due to Exception: " + ex.getMessage());
		}

		// The elapsed time is returned even when the query failed.
		return (System.currentTimeMillis() - st);
	}

	/**
	 * Returns one [VIEW_NAME, TEXT] pair per view owned by schemaName, which is bound as passed,
	 * without quote stripping or upper-casing, so it must match OWNER exactly.
	 */
	public static ArrayList<String[]> getViewsOfSchema(Connection conn, String schemaName) throws Exception {

		ArrayList<String[]> res = new ArrayList<String[]>();

		String query = "Select VIEW_NAME,TEXT from ALL_Views where owner=?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, schemaName);
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next()) {
					String[] row = new String[2];
					row[0] = rs.getString(1);
					row[1] = rs.getString(2);
					res.add(row);
				}
				rs.close();
			} catch (Exception ex) {
				AnalysisLogger.logError("getViewsOfSchema (resultset): query (" + query + ") was aborted due to Exception: " + ex.getMessage());
				// The rethrow is caught by the outer catch, so callers get the rows read before
				// the failure rather than an exception.
				throw ex;
			}
		} catch (Exception e) {
			AnalysisLogger.logError("getViewsOfSchema (prepare statement): query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}

		return res;
	}

	/**
	 * Counts fact rows whose column value has no match in the dimension column; fact values 1, 2,
	 * 2, 5 and NULL against dimension values 1 and 2 give 1, since COUNT(f.col) skips the
	 * unmatched NULL. Returns -1 on a rejected name or a failed query.
	 */
	public static int columnValuesNotContained(Connection conn, String schemaParam, String dimTable, String dimColumnName, String factTable, String factColumnName) {
		int res = -1;
		// The same schema prefix, when given, qualifies both the fact and the dimension table.
		String schema = schemaParam != null && !schemaParam.isEmpty() ? (addDoubleQuoteForOracle(schemaParam) + ".") : "";
		// The Oracle (+) marks the dimension side as optional in an outer join, and the IS NULL
		// test keeps only the fact rows that found no partner.
		String query = "select count(f." + addDoubleQuoteForOracle(factColumnName) + ") from " + schema + addDoubleQuoteForOracle(factTable) + " f, " + schema + addDoubleQuoteForOracle(dimTable) + " d " + "where d." + addDoubleQuoteForOracle(dimColumnName)
				+ "(+) = f." + addDoubleQuoteForOracle(factColumnName) + " and d." + addDoubleQuoteForOracle(dimColumnName) + " is null";
		try {
			// The names are checked before any query runs; an exception from any check returns -1,
			// and the query text built above is logged to show what was rejected.
			if(tableColumnSanitizer == null)tableColumnSanitizer = new TableColumnSanitizer(conn);
			tableColumnSanitizer.verifySchemaName(schemaParam);
			tableColumnSanitizer.verifyColumnName(factTable, factColumnName);
			tableColumnSanitizer.verifyColumnName(dimTable, dimColumnName);
		}catch (Exception x) {AnalysisLogger.log(
				"Faild sanitizing inputs on query for column Values Not Contained:"+query+" Reason:"+x.getMessage());
			return     res;
		}
			
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {

			try {
				try (ResultSet rs = preparedStatement.executeQuery();) {

					if (rs.next()) {
						res = rs.getInt(1);
					}
				}
			} catch (Exception e) {
				// Execution failures keep the -1 result and also print the stack trace to standard
				// error.
				AnalysisLogger.log("Faild running:"+query);
				e.printStackTrace();
			}

		} catch (Exception e) {
			AnalysisLogger.log("Faild running:"+query);
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Counts fact rows whose two-column key has no matching pair in the dimension table, returning
	 * -1 on a rejected name or a failed query.
	 */
	public static int getNumberOfMissingRows(Connection conn, String schemaParam, String dimTableParam, String dk1Param, String dk2Param, String factTableParam, String fk1Param, String fk2Param) {

		int res = -1;
		String schema = schemaParam != null && !schemaParam.isEmpty() ? (addDoubleQuoteForOracle(schemaParam) + ".") : "";

		String dk1 = addDoubleQuoteForOracle(dk1Param);
		String dk2 = addDoubleQuoteForOracle(dk2Param);
		String fk1 = addDoubleQuoteForOracle(fk1Param);
		String fk2 = addDoubleQuoteForOracle(fk2Param);
		String factTable = addDoubleQuoteForOracle(factTableParam);
		String dimTable = addDoubleQuoteForOracle(dimTableParam);
		// Both key columns must match in the left join, so an unmatched fact row has both d1 and
		// d2 NULL and a fact row with a NULL key never matches; fact keys (1,A), (1,B) and
		// (2,NULL) against dimension key (1,A) give 2.
		String query = "with q as (select f." + fk1 + " f1  ,f." + fk2 + " f2, d." + dk1 + " d1,d." + dk2 + " d2 from " + schema + factTable + " f" + " left join " + schema + dimTable + " d on f." + fk1 + "=d." + dk1 + " and f." + fk2 + "=d." + dk2
				+ ") select count(*) from q where q.d1 is null or q.d2 is null";
		try {
			// The schema and each key column are checked against their own raw table name before
			// the query runs.
			if(tableColumnSanitizer == null)tableColumnSanitizer = new TableColumnSanitizer(conn);
			tableColumnSanitizer.verifySchemaName(schemaParam);
			tableColumnSanitizer.verifyColumnName(dimTableParam, dk1Param);
			tableColumnSanitizer.verifyColumnName(dimTableParam, dk2Param);
			tableColumnSanitizer.verifyColumnName(factTableParam, fk1Param);
			tableColumnSanitizer.verifyColumnName(factTableParam, fk2Param);
		}catch (Exception x) {AnalysisLogger.log(
				"Faild sanitizing inputs on query for missing rows count:"+query+" Reason:"+x.getMessage());
			return     res;
		}
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {

			try {
				try (ResultSet rs = preparedStatement.executeQuery();) {
					if (rs.next()) {
						res = rs.getInt(1);
					}
				}
			} catch (Exception e) {
				AnalysisLogger.log("Faild running:"+query);
				e.printStackTrace();
			}

		} catch (Exception e) {
			AnalysisLogger.log("Faild running:"+query);
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Counts every row that belongs to a repeated key pair, not just the extra copies: pairs seen
	 * three, two and one times give 3 + 2 = 5.
	 */
	public static int getNumberOfDuplicateRows(Connection conn, String schemaParam, String nameParam, String columnName1, String columnName2) {
		// Starting at 0 means a rejected name, a failed query and a table with no duplicates all
		// return 0.
		int res = 0;
		String schema = schemaParam != null && !schemaParam.isEmpty() ? (addDoubleQuoteForOracle(schemaParam) + ".") : "";

		String k1 = addDoubleQuoteForOracle(columnName1);
		String k2 = addDoubleQuoteForOracle(columnName2);
		String name = schema + addDoubleQuoteForOracle(nameParam);

		// GROUP BY puts NULL values in one group, so repeated NULL pairs count as duplicates; with
		// no repeated pair SUM yields NULL, which getInt reads as 0.
		String query = "with t as (select " + k1 + "," + k2 + ", count(*) cnt_astric from " + name + " group by " + k1 + "," + k2 + " having count(*)>1) select sum(cnt_astric) from t";

		try {
			// The table name is checked as well as the schema and both columns before the query
			// runs.
			if(tableColumnSanitizer == null)tableColumnSanitizer = new TableColumnSanitizer(conn);
			tableColumnSanitizer.verifySchemaName(schemaParam);
			tableColumnSanitizer.verifyTableName(nameParam);
			tableColumnSanitizer.verifyColumnName(nameParam, columnName1);
			tableColumnSanitizer.verifyColumnName(nameParam, columnName2);
		}catch (Exception x) {AnalysisLogger.log(
				"Faild sanitizing inputs on query for duplicate row count:"+query+" Reason:"+x.getMessage());
			return     res;
		}
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {

			try {
				try (ResultSet rs = preparedStatement.executeQuery();) {
					if (rs.next()) {
						res = rs.getInt(1);
					}
				}
			} catch (Exception e) {
				AnalysisLogger.log("Faild running:"+query);
				e.printStackTrace();
			}

		} catch (Exception e) {
			AnalysisLogger.log("Faild running:"+query);
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Removes the table's stored optimizer statistics; afterwards the lookups here that read
	 * NUM_ROWS or NUM_DISTINCT see NULL, read as 0, and fall back to counting. Failures are logged
	 * and not rethrown.
	 */
	public static void clearStats(Connection conn, String fact) throws Exception {

		// The table name is quoted as one identifier and not schema-qualified here, so the table
		// resolves in the session's schema.
		String query = "ANALYZE TABLE " + addDoubleQuoteForOracle(fact) + " DELETE STATISTICS";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			// The name is checked after the statement is prepared but before it executes; a
			// rejected name skips the execution and is logged.
			if(tableColumnSanitizer == null)tableColumnSanitizer = new TableColumnSanitizer(conn);
			tableColumnSanitizer.verifyTableName(fact);
			preparedStatement.executeUpdate();
		} catch (Exception e) {
			AnalysisLogger.log("ERROR: clearStats() --> "+e.getMessage());
		}
	}
	
	/**
	 * The name is upper-cased before the lookup, so order matches ORDER; the name must not be
	 * null.
	 */
	private static boolean isOracleRestrictedWord(String name) {
		return oracleRestrictedList.containsKey(name.toUpperCase());
	}
	
	/**
	 * The value stored is the quoted form of the word; only the key takes part in the
	 * reserved-word check.
	 */
	private static void putInOracleRestrictedList(String name) {
		oracleRestrictedList.put(name, "\""+name+"\"");
	}
	
	/**
	 * Words must be upper-case because lookups upper-case the name; every listed word is quoted by
	 * addDoubleQuoteForOracle, so TABLE becomes "TABLE".
	 */
	private static void loadOracleRestrictedList() {
		putInOracleRestrictedList("ACCESS");
		putInOracleRestrictedList("ACCOUNT");
		putInOracleRestrictedList("ACTIVATE");
		putInOracleRestrictedList("ADD");
		putInOracleRestrictedList("ADMIN");
		putInOracleRestrictedList("ADVISE");
		putInOracleRestrictedList("AFTER");
		putInOracleRestrictedList("ALL");
		putInOracleRestrictedList("ALL_ROWS");
		putInOracleRestrictedList("ALLOCATE");
		putInOracleRestrictedList("ALTER");
		putInOracleRestrictedList("ANALYZE");
		putInOracleRestrictedList("AND");
		putInOracleRestrictedList("ANY");
		putInOracleRestrictedList("ARCHIVE");
		putInOracleRestrictedList("ARCHIVELOG");
		putInOracleRestrictedList("ARRAY");
		putInOracleRestrictedList("AS");
		putInOracleRestrictedList("ASC");
		putInOracleRestrictedList("AT");
		putInOracleRestrictedList("AUDIT");
		putInOracleRestrictedList("AUTHENTICATED");
		putInOracleRestrictedList("AUTHORIZATION");
		putInOracleRestrictedList("AUTOEXTEND");
		putInOracleRestrictedList("AUTOMATIC");
		putInOracleRestrictedList("BACKUP");
		putInOracleRestrictedList("BECOME");
		putInOracleRestrictedList("BEFORE");
		putInOracleRestrictedList("BEGIN");
		putInOracleRestrictedList("BETWEEN");
		putInOracleRestrictedList("BFILE");
		putInOracleRestrictedList("BITMAP");
		putInOracleRestrictedList("BLOB");
		putInOracleRestrictedList("BLOCK");
		putInOracleRestrictedList("BODY");
		putInOracleRestrictedList("BY");
		putInOracleRestrictedList("CACHE");
		putInOracleRestrictedList("CACHE_INSTANCES");
		putInOracleRestrictedList("CANCEL");
		putInOracleRestrictedList("CASCADE");
		putInOracleRestrictedList("CAST");
		putInOracleRestrictedList("CFILE");
		putInOracleRestrictedList("CHAINED");
		putInOracleRestrictedList("CHANGE");
		putInOracleRestrictedList("CHAR");
		putInOracleRestrictedList("CHAR_CS");
		putInOracleRestrictedList("CHARACTER");
		putInOracleRestrictedList("CHECK");
		putInOracleRestrictedList("CHECKPOINT");
		putInOracleRestrictedList("CHOOSE");
		putInOracleRestrictedList("CHUNK");
		putInOracleRestrictedList("CLEAR");
		putInOracleRestrictedList("CLOB");
		putInOracleRestrictedList("CLONE");
		putInOracleRestrictedList("CLOSE");
		putInOracleRestrictedList("CLOSE_CACHED_OPEN_CURSORS");
		putInOracleRestrictedList("CLUSTER");
		putInOracleRestrictedList("COALESCE");
		putInOracleRestrictedList("COLUMN");
		putInOracleRestrictedList("COLUMNS");
		putInOracleRestrictedList("COMMENT");
		putInOracleRestrictedList("COMMIT");
		putInOracleRestrictedList("COMMITTED");
		putInOracleRestrictedList("COMPATIBILITY");
		putInOracleRestrictedList("COMPILE");
		putInOracleRestrictedList("COMPLETE");
		putInOracleRestrictedList("COMPOSITE_LIMIT");
		putInOracleRestrictedList("COMPRESS");
		putInOracleRestrictedList("COMPUTE");
		putInOracleRestrictedList("CONNECT");
		putInOracleRestrictedList("CONNECT_TIME");
		putInOracleRestrictedList("CONSTRAINT");
		putInOracleRestrictedList("CONSTRAINTS");
		putInOracleRestrictedList("CONTENTS");
		putInOracleRestrictedList("CONTINUE");
		putInOracleRestrictedList("CONTROLFILE");
		putInOracleRestrictedList("CONVERT");
		putInOracleRestrictedList("COST");
		putInOracleRestrictedList("CPU_PER_CALL");
		putInOracleRestrictedList("CPU_PER_SESSION");
		putInOracleRestrictedList("CREATE");
		putInOracleRestrictedList("CURRENT");
		putInOracleRestrictedList("CURRENT_SCHEMA");
		putInOracleRestrictedList("CURREN_USER");
		putInOracleRestrictedList("CURSOR");
		putInOracleRestrictedList("CYCLE");
		putInOracleRestrictedList("DANGLING");
		putInOracleRestrictedList("DATABASE");
		putInOracleRestrictedList("DATAFILE");
		putInOracleRestrictedList("DATAFILES");
		putInOracleRestrictedList("DATAOBJNO");
		putInOracleRestrictedList("DATE");
		putInOracleRestrictedList("DBA");
		putInOracleRestrictedList("DBHIGH");
		putInOracleRestrictedList("DBLOW");
		putInOracleRestrictedList("DBMAC");
		putInOracleRestrictedList("DEALLOCATE");
		putInOracleRestrictedList("DEBUG");
		putInOracleRestrictedList("DEC");
		putInOracleRestrictedList("DECIMAL");
		putInOracleRestrictedList("DECLARE");
		putInOracleRestrictedList("DEFAULT");
		putInOracleRestrictedList("DEFERRABLE");
		putInOracleRestrictedList("DEFERRED");
		putInOracleRestrictedList("DEGREE");
		putInOracleRestrictedList("DELETE");
		putInOracleRestrictedList("DEREF");
		putInOracleRestrictedList("DESC");
		putInOracleRestrictedList("DIRECTORY");
		putInOracleRestrictedList("DISABLE");
		putInOracleRestrictedList("DISCONNECT");
		putInOracleRestrictedList("DISMOUNT");
		putInOracleRestrictedList("DISTINCT");
		putInOracleRestrictedList("DISTRIBUTED");
		putInOracleRestrictedList("DML");
		putInOracleRestrictedList("DOUBLE");
		putInOracleRestrictedList("DROP");
		putInOracleRestrictedList("DUMP");
		putInOracleRestrictedList("EACH");
		putInOracleRestrictedList("ELSE");
		putInOracleRestrictedList("ENABLE");
		putInOracleRestrictedList("END");
		putInOracleRestrictedList("ENFORCE");
		putInOracleRestrictedList("ENTRY");
		putInOracleRestrictedList("ESCAPE");
		putInOracleRestrictedList("EXCEPT");
		putInOracleRestrictedList("EXCEPTIONS");
		putInOracleRestrictedList("EXCHANGE");
		putInOracleRestrictedList("EXCLUDING");
		putInOracleRestrictedList("EXCLUSIVE");
		putInOracleRestrictedList("EXECUTE");
		putInOracleRestrictedList("EXISTS");
		putInOracleRestrictedList("EXPIRE");
		putInOracleRestrictedList("EXPLAIN");
		putInOracleRestrictedList("EXTENT");
		putInOracleRestrictedList("EXTENTS");
		putInOracleRestrictedList("EXTERNALLY");
		putInOracleRestrictedList("FAILED_LOGIN_ATTEMPTS");
		putInOracleRestrictedList("FALSE");
		putInOracleRestrictedList("FAST");
		putInOracleRestrictedList("FILE");
		putInOracleRestrictedList("FIRST_ROWS");
		putInOracleRestrictedList("FLAGGER");
		putInOracleRestrictedList("FLOAT");
		putInOracleRestrictedList("FLOB");
		putInOracleRestrictedList("FLUSH");
		putInOracleRestrictedList("FOR");
		putInOracleRestrictedList("FORCE");
		putInOracleRestrictedList("FOREIGN");
		putInOracleRestrictedList("FREELIST");
		putInOracleRestrictedList("FREELISTS");
		putInOracleRestrictedList("FROM");
		putInOracleRestrictedList("FULL");
		putInOracleRestrictedList("FUNCTION");
		putInOracleRestrictedList("GLOBAL");
		putInOracleRestrictedList("GLOBALLY");
		putInOracleRestrictedList("GLOBAL_NAME");
		putInOracleRestrictedList("GRANT");
		putInOracleRestrictedList("GROUP");
		putInOracleRestrictedList("GROUPS");
		putInOracleRestrictedList("HASH");
		putInOracleRestrictedList("HASHKEYS");
		putInOracleRestrictedList("HAVING");
		putInOracleRestrictedList("HEADER");
		putInOracleRestrictedList("HEAP");
		putInOracleRestrictedList("IDENTIFIED");
		putInOracleRestrictedList("IDGENERATORS");
		putInOracleRestrictedList("IDLE_TIME");
		putInOracleRestrictedList("IF");
		putInOracleRestrictedList("IMMEDIATE");
		putInOracleRestrictedList("IN");
		putInOracleRestrictedList("INCLUDING");
		putInOracleRestrictedList("INCREMENT");
		putInOracleRestrictedList("INDEX");
		putInOracleRestrictedList("INDEXED");
		putInOracleRestrictedList("INDEXES");
		putInOracleRestrictedList("INDICATOR");
		putInOracleRestrictedList("IND_PARTITION");
		putInOracleRestrictedList("INITIAL");
		putInOracleRestrictedList("INITIALLY");
		putInOracleRestrictedList("INITRANS");
		putInOracleRestrictedList("INSERT");
		putInOracleRestrictedList("INSTANCE");
		putInOracleRestrictedList("INSTANCES");
		putInOracleRestrictedList("INSTEAD");
		putInOracleRestrictedList("INT");
		putInOracleRestrictedList("INTEGER");
		putInOracleRestrictedList("INTERMEDIATE");
		putInOracleRestrictedList("INTERSECT");
		putInOracleRestrictedList("INTO");
		putInOracleRestrictedList("IS");
		putInOracleRestrictedList("ISOLATION");
		putInOracleRestrictedList("ISOLATION_LEVEL");
		putInOracleRestrictedList("KEEP");
		putInOracleRestrictedList("KEY");
		putInOracleRestrictedList("KILL");
		putInOracleRestrictedList("LABEL");
		putInOracleRestrictedList("LAYER");
		putInOracleRestrictedList("LESS");
		putInOracleRestrictedList("LEVEL");
		putInOracleRestrictedList("LIBRARY");
		putInOracleRestrictedList("LIKE");
		putInOracleRestrictedList("LIMIT");
		putInOracleRestrictedList("LINK");
		putInOracleRestrictedList("LIST");
		putInOracleRestrictedList("LOB");
		putInOracleRestrictedList("LOCAL");
		putInOracleRestrictedList("LOCK");
		putInOracleRestrictedList("LOCKED");
		putInOracleRestrictedList("LOG");
		putInOracleRestrictedList("LOGFILE");
		putInOracleRestrictedList("LOGGING");
		putInOracleRestrictedList("LOGICAL_READS_PER_CALL");
		putInOracleRestrictedList("LOGICAL_READS_PER_SESSION");
		putInOracleRestrictedList("LONG");
		putInOracleRestrictedList("MANAGE");
		putInOracleRestrictedList("MASTER");
		putInOracleRestrictedList("MAX");
		putInOracleRestrictedList("MAXARCHLOGS");
		putInOracleRestrictedList("MAXDATAFILES");
		putInOracleRestrictedList("MAXEXTENTS");
		putInOracleRestrictedList("MAXINSTANCES");
		putInOracleRestrictedList("MAXLOGFILES");
		putInOracleRestrictedList("MAXLOGHISTORY");
		putInOracleRestrictedList("MAXLOGMEMBERS");
		putInOracleRestrictedList("MAXSIZE");
		putInOracleRestrictedList("MAXTRANS");
		putInOracleRestrictedList("MAXVALUE");
		putInOracleRestrictedList("MIN");
		putInOracleRestrictedList("MEMBER");
		putInOracleRestrictedList("MINIMUM");
		putInOracleRestrictedList("MINEXTENTS");
		putInOracleRestrictedList("MINUS");
		putInOracleRestrictedList("MINVALUE");
		putInOracleRestrictedList("MLSLABEL");
		putInOracleRestrictedList("MLS_LABEL_FORMAT");
		putInOracleRestrictedList("MODE");
		putInOracleRestrictedList("MODIFY");
		putInOracleRestrictedList("MOUNT");
		putInOracleRestrictedList("MOVE");
		putInOracleRestrictedList("MTS_DISPATCHERS");
		putInOracleRestrictedList("MULTISET");
		putInOracleRestrictedList("NATIONAL");
		putInOracleRestrictedList("NCHAR");
		putInOracleRestrictedList("NCHAR_CS");
		putInOracleRestrictedList("NCLOB");
		putInOracleRestrictedList("NEEDED");
		putInOracleRestrictedList("NESTED");
		putInOracleRestrictedList("NETWORK");
		putInOracleRestrictedList("NEW");
		putInOracleRestrictedList("NEXT");
		putInOracleRestrictedList("NOARCHIVELOG");
		putInOracleRestrictedList("NOAUDIT");
		putInOracleRestrictedList("NOCACHE");
		putInOracleRestrictedList("NOCOMPRESS");
		putInOracleRestrictedList("NOCYCLE");
		putInOracleRestrictedList("NOFORCE");
		putInOracleRestrictedList("NOLOGGING");
		putInOracleRestrictedList("NOMAXVALUE");
		putInOracleRestrictedList("NOMINVALUE");
		putInOracleRestrictedList("NONE");
		putInOracleRestrictedList("NOORDER");
		putInOracleRestrictedList("NOOVERRIDE");
		putInOracleRestrictedList("NOPARALLEL");
		// A repeated word replaces its earlier entry, so the map keeps one key per word.
		putInOracleRestrictedList("NOPARALLEL");
		putInOracleRestrictedList("NOREVERSE");
		putInOracleRestrictedList("NORMAL");
		putInOracleRestrictedList("NOSORT");
		putInOracleRestrictedList("NOT");
		putInOracleRestrictedList("NOTHING");
		putInOracleRestrictedList("NOWAIT");
		putInOracleRestrictedList("NULL");
		putInOracleRestrictedList("NUMBER");
		putInOracleRestrictedList("NUMERIC");
		putInOracleRestrictedList("NVARCHAR2");
		putInOracleRestrictedList("OBJECT");
		putInOracleRestrictedList("OBJNO");
		putInOracleRestrictedList("OBJNO_REUSE");
		putInOracleRestrictedList("OF");
		putInOracleRestrictedList("OFF");
		putInOracleRestrictedList("OFFLINE");
		putInOracleRestrictedList("OID");
		putInOracleRestrictedList("OIDINDEX");
		putInOracleRestrictedList("OLD");
		putInOracleRestrictedList("ON");
		putInOracleRestrictedList("ONLINE");
		putInOracleRestrictedList("ONLY");
		putInOracleRestrictedList("OPCODE");
		putInOracleRestrictedList("OPEN");
		putInOracleRestrictedList("OPTIMAL");
		putInOracleRestrictedList("OPTIMIZER_GOAL");
		putInOracleRestrictedList("OPTION");
		putInOracleRestrictedList("OR");
		putInOracleRestrictedList("ORDER");
		putInOracleRestrictedList("ORGANIZATION");
		putInOracleRestrictedList("OSLABEL");
		putInOracleRestrictedList("OVERFLOW");
		putInOracleRestrictedList("OWN");
		putInOracleRestrictedList("PACKAGE");
		putInOracleRestrictedList("PARALLEL");
		putInOracleRestrictedList("PARTITION");
		putInOracleRestrictedList("PASSWORD");
		putInOracleRestrictedList("PASSWORD_GRACE_TIME");
		putInOracleRestrictedList("PASSWORD_LIFE_TIME");
		putInOracleRestrictedList("PASSWORD_LOCK_TIME");
		putInOracleRestrictedList("PASSWORD_REUSE_MAX");
		putInOracleRestrictedList("PASSWORD_REUSE_TIME");
		putInOracleRestrictedList("PASSWORD_VERIFY_FUNCTION");
		putInOracleRestrictedList("PCTFREE");
		putInOracleRestrictedList("PCTINCREASE");
		putInOracleRestrictedList("PCTTHRESHOLD");
		putInOracleRestrictedList("PCTUSED");
		putInOracleRestrictedList("PCTVERSION");
		putInOracleRestrictedList("PERCENT");
		putInOracleRestrictedList("PERMANENT");
		putInOracleRestrictedList("PLAN");
		putInOracleRestrictedList("PLSQL_DEBUG");
		putInOracleRestrictedList("POST_TRANSACTION");
		putInOracleRestrictedList("PRECISION");
		putInOracleRestrictedList("PRESERVE");
		putInOracleRestrictedList("PRIMARY");
		putInOracleRestrictedList("PRIOR");
		putInOracleRestrictedList("PRIVATE");
		putInOracleRestrictedList("PRIVATE_SGA");
		putInOracleRestrictedList("PRIVILEGE");
		putInOracleRestrictedList("PRIVILEGES");
		putInOracleRestrictedList("PROCEDURE");
		putInOracleRestrictedList("PROFILE");
		putInOracleRestrictedList("PUBLIC");
		putInOracleRestrictedList("PURGE");
		putInOracleRestrictedList("QUEUE");
		putInOracleRestrictedList("QUOTA");
		putInOracleRestrictedList("RANGE");
		putInOracleRestrictedList("RAW");
		putInOracleRestrictedList("RBA");
		putInOracleRestrictedList("READ");
		putInOracleRestrictedList("READUP");
		putInOracleRestrictedList("REAL");
		putInOracleRestrictedList("REBUILD");
		putInOracleRestrictedList("RECOVER");
		putInOracleRestrictedList("RECOVERABLE");
		putInOracleRestrictedList("RECOVERY");
		putInOracleRestrictedList("REF");
		putInOracleRestrictedList("REFERENCES");
		putInOracleRestrictedList("REFERENCING");
		putInOracleRestrictedList("REFRESH");
		putInOracleRestrictedList("RENAME");
		putInOracleRestrictedList("REPLACE");
		putInOracleRestrictedList("RESET");
		putInOracleRestrictedList("RESETLOGS");
		putInOracleRestrictedList("RESIZE");
		putInOracleRestrictedList("RESOURCE");
		putInOracleRestrictedList("RESTRICTED");
		putInOracleRestrictedList("RETURN");
		putInOracleRestrictedList("RETURNING");
		putInOracleRestrictedList("REUSE");
		putInOracleRestrictedList("REVERSE");
		putInOracleRestrictedList("REVOKE");
		putInOracleRestrictedList("ROLE");
		putInOracleRestrictedList("ROLES");
		putInOracleRestrictedList("ROLLBACK");
		putInOracleRestrictedList("ROW");
		putInOracleRestrictedList("ROWID");
		putInOracleRestrictedList("ROWNUM");
		putInOracleRestrictedList("ROWS");
		putInOracleRestrictedList("RULE");
		putInOracleRestrictedList("SAMPLE");
		putInOracleRestrictedList("SAVEPOINT");
		putInOracleRestrictedList("SB4");
		putInOracleRestrictedList("SCAN_INSTANCES");
		putInOracleRestrictedList("SCHEMA");
		putInOracleRestrictedList("SCN");
		putInOracleRestrictedList("SCOPE");
		putInOracleRestrictedList("SD_ALL");
		putInOracleRestrictedList("SD_INHIBIT");
		putInOracleRestrictedList("SD_SHOW");
		putInOracleRestrictedList("SEGMENT");
		putInOracleRestrictedList("SEG_BLOCK");
		putInOracleRestrictedList("SEG_FILE");
		putInOracleRestrictedList("SELECT");
		putInOracleRestrictedList("SEQUENCE");
		putInOracleRestrictedList("SERIALIZABLE");
		putInOracleRestrictedList("SESSION");
		putInOracleRestrictedList("SESSION_CACHED_CURSORS");
		putInOracleRestrictedList("SESSIONS_PER_USER");
		putInOracleRestrictedList("SET");
		putInOracleRestrictedList("SHARE");
		putInOracleRestrictedList("SHARED");
		putInOracleRestrictedList("SHARED_POOL");
		putInOracleRestrictedList("SHRINK");
		putInOracleRestrictedList("SIZE");
		putInOracleRestrictedList("SKIP");
		putInOracleRestrictedList("SKIP_UNUSABLE_INDEXES");
		putInOracleRestrictedList("SMALLINT");
		putInOracleRestrictedList("SNAPSHOT");
		putInOracleRestrictedList("SOME");
		putInOracleRestrictedList("SORT");
		putInOracleRestrictedList("SPECIFICATION");
		putInOracleRestrictedList("SPLIT");
		putInOracleRestrictedList("SQL_TRACE");
		putInOracleRestrictedList("STANDBY");
		putInOracleRestrictedList("START");
		putInOracleRestrictedList("STATEMENT_ID");
		putInOracleRestrictedList("STATISTICS");
		putInOracleRestrictedList("STOP");
		putInOracleRestrictedList("STORAGE");
		putInOracleRestrictedList("STORE");
		putInOracleRestrictedList("STRUCTURE");
		putInOracleRestrictedList("SUCCESSFUL");
		putInOracleRestrictedList("SWITCH");
		// Names with $ pass the character check in addDoubleQuoteForOracle, so being listed here
		// is what makes them quoted.
		putInOracleRestrictedList("SYS_OP_ENFORCE_NOT_NULL$");
		putInOracleRestrictedList("SYS_OP_NTCIMG$");
		putInOracleRestrictedList("SYNONYM");
		putInOracleRestrictedList("SYSDATE");
		putInOracleRestrictedList("SYSDBA");
		putInOracleRestrictedList("SYSOPER");
		putInOracleRestrictedList("SYSTEM");
		putInOracleRestrictedList("TABLE");
		putInOracleRestrictedList("TABLES");
		putInOracleRestrictedList("TABLESPACE");
		putInOracleRestrictedList("TABLESPACE_NO");
		putInOracleRestrictedList("TABNO");
		putInOracleRestrictedList("TEMPORARY");
		putInOracleRestrictedList("THAN");
		putInOracleRestrictedList("THE");
		putInOracleRestrictedList("THEN");
		putInOracleRestrictedList("THREAD");
		putInOracleRestrictedList("TIMESTAMP");
		putInOracleRestrictedList("TIME");
		putInOracleRestrictedList("TO");
		putInOracleRestrictedList("TOPLEVEL");
		putInOracleRestrictedList("TRACE");
		putInOracleRestrictedList("TRACING");
		putInOracleRestrictedList("TRANSACTION");
		putInOracleRestrictedList("TRANSITIONAL");
		putInOracleRestrictedList("TRIGGER");
		putInOracleRestrictedList("TRIGGERS");
		putInOracleRestrictedList("TRUE");
		putInOracleRestrictedList("TRUNCATE");
		putInOracleRestrictedList("TX");
		putInOracleRestrictedList("TYPE");
		putInOracleRestrictedList("UB2");
		putInOracleRestrictedList("UBA");
		putInOracleRestrictedList("UID");
		putInOracleRestrictedList("UNARCHIVED");
		putInOracleRestrictedList("UNDO");
		putInOracleRestrictedList("UNION");
		putInOracleRestrictedList("UNIQUE");
		putInOracleRestrictedList("UNLIMITED");
		putInOracleRestrictedList("UNLOCK");
		putInOracleRestrictedList("UNRECOVERABLE");
		putInOracleRestrictedList("UNTIL");
		putInOracleRestrictedList("UNUSABLE");
		putInOracleRestrictedList("UNUSED");
		putInOracleRestrictedList("UPDATABLE");
		putInOracleRestrictedList("UPDATE");
		putInOracleRestrictedList("USAGE");
		putInOracleRestrictedList("USE");
		putInOracleRestrictedList("USER");
		putInOracleRestrictedList("USING");
		putInOracleRestrictedList("VALIDATE");
		putInOracleRestrictedList("VALIDATION");
		putInOracleRestrictedList("VALUE");
		putInOracleRestrictedList("VALUES");
		putInOracleRestrictedList("VARCHAR");
		putInOracleRestrictedList("VARCHAR2");
		putInOracleRestrictedList("VARYING");
		putInOracleRestrictedList("VIEW");
		putInOracleRestrictedList("WHEN");
		putInOracleRestrictedList("WHENEVER");
		putInOracleRestrictedList("WHERE");
		putInOracleRestrictedList("WITH");
		putInOracleRestrictedList("WITHOUT");
		putInOracleRestrictedList("WORK");
		putInOracleRestrictedList("WRITE");
		putInOracleRestrictedList("WRITEDOWN");
		putInOracleRestrictedList("WRITEUP");
		putInOracleRestrictedList("XID");
		putInOracleRestrictedList("YEAR");
		// A word added after this point would be in the map as well, since the whole method runs
		// once in the static initializer before any lookup.
		putInOracleRestrictedList("ZONE");
	}
	
}
