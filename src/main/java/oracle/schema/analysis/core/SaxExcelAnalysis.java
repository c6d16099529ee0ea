package oracle.schema.analysis.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;
import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistributionDateTime;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.ArrayOperations;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.ExcelTypesParsing;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.NumberParser;
import oracle.schema.analysis.util.TimeOps;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public class SaxExcelAnalysis {
  private static AnalysisLogger LOG = AnalysisLogger.createLogger(SaxExcelAnalysis.class);
  /**
   * 1048575 is 2^20 - 1; it is the upper row bound until analyzeTail or getMergedRegionsReport
   * lowers it.
   */
  private long firstValidRowNum = 0, lastValidRowNumber = 1048575L;
  private int reportWidth = 0, lastValidColumn = 0, firstValidColumn = 0;
  private ReaderRow headerRow = null, firstDataRow = null;
  /**
   * Number of partner ordinals stored in the ColumnAnalysis tables; compared against
   * MAX_COMBINATIONS to decide when to drop tables or stop storing.
   */
  private int countCombinations;
  /**
   * skipCombination[i][j] true means processRow no longer stores or checks the forward pair (i,
   * j); the transposed matrix does the same for the reverse check.
   */
  private boolean[][] skipCombination;
  /**
   * colText holds the current row's value per column index and keeps the previous row's value
   * wherever a blank cell of a recurring column is read; headerText holds the header cells
   * 0..reportWidth.
   */
  private ArrayList<String> colText = new ArrayList<String>(), headerText = new ArrayList<String>();
  private long currentRowNum;
  /**
   * Static and rebuilt by every constructor; only the keys are looked up, as upper-cased cell text
   * starting with '#', and the stored 0 values are never read.
   */
  private static HashMap<String, Integer> errorMessage;
  private ColumnType[] columnType;
  private int reportFirstColumn;
  private HashMap<Integer, Integer> badRows;
  private ArrayList<UnstructCellRangeAddress> mergedRegions;
  /**
   * Per column, maps each distinct value text (blank as "") to its ordinal number, handed out from
   * 1 upwards by getOrdinalNumber.
   */
  private HashMap<String, Integer>[] columnsValues;
  /**
   * Occurrences per [column][ordinal]; each row starts with length 2 and is doubled by arrayResize
   * as ordinals grow.
   */
  private int[][] columnsValuesCounts;
  /**
   * Last ordinal handed out per column, so it also equals the number of distinct values seen in
   * that column.
   */
  private int[] ordinalNumbers;
  private boolean analyzeWhileReading;
  /**
   * Row-number watermarks: highest row classified by prepareRow, highest row whose values were
   * counted, and the start point for processRow.
   */
  private long lastRowNumPrepared, lastRowNumCollected, lastRowNumProcessed;
  private boolean requiresAnotherPass;
  private String reportSizeWarning;
  /**
   * Per-row count of merges that are multi-row or single-column, indexed by rowNum -
   * mergedCellsInRowStartRow; analyzeTail adds it to a row's field count.
   */
  private int[] mergedCellsInRow;
  private int mergedCellsInRowStartRow;
  /**
   * Optimization stage: 0 before any optimization, raised by activateSkipCombinationsIfNeeded, and
   * any value above 2 stops storing new combinations and lets
   * forceActivateSkipAllCombinationsIfNeeded release the tables.
   */
  private int countCombinationsOptimized = 0;
  private Runtime runtime = Runtime.getRuntime();
  private long lastEntryTime = -1;
  private long skippedRows;
  private int[] widthMergeCount;
  /**
   * 90,000,000 stored combinations; a third of a hundredth of it (300,000) is the lower trigger
   * used when memory is low.
   */
  private final int MAX_COMBINATIONS = 90 * 1000 * 1000;
  private long startTimeMS = 0;
  /**
   * 90 seconds, measured from startTimeMS; prepareRow checks it only when debug is false.
   */
  private long maxAnalysisTimeMS = 90 * 1000;
  private boolean analysisTimeExceeded = false;
  private boolean analysisAborted = false;
  /**
   * Free-heap thresholds in MB: below 100 optimization triggers, and 110 is the level memory must
   * exceed after a collection for the stage not to advance.
   */
  private final long minimalMemoryTripMB = 100;
  private final long minimalMemoryAfterGCMB = minimalMemoryTripMB + 10;
  private boolean fastAnalysis = false;
  private boolean[][] skipCombinationTransposed;

  /**
   * Replaces the matrix that mergeO2MTransposedToO2M copies into the lower triangle of o2m.
   */
  public void setO2mTransposed(boolean[][] o2mTransposed) {
    this.o2mTransposed = o2mTransposed;
  }

  /**
   * o2mTransposed[i][j] with j > i is true once one value of column j was seen with two different
   * values of column i.
   */
  private boolean[][] o2mTransposed;
  private boolean oracleDB;

  public boolean isFastAnalysis() {
    return fastAnalysis;
  }

  public void setProcessHeadOnly(boolean fastAnalysis) {
    this.fastAnalysis = fastAnalysis;
  }

  public boolean isAnalysisAborted() {
    return analysisAborted;
  }

  /**
   * Setting the stage to 3 makes processRow stop storing, activateSkipCombinationsIfNeeded return
   * at once, and lets forceActivateSkipAllCombinationsIfNeeded free the pair tables.
   */
  public void setAnalysisAborted(boolean analysisAborted) {
    this.analysisAborted = analysisAborted;
    // block any further analysis
    countCombinationsOptimized = 3;
  }

  public int[] getWidthMergeCount() {
    return widthMergeCount;
  }

  /**
   * o2m[a][b] true means some value of column a appeared with more than one value of column b;
   * processRow fills a < b and mergeO2MTransposedToO2M fills a > b.
   */
  public boolean[][] o2m;
  public int[] o2o;
  /**
   * column[i].col[j][ordinal of an i value] holds the ordinal of the j value first seen with it, 0
   * meaning none yet; entries are null under PL/SQL mode or after a pair is dropped.
   */
  public ColumnAnalysis[] column;

  /**
   * Per-column counters indexed by column id from 1, sized reportWidth + 1 by allocateArrays;
   * index 0 is not used by the type logic.
   */
  public boolean[] emptyCells;
  public long[] nulCount, intCount, floatCount, dateCount, hashCount, booleanCount;
  public double[] totalColumnSum;
  public long[] totalColumnCount;
  public boolean[] errCol;
  public long[] errCount;
  /**
   * recurring[c] marks a column under vertical merges: its blank cells count in recurringCount
   * instead of nulCount and leave the previous row's value in colText.
   */
  public boolean[] recurring;
  public int[] recurringCount;
  public String dateFormatString;
  public int dateColumnId;
  private ColumnDataAttribute[] cda;
  /**
   * Set by analyzeHead and analyzeTail when they finish; AtomicBoolean lets other threads poll
   * completion.
   */
  public AtomicBoolean analysisHeadDone = new AtomicBoolean(false);
  public AtomicBoolean analysisTailDone = new AtomicBoolean(false);
  /**
   * prepareRow stops storing value counts once more than 4 slow checks failed and rejects rows
   * from 8 failures on.
   */
  private final long maxPerformanceFailCount = 4;
  private long printTime = 0;
  private long startAnalasysTime = 0;
  private long performanceFailCount = 0;
  private long previousRowNumber = 0;
  /**
   * A 10-second window with fewer than 100 rows per second counts as a slow check.
   */
  private final long minimalRowsPerSecond = 100;
  private int badRowCount = 0;
  private boolean debug = true; // - if true - limit is ignored
  private boolean ignoreEmpty = true;
  private long currentRow;
  /**
   * Set once getMergedRegionsReport records any merge in mergedCellsInRow; analyzeTail reads the
   * per-row counts only then.
   */
  private boolean areMergedCellsInRow;
  /**
   * Bounds of the date column, set by findDateRangeIfNeeded and then handed to TimeOps to adjust.
   */
  private Calendar maxDate;
  private Calendar minDate;
  private ArrayList<String> allHeaderText;
  private String[] dBcolumnType;

  /**
   * Only sets defaults; arrays are sized later by analyzeHead once the header and width are known.
   */
  public SaxExcelAnalysis(boolean analyzeWhileReading, boolean oracleDB) {
    firstValidRowNum = 0;
    lastValidRowNumber = 1048575L;
    reportWidth = 0;
    lastValidColumn = 0;
    firstValidColumn = 0;
    headerRow = null;
    initErrorMessages();
    this.analyzeWhileReading = analyzeWhileReading;
    lastRowNumPrepared = 0;
    lastRowNumProcessed = 0;
    this.oracleDB = oracleDB;
  }

  private void initErrorMessages() {
    errorMessage = new HashMap<String, Integer>();

    errorMessage.put("#MI", 0);
    errorMessage.put("#MISSING", 0);

    errorMessage.put("#N/A", 0);
    errorMessage.put("#DIV/0!", 0);
    errorMessage.put("#NUM!", 0);
    errorMessage.put("#REF!", 0);
    errorMessage.put("#NAME?", 0);
    errorMessage.put("#NULL", 0);
  }

  /**
   * Sizes every counter to nf + 1 so column ids 1..nf index them directly, and zeroes any earlier
   * counts.
   */
  private void allocateArrays(int nf) {
    intCount = new long[nf + 1];
    nulCount = new long[nf + 1];
    floatCount = new long[nf + 1];
    dateCount = new long[nf + 1];
    booleanCount = new long[nf + 1];
    errCount = new long[nf + 1];
    hashCount = new long[nf + 1];
    errCol = new boolean[nf + 1];
    // recurring is kept when already set so the merged-column marks from setMergedRegionsColumns
    // survive a later reallocation.
    if (recurring == null) {
      recurring = new boolean[nf + 1];
    }
    recurringCount = new int[nf + 1];
    emptyCells = new boolean[nf + 1];
    totalColumnCount = new long[nf + 1];
    totalColumnSum = new double[nf + 1];
    // Each call appends nf + 1 empty strings, so colText only grows; set() calls later need
    // indices below its size.
    colText.ensureCapacity(nf + 1);
    for (int i = 0; i < nf + 1; i++) {
      colText.add("");
    }
  }

  /**
   * The four pair matrices are recreated on every call, which clears any earlier o2m results;
   * value maps, counts and ColumnAnalysis tables are built only on the first call, so their size
   * stays that of the first nf.
   */
  private void initColumnAnalysis(int nf) {
    skipCombination = new boolean[nf + 1][nf + 1];
    skipCombinationTransposed = new boolean[nf + 1][nf + 1];
    o2m = new boolean[nf + 1][nf + 1];
    o2mTransposed = new boolean[nf + 1][nf + 1];
    lastRowNumProcessed = 0;
    if (columnsValues == null) {
      columnsValues = new java.util.HashMap[nf + 1];
      columnsValuesCounts = new int[nf + 1][2];
      ordinalNumbers = new int[nf + 1];
      column = new ColumnAnalysis[nf + 1];
      for (int i = 0; i < nf + 1; i++) {
        // Under PL/SQL mode no ColumnAnalysis tables are built, so the pair analysis in processRow
        // must stay off too.
        if (!GlobalEnv.getUsePLSQL()) {
          column[i] = new ColumnAnalysis(nf + 1);
        }
        if (columnsValues[i] == null) {
          columnsValues[i] = new HashMap<String, Integer>();
        }
      }
    }
    // Starts the analysis time budget once, at the first initialization.
    if (startTimeMS == 0) {
      startTimeMS = System.currentTimeMillis();
    }
  }


  /**
   * Takes the width of the most frequent row and scans the buffer for a row at least that wide
   * with more than one cell; that row is the header and the next row must hold more than one field
   * to be the first data row. When the next row fails, it becomes the next header candidate; when
   * no header is found the width is retaken from actual cell counts, for at most two attempts, and
   * a width below 2 leaves headerRow null. With a header, arrays are allocated and
   * analyzeRelationship runs over the buffer before analysisHeadDone is set.
   */
  public void analyzeHead(CircularArrayQueue buffer, SaxExcelStatistics statistics) {
    // set reportWidth
    // get header
    // scroll rows to further data until reportWidth == row.last() - row.first()
    reportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellCountStatistics());
    // Column bounds come from the statistics recorded for rows of that most frequent width.
    lastValidColumn = (int) statistics.getRowCellLastStatistics()[reportWidth];
    firstValidColumn = (int) statistics.getRowCellFirstStatistics()[reportWidth];
    // Determine if valid Headers exist at any valid Row and read higher 2 times
    int count = 0;
    while (headerRow == null && count < 2) {
      ReaderRow row = buffer.peekStart();
      while (row != null) {
        // Width is the span from first to last cell number, so gaps inside a row still count
        // toward it.
        int nf = row.getLastCellNum() - row.getFirstCellNum();
        if (nf < reportWidth || nf <= 1) {
          row = buffer.peekNext();
          continue;
        }
        // headerText holds cells 0..reportWidth of this row, with "" for missing cells.
        headerRow = row;
        headerText.clear();
        for (int i = 0; i <= reportWidth; i++) {
          ReaderCell cell = row.getCell(i);
          String headerName = (cell == null) ? "" : cell.toString();
          headerText.add(headerName);
        }
        // check if next row is data row
        row = buffer.peekNext();
        // firstDataRow is set even when it is rejected below, so it may hold a later candidate or
        // null.
        firstDataRow = row;
        if (row == null || row.getNumberOfFields() <= 1) {
          continue;
        }
        // From here reportWidth is the header's span rather than the statistics index.
        reportWidth = nf;
        firstValidRowNum = row.getRowNum();
        allocateArrays(headerRow.getNumberOfFields());
        initColumnAnalysis(headerRow.getNumberOfFields());
        break;
      }
      // If no valid row found then alter reportWidth and Header
      if (headerRow == null || headerRow.getNumberOfFields() <= 1) {
        // check if it is next most occurring size and read again.
        reportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellActualCountStatistics());
        // even after recheck if width < 2 then set headerRow as null and exit process
        if (reportWidth < 2) {
          // A width below 2 cannot form a table, so no header is kept.
          headerRow = null;
        }
        count++;
      }
    }
    // firstValidRowNum is still 0 when the header was found without a following data row, so the
    // arrays have not been allocated yet.
    if (headerRow != null && headerRow.getNumberOfFields() > 1) {
      if (firstValidRowNum == 0) {
        allocateArrays(headerRow.getNumberOfFields());
        initColumnAnalysis(headerRow.getNumberOfFields());
      }
      // Column ids later map to sheet columns through this first header cell: id = sheet column -
      // reportFirstColumn + 1.
      firstValidColumn = headerRow.getFirstCellNum();
      reportFirstColumn = firstValidColumn;
      analyzeRelationship(buffer);
    }
    analysisHeadDone.set(true);
  }

  /**
   * Moves back from the last buffered row to find the last data row, using the merged-region
   * counts to widen rows whose fields are merged, then merges the o2m halves and sets
   * analysisTailDone.
   */
  public void analyzeTail(CircularArrayQueue buffer, SaxExcelStatistics statistics, ArrayList<UnstructCellRangeAddress> mergedCells, int lastRowNumInFile)
      {
    int maxCount = ArrayOperations.getIndexOfMax(statistics.getRowCellCountStatistics());
    // Most frequent width shifted by the first column, used as a second bar next to reportWidth.
    int majorityWidth = maxCount - reportFirstColumn;
    ReaderRow row = buffer.peekEnd();
    // move pointer from end bottom upwards until row.last() == valid width
    if (row != null) {
      lastValidRowNumber = row.getRowNum();
    }
    // Merged regions passed in here are kept only when none were set before.
    if (mergedRegions == null && mergedCells != null && mergedCells.size() > 0) {
      mergedRegions = mergedCells;
    }

    // A failure while applying merged regions is logged and the tail scan continues without those
    // results.
    if (mergedCells != null && mergedCells.size() > 0) {
      try {
        getMergedRegionsReport(buffer.size(), lastRowNumInFile);
      } catch (Exception e) {
        AnalysisLogger.logError(e.getMessage());
      }
    }

    while (row != null) {
      long rowNum = row.getRowNum();
      int numOfFields = row.getNumberOfFields(); // this does not count merged cells
      // Row offset into mergedCellsInRow, clamped below to the first or last entry when the row
      // lies outside the covered range.
      long idx = rowNum - mergedCellsInRowStartRow;
      int numberOfRealCells = row.getNumberOfRealCells();
      if (((mergedCellsInRow != null) && (areMergedCellsInRow))) {
        if (idx < 0) {
          idx = 0;
        } else if (idx >= mergedCellsInRow.length) {
          idx = mergedCellsInRow.length - 1;
        }
        numOfFields = numOfFields + mergedCellsInRow[(int) idx] ;
      }
      lastValidRowNumber = rowNum;

      // A row is passed over only when it falls short of both widths.
      if ((numOfFields < reportWidth) && (numOfFields < majorityWidth)) {
        row = buffer.peekPrev();
        continue;
      }
      // skip rows with too few real cells; for oracleDB no row stops the scan
      if (((numberOfRealCells * 5) < reportWidth && (numberOfRealCells * 5) < majorityWidth) || oracleDB) {
        // A row is also passed over when fewer than a fifth of the width holds real cells: with
        // width 10, a row with 1 real cell (5 < 10) is skipped, while 2 real cells (10) stop the
        // scan.
        row = buffer.peekPrev();
        continue;
      }
      break;
    }
    // Running off the buffer's start or reaching the header falls back to the last buffered row as
    // the last data row.
    if (row == null || row == headerRow) {
      row = buffer.peekEnd();
      if (row != null) {
        lastValidRowNumber = row.getRowNum();
      }
    }
    mergeO2MTransposedToO2M();
    analysisTailDone.set(true);
  }
  
 
  /**
   * In a recurring column a blank stands for the merged value above it, so "" is removed from the
   * column's distinct values; nothing changes without merged regions.
   */
  public void removeBlanksIfRecurring() {
    if (mergedRegions == null || mergedRegions.size() == 0 || recurring == null) {
      return;
    }
    for (int cId = 1; cId < reportWidth; cId++) {
      if (recurring[cId]) {
        if (columnsValues[cId].containsKey("")) {
         columnsValues[cId].remove("");
        }
      }
    }
  }
  
  /**
   * Replays the buffered rows from the start through prepareRow and processRow, counting only rows
   * after the header, up to lastValidRowNumber and not marked bad.
   */
  private void analyzeRelationship(CircularArrayQueue buffer) {
    ReaderRow row;
    row = buffer.peekStart();
    // Re-initializes the pair matrices for reportWidth, so o2m starts empty here.
    initColumnAnalysis(this.reportWidth);
    while (row != null && !analysisTimeExceeded) {
      long rowNum = row.getRowNum();
      if (rowNum > headerRow.getRowNum() && rowNum <= lastValidRowNumber && !isBadRow(rowNum)) {
        if (prepareRow(row, true)) {
          processRow(row);
        }
      }
      if (analysisAborted) {
        break;
      }
      row = buffer.peekNext();
    }
    mergeO2MTransposedToO2M();
    // When aborted, the pair tables are released if the optimizer has already blocked storing.
    if (analysisAborted) {
      forceActivateSkipAllCombinationsIfNeeded();
    }
  }

  /**
   * Copies the reverse checks into the lower triangle: o2mTransposed[j][i] with j < i becomes
   * o2m[i][j], so o2m alone answers both directions.
   */
  private void mergeO2MTransposedToO2M() {
    for (int i = 1; i <= reportWidth; i++) {
      for (int j = 1; j < i; j++) {
        o2m[i][j] = o2mTransposed[j][i];
      }
    }
  }

  public long getFirstValidRow() {
    return firstValidRowNum;
  }

  public int getReportWidth() {
    return reportWidth;
  }

  public int getFirstValidColumn() {
    return firstValidColumn;
  }

  public ReaderRow getHeaderRow() {
    return headerRow;
  }

  public String getDateFormatString() {
    return dateFormatString;
  }

  public void setDateFormatString(String _dateFormatString) {
    dateFormatString = _dateFormatString;
  }

  public int getDateColumnId() {
    return dateColumnId;
  }

  public void setDateColumnId(int _dateColumnId) {
    dateColumnId = _dateColumnId;
    
  }

  /**
   * Rebuilds every type counter from the distinct values and their counts, instead of per-cell
   * classification; lastValidRowNumber is reset to the last row prepared.
   */
  public void setColumnCountFromColumnValues() {
    allocateArrays(reportWidth);
    lastValidRowNumber = lastRowNumPrepared;
    for (int cId=1;cId<=reportWidth;cId++) {
      // Value maps are indexed by sheet column, so column id cId reads index cId +
      // firstValidColumn - 1.
      HashMap<String, Integer> columnValues = columnsValues[cId+firstValidColumn-1];
      Set<String> keySet = columnValues.keySet();
      // A date format that parses every distinct value counts the whole row span as dates: rows 1
      // to 100 give dateCount 100.
      String dateFormatString = searchForValidDateFormatString(keySet);
      if ((dateFormatString != null) &&  (dateFormatString!="")) {
        dateCount[cId] = (lastValidRowNumber - firstValidRowNum) + 1;
        this.setDateFormatString(dateFormatString);
        this.setDateColumnId(cId);
        continue;
      }
      // Up to two distinct values, all true or false ignoring case, make the whole span boolean.
      if ((keySet.size() < 3) && booleanValues(keySet)) {
        booleanCount[cId] = (lastValidRowNumber - firstValidRowNum) + 1;
        continue;
      }
      // Every distinct value adds its occurrence count to its category: "12" seen 3 times adds 3
      // to intCount, 3 to totalColumnCount and 36 to totalColumnSum.
      for (Map.Entry<String, Integer> entry : columnValues.entrySet()) {
        String v = entry.getKey();
        int ordinalNum = getOrdinalNumber(v, cId+firstValidColumn-1);
        int count = columnsValuesCounts[cId+firstValidColumn-1][ordinalNum];
        switch (valueType(entry.getKey())) {
          case EMPTY:
            nulCount[cId] += count;
            break;
          case OUT_OF_RANGE:
            errCount[cId] += count;
            hashCount[cId] += count;
            break;
          case TEXT:
  
            break;
          case DATE:
          case TIME:
            dateCount[cId] += count;
            break;
          case INTEGER:
            intCount[cId] += count;
            totalColumnSum[cId] += NumberParser.parseDouble(v) * count;
            totalColumnCount[cId] += count;
          break;
          case FLOAT:
            floatCount[cId] += count;
            totalColumnSum[cId] += NumberParser.parseDouble(v) * count;
            totalColumnCount[cId] += count;
            break;
          default:
            break;
        }
        
      }
      
    }
  }

  /**
   * True only for a non-empty set whose every value is "true" or "false" in any case; an empty set
   * gives false.
   */
  private boolean booleanValues(Set<String> keySet) {
    for (String val : keySet) {
    if (!(val.equalsIgnoreCase("true") 
        || val.equalsIgnoreCase("false"))) {
        return false;
    }  
  }
    if (keySet.size() > 0) {
    return true;
    }
    return false;
    }

  /**
   * Classifies a single value text; null, empty and the BI empty markers are EMPTY, spreadsheet
   * error literals are OUT_OF_RANGE.
   */
  private ColumnType valueType(String val) {
    if (val == null || val.isEmpty() || isBIEmpty(val)) {
      return ColumnType.EMPTY;
    }
    if (NumberParser.isNumeric(val)) {
      if (NumberParser.isLong(val)) {
        // do not consider leading 0 as number vale eg. 01234500  
        if (val.startsWith("0") && val.length() > 1) {
          // "01234500" stays TEXT, while "0" itself is INTEGER since its length is 1.
          return ColumnType.TEXT;
        }
        return ColumnType.INTEGER;
      }
      // Numeric but not a long: "12.0" counts as INTEGER, "12.5" as FLOAT.
      if (val.endsWith(".0")) {
        return ColumnType.INTEGER;
      }
      return ColumnType.FLOAT;
    }
    // identify special character as # in the cell that indicate missing otherwise 
    if (val.charAt(0) == '#' && errorMessage.containsKey(val.toUpperCase())) {
      // Only texts starting with '#' that match an errorMessage key after upper-casing, such as
      // "#n/a".
      return  ColumnType.OUT_OF_RANGE;
    }
    return ColumnType.TEXT;
  }

  public void setHeaderRow(ReaderRow headerRow) {
    this.headerRow = headerRow;
  }
  /**
   * Determines the column types from the per-column counts of each data category. If the numeric,
   * empty and error counts cover all valid rows the column is FLOAT (any float) or INTEGER. If the
   * date counts cover all valid rows and a valid date format is found the column is DATE, otherwise
   * TEXT. Boolean columns are detected likewise.
   * 
   * 
   * @return returns array of ColumnType enum indexed by column id*/
  public ColumnType[] setAndRetrieveColumnsType(CircularArrayQueue buffer) {
    // do a for loop for width setting type of column
    columnType = new ColumnType[reportWidth + 1];
    // intCount is null when analyzeHead found no header, so every column is UNKNOWN.
    if (intCount == null) {
      for (int cId = 1; cId <= reportWidth; cId++) {
        columnType[cId] = ColumnType.UNKNOWN;
      }
      return columnType;
    }
    // Values have not been counted while reading, so they are collected from the buffer now.
    if (lastRowNumPrepared < 1) {
      loadColumnValues(buffer);
    }
    if (lastRowNumCollected <= 0) {
      lastRowNumCollected = lastRowNumPrepared;
    }
    // Rows that count toward a full column: with lastRowNumCollected 100, firstValidRowNum 1, 2
    // skipped rows and 3 bad rows this is 94.
    long numberOfValidRows = lastRowNumCollected - firstValidRowNum - skippedRows - badRowCount;
    setColumnCountFromColumnValues();

    for (int i = 1; i <= reportWidth; i++) {
      // A column is numeric when numbers, blanks (recurring counts for recurring columns), errors
      // and error literals cover every valid row; any float makes it FLOAT.
      if ((intCount[i] + floatCount[i] 
          + (recurring[i] ? recurringCount[i] : nulCount[i]) 
          + errCount[i] + hashCount[i] >= numberOfValidRows)) {
        if (floatCount[i] > 0) {
          columnType[i] = ColumnType.FLOAT;
        } else if (intCount[i] > 0) {
          columnType[i] = ColumnType.INTEGER;
        } else if ((errCount[i] + hashCount[i]) >= lastValidRowNumber) {
          columnType[i] = ColumnType.UNKNOWN;
        //no ints no floats: empty cells
        } else columnType[i] = ColumnType.EMPTY;
      } else if ((dateCount[i] 
          + (recurring[i] ? recurringCount[i] : nulCount[i]) 
          + errCount[i] + hashCount[i]) >= numberOfValidRows) {
        // use the already known date format or search the column members for one
        if (this.getDateFormatString() != null && !this.getDateFormatString().equals("")) {
          columnType[i] = ColumnType.DATE;
        } else {
          // No format found yet, so the column's buffered values are searched; none found makes it
          // TEXT.
          String dateFormatString =
              searchForValidDateFormatString(buffer.getColumnSet(i, firstValidRowNum, lastValidRowNumber));
          if (dateFormatString == null || dateFormatString.equals("")) {
            columnType[i] = ColumnType.TEXT;
          } else {
            columnType[i] = ColumnType.DATE;
            this.setDateFormatString(dateFormatString);
            this.setDateColumnId(i);
          }
        }
      } else if ((booleanCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i]) >= numberOfValidRows)  { 
          // Boolean values plus blanks and errors cover every valid row.
          columnType[i] =  ColumnType.BOOLEAN;
        } else {
        // search for dates even if width is short of full numberOfValidRows.
        String tempDateFormatString = searchForValidDateFormatString(
            buffer.getColumnSet(i, firstValidRowNum, lastValidRowNumber));
        // A column short of full coverage is still DATE when all its buffered values parse with
        // one format.
        if (tempDateFormatString != null && tempDateFormatString != "") {
          columnType[i] = ColumnType.DATE;
          this.setDateFormatString(tempDateFormatString);
          this.setDateColumnId(i);
        } else {
          columnType[i] = ColumnType.TEXT;
        }
      }
    }
    return columnType;
  }
  
  /**
   * Counts each value of the width's columns for buffered rows after the header and not bad;
   * advancing lastRowNumCollected keeps a repeated call from counting a row twice.
   */
  private void loadColumnValues(CircularArrayQueue buffer) {
    ReaderRow row = buffer.peekStart();
    int firstCol  =  firstValidColumn; 
    int lastCol = firstValidColumn + reportWidth - 1;
    
    // loadColumnsValues
    while (row != null) {
      long rowNum = row.getRowNum();
      // skip bad rows  - merged cell
      if ((rowNum > headerRow.getRowNum()) && (rowNum > lastRowNumCollected) && !isBadRow(rowNum)) {
        lastRowNumCollected = rowNum;  
      for (int i = firstCol; i <= lastCol; i++) {
        ReaderCell cell = row.getCell(i);
        String val = addToColText(i, cell);
        int ordinalNum = getOrdinalNumber(val, i);
        columnsValuesCounts[i][ordinalNum]++;
      }
      }
      row = buffer.peekNext();
    }
  }

  /**
   * Tries every available locale with the four DateFormat styles, 0 to 3, in strict mode and keeps
   * the first format that parses every non-empty member with a year from 1900 to 2200 and a day
   * from 1 to 31. Returns that format's pattern, or "" when none fits or the set is empty or holds
   * only "".
   */
  public static String searchForValidDateFormatString(Set<String> columnMembers) {
    DateFormat df = null;
    boolean isDate = false;
    if (columnMembers == null || columnMembers.size() == 0
        || (columnMembers.size() == 1 && columnMembers.contains(""))) {
      return "";
    }

    for (Locale l : DateFormat.getAvailableLocales()) {
      for (int dfId = 0; dfId <= 3; dfId++) {
        df = DateFormat.getDateInstance(dfId, l);
        // Strict parsing rejects out-of-range fields such as a 13th month instead of rolling them
        // over.
        df.setLenient(false);

        try {
          for (String member : columnMembers) {
            if ((member == null) || (member.isEmpty())) {
              continue;
            }
            Date d = df.parse(member); // throws ParseException
                                       // Determining month and date is not POSSIBLE
                                       // Issue arises when to months u can guess. eg 2/4 can be Feb
                                       // 4th or April 2 nd
            @SuppressWarnings("deprecation")
            int y = d.getYear() + 1900; // getYear() returns the year minus 1900
            @SuppressWarnings("deprecation")
            int day = d.getDate();
            // A parsed date outside these bounds is rejected like a parse failure, moving on to
            // the next format.
            if ((y < 1900) || (y > 2200) || (day <= 0) || (day > 31)) {
              throw new ParseException("Invalid Date", 0);
            }
          }
          // Reached only when every member parsed, so the current format is kept.
          isDate = true;
        } catch (ParseException ex) {
          isDate = false;
          df = null;
        }
        if (isDate) {
          break;
        }
      }
      if (isDate) {
        break;
      }
    }
    String dateFormatString = "";
    if (isDate) {
      dateFormatString = ((SimpleDateFormat) df).toPattern();
    }
    return dateFormatString;
  }

  public int getBadRowCount() {
    return this.badRowCount;
  }

  /**
   * Classifies one row's cells into colText and, with keepValues, counts each value by ordinal;
   * returns false when the row must not be processed, counting it in badRowCount. It also rates
   * throughput every 10 seconds and escalates performanceFailCount when rows are slow or distinct
   * values pile up.
   */
  public boolean prepareRow(ReaderRow row, boolean keepValues) {
    // After an abort every later row is rejected and counted as bad.
    if (analysisAborted) {
      badRowCount++;
      return false;
    }
    this.currentRowNum = row.getRowNum();
    
    int firstCol  = firstValidColumn; 
    int lastCol = firstValidColumn + reportWidth - 1;
    // The time budget applies only when debug is false.
    if (System.currentTimeMillis() - startTimeMS > maxAnalysisTimeMS && !debug) {
      if (analysisTimeExceeded) {
        AnalysisLogger.log("Stopped analysis process since it exceeded max analysis time - return partial analysis");
        LOG.warn("Stopped analysis process since it exceeded max analysis time - return partial analysis");
        analysisTimeExceeded = true;
      }
      badRowCount++;
      return false;
    }
    // Without analysis while reading only colText is filled; no counters change.
    if (!analyzeWhileReading) {
      // only first pass
      for (int i = firstCol; i <= lastCol; i++) {
        int cnt = 0;
        ReaderCell cell = row.getCell(i);
        addToColText(i, cell);
      }
    } else {
      // Rows up to the header are read into colText but their values are never counted.
      boolean skip = row.getRowNum() <= this.headerRow.getRowNum();
      // Records the location of the first data row wider than both the width and the header, once.
      if ( (reportSizeWarning == null || reportSizeWarning.isEmpty()) && (analysisHeadDone.get()  || reportWidth > 0)
          && !skip && row.getNumberOfFields() > reportWidth && headerRow != null
          && row.getNumberOfFields() > headerRow.getNumberOfFields()) {
        reportSizeWarning = this.getErrorLocation(row);
      }
      // First visit to a row: classify cells and update type counters; later visits only refresh
      // colText and value counts.
      if ((currentRowNum > lastRowNumPrepared) && keepValues) {
        // Clears the header values from colText so a blank first-row cell in a recurring column
        // does not repeat header text.
        if (currentRowNum == firstValidRowNum) {
          for (int cId = 0; cId < colText.size(); cId++) {
            colText.set(cId, "");
          }
        }
        for (int i = firstCol; i <= lastCol; i++) {
          int cnt = 0;
          ReaderCell cell = row.getCell(i);
          
          String val = checkMemberTypeAndAddToColText(i, cell);
          // null means a cell longer than 1024 characters; the remaining cells of the row are not
          // read.
          if (val == null) {
            break; // likely row is too long and skipped
          }
          if (!skip) {
            if (keepValues) {
              // Value counting stops once more than 4 slow checks failed, which limits memory
              // growth from new ordinals.
              if (performanceFailCount <= maxPerformanceFailCount) {
                int ordinalNum = getOrdinalNumber(val, i);
                columnsValuesCounts[i][ordinalNum]++;
              }
            }
          }
        }
        lastRowNumPrepared = currentRowNum;
      } else {
        if (!skip) {
          if (keepValues) {
            if (lastRowNumCollected < currentRowNum)
            {
              lastRowNumCollected = currentRowNum ;
            }
          }
        }
        for (int i = firstCol; i <= lastCol; i++) {
          ReaderCell cell = row.getCell(i);
          String val = addToColText(i, cell);
          if (!skip) {
            if (keepValues) {
              if (performanceFailCount <= maxPerformanceFailCount) {
                int ordinalNum = getOrdinalNumber(val, i);
                columnsValuesCounts[i][ordinalNum]++;
              }
            }
          }
        }
      }
    }

    long curTime = System.currentTimeMillis();
    if (curTime > printTime + 10000) {
      if (printTime == 0) {
        // The first check only starts the clock; rates are measured from the next window on.
        startAnalasysTime = curTime;
      } else {
        long diffTime = curTime - printTime;
        // Rows per second over the window: 900 rows in a 10-second window give 90, below the 100
        // minimum, so the window counts as slow.
        if ((diffTime >= 10 * 1000) 
            && ((currentRowNum - previousRowNumber) / (diffTime / 1000) < minimalRowsPerSecond) &&
            !debug) {  
          AnalysisLogger.log(new StringBuilder("Processing row ").append(currentRowNum)
              .append(" is too slow (usualy memory size issue)").toString());
          if (performanceFailCount == maxPerformanceFailCount) {
            AnalysisLogger.log("Optimize blocked member collection due to memory issues");
            LOG.warn("Optimize blocked member collection due to memory issues");
          }
          performanceFailCount++;
          // Past 4 slow windows the pair tables are released if storing is already blocked.
          if (performanceFailCount > maxPerformanceFailCount) {
            forceActivateSkipAllCombinationsIfNeeded();
          }
        } else {
          // check memory size
          if (((currentRowNum % 64) == 0)
              && (getOrdinalNumberSize() > 262144L)) {
            // Every 64th row, more than 262,144 distinct values across all columns counts as a
            // failure, and aborts once the count was already above 4 before this increment.
            if (performanceFailCount++ > maxPerformanceFailCount) {
              analysisAborted = true;
            }
          }
          AnalysisLogger.log(new StringBuilder("Processing row ").append(currentRowNum).toString());
        }
      }
      printTime = curTime;
      previousRowNumber = currentRowNum;
    }
    // Rows are rejected from 8 failures on (2 * 4).
    boolean retVal = performanceFailCount < 2 * maxPerformanceFailCount;
    if (!retVal) {
      badRowCount++;
    }
    return retVal;
  } // end prepareRow

  /**
   * Builds an Excel-style reference from the column name of the row's last cell number followed by
   * the row number.
   */
  private String getErrorLocation(ReaderRow row) {
    String errorLocartion =
        ExcelTypesParsing.columnNumberToExcelString(row.getLastCellNum()) + row.getRowNum() + "";
    return errorLocartion;

  }

  /**
   * Updates the pair tables with the current colText values: for each pair i < j it checks the
   * partner value stored for the i value (forward) and for the j value (reverse), flagging o2m on
   * a mismatch. Example: row 1 has A=x (ordinal 1), B=p (ordinal 1), so col[B][1] = 1; row 2 has
   * A=x, B=q (ordinal 2), 1 != 2, so o2m[A][B] is set.
   */
  public void processRow(ReaderRow row) {
    if (GlobalEnv.usePLSQL4O2M) {
      return;
    }
    
   // Rows at or below lastRowNumProcessed are not counted again.
   if (row.getRowNum() <= this.lastRowNumProcessed) {
      return; // already handled
    }

    // Nothing to record once the tables are released, time is exceeded or analysis is aborted.
    if ((skipCombination == null) || analysisTimeExceeded || analysisAborted) {
      return;
    }

    if (row.getRowNum() < firstValidRowNum) {
      return;
    }
    long st = 0;
    long rowNum = row.getRowNum();
    // Ordinals are fetched once per row; getOrdinalNumber may hand out new ones and grow the
    // tables before they are used as indices below.
    int[] colArray = new int[reportWidth + 1];
    String[] colTextArr = new String[reportWidth + 1];
    for (int i = 1; i <= reportWidth; i++) {
      colTextArr[i] = colText.get(i); 
      colArray[i] = getOrdinalNumber(colTextArr[i], i);
    }
    st = System.nanoTime();
    int w = reportWidth;;
    for (int i = 1; i <= w; i++) {
      String namei = colTextArr[i];
      int coli = colArray[i];
      if (namei.length()>1024) {
        AnalysisLogger.log(new StringBuilder("Size of member coli (").append(namei.length()).append(") larger than 1024 in col(").append(i).append(")").toString());
      }
      if (ignoreEmpty && coli == 0) {
        continue; // ignore empty fields
      }
      // Row references are hoisted so the inner loop avoids repeated two-level lookups.
      boolean[] skipCombinationRow = skipCombination[i];
      boolean[] o2mRow = o2m[i];
      boolean[] skipCombinationCol = skipCombinationTransposed[i];
      boolean[] o2mCol = o2mTransposed[i];
      ColumnAnalysis columnRow = column[i];
      for (int j = i + 1; j <= w; j++) {
        String namej = colTextArr[j];
        int colj = colArray[j];
        if (namej.length()>1024) {
          AnalysisLogger.log(new StringBuilder("Size of member colj (").append(namej.length()).append(") larger than 1024 in col(").append(j).append(")").toString());
        }
        if (ignoreEmpty && colj == 0) {
          continue; // ignore empty fields
        }
        if (!skipCombinationRow[j] && !o2mRow[j]) {
          // Partner ordinal stored for this i value, 0 when the i value has not been seen with
          // column j yet.
          int res = columnRow.col[j][coli];
          if (res > 0) {
            // A different partner means one i value maps to several j values; the pair's table is
            // dropped since o2m can no longer change back.
            if (res != colj) {
              o2mRow[j] = true;
              columnRow.col[j] = null;
            }
          } else {
            // New partners are stored only while storing is not blocked; pairs without a stored
            // partner cannot be flagged later.
            if (countCombinationsOptimized <= 2) { // optimize only if enabled
              countCombinations++;
              columnRow.col[j][coli] = colj;
            }
          }          
          }

        if (!skipCombinationCol[j] && !o2mCol[j]) {
          // Reverse check, keyed by the j value, sets o2mTransposed[i][j], which
          // mergeO2MTransposedToO2M moves into o2m[j][i].
          int res = column[j].col[i][colj];
          if (res > 0) {
            if (res != coli) {
              o2mCol[j] = true;
              column[j].col[i] = null;
            }
          } else {
            if (countCombinationsOptimized <= 2) { // optimize only if enabled
              countCombinations++;
              column[j].col[i][colj] = coli;
            }
          }          
        }
      }
    } // ij loop
    currentRow = row.getRowNum();
    //Optimize no to often as it takes lots of time for filling the colum arrays
    if ((currentRow % 64) == 0) {
      // The memory check runs only every 64th row since scanning all pairs costs time.
      activateSkipCombinationsIfNeeded();
    }
    st = System.nanoTime() - st;
    return;
  }

  /**
   * Returns the value's ordinal in column colId, handing out the next one (from 1) for a new
   * value; column 0 always gets 0 and null counts as "". New ordinals grow the count row and, at
   * each power of two, every pair table keyed by this column. Example: ordinal 4 with tables of
   * length 4 doubles them to 8, so ordinals 5 to 7 fit until 8 doubles them to 16.
   */
  private int getOrdinalNumber(String name, int colId) {
    if (colId == 0) {
      return 0;
    }
    if (name == null) {
      name = "";
    }
    Integer ordinalNum = columnsValues[colId].get(name);
    // A stored ordinal of 0 or less is treated as missing and replaced.
    if ((ordinalNum == null) || (ordinalNum <= 0)) {
      ordinalNum = ++ordinalNumbers[colId];
      columnsValues[colId].put(name, ordinalNum);
      // Doubles until the count row is longer than the ordinal, so counts[ordinal] is valid.
      while ((columnsValuesCounts[colId] != null) && (ordinalNumbers[colId] >= columnsValuesCounts[colId].length)) {
        columnsValuesCounts[colId] = arrayResize(columnsValuesCounts[colId]);
      }
      // if member is power of 2 (ordinalNum & (ordinalNum - 1) == 0 we need to resize all column arrays
      // "column" columns are nulls by default
    int x = ordinalNum;
    // x & (x - 1) is 0 only for powers of two (1, 2, 4, 8, ...), so tables are checked on those
    // ordinals only.
    if (!GlobalEnv.getUsePLSQL() && ((x & (x - 1)) == 0)) { // check if power of 2
      for (int cIdX=1;cIdX < column.length; cIdX++) {
        while ((column[colId].col[cIdX] != null) && ((ordinalNumbers[colId]+1) >= column[colId].col[cIdX].length)) {
          column[colId].col[cIdX] = arrayResize(column[colId].col[cIdX]);
        }
      }
    }
   }
    return ordinalNum;
  }

  /**
   * Sum of distinct values over all columns, 0 before the arrays exist.
   */
  public long getOrdinalNumberSize() {
    if (ordinalNumbers == null) {
      return 0;
    }
    long size = 0;
    for (int cnt: ordinalNumbers) {
      size += cnt;
    }
    return size;
  }

  /**
   * Returns a copy twice as long, with the extra half zeroed.
   */
  private int[] arrayResize(int[] src) {
    int copySize = src.length;
    int[] dst = new int[copySize * 2];
    System.arraycopy(src, 0, dst, 0, copySize);
    return dst;
  }

  private Object[] arrayResize(Object[] src) {
    int copySize = src.length;
    Object[] dst = new Object[copySize * 2];
    System.arraycopy(src, 0, dst, 0, copySize);
    return dst;
  }


  /**
   * Heap still obtainable in MB: the maximum heap less what is in use, truncated to int.
   */
  private int getAvailableMemory() {
    Runtime runtime = Runtime.getRuntime();
    long totalMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();
    long maxMemory = runtime.maxMemory();
    long usedMemory = totalMemory - freeMemory;
    long availableMemory = maxMemory - usedMemory;

    return (int) (availableMemory / (1024 * 1024));
  }

  /**
   * Acts only once storing is blocked (stage above 2); clearing skipCombination makes processRow
   * return at once afterwards.
   */
  private void forceActivateSkipAllCombinationsIfNeeded() {
    if (countCombinationsOptimized <= 2) {
      return;
    }
    // free some memory
    this.skipCombination = null;
    this.column = null;   
  }

  /**
   * Frees memory when combinations or free heap cross the thresholds: pairs where either column is
   * all floats over the rows seen so far are marked skipped and their forward tables dropped, then
   * a collection is requested and the stage advances if memory stays low. Storing is blocked when
   * combinations exceed the maximum or a stage was reached with nothing left to release.
   */
  private void activateSkipCombinationsIfNeeded (){
    boolean released = false;
    // Rows seen since the first data row; floatCount at or above it means every one of those rows
    // held a float.
    long nr = this.currentRow - this.firstValidRowNum;
    long prevEntryTime = lastEntryTime;
    int nf = reportWidth;
    if (countCombinationsOptimized > 2) {// no need to check further
      return;
    }
    long freeMemoryMB = runtime.freeMemory() / (1024 * 1024) ;
    long maxMemoryMB = runtime.maxMemory() / (1024 * 1024);
    long totalMemoryMB = runtime.totalMemory() / (1024 *
          1024);
    
    //Enable second pass after first optimizer was done
    if ((countCombinationsOptimized ==1) &&
        (countCombinations < MAX_COMBINATIONS) &&
         (freeMemoryMB > minimalMemoryTripMB) 
        ) {
      // After the first stage, work resumes only once combinations reach the maximum or free
      // memory falls to 100 MB or below.
      return;
    }
    
    lastEntryTime = System.nanoTime();
    // Triggers: over 90,000,000 combinations; over 300,000 with free memory at or below 110 MB; or
    // free memory at or below 100 MB.
    if ((countCombinations > MAX_COMBINATIONS) || 
        ((countCombinations > MAX_COMBINATIONS / 300) && (freeMemoryMB <= minimalMemoryAfterGCMB)) 
        || (freeMemoryMB <= minimalMemoryTripMB)) {
      AnalysisLogger
          .log(new StringBuilder("Opt: countCombinations= ").append(countCombinations).append(", countCombinationsOptimized= ").append(countCombinationsOptimized).toString());
      AnalysisLogger
          .log("Opt: freeMemory" + "= " + freeMemoryMB + "MB" + ", totalMemory" + "= " + totalMemoryMB + "MB" + ", maxMemory" + "= " + (maxMemoryMB) + "MB");
      for (int i = 1; i <= nf; i++) {
        for (int j = 1; j <= nf; j++) {
          // Pairs already skipped in both directions need no further work.
          if (skipCombination[i][j] && skipCombinationTransposed[j][i]) {
            continue;
          }
          if (floatCount[i] >= nr || floatCount[j] >= nr) {
            skipCombination[i][j] = true;
            skipCombinationTransposed[j][i] = true;

            // reduce memory usage
            column[i].col[j] = null;
            
            released = true;
          }
        }
      }
      // to ensure mem garbage collection
      System.gc();
      // Gives the collector a chance to run before free memory is measured again.
      Thread.yield();

      // Values are re-read so the decision below reflects memory after collection.
      freeMemoryMB = runtime.freeMemory() / (1024 * 1024); // need to reset free memory here once garbage collected
      totalMemoryMB = runtime.totalMemory() / (1024 * 1024); // need to reset total memory here once garbage collected
      // Memory counts as still low at 110 MB free or less, or when the heap exceeds 80% of its
      // maximum with under 200 MB free.
      if ((freeMemoryMB <= minimalMemoryAfterGCMB) 
          || ((totalMemoryMB > (maxMemoryMB * 8 / 10)) && freeMemoryMB < 200))
       {
        countCombinationsOptimized++;
      }
      AnalysisLogger
          .log(new StringBuilder("Opt: countCombinations= ").append(countCombinations).append(", countCombinationsOptimized= ").append(countCombinationsOptimized).toString());
      AnalysisLogger
          .log("Opt: freeMemory" + "= " + freeMemoryMB + "MB" + ", totalMemory" + "= " + totalMemoryMB + "MB" + ", maxMemory" + "= " + (maxMemoryMB) + "MB");
      AnalysisLogger
          .log("Opt: Time from last optimize [ms]= " + (lastEntryTime - prevEntryTime) / 1000000);
      // Blocking sets stage 3, which stops storing in processRow and ends these checks for the
      // rest of the run.
      if (countCombinations > MAX_COMBINATIONS || countCombinationsOptimized > 0 && !released )  {
        this.countCombinationsOptimized = 3; // blocked optimize from here
        AnalysisLogger.log("Optimize blocked correlation analysis due to memory issues");
        LOG.warn("Optimize blocked correlation analysis due to memory issues");
      }
    } 
   
    return;
  }

  // classifies the cell value, updates the per-column type counters and stores the value in colText
  private String checkMemberTypeAndAddToColText(int cellIndex, ReaderCell cell) {
    String val = "";
    long nanoTimeStart = System.nanoTime();
    String vl;
    // Blank covers a missing cell, a BLANK type, and text that is null, empty or a single space.
    if (cell == null || (cell.getCellType() == ReaderCell.ERCellType.BLANK) || ((vl=cell.toString()) == null || vl.isEmpty() || vl.equals(" "))) {
      // Cells beyond the width are not counted as blank.
      if (cellIndex <= this.reportWidth) {
        if (!recurring[cellIndex]) {
          emptyCells[cellIndex] = true;
          nulCount[cellIndex]++;
          colText.set(cellIndex, "".intern());
        } else {
          // A blank in a recurring column leaves colText unchanged, so the value returned is the
          // previous row's value, as a vertical merge would show.
          recurringCount[cellIndex]++;
        }
      }
    } else if ( (vl.length()>1024) && !oracleDB) {
        //ignore cells longer than 1024 chars
        return null;
      } else if (cell.getCellType() == ReaderCell.ERCellType.NUMERIC) {
      // Cells over 1024 characters never reach here unless oracleDB is set.
      val = cell.getValue().trim();
      if (!cell.isCellDateFormatted()) {
        if (cell.isInteger()) {
          val = cell.getCleanNumericDisplayValue();
          // "0" and "0.0" count as integers, but a cleaned value with a leading zero such as
          // "0123" counts as neither integer nor float.
          if (val.equals("0") || val.equals("0.0") || !val.startsWith("0")) { // leading 0 /zip
            // code /phne nos
            // should not be
            // counted
            // here.
            intCount[cellIndex]++;
          }
        } else {
          floatCount[cellIndex]++;
        }
      } else {
        // Date-formatted numeric cells count as dates, not numbers.
        dateCount[cellIndex]++;
      }
      // colText receives the raw trimmed value, not the cleaned display value used for the integer
      // check.
      colText.set(cellIndex, cell.getValue().trim()); // Assign the Actual Value to the set.
    } else if (cell.getCellType() == ReaderCell.ERCellType.BOOLEAN)
      {
      val = cell.getValue().trim();
      
      if (val != null && !val.equals("")) {
        colText.set(cellIndex, val);
        if (val.charAt(0) == '#' && errorMessage.containsKey(val.toUpperCase())) {
          hashCount[cellIndex]++;
        }
      }
      // Counted as boolean even when its text is empty.
      booleanCount[cellIndex]++;
    } else {
        val = cell.getValue().trim();
        // Numeric text adds to the column sum before the leading-zero check, so leading-zero
        // values still count toward the sum.
        if (NumberParser.isNumeric(val)) {
          
          String tmp = cell.getCleanNumericDisplayValue();
          try {
            totalColumnSum[cellIndex] += NumberParser.parseDouble(val);
            totalColumnCount[cellIndex]++;
          } catch (Exception e) {
          }
          
          if (!tmp.equals("0") && !tmp.equals("0.0") && tmp.startsWith("0")) {
            try{
              // Example: "0.5" fails parseInt and counts as a float; "0123" parses but is skipped
              // by the leading-zero test, so it counts as neither.
              Integer.parseInt(tmp); // will fail if Long
              if (!tmp.startsWith("0")) {// if Prefixed number then treat as Text 
                  intCount[cellIndex]++;
            }
            }catch(NumberFormatException nfe){ //Long number or Percentage
              floatCount[cellIndex]++;
            }
          } else {
            intCount[cellIndex]++;
            totalColumnCount[cellIndex]++;
          }
        }
      // BI empty markers are stored as "" but do not add to nulCount.
      if (isBIEmpty(val)) {
        val = "";
        colText.set(cellIndex, val);
      } else if (val != null && !val.equals("")) {
        colText.set(cellIndex, val);
        if (val.charAt(0) == '#' && errorMessage.containsKey(val.toUpperCase())) {
          hashCount[cellIndex]++;
        }
      }
      
      // verify if not any other cell type 
      if (cell.getCellType() != ReaderCell.ERCellType.STRING) {
        // Cell types other than STRING reaching here add to errCount, and are logged once per
        // column.
        if (errCol[cellIndex] == false) {
          AnalysisLogger.log(new StringBuilder("Unsupported cell type [")
              .append(cell.getCellType()).append("] at cell [").append(currentRowNum).append(":")
              .append(cell.getColumnIndex()).append("]").toString());
          errCol[cellIndex] = true;
        }
        errCount[cellIndex]++;
      }
    }
    // Returns whatever colText now holds for this column, which may be the previous row's value.
    return colText.get(cellIndex);
  } // end method

  /**
   * Stores the cell's value in colText by the same rules as checkMemberTypeAndAddToColText but
   * updates no counters; only errCol changes, on an unsupported type.
   */
  private String addToColText(int cellIndex, ReaderCell cell) {
    String val = "";
    String tmp;
    if ((cell == null) || (cell.getCellType() == ReaderCell.ERCellType.BLANK) || (tmp=cell.toString()) == null || tmp.isEmpty() || tmp.equals(" ")) {
      // Blanks in recurring columns keep the previous row's value, as in the counting variant.
      if (cellIndex <= this.reportWidth && !recurring[cellIndex]) {
        colText.set(cellIndex, "".intern());
      } 
    } else if (cell.getCellType() == ReaderCell.ERCellType.NUMERIC) {
      val = cell.getValue().trim();
      if (!cell.isCellDateFormatted()) {
        if (cell.isInteger()) {
          val = cell.getCleanNumericDisplayValue();
        }
      }
      colText.set(cellIndex, cell.getValue().trim()); // Assign the Actual Value to the set.
    } else if (cell.getCellType() == ReaderCell.ERCellType.BOOLEAN) {
      val = cell.getValue();
      if (val != null && !val.equals("")) {
        colText.set(cellIndex, val.trim());
      }
    } else {
      // check if BI Empty Values
      val = cell.getValue();
      if (isBIEmpty(val.trim())) {
        val = "";
        colText.set(cellIndex, val.trim());
      } else if (val != null && !val.equals("")) {
        // Text of 1024 characters or more is not stored, so colText keeps its earlier value.
        if (val.length() < 1024) {
          colText.set(cellIndex, val.trim());
        }

      }
      if (cell.getCellType() != ReaderCell.ERCellType.STRING && errCol[cellIndex] == false) {
        AnalysisLogger.log(new StringBuilder("Unsupported cell type [")
            .append(cell.getCellType()).append("] at cell [").append(currentRowNum).append(":")
            .append(cell.getColumnIndex()).append("]").toString());
        errCol[cellIndex] = true;
      }
    }
    return colText.get(cellIndex);
  }

  /**
   * Marks a column recurring for each merged region spanning more than one row; with no regions
   * every column is set non-recurring.
   */
  private void setMergedRegionsColumns() {
    if (recurring == null) {
      recurring = new boolean[this.reportWidth + 1];
    }
    int mergedRegionsCount = 0;
    if (mergedRegions != null) {
      mergedRegionsCount = mergedRegions.size();
    }
    if (mergedRegionsCount <= 0 || mergedRegions == null) {
      for (int i = 1; i <= reportWidth; i++) {
        recurring[i] = (mergedRegionsCount > 0);
      }
        return;
    }
    for (int i=0; i<mergedRegions.size(); i++) {
      UnstructCellRangeAddress mCells = mergedRegions.get(i);
      int startColumn = mCells.getFirstColumn();
      int firstRowNum = mCells.getFirstRow();
      int mergeHight = mCells.getLastRow() - firstRowNum;
      /**
       * VERY DELICATE HERE: we assumed here that only multiline vertical merged are meaningful.
       * TODO: add heuristics for horizontal merge and when recurring does not apply
       */
      
      if (mergeHight > 0 && startColumn+1 < recurring.length) { //recurring.length == reportwidth + 1
        // getFirstColumn is zero-based while column ids start at 1, hence the +1.
        recurring[startColumn+1] = true;
      }
      // Any merged region, even a horizontal one, asks for another pass.
      requiresAnotherPass = true;
    }
  }

  public boolean isRequiresAnotherPass() {
    return requiresAnotherPass;
  }

  /**
   * Applies merged regions to the tail: multi-row and single-column merges are counted per row in
   * mergedCellsInRow, while single-row horizontal merges after the first data row are counted per
   * column in widthMergeCount and mark their row bad. Counts are normalized, recurring columns
   * set, and bad rows pruned to those still backed by a count or lying outside the data range.
   */
  private int[] getMergedRegionsReport(int bufferSize, int lastRowNumInFile)
      throws Exception {
    HashMap<Integer, Integer> badRowsTemp = new HashMap<Integer, Integer>();
    if (this.badRows == null) {
      this.badRows = new HashMap<Integer, Integer>();
    }
    // Counts are rebuilt on each call, as is skippedRows.
    widthMergeCount = new int[reportWidth + 1];
    skippedRows = 0;
    if (mergedRegions == null || mergedRegions.size() == 0) {
      return null;
    }
    // Merges that start in the header row only join header cells; their first columns are ignored
    // here.
    boolean[] ignoreColumn = setIgnoreColumns();
    mergedCellsInRow = new int[bufferSize + 1];
    // mergedCellsInRow covers the last bufferSize rows of the file: with last row 5000 and a
    // buffer of 1000, index 0 is row 4000.
    mergedCellsInRowStartRow = lastRowNumInFile - bufferSize;
    if (mergedCellsInRowStartRow < 0) {
      mergedCellsInRowStartRow = 0;
    }
    //MERGEDREGIONS_LOOP
    for (int i = 0; i < mergedRegions.size(); i++) {
      UnstructCellRangeAddress mCells = mergedRegions.get(i);
      int startColumn = mCells.getFirstColumn();
      if (startColumn >= ignoreColumn.length || ignoreColumn[startColumn]) {
        continue;
      }
      int mergeWidth = mCells.getLastColumn() - startColumn;
      int firstRowNum = mCells.getFirstRow();
      int lastRowNum = mCells.getLastRow();
      boolean mergeCellsOverMultipleRows;
      // True for a merge one column wide or spanning several rows; only single-row merges over
      // more than one column fall through.
      if (mergeWidth <= 0 ||lastRowNum != firstRowNum) {
           mergeCellsOverMultipleRows = true;
       } else {
       /**
        *   lets note any bad rows (excel merged cells regions)issue here
        */
        mergeCellsOverMultipleRows = false;
        }
      
      if (mergeCellsOverMultipleRows) {
        // Merges ending before the buffered range are ignored and those starting before it are
        // clipped to its first row.
        if (lastRowNum >= mergedCellsInRowStartRow) {
          // add merge regions to array
          if (firstRowNum < mergedCellsInRowStartRow) {
            firstRowNum = mergedCellsInRowStartRow;
          }
          int rowNum = firstRowNum;
          while (rowNum <= lastRowNum) {
            mergedCellsInRow[rowNum - mergedCellsInRowStartRow]++;
            rowNum++;
            areMergedCellsInRow = true;
          }
        }
        continue;
        }
        
      // Horizontal merges above the first data row are not counted.
      if (firstRowNum >= firstValidRowNum) {
        /**
        *   Check if total merged is reason for skipping few of last rows at end
        */
        if (mergeWidth == reportWidth - 1) {  
          // Row numbers are zero-based, so the count of rows is the last index + 1.
          long rowCount = lastValidRowNumber + 1; //ZERO BASED...
          // A full-width merge within the last 15 rows ends the data just above it; that row and
          // all rows after it through rowCount are marked bad.
          if (firstRowNum > rowCount - 15) {  
            // check if last rows are single merge, determine and skip them                
            lastValidRowNumber = firstRowNum - 1;      
                 // add last rows to bad rows since we know them
            for (int rId = firstRowNum; rId <= rowCount; rId++) {
              badRows.put(rId, startColumn);
              }                  
              }
            }    
        // Column id where the merge ends; the width is trimmed so the loop below stays inside
        // widthMergeCount.
        int range = (startColumn - reportFirstColumn) + 1 + mergeWidth;
        if (widthMergeCount.length <= range) {
          mergeWidth -= (range - widthMergeCount.length);
        }   
        for (int cId = (startColumn - reportFirstColumn) + 1; (mergeWidth--)>= 0 && cId < widthMergeCount.length; cId++) {
          widthMergeCount[cId]++;
        }
        badRows.put(firstRowNum, startColumn);
        requiresAnotherPass = true;
           // Bad rows between the header and the last data row are counted as skipped.
           if (firstRowNum < lastValidRowNumber && firstRowNum > headerRow.getRowNum()) { 
          skippedRows++; // also ignore valid rows before last one
        }
      }
    }
    long rowCount = lastValidRowNumber;
    // Finds the column with the fewest merges among ids 0..reportWidth-1 so that baseline can be
    // removed from all.
    int mincId=0;
    for (int cId=1; cId < reportWidth; cId++) {
      if (widthMergeCount[mincId] > widthMergeCount[cId]) {
        mincId = cId;
      }
    }
    
    int mincnt = widthMergeCount[mincId];
    
    for (int cId=0; cId < reportWidth; cId++) {
      widthMergeCount[cId] -= mincnt;
      // A column merged on more than half the rows is not treated as a row fault: with 100 rows, a
      // count of 60 becomes 0.
      if (widthMergeCount[cId] > rowCount  / 2) {
        widthMergeCount[cId] = 0;
      }  
    }
    
    setMergedRegionsColumns();

    // keep bad rows whose column still counts merges or that lie outside the current boundary
    if (this.badRows == null || this.badRows.keySet() == null || this.badRows.keySet().size() <= 0) {
      return widthMergeCount;
    }
    // A row is kept when isBadRow still confirms it, or when it lies outside
    // firstValidRowNum..lastValidRowNumber.
    Set<Integer> tmp = badRows.keySet();
     for (int rId : tmp) { 
      if (this.badRows.containsKey(rId)) {
        int cId = this.badRows.get(rId);
        if (isBadRow(rId)) {
          badRowsTemp.put(rId, cId);
        }
        else {
          if (rId < firstValidRowNum || rId > lastValidRowNumber) {
            badRowsTemp.put(rId, cId);
          }
        }
      }
    }
    this.badRows = badRowsTemp;
    return widthMergeCount;
  }

  /**
   * Returns, indexed by first column, the columns whose merges start in the header row; a merge
   * only one column wide is logged.
   */
  private boolean[] setIgnoreColumns() {
    long headerRowNum = headerRow.getRowNum();
    boolean[] ignoreColumn = new boolean[reportWidth + 1];
    //MERGEDREGIONS_LOOP
    for (int i = 0; i < mergedRegions.size(); i++) {
      UnstructCellRangeAddress mCells = mergedRegions.get(i);
      int firstRowNum = mCells.getFirstRow();
      if (firstRowNum != headerRowNum) {
        continue;
      }
      int startColumn = mCells.getFirstColumn();
      int mergeWidth = mCells.getLastColumn() - startColumn;
      if (mergeWidth == 0) {
        AnalysisLogger.log("Internal issue with header and merge cells");
      }
      ignoreColumn[startColumn] = true;
      AnalysisLogger.log(new StringBuilder("Ignore Column ").append(startColumn).toString());
    }
    return ignoreColumn;
  }


  /**
   * These two literal texts count as empty values.
   */
  private boolean isBIEmpty(String val) {

    if (val.equals(",") || val.equals("__NOT_APPLICABLE__")) {
      return true;
    }
    return false;
  }

  /**
   * True only when the row was recorded with a merge column whose normalized widthMergeCount is
   * still positive; before getMergedRegionsReport runs nothing is bad.
   */
  private boolean isBadRow(long rowNum) {
    if (badRows == null || widthMergeCount == null) {
      return false; // no bad rows or first rows not analyzed yet
    }
    // badRows is keyed by Integer row numbers
    if (badRows.containsKey((int) rowNum)) {
      // Converts the stored sheet column to a column id: column 3 with reportFirstColumn 1 gives
      // id 3.
      int colId = badRows.get((int) rowNum) - reportFirstColumn + 1;
      // only it match count handle this bad row here
      if (colId >= 0 && colId < widthMergeCount.length && widthMergeCount[colId] > 0) {
        return true;
      }
    }
    return false;
  }
  
  public long getLastValidRowNumber() {
    return lastValidRowNumber;
    
  }
  
  public int getLastValidColumn() {
    return lastValidColumn;
    
  }
  
  public HashMap<String, Integer>[] getColumnsValues() {
    return columnsValues;
  }
  
  // occurrences of each value, indexed [column][ordinal number of the value in columnsValues]
  public int[][] getColumnsValuesCounts() {
    return columnsValuesCounts;
  }

  public void setColumnsValues(HashMap<String, Integer>[] columnsValues) {
    this.columnsValues = columnsValues;
    
  }
  
  public HashMap<Integer, Integer> getBadRows() {
    return badRows;
  }
  
  public String getReportSizeWarning() {
    return reportSizeWarning;
  }
  
  public long getSkippedRows() {
    return skippedRows;
  }

  public boolean getAnalysisTimeExceeded() {
    return analysisTimeExceeded;
  }

  public void setMergeRegions(ArrayList<UnstructCellRangeAddress> mergedRegions2) {
    mergedRegions = mergedRegions2;
  }

  public ArrayList<UnstructCellRangeAddress> getMergeRegions() {
    return mergedRegions;
  }

  public ReaderRow getFirstDataRow() {
    return firstDataRow;
    
  }
  
  
  /**
   * Stores the column and format, then computes the date range.
   */
  public void findDateRangeIfNeeded(int _dateColumnId, String _dateFormatString) {
    this.dateFormatString=_dateFormatString;
    this.dateColumnId=_dateColumnId;
    findDateRangeIfNeeded();
  }

  /**
   * Parses the date column's distinct values with the format, keeps the earliest and latest and
   * the smallest positive gap between neighbours, then has TimeOps adjust the bounds using a range
   * read from the header's bracketed hint.
   */
  public void findDateRangeIfNeeded() {
    // Needs a column id inside the header and a non-empty format; otherwise the earlier range
    // stays.
    if (dateColumnId <= 0 || dateColumnId >= this.headerText.size() ||
        dateFormatString == null || dateFormatString.isEmpty()) {
      return;
    }
    // find start and end date if formated 
    DateFormat df = new SimpleDateFormat(dateFormatString);
    String hint = this.headerText.get(dateColumnId);
    // Keeps the header text from its first '[' onward; a '[' at position 0 leaves the text whole.
    if (hint.indexOf("[") > 0) {
      hint = hint.substring(hint.indexOf("["));
    }
    this.maxDate = null;
    this.minDate = null;
    // Value texts are sorted as strings, so the neighbours compared below are neighbours in text
    // order, not always in time.
    ArrayList<String> names = new ArrayList<String>(columnsValues[dateColumnId].keySet());
    Collections.sort(names); 
    Calendar d = null;
    Calendar  lastd = null;
    // smallest positive step between consecutive dates, used to extend the time period
    long timeStep = -1;
    
    for (String v: names) {
      try {
        d = Calendar.getInstance();
        d.setTime(df.parse(v));
        // track first and last date  
        if (this.maxDate == null) {
          // The first parsed value sets both bounds; a new Calendar each time keeps them separate
          // objects.
          this.minDate = d;
          this.maxDate = d;
        } else {
          if (d.after(this.maxDate)) {
            this.maxDate = d;
          } else if (d.before(this.minDate)) {
            this.minDate = d;
          }
        }
        if (d != null && lastd != null) {
          // Only positive gaps count; timeStep stays -1 when fewer than two values parse.
          long ts = d.getTimeInMillis()-lastd.getTimeInMillis() ;
          if (ts > 0 && timeStep == -1) {
            timeStep = ts ;
          }
          if (ts > 0 && ts < timeStep) {
            timeStep = ts;
          }
          
        }
        lastd = d;
      } catch (ParseException pe) {
      }
    }
    
    // The hint from the header is turned into a minimal range that, with timeStep, is applied to
    // minDate and maxDate.
    long timeRange = TimeOps.getMinimalTimeRangeRequired(hint);
    TimeOps.modifyLastAndFirstDatesOfPeriod(timeRange, timeStep, this.minDate, this.maxDate);
    return;
  }


   
  /**
   * Builds one ColumnDataAttribute per column from header text, database type and value counts,
   * then runs the date/time and character distribution checks on each; returns null when the
   * glossary is off.
   */
  public ColumnDataAttribute[] findSemanticTypesInCda(String tableName) {
    if (!GlobalEnv.isUseGlossary()) {
      return null;
    };
    if (cda==null) {
      cda = new ColumnDataAttribute[columnsValues.length];
    }
    // Header text is reloaded from the header row when it holds fewer entries than its last cell
    // index.
    if ((this.headerRow != null) &&
        ((this.headerText == null) || this.headerText.size() < (this.headerRow.getNumberOfFields() + this.headerRow.getFirstCellNum()))) {
      this.headerText = this.headerRow.getTextList();
    }
    for (int cId=1; cId < columnsValues.length; cId++) {
      // Attributes are created once and reused on later calls.
      if (cda[cId] == null) {
        cda[cId] = new ColumnDataAttribute(tableName, headerText.get(cId), (dBcolumnType!=null?dBcolumnType[cId]:"UNKNOWN"), columnsValues[cId], columnsValuesCounts[cId], cId);
       }
      checkDateTimeSemanticType(cId);
      checkBestSemanticTypeMatch(cId);
    }
    return cda;
  }

  public ArrayList<String> getAllHeaderText() {
    return allHeaderText;
  }
  
  public void setAllHeaderText(ArrayList<String> allHeaderText) {
    this.allHeaderText = allHeaderText;
  }
  
  /**
   * Calls getCharDistr on the column's attribute and does not use the result.
   */
  private void checkBestSemanticTypeMatch(int cId) {
    cda[cId].getCharDistr();
  }
  

  
  /**
   * Keeps the detected time/date format when it verifies against the column's values, or when it
   * contains a quarter and more than 90% of values hold quarters (e.g. 91 of 100).
   */
  public void checkDateTimeSemanticType(int cId) {
    AnalyzeColumnCharDistributionDateTime adt = new AnalyzeColumnCharDistributionDateTime(cda[cId]);
    StringBuilder tdf = adt.getTimeDateFormat();
    if (tdf != null && tdf.length() > 0) {
      if (adt.verifyTimeFormat(tdf, columnsValues[cId])) {
        cda[cId].setCDDF(tdf);
      } else { 
        if (tdf.toString().toUpperCase().contains("Q") && (cda[cId].getValsWithQtrs() > (cda[cId].getValCnt() * 0.9))) {
          cda[cId].setCDDF(tdf);
        }
      }
      // Writes to standard output, not to AnalysisLogger.
      System.out.println("column " + cId + " tdf="+tdf+", "+this.cda.toString());
    }
  }

  /**
   * Renders a boolean matrix as tab-separated text: a line of column indices, then each row's
   * index and header name followed by " " for true and "0" for false.
   */
  public String toString(boolean[][] o2m) {
    String res = "";
    int rId = 0, cId=-1;
    ArrayList<String> ht = headerText;
    // Falls back to allHeaderText when the header text is shorter than the matrix.
    if (ht.size() < o2m.length) {
      ht = this.allHeaderText;
    }
    for (int i = 0; i < o2m.length; i++) {
      res += "\t" + i;
    }
    res += "\n";
    for (boolean[] o2mRow : o2m) {
       cId=-1;
      for (boolean v: o2mRow) {
        cId++;
        // The first cell of each row prints the header name in place of its value.
        if (cId == 0 && ht != null && ht.size() > cId) {
          res += rId + ") " + ht.get(rId);
        } else {
          res += "\t"+(v?" ":"0");
        }
      }
      res += "\n";
      rId++;
      
    }
    return res;
  } 

  /**
   * Valid only after findSemanticTypesInCda has filled cda.
   */
  public AnalyzeColumnCharDistribution getCharacterDistribution(int colId) {
    //TODO: validate colId id within boudaries
    return cda[colId].getCharDistr();
  }

  public ColumnDataAttribute getColumnDatatAttribute(int colId) {
    //TODO: validate colId id within boudaries
    return cda[colId];
  }

  public ColumnDataAttribute[] getColumnDatatAttribute() {
    return cda;
  }

  public Calendar getMaxDate() {

    
     return this.maxDate;
  }

  public Calendar getMinDate() {
    return this.minDate;
  }

  public void setDBColumnType(String[] dBcolumnType) {
   this.dBcolumnType = dBcolumnType;
  }

  /**
   * Pair tables for one column; col[j] maps each ordinal of this column to the first partner
   * ordinal in column j.
   */
  public class ColumnAnalysis {
    public int[][] col;
    /**
     * Each row starts with length 2, enough for ordinal 1; getOrdinalNumber grows it as ordinals
     * rise.
     */
    public ColumnAnalysis(int size) {
      col= new int[size][2];
    }

  }

} // end class
