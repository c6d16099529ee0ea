/*
 * Collects per-row histograms while rows are read one by one: how many rows report each count from
 * getNumberOfHeaderFields and getNumberOfFields, how often each first and last cell index occurs,
 * and the first and last row number seen for each header count. The arrays grow together by
 * doubling whenever an index would fall outside them, and the getters return them as they stand.
 */
package oracle.schema.analysis.core;

import java.util.Arrays;

import oracle.schema.analysis.readers.ReaderRow;

public class SaxExcelStatistics {

    private int[] rowCellActualCountStatistics = null;
    private int[] rowCellCountStatistics = null;
    private long[] rowCellFirstStatistics = null;
    private long[] rowCellLastStatistics = null;
    private int[] rowFirstCellStatistics = null;
    private int[] rowLastCellStatistics = null;
    private int[] styleStatistics = null;
    private int styleSize = 0;

    private long rowCount = 0;

    private int countRows = 0;

    public int getCountRows() {
        return countRows;
    }

    public SaxExcelStatistics() {
        super();
        reSizeStatisticArrays();
        styleStatistics = new int[8];
        // A first allocation ignores the fill value and holds zeros, so -1 is written here to mark
        // every count as not yet seen.
        Arrays.fill(rowCellFirstStatistics, -1);
    }


    public SaxExcelStatistics(int rows) {
        this();
        countRows = rows;
    }

    /**
     * Doubles the length, copies the old values and fills only the new tail with fill; a null or
     * empty array becomes eight zeros instead. Example: length 8 becomes 16, with indexes 8 to 15
     * set to fill.
     */
    private int[] reSizeIntArray(int[] arr, int fill) {
        int i = 0;
        int[] tmp = null;
        if (arr == null || arr.length == 0) {
            tmp = new int[8];
        } else {
            tmp = new int[arr.length * 2];
            for (int t : arr) {
                tmp[i++] = t;
            }
            while (i < tmp.length) {
                tmp[i++] = fill;
            }
        }
        return tmp;
    }

    private long[] reSizeIntArray(long[] arr, int fill) {
        int i = 0;
        long[] tmp = null;
        if (arr == null || arr.length == 0) {
            tmp = new long[8];
        } else {
            tmp = new long[arr.length * 2];
            for (long t : arr) {
                tmp[i++] = t;
            }
            while (i < tmp.length) {
                tmp[i++] = fill;
            }
        }
        return tmp;
    }

    public int[] getRowFirstCellStatistics() {
        return rowFirstCellStatistics;
    }

    public int[] getRowLastCellStatistics() {
        return rowLastCellStatistics;
    }

    /**
     * Resizing every array at once keeps their lengths equal, which the single length check in
     * addRowStatistics relies on.
     */
    private void reSizeStatisticArrays() {
        rowCellActualCountStatistics = reSizeIntArray(rowCellActualCountStatistics, 0);
        rowCellCountStatistics = reSizeIntArray(rowCellCountStatistics, 0);
        rowCellFirstStatistics = reSizeIntArray(rowCellFirstStatistics, -1);
        rowCellLastStatistics = reSizeIntArray(rowCellLastStatistics, 0);
        rowFirstCellStatistics = reSizeIntArray(rowFirstCellStatistics, 0);
        rowLastCellStatistics = reSizeIntArray(rowLastCellStatistics, 0);
    }

    public void addRowStatistics(ReaderRow row) {
        int cellCount = row.getNumberOfHeaderFields();
        int cellActualCount = row.getNumberOfFields();
        int firstCellIndex = row.getFirstCellNum();
        int lastCellIndex = row.getLastCellNum();
        long currentRow = row.getRowNum();
        addRowStatistics(cellCount, cellActualCount, firstCellIndex, lastCellIndex, currentRow);
    }
    private void addRowStatistics(int cellCount, int cellActualCount, int firstCellIndex, int lastCellIndex, long currentRow) {
        // Example: a cellCount of 20 with arrays of length 8 grows them to 16, then 32, before
        // counting.
        while (cellCount >= rowCellCountStatistics.length || lastCellIndex >= rowCellCountStatistics.length) {
            reSizeStatisticArrays();
        }
        rowCellActualCountStatistics[cellActualCount]++;
        rowCellCountStatistics[cellCount]++;
        // Entries stay -1 until set, so only the first row with this count is stored, while the
        // last-row entry is overwritten each time.
        if (rowCellFirstStatistics[cellCount] < 0) {
            rowCellFirstStatistics[cellCount] = currentRow;
        }
        rowCellLastStatistics[cellCount] = currentRow;
        // rowCount keeps the highest row number passed in.
        if (rowCount < currentRow) {
            rowCount = currentRow;
        }
        // A negative first cell index is not counted.
        if (firstCellIndex >= 0) {
            rowFirstCellStatistics[firstCellIndex]++;
        }
        rowLastCellStatistics[lastCellIndex]++;
    }

    public int[] getStyleStatistics() {
        return styleStatistics;
    }

    /**
     * Getters return the live arrays; a later resize replaces them, so an array returned earlier
     * stops receiving updates. Tail entries never counted are 0, or -1 in the first-row array.
     */
    public int[] getRowCellCountStatistics() {
        return rowCellCountStatistics;
    }

    public int[] getRowCellActualCountStatistics() {
        return rowCellActualCountStatistics;
    }

    public long[] getRowCellFirstStatistics() {
        return rowCellFirstStatistics;
    }

    public long[] getRowCellLastStatistics() {
        return rowCellLastStatistics;
    }

}
