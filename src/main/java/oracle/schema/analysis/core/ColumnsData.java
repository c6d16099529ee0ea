/*
 * Keeps each column's settings twice: an original copy set at construction and a custom copy that
 * starts equal and is changed through setters. wasChanged compares the two copies to tell whether
 * the user edited the column. The Excel column name and number sit outside that pairing, and
 * getExcelColumnIndex turns the number into Excel form through ExcelTypesParsing. The constructors
 * differ only in whether a dimension level and a measure-sum-duplicate flag are given; when they
 * are not, the level is 0 and the flag stays false in both copies.
 */
package oracle.schema.analysis.core;

import oracle.schema.analysis.util.ExcelTypesParsing;

//This class is responsible for data operation for each column.
public class ColumnsData {
	private int startColumnId;
	// original data
	private String origColumnName;// original column title
	private EssbaseColumnType origColType;// column type
	private int origBaseDimensionId;// base dimension id
	private int origDimensionLevele;// compute level in dimension
	private String origDimensionName;// original dimension name
	/**
	 * Stays false unless a constructor that takes the flag is used or its setter is called.
	 */
	private boolean origMeasureSumDuplicate;
	// modifications
	private String customColumnName;// user-defined column title
	private EssbaseColumnType customColType;// user-defined column type
	private int customBaseDimensionId;// user-defined base dimension id
	private int customDimensionLevele;// compute level in dimension
	private String customDimensionName;// user-defined dimension name
	private boolean customMeasureSumDuplicate;
	// safe data
	private String excelColumnName;// column name in Excel
	private int excelColumnNumber;// column ID in Excel(starts from 1)

	public ColumnsData(int startColumnId, String columnName, EssbaseColumnType eColType, int baseDimensionId,
			String dimensionName, boolean measureSumDuplicate, String excelColumnName, int excelColumnNumber) {
		this.startColumnId = startColumnId;
		// Setting the original data
		this.origColumnName = columnName;
		this.origColType = eColType;
		this.origBaseDimensionId = baseDimensionId;
		this.setOrigDimensionLevele(0);// 0 default
		this.origDimensionName = dimensionName;
		// Setting the modification staff
		this.customColumnName = columnName;
		this.customColType = eColType;
		this.customBaseDimensionId = baseDimensionId;
		this.setCustomDimensionLevele(0);// 0 default
		this.customDimensionName = dimensionName;
		this.excelColumnName = excelColumnName;
		this.excelColumnNumber = excelColumnNumber;
		// setOrigMeasureSumDuplicate returns its argument, so this single expression gives both
		// copies the same flag.
		this.setCustomMeasureSumDuplicate(this.setOrigMeasureSumDuplicate(measureSumDuplicate));
	}

	/**
	 * Takes no flag, so both copies keep the false default and the level is 0.
	 */
	public ColumnsData(int startColumnId, String columnName, EssbaseColumnType eColType, int baseDimensionId,
			String dimensionName, String excelColumnName, int excelColumnNumber) {
		this.startColumnId = startColumnId;
		// Setting the original data
		this.origColumnName = columnName;
		this.origColType = eColType;
		this.origBaseDimensionId = baseDimensionId;
		this.setOrigDimensionLevele(0);// 0 default
		this.origDimensionName = dimensionName;
		// Setting the modification staff
		this.customColumnName = columnName;
		this.customColType = eColType;
		this.customBaseDimensionId = baseDimensionId;
		this.setCustomDimensionLevele(0);// 0 default
		this.customDimensionName = dimensionName;
		this.excelColumnName = excelColumnName;
		this.excelColumnNumber = excelColumnNumber;
	}

	public ColumnsData(int startColumnId, String columnName, EssbaseColumnType eColType, int baseDimensionId,
			int baseDimensionLevele, String dimensionName, boolean measureSumDuplicate, String excelColumnName,
			int excelColumnNumber) {
		// Delegates all shared fields to the level-taking constructor, then sets the flag in both
		// copies.
		this(startColumnId, columnName, eColType, baseDimensionId, baseDimensionLevele, dimensionName,
				excelColumnName, excelColumnNumber);
		this.setCustomMeasureSumDuplicate(this.setOrigMeasureSumDuplicate(measureSumDuplicate));
	}

	/**
	 * The given level goes into both copies, unlike the first two constructors, which use 0.
	 */
	public ColumnsData(int startColumnId, String columnName, EssbaseColumnType eColType, int baseDimensionId,
			int baseDimensionLevele, String dimensionName, String excelColumnName, int excelColumnNumber) {
		this.startColumnId = startColumnId;
		// Setting the original data
		this.origColumnName = columnName;
		this.origColType = eColType;
		this.origBaseDimensionId = baseDimensionId;
		this.setOrigDimensionLevele(baseDimensionLevele);
		this.origDimensionName = dimensionName;
		// Setting the modification staff
		this.customColumnName = columnName;
		this.customColType = eColType;
		this.customBaseDimensionId = baseDimensionId;
		this.setCustomDimensionLevele(baseDimensionLevele);
		this.customDimensionName = dimensionName;
		this.excelColumnName = excelColumnName;
		this.excelColumnNumber = excelColumnNumber;
	}

	public void setStartColumnId(int startColumnId) {
		this.startColumnId = startColumnId;
	}

	public int getStartColumnId() {
		return this.startColumnId;
	}

	public void setOrigColumnName(String origColumnName) {
		this.origColumnName = origColumnName;
	}

	public String getOrigColumnName() {
		return this.origColumnName;
	}

	public void setOrigColType(EssbaseColumnType origColType) {
		this.origColType = origColType;
	}

	public EssbaseColumnType getOrigColType() {
		return this.origColType;
	}

	public void setOrigBaseDimensionId(int origBaseDimensionId) {
		this.origBaseDimensionId = origBaseDimensionId;
	}

	public int getOrigBaseDimensionId() {
		return this.origBaseDimensionId;
	}

	public void setOrigDimensionName(String origDimensionName) {
		this.origDimensionName = origDimensionName;
	}

	public String getOrigDimensionName() {
		return this.origDimensionName;
	}

	public void setCustomColumnName(String customColumnName) {
		this.customColumnName = customColumnName;
	}

	public String getCustomColumnName() {
		return this.customColumnName;
	}

	public void setCustomColType(EssbaseColumnType customColType) {
		this.customColType = customColType;
	}

	public EssbaseColumnType getCustomColType() {
		return this.customColType;
	}

	public void setCustomBaseDimensionId(int customBaseDimensionId) {
		this.customBaseDimensionId = customBaseDimensionId;
	}

	public int getCustomBaseDimensionId() {
		return this.customBaseDimensionId;
	}

	public void setCustomDimensionName(String customDimensionName) {
		this.customDimensionName = customDimensionName;
	}

	public String getCustomDimensionName() {
		return this.customDimensionName;
	}

	/**
	 * A null custom type reads as IGNORE's text "Skip", so callers always get a string.
	 */
	public String getCustomColTypeValue() {
		if (customColType == null)
			return EssbaseColumnType.IGNORE.getValue();
		return customColType.getValue();
	}

	public void setCustomColTypeValue(String value) {
		// Null, empty or unrecognised text becomes IGNORE through fromValue, so any value read
		// back from getCustomColTypeValue maps to a type again.
		customColType = EssbaseColumnType.fromValue(value);
	}

	// For the Excel part
	public int getExcelColumnNumber() {
		return this.excelColumnNumber;
	}

	public void setExcelColumnNumber(int excelColumnNumber) {
		this.excelColumnNumber = excelColumnNumber;
	}

	public String getExcelColumnName() {
		return this.excelColumnName;
	}

	public void setExcelColumnName(String excelColumnName) {
		this.excelColumnName = excelColumnName;
	}

	public String getExcelColumnIndex() {
		// Subtracts 1 to turn the 1-based Excel column number into the 0-based index passed on.
		return ExcelTypesParsing.columnNumberToExcelString(this.excelColumnNumber - 1);
	}

	public boolean isOrigMeasureSumDuplicate() {
		return origMeasureSumDuplicate;
	}

	/**
	 * Returns its argument so a constructor can pass the same value on to
	 * setCustomMeasureSumDuplicate.
	 */
	public boolean setOrigMeasureSumDuplicate(boolean origMeasureSumDuplicate) {
		this.origMeasureSumDuplicate = origMeasureSumDuplicate;
		return origMeasureSumDuplicate;
	}

	public boolean isCustomMeasureSumDuplicate() {
		return customMeasureSumDuplicate;
	}

	public void setCustomMeasureSumDuplicate(boolean customMeasureSumDuplicate) {
		this.customMeasureSumDuplicate = customMeasureSumDuplicate;
	}

	public int getOrigDimensionLevele() {
		return origDimensionLevele;
	}

	public void setOrigDimensionLevele(int origDimensionLevele) {
		this.origDimensionLevele = origDimensionLevele;
	}

	public int getCustomDimensionLevele() {
		return customDimensionLevele;
	}

	public void setCustomDimensionLevele(int customDimensionLevele) {
		this.customDimensionLevele = customDimensionLevele;
	}

	/**
	 * Compares type, base dimension, level, dimension name and flag; column names are not
	 * compared. origDimensionName must be non-null. A FORMULA custom type always counts as
	 * changed. Example: renaming only the custom column returns false.
	 */
	public boolean wasChanged() {
		if (origColType == customColType && origBaseDimensionId == customBaseDimensionId
				&& origDimensionLevele == customDimensionLevele && origDimensionName.equals(customDimensionName)
				&& origMeasureSumDuplicate == customMeasureSumDuplicate
				&& (customColType != EssbaseColumnType.FORMULA)) {
			return false;
		}
		return true;
	}

}
