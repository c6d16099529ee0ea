/*
 * Contract for a source reader that walks a workbook, CSV file or database source sheet by sheet
 * and row by row. Alongside rows it exposes sheet names and hidden flags, merged regions, per-row
 * cell statistics, header and row counts, and for database sources the connection, table, column
 * names and types. Callers pull rows with getNextRow, can look ahead with peekNextRow, move on
 * with getNextSheet and end with finish.
 */
package oracle.schema.analysis.readers;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.core.SaxExcelStatistics;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public interface ReaderInterface {



    public String getPath();
    public ReaderType getReaderType();

    public int getNumMergedRegions(); // Returns number of merged regions in a sheet

    public String getSheetName(); // Returns sheet name, sheet at current index

    public String getSpecificSheet();

    public void setSpecificSheet(String sheet);

    public ReaderRow getNextRow();


    public ArrayList<UnstructCellRangeAddress> getMergedRegions();

    public void setDebug(boolean status);


    public boolean getNextSheet();

    public long getNumberOfRowsInCurrentSheet();

    public long getLastRowNumber();

    /*
     * set file metadata only, no other information
     */
    public void setReadMetadataOnly(boolean status);

    public int[] getRowCellCountStatistics();




    /**
     * Declared to throw Exception, so every caller must catch or declare it.
     */
    public void finish() throws Exception;

    public long[] getRowCellFirstStatistics();

    public long[] getRowCellLastStatistics();

    public String getSheetRange();

    public ArrayList<String>getSheetNames();

    public ArrayList<Boolean>getSheetHiddenStatuses();

    public ReaderRow peekNextRow();

    int[] getStyleStatistics();

	SaxExcelStatistics getStatistics();

    public SaxExcelAnalysis getSaxExcelAnalysis();

    ReaderRow getHeaderRow();

    public long getLastValidRowNumber();

    public int[] getWidthMergeCount();

    public boolean getAvoidAmbiguousDates();

    public void setAvoidAmbiguousDates(boolean test);

    public long getRowCount();

    public Connection getConnection();


    /**
     * Takes a column name, not an index.
     */
    public long getRealUniqCount(String colName);


    public String[] getColumnType();

    public String getTableName();
    public String getCleanQuery();

    public String[] getAllColumnName();

}
