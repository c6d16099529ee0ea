/*
 * Writes analysis output text to a file whose directory depends on the dimension designation mode
 * and whose name is the source file's name plus a suffix. The static resultPath and suffix are
 * shared by every instance. The mode constructor resets resultPath from AUTOCUBE_RESULT_PATH and
 * appends the mode's subdirectory, then CreateFile opens a PrintWriter there. writeResult and
 * close act only when the writer opened, so a failed open drops output without further notice. The
 * static path helpers build the same mode-based layout for result and expected result files.
 */
package oracle.schema.analysis.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import oracle.schema.analysis.core.AutoCubeData.DimDesignationMode;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCString;

/**
 *
 * The Result Handler get the TableFormatScanner results from parsing the Smart Excel file
 * writes it to a file named as the excel file (+.result at the end)
 * 
 * 
 */
public class ResultHandler {
	/**
	 * Static, so each mode constructor overwrites it for every instance.
	 */
	public static String resultPath = null;
	/**
	 * Appended to every file name CreateFile opens; setSuffix affects only files created
	 * afterwards.
	 */
	public static String suffix = ".result";
	PrintWriter writer = null;
	public static final String DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS = "AttributesAsMultilevelResults";
	public static final String DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS = "AttributesAsFlatResults";
	public static final String DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS = "AttributesAsAttributesResults";
	public static final String DIR_DIM_DESIGNATION_MODE_ALL_FLAT = "AllFlat";
	public static final String DIR_CONVERT_TO_CSV = "ExcelToCsv";
	public static final String DIR_DIM_DESIGNATION_MODE_OAV = "OAV";
	public static final String DIR_DIM_DESIGNATION_MODE_OAV_DIM = "OAV_DIM";
	public static final String DIR_DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM = "OAV_SNOWFLAKE_DIM";

	public static void setSuffix(String suffix) {
		ResultHandler.suffix = suffix;
	}

	public ResultHandler(String fileName, DimDesignationMode dimMode) {
		resultPath = GlobalEnv.getString("AUTOCUBE_RESULT_PATH");

		// Example: with AUTOCUBE_RESULT_PATH /r, mode OAV and file data/sales.xlsx, resultPath
		// becomes /r/OAV and CreateFile opens /r/OAV/sales.xlsx.result.
		if (resultPath != null) {
			addSubDirToBaseResultsDir(dimMode);
			try {
				fileName = getResultPathForFile(fileName, dimMode);
			} catch (Exception e1) {
                AnalysisLogger.logError(e1.getMessage());
			}
			CreateFile(fileName);
		} else {
			AnalysisLogger.log("####################################################################");
			AnalysisLogger.log("AUTOCUBE_RESULT_PATH not defined in environment - please define it !");
			AnalysisLogger.log("####################################################################");
			// An unset result path ends the whole process.
			System.exit(0);
		}
	}

	/**
	 * Uses whatever resultPath an earlier mode constructor left; if it is still null, no writer is
	 * opened.
	 */
	public ResultHandler(String fullPathFile) {
		CreateFile(fullPathFile);
	}

	private void CreateFile(String fileName) {

		if (resultPath == null) {
			AnalysisLogger
					.log("AUTOCUBE_RESULT_PATH environment variable not defined. Skipping creation of result file.");
			return;
		} else {
			File fullPathFile = new File(fileName);

			// Only the last name part of fileName is kept, so any directories in it are ignored.
			File f = new File(resultPath, fullPathFile.getName() + suffix);
			String fullPath = f.getPath();

			File dir = new File(resultPath);
			if (!dir.exists()) {
				// mkdir creates only the last directory level.
				dir.mkdir();
			}
			try {
				writer = new PrintWriter(fullPath);
			} catch (FileNotFoundException e) {
				// When the file cannot be opened, the writer stays null and later writes are
				// skipped.
				AnalysisLogger.log("Error can't write file " + fullPath + " Reason:" + e.getMessage());
			}
		}
	}

	public static String getResultPathForFile(String file, DimDesignationMode dimMode) throws Exception {
		String path = GlobalEnv.getString("AUTOCUBE_RESULT_PATH");
		if (path == null)
			throw new Exception("base path for results not set. Please set AUTOCUBE_RESULT_PATH");

		String resultFileName = file;
		
		// JDBC sources are turned into a file name by JDBCString instead of being used as paths.
		if (file.contains("jdbc:")) {
			resultFileName = JDBCString.combineNameFromJDBCString(file);
		}
		File fullPath = new File(path, getSubDirOfDimMode(dimMode));
		fullPath = new File(fullPath, resultFileName);

		return fullPath.getPath();
	}
	
	public static String getExpectedResultPathForFile(String file, DimDesignationMode dimMode) throws Exception {
		String path = GlobalEnv.getString("AUTOCUBE_EXPECTED_RESULT_PATH");
		if (path == null)
			throw new Exception("base path for results not set. Please set AUTOCUBE_EXPECTED_RESULT_PATH");

		String expectedResultFileName = file;
		
		if (file.contains("jdbc:")) {
			expectedResultFileName = JDBCString.combineNameFromJDBCString(file);
		}
		File fullPath = new File(path, getSubDirOfDimMode(dimMode));
		fullPath = new File(fullPath, expectedResultFileName);

		return fullPath.getPath();
	}

	private void addSubDirToBaseResultsDir(DimDesignationMode dimMode) {
		File path = new File(resultPath);
		String subDir = ResultHandler.getSubDirOfDimMode(dimMode);
		path = new File(path, subDir);
		resultPath = path.getPath();
	}

	private static String getSubDirOfDimMode(DimDesignationMode dimMode) {
		switch (dimMode) {
		case DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS:
			return DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
		case DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS:
			return DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
		case DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS:
			return DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
		case DIM_DESIGNATION_MODE_ALL_FLAT:
			return DIR_DIM_DESIGNATION_MODE_ALL_FLAT;
		case DIM_DESIGNATION_MODE_OAV:
			return DIR_DIM_DESIGNATION_MODE_OAV;
		case DIM_DESIGNATION_MODE_OAV_DIM:
			return DIR_DIM_DESIGNATION_MODE_OAV_DIM;
		case DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM:
			return DIR_DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
		case CONVERT_TO_CSV:
			return DIR_CONVERT_TO_CSV;
		// A mode with no case here maps to the UNKNOWN_DIM_DESIGNATION_MODE directory.
		default:
			return "UNKNOWN_DIM_DESIGNATION_MODE";
		}

	}

	/**
	 * Write the fileContent into the result file
	 * 
	 * @param fileContent
	 */
	public void writeResult(String fileContent) {
		// Text is printed without an added line break.
		if (writer != null) {
			writer.print(fileContent);
		}
	}

	/**
	 * Close the result file
	 * 
	 */
	public void close() {
		if (writer != null) {
			writer.close();
		}
	}

}
