/*
 * Several of these threads can share one SchemaBrowseData. Each thread polls the shared table
 * queue, borrows a connection for each table and returns it, and writes the keys, counts and
 * timings it finds into the shared data. Updates to the PK array, maxDimsRowCount and the timings
 * are guarded by data.syncPK.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Takes tables from data.tableQueue until it is empty and collects, for each, the columns that may be its primary key:
 * those whose distinct count is at least pKAccuracy of the table's rows. Fact tables (data.skipNames) and tables too
 * large to be a dimension of the fact are not scanned.
 */
public class BestCandidateForPKInTable extends Thread {
	/**
	 * The message of the last table that failed, empty when none did; a later failure overwrites
	 * it.
	 */
	public String err = "";
	private SchemaBrowseData data;

	public BestCandidateForPKInTable(int id, SchemaBrowseData data) {
		this.data = data;
		setName("BestCandidateForPKInTable " + id);
	}

	public void run() {
		String table;
		while ((table = data.tableQueue.poll()) != null) {
			Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
			long st = System.nanoTime();
			try {
				collectPKs(table, p.getValue());
			} catch (Exception e) {
				err = table + ": " + e.getMessage();
				AnalysisLogger.logError(getName() + " " + err);
			} finally {
				// The connection is returned even when the table fails, and the table still counts
				// as scanned.
				data.returnExclusiveConnection(p);
			}
			data.scannedTables.incrementAndGet();
			synchronized (data.syncPK) {
				data.timings.totalBestCandidateForPKInTable += System.nanoTime() - st;
			}
		}
	}

	private void collectPKs(String table, Statement stmt) throws Exception {
		if (table == null || table.isEmpty() || data.skipNames.contains(table))
			return;
		Long known = data.rowCounts.get(table);
		// A row count that is already known and positive is reused; otherwise it is queried.
		long rowCount = (known != null && known > 0) ? known : SQLOperations.getRowCount(stmt, data.schemaStringName, table);
		if (rowCount <= 0)
			return;
		Long factRowCount = data.rowCounts.get(data.factTableName.get(0));
		// A table is excluded only when all of these hold: a positive row limit, more rows than
		// that limit, a positive ratio and a known fact count, and more rows than ratio times the
		// fact's rows. With limit 1000, ratio 0.5 and a 10000-row fact, a 6000-row table is
		// excluded and a 4000-row one is scanned.
		if (data.dimAlwaysAllowedRows > 0 && rowCount > data.dimAlwaysAllowedRows && data.getFactDimRatio() > 0
				&& factRowCount != null && rowCount > data.getFactDimRatio() * factRowCount) {
			data.excludedDimTableList.add(table);
			AnalysisLogger.log("BestCandidateForPKInTable: table " + table + " too large (" + rowCount + ")");
			return;
		}
		String[] columnName = data.getTableColumnNames(table, stmt);
		if (columnName == null || columnName.length <= 2) // a key alone is no dimension
			return;
		long st = System.nanoTime();
		long[] cnts = SQLOperations.getTableColumnDistinctCounts(stmt.getConnection(), data.schemaStringName, table, columnName, rowCount);
		synchronized (data.syncPK) {
			data.timings.queryBestCandidateForPKInTable += System.nanoTime() - st;
		}
		data.columnDistinctCounts.put(table, cnts);
		// The counts and names are read back from data after removeEmptyColumns, so the loop below
		// uses what that call left. The last cell of the counts is the row count.
		data.removeEmptyColumns(stmt, table);
		cnts = data.columnDistinctCounts.get(table);
		columnName = data.columnNames.get(table);
		rowCount = cnts[cnts.length - 1];
		data.rowCounts.put(table, rowCount);
		if (rowCount <= data.minimalCd)
			return;

		long maxDistinct = 0;
		int found = 0;
		for (int cId = 1; cId < columnName.length; cId++) {
			maxDistinct = Math.max(maxDistinct, cnts[cId]);
			// A column is a candidate when distinct over rows reaches pKAccuracy. With 1000 rows
			// and an accuracy of 0.98, 980 distinct values qualify and 979 do not.
			if (cnts[cId] / (rowCount * 1.) < data.getpKAccuracy())
				continue;
			synchronized (data.syncPK) {
				// The shared array doubles when it is full. PKColumnCount is both the next free
				// slot and the number of candidates.
				if (data.pk.length <= data.PKColumnCount)
					data.pk = Arrays.copyOf(data.pk, data.pk.length * 2);
				data.pk[data.PKColumnCount++] = new PK(table, columnName[cId], null, data);
			}
			found++;
		}
		synchronized (data.syncPK) {
			// Keeps the largest distinct count of any column in any scanned table.
			if (data.maxDimsRowCount < maxDistinct)
				data.maxDimsRowCount = maxDistinct;
		}
		AnalysisLogger.log("BestCandidateForPKInTable: " + table + " (" + found + " PKs) --> " + Arrays.toString(cnts));
	}
}
