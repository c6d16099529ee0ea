/*
 * Runs the whole PK discovery in its constructor. It reads the database version to set
 * data.supportOAV, registers the fact tables as skip names and loads their constraints, then
 * resolves the dimension tables and queues them. It loads row counts and starts
 * CollectPKThreadPoolSize BestCandidateForPKInTable workers, which drain data.tableQueue. Once the
 * queue is empty and the workers are joined, data.pk is trimmed to PKColumnCount and sorted. The
 * static helpers resolve name patterns through JDBC metadata and drop tables whose column list
 * matches the fact table's.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CollectPotentialPKInAllTables {
	private boolean supportsOAV = false;
	private SchemaBrowseData data;

	public CollectPotentialPKInAllTables(SchemaBrowseData data,
			String[] dimTable) throws SQLException {
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		this.data = data;
		Connection conn = p.getKey();
		Statement stmt = p.getValue();
		DatabaseMetaData dbMetaData = conn.getMetaData();
		int majorVersion = dbMetaData.getDatabaseMajorVersion();
		int minorVersion = dbMetaData.getDatabaseMinorVersion();
		data.returnExclusiveConnection(p);

		// Version 12.1 gives false; 12.2 and 19 give true.
		data.supportOAV = (majorVersion > 12) || (majorVersion == 12 && minorVersion >= 2);
		
		// The loaded constraints land in constrainsList, which CheckFKColumnWithBloomFilter.getPK
		// scans.
		addFactTableNameList(data, dbMetaData);

		dimTable = generateTableList(data, dimTable, dbMetaData);
		data.dimTable = dimTable;

		int totalTables = 0;

		int tableScanned = 0;

		ArrayList<BestCandidateForPKInTable> bestPKThreads = new ArrayList<BestCandidateForPKInTable>();

		// tableNameList already holds every name the pattern lookups matched. The queue is filled
		// before the skip names are appended, so fact tables are listed but never queued for PK
		// scanning.
		for (String name : dimTable)
			data.tableNameList.add(name);
		data.tableQueue.addAll(data.tableNameList);
		data.tableNameList.addAll(data.skipNames);


		data.rowCounts = SQLOperations.getRowCount(stmt, data.rowCounts);


		tableScanned = data.tableNameList.size();

		// On a single connection each worker runs inline before the next is created; otherwise all
		// of them start as threads that take tables from tableQueue.
		for (int i = 0; i < SchemaBrowseData.CollectPKThreadPoolSize; i++) {

			BestCandidateForPKInTable bestCandidateForPKInTable = new BestCandidateForPKInTable(
					i, data);
			if (SchemaBrowseData.isSingleConnection(conn))
				bestCandidateForPKInTable.run();
			else
				bestCandidateForPKInTable.start();
			bestPKThreads.add(bestCandidateForPKInTable);
		}

		AnalysisLogger.log("tableNameList.size()=" + data.tableNameList.size());

		// Spins until every queued table has been taken; a worker may still be on its last table,
		// which is why the joins below are needed.
		while (!data.tableQueue.isEmpty())
			Thread.yield();

		AnalysisLogger
				.log("BestCandidateForPKInTable queue is empty, waiting for last threads to complete");
		for (BestCandidateForPKInTable bestCandidateForPKInTable : bestPKThreads)
			try {

				CubeToDot.displayInfoStatistics(data);
				if (!data.isSingleConnection())
					bestCandidateForPKInTable.join();
				// A worker's error text is rethrown only to be logged; the loop goes on with the
				// remaining workers.
				if (bestCandidateForPKInTable.err.length() > 0)
					throw new Exception(bestCandidateForPKInTable.err);
			} catch (Exception e) {
				AnalysisLogger.log(bestCandidateForPKInTable.getName()
						+ " thread stopped abnormaly: " + e.getMessage());
			}

		AnalysisLogger.log("Finished PK scan on " + tableScanned
				+ " scan (out of: " + totalTables + "), found "
				+ data.PKColumnCount + " potential PK columns");

		// Trimming removes unused slots before sorting, since the comparator reads each entry's
		// table name.
		data.pk = Arrays.copyOf(data.pk, data.PKColumnCount);

		data.pk = PKSort(data.pk);

	}

	/**
	 * Resolves each pattern to real tables and drops the first fact table and any table whose
	 * column signature equals its signature; a null list means every table ("%"). Duplicates are
	 * removed through a HashSet, so the result order does not follow the input.
	 */
	public static String[] generateTableList(SchemaBrowseData data,
			String[] dimTable, final DatabaseMetaData dbMetaData)
			throws SQLException {
		String factColumnId = generateTableColumnId(data.factTableName.get(0), data);
		int index = 0;
		if (dimTable != null) {
			for (String name : dimTable) {
				ArrayList<String> dbNames = addTableByPattern(data,
						dbMetaData, name);
				dbNames.remove(data.factTableName.get(0));
				// A single match that differs from the pattern replaces it in place; otherwise the
				// array grows to fit every match. For example, pattern "D%" matching D1 and D2
				// grows the array to length 2.
				if (dbNames.size() == 1 && !name.equals(dbNames.get(0))) {
					String dimColumnId = generateTableColumnId(dbNames.get(0), data);
					if (!dimColumnId.equals(factColumnId)) {
						if (dimTable.length <= index)
							dimTable = Arrays.copyOf(dimTable, index + 1);
						dimTable[index++] = dbNames.get(0);
					}
				} else {
					if (dimTable.length < (index + dbNames.size()))
						dimTable = Arrays.copyOf(dimTable, index
								+ dbNames.size());
					for (int i = 0; i < dbNames.size(); i++) {
						String dimColumnId = generateTableColumnId(
								dbNames.get(i), data);
						if (!dimColumnId.equals(factColumnId))
							dimTable[index++] = dbNames.get(i);
					}
				}
			}
		} else {
			ArrayList<String> dbNames = addTableByPattern(data, dbMetaData, "%");
			dbNames.remove(data.factTableName.get(0));
			dimTable = new String[dbNames.size()];
			for (int i = 0; i < dbNames.size(); i++) {
				String dimColumnId = generateTableColumnId(dbNames.get(i), data);
				if (!dimColumnId.equals(factColumnId))
					dimTable[index++] = dbNames.get(i);
			}
		}
		dimTable = Arrays.copyOf(dimTable, index);
		dimTable = new HashSet<String>(Arrays.asList(dimTable))
				.toArray(new String[0]);
		return dimTable;
	}

	/**
	 * Joins the table's column names with newlines, so tables with the same names in the same
	 * order compare equal. It returns null for a null or empty name, and an empty string when no
	 * columns come back or the lookup throws.
	 */
	private static String generateTableColumnId(String tableName,
			SchemaBrowseData data) {
		if (tableName == null || tableName.isEmpty())
			return null;
		String mask = "";
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		try {
			String[] cols = data.getTableColumnNames(tableName, p.getValue());
			if (cols != null)
				for (String col : cols)
					if (col != null && !col.isEmpty())
						mask += col + "\n";
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			data.returnExclusiveConnection(p);
		}
		return mask;
	}

	/**
	 * Expands each fact table pattern into actual names, replaces factTableName and skipNames with
	 * them and loads their constraints.
	 */
	public static void generateFactTableNameList(SchemaBrowseData data)
			throws SQLException {
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		Connection conn = p.getKey();
		DatabaseMetaData dbMetaData = conn.getMetaData();

		generateFactTableNameList(data, dbMetaData);

		generateFactTableNameCDList(data, p.getValue());

		data.returnExclusiveConnection(p);

	}

	private static void generateFactTableNameList(SchemaBrowseData data,
			DatabaseMetaData dbMetaData) throws SQLException {
		if (data.factTableName != null) {
			ArrayList<String> list = new ArrayList<>();
			for (String name : data.factTableName)
				list.addAll(JDBCScans.getTableByPattern(data.schemaStringName
						.toUpperCase(), dbMetaData, name));
			data.factTableName = list;
			data.skipNames = new ArrayList<String>();
			data.skipNames.addAll(list);
			data.constrainsList = JDBCScans.getTableConstraints(
					data.schemaStringName, dbMetaData, list);
		}
	}

	/**
	 * Like the pattern version, but keeps factTableName exactly as given.
	 */
	private static void addFactTableNameList(SchemaBrowseData data,
			DatabaseMetaData dbMetaData) throws SQLException {
		if (data.factTableName != null) {
			data.skipNames = new ArrayList<String>();
			data.skipNames.addAll(data.factTableName);
			data.constrainsList = JDBCScans.getTableConstraints(
					data.schemaStringName, dbMetaData, data.factTableName);
		}
	}



	private static void generateFactTableNameCDList(SchemaBrowseData data,
			Statement stm) throws SQLException {
		if (data.factTableName != null) {
			ArrayList<String> list = new ArrayList<>();
			for (String s : data.factTableName) {

			}
		}
	}

	/**
	 * Arrays.asList is backed by pk, so the sort reorders pk itself before the copy into a new
	 * PK[].
	 */
	private PK[] PKSort(final PK[] pk) {
		List<PK> l = Arrays.asList(pk);
		Collections.sort(l, new PKComparator());
		Object[] objectArray = l.toArray();
		final PK[] pkArray = Arrays.copyOf(objectArray, objectArray.length,
				PK[].class);
		return pkArray;
	}

	/**
	 * Descending by getCD("*", table), so the PK whose table has the larger value comes first;
	 * getCD is called on every comparison.
	 */
	class PKComparator implements Comparator<PK> {
		@Override
		public int compare(PK pk1, PK pk2) {
			long s1 = data.getCD("*", pk1.PKTableName);
			long s2 = data.getCD("*", pk2.PKTableName);
			return Long.compare(s2, s1);

		}
	}

	/**
	 * Every matched name is also appended to data.tableNameList.
	 */
	public static ArrayList<String> addTableByPattern(SchemaBrowseData data,
			DatabaseMetaData dbMetaData, String pattern) throws SQLException {
		ArrayList<String> list = JDBCScans.getTableByPattern(data.schemaStringName
				.toUpperCase(), dbMetaData, pattern);
		data.tableNameList.addAll(list);
		return list;
	}

}
