/*
 * Holds a rectangular cell range as its first and last row and column. It is built either from
 * four numbers or from a "start:end" cell reference string that ExcelTypesParsing splits into row
 * and column numbers.
 */
package oracle.schema.analysis.util;

public class UnstructCellRangeAddress {

    public int firstRow ;
    public int firstCol ;
    public int lastRow  ;
    public int lastCol ;

    public UnstructCellRangeAddress(int _firstRow, int _firstCol, int _lastRow , int _lastCol  ) {
        this.firstRow = _firstRow;
        this.firstCol = _firstCol;
        this.lastRow = _lastRow ;
        this.lastCol = _lastCol;
    }

    public UnstructCellRangeAddress(String range){
        // A null, empty or colon-free string leaves all four fields at 0. Only the parts before
        // and after the first colon are read.
        if (range != null && !range.isEmpty() && range.contains(":")){
            String[] dim = range.split(":");
            this.firstRow = ExcelTypesParsing.stringToExcelRowNumber(dim[0]);
            this.firstCol = ExcelTypesParsing.stringToExcelColumnNumber(dim[0]);
            this.lastRow = ExcelTypesParsing.stringToExcelRowNumber(dim[1]);
            this.lastCol = ExcelTypesParsing.stringToExcelColumnNumber(dim[1]);
        }
    }

    public final int getFirstColumn() {
        return firstCol;
    }

    public final int getFirstRow() {
        return firstRow;
    }

    public final int getLastColumn() {
        return lastCol;
    }

    public final int getLastRow() {
        return lastRow;
    }

}
