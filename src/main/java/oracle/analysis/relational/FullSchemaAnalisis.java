/*
 * Registers FK candidates in the shared data. findAllPotentialFKColumns walks every table in
 * data.tableList and reads its distinct counts, whose last entry is the row count. It adds each
 * column that is not nearly unique through addToFKArrays, which grows the shared FK array and
 * appends under a lock on data.
 */
package oracle.analysis.relational;

import java.util.Iterator;

import oracle.schema.analysis.util.BloomFilter;

public class FullSchemaAnalisis {

	private BloomFilter bf;
	private SchemaBrowseData data;

	public FullSchemaAnalisis(BloomFilter bf, SchemaBrowseData data) {
		this.bf = bf;
		this.data = data;
	}

	/**
	 * Null or empty names are ignored; the lock keeps the grow and the count increment together
	 * when several callers add at once.
	 */
	public void addToFKArrays(String tableName, String fkName,
			int fkColId, String fkType, boolean fkNullAble) {
		if (fkName == null || fkName.isEmpty())
			return;
		synchronized (data) {
			data.increaseFKArrays();

			data.fk[data.FKColumnCount++] = new FK(tableName, fkName, fkColId,
					fkType, fkNullAble);
		}
	}

	public void findAllPotentialFKColumns() {
		String tableName;

		long[] columnDistinctCount;
		String[] columnNames, columnTypes;
		boolean[] columnNullAbles;
		long rowCount;
		int cId;
		String columnName, columnType;
		boolean columnNullAble;

		for (Iterator<String> e = data.tableList.keySet().iterator(); e
				.hasNext();) {
			tableName = e.next();
			columnDistinctCount = data.columnDistinctCounts
					.get(tableName);
			columnNames = data.columnNames
					.get(tableName);
			columnTypes = data.columnTypes
					.get(tableName);
			columnNullAbles = data.columnNullAbles
					.get(tableName);
			// the last entry holds the table's row count
			rowCount = columnDistinctCount[columnDistinctCount.length - 1];
			for (cId = 0; cId < (columnDistinctCount.length - 1); ++cId)
				if (columnDistinctCount[cId] < (long) ((rowCount + 1) * 0.99))
					break;

			cId = -1;

			// With rowCount 1000 the threshold is (long)(1001 * 0.99) = 990, so a column with 989
			// distinct values is added and one with 990 is not.
			for (String columnName2 : columnNames) {
				cId++;

				columnName = columnName2;
				columnType = columnTypes[cId];
				columnNullAble = columnNullAbles[cId];

				// columns that are not (nearly) unique may be FKs
				if (columnDistinctCount[cId] < (long) ((rowCount + 1) * 0.99))
					addToFKArrays(tableName, columnName, cId,
							columnType, columnNullAble);
			}

		}
	}

	public void findAllPotentialFactTables() {
	}

}
