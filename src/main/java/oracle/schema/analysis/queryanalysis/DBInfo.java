/*
 * Caches column metadata read through JDBC DatabaseMetaData and answers existence, type and
 * exact-spelling lookups from it. fillColumns appends each column to two parallel lists, one of
 * full names in the form SCHEMA.table.column and one of JDBC type codes at the same index, and
 * also to a nested schema-to-table-to-column map. Until a load runs, the lists stay null and
 * lookups return null, false or zero. The isValid overloads and getValidTableName remember answers
 * in maps keyed by the normalized name, so those answers reflect the columns loaded when each name
 * was first asked about.
 */
package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import oracle.schema.analysis.util.SQLOperations;

public class DBInfo {

	private ArrayList<String> columns = null;
	/**
	 * Schema to table to column to type code. Insertion order follows the metadata rows, and the
	 * first type seen for a column is kept.
	 */
	HashMap<String, HashMap<String, LinkedHashMap<String, Integer>>> columnNameHash = new HashMap<>();
	private ArrayList<Integer> columnTypes = null;
	private ArrayList<String> schemas = new ArrayList<>();
	/**
	 * Shared by all three isValid overloads. Each uses its own key form: an exact full name,
	 * SCHEMA.TABLE. upper-cased, or a bare schema.
	 */
	private HashMap<String, Boolean> validMapCash = new HashMap<>();
	private HashMap<String, String> TableQueryNameToRealNameMapCash = new HashMap<>();

	public DBInfo() {
		super();
	}

	/**
	 * Loads only the connection owner's schema. A failure is printed, and the object stays empty.
	 */
	public DBInfo(Connection conn) {
		String schemaName = SQLOperations.getOwner(conn);

		try {
			load(conn, schemaName);
		} catch (Exception e) {
			System.out.println("cant load " + schemaName + " info:" + e.getMessage());
		}
	}

	public void load(Connection conn) throws SQLException {
		DatabaseMetaData m = conn.getMetaData();
		ResultSet cols = m.getColumns(null, null, null, null);

		fillColumns(cols);

		cols.close();
	}

	// load the columns of a specific schema, once per schema
	public void load(Connection conn, String schema_) throws SQLException {
		// Each schema is read at most once, and SYS is never read.
		if (schemas.contains(schema_) || schema_.equals("SYS"))
			return;
		schemas.add(schema_);
		DatabaseMetaData m = conn.getMetaData();
		ResultSet cols = m.getColumns(null, schema_, null, null);
		fillColumns(cols);

		cols.close();
	}

	private void fillColumns(ResultSet cols) throws SQLException {
		if (columns == null)
			columns = new ArrayList<>();
		if (columnTypes == null) {
			columnTypes = new ArrayList<>();
		}
		while (cols.next()) {
			String schema = cols.getString("TABLE_SCHEM");
			String table = cols.getString("TABLE_NAME");
			String col = cols.getString("COLUMN_NAME");
			int dataTypeCode = cols.getInt("DATA_TYPE");
			// The schema is upper-cased, while the table and column keep the case the driver
			// returned.
			String fullColName = concat(schema, table, col);
			columnTypes.add(dataTypeCode);
			columns.add(fullColName);
			columnNameHashAdd(schema, table, col, dataTypeCode);

		}
	}

	private void columnNameHashAdd(String schema, String table, String col, int dataTypeCode) {

		HashMap<String, LinkedHashMap<String, Integer>> tableHash = columnNameHash.get(schema);
		if (tableHash == null) {
			tableHash = new HashMap<>();
			columnNameHash.put(schema, tableHash);
		}
		LinkedHashMap<String, Integer> columnHash = tableHash.get(table);
		if (columnHash == null) {
			columnHash = new LinkedHashMap<>();
			tableHash.put(table, columnHash);
		}
		if (!columnHash.containsKey(col)) {
			columnHash.put(col, dataTypeCode);
		}
	}

	public HashMap<String, LinkedHashMap<String, Integer>> getTableHash(String schema) {
		HashMap<String, LinkedHashMap<String, Integer>> tableHash = columnNameHash.get(schema);
		if (tableHash == null)
			return null;
		return tableHash;
	}
	public LinkedHashMap<String, Integer> getTableolumnHash(String schema,String table) {
		HashMap<String, LinkedHashMap<String, Integer>> tableHash = columnNameHash.get(schema);
		if (tableHash == null)
			return null;
		// Quotes are stripped from the table name, but the schema must match the stored key
		// exactly.
		LinkedHashMap<String, Integer> columnHash = tableHash.get(table.replace("\"", ""));
		
		return columnHash;
	}

	public boolean isValid(String schema, String table, String col) {
		if (columns == null)
			return false;

		String fullColName = concat(schema, table, col);
		// Exact match against stored full names. Both found and not-found results are cached.
		Boolean cashed = validMapCash.get(fullColName);
		if (cashed == null) {
			cashed = new Boolean(false);
			for (String existingFullName : columns) {
				if (fullColName.equals(existingFullName)) {
					cashed = true;
				}
			}
			validMapCash.put(fullColName, cashed);
		}

		return cashed;
	}

	/**
	 * Linear scan that strips quotes from the input only and uses the parallel type list at the
	 * matching index.
	 */
	public String getColumnType(String schemaTableCol) {
		String jType = null;
		if (columns == null)
			return jType;
		for (int index = 0; index < columns.size(); index++) {
			String existingFullName = columns.get(index);
			if (schemaTableCol.replace("\"", "").equals(existingFullName)) {
				int typeCode = columnTypes.get(index);
				jType = getJDBCColumnType(typeCode);
				break;
			}
		}
		return jType;
	}

	public static String getJDBCColumnType(int typeCode) {
		String jType;
		try {
			// JDBCType.valueOf throws for codes outside the enum, and those codes map to UKNOWN.
			jType = JDBCType.valueOf(typeCode).getName();
		} catch (Exception e) {
			jType = "UKNOWN";
		}
		return jType;
	}

	public String getColumnType(String schema, String table, String col) {
		String fullColName = concat(schema, table, col);
		return getColumnType(fullColName);
	}

	public boolean isValid(String schema, String table) {
		if (columns == null)
			return false;

		// Prefix key such as HR.EMP., matched against stored names ignoring case and quotes. The
		// trailing dot stops EMP from matching EMPLOYEE.
		String fullColName = concat(schema, table + ".").toUpperCase().replace("\"", "");
		Boolean cashed = validMapCash.get(fullColName);
		if (cashed == null) {
			cashed = new Boolean(false);
			for (String existingFullName : columns) {

				if (existingFullName.toUpperCase().replace("\"", "").startsWith(fullColName)) {
					cashed = true;
				}
			}
			validMapCash.put(fullColName, cashed);
		}
		return cashed;
	}

	public boolean isValid(String schema) {
		if (columns == null)
			return false;

		// case sensitive check
		String fullColName = schema.contains("\"") ? schema.replace("\"", "") : schema.toUpperCase();
		Boolean cashed = validMapCash.get(fullColName);
		if (cashed == null) {
			cashed = new Boolean(false);
			for (String efn : columns) {
				efn = efn.startsWith("\"") ? efn.replace("\"", "") : efn.toUpperCase();
				if (efn.startsWith(fullColName)) {
					cashed = true;
				}
			}

			validMapCash.put(fullColName, cashed);
		}

		return cashed;
	}

	private String concat(String schema, String table, String col) {

		return schema.toUpperCase() + "." + table + "." + col;
	}

	private String concat(String schema, String table) {
		return schema.toUpperCase() + "." + table;
	}

	public String toSting() {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String existingFullName : columns) {
			sb.append(++n + " ");
			sb.append(existingFullName);
			sb.append("\n");
		}
		return sb.toString();
	}

	public int getColumnCount() {
		if (columns == null)
			return 0;

		return columns.size();
	}

	/**
	 * Returns the table name as spelled in the metadata. Example: ("hr", "emp") with stored
	 * HR.Emp.ID gives Emp.
	 */
	public String getValidTableName(String schema, String table) {
		if (columns == null)
			return null;
		String cached = null;
		String fullColName = concat(schema, table + ".").toUpperCase().replace("\"", "");
		Boolean exists = validMapCash.get(fullColName);
		// Skips the scan when isValid(schema, table) has already cached a negative answer under
		// the same key.
		if (exists != null && !exists)
			return null;

		cached = TableQueryNameToRealNameMapCash.get(fullColName);
		if (cached == null) {

			for (String existingFullName : columns) {

				if (existingFullName.toUpperCase().replace("\"", "").startsWith(fullColName)) {
					// Takes the segment between the first and second dots. With several matches,
					// the last one scanned wins.
					int loc = existingFullName.indexOf(".");
					existingFullName = existingFullName.substring(loc + 1);
					loc = existingFullName.indexOf(".");
					cached = existingFullName.substring(0, loc);
				}
			}

			if (cached != null && cached.isEmpty())
				cached = "";

			TableQueryNameToRealNameMapCash.put(fullColName, cached);
		}
		// An empty cached value is reported as not found.
		if (cached != null && cached.isEmpty())
			cached = null;

		return cached;
	}

	/**
	 * Case- and quote-insensitive match that returns the stored column part after the last dot.
	 * Example: hr.emp.id with stored HR.Emp.Id gives Id.
	 */
	public String getValidColumnName(String schemaName, String tableName, String columnName) {
		if (columns == null)
			return null;
		String res = null;
		String fullName = (schemaName + "." + tableName + "." + columnName).toUpperCase().replace("\"", "");
		for (String existingFullName : columns) {
			String checkName = existingFullName.toUpperCase().replace("\"", "");
			if (fullName.equals(checkName)) {
				res = existingFullName.substring(existingFullName.lastIndexOf(".") + 1);
				break;
			}
		}
		return res;

	}

	public String getValidTableDotColumnName(String schemaName, String tableName, String columnName) {
		if (columns == null)
			return null;
		String res = null;
		String fullName = (schemaName + "." + tableName + "." + columnName).toUpperCase().replace("\"", "");
		for (String existingFullName : columns) {
			String checkName = existingFullName.toUpperCase().replace("\"", "");
			if (fullName.equals(checkName)) {
				// Cuts at the first dot, so the result keeps the stored table and column. Example:
				// HR.Emp.Id gives Emp.Id.
				res = existingFullName.substring(existingFullName.indexOf(".") + 1);
				break;
			}
		}
		return res;

	}

}
