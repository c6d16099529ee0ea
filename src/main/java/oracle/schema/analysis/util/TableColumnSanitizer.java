/*
 * Loads the table names from user_tables, the view names from all_views and each one's columns
 * through JDBC into static collections. It then checks table, schema and column names against that
 * cache, returning the name unchanged or throwing. The constructor must run before any verify
 * call. It loads once per Connection object and skips the work while the same connection is passed
 * again, and all instances share the last loaded metadata.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
* A class for sanitizing query or resource-provided schema table names and columns names.
*/
public class TableColumnSanitizer {
	/**
	 * Table names followed by view names, quotes stripped, in query order; duplicates are kept.
	 */
	static ArrayList<String> schemaTables = null;

	/**
	 * Keyed by the name exactly as returned; a later entry with the same name replaces an earlier
	 * one.
	 */
	static HashMap<String,ArrayList<String>> tableColumns = null;

	static int runTimes = 0;
	static Connection connSave = null;

	public TableColumnSanitizer(Connection conn) throws Exception {
		// Connections are compared by reference, so a different Connection object clears the cache
		// even when it reaches the same database.
		if (conn != connSave) {
			connSave = conn;
			schemaTables = null;
			tableColumns = null;
			runTimes = 0;
		}

		if (runTimes > 0) 
			return;

		// runTimes rises only after both loads finish, so if either one throws, the next
		// construction starts over with new collections.
		schemaTables = new ArrayList<String>();
		tableColumns = new HashMap<String,ArrayList<String>>();

		long startTime = System.currentTimeMillis();
		System.out.println("****** Sanitization metadata extraction beginning....");

		getTablesAndCols(conn);

		getViewsAndCols(conn);

		long endTime = System.currentTimeMillis();
		System.out.println("****** Sanitization metadata extraction took " + (endTime - startTime) + " milliseconds.");
		runTimes++;
	}

	private void getTablesAndCols(Connection conn) throws Exception {
		String tablesQuery = "SELECT table_name FROM user_tables ORDER BY table_name";
		try (PreparedStatement tblStmt = conn.prepareStatement(tablesQuery);
			ResultSet tblRs = tblStmt.executeQuery()) {
			while (tblRs.next()) {
				String tblName = removeDoubleQuotes(tblRs.getString("table_name"));
				schemaTables.add(tblName);

				String colPrepStr = "SELECT column_name FROM user_tab_columns WHERE table_name = ?";
				try (PreparedStatement colStmt = conn.prepareStatement(colPrepStr)) {
					colStmt.setString(1, tblName);
					try (ResultSet colRs = colStmt.executeQuery()) {
						ArrayList<String> colsForTbl = new ArrayList<String>();
						while (colRs.next()) {
							String colName = removeDoubleQuotes(colRs.getString("column_name"));
							colsForTbl.add(colName);
						}
						tableColumns.put(tblName, colsForTbl);  // Map using table name as key, array list as value.
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is rethrown as a plain Exception that carries only the original message.
			throw(new Exception("Could not fetch DB tables and columns." + " Reason:" + ex.getMessage()));
		}
	}

	private void getViewsAndCols(Connection conn) throws Exception{
		String viewsQuery = "SELECT view_name FROM all_views ORDER BY view_name";
		try (PreparedStatement tblStmt = conn.prepareStatement(viewsQuery);
			ResultSet viewRs = tblStmt.executeQuery()) {
			while (viewRs.next()) {
				String viewName = removeDoubleQuotes(viewRs.getString("view_name"));
				schemaTables.add(viewName);  // Views are treated the same as tables.

				// Views come from all_views but their columns from user_tab_columns, so a view
				// with no rows there maps to an empty list.
				String colPrepStr = "SELECT column_name FROM user_tab_columns WHERE table_name = ?";
				try (PreparedStatement colStmt = conn.prepareStatement(colPrepStr)) {
					colStmt.setString(1, viewName);
					try (ResultSet colRs = colStmt.executeQuery()) {
						ArrayList<String> colsForView = new ArrayList<String>();
						while (colRs.next()) {
							String colName = removeDoubleQuotes(colRs.getString("column_name"));
							colsForView.add(colName);
						}
						tableColumns.put(viewName, colsForView);  // Map using view name as key, array list as value.
					}
				}
			}
		} catch (Exception ex) {
			throw(new Exception("Could not fetch DB views and columns." + " Reason:" + ex.getMessage()));
		}
	}

	/**
	* Check whether a table/view name exists in the schema, throws otherwise.
	*/
	public String verifyTableName(String tblName) throws Exception {
		String unquotedTblName = null;
		// Everything before the last dot must be a chain of identifiers. split keeps empty pieces,
		// so hr..emp and .emp are refused. The qualifiers are not compared with the schema, and
		// the original string is returned.
		int lastDotPosition = tblName.lastIndexOf('.');
		if (lastDotPosition != -1) {
			for (String qualifier : tblName.substring(0, lastDotPosition).split("\\.", -1)) {
				if (!isIdentifier(qualifier))
					throw(new Exception(tblName + " is not a table or view in the schema"));
			}
			unquotedTblName = tblName.substring(lastDotPosition + 1);
		}
		else
			unquotedTblName = tblName;

		unquotedTblName = removeDoubleQuotes(unquotedTblName);

		if (listContainsString(unquotedTblName.toLowerCase(), schemaTables))
			return tblName;
		else 
			throw(new Exception(tblName + " is not a table or view in the schema"));
	}

	/**
	* Check whether a schema name is the connection's schema, throws otherwise.
	*/
	public String verifySchemaName(String schemaName) throws Exception {
		// The schema name is compared exactly, case included, with getSchema of the connection
		// saved by the last constructor call.
		String dbSchemaName = connSave.getSchema();
		String unquotedSchemaName = removeDoubleQuotes(schemaName);
		if (unquotedSchemaName.equals(dbSchemaName)) {
			return schemaName;
		} else {
			throw(new Exception(schemaName + " is not this connection's schema name. This connections schema name is: " + dbSchemaName));
		}
	}

	// Get rid of double quotes surrounding a name.
	private String removeDoubleQuotes(String colName) {
		// Strips at most one quote from each end independently; an empty name makes charAt throw
		// StringIndexOutOfBoundsException.
		String sanitizedName = colName;
		if (sanitizedName.charAt(0) == '"')
			sanitizedName = sanitizedName.substring(1);
		if (sanitizedName.charAt(sanitizedName.length() - 1) == '"') 
			sanitizedName = sanitizedName.substring(0, sanitizedName.length() - 1);
		return sanitizedName;
	}

	// Check whether a column name exists in table, throws otherwise.
	public String verifyColumnName(String tblName, String colName) throws Exception {
		String unquotedTblName = removeDoubleQuotes(tblName);
		String unquotedColName = removeDoubleQuotes(colName);

		// Tries an exact key first, then the first key equal to it ignoring case. The table name
		// is used whole, so it must be unqualified.
		ArrayList<String> colsInTbl = tableColumns.get(unquotedTblName);
		if (colsInTbl == null) {
			for (String key : tableColumns.keySet()) {
				if (key.equalsIgnoreCase(unquotedTblName)) {
					colsInTbl = tableColumns.get(key);
					break;
				}
			}
		}
		if (colsInTbl == null) 
			throw(new Exception(tblName + " is not a table or view in the schema"));

		if (listContainsString(unquotedColName, colsInTbl))
			return colName;
		else
			throw(new Exception(colName + " is not a column in table " + tblName + " in the schema"));
	}

	// Check whether a name is a plain identifier or a double-quoted identifier.
	private static boolean isIdentifier(String name) {
		// A quoted name needs at least one character inside, no other quote and no NUL. An
		// unquoted name must start with a letter followed by letters, digits, _, $ or #, so emp_1
		// passes and 1emp fails.
		if (name.length() > 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"')
			return name.indexOf('"', 1) == name.length() - 1 && name.indexOf('\0') == -1;
		return name.matches("\\p{L}[\\p{L}\\p{N}_$#]*");
	}

	// Case-insensitive lookup.
	private static boolean listContainsString(String searchTerm, ArrayList<String> list) {
		// Both sides are lowercased on each comparison, so case never matters.
		for (String cur : list) {
			if (cur.toLowerCase().equals(searchTerm.toLowerCase()))
				return true;
		}
		return false;
	}
}
