/*
 * Serves a table kept as in-memory comma-separated lines through ReaderInterface, so the analysis
 * can read it like any other source. One cursor, next, is shared by getNextRow and peekNextRow.
 * The header is reached both through getHeaderRow and as the first row the cursor hands out. The
 * sheet, merge, statistics and connection members answer with fixed values or do nothing.
 */
package oracle.schema.analysis.core;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/** A table held in memory as CSV lines (the first one the header), read row by row like a query result. */
class RowsReader implements ReaderInterface {
	/**
	 * The one name used as path, sheet name, specific sheet and in the query text.
	 */
	private final String table;
	private final List<String> lines;
	private final SaxExcelAnalysis sax = new SaxExcelAnalysis(true, true);
	/**
	 * 0-based index of the line getNextRow returns next, which also equals the 1-based number of
	 * the row it returned last.
	 */
	private int next = 0;

	RowsReader(String table, List<String> lines) {
		this.table = table;
		this.lines = lines;
	}

	/**
	 * Numbers the row after the increment, so numbers start at 1 and the header line comes back as
	 * row 1; with lines header, a, b the calls give header (1), a (2), b (3), then null.
	 */
	public ReaderRow getNextRow() {
		return next < lines.size() ? new ReaderRow(lines.get(next), ++next, ',') : null;
	}

	/**
	 * Gives the same line and number the next getNextRow would, without moving the cursor.
	 */
	public ReaderRow peekNextRow() {
		return next < lines.size() ? new ReaderRow(lines.get(next), next + 1, ',') : null;
	}

	public ReaderRow getHeaderRow() {
		return new ReaderRow(lines.get(0), 1, ',');
	}

	/**
	 * Counts data rows only: 3 lines give 2, and an empty list gives -1.
	 */
	public long getRowCount() {
		return lines.size() - 1;
	}

	/**
	 * Counts the header too, as getLastRowNumber and getLastValidRowNumber do.
	 */
	public long getNumberOfRowsInCurrentSheet() {
		return lines.size();
	}

	public String getTableName() {
		return table;
	}

	/**
	 * Reports the JDBC kind even though getConnection gives null.
	 */
	public ReaderType getReaderType() {
		return ReaderType.READER_JDBC;
	}

	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return sax;
	}

	public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return null;
	}

	/**
	 * The table name goes into the text unquoted.
	 */
	public String getCleanQuery() {
		return "select * from " + table;
	}

	public String[] getColumnType() {
		return null;
	}

	public String getPath() { return table; }
	public int getNumMergedRegions() { return 0; }
	public String getSheetName() { return table; }
	public String getSpecificSheet() { return table; }
	/**
	 * The setters here ignore their argument, and the statistics and sheet-list getters below
	 * answer null.
	 */
	public void setSpecificSheet(String sheet) { }
	public void setDebug(boolean status) { }
	public boolean getNextSheet() { return false; }
	public long getLastRowNumber() { return lines.size(); }
	public void setReadMetadataOnly(boolean status) { }
	public int[] getRowCellCountStatistics() { return null; }
	public void finish() { }
	public long[] getRowCellFirstStatistics() { return null; }
	public long[] getRowCellLastStatistics() { return null; }
	public String getSheetRange() { return null; }
	public ArrayList<String> getSheetNames() { return null; }
	public ArrayList<Boolean> getSheetHiddenStatuses() { return null; }
	public int[] getStyleStatistics() { return null; }
	public SaxExcelStatistics getStatistics() { return null; }
	public long getLastValidRowNumber() { return lines.size(); }
	public int[] getWidthMergeCount() { return null; }
	public boolean getAvoidAmbiguousDates() { return false; }
	public void setAvoidAmbiguousDates(boolean test) { }
	public Connection getConnection() { return null; }
	public long getRealUniqCount(String colName) { return -1; }
	public String[] getAllColumnName() { return null; }
}
