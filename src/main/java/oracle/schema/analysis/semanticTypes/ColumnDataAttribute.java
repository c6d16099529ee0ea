/*
 * Profiles a column's values. check scans each distinct value once, weighted by how often it
 * occurs, and tallies values with '@', dots, spaces, separators, week or quarter markers,
 * non-digits, a passing Luhn checksum, or a numeric form. It also sums lengths and squared lengths
 * for the mean and variance. Every constructor feeds each map entry through check. Those taking
 * table and column names also build the character-distribution analysis that contains needs on
 * both sides. A date/time format can be attached afterwards through setCDDF.
 */
package oracle.schema.analysis.semanticTypes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;

public class ColumnDataAttribute implements Serializable {
	private long luhnCnt = 0;
	private long valCnt = 0;
	private long valsWithShtrudles = 0;
	private long valsWithDots = 0;
	private long sumLength = 0, sumSquers = 0;
	private long valsWithNonDigits = 0;
	private long valsWithSeperators = 0;// '/', ':' or '-'
	private long valsWithSpaces = 0;
	private long valsWithOneSeperators = 0;
	private long valsWithWeeks = 0;
	private long valsWithQtrs = 0;

	private String cDDF = null;
	private long legalFixedPointVals = 0;
	private long legalFloatingdPointVals = 0;
	private AnalyzeColumnCharDistribution charDistr;
	private String columnName, columnType, tableName;
	private int cId;

	/**
	 * Each map value is an index into columnValuesCounts, whose entry is that value's occurrence
	 * count; an index past the array's end throws, and entries with a null index are skipped.
	 */
	public ColumnDataAttribute(HashMap<String, Integer> columnValues,
			int[] columnValuesCounts) {

		for (Map.Entry<String, Integer> e : columnValues.entrySet()) {
			if (e != null) {
				Integer v = e.getValue();
				if (v != null) {
					int ndx = v.intValue();
					check(e.getKey(), columnValuesCounts[ndx]);
				}
			}
		}
	}

	/**
	 * Here each map value is itself the occurrence count.
	 */
	public ColumnDataAttribute(HashMap<String, Integer> columnValues) {
		for (Map.Entry<String, Integer> e : columnValues.entrySet()) {
			if (e != null) {
				Integer v = e.getValue();
				if (v != null) {
					check(e.getKey(), v.longValue());
				}
			}
		}
	}

	public ColumnDataAttribute(String tableName, String columnName,
			String columnType,
			HashMap<String, Integer> columnValues, int[] columnValuesCounts, int cId) {
		this(columnValues, columnValuesCounts);
		this.columnName = columnName;
		this.columnType = columnType;
		this.tableName = tableName;
		this.cId = cId;
		// Only the named constructors build charDistr; the two map-only ones leave it, the names
		// and the type null.
		charDistr = new AnalyzeColumnCharDistribution(tableName, columnName,
				columnValues);
	}

	public ColumnDataAttribute(String tableName, String columnName,
			String columnType, HashMap<String, Integer> columnValues, int cId) {
		this(columnValues);
		this.columnName = columnName;
		this.columnType = columnType;
		this.tableName = tableName;
		this.cId = cId;
		charDistr = new AnalyzeColumnCharDistribution(tableName, columnName,
				columnValues);
	}

	/**
	 * Scans right to left, so the Luhn position counter i starts at the last digit; a null value
	 * counts as length zero and still adds count to valCnt.
	 */
	public void check(String value, long count) {
		int s1 = 0, s2 = 0, i = 0, len = 0;
		boolean hasShtrudle = false, hasNonDigits = false;
		int cntDash = 0, cntPlus = 0, cntComma = 0, cntE = 0, cntOthers = 0, cntDot = 0, cntSeperators = 0, cntSpaces = 0;
		int cntWeeks = 0, cntQtrs = 0;

		if (value != null) {
			len = value.length();
		}
		for (int z = len - 1; z >= 0; z--) {
			char c = value.charAt(z);
			int digit = Character.digit(c, 10);
			if (digit == -1) {
				switch (c) {
				case '-':
					cntDash++;
					break;
				case '+':
					cntPlus++;
					break;
				case ',':
					cntComma++;
					break;
				case 'e':
				case 'E':
					cntE++;
					break;
				case '.':
					cntDot++;
					break;
				case ' ':
					cntSpaces++;
					break;
				case '/':
				case ':':
					cntSeperators++;
					break;
				case '@':hasShtrudle = true;break;
				case 'w':
				case 'W':
					// Matches only when at least one character follows "WEEK", because z must be
					// below len-4.
					if( z < len-4 && value.substring(z).toUpperCase().startsWith("WEEK")) {
						cntWeeks++;
						break;
					}
					// not followed by "WEEK": handled like a quarter marker
				case 'q':
				// A Q, or a W taken as a quarter marker, in the last position is not counted.
				case 'Q':if(z < len-1) cntQtrs++; break;
				default:cntOthers++;break;
				}
				hasNonDigits = true;
			} else {
				// Luhn checksum over the digits, from the rightmost one
				if ((i++ % 2) == 0) {
					s1 += digit;
				} else {
					if (digit >= 5) {
						s2 += digit + digit - 9;
					} else {
						s2 += digit + digit;
					}
				}
			}
		}
		valCnt += count;
		sumLength += len * count;
		sumSquers += len * len * count;
		if (hasShtrudle)
			valsWithShtrudles += count;
		// Exactly one marker is needed; a value with two is not counted.
		if( cntWeeks == 1 )				valsWithWeeks += count;
		if( cntQtrs == 1 )  				valsWithQtrs+= count;
		if (cntDot > 0)				valsWithDots += count;
		if (cntSpaces > 0)			valsWithSpaces += count;
		// Dashes have their own counter in the switch but are counted as separators here.
		if( (cntSeperators+cntDash) > 0 )			valsWithSeperators += count;
		if( (cntSeperators+cntDash) == 1 )   valsWithOneSeperators += count;
		if (hasNonDigits)			valsWithNonDigits += count;
		// i > 0 demands at least one digit, since a value without digits gives 0, which is
		// divisible by 10.
		if (((s1 + s2) % 10) == 0 && i > 0) {
			luhnCnt += count;
		}
		// The comma limit is below ceil(len/4): "1,234,567" has len 9, limit 3 and two commas, so
		// it passes, and with no dot, sign or exponent it is fixed point too; both tallies rise by
		// one per call, not by count.
		if (!hasShtrudle && cntDot <= 1 && cntDash + cntPlus <= 2
				&& cntE <= 1 && cntComma < ((len + (4 - 1)) / 4)
				&& cntOthers + cntSeperators + cntSpaces <= 0) {
			++legalFloatingdPointVals;
			if (cntDot == 0 && cntDash + cntPlus <= 1 && cntE == 0) {
				++legalFixedPointVals;
			}
		}

	}

	/**
	 * True when this distribution score is at least the other's, the types are equal and each of
	 * this object's three patterns contains the other's; both objects need charDistr and
	 * columnType set.
	 */
	public boolean contains(ColumnDataAttribute to) {

		if (charDistr.getCD() >= to.charDistr.getCD() && columnType.equals(to.columnType) && // same column type
				charDistr.getrJ().contains(to.charDistr.getrJ())  && // database pattern contains/equals the other pattern
				charDistr.getlJ().contains(to.charDistr.getlJ() ) &&
				charDistr.getnP().contains(to.charDistr.getnP()) )
			return true;
		return false;
	}

	public long getLuhnCnt() {
		return luhnCnt;
	}

	public String getCDDF() {
		return cDDF;
	}

	public long getValCnt() {
		return valCnt;
	}

	public long getValsWithNonDigits() {
		return valsWithNonDigits;
	}

	public long getValsWithShtrudles() {
		return valsWithShtrudles;
	}
	
	public long getValsWithDots() {
		return valsWithDots;
	}
	
	public long getValsWithSeperators() {
		return valsWithSeperators;
	}
	
	public long getValsWithSpaces() {
		return valsWithSpaces;
	}

	/**
	 * Sample variance of lengths from the running sums: lengths 3 and 5 give (34 - 64/2)/1 = 2;
	 * Math.abs stops rounding from yielding a tiny negative.
	 */
	public double getVariance() {
		if (valCnt < 2)
			return 0.0;
		return Math.abs((((double) sumSquers)
				- ((double) sumLength) * sumLength / (double) valCnt)
				/ (double) (valCnt - 1));
	}

	/**
	 * With no values counted this divides 0 by 0 and returns NaN.
	 */
	public double getMean() {
		return ((double) sumLength) / (double) valCnt;
	}

	public double getStdDev() {
		return Math.sqrt(getVariance());
	}

	public void setCDDF(String cDDF) {
		this.cDDF = cDDF;
	}
	
	/**
	 * A null builder keeps the previous format, unlike the String overload.
	 */
	public void setCDDF(StringBuilder cDDF) {
		if( cDDF != null )
			this.cDDF = cDDF.toString();
	}
	
	public AnalyzeColumnCharDistribution getCharDistr() {
		return charDistr;
	}
	
	public String getColumnName() {
		return columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	public String getTableName() {
		return tableName;
	}
	
	public int getCId() {
		return cId;
	}
	
	public long getValsWithWeeks() {
		return valsWithWeeks;
	}

	public long getValsWithQtrs() {
		return valsWithQtrs;
	}
	public long getValsWithOneSeperators() {
		return valsWithOneSeperators;
	}
	
	@Override
	public String toString() {
		String tmp = "{ ";
		// String.valueOf prints "null" when charDistr is unset.
		tmp += "charDistr = { "+String.valueOf(charDistr) + " }, ";
		tmp+="luhnCnt=" + luhnCnt+", valCnt=" + valCnt+", valsWithShtrudles=" + valsWithShtrudles+", valsWithDots="+valsWithDots+", sumLength=" + sumLength+
		", sumSquers=" + sumSquers+", valsWithNonDigits=" + valsWithNonDigits+", cDDF="+cDDF+", legalFixedPointVals="+legalFixedPointVals+", legalFloatingdPointVals"+legalFloatingdPointVals + " }";
		
		return tmp;
	}
	
	/**
	 * Builds two attributes for the same column from overlapping value sets and prints contains in
	 * both directions.
	 */
	public static void main(String[] args) {
		HashMap<String, Integer> fa = new HashMap<String, Integer>();
		fa.put("alice",2);
		fa.put("bob",2);
		fa.put("carol",2);
		HashMap<String, Integer> da = new HashMap<String, Integer>();
		da.put("alice",2);
		da.put("bob",2);
		da.put("carol",2);
		da.put("dave",2);
		da.put("eve",2);
		ColumnDataAttribute cdaf = new ColumnDataAttribute("fact", "conn", "VARCHAR2", fa,1);
		ColumnDataAttribute cdad = new ColumnDataAttribute("fact", "conn", "VARCHAR2", da,1);
		System.out.println("cdad.contains(cdaf)="+cdad.contains(cdaf));
		System.out.println("cdaf.contains(cdad)="+cdaf.contains(cdad));	
	}
}
