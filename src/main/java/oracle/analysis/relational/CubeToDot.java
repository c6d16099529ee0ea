/*
 * Builds Graphviz dot text that draws an analyzed cube: dimension-table nodes, a fact-table node,
 * join arrows with hover tooltips and a statistics node, and writes such text to files. The
 * constructor records a transfer timing, the connection URL and the host name. toString then runs
 * dimToDot, which fills the shared join list and each table's referenced columns, before the fact
 * node, the hierarchy arrows, the statistics node and one joinToArrow call per join. columnsPort
 * is shared state: uniqueDotId gives each quote-stripped table.column one random port id, so table
 * rows and arrow ends meet. Each public entry point returns early with null or nothing when
 * generateDotData is false.
 */
package oracle.analysis.relational;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter2;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CubeToDot {
	/**
	 * Used only to build the default output directory below.
	 */
	private static String user = GlobalEnv.getString("USER", "NA");
	/**
	 * Counter that this class only reads, printed as the "PLSQL Errors" row of the statistics
	 * node.
	 */
	public static int plsqlErrors = 0;
	/**
	 * Directory from GRAPHVIZ_HOME, or a per-user scratch default, plus "/g". displyInBrowser
	 * writes this path and locks on it, and toUserFile reuses its directory part.
	 */
	private static final String gFileName = GlobalEnv.getString("GRAPHVIZ_HOME",
			"/scratch/" + user + "/GraphvizOnline") + "/g";
	private static final boolean usePLSQLDEBUG = GlobalEnv.getBoolean("usePLSQLDEBUG", false);
	/**
	 * Defaults to the usePLSQLDEBUG setting, so turning on PL/SQL debugging also turns on dot
	 * output unless generateDotData is set explicitly.
	 */
	private static final boolean generateDotData = GlobalEnv.getBoolean("generateDotData", usePLSQLDEBUG);

	private AutoCubeData autoCubeData;
	private SchemaBrowseData data;
	private ArrayList<String> savedMatchedList;
	private String executingHost = "";
	/**
	 * Filled lazily by uniqueDotId. Node rows and arrows must build the same key for one column,
	 * or the arrow points at an unknown port.
	 */
	private HashMap<String, String> columnsPort; // table.column -> unique dot port id
	/**
	 * HTML-like fragments that open a statistics row with a background color, close that
	 * attribute, and close the row.
	 */
	private static final String trtdbgcolor = "  <tr><td bgcolor=\"";
	private static final String tdtr = "</td></tr>\n";
	private static final String bsdq = "\" >";
	/**
	 * Filled once in the constructor from a timing query on the borrowed statement, and shown in
	 * the statistics tooltip.
	 */
	private long oneMBTransferTimeMS = 0;
	private String url;

	public CubeToDot(AutoCubeData autoCubeData, SchemaBrowseData data, ArrayList<String> savedMatchedList) {
		// When dot output is off, every field stays null; the other methods rely on their own
		// generateDotData guards.
		if(!generateDotData)
			return;
		this.autoCubeData = autoCubeData;
		this.data = data;
		this.savedMatchedList = savedMatchedList;
		// The borrowed connection is returned at the end of the URL step, after the metadata read
		// whether or not it threw.
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		oneMBTransferTimeMS = SQLOperations.get10KR100BSizeTimeMS(p.getValue());
		try {
			url = p.getKey().getMetaData().getURL();
			// URLs that carry text before '@' lose the part between the last ':' and the '@', e.g.
			// "jdbc:oracle:thin:u/x@h:1521/s" becomes "jdbc:oracle:thin:@h:1521/s". URLs already
			// containing ":@" are kept as they are.
			if (!url.contains(":@") && url.contains("@")) {
				int er = url.indexOf("@");
				int sr = url.substring(0, er).lastIndexOf(":");
				url = url.substring(0, sr + 1) + url.substring(er); // drop the part between the last ':' and '@'
			}
		} catch (SQLException e) {
			AnalysisLogger.log("Exception while trying to get url:" + e.getMessage());
		}
		data.returnExclusiveConnection(p);
		try {
			// The canonical host name only feeds the statistics tooltip; on failure it stays "".
			executingHost = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			AnalysisLogger.log("Exception while trying to get host name:" + e.getMessage());
		}
		// Created last, and only when dot output is on.
		columnsPort = new HashMap<String, String>();
	}

	public String toString() {
		if(!generateDotData)
			return null;
		String cube = "digraph {\n" + 
		"    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n" +
				"    node [shape=plain]\n" + 
				"    rankdir=LR;\n";

		// joinList is filled by dimToDot first; the fact tooltip and the final arrows both depend
		// on it, so the call order below matters.
		ArrayList<String> joinList = new ArrayList<String>();
		HashMap<String, String> cubeLabels = new HashMap<String, String>();
		if (autoCubeData.autoCubeDimList != null) {
			// Dimension nodes are emitted before the fact node.
			cube += dimToDot(joinList, cubeLabels);

		}
		String factTableName = autoCubeData.getTableName();
		// The first dimGenColumns entry holds the fact's key columns; the tooltip skips them and
		// any column already used as the left side of a join.
		String onHover = createFactHoverString(factTableName, autoCubeData.headerText, autoCubeData.dimGenColumns.get(0),
				joinList);
		cube += dotTable(factTableName, autoCubeData.headerText, autoCubeData.dimGenColumns.get(0), "yellow", true,
				"red", onHover, null);
		String arrows = "";
		int ind = 1;
		String colorList[] = new String[] { "lawngreen", "lightcoral", "navy", "plum", "purple", "violetred3",
				"seagreen", "yellow4" };
		// The reference comparison skips the first list. Each later non-empty hierarchy gets its
		// own arrow color, starting at colorList[1] and wrapping after eight.
		for (ArrayList<Integer> hier : autoCubeData.dimGenColumns) {
			if (hier != autoCubeData.dimGenColumns.get(0) && hier != null && hier.size() != 0)
				arrows += hierarchyJoinAdd(hier, autoCubeData.headerText, autoCubeData.getTableName(),
						colorList[ind++ % colorList.length]);
		}

		String onHoverStatistics = hoverStatistics();

		cube += analyzedInfoStatistics(data, onHoverStatistics);
		// Matched joins are added only when neither direction is already in the list, so each
		// relationship is drawn once.
		for (String str : savedMatchedList) {
			if (!joinList.contains(str) && !joinList.contains(JoinString.getReverseJoinString(str)))
				joinList.add(str);
		}
		cube += arrows;
		for (String str : joinList) {
			cube += joinToArrow(str, "");
		}
		cube += "}\n";
		return cube;
	}

	/**
	 * produce dot language for dim tables
	 */
	private String dimToDot(ArrayList<String> joinList, HashMap<String, String> cubeLabels) {
		// Maps each table name to the columns referenced by any join; dotTable gets that list so
		// those columns get a row and port even when they are not hierarchy columns.
		HashMap<String, ArrayList<String>> tbl = new HashMap<String, ArrayList<String>>();
		for (AutoCubeDim autoCubeDim : autoCubeData.autoCubeDimList) {
			if (autoCubeDim == null)
				continue;

			// Each dimension's join is collected once, in either direction.
			String join = autoCubeDim.getDimJoin();
			if (!joinList.contains(join) && !joinList.contains(JoinString.getReverseJoinString(join)))
				joinList.add(join);
		}

		for (String join : joinList) {
			addReferencedColumnsToDisplayedTableColumnList(tbl, join);
		}
		// go over join and bloomjoin columns as they contain most of the required join
		// columns
		for (String join : savedMatchedList) {
			addReferencedColumnsToDisplayedTableColumnList(tbl, join);
		}

		for (AutoCubeDim autoCubeDim : autoCubeData.autoCubeDimList) {
			if (autoCubeDim == null)
				continue;

			ArrayList<String> headerText = autoCubeDim.headerText;
			String join = autoCubeDim.getDimJoin();
			String dimTableName = JoinString.getTable2(join);
			// This list is the one stored in tbl, and dotTable removes the names it draws from it,
			// so the change stays in tbl.
			ArrayList<String> joinColList = tbl.get(dimTableName);
			String col = "green";
			// A dimension with a parent column marks its near-unique rows cyan instead of green.
			if (autoCubeDim.parentColumnId != 0)
				col = "cyan";

			// putIfAbsent draws a table used by several dimensions once, with the first
			// dimension's headers, colors and tooltip.
			cubeLabels.putIfAbsent(dimTableName, dotTable(dimTableName, autoCubeDim.headerText,
					autoCubeDim.dimGenColumns.get(1), autoCubeDim.isConstarain ? "aquamarine" : "greenyellow", false,
					col, autoCubeDim.toString(), joinColList));
			// Adds the joins between consecutive hierarchy columns to joinList; the returned last
			// column is not needed here.
			hierarchyJoinAdd(joinList, autoCubeDim.dimGenColumns.get(1), headerText, dimTableName);
		}
		String res = "";
		// HashMap value order is unspecified, so dimension nodes may come out in any order.
		for (String tableDotLabel : cubeLabels.values()) {
			res += tableDotLabel;
		}
		return res;
	}

	/**
	 * Registers both sides of one join. Each table's list keeps one copy of each column, so
	 * repeated joins add nothing.
	 */
	private void addReferencedColumnsToDisplayedTableColumnList(HashMap<String, ArrayList<String>> tbl, String join) {
		String tab1 = JoinString.getTable1(join);
		String tab2 = JoinString.getTable2(join);
		String col1 = JoinString.getColumn1(join);
		String col2 = JoinString.getColumn2(join);
		if (tab1 != null && tbl.get(tab1) == null)
			tbl.put(tab1, new ArrayList<String>());
		if (tab2 != null && tbl.get(tab2) == null)
			tbl.put(tab2, new ArrayList<String>());

		ArrayList<String> t1 = tbl.get(tab1);
		if (!t1.contains(col1))
			t1.add(col1);
		ArrayList<String> t2 = tbl.get(tab2);
		if (!t2.contains(col2))
			t2.add(col2);
	}

	/**
	 * Multi-line text used as the statistics node's tooltip; the URL gets a line of its own.
	 */
	private String hoverStatistics() {
		String onHoverStatistics = "";
		onHoverStatistics += "Java Host           :" + executingHost + "\n";
		onHoverStatistics += "1MBTransferMS       :" + oneMBTransferTimeMS + "\n" + url+"\n";
		onHoverStatistics += "usePLSQL4O2M        :" + GlobalEnv.usePLSQL4O2M + "\n";
		onHoverStatistics += "usePLSQL4O2MDEBUG   :" + GlobalEnv.usePLSQL4O2MDEBUG + "\n";
		onHoverStatistics += "usePLSQL4FKPK       :" + GlobalEnv.usePLSQL4FKPK + "\n";
		onHoverStatistics += "usePLSQL4FKPKDEBUG  :" + GlobalEnv.usePLSQL4FKPKDEBUG + "\n";
		onHoverStatistics += "Accuracy            :" + data.getAccuracy() + "\n";
		onHoverStatistics += "FactDimRatio        :" + data.getFactDimRatio() + "\n";
		onHoverStatistics += "DimAlwaysAllowedRows:" + data.getDimAlwaysAllowedRows() + "\n";
		return onHoverStatistics;
	}

	// dim primary table is a join of a series of many to one joins;
	// adds the joins between consecutive hierarchy columns
	private String hierarchyJoinAdd(ArrayList<String> joinList, ArrayList<Integer> dimGenColumns,
			ArrayList<String> headerText, String tableName) {
		// Pairs each hierarchy column with the one before it. For columns [2,5,7] it adds
		// T.h2=T.h5 and T.h5=T.h7, quoted, unless either direction is already present. It returns
		// the last column name, or null for an empty list.
		String last = null;
		String tmp = null;
		for (int cId : dimGenColumns) {
			if (last != null) {
				tmp = SQLOperations.addDoubleQuoteForOracle(tableName) + "."
						+ SQLOperations.addDoubleQuoteForOracle(last) + "=" + SQLOperations.addDoubleQuoteForOracle(tableName) + "."
						+ SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				if (!joinList.contains(tmp) && !joinList.contains(JoinString.getReverseJoinString(tmp)))
					joinList.add(tmp);
			}
			last = headerText.get(cId);
		}
		return last;
	}

	// dim primary table is a join of a series of many to one joins
	private String hierarchyJoinAdd(ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, String tableName,
			String color) {
		// Same pairing as above, but it returns dot arrows in the given color directly and does
		// not add them to any join list.
		String last = null;
		String str = "";
		for (int cId : dimGenColumns) {
			if (last != null) {
				String tmp = SQLOperations.addDoubleQuoteForOracle(tableName) + "."
						+ SQLOperations.addDoubleQuoteForOracle(last) + "=" + SQLOperations.addDoubleQuoteForOracle(tableName) + "."
						+ SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				str += joinToArrow(tmp, color);
			}
			last = headerText.get(cId);
		}
		return str;
	}

	private String createFactHoverString(String factTableName, ArrayList<String> headerText,
			ArrayList<Integer> arrayList, ArrayList<String> joinList) {
		// cId follows the position in headerText, so it indexes both the key list and data.fk.
		int cId = -1;
		String onHover = "";
		for (String columnName : headerText) {
			cId++;
			// Key columns and empty header slots get no diagnostics.
			if (arrayList.contains(cId) || columnName == null || columnName.isEmpty())
				continue;
			boolean skip = false;
			// Columns already shown as the left side of a join are explained by that arrow; the
			// compare removes quotes from the join's column.
			for (String join : joinList) {
				if (join == null || join.isEmpty())
					continue;
				String colName = JoinString.getColumn1(join);
				if (columnName.equals(colName.replace("\"", ""))) {
					skip = true;
					break;
				}
			}
			if (skip)
				continue;

			// Only columns with an FK record get a diagnosis: no values, no competing columns, or
			// a competitor count, plus any table whose name suggests a match. An unknown distinct
			// count (-1) falls into the competitor branch.
			if(cId<data.fk.length && data.fk[cId]!=null) {
				String vocabTableMatch = data.findBestProbableTableMatch(columnName, factTableName);
	
				if (getTableColumnDistinctCount(factTableName, columnName) == 0)
					onHover += columnName + " has no values\n";
				else {
					if (data.fk[cId].FKCompetitors == 0)
						onHover += columnName + " had no matching columns that contaied the same values\n";
					else
						onHover += columnName + " has " + data.fk[cId].FKCompetitors
								+ " columns with similar members but names do not imply relatioship\n";
				}
				if (!vocabTableMatch.isEmpty())
					onHover += vocabTableMatch + " should have matched " + columnName + " but it does not matcth content\n";
			}
		}
		return onHover;
	}

	private String joinToArrow(String join, String color) {
		// The plain arrow starts with penwidth 1 and an empty style, which the detailed overload
		// later turns into dashed or solid.
		return joinToArrow(join, color, "1", "");
	}

	private String joinToArrow(String join, String color, String penwidth, String style) {
		String onHover = "";
		String resJoin = "";
		// A composite join is drawn red and thick. The first part is drawn recursively and the
		// second part continues here; because color is now non-empty, the color rules below are
		// skipped.
		if (JoinString.isCompositeJoin(join)) {
			String[] joins = JoinString.splitCompositJoin(join);
			color = "red";
			penwidth = "2";
			style = isConstraint(join) ? " style=solid " : " style=dashed ";
			resJoin = joinToArrow(joins[0], color, penwidth, style);
			join = joins[1];
		}
		String table1 = JoinString.getTable1(join);
		String column1 = JoinString.getColumn1(join);
		String table2 = JoinString.getTable2(join);
		String column2 = JoinString.getColumn2(join);
		int fKCId = data.findFKId(table1, column1);
		int pKCId = data.findpKId(table2, column2);
		FK fk = null;
		if (fKCId >= 0)
			fk = data.fk[fKCId];
		PK pk = null;
		if (pKCId >= 0)
			pk = data.pk[pKCId];

		// Same-table joins use their own table name, so hierarchy arrows never get a better-name
		// hint.
		String vocabTableMatch = (table1.equals(table2) ? table1 : data.findBestProbableTableMatch(column1, table1));
		if (!vocabTableMatch.isEmpty() && !vocabTableMatch.equals(table2))
			onHover = vocabTableMatch + " looks like a better name but it does not match " + table1 + "." + column1
					+ " contents";

		long cd1 = getTableColumnDistinctCount(table1, column1);
		long cd2 = getTableColumnDistinctCount(table2, column2);
		// Equal distinct counts later produce a two-headed arrow. If the left table's row count
		// (the "*" entry) differs, cd1 is lowered by one to keep it one-way: cd1=cd2=100 with 250
		// rows gives 99, while 100 rows keeps both heads.
		if (cd1 == cd2) {
			long rc1 = getTableColumnDistinctCount(table1, "*");
			if (rc1 != cd1)
				cd1--;
		}

		// -1 disables the two-headed arrow for tables in skipNames.
		if (data.skipNames.contains(table1))
			cd1 = -1;

		onHover += joinHover(table1, column1, table2, column2);

		// A join listed as a constraint is always solid; otherwise the caller's style is kept, or
		// dashed when there is none.
		style = isConstraint(join) ? " style=solid " : (style.isEmpty() ? " style=dashed " : style);
		// Colors are chosen only when the caller gave none: blue for same-table joins, black
		// otherwise. Red marks a side not identified by PL/SQL when usePLSQL4FKPK is on, or not by
		// Bloom when it is off.
		if (color == null || color.isEmpty()) {
			if (table1.equals(table2)) {
				color = "blue";
				penwidth = "1";
			} else {
				color = "black";
				if (isConstraint(join))
					style = " style=solid ";
				if (GlobalEnv.usePLSQL4FKPK) {
					if (fk != null && fk.idByPLSQL && pk != null && pk.idByPLSQL)
						onHover += "Id by PLSQL\n";
					if (fk != null && fk.idByBloom && pk != null && pk.idByBloom)
						onHover += "Id by Bloom\n";
					if (isConstraint(join))
						onHover += "Id by Constraint\n";

					if ((fk != null && !fk.idByPLSQL) || (pk != null && !pk.idByPLSQL))
						color = "red";
					if (GlobalEnv.usePLSQL4FKPKDEBUG) {
						// Index 0 is never treated as a measure here (cId > 0); a measure column
						// drawn as an FK turns the arrow deep pink and dotted.
						int cId = autoCubeData.headerText.indexOf(column1);
						if (cId > 0 && cId < autoCubeData.measure.length && autoCubeData.measure[cId]) {
							color = "deeppink";
							style = " style=dotted ";
							onHover += "java Id as measure";
						}

						if (((fk != null && !fk.idByPLSQL && fk.idByBloom) || (pk != null && !pk.idByPLSQL && pk.idByBloom))) {
							// PLSQL does not tag id as bloom join but java does
							penwidth = "3";
						}
					}
				} else {
					if ((fk != null && !fk.idByBloom) || (pk != null && !pk.idByBloom))
						color = "red";
				}
			}
		}
		return resJoin + generateArrowStr(join, color, penwidth, style, onHover, cd1, cd2);
	}

	private String generateArrowStr(String join, String color, String penwidth, String style, String onHover,
			long colDistinct1, long colDistinct2) {
		// Emits "table1:port -> table2:port[...]". The ports come from uniqueDotId on the
		// qualified columns, so the arrow lands on the rows that dotTable drew.
		String head = " -> ";
		String table1 = JoinString.getTable1(join);
		String column1 = JoinString.getTableColumn1(join);
		String column1UDID = uniqueDotId(column1);
		String table2 = JoinString.getTable2(join);
		String column2 = JoinString.getTableColumn2(join);
		String column2UDID = uniqueDotId(column2);
		StringBuilder sb = new StringBuilder();

		sb.append(table1);
		sb.append(":");
		sb.append(column1UDID);
		sb.append(head);
		sb.append(table2);
		sb.append(":");
		sb.append(column2UDID);
		sb.append("[color=\"");
		sb.append(color);
		sb.append("\" ,penwidth=\"");
		sb.append(penwidth);
		sb.append("\" ");
		// arrowLable receives the qualified column and removes the table prefix itself.
		sb.append(arrowLable(table1, column1));
		// A nonnegative first count equal to the second marks a one-to-one link with arrowheads on
		// both ends.
		if (colDistinct1 >= 0 && colDistinct1 == colDistinct2)
			sb.append("dir=\"both\"");
		sb.append(style);
		if (onHover != null && !onHover.isEmpty())
			sb.append(" ,tooltip=\"" + escapeDoubleQuotes(onHover) + "\"");
		sb.append("]\n");
		return sb.toString();
	}

	private String escapeDoubleQuotes(String s) {
		// Tooltip values sit inside double quotes in the dot attribute, so embedded quotes get a
		// backslash.
		return s.replace("\"", "\\\"");
	}

	private boolean isConstraint(String join) {
		// Exact string membership: a join written in the reverse direction does not count as a
		// constraint.
		return data != null && data.constrainsList != null && data.constrainsList.contains(join);
	}

	private String joinHover(String fKTableName, String fKColumnName, String table2, String column2) {
		// list every PK candidate matched by the FK with its hit percentage
		String hover = "";
		int fKCId = data.findFKId(fKTableName, fKColumnName);
		if (fKCId < 0)
			return "";
		FK fk = data.fk[fKCId];
		// FKMasks holds one bit per PK index the FK matched. The last element of hits is the FK
		// row count, and hits[bit] is the matches for that PK.
		long[] mask = fk.FKMasks;
		long[] hits = fk.hits;
		if (mask == null)
			return "";
		int bit = -1;
		// Visits each set bit in turn, starting from -1.
		while ((bit = BloomFilter2.nextBitLocation(mask, bit)) != -1) {
			PK pk = data.pk[bit];
			double accuracy = 100;
			if (fk.hits != null) {
				long rowCount = hits[hits.length - 1];
				// Example: 45 hits of 60 rows gives 75.00%. Without a hits array every candidate
				// shows 100%.
				accuracy = ((double)(hits[bit]) * 100) / rowCount;
			}
			// The star marks the candidate this arrow actually points to.
			if (pk.PKColumnName.equals(column2) && pk.PKTableName.equals(table2))
				hover += "*";
			hover += pk.PKColumnName + "." + pk.PKTableName.replace("\"", "") + " ("
					+ String.format("%.2f", (accuracy)) + "%)\n";
		}
		return hover;
	}

	/**
	 * Only columns of the first fact table get a color. Red grows with the number of PK candidates
	 * and the FK grade: 3 candidates and grade 0.5 give 8 + 127 = 135, "#870000", capped at 255.
	 */
	private String arrowColor(String tableName, String colName) {
		if (tableName != null && tableName.equals(data.factTableName.get(0))) {
			int red = 0;
			int fKId = data.findFKId(tableName, colName);
			if (fKId >= 0) {
				FK fk = data.fk[fKId];
				int bitCount = 0;
				if (fk.FKMasks != null) {
					for (long m : fk.FKMasks) {
						bitCount += Long.bitCount(m);
					}
				}
				red = (bitCount - 1) * 4 + (int) (fk.FKGrade * 255);
				if (red > 255)
					red = 255;
			}
			return "#" + Integer.toHexString(red) + "0000";
		} else
			return "";
	}

	/**
	 * Only arrows leaving the first fact table are labeled "competitors : grade"; the grade is cut
	 * to three decimals, so 0.87654 shows as 0.876.
	 */
	private String arrowLable(String tableName, String colName) {
		if (tableName != null && tableName.equals(data.factTableName.get(0))) {
			if (colName.startsWith(tableName + ".")) {
				colName = colName.substring(colName.indexOf('.') + 1);
			}
			int fKId = data.findFKId(tableName, colName);
			String lable = "";
			if (fKId >= 0)
				lable = ",label=\"" + data.fk[fKId].FKCompetitors + " : "
						+ ((int) (data.fk[fKId].FKGrade * 1000)) / 1000.0 + "\" ";
			return lable;
		} else
			return "";
	}

	/**
	 * counts is parallel to the table's column names, with the row count in its last slot. Slot 0
	 * is skipped, "*" returns the row count, and anything unknown returns -1.
	 */
	private long getTableColumnDistinctCount(String table, String column) {
		if (table == null || table.isEmpty() || column == null || column.isEmpty())
			return -1;
		String[] columns = data.getTableColumnNames(table);
		long[] counts = data.columnDistinctCounts.get(table);
		if (counts == null || columns == null)
			return -1;
		for (int cId = 1; cId < columns.length; cId++) {
			if (columns[cId] != null && columns[cId].equals(column))
				return counts[cId];
		}
		if (column.equals("*"))
			return counts[counts.length - 1];
		return -1;
	}

	@SuppressWarnings("unused")
	private int getTableColumnId(String table, String column) {
		String[] columns = data.getTableColumnNames(table);
		for (int cId = 1; cId < columns.length; cId++) {
			if (columns[cId].equals(column)) {
				return cId;
			}
		}
		return -1;
	}

	public static String analyzedInfoStatistics(SchemaBrowseData data, String onHover) {
		if(!generateDotData)
			return null;
		int totalTables = data.tableNameList.size();
		// The connection is borrowed only to read the schema name. If that read fails, the title
		// keeps the user id and the quoted fact name.
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		String tableName = data.factTableName.get(0) + "@" + data.userid + " Analysis Statistics";
		try {
			tableName = data.factTableName.get(0).replace("\"", "") + "@" + p.getKey().getSchema() + " Analysis Statistics";
		} catch (SQLException e) {
		}
		data.returnExclusiveConnection(p);

		long totalRows = 0;
		// Each shared map is locked while it is iterated, so the sums are taken under that map's
		// monitor.
		synchronized (data.rowCounts) {
			for (long rows : data.rowCounts.values()) {
				totalRows += rows;
			}
		}

		int totalColumns = 0;
		synchronized (data.columnNames) {
			for (String[] cols : data.columnNames.values()) {
				totalColumns += cols.length;
			}
		}

		long totalDistincts = 0;
		synchronized (data.columnDistinctCounts) {
			for (long[] vals : data.columnDistinctCounts.values()) {
				totalDistincts += sum(vals);
			}
		}

		int scannedTables = data.scannedTables.get();
		int factAnalyzed = data.factAnalyzed.get();
		int dimAnalyzed = data.dimAnalyzed.get();
		int failedCDQueryCount = data.failedCDQueryCount.get();
		int failedDQueryCount = data.failedCDQueryCount.get();
		// Timings are nanoseconds; integer division turns them into whole seconds.
		long totalBestCandidateForPKInTable = data.timings.totalBestCandidateForPKInTable / 1000000000L;
		long queryBestCandidateForPKInTable = data.timings.queryBestCandidateForPKInTable / 1000000000L;
		long totalCheckFKColumnWithBloomFilter = data.timings.totalCheckFKColumnWithBloomFilter / 1000000000L;
		long queryCheckFKColumnWithBloomFilter = data.timings.queryCheckFKColumnWithBloomFilter / 1000000000L;
		long totalLoadPKColumnToBloomFilter = data.timings.totalLoadPKColumnToBloomFilter / 1000000000L;
		long queryLoadPKColumnToBloomFilter = data.timings.queryLoadPKColumnToBloomFilter / 1000000000L;
		long totalJdbcReader = data.timings.totalJdbcReader / 1000000000L;
		long queryJdbcReader = data.timings.queryJdbcReader / 1000000000L;
		double accuracy = data.getAccuracy();
		int bFRows = 0;
		if (data != null && data.bf != null)
			bFRows = data.bf.bloomLength();
		// createlabel
		StringBuilder cubeInfo = new StringBuilder(8192)
		.append("Statistics [label=<\n<table border=\"1\" cellborder=\"2\" cellspacing=\"0\">\n  <tr><td><i>").append(tableName)
		.append("</i></td></tr>");

		String color = "gray100";
		// Accuracy is shown only when it is not exactly 1.0, e.g. 0.9 prints as 90%.
		if (accuracy != 1.0)
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Match Accuracy: ")
			.append(NumberFormat.getNumberInstance().format(accuracy * 100)).append("%").append(tdtr);
		if (data.analyzeSnowFlake)
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analyze Snow Flake: ")
			.append("%").append(tdtr);
		
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Total/Scanned Tables: ")
		.append(NumberFormat.getIntegerInstance().format(totalTables) + " / ")
		.append(NumberFormat.getIntegerInstance().format(scannedTables)).append(tdtr).append(trtdbgcolor).append(color)
		.append(bsdq).append("Total Rows/Columns: ")
		.append(NumberFormat.getIntegerInstance().format(totalRows) + " / ")
		.append(NumberFormat.getIntegerInstance().format(totalColumns)).append(tdtr).append(trtdbgcolor).append(color)
		.append(bsdq).append("Total Distincts: ").append(NumberFormat.getIntegerInstance().format(totalDistincts)).append(tdtr)
		.append(trtdbgcolor).append(color).append(bsdq).append("BloomFilter Columns/Rows: ")
		.append(NumberFormat.getIntegerInstance().format(data.columnLoaded) + " / ")
		.append(NumberFormat.getIntegerInstance().format(bFRows)).append(tdtr).append(trtdbgcolor).append(color)
		.append(bsdq).append("Facts/Dims Analyzed: ")
		.append(NumberFormat.getIntegerInstance().format(factAnalyzed) + " / ")
		.append(NumberFormat.getIntegerInstance().format(dimAnalyzed)).append(tdtr).append(trtdbgcolor).append(color)
		.append(bsdq).append("total/rdb time jdbc : ")
		.append(NumberFormat.getIntegerInstance().format(totalJdbcReader) + " / ")
		.append(NumberFormat.getIntegerInstance().format(queryJdbcReader)).append(tdtr).append(trtdbgcolor).append(color)
		.append(bsdq).append("total/rdb time BestCandidateForPKInTable : ")
		.append(NumberFormat.getIntegerInstance().format(totalBestCandidateForPKInTable) + " / ")
		.append(NumberFormat.getIntegerInstance().format(queryBestCandidateForPKInTable)).append(tdtr)
		.append(trtdbgcolor).append(color).append(bsdq).append("total/rdb time CheckFKColumnWithBloomFilter : ")
		.append(NumberFormat.getIntegerInstance().format(totalCheckFKColumnWithBloomFilter) + " / ")
		.append(NumberFormat.getIntegerInstance().format(queryCheckFKColumnWithBloomFilter)).append(tdtr)
		.append(trtdbgcolor).append(color).append(bsdq).append("total/rdb time LoadPKColumnToBloomFilter : ")
		.append(NumberFormat.getIntegerInstance().format(totalLoadPKColumnToBloomFilter) + " / ")
		.append(NumberFormat.getIntegerInstance().format(queryLoadPKColumnToBloomFilter)).append(tdtr);
		// The failed-query row appears only when a count is positive.
		if (failedCDQueryCount > 0 || failedDQueryCount > 0)
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Distnct/CD queries: ")
			.append(NumberFormat.getIntegerInstance().format(failedDQueryCount) + " / ")
			.append(NumberFormat.getIntegerInstance().format(failedCDQueryCount)).append(tdtr);
		// Elapsed seconds since startTimens, shown only when a start time was recorded.
		if (data.startTimens != 0)
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Total Time: ")
			.append((System.nanoTime() - data.startTimens) / 1000000000L).append(tdtr);
		
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analysis java version : ")
		.append(JDBCAnalyzer.getVersion(false)).append(tdtr);

		if (GlobalEnv.getUsePLSQL())
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analysis method : ").append("PLSQL " + PLSQLAVPackage.getVersion(PLSQLAVPackage.currentConn)).append(tdtr);
		else
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analysis method : ").append("JAVA").append(tdtr);
		
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("PLSQL Errors : ").append(plsqlErrors).append(tdtr);

		// Local time at generation, day first.
		String timeStamp = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Generation Time : ").append(timeStamp).append(tdtr);

		// The tooltip attribute is added only when hover text was given.
		if (onHover != null && !onHover.isEmpty())
			cubeInfo.append("</table>> tooltip=\"" + onHover + "\" ];\n");
		else
			cubeInfo.append("</table>>];\n");

		return cubeInfo.toString();
	}

	/**
	 * A null array counts as zero, so tables without distinct counts add nothing.
	 */
	private static long sum(long[] vals) {
		if (vals == null)
			return 0;
		long total = 0;
		for (long l : vals)
			total += l;
		return total;
	}

	/**
	 * Font colors, already quoted for the HTML label; alias groups cycle through these ten.
	 */
	private static String[] aliasColors = new String[] {"\"aquamarine\"", "\"brown\"", "\"crimson\"", "\"darkgreen\"", "\"deeppink\"", "\"goldenrod\"", "\"dimgrey\"", "\"green\"", "\"magenta\"", "\"orangered\""};
	/**
	 * Background for columns reached by a composite join, in place of the table color.
	 */
	private static String compositeColor ="green";
	private String dotTable(String tableName, ArrayList<String> headerText, ArrayList<Integer> dimGenColumns, String color,
			boolean fact, String PKColor, String onHover, ArrayList<String> joinColList) {
		if (tableName == null || tableName.isEmpty())
			return "";
		tableName.replace("\"", "");
		// One slot per alias base id, -1 meaning no color yet, so every column of one alias group
		// shares a font color.
		int[] aliasColorId = new int[autoCubeData.nf+1];
		for(int i=0;i<aliasColorId.length;i++) aliasColorId[i]=-1;
		int aliasNextColor=0;
		String cols[] = data.getTableColumnNames(tableName);
		long count[] = data.columnDistinctCounts.get(tableName);
		// Marks table columns already given a row, so a column reached by several paths is drawn
		// once.
		boolean[] ref = new boolean[cols.length];
		// A table without distinct counts produces no node at all.
		if (count == null)
			return "";
		// The last count is the row count; dimension titles omit it when it is not positive, fact
		// titles always show it.
		long rows = count[count.length - 1];
		// The node id drops '$', while the visible title keeps the name as given.
		String cube = tableName.replace("$", "")
				+ " [label=<\n<table border=\"0\" cellborder=\"1\" cellspacing=\"0\">\n  <tr><td><i>" + tableName
				+ ((rows <= 0 && !fact) ? "" : (" (" + rows + ")")) + "</i></td></tr>";

		if (dimGenColumns != null) {
			// First pass: columns that matched joins point at in this table. A count at or above
			// (rows-1)*0.99 takes PKColor; with 1001 rows the threshold is 990.
			for (String str : savedMatchedList) {
				String table2 = JoinString.getTable2(str);
				String column2[] = JoinString.getColumn2s(str);
				if (table2.equalsIgnoreCase(SQLOperations.addDoubleQuoteForOracle(tableName))) {
					for (String col2 : column2) {
						int cId = headerText.indexOf(col2.replace("\"", ""));
						if (cId >= 0 && !dimGenColumns.contains(cId) && ref[cId] == false) {
							ref[cId] = true;
							String c = column2.length==1 ?color:compositeColor;
							String name = headerText.get(cId);
							if (count[cId] >= (rows - 1) * 0.99)
								c = PKColor;
							cube += "  <tr><td bgcolor=\"" + c + "\" port=\"" + uniqueDotId(tableName + "." + name) + "\">" + escapeXml(name)
							+ " (" + count[cId] + ")</td></tr>\n";
							if (joinColList != null && joinColList.contains(name))
								joinColList.remove(name);
						}
					}
				}
			}

			// Second pass: hierarchy columns, always drawn and marked as referenced.
			for (int cId : dimGenColumns) {
				ref[cId] = true;
				String c = color;
				String name = headerText.get(cId);
				if (count[cId] >= (rows - 1) * 0.99)
					c = PKColor;
				cube += "  <tr><td bgcolor=\"" + c + "\" port=\"" + uniqueDotId(tableName + "." + name) + "\">" + escapeXml(name) + " ("
						+ count[cId] + ")</td></tr>\n";
				if (joinColList != null && joinColList.contains(name))
					joinColList.remove(name);
			}

			// Third pass: join columns not yet drawn, because earlier passes removed drawn names.
			// A name missing from the headers shows -1 as its count.
			if (joinColList != null)
				for (String name : joinColList) {
					int cId = headerText.indexOf(name);
					long cnt = (cId >= 0 && cId < count.length) ? count[cId] : -Math.abs(cId);
					cube += "  <tr><td bgcolor=\"" + color + "\" port=\"" + uniqueDotId(tableName + "." + name) + "\">" + escapeXml(name) + " ("
							+ cnt + ")</td></tr>\n";
				}
		}

		// Fact columns outside the key list: PKColor when every row is distinct, orange when there
		// are no values, white otherwise. The plain name is tried first, then the quoted one.
		if (fact) {
			for (String name : headerText) {
				if (name != null && !name.isEmpty()) {
					String c = "white";
					int cId = headerText.indexOf(name);
					if (dimGenColumns != null && dimGenColumns.contains(cId))
						continue;
					cId = Arrays.asList(cols).indexOf(name);
					if(cId < 0)
					cId = Arrays.asList(cols).indexOf(SQLOperations.addDoubleQuoteForOracle(name));
					
					if (cId >= 0) {
						if (count[cId] == rows)
							c = PKColor;
						else if (count[cId] == 0)
							c = "orange";
						String fgcolor = "\"black\"";
						if(autoCubeData.isAlias(cId)) {
							// The first column of a new alias group takes the next color, wrapping
							// to the first after ten groups.
							int ab = autoCubeData.getAliasBase(cId);
							if(aliasColorId[ab]<0) {
								aliasColorId[ab] = aliasNextColor++;
								if (aliasNextColor >= aliasColors.length)
									aliasNextColor = 0;
							}
							fgcolor = aliasColors[aliasColorId[ab]];
						}
						ref[cId] = true;
						cube += "  <tr><td bgcolor=\"" + c + "\" port=\"" + uniqueDotId(tableName + "." + name) + "\"><font color="
								+ fgcolor + ">" + escapeXml(name) + " (" + count[cId] + ")</font></td></tr>\n";
					}
				}
			}
		} else if (dimGenColumns != null) {
			// Dimensions summarize columns not drawn. Headers minus hierarchy columns minus slot
			// 0: 10 headers with 3 hierarchy columns show "... 6 ...".
			if (headerText.size() - dimGenColumns.size() - 1 > 1) {
				cube += "  <tr><td port=\"more\">... " + (headerText.size() - dimGenColumns.size() - 1);
				cube += " ...</td></tr>\n";
			} else if (headerText.size() - dimGenColumns.size() - 1 == 1) {
				// get remaining column
				int unRefSingleCId = 0;
				// Exactly one column remains, so the highest unreferenced index is drawn in beige.
				for (int i = 1; i < ref.length; i++) {
					if (ref[i] == false)
						unRefSingleCId = i;
				}

				String name = headerText.get(unRefSingleCId);
				if (!name.isEmpty())
					cube += "  <tr><td bgcolor=\"beige\" port=\"" + uniqueDotId(tableName + "." + name) + "\">" + escapeXml(name) + " ("
							+ count[unRefSingleCId] + ")</td></tr>\n";
			}

		}

		// Without caller text, the tooltip lists the table's columns, starring the near-unique
		// ones.
		if (onHover == null || onHover.isEmpty())
			onHover = tableHoverString(tableName);

		if (onHover.isEmpty())
			cube += "</table>>];\n";
		else
			cube += "</table>> tooltip=\"" + escapeDoubleQuotes(onHover) + "\" ];\n";

		return cube;
	}

	private String tableHoverString(String tableName) {
		String hover = "";
		long count[] = data.columnDistinctCounts.get(tableName);
		long rows = count[count.length - 1];
		String[] names = data.getTableColumnNames(tableName);
		int cId = -1;
		for (String name : names) {
			cId++;
			if (name == null || name.isEmpty())
				continue;
			// Same near-unique threshold as the node rows: at least 99% of rows minus one.
			if (count[cId] >= (rows - 1) * 0.99) {
				hover += "*";
			}
			hover += name + "\n";
		}
		return hover;
	}

	public static void displayInfoStatistics(SchemaBrowseData data) {
		if(!generateDotData)
			return;
		// Throttles redraws to at most one per second per data object.
		if (data != null && data.timings.timeLastDisplay != 0) {
			if ((System.nanoTime() - data.timings.timeLastDisplay) < 1000000000) // less than a second since last display
				return;
		}

		data.timings.timeLastDisplay = System.nanoTime();
		String cube = "digraph {\n" + 
		"    graph [pad=\"0.5\", nodesep=\"0.5\", ranksep=\"4\"];\n" +
				"    node [shape=plain]\n" + 
				"    rankdir=LR;\n";

		cube += analyzedInfoStatistics(data, "");
		cube += "}\n";
		displyInBrowser(cube);
	}

	public static void displayStart(String name, String userid) {
		if(!generateDotData)
			return;
		// Placeholder graph with only the title row, written before any statistics exist.
		String cube = "digraph {\n" +
				"    graph [pad=\"0.5\", nodesep=\"0.5\", ranksep=\"4\"];\n" +
						"    node [shape=plain]\n" + 
						"    rankdir=LR;\n";
		String tableName = name + "@" + userid + " Analysis Statistics";

		cube += "Statistics [label=<\n<table border=\"1\" cellborder=\"2\" cellspacing=\"0\">\n  <tr><td><i>" + tableName
				+ "</i></td></tr>";

		cube += "</table>>];\n";

		cube += "}\n";
		displyInBrowser(cube);
	}

	public static void displyInBrowser(String dot) {
		if(!generateDotData)
			return;
		// Locking on the path constant keeps concurrent writers from interleaving; a missing
		// directory means nothing is written.
		synchronized (gFileName) {
			try (PrintWriter out = new PrintWriter(gFileName)) {
				out.println(dot);
				System.out.println("Wrote dot file: " + gFileName);
		} catch (FileNotFoundException e) {
		}
		}
	}

	public static void toUserFile(SchemaBrowseData data, String dot) {
		if(!generateDotData)
			return;
		// Keeps the directory of gFileName and names the file schema_fact.dot, with quotes removed
		// from the fact name.
		String fn = gFileName.substring(0, gFileName.lastIndexOf("/") + 1);
		fn += data.schemaStringName + "_" + data.factTableName.get(0).replace("\"", "") + ".dot";
		try (PrintWriter out = new PrintWriter(fn)) {
			out.println(dot);
		} catch (FileNotFoundException e) {
		}
	}

	private String uniqueDotId(String ss) {
		// quotes in tableName.columnName would break the port id
		String s = ss.replace("\"", "");
		// The "A" prefix makes the id start with a letter, followed by 32 hex digits. Ids hold
		// only within this instance's map.
		if (!columnsPort.containsKey(s))
			columnsPort.put(s, "A" + UUID.randomUUID().toString().replace("-", ""));
		return columnsPort.get(s);
	}
	
	 /**
	  * Escapes &, < and >, and turns any character above '~' into a numeric reference, e.g. é
	  * becomes "&#233;".
	  */
	 private String escapeXml(String s){
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < s.length(); i++) {
	            char c = s.charAt(i);
	            switch(c){
	                case '&':
	                    sb.append("&amp;");break;
	                case '<':
	                    sb.append("&lt;");break;
	                case '>':
	                    sb.append("&gt;");break;
	                default:
	                    if(c>'~'){
	                        sb.append("&#"+(int)c+";");
	                    }else{
	                        sb.append(c);
	                    }
	            }
	        }
	        return sb.toString();
}
}
