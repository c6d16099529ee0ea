/*
 * Keeps an ordered list of level columns for each hierarchy, where a smaller index counts as a
 * lower level, and uses it to merge and rank cache tuples of hierarchy levels.
 * fixSimilarTuplesToUseLowestLevelCombinations groups the tuples that equalsInHiers reports as
 * alike, removes them from the input map and replaces each group with one tuple holding the lowest
 * level seen for each hierarchy. replaceHierLevelIfLowerThanExisting applies the same ranking to a
 * single level in a list. Orders must be registered through addNewTableLevels before levels can be
 * ranked.
 */
package oracle.analysis.relational;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import oracle.analysis.oav.OavApexCacheHierLevel;
import oracle.analysis.oav.OavApexCacheTuple;
import oracle.analysis.oav.OavCreator;

public class TupleManager {

	/**
	 * Keys are hierarchy names and values are level columns ordered from the base, so index 0 is
	 * the lowest level.
	 */
	private HashMap<String, ArrayList<String>> hierToColumnLevelMap = new HashMap<>();

	public TupleManager() {
	}

	public void addNewTableLevels(String table, ArrayList<String> levelColumnsFromBase) {
		// A later call with the same name replaces the stored list.
		hierToColumnLevelMap.put(table, levelColumnsFromBase);
	}

	public void print() {

		System.out.println("Tuple Manager:");
		for (String table : hierToColumnLevelMap.keySet()) {
			System.out.println(table + ":" + Arrays.toString(hierToColumnLevelMap.get(table).toArray()));
		}
	}

	public ArrayList<OavApexCacheTuple> extractListOfCaches(HashMap<Integer, OavApexCacheTuple> caches) {
		ArrayList<OavApexCacheTuple> list = new ArrayList<>();
		// The order follows the HashMap's key iteration, which is unspecified.
		for (Integer queryHash : caches.keySet()) {
			OavApexCacheTuple tuple = caches.get(queryHash);
			list.add(tuple);
		}

		return list;
	}

	public HashMap<Integer, OavApexCacheTuple> fixSimilarTuplesToUseLowestLevelCombinations(
			HashMap<Integer, OavApexCacheTuple> caches) {
		HashMap<Integer, OavApexCacheTuple> result = new HashMap<>();
		// iterate over a copy, similar tuples are removed from caches meanwhile
		for (Integer queryHash : new ArrayList<>(caches.keySet())) {
			// Tuples already removed by an earlier group come back null and are skipped, so each
			// group is output once, keyed by the hash of the first of its tuples reached.
			OavApexCacheTuple currTuple = caches.get(queryHash);
			if (currTuple == null) {
				continue;
			}

			// Changes the caller's map: every tuple alike to currTuple is removed from caches.
			ArrayList<OavApexCacheTuple> similarTuples = extractSimilarTuples(caches, currTuple, queryHash);
			OavApexCacheTuple newCombinedTuple = combineSimilarHierTuples(similarTuples, currTuple);
			result.put(queryHash, newCombinedTuple);
		}

		return result;
	}

	private OavApexCacheTuple combineSimilarHierTuples(ArrayList<OavApexCacheTuple> similarTuples,
			OavApexCacheTuple referenceTuple) {
		OavApexCacheTuple resultTuple = new OavApexCacheTuple();
		ArrayList<OavApexCacheHierLevel> resultHierLevelList = new ArrayList<>();
		// The merged tuple keeps the reference tuple's name; its hierarchy levels are added to
		// this list below.
		resultTuple.setCacheTuple(referenceTuple.getTupleName(), resultHierLevelList);

		HashMap<String, ArrayList<String>> hierAndLevels = new HashMap<>();
		// initialize
		for (String hier : referenceTuple.getHierList()) {
			ArrayList<String> levelList = new ArrayList<>();
			hierAndLevels.put(hier, levelList);
		}

		// store
		for (OavApexCacheTuple tuple : similarTuples) {
			for (OavApexCacheHierLevel hierLevel : tuple.getCacheTuple()) {
				// Each hierarchy of a similar tuple is expected in the reference tuple's hier
				// list; its list collects every level that the group names for it.
				hierAndLevels.get(hierLevel.getHierName()).add(hierLevel.getLevelName());
			}
		}

		// find lowest level per hier
		for (String hier : referenceTuple.getHierList()) {
			String lowestLevel = getLowestLevelOf(hierAndLevels.get(hier), hier);
			OavApexCacheHierLevel cacheHierLevel = new OavApexCacheHierLevel(hier, lowestLevel);
			resultHierLevelList.add(cacheHierLevel);
		}

		return resultTuple;
	}

	private String getLowestLevelOf(ArrayList<String> queryHierLevels, String hier) {
		ArrayList<String> hierLevelsFromBase = hierToColumnLevelMap.get(hier);
		// Starts from the first level, so the list must not be empty; when the hierarchy has no
		// registered order, that first level is returned unchanged.
		String currentLowestLevelInHier = queryHierLevels.get(0);
		if (hierLevelsFromBase == null) {
			return currentLowestLevelInHier;
		}
		int currentLowestLevelInHierNumber = hierLevelsFromBase.indexOf(currentLowestLevelInHier);

		boolean first = true;
		for (String level : queryHierLevels) {
			if (first) {
				first = false;
				continue;
			}

			int levelNumber = hierLevelsFromBase.indexOf(level);
			// Example: with base [CITY, STATE, COUNTRY] and query [STATE, COUNTRY, CITY], STATE
			// (1) is replaced by CITY (0). A level missing from the base has index -1 and so beats
			// any listed level.
			if (levelNumber < currentLowestLevelInHierNumber) {
				currentLowestLevelInHierNumber = levelNumber;
				currentLowestLevelInHier = level;
			}
		}

		return currentLowestLevelInHier;
	}

	private ArrayList<OavApexCacheTuple> extractSimilarTuples(HashMap<Integer, OavApexCacheTuple> caches,
			OavApexCacheTuple currTuple, int currHash) {
		ArrayList<OavApexCacheTuple> results = new ArrayList<>();
		// The current tuple goes first, so its levels start each hierarchy's list.
		results.add(currTuple);
		// Iterates over a copy of the keys because matches are removed from caches inside the
		// loop.
		for (Integer queryHash : new ArrayList<>(caches.keySet())) {
			OavApexCacheTuple tuple = caches.get(queryHash);
			if (currTuple.equalsInHiers(tuple)) {
				results.add(tuple);
				caches.remove(queryHash);

			}
		}

		return results;
	}

	public boolean hierExistsInTuple(String hier, List<OavApexCacheHierLevel> hierLevelList) {
		for (OavApexCacheHierLevel hierLevel : hierLevelList) {
			if (hierLevel.getHierName().equals(hier)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks only at the first entry for hier. If the existing level is already lower than the new
	 * one, it returns false and changes nothing; otherwise it replaces the entry with the
	 * quote-stripped level and returns true, which also happens when the two levels cannot be
	 * ranked.
	 */
	public boolean replaceHierLevelIfLowerThanExisting(String hier, String level,
			List<OavApexCacheHierLevel> hierLevelList) {
		ListIterator<OavApexCacheHierLevel> hierLevelIterator = hierLevelList.listIterator();
		while (hierLevelIterator.hasNext()) {
			OavApexCacheHierLevel hierLevel = hierLevelIterator.next();
			if (!hierLevel.getHierName().equals(hier)) {
				continue;
			}

			String existingLevel = hierLevel.getLevelName();
			// Quotes are stripped before ranking, so a quoted level matches its unquoted name in
			// the registered order.
			String cleanLevel = OavCreator.removeDoubleQuotesIfExist(level);
			if (levelIsLowerThan(existingLevel, cleanLevel, hier)) {
				return false;
			}
			OavApexCacheHierLevel newHierLevel = new OavApexCacheHierLevel(hier, cleanLevel);
			hierLevelIterator.set(newHierLevel);
			return true;
		}
		for (OavApexCacheHierLevel hierLevel : hierLevelList) {
			if (!hierLevel.getHierName().equals(hier)) {
				continue;
			}

			String existingLevel = hierLevel.getLevelName();
			return levelIsLowerThan(existingLevel, level, hier);
		}
		// No entry for hier exists, so nothing is replaced.
		return false;
	}

	/**
	 * True only when the hierarchy is registered, both levels appear in its order and the existing
	 * level has the smaller index; for example, with [DAY, MONTH, YEAR], an existing DAY (0) and a
	 * new MONTH (1) give true.
	 */
	private boolean levelIsLowerThan(String existingLevel, String level, String hier) {
		ArrayList<String> levels = hierToColumnLevelMap.get(hier);
		if (levels == null) {
			return false;
		}

		int newLevelIndex = levels.indexOf(level);
		int existingLevelIndex = levels.indexOf(existingLevel);
		if ((newLevelIndex != -1) && (existingLevelIndex != -1)) {
			if (existingLevelIndex < newLevelIndex) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

}
