package oracle.schema.analysis.readers;

import java.util.ArrayList;

import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * One face for every reader (Excel, CSV, Essbase, JDBC): the analysis reads rows and reader facts through it.
 */
public class UnifiedReader {
	private ReaderInterface excelReader;
	private SaxExcelAnalysis saxExcelAnalysis;

	public UnifiedReader(ReaderInterface reader) {
		this.excelReader = reader;
	}

	public ReaderInterface getExcelReaderInternal() {
		return excelReader;
	}

	public ReaderType getReaderType() {
		return excelReader.getReaderType();
	}

	public long getRowCount() {
		return excelReader.getRowCount();
	}

	public long getNumberOfRowsInCurrentSheet() {
		return excelReader.getNumberOfRowsInCurrentSheet();
	}

	public ReaderRow getHeaderRow() {
		return excelReader.getHeaderRow();
	}

	public ReaderRow getNextRow() {
		return excelReader.getNextRow();
	}

	public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return excelReader.getMergedRegions();
	}

	public String getTableName() {
		return excelReader.getTableName();
	}

	public String[] getColumnType() {
		return excelReader.getColumnType();
	}

	// smart excel files carry the designation in their metadata: read only that
	public void loadMetadata() {
		excelReader.setReadMetadataOnly(true);
	}

	public void finish() throws Exception {
		excelReader.finish();
	}

	// the reader's own analysis when it keeps one, else one kept here for it
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		// The reader's own analysis takes precedence over the one kept here.
		SaxExcelAnalysis s = excelReader.getSaxExcelAnalysis();
		if (s != null) {
			return s;
		}
		// Created once and kept, so repeated calls return the same instance; JDBC readers get the
		// second flag set.
		if (saxExcelAnalysis == null) {
			saxExcelAnalysis = new SaxExcelAnalysis(true, getReaderType() == ReaderType.READER_JDBC);
		}
		return saxExcelAnalysis;
	}
}
