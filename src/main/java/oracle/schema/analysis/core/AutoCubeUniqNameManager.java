/*
 * Produces names that are unique within one manager, ignoring case, for each table/column pair,
 * and that avoid a fixed set of reserved words and restricted characters. add cleans a name only
 * when isNameLegal rejects it, then appends a growing counter while the uppercased name is held by
 * another pair or is reserved. usedNameList maps each uppercased final name to its owning pair,
 * and origNameList maps that pair back to the name as passed in. The reserved set is static and
 * shared by all instances; the first construction fills it under a lock.
 */
package oracle.schema.analysis.core;

import java.util.HashMap;

import oracle.schema.analysis.util.Pair;

public class AutoCubeUniqNameManager {
	/**
	 * Keyed by the uppercased final name, so "Sales" and "SALES" collide; the value is the
	 * table/column pair that owns it.
	 */
	private HashMap<String, Pair<Integer, Integer>> usedNameList;
	/**
	 * Maps an owning pair to the name given to add, before any cleaning or numbering.
	 */
	private HashMap<Pair<Integer, Integer>, String> origNameList;
	/**
	 * Characters a name may not start with; removeRegularOtlRestrictedChars strips them from the
	 * front one after another.
	 */
	private final static String restrictedFirstChar = "@\\{}'-=<().+'_| ";
	private final static String restrictedEverywhereChar = "\t\"[]";
	/**
	 * Only the keys matter, since every value is 0; shared by all instances.
	 */
	private static HashMap<String, Integer> ilegalNamesList = new HashMap<String, Integer>();

	public AutoCubeUniqNameManager() {
		usedNameList = new HashMap<String, Pair<Integer, Integer>>();
		origNameList = new HashMap<Pair<Integer, Integer>, String>();
		ilegalNamesLoad();
	}

	/**
	 * The name must be non-empty, since isNameLegal reads its first character. Example:
	 * add("Sales",1,2) returns "Sales"; the same call again returns "Sales" because the pair owns
	 * it; add("sales",1,3) finds "SALES" taken and returns "sales1". A reserved word such as "AND"
	 * becomes "AND1".
	 */
	public String add(String name, int tableId, int columnId) {
		String newName = name;
		int count = 0;
		if (!isNameLegal(newName)) {
			newName = removeRegularOtlRestrictedChars(name);
		}
		String nameUpper = newName.toUpperCase();
		// The cut is made on newName only, so numbering starts from the shortened text while the
		// first loop check still uses the uncut uppercased name.
		if (nameInUse(nameUpper, tableId, columnId)) {// shorten a taken name to leave room for a number
			if (nameUpper.length() >= 31) {
				newName = newName.substring(0, 30);
			}
		}
		// Each pass builds the candidate from newName plus the next counter, so counting starts at
		// 1.
		while (nameInUse(nameUpper, tableId, columnId) || ilegalNamesList.containsKey(nameUpper)) {// find number to add
			nameUpper = (newName + ++count).toUpperCase();
		}
		if (count > 0) {
			newName = newName + count;
		}
		// Registers only a name no pair holds yet; a pair adding its own name again leaves the
		// existing entries untouched.
		if (usedNameList.get(newName.toUpperCase()) == null) {
			Pair<Integer, Integer> p = new Pair<Integer, Integer>(tableId, columnId);
			usedNameList.put(newName.toUpperCase(), p);
			origNameList.put(p, name);
		}
		return newName;
	}

	/**
	 * True only when another pair holds the name; a name owned by the same pair counts as free.
	 */
	private boolean nameInUse(String nameUpper, int tableId, int columnId) {
		Pair<Integer, Integer> p = usedNameList.get(nameUpper);
		if (p != null) {
			// The stored Integers are unboxed here, so values are compared, not references.
			if (p.getKey() != tableId || p.getValue() != columnId) {
				return true;
			}
		}
		return false;
	}

	private static String removeRegularOtlRestrictedChars(String name) {// will not add a number
		// drops characters not allowed anywhere, then leading characters not
		// allowed at the start, and cuts the name to 32 characters
		for (int i = 0; i < restrictedEverywhereChar.length(); i++) {
			String c = restrictedEverywhereChar.substring(i, i + 1);
			name = name.replace(c, "");
		}
		// After each removal i goes back to 0, so a run such as "(._Total" loses every leading
		// restricted character in turn.
		int i = 0;
		if (name != null) {
			while (i < restrictedFirstChar.length() && !name.equals("")) {
				char c = restrictedFirstChar.charAt(i);
				if (name.charAt(0) == c) {
					name = name.substring(1);
					i = 0;
				} else {
					i++;
				}
			}
		}
		// The 32-character cut comes before trim, so trailing spaces at the cut are dropped and
		// the result can be shorter.
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		return name.trim();
	}

	/**
	 * Fails on a reserved word in any case, a restricted first character, or any restricted
	 * character anywhere.
	 */
	private static boolean isNameLegal(String name) {
		if (ilegalNamesList.containsKey(name.toUpperCase()))
			return false;
		if (restrictedFirstChar.contains(name.substring(0, 1)))
			return false;
		for (int i = 0; i < restrictedEverywhereChar.length(); i++) {
			String c = restrictedEverywhereChar.substring(i, i + 1);
			if (name.contains(c)) {
				return false;
			}
		}
		return true;
	}

	private static void ilegalNamesLoad() {
		// Locking the static map and checking isEmpty lets concurrent first constructions fill it
		// only once.
		synchronized (ilegalNamesList) {
			if (ilegalNamesList.isEmpty()) {

				ilegalNamesList.put("ALL", 0);

				ilegalNamesList.put("AND", 0);

				ilegalNamesList.put("ASSIGN", 0);

				ilegalNamesList.put("AVERAGE", 0);

				ilegalNamesList.put("CALC", 0);

				ilegalNamesList.put("CALCMBR", 0);

				ilegalNamesList.put("COPYFORWARD", 0);

				ilegalNamesList.put("CROSSDIM", 0);

				ilegalNamesList.put("CURMBRNAME", 0);

				ilegalNamesList.put("DIM", 0);

				ilegalNamesList.put("DIMNAME", 0);

				ilegalNamesList.put("DIV", 0);

				ilegalNamesList.put("DYNAMIC", 0);

				ilegalNamesList.put("EMPTYPARM", 0);

				ilegalNamesList.put("EQ", 0);

				ilegalNamesList.put("EQOP", 0);

				ilegalNamesList.put("EXCEPT", 0);

				ilegalNamesList.put("EXP", 0);

				ilegalNamesList.put("EXPERROR", 0);

				ilegalNamesList.put("FLOAT", 0);

				ilegalNamesList.put("FUNCTION", 0);

				ilegalNamesList.put("GE", 0);

				ilegalNamesList.put("GEN", 0);

				ilegalNamesList.put("GENRANGE", 0);

				ilegalNamesList.put("GROUP", 0);

				ilegalNamesList.put("GT", 0);

				ilegalNamesList.put("ID", 0);

				ilegalNamesList.put("IDERROR", 0);

				ilegalNamesList.put("INTEGER", 0);

				ilegalNamesList.put("LE", 0);

				ilegalNamesList.put("LEVELRANGE", 0);

				ilegalNamesList.put("LOOPBLOCK", 0);

				ilegalNamesList.put("LOOPPARMS", 0);

				ilegalNamesList.put("LT", 0);

				ilegalNamesList.put("MBR", 0);

				ilegalNamesList.put("MBRNAME", 0);

				ilegalNamesList.put("MBRONLY", 0);

				ilegalNamesList.put("MINUS", 0);

				ilegalNamesList.put("MISSING", 0);

				ilegalNamesList.put("MUL", 0);

				ilegalNamesList.put("MULOP", 0);

				ilegalNamesList.put("NE", 0);

				ilegalNamesList.put("NON", 0);

				ilegalNamesList.put("NONINPUT", 0);

				ilegalNamesList.put("NOT", 0);

				ilegalNamesList.put("OR", 0);

				ilegalNamesList.put("PAREN", 0);

				ilegalNamesList.put("PARENPARM", 0);

				ilegalNamesList.put("PERCENT", 0);

				ilegalNamesList.put("PLUS", 0);

				ilegalNamesList.put("RELOP", 0);

				ilegalNamesList.put("SET", 0);

				ilegalNamesList.put("SKIPBOTH", 0);

				ilegalNamesList.put("SKIPMISSING", 0);

				ilegalNamesList.put("SKIPNONE", 0);

				ilegalNamesList.put("SKIPZERO", 0);

				ilegalNamesList.put("TO", 0);

				ilegalNamesList.put("TOLOCALRATE", 0);

				ilegalNamesList.put("TRAILMISSING", 0);

				ilegalNamesList.put("TRAILSUM", 0);

				ilegalNamesList.put("UMINUS", 0);

				ilegalNamesList.put("UPPER", 0);

				ilegalNamesList.put("VARORXMBR", 0);

				ilegalNamesList.put("XMBRONLY", 0);

				ilegalNamesList.put("$$$UNIVERSE$$$", 0);

				ilegalNamesList.put("#MISSING", 0);

				ilegalNamesList.put("#MI", 0);

			}
		}
	}

}
