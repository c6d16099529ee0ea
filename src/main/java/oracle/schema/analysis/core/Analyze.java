package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analyze {
	/**
	 * Null until prepareAnalyzeTabularData runs, and the getters return these arrays themselves.
	 */
	private int[]	o2mCnt;
	private int[]	m2oCnt;
	private int[]	o2oCnt;

	private int nf;
	private boolean[][] o2m;

	private int extremeCount = 0;

	public AutoCubeData autoCubeData;


	public Analyze(AutoCubeData autoCubeData) {
		this.autoCubeData = autoCubeData;
		this.nf = this.autoCubeData.nf;
		// Holds the same array as autoCubeData.o2m, so changes made through either are seen by
		// both.
		this.o2m = this.autoCubeData.o2m;
	}

	public int getExtremeCount() {
		return extremeCount;
	}

	// =================================================================================================================
	// analyzeAllocation

	private boolean analyzeAllocation() {
		// Columns are numbered from 1, so index 0 is unused.
		o2mCnt = new int[nf+1];
		m2oCnt = new int[nf+1];
		o2oCnt = new int[nf+1];

		return true;
	}

	// =================================================================================================================
	// Extreme Data Recognition

	// this method populate three arrays: 	o2mCnt, m2oCnt, o2oCnt (extreme columns are skipped)
	private void reCalculateCounts() {
		for (int i=1; i<=nf; ++i) {
			// Only non-extreme columns j are counted, so recounting after marking columns extreme
			// shrinks the totals. Pairs where each side is o2m of the other fall in no count.
			o2mCnt[i] = m2oCnt[i] = o2oCnt[i] = 0;
			for (int j=1; j<=nf; ++j) {
				if (autoCubeData.extreme[j]) continue;
				if (i==j) continue;

				if (o2m[i][j] && !o2m[j][i])
					o2mCnt[i]++;
				else if (!o2m[i][j] && o2m[j][i])
					m2oCnt[i]++;
				else if (!o2m[i][j] && !o2m[j][i])
					o2oCnt[i]++;
			}
		}
	}


	/**
	 * This method detects extremely highly duplicated column values and extremely highly unique column values.
	 * If column i has one-to-one relationship with all ather columns except for extremely multi valued columns
	 * (note if nf==2 then one-to-one relationship with the other dimension is enough), so all many-to-one and one-to-many
	 * relations should be analyzed after having all extremely multi valued columns (e.g. RID). So an iterative algorithm
	 * is needed. At first, try to detect columns that have one-to-one relationship with all other columns except for Foction and Row ID.
	 * Then remove extremely single valued columns from analyzed columns list. At the end, based on remaining columns,
	 * one-to-one scenario should be tried again.
	 */
	private boolean analyzeExtreme() {
		//extreme duplication:  o2m/nf[i] = 1   (i is duplicate=o2m for all other columns)
		//extreme uniqueness:   m2o/nf[i] = 1   (i is unique=m2o to all other columns)

		long realRowCount=0;
		// If the reader throws, realRowCount stays 0 and the divisor falls back to 1.
		try {
			realRowCount = this.autoCubeData.tableFormatScanner.excelReader.getNumberOfRowsInCurrentSheet();
		} catch (Exception e) {

		}
		// Tolerance for treating a column as unique per row, floored at 1 so it is never zero.
		// With nr=2000 and no row count from the reader, the divisor is 1, giving 2 here and 10
		// for FLOAT columns, so 1998 or 1990 distinct values are enough.
		int sampleErrorSize = (int) (this.autoCubeData.nr*0.0010000000000000009 / (realRowCount>0?realRowCount:1));
		int floatSampleErrorSize = (int) (this.autoCubeData.nr*0.0050000000000000044 / (realRowCount>0?realRowCount:1));
		sampleErrorSize = Integer.max(sampleErrorSize, 1);
		floatSampleErrorSize = Integer.max(floatSampleErrorSize, 1);

		reCalculateCounts();

		for (int i=1; i<=nf; ++i) {
			if ((o2mCnt[i] + o2oCnt[i] == nf)	|| 	/* i appears in all */ 					/* extreme single valued */
				(m2oCnt[i] + o2oCnt[i] == nf)	|| 	/* i has a value for all other columns */	/* extreme single valued */
				autoCubeData.uniqCount[i]<=1) 			/* only one value is available */			/* extreme single valued */
			{
				// i is extremely single valued
				autoCubeData.extreme[i] 		= true;
				// A FLOAT column that is o2m or o2o to at least nf-1 columns is also flagged none.
				if (autoCubeData.tableFormatScanner.getColType(i)==ColumnType.FLOAT && (o2mCnt[i] + o2oCnt[i] >= nf-1))
					autoCubeData.none[i] 	= true;
				autoCubeData.noChild[i] 		= true;
				autoCubeData.noParent[i] 	= true;
				autoCubeData.ignore[i] 	= true;
				++extremeCount;
				if (m2oCnt[i] + o2oCnt[i] >= nf-1)	// column i has 100% dependency to all other columns
					autoCubeData.extremeColumnExists = true;

				if (autoCubeData.uniqCount[i]==1 &&
					autoCubeData.columnsValues[i].containsKey(autoCubeData.headerText.get(i))) {
					// if the only column value is the column name in my format, ignore
					// Example 1:
					//    region
					//    population
					//    region
					//
					// Example 2:
					//    region
					//    group.revenue
					//    group.Expense
					//    region
					// in above cases, column "region" should be removed and won't be included in
					// dimension generation or fact generation process
					// for other columns than 1st one or 1st column has more values, column "Region" is preserved as a dimension column
					autoCubeData.remove[i] 	= true;
					// The matching hint is set to IGNORE as well, not only the remove flag.
					this.autoCubeData.tableFormatScanner.hint[i].setType(HintType.IGNORE);
				}
			}

		}


		// Now ignore all extremely single valued columns and make all calculations again
		reCalculateCounts();

		for (int i=1; i<=nf; ++i) {
			// extremeCount stands in for the columns skipped by the recount. It is only raised in
			// the first pass, so columns marked here do not affect later tests in this loop.
			if ((o2mCnt[i] + o2oCnt[i] + extremeCount >= nf ||	/* i has been duplicated in all columns and removed columns*/			/* extreme multi valued */
				(m2oCnt[i] + o2oCnt[i] + extremeCount >= nf)) &&	/* i has a value for all other columns and removed columns */			/* extreme multi valued */
				!autoCubeData.extreme[i]) {

				// i is extremely multi valued
				autoCubeData.extreme[i] 		= true;
				if (autoCubeData.tableFormatScanner.getColType(i)==ColumnType.FLOAT && (o2mCnt[i] + o2oCnt[i] >= nf-1))
					autoCubeData.none[i] 	= true;
				autoCubeData.noChild[i] 		= true;
				autoCubeData.noParent[i] 	= true;
				autoCubeData.ignore[i] 	= true;
				if (m2oCnt[i] + o2oCnt[i] >= nf-1) // column i has 100% dependency to all other columns
					{autoCubeData.extremeColumnExists = true;}
			}
		}



		for (int i=1; i<=nf; ++i) {
			// A hard hint on the column keeps it in play even when empty. Empty columns are also
			// marked assigned and used so later stages pass over them.
			if (autoCubeData.tableFormatScanner.getColType(i)==ColumnType.EMPTY && !autoCubeData.tableFormatScanner.hint[0].isHardHint(i))
			{
				// ignore empty columns instead of remove
				autoCubeData.ignore[i] = true;
				autoCubeData.assigned[i] = autoCubeData.used[i] = true;
			}
		}

		// assign extreme data
		for (int i=1; i<=nf; ++i) {
			if (autoCubeData.extreme[i]) continue;

			// A two-valued column is extreme when any value occurs at most once. If "" is one of
			// the two values, it is extreme regardless of counts. For example, {"a":5,"b":1} is
			// extreme and {"a":5,"b":3} is not.
			if (autoCubeData.columnsValues[i].size()==2) {
				// with just two different values, the column is extreme if one of them occurs only once or one of them is ""
				for (int value:autoCubeData.columnsValues[i].values()) {
					if (value>1 && !autoCubeData.columnsValues[i].containsKey("")) continue;
					autoCubeData.extreme[i]	= true;
					autoCubeData.noChild[i] 	= true;
					autoCubeData.noParent[i] 	= true;
					autoCubeData.ignore[i] 	= true;
					break;
				}
			}

			// Skipped for columns already made extreme by the two-value test just above.
			if (!autoCubeData.extreme[i] && autoCubeData.columnsValues[i].size()>=autoCubeData.nr-
				(autoCubeData.tableFormatScanner.getColType(i)==ColumnType.FLOAT?floatSampleErrorSize:sampleErrorSize)) {
				// system is a column with unique values for each record.
				autoCubeData.extreme[i]	= true;
				autoCubeData.noChild[i] 	= true;
				autoCubeData.noParent[i] 	= true;
				autoCubeData.ignore[i] 	= true;
			}
		}

		return autoCubeData.extremeColumnExists;
	}


	public static void setHEMVwasAliases(AutoCubeData a) {
		int firstHEMVCId=0;
		// With a single PK column, its alias target is fixed in advance from dimGenColumns. That
		// column is then skipped in the loop below.
		if (a.PKColumnId.length==1 && a.PKColumnId[0]>0) {
			firstHEMVCId = a.dimGenColumns.get(1).get(0);	// This ID is considered to be the PK ID related to IDKey
		}

		for (int i = 1; i <= a.nf; i++) {
			if (!a.extreme[i]) continue;
			// Only extreme columns with a distinct value on every row qualify.
			if (a.uniqCount[i] < a.nr) continue;

			if (i==firstHEMVCId) continue;

			// the first HEMV column found becomes the alias target of the later ones
			if (firstHEMVCId==0) {
				firstHEMVCId=i;
			} else {
				a.wasAlias[i] = firstHEMVCId;
			}

		}
	}

	private void analyzeUpdateOneMany(boolean clear) {
		this.autoCubeData.analyzeUpdateOneMany(clear);
	}

	/**
	 * This method detects all one-to-one parent-child relationships left and also all one-to-one aliases.
	 *
	 * here we assume t(i,j)==1 means fully functional dependency between i and j and each field can only
	 * have one incoming parent and one out going child. the values are initializes to:
	 *   H*1's are permanent and don't change through code run:
	 * 		1: -> M value is functionally dependent to H value  (column j is created and has children, so it is probably the Hierarchy or header"H")
	 *		0: neither is functionally dependent to the other("M" or "-")
	 * Also we assume that
	 * 		  (1) every row contains a value in the functional dependent column to keep data consistency
	 * 		  (2) for each row:
	 * 		  		- no two non-null values in different columns have the same value at the same time
	 * 		  		- no two non-null values in the same column have the same value at the same time
	 * 		  (3) values in columns with just numeric values are considered as numbers, so null remains null for numeric columns
	 *        (4) If a column just has one value, consider it as null if header is the value
	 *
	 * @return boolean true
	 */
	private  boolean analyzeOne2One() {
		this.analyzeUpdateOneMany(false);
		// Columns are visited from highest to lowest number. A column already given an alias by an
		// earlier chain is skipped.
		for (int i=nf; i>0; --i) {
			if (autoCubeData.o2o[i] != 0 && autoCubeData.alias[i]==0)
			{ 	// if there is a child and is not alias or constraint (=can have children)
				int m=0; int c=i;
				// Walks the o2o chain only up to the first ignored column or 0. The chain must end
				// in 0, otherwise both loops never stop.
				while (c!=0 && !autoCubeData.ignore[c])
				{
					m=getBetterAliasLeader(c, m);
					c=autoCubeData.o2o[c];
				}
				// No chain member qualified as leader, so i leads its own chain and is un-ignored.
				if (m==0 && autoCubeData.alias[i] == 0) {
					autoCubeData.ignore[i] = false;
					m = i;
				}

				// This walk covers the whole chain, including ignored members. Every member gets
				// baseRef m, and all but m get alias m.
				c=i;
				while (c!=0) {
					if (c!=m)
						autoCubeData.alias[c] = m;
					autoCubeData.baseRef[c] = m;
					c=autoCubeData.o2o[c];
				}
				m=0;
			}
		}
		return true;
	}

	/**
	 *
	 * @param c   : column number for evaluation :  c <- c.o2o <- c.2o.2o ...
	 * @param m   : column number of the current best column
	 * @return c or m whichever is better based on some criteria
	 */
	private int getBetterAliasLeader(int c, int m)
	{

		// Requires PKColumnId to have at least one entry.
		ColumnType baseType = autoCubeData.tableFormatScanner.getColType(autoCubeData.PKColumnId[0]);
		ColumnType type = autoCubeData.tableFormatScanner.getColType(c);

		// Java binds each else to the nearest if, so the branches pair as indented.
		if (autoCubeData.isOAVDim() && baseType == ColumnType.DATE && autoCubeData.tableFormatScanner.hint[c].isAliasLeader(c))
			// for initial implement, just choose the first one aliasLeader
			if (m==0 && autoCubeData.o2o[c]==0)
				{m=c;}
			else
				{autoCubeData.ignore[c]=true;}

		else if (!autoCubeData.isConstarain(c) && type != ColumnType.INTEGER)	// is not constraint
			if (m==0 && autoCubeData.o2o[c]==0)
				{m=c;}
			else
				{autoCubeData.ignore[c]=true;}
		else															// is constraint
			if (m!=0 && !autoCubeData.isConstarain(c))
				{autoCubeData.ignore[c]=true;}
			else
				{m=c;}

		return(m);
	}


	private void analyzeModifyOneMany() {
		// The update runs with clear=true before the modify step.
		analyzeUpdateOneMany(true);
		this.autoCubeData.analyzeModifyOneMany();
	}



	//----------------------------------------------------------------------------------------------------------------
	//-------------------- return list of all relationship in the format of an String  -------------------------------
	//----------------------------------------------------------------------------------------------------------------

	/**
	 * show all relationships between the columns, and the extreme type of extreme columns
	 * @return list of all relationships in the format of an String
	 */
	public String allRelationships(AutoCubeBuild ab)
	{
		List<String> resultList = new ArrayList<>();
		String res = "";

		for (int i=1; i<=nf; ++i) {
			if (!autoCubeData.extreme[i]) {
				// Starts at i+1, so each pair is listed once.
				for (int j=i+1; j<=nf; ++j) {
					// if relationship exists print the result
					if (!relationship(i,j).isEmpty() && !autoCubeData.extreme[j]) {
						if (relationship(i,j).equals("O2M")) {resultList.add(ab.autoCubeData.headerText.get(i) + '\t' + "O2M" + '\t' + ab.autoCubeData.headerText.get(j));}
						else if (relationship(i,j).equals("M2O")) {resultList.add(ab.autoCubeData.headerText.get(j) + '\t' + "O2M" + '\t' + ab.autoCubeData.headerText.get(i));}
						else if (relationship(i,j).equals("O2O")) {resultList.add(ab.autoCubeData.headerText.get(i) + '\t' + "O2O" + '\t' + ab.autoCubeData.headerText.get(j));}
					}
				}
			} else {
				res = ab.autoCubeData.headerText.get(i);
				if (autoCubeData.isHardExtremeMultiValue(i))
					res += '\t' + "HEMV";
				else if (autoCubeData.isSoftExtremeMultiValue(i))
					res += '\t' + "SEMV";
				else if (autoCubeData.isHardExtremeSingleValue(i))
					res += '\t' + "HESV";
				else if (autoCubeData.isSoftExtremeSingleValue(i))
					res += '\t' + "SESV";
				else
					res += '\t' + "relationships can't be identified";
				resultList.add(res);
			}
		}

		// Sorted so the output order does not depend on column numbering.
		Collections.sort(resultList);
		res="";
		for (String l:resultList) {
			res += l + '\n';
		}
		return res;
	}

	/**
	 * detect the relationship between two column col1 and col2
	 *
	 * @param  col1 target column number for relationship evaluation
	 * @param  col2 second column for relationship evaluation
	 * @return type of relationship between two columns: o2m,m2o,o2o or empty String
	 */
	private String relationship(int col1, int col2)
	{
		String res;
		// If both directions are set, the result is "" and the pair is not listed. If neither is
		// set, the result is O2O, matching how reCalculateCounts classifies pairs.
		if (autoCubeData.o2m[col1][col2])
			if (autoCubeData.o2m[col2][col1]) res = "";
			else res = "O2M";
		else
			if (autoCubeData.o2m[col2][col1]) res = "M2O";
			else res = "O2O";
		return res;
	}

	public int[] geto2mCnt() {
		return o2mCnt;
	}
	public int[] getm2oCnt() {
		return m2oCnt;
	}
	public int[] geto2oCnt() {
		return o2oCnt;
	}

	public void prepareAnalyzeTabularData()
	{
		//	Extreme Data Recognition
		//	One to One Obvious Dimensions
		//	Modify One to One
		this.analyzeAllocation();

		// Must run before analyzeOne2One, because the ignore flags set here cut the alias chains.
		// Its return value is not used here.
		this.analyzeExtreme();

		this.analyzeOne2One();
		this.analyzeModifyOneMany();
	}



}
