/*
 * Holds one sheet's name, its merged regions and its rows, kept either in a fixed array or in a
 * list, each with its own setter. addNewArrayEntry writes one array slot and records that index as
 * the last one filled. getArrayRow and getListRow return null for out-of-range numbers.
 */
package oracle.schema.analysis.readers;

import java.util.ArrayList;

import oracle.schema.analysis.util.UnstructCellRangeAddress;

public class ReaderSheet {

	private ArrayList<UnstructCellRangeAddress> mergedRegions=null;
	private String name="";
	private int mergedRegionsCount=0;
	private ReaderRow[] rows=null;

	private ArrayList<ReaderRow>rowsList=null;
	private int lastArrayIndexWithValue=0;

	public ReaderRow[] getRows() {
		return rows;
	}

	/**
	 * setRows must come first. The recorded index is whatever was written last, even if a higher
	 * slot was filled earlier.
	 */
	public void addNewArrayEntry(int index,ReaderRow newRow){
		rows[index]=newRow;
		setLastArrayIndexWithValue(index);
	}

	public void setRows(ReaderRow[] rows) {
		this.rows = rows;
	}

	public ReaderSheet(String sheetName){
		name=sheetName;
	}

	public String getName() {
		return name;
	}

	public ArrayList<ReaderRow> getRowsList() {
		return rowsList;
	}

	public void setRowsList(ArrayList<ReaderRow> rowsList) {
		this.rowsList = rowsList;
	}

	/**
	 * setRowsList must come first, since the bounds check reads the list's size.
	 */
	public ReaderRow getListRow(int num){
		if (num< 0|| num>=rowsList.size())
			return null;
		return rowsList.get(num);
	}

	public ReaderRow getArrayRow(int num){
		if (num< 0|| num>=rows.length)
			return null;
		return rows[num];
	}


	/**
	 * Counted from the list, so null gives 0; the mergedRegionsCount field plays no part.
	 */
	public int getMergedRegionsCount() {
		if (mergedRegions==null)
			return 0;
		return mergedRegions.size();
	}

	public  ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return mergedRegions;
	}

	public void setMergedRegions(ArrayList<UnstructCellRangeAddress> ranges) {
		this.mergedRegions=ranges;
	}

	public int getLastArrayIndexWithValue() {
		return lastArrayIndexWithValue;
	}

	public void setLastArrayIndexWithValue(int lastArrayIndexWithValue) {
		this.lastArrayIndexWithValue = lastArrayIndexWithValue;
	}
}
