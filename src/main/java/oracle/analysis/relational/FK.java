package oracle.analysis.relational;

import java.util.ArrayList;

/**
 * A candidate foreign key column of a fact table: its place in the fact, and which of the
 * candidate primary keys ({@link SchemaBrowseData#pk}) it may reference.
 */
public class FK {
	public String FKTableName;
	public String FKColumnName;
	public int FKColumnId;
	public String FKColumnType;
	public boolean FKColumnNullAble;
	/** one bit per candidate PK (index into data.pk) whose values hold all the values of this column */
	public long[] FKMasks;
	/** per PK bit: how many sampled values were found in that PK; the last cell is the number of values sampled */
	public long[] hits;
	/** how many PKs competed for this column when the best one was chosen */
	public int FKCompetitors;
	/** the grade (distance) of the chosen PK, lower is better */
	public double FKGrade = 1.0;
	public boolean idByPLSQL;
	public boolean idByBloom;
	public boolean idByConstraint;
	/** the column was not a candidate of the fact scan but came from a join found elsewhere */
	public boolean wasNotInOriginalList;
	private ArrayList<String> alternateList;

	public FK(String tableName, String columnName) {
		FKTableName = tableName;
		FKColumnName = columnName;
	}

	public FK(String tableName, String columnName, int columnId, String columnType, boolean nullAble) {
		this(tableName, columnName);
		FKColumnId = columnId;
		FKColumnType = columnType;
		FKColumnNullAble = nullAble;
	}

	/** Lists the PKs of the mask as COLUMN.TABLE: the other columns this one may join to. */
	public void setAlternateList(SchemaBrowseData data) {
		// The list is rebuilt on each call, and it is empty when there is no mask.
		alternateList = new ArrayList<>();
		if (FKMasks == null)
			return;
		for (int offset = 0; offset < FKMasks.length; offset++) {
			for (int b = 0; b < Long.SIZE; b++) {
				// Example: bit 3 of FKMasks[1] is bit 67, so it stands for data.pk[67]. Bits past
				// data.pk or on a null cell are ignored.
				int bit = offset * Long.SIZE + b;
				// 1L keeps the shift in 64 bits. An int shift would wrap after 32.
				if ((FKMasks[offset] & (1L << b)) != 0 && bit < data.pk.length && data.pk[bit] != null)
					alternateList.add(data.pk[bit].PKColumnName + "." + data.pk[bit].PKTableName);
			}
		}
	}

	public ArrayList<String> getAlternateList() {
		return alternateList;
	}
}
