package oracle.schema.analysis.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.upload.ResultHandler;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

/**
 * The designation of a table: which columns are measures, which form the generations of which dimension, and which
 * columns are aliases, attributes or UDAs of a generation. Columns are numbered 1..nf; dimension 0 is the measures.
 * A column p is a parent of c when each value of c has one value of p and p has fewer values (o2m[p][c], not
 * o2m[c][p]); dimensions are the longest chains of parents above a leaf column.
 */
public class AutoCubeData {
	public enum DimDesignationMode {
		DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS, DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS,
		DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS, DIM_DESIGNATION_MODE_ALL_FLAT, DIM_DESIGNATION_MODE_OAV,
		DIM_DESIGNATION_MODE_OAV_DIM, DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM, CONVERT_TO_CSV
	}

	/** GENERATIONS: a dimension is named after its leaf column, DIMENSIONS: after its top column */
	public enum NamingPriority {
		DIMENSIONS, GENERATIONS
	}

	public TableFormatScanner tableFormatScanner;
	public int nf, dimcnt, dateColumnId, parentColumnId;
	public long nr, nrh;
	public ArrayList<String> headerText, colNames, attNames, dimNames, genNames, originalHeaderText;
	public int[] uniqCount, PKColumnId, attribute, wasAlias, alias, o2o, alternate, base, baseRef, dimbase, uda;
	public boolean[][] o2m;
	public boolean[] extreme, ignore, noChild, noParent, none, remove, assigned, used, measure, measureSumDuplicate;
	public boolean extremeColumnExists, wasAnalyzedForDateDimAndFailed, supportOAV;
	public HashMap<String, Integer>[] columnsValues;
	public DimDesignationMode dimDesignationMode, origDimDesignationMode;
	public AutoCubeBuild autoCubeBuild;
	public ArrayList<AutoCubeDim> autoCubeDimList;
	public ArrayList<ArrayList<Integer>> dimGenColumns, attr;
	public String excelFile, excelSheetName, dateDimString, essbaseTopDimensionMemberName;
	public String[] pKColumnName, fKColumnName;
	public ColumnType[] columnTypes;
	public long[] nulCount;

	private boolean[] constraint;
	private int[] analyzedAlias;
	private String tableName, query, dateFormatString;
	private double accuracy = 0;
	private int columnOffset, columnsCount;
	private long maxAlowedDimRows = 0;
	private NamingPriority namingPriority = NamingPriority.DIMENSIONS;
	private boolean generatedByCompactDesignations = false;
	private MemberTree measureRoot, dateDimension;
	private ArrayList<String> dateDimensionLeaves;
	private Calendar minDate, maxDate;
	private AutoCubeDateDim autoCubeDateDim;

	@SuppressWarnings("unchecked")
	public AutoCubeData(TableFormatScanner tfs, ColumnType[] columnTypes, String excelFileOrConn, String sheetOrQuery) {
		tableFormatScanner = tfs;
		nf = tfs.nf;
		// One less than the scanner's row count, never below 0.
		nr = Math.max(tfs.nr - 1, 0);
		nrh = tfs.nrh;
		headerText = tfs.getHeaderText();
		excelFile = excelFileOrConn;
		excelSheetName = sheetOrQuery;
		this.columnTypes = (columnTypes != null) ? columnTypes : tfs.setAndRetrieveColumnsType();
		// The scanner's matrices are reused only when they can be indexed 1..nf. A fresh all-false
		// o2m makes no column a parent of another.
		o2m = (tfs.o2m != null && tfs.o2m.length > nf) ? tfs.o2m : new boolean[nf + 1][nf + 1];
		o2o = (tfs.o2o != null && tfs.o2o.length > nf) ? tfs.o2o : new int[nf + 1];
		columnOffset = tfs.getColumnOffset();
		columnsCount = nf;

		// distinct values of each column with their number of occurrences
		SaxExcelAnalysis sax = tfs.saxExcelAnalysis;
		HashMap<String, Integer>[] ordinals = (sax == null) ? null : sax.getColumnsValues();
		int[][] counts = (sax == null) ? null : sax.getColumnsValuesCounts();
		columnsValues = new HashMap[nf + 1];
		uniqCount = new int[nf + 1];
		nulCount = new long[nf + 1];
		for (int c = 0; c <= nf; c++) {
			columnsValues[c] = new HashMap<String, Integer>();
			if (c > 0 && ordinals != null && c < ordinals.length && ordinals[c] != null) {
				for (Map.Entry<String, Integer> e : ordinals[c].entrySet()) {
					// The counts array is indexed by the value's ordinal. A missing count counts
					// the value once.
					int cnt = (counts != null && c < counts.length && e.getValue() < counts[c].length) ? counts[c][e.getValue()] : 1;
					columnsValues[c].put(e.getKey(), cnt);
				}
			}
			// An empty-string value counts as a distinct value here.
			uniqCount[c] = columnsValues[c].size();
			// The larger of the scanner's null count and the occurrences of the empty value.
			nulCount[c] = Math.max(tfs.getNulCount(c), columnsValues[c].getOrDefault("", 0));
		}
		if (sax != null) {
			dateColumnId = sax.getDateColumnId();
			dateFormatString = sax.getDateFormatString();
		}

		attribute = new int[nf + 1];
		wasAlias = new int[nf + 1];
		alias = new int[nf + 1];
		alternate = new int[nf + 1];
		base = new int[nf + 1];
		baseRef = new int[nf + 1];
		uda = new int[nf + 1];
		// This has length 1 until finishDimensions sizes it dimcnt+1.
		dimbase = new int[1];
		PKColumnId = new int[] { 0 };
		extreme = new boolean[nf + 1];
		ignore = new boolean[nf + 1];
		noChild = new boolean[nf + 1];
		noParent = new boolean[nf + 1];
		none = new boolean[nf + 1];
		remove = new boolean[nf + 1];
		assigned = new boolean[nf + 1];
		used = new boolean[nf + 1];
		measure = new boolean[nf + 1];
		measureSumDuplicate = new boolean[nf + 1];
		constraint = new boolean[nf + 1];
		colNames = new ArrayList<String>();
		attNames = new ArrayList<String>();
		dimNames = new ArrayList<String>();
		genNames = new ArrayList<String>();
		dimGenColumns = new ArrayList<ArrayList<Integer>>();
		attr = new ArrayList<ArrayList<Integer>>();
		// Entry 0 of both lists is the measures dimension, so dimension ids start at 1.
		dimGenColumns.add(new ArrayList<Integer>());
		attr.add(new ArrayList<Integer>());
		dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
		origDimDesignationMode = dimDesignationMode;
		tableName = (tfs.excelReader != null) ? tfs.excelReader.getTableName() : sheetOrQuery;
		autoCubeBuild = new AutoCubeBuild(this);
	}

	// =================================================================================================================
	// designation entries

	/**
	 * designates the table in the current mode; analyze and tfs may be null on a re-run. The outline is also written
	 * as a regression result file when asked and a result directory (AUTOCUBE_RESULT_PATH) is set.
	 */
	public AutoCubeBuild generateCubeData(Analyze analyze, TableFormatScanner tfs, boolean createResultFile) {
		designate(null);
		finishNames();
		// The result file is written only when the result directory is set.
		if (createResultFile && GlobalEnv.getString("AUTOCUBE_RESULT_PATH") != null) {
			ResultHandler result = new ResultHandler(excelFile, dimDesignationMode);
			result.writeResult(autoCubeBuild.printCube(false));
			result.close();
		}
		return autoCubeBuild;
	}

	/** designates again with one flat dimension per given FK column; the other columns become measures or attributes */
	public AutoCubeBuild generateCubeData(ArrayList<String> fkColumnNames) {
		boolean[] fk = new boolean[nf + 1];
		for (String name : fkColumnNames) {
			int c = columnId(name);
			// Unknown names are ignored.
			if (c > 0) {
				fk[c] = true;
			}
		}
		designate(fk);
		finishNames();
		return autoCubeBuild;
	}

	/**
	 * designation taken from the header hints alone (forced: an unhinted column is a dimension generation). A
	 * generation header reads "Parent.Child": its reference is the object name of the generation above it, or, for
	 * the top generation, the name of its dimension; attributes and UDAs refer to the generation they describe.
	 */
	public void generateHardHintedColumnsDesignation(boolean forced) {
		HeaderHint h = tableFormatScanner.hint[0];
		clearDesignation();
		boolean[] gen = new boolean[nf + 1];
		for (int c = 1; c <= nf; c++) {
			HintType t = h.getType(c);
			// A column already removed stays removed.
			if (remove[c] || t == HintType.IGNORE) {
				remove[c] = true;
			} else if (t == HintType.MEASURE || t == HintType.FORMULA) {
				measure[c] = true;
			} else if (t == HintType.PARENT) {
				parentColumnId = c;
			} else if (t != HintType.ALIAS && t != HintType.ATTRIBUTE && t != HintType.UDA) {
				gen[c] = h.isHardHint(c) || forced || t == HintType.DIMENSION;
			}
		}
		int[] parent = new int[nf + 1];
		for (int c = 1; c <= nf; c++) {
			int p = h.findObjectCIdByName(h.getReferenceObjectName(c));
			// Both columns must be generations, and a column cannot be its own parent.
			parent[c] = (gen[c] && p != c && p > 0 && gen[p]) ? p : 0;
		}
		ArrayList<ArrayList<Integer>> gens = new ArrayList<ArrayList<Integer>>();
		boolean[] inDim = new boolean[nf + 1];
		// A top is a generation with no parent. Generations whose parents form a loop have no top
		// and end up in no dimension.
		for (int top = 1; top <= nf; top++) {
			if (!gen[top] || parent[top] != 0) {
				continue;
			}
			ArrayList<Integer> dim = single(top);
			inDim[top] = true;
			for (int child = 1; child <= nf; child++) {
				if (!inDim[child] && parent[child] == dim.get(0)) {
					dim.add(0, child);
					inDim[child] = true;
					// The scan restarts from column 1 after each insertion, so column order does
					// not matter. Only one child per generation joins; a sibling found later stays
					// outside every dimension.
					child = 0;
				}
			}
			gens.add(dim);
		}
		finishDimensions(gens);
		for (int c = 1; c <= nf; c++) {
			HintType t = h.getType(c);
			int owner = h.findObjectCIdByName(h.getReferenceObjectName(c));
			if (t == HintType.ATTRIBUTE && owner > 0) {
				attribute[c] = owner;
			} else if (t == HintType.UDA && owner > 0) {
				uda[c] = owner;
			} else if (t == HintType.ALIAS) {
				// an alias names the generation it refers to, else the nearest generation before (or after) it
				int g = (owner > 0 && base[owner] != 0) ? owner : 0;
				// The search runs outward from c, checking c-d before c+d, so ties go to the
				// earlier column. With c=5 and generations at 3 and 7, column 3 is found at d=2.
				for (int d = 1; d < nf && g == 0; d++) {
					g = (c - d > 0 && base[c - d] != 0) ? c - d : (c + d <= nf && base[c + d] != 0) ? c + d : 0;
				}
				alias[c] = g;
			}
		}
		finishAttributes();
	}

	// =================================================================================================================
	// one-to-one chains (called by Analyze)

	/**
	 * Links each column to the next column with which it is one to one (o2o chain); when clear is set the chains are
	 * rebuilt over the columns still free, else chains already given (by PL/SQL) are kept.
	 */
	public void analyzeUpdateOneMany(boolean clear) {
		boolean given = false;
		for (int c = 1; c <= nf; c++) {
			// Any nonzero link counts as a given chain.
			given |= o2o[c] != 0;
		}
		if (given && !clear) {
			return;
		}
		for (int i = 1; i <= nf; i++) {
			// Every link is reset, including those of skipped columns, so excluded columns end
			// with 0.
			o2o[i] = 0;
			if (extreme[i] || remove[i] || ignore[i]) {
				continue;
			}
			for (int j = i + 1; j <= nf; j++) {
				// o2m false in both directions counts as one to one. Each column links to the
				// first such later column, and chains follow o2o repeatedly.
				if (!extreme[j] && !remove[j] && !ignore[j] && !o2m[i][j] && !o2m[j][i]) {
					o2o[i] = j;
					break;
				}
			}
		}
	}

	/** an alias has the relations of the column it names: copy them so it never splits a hierarchy */
	public void analyzeModifyOneMany() {
		for (int c = 1; c <= nf; c++) {
			int m = alias[c];
			if (m == 0 || m == c) {
				continue;
			}
			for (int x = 1; x <= nf; x++) {
				// The pair's own relation and the diagonal are left as they were.
				if (x != c && x != m) {
					o2m[c][x] = o2m[m][x];
					o2m[x][c] = o2m[x][m];
				}
			}
			noChild[c] = noParent[c] = true;
		}
	}

	// =================================================================================================================
	// the designation

	private void clearDesignation() {
		if (analyzedAlias == null) {
			// The snapshot is taken on the first call only, so every re-designation starts from
			// the aliases as analysed, not as left by an earlier run.
			analyzedAlias = alias.clone();
		}
		for (int c = 0; c <= nf; c++) {
			alias[c] = analyzedAlias[c];
			attribute[c] = uda[c] = base[c] = alternate[c] = wasAlias[c] = 0;
			measure[c] = false;
			// Empty columns keep their assigned and used flags.
			if (!isEmptyColumn(c)) {
				assigned[c] = used[c] = false;
			}
		}
		parentColumnId = 0;
		measureRoot = null;
		dateDimension = null;
		autoCubeDateDim = null;
	}

	private void designate(boolean[] fk) {
		clearDesignation();
		HeaderHint h = tableFormatScanner.hint[0];
		for (int c = 1; c <= nf; c++) {
			if (h.getType(c) == HintType.IGNORE) {
				remove[c] = true;
			}
			if (h.getType(c) == HintType.PARENT) {
				parentColumnId = c;
			}
			// Measures must be set before the candidates, because isDimensionCandidate rejects
			// every measure.
			measure[c] = !isOAVDim() && isMeasure(c, fk);
		}
		boolean[] cand = new boolean[nf + 1];
		for (int c = 1; c <= nf; c++) {
			cand[c] = isDimensionCandidate(c, fk);
		}
		if (isOAVDim()) {
			designateDimensionTable(cand);
			return;
		}
		ArrayList<ArrayList<Integer>> gens = new ArrayList<ArrayList<Integer>>();
		boolean flat = fk != null || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT
				|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS
				|| dimDesignationMode == DimDesignationMode.CONVERT_TO_CSV;
		boolean[] inDim = new boolean[nf + 1];
		// Leaves come most values first. A column already placed in an earlier chain as a parent
		// is skipped rather than made a dimension of its own.
		for (int leaf : leaves(cand)) {
			if (inDim[leaf]) {
				continue;
			}
			// inDim doubles as the taken set, so chains never share a column.
			ArrayList<Integer> chain = flat ? single(leaf) : longestChain(leaf, cand, inDim);
			for (int g : chain) {
				inDim[g] = true;
			}
			// The parents above the leaf become its attributes, and the dimension keeps the leaf
			// alone.
			if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS) {
				// the parents above the leaf describe it
				for (int k = 1; k < chain.size(); k++) {
					attribute[chain.get(k)] = leaf;
				}
				chain = single(leaf);
			}
			gens.add(chain);
		}
		finishDimensions(gens);

		// aliases, hinted attributes and UDAs, and (with FK columns given) what the FK columns determine
		for (int c = 1; c <= nf; c++) {
			if (measure[c] || base[c] != 0 || attribute[c] != 0 || remove[c]) {
				continue;
			}
			HintType t = h.getType(c);
			// An alias is kept only when the column it names became a generation; otherwise it is
			// dropped and the column is placed like any other.
			if (alias[c] != 0 && base[alias[c]] != 0) {
				if (isOAV()) {
					aliasToAttribute(c);
				}
				continue;
			}
			alias[c] = 0;
			int owner = owner(c);
			if (owner == 0) {
				continue;
			}
			if (t == HintType.UDA) {
				uda[c] = owner;
			} else if (t == HintType.ATTRIBUTE || (fk != null && !extreme[c])) {
				attribute[c] = owner;
			}
		}
		finishAttributes();
	}

	// a dimension table is one dimension: its key is the leaf, the longest chain of parents above it the generations
	private void designateDimensionTable(boolean[] cand) {
		// the key, else the first column with a value per row, else the candidate with most values
		int leaf = (PKColumnId.length == 1) ? PKColumnId[0] : 0;
		for (int c = 1; c <= nf && leaf == 0; c++) {
			// A value per row means uniqCount reaches nr. The nr>0 test keeps an empty table from
			// taking column 1.
			if (!remove[c] && uniqCount[c] >= nr && nr > 0) {
				leaf = c;
			}
		}
		if (leaf == 0) {
			for (int c = 1; c <= nf; c++) {
				// On equal counts the earliest column is kept.
				if (cand[c] && (leaf == 0 || uniqCount[c] > uniqCount[leaf])) {
					leaf = c;
				}
			}
		}
		ArrayList<ArrayList<Integer>> gens = new ArrayList<ArrayList<Integer>>();
		if (leaf > 0) {
			// The key is recorded only when none was set.
			if (PKColumnId.length == 1 && PKColumnId[0] == 0) {
				PKColumnId[0] = leaf;
			}
			cand[leaf] = false;
			// A fresh taken array leaves every candidate free for this single dimension.
			gens.add(longestChain(leaf, cand, new boolean[nf + 1]));
		}
		finishDimensions(gens);
		if (leaf > 0) {
			Analyze.setHEMVwasAliases(this);
			for (int c = 1; c <= nf; c++) {
				if (base[c] != 0 || remove[c]) {
					continue;
				}
				if (alias[c] != 0) {
					aliasToAttribute(c);
				} else if (wasAlias[c] != 0) {
					attribute[c] = wasAlias[c];
				} else {
					attribute[c] = owner(c);
				}
			}
		}
		finishAttributes();
		if (leaf > 0 && isDateDimensionCandidate(leaf)) {
			AutoCubeDateDim dateDim = new AutoCubeDateDim(this);
			if (dateDim.reAnalyzeForDateDim()) {
				autoCubeDateDim = dateDim;
				// Dimensions after the measures are rebuilt so that base, dimbase and the measures
				// entry match the current generations.
				finishDimensions(new ArrayList<ArrayList<Integer>>(dimGenColumns.subList(1, dimGenColumns.size())));
				// columns the time levels left without a level to describe
				for (int c = 1; c <= nf; c++) {
					// Columns with no attribute, or whose attribute chain does not end at a
					// generation, are attached again to their owner.
					if (base[c] == 0 && !remove[c] && (attribute[c] == 0 || base[AutoCubeBuild.getfirstColumnInChain(attribute, c)] == 0)) {
						attribute[c] = owner(c);
					}
				}
				finishAttributes();
			}
		}
	}

	// a dimension table keyed by a date, or with several time named columns, may be a time dimension
	private boolean isDateDimensionCandidate(int leaf) {
		if ("DATE".equals(getColumnType(leaf)) || tableFormatScanner.hint[0].isHardTimeHint(leaf)) {
			return true;
		}
		int timeNames = 0;
		for (int c = 1; c <= nf; c++) {
			// Two or more columns whose vocabulary hint is TIME qualify.
			if (tableFormatScanner.hint[c].getTypeVocabularyHint(c) == HintType.TIME) {
				timeNames++;
			}
		}
		return timeNames >= 2;
	}

	private void aliasToAttribute(int c) {
		wasAlias[c] = alias[c];
		attribute[c] = alias[c];
		alias[c] = 0;
	}

	private boolean isEmptyColumn(int c) {
		return c > 0 && tableFormatScanner.getColType(c) == ColumnType.EMPTY && !tableFormatScanner.hint[0].isHardHint(c);
	}

	private boolean isMeasure(int c, boolean[] fk) {
		if (remove[c] || none[c] || isEmptyColumn(c)) {
			return false;
		}
		HintType t = tableFormatScanner.hint[0].getType(c);
		if (t == HintType.MEASURE || t == HintType.FORMULA) {
			return true;
		}
		// Hinted non-measures, given FK columns, alias leaders and aliases are never measures.
		if ((t != HintType.NONE && t != HintType.UNKNOWN) || (fk != null && fk[c]) || isAliasLeader(c) || alias[c] != 0) {
			return false;
		}
		ColumnType type = tableFormatScanner.getColType(c);
		if (type != ColumnType.INTEGER && type != ColumnType.FLOAT) {
			return false;
		}
		HintType v = tableFormatScanner.hint[c].getTypeVocabularyHint(c);
		if (v == HintType.MEASURE) {
			return true;
		}
		if (v != HintType.NONE && v != HintType.UNKNOWN) {
			return false;
		}
		// a number without a name telling its role is a measure when it is a float, varies with (almost) every
		// row, or is not one of the FK columns given
		return fk != null || type == ColumnType.FLOAT || (extreme[c] && uniqCount[c] > 1);
	}

	private boolean isAliasLeader(int c) {
		for (int x = 1; x <= nf; x++) {
			if (x != c && alias[x] == c) {
				return true;
			}
		}
		return false;
	}

	private boolean isDimensionCandidate(int c, boolean[] fk) {
		if (measure[c] || remove[c] || none[c] || alias[c] != 0 || isEmptyColumn(c)) {
			return false;
		}
		HintType t = tableFormatScanner.hint[0].getType(c);
		if (t == HintType.DIMENSION || t == HintType.GENERATION || t == HintType.BASE || t == HintType.TIME
				|| t == HintType.TIME_EXPAND) {
			return true;
		}
		if (t != HintType.NONE && t != HintType.UNKNOWN) {
			return false;
		}
		// With FK columns given, only those columns and hinted levels qualify.
		if (fk != null) {
			return fk[c];
		}
		if (extreme[c]) {
			return false;
		}
		if (isOAVDim()) {
			// in a dimension table numbers and descriptions are attributes of a level, not levels
			HintType v = tableFormatScanner.hint[c].getTypeVocabularyHint(c);
			return tableFormatScanner.getColType(c) != ColumnType.FLOAT && v != HintType.MEASURE && v != HintType.ATTRIBUTE;
		}
		// A limit of 0 or less means no limit.
		return maxAlowedDimRows <= 0 || uniqCount[c] <= maxAlowedDimRows;
	}

	private boolean isParent(int p, int c) {
		// Parents need strictly fewer values, so counts strictly fall up a chain: no column is its
		// own ancestor and the longestChain recursion always ends.
		return p != c && o2m[p][c] && !o2m[c][p] && uniqCount[p] < uniqCount[c];
	}

	// each value of g comes with one value of c
	private boolean determines(int g, int c) {
		// A column determines itself. When o2m is all false, every column determines every other.
		return g == c || !o2m[g][c];
	}

	// candidates that are no candidate's parent, most values first
	private ArrayList<Integer> leaves(boolean[] cand) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		for (int c = 1; c <= nf; c++) {
			boolean leaf = cand[c];
			for (int x = 1; x <= nf && leaf; x++) {
				leaf = !(cand[x] && isParent(c, x));
			}
			if (leaf) {
				res.add(c);
			}
		}
		// Most values first, with ties broken by column number.
		res.sort((a, b) -> uniqCount[b] != uniqCount[a] ? uniqCount[b] - uniqCount[a] : a - b);
		// Candidates that are parents follow the leaves in column order. One not taken by any
		// chain still starts a dimension.
		for (int c = 1; c <= nf; c++) {
			if (cand[c] && !res.contains(c)) {
				res.add(c);
			}
		}
		return res;
	}

	private ArrayList<Integer> single(int c) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		res.add(c);
		return res;
	}

	// the longest chain of free candidate parents above leaf (leaf first); of equal chains the one with closer levels
	@SuppressWarnings("unchecked")
	private ArrayList<Integer> longestChain(int leaf, boolean[] cand, boolean[] taken) {
		return new ArrayList<Integer>(longestChain(leaf, cand, taken, new ArrayList[nf + 1]));
	}

	private ArrayList<Integer> longestChain(int leaf, boolean[] cand, boolean[] taken, ArrayList<Integer>[] known) {
		// The memo holds within one top-level call only; taken does not change during that call,
		// so a cached chain stays valid.
		if (known[leaf] != null) {
			return known[leaf];
		}
		ArrayList<Integer> best = single(leaf);
		for (int p = 1; p <= nf; p++) {
			if (cand[p] && !taken[p] && isParent(p, leaf)) {
				// Copy before prepending, because the memoized list is shared by every chain that
				// reaches p and must stay unchanged.
				ArrayList<Integer> chain = new ArrayList<Integer>(longestChain(p, cand, taken, known));
				chain.add(0, leaf);
				// On equal length the parent with more values wins. For example, with parents of
				// 50 and 10 values, each a one-level chain above a leaf, the 50 is taken.
				// best.get(1) exists here because a chain of equal size has at least two columns.
				if (chain.size() > best.size() || (chain.size() == best.size() && uniqCount[p] > uniqCount[best.get(1)])) {
					best = chain;
				}
			}
		}
		known[leaf] = best;
		return best;
	}

	// the generation column that describes c: the highest generation that determines c, in the first dimension with one
	private int owner(int c) {
		for (int d = 1; d <= dimcnt; d++) {
			ArrayList<Integer> gens = dimGenColumns.get(d);
			// Generations run from top (last) to leaf (first), so the highest generation that
			// determines c is returned. With o2m all false this is always the top of dimension 1.
			for (int k = gens.size() - 1; k >= 0; k--) {
				if (determines(gens.get(k), c)) {
					return gens.get(k);
				}
			}
		}
		return 0;
	}

	private void finishDimensions(ArrayList<ArrayList<Integer>> gens) {
		ArrayList<Integer> measures = new ArrayList<Integer>();
		for (int c = 1; c <= nf; c++) {
			base[c] = 0;
			if (measure[c]) {
				measures.add(c);
			}
		}
		dimGenColumns = new ArrayList<ArrayList<Integer>>();
		dimGenColumns.add(measures);
		dimGenColumns.addAll(gens);
		dimcnt = gens.size();
		dimbase = new int[dimcnt + 1];
		for (int d = 1; d <= dimcnt; d++) {
			// The first column of each chain is the leaf and is the dimension's base, so an empty
			// chain fails here.
			dimbase[d] = dimGenColumns.get(d).get(0);
			for (int g : dimGenColumns.get(d)) {
				base[g] = d;
				// A generation is never also an attribute.
				attribute[g] = 0;
			}
		}
	}

	private void finishAttributes() {
		attr = new ArrayList<ArrayList<Integer>>();
		for (int d = 0; d <= dimcnt; d++) {
			attr.add(new ArrayList<Integer>());
		}
		for (int c = 1; c <= nf; c++) {
			int g = (attribute[c] != 0) ? AutoCubeBuild.getfirstColumnInChain(attribute, c) : 0;
			if (g > 0 && base[g] > 0) {
				attr.get(base[g]).add(c);
			} else {
				// An attribute whose chain does not end at a generation is cleared.
				attribute[c] = 0;
			}
			if (alias[c] != 0 && base[alias[c]] == 0) {
				alias[c] = 0;
			}
			if (measure[c] || base[c] != 0 || attribute[c] != 0 || alias[c] != 0 || uda[c] != 0 || remove[c]) {
				assigned[c] = used[c] = true;
			}
			// The first date-typed generation becomes the date column when none is set yet.
			if (dateColumnId == 0 && base[c] != 0 && tableFormatScanner.getColType(c) == ColumnType.DATE) {
				dateColumnId = c;
			}
		}
		if (dateColumnId > 0 && dateColumnId <= nf && !tableFormatScanner.hint[dateColumnId].getName().isEmpty()) {
			dateDimString = tableFormatScanner.hint[dateColumnId].getName();
		}
	}

	private void finishNames() {
		autoCubeBuild.generateColumnNames();
		genNames = new ArrayList<String>(colNames);
	}

	// =================================================================================================================
	// external dimensions and FK columns

	/** restructures a dimension holding a column that joins an external dimension: that column becomes the base and the
	 *  generations above it its attributes (the external table holds the hierarchy) */
	public void resturcturEFKCWithNonFKC() {
		ArrayList<ArrayList<Integer>> gens = new ArrayList<ArrayList<Integer>>();
		for (int d = 1; d <= dimcnt; d++) {
			ArrayList<Integer> dim = dimGenColumns.get(d);
			int k = 0;
			while (k < dim.size() && findExternalDim(dim.get(k)) == null) {
				k++;
			}
			// Dimensions without a joining column, or with just one column, are kept unchanged.
			if (k == dim.size() || dim.size() == 1) {
				gens.add(dim);
				continue;
			}
			int fk = dim.get(k);
			if (k > 0) {
				gens.add(new ArrayList<Integer>(dim.subList(0, k)));
			}
			gens.add(single(fk));
			for (int j = k + 1; j < dim.size(); j++) {
				// For example, in [city, region, country] where region joins, the result is [city]
				// and [region], with country an attribute of region.
				attribute[dim.get(j)] = fk;
			}
		}
		finishDimensions(gens);
		finishAttributes();
	}

	public AutoCubeDim findExternalDim(int colId) {
		if (autoCubeDimList == null || colId <= 0 || colId > nf) {
			return null;
		}
		String col = SQLOperations.addDoubleQuoteForOracle(headerText.get(colId));
		for (AutoCubeDim dim : autoCubeDimList) {
			// A matching FK column number wins over any join.
			if (dim.FKColumnNumber != null && dim.FKColumnNumber.length > 0 && dim.FKColumnNumber[0] == colId) {
				return dim;
			}
		}
		for (AutoCubeDim dim : autoCubeDimList) {
			if (dim.dimJoin == null || !dim.dimJoin.contains("=")) {
				continue;
			}
			String table1 = JoinString.getTable1(dim.dimJoin);
			// When either table name is unknown, the join is taken to be on this table.
			boolean sameTable = tableName == null || table1 == null
					|| SQLOperations.addDoubleQuoteForOracle(tableName).equalsIgnoreCase(SQLOperations.addDoubleQuoteForOracle(table1));
			for (String c1 : JoinString.getColumn1s(dim.dimJoin)) {
				if (sameTable && col.equalsIgnoreCase(SQLOperations.addDoubleQuoteForOracle(c1))) {
					return dim;
				}
			}
		}
		return null;
	}

	/** the external dimension joined to column colId by one of the joins ("T1"."c"="T2"."c") */
	public AutoCubeDim findExternalDim(int colId, ArrayList<String> joinList) {
		if (joinList == null || autoCubeDimList == null || colId <= 0 || colId > nf) {
			return null;
		}
		String col = SQLOperations.addDoubleQuoteForOracle(headerText.get(colId));
		String tableColumn = SQLOperations.addDoubleQuoteForOracle(tableName) + "." + col;
		for (String join : joinList) {
			if (join == null || !join.contains(tableColumn + "=")) {
				continue;
			}
			for (String c1 : JoinString.getColumn1s(join)) {
				// Here the match is exact and case-sensitive on the quoted name.
				if (c1.equals(col)) {
					return findExternalDim(JoinString.getTable2(join));
				}
			}
		}
		return null;
	}

	public AutoCubeDim findExternalDim(String quotedTableName) {
		if (autoCubeDimList == null || quotedTableName == null) {
			return null;
		}
		for (AutoCubeDim dim : autoCubeDimList) {
			String t = dim.getTableName();
			if (t != null && SQLOperations.addDoubleQuoteForOracle(t).equals(SQLOperations.addDoubleQuoteForOracle(quotedTableName))) {
				return dim;
			}
		}
		return null;
	}

	private int columnId(String name) {
		String n = SQLOperations.removeDoubleQuoteForPrepareStatement(name);
		// The match ignores case and the first match wins. 0 means no match.
		for (int c = 1; c <= nf && n != null; c++) {
			if (n.equalsIgnoreCase(headerText.get(c))) {
				return c;
			}
		}
		return 0;
	}

	public void setPKColumn(String[] pKColumnName) {
		this.pKColumnName = pKColumnName;
		if (pKColumnName == null || pKColumnName.length == 0) {
			PKColumnId = new int[] { 0 };
			return;
		}
		PKColumnId = new int[pKColumnName.length];
		for (int i = 0; i < pKColumnName.length; i++) {
			PKColumnId[i] = columnId(pKColumnName[i]);
		}
	}

	public void setFKColumn(String fKColumnName) {
		this.fKColumnName = new String[] { fKColumnName };
	}

	public String[] getFKColumn() {
		return fKColumnName;
	}

	public void setConstraint(ArrayList<Integer> colIds) {
		constraint = new boolean[nf + 1];
		if (colIds != null) {
			for (int c : colIds) {
				// The ids must lie in 1..nf.
				constraint[c] = true;
			}
		}
	}

	public boolean isConstarain() {
		for (boolean c : constraint) {
			if (c) {
				return true;
			}
		}
		return false;
	}

	public boolean isConstarain(int colId) {
		return colId > 0 && colId < constraint.length && constraint[colId];
	}

	/** one name per table and column across the fact and its dimensions */
	public void fixDuplicateNames() {
		AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();
		// The loop is bounded by genNames, which may be shorter than nf+1.
		for (int c = 1; c <= nf && c < genNames.size(); c++) {
			if (base[c] != 0 || measure[c]) {
				genNames.set(c, nameManager.add(genNames.get(c), 0, c));
			}
			if (attribute[c] != 0 && c < attNames.size() && !attNames.get(c).isEmpty()) {
				attNames.set(c, nameManager.add(attNames.get(c), 0, c));
			}
		}
		if (autoCubeDimList != null) {
			for (AutoCubeDim dim : autoCubeDimList) {
				dim.fixDuplicateNames(nameManager);
			}
		}
	}

	public void generateQuery() {
		String q = "select ";
		String comma = "";
		for (int c = 1; c <= nf; c++) {
			if (!remove[c]) {
				q += comma + SQLOperations.addDoubleQuoteForOracle(headerText.get(c));
				comma = ",";
			}
		}
		query = q + " from " + SQLOperations.addDoubleQuoteForOracle(tableName);
	}

	/** drops what only the analysis of the table needed (the one-to-many matrix) */
	public void cleanMemoryFromDimStructure() {
		// After this o2m is null, so any later designation, isParent, determines or one-to-one
		// analysis fails on it.
		o2m = null;
		tableFormatScanner.o2m = null;
		if (tableFormatScanner.saxExcelAnalysis != null) {
			tableFormatScanner.saxExcelAnalysis.o2m = null;
		}
	}

	// =================================================================================================================
	// extreme columns

	/** every row has its own value */
	public boolean isHardExtremeMultiValue(int c) {
		// nr>1 keeps a one-row table from counting as all distinct.
		return extreme[c] && uniqCount[c] >= nr && nr > 1;
	}

	/** nearly every row has its own value */
	public boolean isSoftExtremeMultiValue(int c) {
		// With nr=100, this covers 51 to 99 distinct values.
		return extreme[c] && !isHardExtremeMultiValue(c) && uniqCount[c] * 2 > nr && uniqCount[c] > 2;
	}

	/** one value only */
	public boolean isHardExtremeSingleValue(int c) {
		return extreme[c] && uniqCount[c] <= 1;
	}

	/** few values, one of them almost everywhere (or empty) */
	public boolean isSoftExtremeSingleValue(int c) {
		// With nr=100, this covers 2 to 50 distinct values.
		return extreme[c] && uniqCount[c] > 1 && uniqCount[c] * 2 <= nr;
	}

	// =================================================================================================================
	// names

	public String getDimensionName(int dimId) {
		return (dimId >= 0 && dimId < dimNames.size()) ? dimNames.get(dimId) : "";
	}

	public String getDimensionColName(int colId) {
		return (colId < colNames.size()) ? colNames.get(colId) : headerText.get(colId);
	}

	public String getDimensionGenName(int colId) {
		return (colId < genNames.size()) ? genNames.get(colId) : getDimensionColName(colId);
	}

	public ArrayList<String> getAttDimensionNames() {
		return attNames;
	}

	public NamingPriority getNamingPriority() {
		return namingPriority;
	}

	public void setNamingPriority(NamingPriority namingPriority) {
		this.namingPriority = namingPriority;
	}

	public void setGeneratedByCompactDesignations(boolean generatedByCompactDesignations) {
		this.generatedByCompactDesignations = generatedByCompactDesignations;
	}

	// =================================================================================================================
	// measures hierarchy

	/** measures whose reference name is another measure become its children */
	public void convertFlatMeasureToHierarchyMeasure() {
		HeaderHint h = tableFormatScanner.hint[0];
		MemberTree tree = new MemberTree(getDimensionName(0));
		boolean hierarchy = false;
		try {
			for (int c = 1; c <= nf; c++) {
				if (!measure[c]) {
					continue;
				}
				String ref = h.getReferenceObjectName(c);
				boolean underMeasure = h.findObjectCIdByName(ref) > 0;
				hierarchy |= underMeasure;
				tree.add(h.getObjectName(c), underMeasure ? ref : tree.getRoot().getName());
			}
		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
			// Any failure leaves the measures flat.
			hierarchy = false;
		}
		// The tree is kept only when at least one measure hangs under another.
		measureRoot = hierarchy ? tree : null;
	}

	public MemberTree getMeasureRoot() {
		return measureRoot;
	}

	// =================================================================================================================
	// time

	/** members of the time dimension expanded from the date column by its hint (y q m w d) */
	public MemberTree getDateDimension() {
		// The result is cached once built. Without a date column, hint or format, the cached value
		// (possibly null) is returned.
		if (dateDimension != null || dateColumnId <= 0 || dateDimString == null || dateFormatString == null
				|| dateFormatString.isEmpty()) {
			return dateDimension;
		}
		String hint = dateDimString.replace("[", "").replace("]", "").toLowerCase();
		MemberTree tree = new MemberTree(getDimensionName(base[dateColumnId]));
		SimpleDateFormat df = new SimpleDateFormat(dateFormatString);
		Iterable<String> values = (dateDimensionLeaves != null) ? dateDimensionLeaves : columnsValues[dateColumnId].keySet();
		try {
			for (String v : values) {
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTime(df.parse(v));
				} catch (java.text.ParseException e) {
					// Values that do not parse are left out of the tree.
					continue;
				}
				String[] path = TimeExpandOperations.dateHierarchyTree(cal, hint, v);
				String parent = tree.getRoot().getName();
				for (String m : path) {
					tree.add(m, parent);
					parent = m;
				}
			}
		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
			// On failure null is returned and nothing is cached, so the next call builds it again.
			return null;
		}
		dateDimension = tree;
		return dateDimension;
	}

	public void setDateDimensionLeaves(ArrayList<String> dateDimensionLeaves) {
		this.dateDimensionLeaves = dateDimensionLeaves;
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
	}

	public String getDateFormatString() {
		return dateFormatString;
	}

	public void setDateFormatString(String dateFormatString) {
		this.dateFormatString = dateFormatString;
	}

	public boolean isTimeDimension(int dimId) {
		if (dimId <= 0 || dimId > dimcnt || dimGenColumns.get(dimId).isEmpty()) {
			return false;
		}
		int b = dimbase[dimId];
		return tableFormatScanner.getColType(b) == ColumnType.DATE || tableFormatScanner.hint[0].isHardTimeHint(b)
				|| (isOAVDim() && autoCubeDateDim != null && dimId == 1);
	}

	public boolean isTimeExpandColumn(int colId) {
		if (colId <= 0 || colId > nf) {
			return false;
		}
		return tableFormatScanner.hint[0].getType(colId) == HintType.TIME_EXPAND
				|| (tableFormatScanner.getColType(colId) == ColumnType.DATE && GlobalEnv.getBoolean("USE_TIME_EXPANSION"));
	}

	public AutoCubeDateDim getAutoCubeDateDim() {
		return autoCubeDateDim;
	}

	// =================================================================================================================
	// modes and sizes

	public boolean isOAV() {
		return dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
	}

	public boolean isOAVDim() {
		return dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
				|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
	}

	/** Essbase block storage addresses at most 2^104 blocks: the product of the dimension member counts */
	public boolean cubeExceedsBSOLimits() {
		double bits = 0;
		for (int d = 1; d <= dimcnt; d++) {
			long members = 1;
			for (int g : dimGenColumns.get(d)) {
				// Members start at 1 plus each generation's distinct values. bits is log2 of the
				// product of the members, so a dimension with 1024 members adds 10.
				members += uniqCount[g];
			}
			bits += Math.log(members) / Math.log(2);
		}
		return bits > 104;
	}

	public boolean isAlias(int colId) {
		return colId > 0 && colId <= nf && (alias[colId] != 0 || wasAlias[colId] != 0);
	}

	public int getAliasBase(int colId) {
		return (alias[colId] != 0) ? alias[colId] : wasAlias[colId];
	}

	/** a column almost all of whose values are empty */
	public boolean isColumnWithNulls(String colName) {
		int colId = columnId(colName);
		if (colId == 0) {
			AnalysisLogger.log("Did not match " + colName + " in " + headerText);
			return false;
		}
		// An accuracy of 0 disables this. With accuracy 0.9 and nr=1000, the column needs more
		// than 100 nulls.
		return accuracy > 0 && nulCount[colId] > nr * (1 - accuracy);
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public long getNr() {
		return nr;
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	public void setColumnOffset(int columnOffset) {
		this.columnOffset = columnOffset;
	}

	public void setColumnsCounts(int columnsCount) {
		this.columnsCount = columnsCount;
	}

	/** a column with more values than this is no dimension */
	public void setMaxAlowedDimRows(long maxAlowedDimRows) {
		this.maxAlowedDimRows = maxAlowedDimRows;
	}

	/** database type names of the columns (from the reader, else from the analysed types) */
	public String[] getColumnType() {
		ReaderInterface reader = (tableFormatScanner.excelReader == null) ? null : tableFormatScanner.excelReader.getExcelReaderInternal();
		String[] types = (reader == null) ? null : reader.getColumnType();
		// Reader types are used only when they can be indexed 1..nf.
		if (types != null && types.length > nf) {
			return types;
		}
		types = new String[nf + 1];
		for (int c = 1; c <= nf; c++) {
			switch (tableFormatScanner.getColType(c)) {
			case DATE:
				types[c] = "DATE";
				break;
			case INTEGER:
			case FLOAT:
				types[c] = "NUMBER";
				break;
			default:
				types[c] = "VARCHAR2";
			}
		}
		return types;
	}

	public String getColumnType(int colId) {
		String[] types = getColumnType();
		return (colId > 0 && colId < types.length && types[colId] != null) ? types[colId] : "";
	}

	public ColumnDataAttribute[] getCda() {
		return (tableFormatScanner.saxExcelAnalysis == null) ? null : tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute();
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
