/*
 * Finds Oracle tables, views and JSON duality views in a schema by name pattern, and reads primary
 * keys, foreign-key links and view DDL through JDBC metadata and data-dictionary queries.
 * Overloads that take a Connection, or only a DatabaseMetaData, work out the schema and then hand
 * off to the schema-first form. The pattern methods take one of two paths. A pattern starting or
 * ending with a double quote is sanitized as one exact name and kept only if metadata shows at
 * least two columns. Any other pattern goes to a LIKE query whose grouping applies the same
 * two-column rule. Found names are returned passed through addDoubleQuoteForOracle.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import oracle.schema.analysis.log.AnalysisLogger;

public class JDBCScans {
	/**
	 * Holds type names as exact strings; HashSet lookups are case-sensitive, so only the spelling
	 * stored here matches.
	 */
	public static final HashSet<String> NumericTypes = new HashSet<String>(
			Arrays.asList("NUMBER", "INT", "FLOAT", "DECIMAL", "BINARY_DOUBLE", "BINARY_FLOAT","LONG"));

	public static ArrayList<String> getTableByPattern(Connection conn, String schema, String pattern)
			throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return (getTableByPattern(schema, dbMetaData, pattern));
	}

	public static ArrayList<String> getTableByPattern(Connection conn, String pattern) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		// The schema is the connection's current schema, read at call time.
		String schema = conn.getSchema();
		return (getTableByPattern(schema, dbMetaData, pattern));
	}

	public static ArrayList<String> getTableByPattern(DatabaseMetaData dbMetaData, String pattern) throws SQLException {
		String schema = dbMetaData.getConnection().getSchema();
		return (getTableByPattern(schema, dbMetaData, pattern));
	}

	public static ArrayList<String> getTableByPattern(String schema, DatabaseMetaData dbMetaData, String pattern)
			throws SQLException {
		// A null pattern becomes "%", which the LIKE query matches against every name.
		if (pattern == null)
			pattern = "%";

		ArrayList<String> list = new ArrayList<String>();

		// Joins column rows to objects on owner and name, and keeps tables and views whose status
		// is not INVALID. Grouping by name with count(*)>1 needs at least two column rows, so
		// objects with one column drop out here, as on the quoted path.
		String query = "select TABLE_NAME,OBJECT_TYPE from  ALL_TAB_COLUMNS ,ALL_OBJECTS  where ALL_OBJECTS.OWNER=? and ALL_TAB_COLUMNS.OWNER=ALL_OBJECTS.OWNER and TABLE_NAME=OBJECT_NAME and  (OBJECT_TYPE = 'VIEW' or OBJECT_TYPE = 'TABLE') and STATUS<>'INVALID' and TABLE_NAME like ? group by TABLE_NAME,OBJECT_TYPE having count(*)>1";
		// if the pattern with parentheses is not a valid SQL name, keep only the part before the first "("
		if (pattern.contains(")") && pattern.contains("(")) {
			// If the sanitizer rejects the whole quoted pattern, giving null or empty, only the
			// text before the first "(" is kept, so "SALES(X)" becomes "SALES"; an accepted name
			// is left unchanged.
			String res = SQLOperations.sanitizeSimpleSqlNameNew(dbMetaData.getConnection(),
					SQLOperations.addDoubleQuoteForOracle(pattern));
			if (res == null || res.isEmpty())
				pattern = pattern.substring(0, pattern.indexOf("("));
		}
		if (pattern.startsWith("\"") || pattern.endsWith("\"")) {
			// The outer test already ensures at least one character, so this always passes.
			if (!pattern.isEmpty()) {
				pattern = SQLOperations.sanitizeSimpleSqlNameNew(dbMetaData.getConnection(),
						SQLOperations.addDoubleQuoteForOracle(pattern));
				// A null or empty sanitizer result leaves the list empty and logs nothing.
				if (pattern != null && !pattern.isEmpty()) {
					try (ResultSet crs = dbMetaData.getColumns(null, schema,
							SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null)) {
						// Two successful next() calls prove at least two columns; the second is
						// skipped when the first fails.
						if (crs.next() && crs.next())
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						else
							AnalysisLogger.log("Removed table " + pattern + ", has less then 2 columns");
					}
				}
			}
		} else {
			// Schema and pattern are bound with quotes stripped, because the bind values are
			// compared with the stored names.
			try (PreparedStatement preparedStatement = dbMetaData.getConnection().prepareStatement(query,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
				preparedStatement.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(2, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern));
				try (ResultSet rs = preparedStatement.executeQuery()) {
					while (rs.next()) {
						String tableName = rs.getString(1);
						String objType = rs.getString(2);
						// Because && binds tighter than ||, LOG_AVJSON_OUTPUT is skipped whether
						// it is a table or a view, while the _PROJECT_AVVIEW suffix is skipped
						// only for views.
						if (objType.equals("VIEW") && tableName.endsWith("_PROJECT_AVVIEW") || tableName.equals("LOG_AVJSON_OUTPUT"))
							continue;
						list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
					}
				}
			}
		}
		return list;
	}

	/**
	 * Works like getTableByPattern but returns views only, with no name-based exclusions.
	 */
	public static ArrayList<String> getViewsByPattern(String schema, DatabaseMetaData dbMetaData, String pattern)
			throws SQLException {
		if (pattern == null)
			pattern = "%";

		ArrayList<String> list = new ArrayList<String>();

		// The query has separate owner placeholders for ALL_OBJECTS and ALL_TAB_COLUMNS, so the
		// schema is bound twice.
		String query = "select TABLE_NAME from  ALL_TAB_COLUMNS ,ALL_OBJECTS  where ALL_OBJECTS.OWNER=? and ALL_TAB_COLUMNS.OWNER=? and TABLE_NAME=OBJECT_NAME and  (OBJECT_TYPE = 'VIEW' ) and STATUS<>'INVALID' and TABLE_NAME like ? group by TABLE_NAME having count(*)>1";
		// if the pattern with parentheses is not a valid SQL name, keep only the part before the first "("
		if (pattern.contains(")") && pattern.contains("(")) {
			String res = SQLOperations.sanitizeSimpleSqlNameNew(dbMetaData.getConnection(),
					SQLOperations.addDoubleQuoteForOracle(pattern));
			if (res == null || res.isEmpty())
				pattern = pattern.substring(0, pattern.indexOf("("));
		}
		if (pattern.startsWith("\"") || pattern.endsWith("\"")) {
			if (!pattern.isEmpty()) {
				pattern = SQLOperations.sanitizeSimpleSqlNameNew(dbMetaData.getConnection(),
						SQLOperations.addDoubleQuoteForOracle(pattern));
				if (pattern != null && !pattern.isEmpty()) {
					try (ResultSet crs = dbMetaData.getColumns(null, schema,
							SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null)) {
						if (crs.next() && crs.next())
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						else
							AnalysisLogger.log("Removed view " + pattern + ", has less then 2 columns");
					}
				}
			}
		} else {
			try (PreparedStatement preparedStatement = dbMetaData.getConnection().prepareStatement(query,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
				preparedStatement.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(2, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(3, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern));
				try (ResultSet rs = preparedStatement.executeQuery()) {
					while (rs.next()) {
						String tableName = rs.getString(1);
						list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
					}
				}
			}

		}
		return list;

	}

	/**
	 * Lists tables through getTables instead of a dictionary query, then checks each name's column
	 * count with its own getColumns call.
	 */
	public static ArrayList<String> getTableByPatternOld(String schema, DatabaseMetaData dbMetaData, String pattern)
			throws SQLException {
		String types[] = { "TABLE" };
		if (pattern == null)
			pattern = "%";

		ArrayList<String> list = new ArrayList<String>();
		if (pattern.startsWith("\"") || pattern.endsWith("\"")) {
			if (!pattern.isEmpty()) {
				pattern = SQLOperations.sanitizeSimpleSqlNameNew(dbMetaData.getConnection(),
						SQLOperations.addDoubleQuoteForOracle(pattern));
				if (pattern != null && !pattern.isEmpty()) {

					try (ResultSet crs = dbMetaData.getColumns(null, schema,
							SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null)) {
						if (crs.next() && crs.next())
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						else
							AnalysisLogger.log("Removed table " + pattern + ", has less then 2 columns");
					}
				}

			}
		} else {
			// Unlike the dictionary path, the pattern goes to getTables with its quotes left in
			// place.
			try (ResultSet rs = dbMetaData.getTables(null, schema, pattern, types)) {
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");

					// Names containing "$" or starting with SYS_ or ORA_ are skipped before any
					// column check.
					if (!tableName.contains("$") && !(tableName.startsWith("SYS_")) && !(tableName.startsWith("ORA_"))) {

						// With a wildcard pattern, tables with fewer than two columns are dropped
						// silently; only patterns without "%" log the removal.
						try (ResultSet crs = dbMetaData.getColumns(null, schema, tableName, null)) {
							// verify that a table has at least 2 columns
							if (crs.next() && crs.next())
								list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
							else if (!pattern.contains("%"))
								AnalysisLogger.log("Removed table " + tableName + ", has less then 2 columns");
						}
					}
				}
			}
		}
		return list;
	}

	public static String getTablePrimaryKeys(String schema, Connection conn, String tableName) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return (getTablePrimaryKeys(schema, dbMetaData, tableName));
	}

	/**
	 * Returns "" when the table has no primary key. For a composite key only the first row is
	 * read, and JDBC orders these rows by column name.
	 */
	public static String getTablePrimaryKeys(String schema, DatabaseMetaData dbMetaData, String tableName)
			throws SQLException {
		String pKName = "";
		try (ResultSet rset = dbMetaData.getPrimaryKeys(null, schema, tableName)) {
			if (rset.next()) {
				// only the first primary key column is used
				pKName = rset.getString("COLUMN_NAME");
				AnalysisLogger.log("Constraint PK=" + pKName + "." + tableName);
			}
		}
		return pKName;
	}

	public static ArrayList<String> getTableConstraints(String schema, Connection conn, ArrayList<String> tableList)
			throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return (getTableConstraints(schema, dbMetaData, tableList));
	}

	/**
	 * Each foreign-key column of each listed table adds "table.fkColumn=pkTable.pkColumn". Column
	 * and referenced-table names are passed through addDoubleQuoteForOracle, while the listed
	 * table name is used as given.
	 */
	public static ArrayList<String> getTableConstraints(String schema, DatabaseMetaData dbMetaData,
			ArrayList<String> tableList) throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		for (String name : tableList) {
			try (ResultSet rset = dbMetaData.getImportedKeys(null, schema, name)) {
				while (rset.next()) {
					String column_name = SQLOperations.addDoubleQuoteForOracle(rset.getString("FKCOLUMN_NAME"));
					String pk_table = SQLOperations.addDoubleQuoteForOracle(rset.getString("PKTABLE_NAME"));
					String pk_column = SQLOperations.addDoubleQuoteForOracle(rset.getString("PKCOLUMN_NAME"));
					rset.getString("PKTABLE_SCHEM");
					String constraint_name = rset.getString("FK_NAME");

					AnalysisLogger.log("Constraint=" + column_name + " ==> " + pk_column + "(TBL:" + pk_table + ")"
							+ "(:" + constraint_name + ")");
					list.add(name + "." + column_name + "=" + pk_table + "." + pk_column);
				}
			} catch (SQLException e) {
				AnalysisLogger.log("SQLException at getTableConstraints:" + e.getMessage());
			} catch (Exception e) {
				AnalysisLogger.log("Exception at getTableConstraints:" + e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Matches duality views by name LIKE factTable across all owners. A view owned by someone
	 * other than user is still added, and the mismatch is only logged.
	 */
	public static ArrayList<String> getDualityViewByPattern(String user, DatabaseMetaData dbMetaData, String factTable) {

		ArrayList<String> list = new ArrayList<String>();
		String query = "select VIEW_NAME,VIEW_OWNER from ALL_JSON_DUALITY_VIEWS where VIEW_NAME like ?";
		try (PreparedStatement preparedStatement = dbMetaData.getConnection().prepareStatement(query,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(factTable));
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next()) {
					String tableName = rs.getString(1);
					String ownerName = rs.getString(2);
					list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
					if (!user.equals(ownerName))
						AnalysisLogger.log("user (" + user + ") not owner (" + ownerName + ")" + "of duality view ("
								+ tableName + ")");
				}
			}catch(Exception ex)
			{}
		} catch (Exception ex) {
			
		}
		return list;
	}

	/**
	 * Returns the view's DDL text from DBMS_METADATA.GET_DDL, joining every returned row. objName
	 * is bound as given, without quote removal.
	 */
	public static String getViewDDL(String objName, DatabaseMetaData dbMetaData) {
		String ddl = "";
		String query = "SELECT DBMS_METADATA.GET_DDL('VIEW',?) FROM dual";
		try (PreparedStatement preparedStatement = dbMetaData.getConnection().prepareStatement(query,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			preparedStatement.setString(1, objName);
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next())
				{
					ddl+=rs.getString(1);
				}
			} catch (Exception ex3) {
				// Errors come back as a message string rather than an exception, so a caller can
				// tell them from DDL only by their prefix.
				ddl="Faild Execute:"+ex3.getMessage();
			}
		} catch (Exception ex) {
			ddl="Failed Prepare:"+ex.getMessage();
		}

		return ddl;

	}
}
