package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * Scans the rows of a table (sheet, CSV or query) through {@link SaxExcelAnalysis}: the head rows give the header
 * and the report width, every data row feeds the one-to-many matrix, the tail rows give the last valid row and the
 * merged (bad) rows. Afterwards it holds the header with its hints, the column types and the row counts.
 * The reader gives the header row (the column names) first, then the data rows, numbered upward; the scanner alone
 * feeds the reader's SaxExcelAnalysis with them.
 */
public class TableFormatScanner {
	private static AnalysisLogger LOG = AnalysisLogger.createLogger(TableFormatScanner.class);
	// rows kept in memory: the head (header search, types) and, at the end, the tail (last valid row)
	private static final int BUFFER_ROWS = 1024;

	public HeaderHint[] hint;
	public int nf;
	public long nr, nrh;
	public boolean[][] o2m;
	public int[] o2o;
	public SaxExcelAnalysis saxExcelAnalysis;
	public UnifiedReader excelReader;

	private ArrayList<String> headerText = new ArrayList<String>();
	private CircularArrayQueue buffer;
	private ColumnType[] colTypes;
	private int columnOffset = 0;
	private HashMap<Integer, Integer> badRows = new HashMap<Integer, Integer>();

	public TableFormatScanner(UnifiedReader excelReader) {
		this.excelReader = excelReader;
		// Without a reader the scanner keeps an analysis of its own.
		saxExcelAnalysis = (excelReader != null) ? excelReader.getSaxExcelAnalysis() : new SaxExcelAnalysis(true, false);
		// Parses the empty header so that hint is never null; it then holds only hint[0].
		setHeaderText(headerText);
	}

	/**
	 * Reads every row of the reader: header, report width, column values, one-to-many matrix, bad rows.
	 */
	public void loadExcel(UnifiedReader reader) throws Exception {
		excelReader = reader;
		saxExcelAnalysis = reader.getSaxExcelAnalysis();
		SaxExcelStatistics statistics = new SaxExcelStatistics();
		// One slot more than BUFFER_ROWS; the head loop stops once the queue is full.
		buffer = new CircularArrayQueue(BUFFER_ROWS + 1);
		if (reader.getColumnType() != null) {
			saxExcelAnalysis.setDBColumnType(reader.getColumnType());
		}

		ReaderRow row = reader.getNextRow();
		// The row read when the buffer filled stays in row and is handled by the second loop, so
		// it is not lost.
		while (row != null && !buffer.full()) {
			statistics.addRowStatistics(row);
			buffer.add(row);
			row = reader.getNextRow();
		}
		saxExcelAnalysis.analyzeHead(buffer, statistics);
		ReaderRow header = saxExcelAnalysis.getHeaderRow();
		if (header == null) {
			throw new Exception("No header row found in " + reader.getTableName());
		}
		long dataRows = 0;
		ReaderRow r = buffer.peekStart();
		while (r != null) {
			if (r.getRowNum() > header.getRowNum()) {
				dataRows++;
			}
			r = buffer.peekNext();
		}
		// In fast analysis no row after the head is read, and dataRows counts only buffered rows
		// below the header.
		boolean headOnly = saxExcelAnalysis.isFastAnalysis();
		while (row != null && !headOnly) {
			statistics.addRowStatistics(row);
			// The oldest row is dropped so that the buffer ends up holding the last rows, which
			// analyzeTail reads.
			if (buffer.full()) {
				buffer.get();
			}
			buffer.add(row);
			dataRows++;
			// dataRows counts every row, but only rows accepted by prepareRow are processed.
			if (saxExcelAnalysis.prepareRow(row, true)) {
				saxExcelAnalysis.processRow(row);
			}
			row = reader.getNextRow();
		}
		ReaderRow last = buffer.peekEnd();
		ArrayList<UnstructCellRangeAddress> merged = reader.getMergedRegions();
		// Passes 0 when the buffer is empty; the row number is cast to int.
		saxExcelAnalysis.analyzeTail(buffer, statistics, merged, last == null ? 0 : (int) last.getRowNum());
		saxExcelAnalysis.removeBlanksIfRecurring();

		// rows after the last valid row are not data
		r = buffer.peekStart();
		// Only rows still in the buffer are checked against the last valid row.
		while (r != null) {
			if (r.getRowNum() > saxExcelAnalysis.getLastValidRowNumber()) {
				dataRows--;
			}
			r = buffer.peekNext();
		}
		nf = saxExcelAnalysis.getReportWidth();
		// nr counts data rows plus one: 100 data rows with 2 bad rows give 99, and the log prints
		// 98.
		nr = dataRows - saxExcelAnalysis.getBadRowCount() + 1;
		nrh = header.getRowNum();
		// A first valid column of 3 gives offset 2, so column c reads cell c + 2.
		columnOffset = saxExcelAnalysis.getFirstValidColumn() - 1;
		o2m = saxExcelAnalysis.o2m;
		// With no o2o from the analysis, all columns get 0.
		o2o = (saxExcelAnalysis.o2o != null) ? saxExcelAnalysis.o2o : new int[nf + 1];

		ArrayList<String> text = new ArrayList<String>();
		// Element 0 is the placeholder that HeaderHint.parse skips.
		text.add("");
		for (int c = 1; c <= nf; c++) {
			ReaderCell cell = header.getCell(c + columnOffset);
			text.add(cell == null ? "" : cell.toString().trim());
		}
		setHeaderText(text);
		saxExcelAnalysis.setAllHeaderText(text);
		saxExcelAnalysis.findSemanticTypesInCda(reader.getTableName());
		LOG.debug("scanned " + reader.getTableName() + ": " + nf + " columns, " + (nr - 1) + " rows");
	}

	/** reads only the header row of the reader; true when each column header carries a hard hint */
	public boolean loadHeaderRowAreAllHardHints() {
		ReaderRow header = (excelReader == null) ? null : excelReader.getHeaderRow();
		if (header == null || header.cells == null) {
			return false;
		}
		ArrayList<String> text = new ArrayList<String>();
		text.add("");
		for (int c = 1; c < header.cells.length; c++) {
			ReaderCell cell = header.getCell(c);
			text.add(cell == null ? "" : cell.toString().trim());
		}
		// nf is taken from the header's cell count, since this path never runs the analysis.
		nf = text.size() - 1;
		setHeaderText(text);
		return areAllHardHints(nf);
	}

	public ColumnType[] setAndRetrieveColumnsType() {
		// Recomputed whenever nf has changed since the last call.
		if (colTypes == null || colTypes.length != nf + 1) {
			if (buffer != null) {
				colTypes = saxExcelAnalysis.setAndRetrieveColumnsType(buffer);
			} else {
				colTypes = new ColumnType[nf + 1];
				for (int c = 1; c <= nf; c++) {
					colTypes[c] = ColumnType.UNKNOWN;
				}
			}
		}
		return colTypes;
	}

	public ColumnType[] getColTypes() {
		return colTypes;
	}

	public ColumnType getColType(int colId) {
		if (colTypes == null || colId <= 0 || colId >= colTypes.length || colTypes[colId] == null) {
			return ColumnType.UNKNOWN;
		}
		return colTypes[colId];
	}

	public long getNulCount(int colId) {
		long[] cnt = (saxExcelAnalysis == null) ? null : saxExcelAnalysis.nulCount;
		return (cnt == null || colId <= 0 || colId >= cnt.length) ? 0 : cnt[colId];
	}

	public int getColumns() {
		return nf;
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	public void setColumnOffset(int columnOffset) {
		this.columnOffset = columnOffset;
	}

	public ArrayList<String> getHeaderText() {
		return headerText;
	}

	public String getHeaderText(int colId) {
		return (colId >= 0 && colId < headerText.size()) ? headerText.get(colId) : "";
	}

	/** sets the header (element 0 is not a column; a list of nf names gets it added) and reads its hints */
	public void setHeaderText(ArrayList<String> headerText) {
		// Modifies the caller's list: with nf 3, ["a","b","c"] becomes ["","a","b","c"]; an empty
		// list gets only "".
		if (headerText.size() == nf && nf > 0) {
			headerText.add(0, "");
		}
		if (headerText.isEmpty()) {
			headerText.add("");
		}
		// Recurring flags survive re-parsing and are ORed with flags from the new bracket text.
		boolean[] recurring = new boolean[headerText.size()];
		for (int c = 1; hint != null && c < hint.length && c < recurring.length; c++) {
			recurring[c] = hint[0].isRecurring(c);
		}
		this.headerText = headerText;
		hint = HeaderHint.parse(headerText);
		for (int c = 1; c < recurring.length; c++) {
			hint[0].setRecurring(c, recurring[c] || hint[0].isRecurring(c));
		}
	}

	public boolean areAllHardHints(int nf) {
		// nf must lie inside the parsed hints, or the answer is false.
		return nf > 0 && nf < hint.length && hint[0].areAllHardHints();
	}

	// columns under a merged region that spans rows repeat their value down the rows
	public void setMergedRegionsColumns() {
		ArrayList<UnstructCellRangeAddress> merged = (saxExcelAnalysis == null) ? null : saxExcelAnalysis.getMergeRegions();
		if (merged == null) {
			return;
		}
		for (UnstructCellRangeAddress m : merged) {
			// Maps the sheet column to a scanner column; only regions over more than one row mark
			// their first column.
			int cId = m.getFirstColumn() - columnOffset;
			if (m.getLastRow() > m.getFirstRow() && cId > 0 && cId <= nf) {
				setRecurring(cId, true);
			}
		}
	}

	public void setRecurring(int colId, boolean recurring) {
		hint[0].setRecurring(colId, recurring);
		// Mirrored into the analysis array only when the index fits.
		if (saxExcelAnalysis != null && saxExcelAnalysis.recurring != null && colId < saxExcelAnalysis.recurring.length) {
			saxExcelAnalysis.recurring[colId] = recurring;
		}
	}

	public boolean getRecurring(int colId) {
		// A column is recurring if either the analysis or the hint says so.
		if (saxExcelAnalysis != null && saxExcelAnalysis.recurring != null && colId > 0 && colId < saxExcelAnalysis.recurring.length
				&& saxExcelAnalysis.recurring[colId]) {
			return true;
		}
		return hint[0].isRecurring(colId);
	}

	public void setDateFormatString(String dateFormatString) {
		saxExcelAnalysis.setDateFormatString(dateFormatString);
	}

	public void setDateColumnId(int dateColumnId) {
		saxExcelAnalysis.setDateColumnId(dateColumnId);
	}

	public void setFastAnalysis(boolean fastAnalysis) {
		saxExcelAnalysis.setProcessHeadOnly(fastAnalysis);
	}

	/** the bad (merged) rows as "row:column;row:column" */
	public String getBadRowListString() {
		// Uses the analysis map when it has one, else the map parsed here; the pair order follows
		// the HashMap.
		HashMap<Integer, Integer> rows = (saxExcelAnalysis.getBadRows() != null) ? saxExcelAnalysis.getBadRows() : badRows;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Integer> e : rows.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.toString();
	}

	public void setBadRowListFromString(String badRowList) {
		badRows = new HashMap<Integer, Integer>();
		if (badRowList != null) {
			for (String pair : badRowList.split(";")) {
				int colon = pair.indexOf(':');
				// Pairs with no colon, or a colon in first position, are skipped; non-numeric
				// parts throw NumberFormatException.
				if (colon > 0) {
					badRows.put(Integer.valueOf(pair.substring(0, colon).trim()), Integer.valueOf(pair.substring(colon + 1).trim()));
				}
			}
		}
		if (saxExcelAnalysis.getBadRows() != null) {
			saxExcelAnalysis.getBadRows().putAll(badRows);
		}
	}
}
