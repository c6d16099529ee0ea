/*
 * Converts between spreadsheet-style cell references and zero-based numbers: leading letters give
 * a column index, the digits after them give a row index, and a column index maps back to at most
 * four letters.
 */
package oracle.schema.analysis.util;

public class ExcelTypesParsing {
	private static final String excelDigigits="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int base=excelDigigits.length(); // 26
	private static final int base1 = base*base; 
	private static final int base2 = base*base*base;
	private static final int baseOffset = 'A'-1; // to get 1 as first char
	/**
	 * really mostly for excel, as upper case column number index
	 * @param str
	 * @return
	 */
	public static int stringToExcelColumnNumber(String str) {
		int sum = 0;
		for (char c: str.toCharArray()) {
			// Stops at the first character below 'A', so "B12" reads only "B"; "AB" sums
			// 1*26+2=28, returned as 27.
			if (c < 'A') {
				break; // we are getting a number
			}
			sum *= base;
			sum += c - baseOffset;
		}
		return sum-1;
	}
	/**
	 * start row number is 0
	 * @param str
	 * @return
	 */
	public static int stringToExcelRowNumber(String str) {
		int cnt = 0;
		for (char c: str.toCharArray()) {
			++cnt;
			// "B12" reaches '1' with cnt=2 and parses "12" to return 11; a failed parse moves on
			// to the next character.
			if (c < 'A') {
				try {
					return  Integer.valueOf(str.substring(cnt-1))-1;
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return -1;
	}
	public static String columnNumberToExcelString(int col) {
		String res="";
		// Each quotient drops one before dividing again; 27 gives q1=1, q2=0, d1=0, d0=1, hence
		// "AB".
		int q1 = col/base;
		int q2 = (q1-1)/base;
		int q3 = (q2-1)/base;
		int d3 = (q3-1)%base;
		int d2 = (q2-1)%base;
		int d1 = (q1-1)%base;
		int d0 = col%base;
		// base 26
		if (q3 != 0) {
			res = excelDigigits.substring(d3,d3+1)
					+excelDigigits.substring(d2,d2+1)
					+excelDigigits.substring(d1,d1+1)
					+excelDigigits.substring(d0,d0+1);
		} else if (q2!= 0) {
			res = excelDigigits.substring(d2,d2+1)
					+excelDigigits.substring(d1,d1+1)
					+excelDigigits.substring(d0,d0+1);
		}  else if (q1!= 0) {
			res = excelDigigits.substring(d1,d1+1)
					+excelDigigits.substring(d0,d0+1);
		}  else {
			res = excelDigigits.substring(d0,d0+1);
		}
		return res;
	}
}
