/*
 * Holds one row as a ReaderCell array indexed by column position, built either from a list of
 * cells or by splitting one CSV line. The CSV path splits the line with csvSplite, types each
 * field in createAndAddCSVCell and stores fields from index 1, leaving slot 0 null. isEmpty and
 * getNumberOfRealCells start at index 1 for both kinds of row. Accessors report the first data
 * column, one past the last, and the field count.
 */
package oracle.schema.analysis.readers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.schema.analysis.log.AnalysisLogger;

public class ReaderRow  {

	/**
	 * Span from the first to the last data column, gaps included.
	 */
	private int numberOfFields=0;
	private int firstCellWithDataIndex=0;
	private int lastCellWithDataPlusOneIndex=0;
	private long rowNum=0;

  public ReaderCell[] cells;

  /**
   * Per instance; only the character equal to it splits a CSV line.
   */
  private char delimiter= ',';

	/*
	 sets the delimiter for use in reading CSV rows
     */
	public boolean setDelimiter(char del){
		// An unsupported character is logged and the current delimiter is kept.
		if (",;|\t".indexOf(del) < 0){
			AnalysisLogger.log("Internal error: delimiter ("+del+") not supported");
			return false;
		}
		delimiter=del;
		return true;
	}

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");

  /*
  Places each cell of rowList at its column index; columns without a cell stay null
   */
  
  public ReaderRow(List<ReaderCell> rowList, long rowNum) {
	  // Takes the first and last list elements as the column bounds, so the list must be in
	  // ascending column order; an element with a higher index than the last one would not fit the
	  // array.
	  if (rowList!=null && rowList.size()>0) {
		  	firstCellWithDataIndex = rowList.get(0).getColumnIndex();
        lastCellWithDataPlusOneIndex =rowList.get(rowList.size()-1).getColumnIndex()+1;
	  }
	 	// Cells at columns 2 and 5 give first 2, one-past-last 6 and 4 fields; a null or empty
	 	// list leaves all three at 0 and an empty array.
	 	numberOfFields=lastCellWithDataPlusOneIndex-firstCellWithDataIndex;

	  this.rowNum=rowNum;

	  // Sized to one past the last column, so slots before the first data column stay null.
	  cells=new ReaderCell[lastCellWithDataPlusOneIndex];
	  if (rowList!=null)
	  for (int i = 0;i<rowList.size();i++)
    	cells[rowList.get(i).getColumnIndex()] = rowList.get(i);


	}

	/*
		Simple csv parser: a field containing the delimiter must be double quoted.
		Cells are stored from index 1.
	*/

	public ReaderRow(String csvRow, int rowNum, char del){
		firstCellWithDataIndex=1;

		if (del != delimiter){
			setDelimiter(del);
		}

		String[] elements = csvSplite(csvRow);

		// "a,b,c" gives 3 elements, one-past-last 4, 3 fields and a 4-slot array with slot 0 null.
		lastCellWithDataPlusOneIndex=elements.length+1;
		numberOfFields=lastCellWithDataPlusOneIndex-firstCellWithDataIndex;

	    cells=new ReaderCell[numberOfFields+1];
		int index=1;
		for (String element : elements) {

			createAndAddCSVCell(element,index++);

		}
		this.rowNum=rowNum;
	}

	/**
	 * Splits on the delimiter outside quotes, and a backslash escapes the next character. A quoted
	 * field loses the characters right after the delimiter and right before it. Doubled quotes
	 * become one: "a,\"b,c\",d" gives a, b,c and d, and "\"x\"\"y\"" gives x"y.
	 */
	private String[] csvSplite(String csv){

		String fields[]=new String[1024];  // initial capacity, grown as needed

		boolean inQuote = false;
		boolean escapeChar=false;
		boolean escapeQuote=false; // for fields with "" where there is content
		boolean fieldHasQuotes=false;

		// Position of the delimiter that closed the last field; -1 makes the first field start at
		// 0.
		int lastPos=-1;
		// -3 keeps a quote at position 0 from looking adjacent to an earlier quote, which -1
		// would.
		int lastQuote=-3;

		int pos=-1;
		int field=0;
		String val="";

		for (char c:csv.toCharArray()){
			pos++;
			switch (c) {
                  case '\\':
                  		// Toggling makes a second backslash cancel the first.
                  		escapeChar=(escapeChar)?false:true;
                      break;
                  case '"':
                      // An escaped quote neither toggles quoting nor marks the field as quoted.
                      if (!escapeChar){
						  if (lastQuote == pos - 1)
                          escapeQuote=true;

						  inQuote = (inQuote)?false:true;

						  fieldHasQuotes=true;
						  lastQuote = pos;
					  }
                      break;
						case ';':
						case ',':
						case '|':
						case '\t':
                      if (c==delimiter){
					  if (!inQuote && !escapeChar){
						  if (fieldHasQuotes)
							  val=csv.substring(lastPos+2,pos-1);
						  else
						  	val=csv.substring(lastPos+1,pos);
						  if (escapeQuote)
							  val=val.replaceAll("\"\"","\"");

						  // Growth keeps one spare slot at the end of the array.
						  if (field >= fields.length-1) // minus one, array have to end somewhere
							  fields=reSize(fields,field);
						  fields[field++]=val;
						  lastPos=pos;
						  escapeQuote=false;
						  fieldHasQuotes=false;
					  }
				  }
                      break;
              }
			if (c != '\\')
				escapeChar=false; // an escape applies only to the next character
		}
		// A line ending in a delimiter adds no empty last field ("a,b," gives 2 fields), and an
		// empty line gives none.
		if (pos>lastPos){ // get last val
			if (fieldHasQuotes)
				val=csv.substring(lastPos+2,pos);
			else
			  val=csv.substring(lastPos+1,pos+1);
			if (escapeQuote)
				val=val.replaceAll("\"\"","\"");

			if (field >= fields.length-1) // minus one, array have to end somewhere
				fields=reSize(fields,field);
			fields[field++]=val;
		}

		return Arrays.copyOfRange(fields,0,field);

	}

	/**
	 * Doubles until len is below newLen - 1: 1024 slots with len 1023 grow to 2048.
	 */
	private String[] reSize(String[] old,int len){
		int newLen=old.length;
		while (len >=newLen-1){  // double the length until the field fits
			newLen*=2;
		}
		String[] newString=new String[newLen];
		System.arraycopy(old,0,newString,0,old.length);
		return newString;
	}

	/**
	 * Only isEmpty, getNumberOfRealCells and getCellBlankAsNull handle the null array.
	 */
	public ReaderRow() {
  	cells=null;
	}

	public ReaderRow(int rowNum) {
  	cells=null;
  	this.rowNum=rowNum;
	}


    public boolean isEmpty(){
	    // a row is empty when no cell holds a non-empty value
	    if (cells == null){
	    	return true;
	    }

      // Starts at 1, so a value in column 0 of a list-built row is never counted.
      for (int i=1; i<cells.length; i++) {
      	if (cells[i] != null && cells[i].getValue() !=  null && !cells[i].getValue().equals("")){
      		return false;
	      }
      }
      return true;
    }

  public int getNumberOfRealCells(){
    int cellCount = 0;
    if (cells == null){
      return 0;
    }

    for (int i=1; i<cells.length; i++){
      if (cells[i] != null && cells[i].getValue() != null && !cells[i].getValue().equals("")){
        cellCount++;
      }
    }
    return cellCount;
  }


	private void createAndAddCSVCell(String element, int index){

		boolean isDateFormat=false;
		ReaderCell.ERCellType cellFormat= ReaderCell.ERCellType.STRING;
		// Empty fields are BLANK, text that NumberParser.isNumber accepts is NUMERIC, anything
		// else is STRING, and the date flag and style are always false and 0.
		if (element.length()==0) { // length 0 for an empty string
			cellFormat = ReaderCell.ERCellType.BLANK;
		}
		else {
			if ( ReaderCell.isStringActuallyNumeric(element)) {
				cellFormat= ReaderCell.ERCellType.NUMERIC;
			}
		}
		ReaderCell newCell=new ReaderCell(cellFormat,element,index,isDateFormat,0);
		// for text/csv files, styles or any meta information about cells is not captured
		cells[index++]=newCell;

	}



	/**
	 * For CSV rows this equals the element count; for list rows it is the column span.
	 */
	public int getNumberOfHeaderFields() {
		return numberOfFields;
	}


	/**
	 * One less than the array length: the field count for CSV rows, the last data column for list
	 * rows.
	 */
	public int getNumberOfFields() {
		return cells.length-1;
	}

	public int getFirstCellNum(){
		return firstCellWithDataIndex;
	}

	public  int getLastCellNum(){
		return lastCellWithDataPlusOneIndex;
	}

	public long getRowNum(){
		return rowNum;
	}

	/**
	 * Returns null for a null array, an out-of-range index (the exception is caught), a missing
	 * slot or a BLANK cell.
	 */
	public ReaderCell getCellBlankAsNull(int index) {
	  	if (cells==null)
				return null;
	  	try{
	  		if (cells[index]==null||cells[index].type == ReaderCell.ERCellType.BLANK){
	  			return null;
	  		}

				return cells[index];
			}
			catch (Exception x){
	  			return null;
			}
  }

	/**
	 * An index at or past the end returns null, but a negative index throws.
	 */
	public  ReaderCell getCell(int index) {
		if (index >= cells.length)
			return null;
		return cells[index];
  }

	/**
	 * One entry per slot, including null entries for gaps and slot 0.
	 */
	public ArrayList<String> getTextList(){
  	ArrayList<String>arr=new ArrayList<String>();
  	for (ReaderCell c:cells){
  		if (c != null)
        arr.add(c.getValue());
  		else
  			arr.add (null);
		}
		return arr;
	}

	public  String toString(){
		 StringBuilder sb = new StringBuilder();
		 sb.append("[row "+rowNum+"] (");
		 for (int i=0;i<cells.length;i++){
       ReaderCell cell=cells[i];
       String val=(cell==null)?"NULL":cell.getValue();
       String cellStyle=(cell!=null && cell.getCellNumericStyle()!=-1)? "[nstyle=" + cell.getCellNumericStyle():"";
			 sb.append("["+i+"]" + cellStyle + "=\""+val+"\"");
       if (i!=cells.length -1)
		    sb.append(",");
		 }
		 sb.append(")");
		 return sb.toString();

  }

}
