/*
 * Holds one cell's raw text with a coarse type (BLANK, STRING, NUMERIC or BOOLEAN), its column
 * index, a date flag and a style index, and the typed getters parse that text on each call.
 * isInteger settles whether a numeric cell is whole either from the digits after its dot or by
 * stripping the text to digits and dots and parsing it. The numeric style is one static field
 * shared by every cell, so setCellNumericStyle on any cell changes what isCurrency,
 * isCustomNumeric and isInteger return for all cells.
 */
package oracle.schema.analysis.readers;

import java.util.regex.Pattern;

import oracle.schema.analysis.util.NumberParser;

public class ReaderCell{

  /**
   * getBooleanCellValue compares against this ignoring case, so "TRUE" and "True" read as true and
   * any other text, "1" included, reads as false.
   */
  private final static String TRUE="true";

  public enum ERCellType{BLANK,STRING,NUMERIC,BOOLEAN};
  /**
   * Public and mutable, and ReaderRow.getCellBlankAsNull reads it directly.
   */
  public ERCellType type =ERCellType.BLANK;


  private  String value="";

  // shared by all cells
  private static short cellNumericStyle=-1;


  /**
   * Slot this cell takes in ReaderRow's cells array.
   */
  private int index=0;
  private boolean isDateFormat=false;
  private int styleIndex=0;


  public ReaderCell(ERCellType type, String value,int index,boolean isDateFormat) {
    this.type=type;
    this.value=value;
    this.index=index;
    this.isDateFormat=isDateFormat;
  }

  /*
   Create a cell from a string value
   */
  public ReaderCell(String value,int index,boolean isDateFormat) {
    // A null value becomes an empty BLANK cell, so later getters never meet null.
    if(value==null)        {
      this.type=ERCellType.BLANK;
      value="";
    }
    else if(NumberParser.isNumericNonKey(value)){
        this.type = ERCellType.NUMERIC;
    }
    else{
      this.type=ERCellType.STRING;
    }

    this.value=value;
    this.index=index;
    this.isDateFormat=isDateFormat;
  }

  public ReaderCell(ERCellType type, String value,int index,boolean isDateFormat,int styleIndex) {
    this.type=type;
    this.value=value;
    this.index=index;
    this.isDateFormat=isDateFormat;
    this.styleIndex=styleIndex;
  }

  public String getValue(){
    return value;
  }

  public String getStringCellValue(){
    return value;
  }
  public boolean getBooleanCellValue(){
    if (value.equalsIgnoreCase(TRUE)) {
      return true;
    }
    return false;
  }
  /**
   * Throws NumberFormatException for text Double cannot parse, such as "abc" or "1,000".
   */
  public double getNumericCellValue(){
    return Double.valueOf(value);
  }

  public int getColumnIndex() {
	  return index;
  }

  public int getStyleIndex() {
	  return styleIndex;
  }

  public boolean isCellDateFormatted() {
    return isDateFormat;
  }

  public ERCellType getCellType(){
    return type;
  }

  public String toString(){
      return value;
  }

  /**
   * Only NUMERIC cells qualify. With a dot, the value is whole when every character after the
   * first dot is '0': "12.00" and "12." give true, "12.50" gives false. Without a dot, under a
   * custom or unset style and no date flag, the text is first stripped to digits and dots, so
   * "$1,200" becomes "1200" and gives true.
   */
  public boolean isInteger() {

    if (type != ERCellType.NUMERIC) {
      return false;
    }

    int indexOfDot = value.indexOf('.');
       if (indexOfDot >=0) {
        for (int i = indexOfDot+1; i < value.length(); i++) {
          if (value.charAt(i) != '0')
            return false;
        }
        return true;

       }

       String valueToUse=value;

       // A shared style of -1 means no style has been set.
       if (isCustomNumeric() || cellNumericStyle==-1) {

         if (!isDateFormat) {
           valueToUse = getCleanNumericDisplayValue();
       }
         }
         // Text such as "-" strips down to an empty string and counts as not whole.
         if (valueToUse==null||valueToUse.isEmpty())
             return false;

         Double tmp;
         try{
           tmp=Double.valueOf(valueToUse);
         } catch (Exception e){
           return false;
         }

         // Math.round returns a long, and 1200.0 equals 1200, so whole values pass.
         if (tmp==Math.round(tmp)){
           return true;
         }
        else{
          return false;
        }

  }

  /**
   * Accepts anything Double.parseDouble accepts, including "NaN", "1e5" and text with leading or
   * trailing spaces.
   */
  static boolean isNumeric(String str) {
    try {
      Double.parseDouble(str);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }


  /**
   * Thousands groups must have exactly three digits: "-1,234.56" and "2.5E-3" match, "1234,5" does
   * not.
   */
  final static Pattern DOUBLE = Pattern.compile(
    "^"                                      +  // start of string
      "[-+]?"                                + // opt sign
      "[0-9]+(,[0-9][0-9][0-9])*"            + // decimal w/ opt. comma delimiters
      "([\\.][0-9]+)?"                       + // decimal part w/ opt. fraction
      "([eE][+-]?[0-9]+)?"                   + // scientific notation w/ opt. exponent
      "$"
  );
  /**
   * Only these survive getCleanNumericDisplayValue, so signs, commas, currency marks and exponent
   * letters are dropped: "-1.5e3" becomes "1.53".
   */
  final static String allowedChars="0123456789.";

  /**
   * ReaderRow uses this to type CSV fields as NUMERIC.
   */
  public static boolean isStringActuallyNumeric(String str){

    return NumberParser.isNumber(str);
  }

  public  short getCellNumericStyle(){
    return cellNumericStyle;
  }

  /**
   * Writes the static field, so every cell sees the new style.
   */
  public  void setCellNumericStyle(short style){
    cellNumericStyle=style;
  }

  public boolean isCurrency(){
    if (cellNumericStyle == 2)
      return true;
    return false;
  }

  /**
   * Any positive shared style counts for a NUMERIC cell; 0 and -1 do not.
   */
  public boolean isCustomNumeric(){
    if (type==ERCellType.NUMERIC && cellNumericStyle > 0){
      return true;
    }
    return false;
  }

  public void setIsDateFormat(boolean dateFormat){
    this.isDateFormat=dateFormat;
  }

  public void setValue(String newVal){
    this.value=newVal;
  }

    /**
     * Scans only the first length characters; a length beyond the value's length throws
     * StringIndexOutOfBoundsException. Example: "(1,234.50)" gives "1234.50".
     */
    public String getCleanNumericDisplayValue(int length){
      StringBuilder cleanVal = new StringBuilder();
      cleanVal.setLength(0);

      for (int i=0;i<length;i++){
        char c=value.charAt(i);
        if (allowedChars.indexOf(c)>=0)
          cleanVal.append(c);
      }
      return cleanVal.toString();
    }

  public String getCleanNumericDisplayValue(){
    return getCleanNumericDisplayValue(value.length());
  }


}
