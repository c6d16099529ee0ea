package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Map;

/**
 * Designation hints read from a column header: {@code [Reference.]Object[type{,flag}]}.
 * The bracket types are measure, alias, attribute, uda, parent, skip, time, a date hierarchy (letters y q m w d),
 * a formula ({@code =...} or {@code formula...}), a consolidation {@code + - ~}, dimension/generation/base, and the
 * flag recurring. A header without brackets carries a soft hint only: the vocabulary of {@link WordLists}.
 * hint[0] answers for the whole table (methods with a column id); hint[c] holds the hint of column c.
 */
public class HeaderHint {
	private static WordLists wordLists;

	private HeaderHint[] all;
	private String referenceObjectName = "";
	private String objectName = "";
	private String name = "";
	private HintType type = HintType.NONE;
	private boolean hard = false;
	private boolean recurring = false;
	private String formula = "";
	private String dimensionAlias = "";
	private int solveOrder = -1;
	private boolean allHardHints = false;
	private ArrayList<String> colNames;

	private HeaderHint() {
	}

	// builds the hints of a header row: element 0 of headerText is not a column
	static HeaderHint[] parse(ArrayList<String> headerText) {
		// A null list gives nf 0, so the result holds only hint[0]; for ["", "A", "B"] nf is 2 and
		// hint[1], hint[2] read "A" and "B".
		int nf = headerText == null ? 0 : headerText.size() - 1;
		HeaderHint[] hint = new HeaderHint[nf + 1];
		hint[0] = new HeaderHint();
		for (int c = 1; c <= nf; c++) {
			hint[c] = new HeaderHint();
			hint[c].read(headerText.get(c));
		}
		// Every hint shares the one array, so any hint[c] reaches the table-wide state on all[0];
		// this runs only after all elements exist.
		for (HeaderHint h : hint) {
			h.all = hint;
		}
		return hint;
	}

	private void read(String header) {
		String h = (header == null) ? "" : header.trim();
		String base = h;
		int open = h.indexOf('[');
		// Brackets count only when the header ends with "]": "Sales [measure]" gives name
		// "[measure]" and base "Sales", while "Sales [x] total" stays a plain name.
		if (open >= 0 && h.endsWith("]")) {
			name = h.substring(open);
			base = h.substring(0, open).trim();
			readTypes(name.substring(1, name.length() - 1));
		}
		int dot = base.indexOf('.');
		if (splitMakesSense(base, dot)) {
			referenceObjectName = base.substring(0, dot).trim();
			objectName = base.substring(dot + 1).trim();
		} else {
			objectName = base;
		}
	}

	private void readTypes(String types) {
		// Limit -1 keeps empty parts, so commas inside a formula are not lost when its parts are
		// joined again.
		String[] parts = types.split(",", -1);
		for (int i = 0; i < parts.length; i++) {
			String t = parts[i];
			String w = t.trim().toLowerCase();
			if (w.isEmpty()) {
				continue;
			}
			if (w.equals("recurring")) {
				recurring = true;
				continue;
			}
			HintType h;
			if (w.startsWith("=") || w.startsWith("formula")) {
				h = HintType.FORMULA;
				// commas inside the formula's parentheses belong to the formula
				while (i + 1 < parts.length && t.split("\\(", -1).length > t.split("\\)", -1).length) {
					t += "," + parts[++i];
				}
				// Strips a leading "=", the word formula and separators: "formula: a+b" and "=a+b"
				// both give "a+b".
				formula = t.trim().replaceFirst("^=?(?i:formula)?[\\s:=]*", "");
			} else if (w.equals("+") || w.equals("-") || w.equals("~") || w.equals("measure")) {
				h = HintType.MEASURE;
			} else if (w.equals("skip") || w.equals("ignore")) {
				h = HintType.IGNORE;
			} else if (w.equals("time") || w.equals("date")) {
				h = HintType.TIME;
			} else if (w.matches("[yqmwd/\\- ]+")) {
				h = HintType.TIME_EXPAND;
			} else {
				h = HintPair.stringToType(w);
			}
			// a bracket that names no designation (e.g. a unit) is part of the name only
			if (h != HintType.UNKNOWN) {
				// Each recognised part overwrites the type, so the last designation in the bracket
				// wins.
				type = h;
				hard = true;
			}
		}
	}

	/** a dot splits "reference.object" when both sides are names, not the digits of a number */
	public static boolean splitMakesSense(String name, int dotPos) {
		// A dot in first or last position never splits.
		if (name == null || dotPos <= 0 || dotPos >= name.length() - 1) {
			return false;
		}
		// Splits unless digits stand on both sides: "1.5" stays whole, "Sales.2020" splits.
		return !Character.isDigit(name.charAt(dotPos - 1)) || !Character.isDigit(name.charAt(dotPos + 1));
	}

	private HeaderHint col(int c) {
		// Ids out of range, including 0 and negatives, answer from hint[0].
		return (c > 0 && c < all.length) ? all[c] : all[0];
	}

	private int nf() {
		return all.length - 1;
	}

	// ---- table-wide, on hint[0] ----

	/** true when every column header carries a hard hint (set by areAllHardHints) */
	public boolean isHardHint() {
		return all[0].allHardHints;
	}

	public boolean isHardHint(int c) {
		// For c = 0 only the own hard flag counts.
		return col(c).hard || (isHardHint() && c > 0);
	}

	// without an explicit type a forced header (all hints hard) names a dimension generation
	public boolean isHardDimensionHint(int c) {
		HintType t = col(c).type;
		if (col(c).hard) {
			return t == HintType.DIMENSION || t == HintType.GENERATION || t == HintType.BASE;
		}
		return isHardHint() && c > 0;
	}

	public boolean isHardAttributeHint(int c) {
		return col(c).hard && col(c).type == HintType.ATTRIBUTE;
	}

	public boolean isHardFormulaHint(int c) {
		return col(c).hard && col(c).type == HintType.FORMULA;
	}

	public boolean isHardTimeHint(int c) {
		return col(c).hard && (col(c).type == HintType.TIME || col(c).type == HintType.TIME_EXPAND);
	}

	/** true when the headers themselves carry hints: a bracket type or a reference name */
	public boolean isIntrinsicHints() {
		for (int c = 1; c <= nf(); c++) {
			if (all[c].hard || !all[c].referenceObjectName.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean areMostHeadersWithOneDot() {
		int cnt = 0;
		for (int c = 1; c <= nf(); c++) {
			if (!all[c].referenceObjectName.isEmpty() && all[c].objectName.indexOf('.') < 0) {
				cnt++;
			}
		}
		// Needs strictly more than half: with 4 columns, 3 headers must qualify.
		return cnt * 2 > nf();
	}

	public String getReferenceObjectName(int c) {
		return col(c).referenceObjectName;
	}

	public String getObjectName(int c) {
		return col(c).objectName;
	}

	/** the object name of column c, made unique among the columns by its generated column name */
	public String getUniqueObjectName(int c, AutoCubeData autoCubeData) {
		String obj = getObjectName(c);
		for (int i = 1; i <= nf(); i++) {
			if (i != c && all[i].objectName.equalsIgnoreCase(obj)) {
				if (autoCubeData != null && autoCubeData.colNames.size() > c && !autoCubeData.colNames.get(c).isEmpty()) {
					return autoCubeData.colNames.get(c);
				}
				// With a duplicate name, the non-empty generated column name wins; otherwise
				// column 3 named "Sales" becomes "Sales_3".
				return obj + "_" + c;
			}
		}
		return obj;
	}

	/** the bracket text of column c, e.g. "[measure]", or "" */
	public String getName(int c) {
		return col(c).name;
	}

	/** the column whose object (or generated) name is name, else 0 */
	public int findObjectCIdByName(String name) {
		if (name == null || name.isEmpty()) {
			return 0;
		}
		ArrayList<String> names = all[0].colNames;
		for (int c = 1; c <= nf(); c++) {
			if (all[c].objectName.equalsIgnoreCase(name) || (names != null && c < names.size() && name.equalsIgnoreCase(names.get(c)))) {
				return c;
			}
		}
		return 0;
	}

	public void setColNames(ArrayList<String> colNames) {
		all[0].colNames = colNames;
	}

	boolean areAllHardHints() {
		// A header with no columns is never all hard; a reference name alone counts as hard here.
		boolean res = nf() > 0;
		for (int c = 1; c <= nf(); c++) {
			res &= all[c].hard || !all[c].referenceObjectName.isEmpty();
		}
		all[0].allHardHints = res;
		return res;
	}

	boolean isRecurring(int c) {
		return col(c).recurring;
	}

	void setRecurring(int c, boolean r) {
		col(c).recurring = r;
	}

	HintType getType(int c) {
		return col(c).type;
	}

	// ---- per column, on hint[c] ----

	public void setType(HintType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
		this.type = HintType.FORMULA;
		this.hard = true;
	}

	public String getDimensionAlias() {
		return dimensionAlias;
	}

	public void setDimensionAlias(String dimensionAlias) {
		this.dimensionAlias = dimensionAlias;
	}

	public int getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(int solveOrder) {
		this.solveOrder = solveOrder;
	}

	/** a column may lead a chain of one-to-one columns unless it is hinted to be an alias or an attribute */
	public boolean isAliasLeader(int c) {
		HintType t = col(c).hard ? col(c).type : getTypeVocabularyHint(c);
		return t != HintType.ALIAS && t != HintType.ATTRIBUTE;
	}

	/** the hint the vocabulary gives the object name of column c: whole word, prefix, postfix, then contained word */
	public HintType getTypeVocabularyHint(int c) {
		// Created once under the class lock; the lookups below go through the static getters.
		synchronized (HeaderHint.class) {
			if (wordLists == null) {
				wordLists = new WordLists();
			}
		}
		String n = col(c).objectName.toLowerCase().trim();
		if (n.isEmpty()) {
			return HintType.NONE;
		}
		Map<String, HintType> words = WordLists.getNamesVocabularyHash();
		// A whole-word match comes first; within each list the first matching entry decides, so
		// list order matters.
		if (words.containsKey(n)) {
			return words.get(n);
		}
		for (HintPair p : WordLists.getNamesPrefixList()) {
			if (n.startsWith(p.name)) {
				return p.type;
			}
		}
		for (HintPair p : WordLists.getNamesPostfixList()) {
			if (n.endsWith(p.name)) {
				return p.type;
			}
		}
		for (HintPair p : WordLists.getNamesContainsList()) {
			if (n.contains(p.name)) {
				return p.type;
			}
		}
		return HintType.NONE;
	}
}
