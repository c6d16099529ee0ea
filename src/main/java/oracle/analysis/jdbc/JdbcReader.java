/*
 * Presents one table, or a query over one table, fetched over JDBC, as a reader with a single
 * sheet. The constructor reads the column metadata, the table's row count and each column's
 * distinct count, so all of them are ready before any row is read. peekNextRow and getNextRow
 * share a buffer that holds one row. The first read opens the statement and yields a header row of
 * column names; later reads turn result rows into cells and feed them to the statistics. Column
 * arrays keep a placeholder at index 0, so column and cell ids start at 1, and finish closes the
 * statement.
 */
package oracle.analysis.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.core.SaxExcelStatistics;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * Reads a table (or a query over one table) through JDBC as the analysis reads a sheet: the header row (the column
 * names) first, then the data rows, at most sampleSize of them. Only columns of the types the analysis can count
 * (hashCDTypes) are read. The column names, types, nullability, the row count and the distinct count of each column
 * are known as soon as the reader is made.
 */
public class JdbcReader implements ReaderInterface {

	/** database types whose values can be counted and compared (distinct counts, bloom filters) */
	public static final Set<String> hashCDTypes = new HashSet<>(Arrays.asList("NUMBER", "VARCHAR", "VARCHAR2", "NCHAR",
			"NVARCHAR2", "CHAR", "DATE", "TIMESTAMP", "INT", "FLOAT", "DECIMAL", "BINARY_DOUBLE", "BINARY_FLOAT", "LONG"));

	private final String query;
	private final Connection conn;
	private final PLSQLAVPackage pLSQLResults;
	private final String tableName;
	private final SaxExcelAnalysis saxExcelAnalysis = new SaxExcelAnalysis(true, true);
	private final SaxExcelStatistics statistics = new SaxExcelStatistics();
	private Schema schema;
	private String[] allColumnName;
	private String[] columnName;
	private String[] columnType;
	private boolean[] columnNullAble;
	/**
	 * Filled by the constructor from the distinct-count query over the kept column names; open
	 * passes it on to fillClassValues.
	 */
	private long[] columnStatisticsCD;
	private String cleanQuery;
	private long rowCount;
	/**
	 * Read once from the global settings when the reader is made; it caps both the statement's row
	 * fetch and the row numbers readRow will return.
	 */
	private int sampleSize = GlobalEnv.getInteger("sampleSize");

	private Statement stmt;
	private ResultSet rs;
	/**
	 * 0 until the first read. The header row sets it to 1 and each data row adds one, so after k
	 * data rows it is k + 1.
	 */
	private long rowNum = 0;
	/**
	 * A row read ahead by peekNextRow and not yet taken; null means the next call must read a new
	 * one.
	 */
	private ReaderRow peeked;
	private boolean avoidAmbiguousDates;

	public JdbcReader(String query, Connection conn, PLSQLAVPackage pLSQLResults) throws SQLException {
		this.query = query;
		this.conn = conn;
		this.pLSQLResults = pLSQLResults;
		// Taken from the query text before the metadata is read, because the row count and
		// distinct counts below query that table by name.
		this.tableName = tableOf(query);
		readColumns();
		// The distinct counts need both the row count and the kept column names, so these two
		// calls run after readColumns.
		rowCount = SQLOperations.getRowCount(conn, tableName);
		columnStatisticsCD = SQLOperations.getTableColumnDistinctCounts(conn, tableName, columnName, rowCount);
	}

	/** the table after the query's FROM: SCHEMA.TABLE or TABLE */
	static String tableOf(String query) {
		// Splits on whitespace and takes the word after the first FROM in any case: "select a from
		// HR.EMP where x=1" gives HR.EMP. FROM must stand alone as a word. With no such word
		// followed by another, the whole query comes back.
		String[] words = query.trim().split("\\s+");
		for (int i = 0; i < words.length - 1; i++) {
			if (words[i].equalsIgnoreCase("from")) {
				return words[i + 1];
			}
		}
		return query;
	}

	private void readColumns() throws SQLException {
		long st = System.nanoTime();
		// Wrapping the query with where 1=0 yields the result's metadata without fetching any row.
		try (Statement s = conn.createStatement(); ResultSet meta = s.executeQuery("select * from (" + query + ") where 1=0")) {
			ResultSetMetaData md = meta.getMetaData();
			int n = md.getColumnCount();
			// Each list starts with a placeholder, so kept column k sits at index k, matching its
			// 1-based position in the clean query.
			List<String> names = new ArrayList<>(List.of(""));
			List<String> types = new ArrayList<>(List.of(""));
			List<Boolean> nullAbles = new ArrayList<>(List.of(false));
			// Holds every column at its JDBC position, including skipped types; index 0 stays
			// null.
			allColumnName = new String[n + 1];
			for (int i = 1; i <= n; i++) {
				allColumnName[i] = SQLOperations.addDoubleQuoteForOracle(md.getColumnName(i));
				if (hashCDTypes.contains(md.getColumnTypeName(i))) {
					names.add(allColumnName[i]);
					types.add(md.getColumnTypeName(i));
					// A column whose nullability the driver reports as unknown is counted as
					// nullable here.
					nullAbles.add(md.isNullable(i) != ResultSetMetaData.columnNoNulls);
				} else {
					AnalysisLogger.log("Skip " + md.getColumnName(i) + " - " + md.getColumnTypeName(i));
				}
			}
			columnName = names.toArray(new String[0]);
			columnType = types.toArray(new String[0]);
			columnNullAble = new boolean[nullAbles.size()];
			// Starts at 1, because index 0 is the placeholder and stays false.
			for (int i = 1; i < columnNullAble.length; i++) {
				columnNullAble[i] = nullAbles.get(i);
			}
		}
		// Selects only the kept columns, in the same order, so result column cId of the clean
		// query lines up with columnName[cId].
		cleanQuery = "select " + String.join(",", Arrays.asList(columnName).subList(1, columnName.length)) + " from (" + query + ")";
		AnalysisLogger.log("JdbcReader: " + cleanQuery + " (" + (System.nanoTime() - st) / 1000000L + " ms metadata)");
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public int getColCount() {
		// The placeholder at index 0 is not counted.
		return columnName.length - 1;
	}

	public String getQuery() {
		return query;
	}

	/** the column names, from index 1 */
	public String[] getColumnName() {
		return columnName;
	}

	/** the database type names of the columns, from index 1 */
	public String[] getColumnType() {
		return columnType;
	}

	public boolean[] getColumnNullAble() {
		return columnNullAble;
	}

	/** distinct count of each column (from index 1), the row count last */
	public long[] getColumnStatisticsCD() {
		return columnStatisticsCD;
	}

	public String getTableName() {
		return tableName;
	}

	public String getCleanQuery() {
		return cleanQuery;
	}

	public String[] getAllColumnName() {
		return allColumnName;
	}

	public long getRowCount() {
		return rowCount;
	}

	public long getRealUniqCount(String colName) {
		// The name is compared after the same quoting readColumns applied. cId > 0 rules out the
		// placeholder, and a name that is not found also gives -1.
		int cId = Arrays.asList(columnName).indexOf(SQLOperations.addDoubleQuoteForOracle(colName));
		return cId > 0 ? columnStatisticsCD[cId] : -1;
	}

	public Connection getConnection() {
		return conn;
	}

	public ReaderType getReaderType() {
		return ReaderType.READER_JDBC;
	}

	/** the header row first, then the rows of the clean query */
	public ReaderRow getNextRow() {
		// Reads ahead through peekNextRow and then clears the buffer, so a peek followed by a get
		// returns the same row only once.
		ReaderRow row = peekNextRow();
		peeked = null;
		return row;
	}

	public ReaderRow peekNextRow() {
		if (peeked == null) {
			peeked = readRow();
		}
		return peeked;
	}

	private ReaderRow readRow() {
		try {
			// The first read opens the result set and returns the header row; it consumes no
			// result row.
			if (rowNum == 0) {
				open();
				return getHeaderRow();
			}
			// Rows end when open failed (rs is null), when rowNum is past sampleSize, or when the
			// result set runs out. With sampleSize 100, rowNum is 101 after 100 data rows, so the
			// next call returns null.
			if (rs == null || rowNum > sampleSize || !rs.next()) {
				return null;
			}
			ArrayList<ReaderCell> cells = new ArrayList<>();
			for (int cId = 1; cId < columnName.length; cId++) {
				// rs.getString(cId) reads the result column that matches columnName[cId]; cells of
				// DATE columns are flagged.
				cells.add(new ReaderCell(rs.getString(cId), cId, "DATE".equals(columnType[cId])));
			}
			// Data rows are numbered from 2, after the header row's 1.
			ReaderRow row = new ReaderRow(cells, ++rowNum);
			statistics.addRowStatistics(row);
			return row;
		} catch (SQLException e) {
			// A database error is logged and ends the rows with null instead of being thrown.
			AnalysisLogger.logError("JdbcReader " + cleanQuery + ": " + e.getMessage());
			return null;
		}
	}

	private void open() throws SQLException {
		long st = System.nanoTime();
		// Set first, so if the statement fails to open, later reads see rowNum 1 and a null rs and
		// end, instead of trying to open again.
		rowNum = 1;
		// Runs only when the global switch is on and a results holder was given; its failures are
		// logged and the read goes on. Because it runs at the first read, a schema passed to
		// setSchema after construction is the one used.
		if (GlobalEnv.usePLSQL4O2M && pLSQLResults != null) {
			try {
				ArrayList<String[]> res = pLSQLResults.calculateRelationships(conn, tableName, pLSQLResults.getProjectName(), schema);
				pLSQLResults.fillClassValues(res, columnName, columnStatisticsCD);
			} catch (Exception e) {
				AnalysisLogger.logError("JdbcReader relationships of " + tableName + ": " + e.getMessage());
			}
		}
		stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// Caps the fetch at sampleSize on the database side as well.
		stmt.setMaxRows(sampleSize);
		rs = stmt.executeQuery(cleanQuery);
		AnalysisLogger.log("JdbcReader: query of " + tableName + " " + (System.nanoTime() - st) / 1000000L + " ms");
	}

	public ReaderRow getHeaderRow() {
		ArrayList<ReaderCell> cells = new ArrayList<>();
		for (int cId = 1; cId < columnName.length; cId++) {
			cells.add(new ReaderCell(ReaderCell.ERCellType.STRING, columnName[cId], cId, false));
		}
		// The header is row 1, and its cells are plain strings holding the quoted column names.
		return new ReaderRow(cells, 1);
	}

	public void finish() throws Exception {
		if (stmt != null) {
			stmt.close();
		}
		// With rs cleared, any later readRow returns null.
		stmt = null;
		rs = null;
	}

	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return saxExcelAnalysis;
	}

	public SaxExcelStatistics getStatistics() {
		return statistics;
	}

	public String getPath() {
		return query;
	}

	public String getSheetName() {
		return tableName;
	}

	public String getSpecificSheet() {
		return tableName;
	}

	public void setSpecificSheet(String sheet) {
	}

	public int getNumMergedRegions() {
		return 0;
	}

	public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return new ArrayList<>();
	}

	public void setDebug(boolean status) {
	}

	public boolean getNextSheet() {
		return false;
	}

	public long getNumberOfRowsInCurrentSheet() {
		// The sampled data rows plus the header row: 5000 rows with sampleSize 1000 gives 1001.
		return Math.min(rowCount, sampleSize) + 1;
	}

	public long getLastRowNumber() {
		return rowNum;
	}

	public long getLastValidRowNumber() {
		return rowNum;
	}

	public void setReadMetadataOnly(boolean status) {
	}

	public int[] getRowCellCountStatistics() {
		return null;
	}

	public long[] getRowCellFirstStatistics() {
		return null;
	}

	public long[] getRowCellLastStatistics() {
		return null;
	}

	public String getSheetRange() {
		return null;
	}

	public ArrayList<String> getSheetNames() {
		return new ArrayList<>(List.of(tableName));
	}

	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return new ArrayList<>(List.of(false));
	}

	public int[] getStyleStatistics() {
		return null;
	}

	public int[] getWidthMergeCount() {
		return null;
	}

	public boolean getAvoidAmbiguousDates() {
		return avoidAmbiguousDates;
	}

	public void setAvoidAmbiguousDates(boolean test) {
		avoidAmbiguousDates = test;
	}
}
