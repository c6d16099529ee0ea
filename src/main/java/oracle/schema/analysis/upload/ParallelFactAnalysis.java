/*
 * Runs the analysis of one fact table source on its own thread, with a shared semaphore limiting
 * how many analyses hold a permit at once. The constructor takes a permit, start launches run only
 * once, and run gives the permit back in its finally block. Inside run, data goes from the reader
 * into the TableFormatScanner, may have its o2m matrix replaced by PL/SQL results, and then
 * becomes an AutoCubeData, an Analyze and finally an AutoCubeBuild. Callers read the public
 * results and err after the thread ends, and the ratio, row floor and accuracy setters must be
 * called before start because run reads them.
 */
package oracle.schema.analysis.upload;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeData.DimDesignationMode;
import oracle.schema.analysis.core.ColumnType;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.GlobalEnv;

/**
 *         ParallelFactAnalysis:
 *         A class to run the analysis task on fact table from the DB in parallel using threading
 *         
 *
 */
public class ParallelFactAnalysis implements Runnable {

    public Analyze analyzeExcel;
   	private TableFormatScanner tableFormatScanner;
	private boolean createResultFile = false;
	public Thread thread;
	public AutoCubeData autoCubeData;
	public AutoCubeBuild autoCubeBuild;
	private String threadName = "ParallelFactAnalysis Thread";
	// errot text reported by this fact
	public String err;
	private UnifiedReader reader;
	private String excelPathOrEssDatasoure;
	private String specifiedSheetName;
	/**
	 * When true, run designates attributes as attributes instead of using the OAV mode.
	 */
	public boolean emptyDimList = false;
	/**
	 * Elapsed nanoseconds of a run that got through all steps; it stays 0 when run fails.
	 */
	public long timeForFactAnalysis = 0;
	/**
	 * Set by loadData; only a JDBC reader fills it, so other sources leave it at 0.
	 */
	public long factTableRowCount;
    private Object jdbc; 
    private String factTable;
    /**
     * While this stays 0, run does not scale the allowed dimension row count.
     */
    private float factDimRatio;
    private int dimAlwaysAllowedRows;
    private double accuracy;
	private PLSQLAVPackage pLSQLResults=null;
	// at most 4 analyses run at the same time
	private static final Semaphore okToexecute = new Semaphore(4); 

	/**
	 * ParallelFactAnalysis
	 * Constructor
	 */
	public ParallelFactAnalysis(UnifiedReader reader,  TableFormatScanner scanExcel_,  String excelPathOrEssDatasoure_,
			String specifiedSheetName_, boolean _emptyDimList, PLSQLAVPackage pLSQLResults) {
		super();
		this.reader = reader;
		this.tableFormatScanner = scanExcel_;
		this.specifiedSheetName = specifiedSheetName_;
		this.excelPathOrEssDatasoure = excelPathOrEssDatasoure_;
		this.factTable = excelPathOrEssDatasoure;
		this.threadName = "ParallelFactAnalysis " + factTable;
		this.emptyDimList = _emptyDimList;
		this.pLSQLResults = pLSQLResults;
		// An empty err means no failure has been recorded.
		this.err = "";
		try {
			// Blocks the creating thread until one of the 4 permits is free. The only release is
			// at the end of run, so every instance that is built is expected to be started.
			okToexecute.acquire();
		} catch (InterruptedException e) {
		}
		AnalysisLogger.log("Created " + threadName);
	}
	
	public String getFactTable() {
		return factTable;
	}

	public void run() {
		AnalysisLogger.log("-- Started "+threadName);
		long tmp;
		try {
			tmp = System.nanoTime();
			factTableRowCount = this.loadData(reader, tableFormatScanner);
			mergepLSQLResultsInToScanExcel();
			autoCubeData = generateAutoCubeData(excelPathOrEssDatasoure, specifiedSheetName, tableFormatScanner, reader.getReaderType());
			// The allowed dimension row limit starts from the row count the scanner's reader
			// reports.
			long maxAlowedDimRows = autoCubeData.tableFormatScanner.excelReader
					.getRowCount();
			// Example: with 10000 rows, a floor of 1000 and a ratio of 0.1, the limit is 1000.
			// With 800 rows, or with a ratio of 0, the full row count is kept.
			if (maxAlowedDimRows > dimAlwaysAllowedRows && factDimRatio > 0) {
				maxAlowedDimRows = (long) (maxAlowedDimRows * factDimRatio);
			}
			autoCubeData.setMaxAlowedDimRows(maxAlowedDimRows);

			analyzeExcel = generateAnalyzeExcel(autoCubeData);
			// The original mode is OAV whether or not the dimension list is empty.
			autoCubeData.origDimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
			if (!emptyDimList) {
				autoCubeData.dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
			} else {
				// no dimensions given: the attributes stay attributes
				autoCubeData.dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
			}
			autoCubeBuild = autoCubeData.generateCubeData(analyzeExcel,
					tableFormatScanner, createResultFile);
			// The reader is finished only after the cube data has been generated from it.
			reader.finish();
			timeForFactAnalysis = System.nanoTime()-tmp;
			AnalysisLogger.log("ParallelFactAnalysis " + factTable + " Execution Time: "
					+ timeForFactAnalysis/1000000+" ms");
			
		} catch (SQLException e) {
			// A SQL failure still tries to finish the reader; any error from finish is ignored.
			AnalysisLogger.log("ParallelFactAnalysis Failed");
			err = e.getMessage();
			try {
				reader.finish();
			}
			catch (Exception e1){}
		} catch (Exception e) {
			// Any other failure only records its message, which may be null, and leaves the reader
			// unfinished.
			AnalysisLogger.log("ParallelFactAnalysis Failed");
			err = e.getMessage();
		} finally {
			// Runs on success and on failure alike, so the permit taken in the constructor is
			// returned.
			okToexecute.release();
		}
		AnalysisLogger.log("-- Finished "+threadName);
	}

	/**
	 * Fills the scanner from the reader and returns factTableRowCount, which only a JDBC reader
	 * updates here.
	 */
	private long loadData(UnifiedReader reader, TableFormatScanner tableFormatScanner) {
		ReaderType type = reader.getReaderType();
		try {
			// Forced header designations make loading unnecessary, except for smart XLSX readers,
			// which always load their metadata.
			if (tableFormatScanner.loadHeaderRowAreAllHardHints()
					&& type != ReaderType.READER_SMART_XLSX) {
				// no need to load data if headers are all hard hints not from smart excel
				AnalysisLogger
						.log("All headers are with Forced Designations");
			} else {
				if (type == ReaderType.READER_SMART_XLSX) {
					reader.loadMetadata();
				} else if (type == ReaderType.READER_JDBC) {
					factTableRowCount = reader.getRowCount();
				}
				tableFormatScanner.loadExcel(reader);
				AnalysisLogger.logDebug("fact:\n"
						+ tableFormatScanner.saxExcelAnalysis.toString(
								tableFormatScanner.saxExcelAnalysis.o2m));
			}
		} catch (Exception e) {

			// Exceptions are logged and not rethrown, so run goes on with whatever the scanner
			// already holds.
			AnalysisLogger.log(e.getMessage());
		}
		return factTableRowCount;
	}

	private void mergepLSQLResultsInToScanExcel() {
		// When PL/SQL one-to-many results are enabled, they replace the matrix the scanner
		// computed.
		if (GlobalEnv.usePLSQL4O2M) {
			if (GlobalEnv.usePLSQL4O2MDEBUG) {
				debugPrint("tableFormatScanner.o2m", tableFormatScanner.o2m);
				debugPrint("pLSQLResults.o2m", pLSQLResults.getO2m());
				debugPrint("diffs", tableFormatScanner.o2m, pLSQLResults.getO2m());
				debugPrint("pLSQLResults.o2o", pLSQLResults.getO2o());
			}
			tableFormatScanner.o2m = pLSQLResults.getO2m();
			// The sax analysis is pointed at the same array, so both views share one matrix.
			tableFormatScanner.saxExcelAnalysis.o2m = tableFormatScanner.o2m;
		}
	}
	/**
	 * Logs a grid of the square o2m matrix, starting at index 1. The header row shows column
	 * indexes mod 10, and each row ends with the column's header text and its getCD value.
	 */
	private void debugPrint(String string, boolean[][] o2m ) {
		AnalysisLogger.log(string);
		StringBuilder sbLog = new StringBuilder();
		sbLog.append("\t");
		for (int i = 1; i < o2m.length; i++) {			
				sbLog.append(i % 10);
				sbLog.append(" ");
		}
		AnalysisLogger.log(sbLog.toString());
		
		int ind = 0;
		reader.getHeaderRow();
		for (int i = 1; i < o2m.length; i++) {
			sbLog = new StringBuilder();
			sbLog.append(i);
			sbLog.append("\t");
			for (int j = 1; j < o2m.length; j++) {
				// A true cell prints blank and a false cell prints a star.
				sbLog.append((o2m[i][j])?"  ":"* ");
			}
			AnalysisLogger.log(sbLog.toString()+tableFormatScanner.getHeaderText(i)+"("+getCD(i)+")");
		}
		AnalysisLogger.log();
	}
	
	/**
	 * Logs the same grid as the single-matrix version, but stars the cells where the two matrices
	 * differ. The second matrix must be at least as large as the first.
	 */
	private void debugPrint(String string,boolean[][] o2m1, boolean[][] o2m2) {
		AnalysisLogger.log(string);
		StringBuilder sbLog = new StringBuilder(string);
		sbLog.append("\t");
		for (int i = 1; i < o2m1.length; i++) {			
				sbLog.append(i % 10);
				sbLog.append(" ");
		}
		AnalysisLogger.log(sbLog.toString());
		for (int i = 1; i < o2m1.length; i++) {
			sbLog = new StringBuilder();
			sbLog.append(i);
			sbLog.append("\t");
			for (int j = 1; j < o2m1.length; j++) {
				sbLog.append((o2m1[i][j]==o2m2[i][j])?"  ":"* ");
			}
			AnalysisLogger.log(sbLog.toString()+tableFormatScanner.getHeaderText(i)+"("+getCD(i)+")");
		}
		AnalysisLogger.log();
	}
	
	/**
	 * Both getCD overloads delegate to the PL/SQL results, by column index or by column name.
	 */
	long getCD(int colId) {
		return pLSQLResults.getCD(colId);
	}
	
	long getCD(String colName) {
		return pLSQLResults.getCD(colName);
	}
	
	/**
	 * Logs the one-to-one array on one line after the label, starting at index 0.
	 */
	private void debugPrint(String string, int[] o2o) {
		StringBuilder sbLog = new StringBuilder(string);
		for (int i = 0; i < o2o.length; i++) {			
				sbLog.append(o2o[i]);
				sbLog.append(" ");
		}
		AnalysisLogger.log(sbLog.toString());
	}
	// create structures and analyze results holders
	private AutoCubeData generateAutoCubeData(String excelPathOrEssDatasoure,
			String sheetName, TableFormatScanner tableFormatScanner, ReaderType type) {

		// Column types are set on the scanner before the AutoCubeData that wraps it is built.
		ColumnType[] columnTypes = tableFormatScanner.setAndRetrieveColumnsType();
		AutoCubeData autoCubeData = new AutoCubeData(tableFormatScanner, columnTypes, excelPathOrEssDatasoure, sheetName);
		autoCubeData.setColumnsCounts(tableFormatScanner.getColumns());
		autoCubeData.setColumnOffset(tableFormatScanner.getColumnOffset());
		autoCubeData.setAccuracy(this.accuracy);
		
		// An OAV source is a JDBC string that also contains "OAV:".
		boolean oav = excelPathOrEssDatasoure.contains("jdbc:") && excelPathOrEssDatasoure.contains("OAV:");
		// Only Essbase or JDBC readers get the fact table name, and only when jdbc is set, the
		// source is OAV, or the sheet is discoverDimensionTables.
		if ((type == ReaderType.READER_ESSBASE || type == ReaderType.READER_JDBC)
				&& (jdbc != null || oav || "discoverDimensionTables".equals(sheetName))) {
			if (type == ReaderType.READER_ESSBASE && jdbc!=null) {
				autoCubeData.dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
			}
			autoCubeData.setTableName(factTable);
		}
		return autoCubeData;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public Analyze generateAnalyzeExcel(AutoCubeData autoCubeData) {
		Analyze analyzeExcel = new Analyze(autoCubeData);
		analyzeExcel.prepareAnalyzeTabularData();
		return analyzeExcel;
	}

	public boolean isOracleDB() {
		// Checks for the Oracle JDBC prefix; a null source gives false.
		if ( excelPathOrEssDatasoure != null && excelPathOrEssDatasoure.contains("jdbc:oracle"))
			return true;
		else
			return false;
	}

	/**
	 * start the task
	 */
	public void start() {
		
		this.err="";
		// The thread is created once; later calls only reset err.
		if (thread==null) {
			System.out.println("********** IN starting thread  before *****"+this.threadName);
			thread = new Thread(this,threadName);
			thread.start();
			 System.out.println("********** IN starting thread  after *****"+this.threadName);
		}
	}

	public void setFactDimRatio(float factDimRatio) {
		this.factDimRatio = factDimRatio;
	}

	public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
		this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
	}
}
