/*
 * Holds the column-name word lists that map names to a HintType: an exact-name map plus prefix,
 * postfix and contains lists of HintPair. All four collections are static, so every instance and
 * the static getters share them, and each constructor call replaces them with fresh collections.
 * The constructor then fills the fixed English entries. The instance method loadWordFilesLists,
 * which can only be called after construction, walks a directory tree and appends entries from
 * properties files, routing each file's keys to one collection by the file extension.
 */
package oracle.schema.analysis.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import oracle.schema.analysis.log.AnalysisLogger;

public class WordLists {

	/**
	 * Exact-name map; a key put again, from a later file or entry, replaces the earlier type.
	 */
	private static HashMap<String, HintType> namesVocabularyHash = null;
	/**
	 * Lists keep insertion order and duplicates; file entries always land after the fixed entries,
	 * because files can only be loaded after the constructor has run.
	 */
	private static ArrayList<HintPair> namesPrefixList = null;
	private static ArrayList<HintPair> namesPostfixList = null;
	private static ArrayList<HintPair> namesContainsList = null;

	/**
	 * Case-insensitive test against the four accepted suffixes; the exact-name suffix is .equels,
	 * so a file ending in .equals is rejected.
	 */
	private boolean hasLegalExtention(String path) {
		String name = path.toLowerCase();
		if (!name.endsWith(".prefix") && !name.endsWith(".postfix")
				&& !name.endsWith(".equels") && !name.endsWith(".contains")) {
			return false;
		} else {
			return true;
		}
	}

	// Constructor resets all collections and falls back to very limited
	// english word lists when the vocabulary is empty.
	public WordLists() {
		// initWordLists has just created an empty vocabulary, so this test holds on every
		// construction and the fixed lists are always loaded, discarding entries from any earlier
		// instance.
		initWordLists();
		if (namesVocabularyHash.isEmpty()) {
			loadWordFixedLists();
		} // fallback
	}

	// Initialize all collections
	private void initWordLists() {
		// New collections are created rather than cleared, so references returned earlier by the
		// static getters keep pointing at the old collections.
		namesVocabularyHash = new HashMap<String, HintType>();
		namesPrefixList = new ArrayList<HintPair>();
		namesPostfixList = new ArrayList<HintPair>();
		namesContainsList = new ArrayList<HintPair>();
	}

	// loadWordFilesLists
	// load statistically important data from files
	public void loadWordFilesLists(String directoryName) {
		// A null directory leaves only the fixed entries in place.
		if (directoryName == null) {
			return;
		} // no dir, probably no args

		File directory = new File(directoryName);
		// listFiles returns null when the path does not exist or is not a directory, which leads
		// to the else branch.
		File[] fList = directory.listFiles();
		if (fList != null) {
			for (File file : fList) {
				// If the canonical path cannot be resolved, name stays empty, so a plain file
				// fails the extension check and is skipped while a directory is still descended.
				String name = "";
				try {
					name = file.getCanonicalPath().toLowerCase();
				} catch (IOException e) {
					AnalysisLogger.logError(e.getMessage());
				}
				if (file.isFile() && hasLegalExtention(name)) {
					loadWordFileLists(file);
				} else if (file.isDirectory()) {
					// Subdirectories are walked depth-first; each recursive call repeats the null
					// and listing checks for its own path.
					loadWordFilesLists(file.getAbsolutePath());
				} // recurcive call for each subdir
			}
		} else {
			// log and ignore - possibly pointing to a non existing directory
			// or an error
			AnalysisLogger.log(new StringBuilder("No files in:")
					.append(directory).append(" - ignored ").toString());
		}
	}

	// loadWordFileLists
	private void loadWordFileLists(File file) {

		// Each file is read as java.util.Properties in UTF-8: every key=value line becomes one key
		// and its hint-type text.
		Properties properties = new Properties();

		InputStream input = null;
		try {
			input = new FileInputStream(file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			AnalysisLogger.logError(e.getMessage());
		}
		// load a properties file
		try {
			properties.load(new InputStreamReader(input, Charset
					.forName("UTF-8")));
		} catch (IOException e) {
			AnalysisLogger.logError(e.getMessage());
		}

		// Runs after the load attempt whether or not it logged an error.
		addFileWordListsToVocabularyLists(properties, file);

		try {
			properties = null;
			input.close();
		} catch (IOException e1) {
			AnalysisLogger.logError(e1.getMessage());
		} // close input stream

	}

	// addFileWordListsToVocabularyLists
	private void addFileWordListsToVocabularyLists(Properties properties,
			File file) {
		// Properties is a Hashtable, so key enumeration order is not the line order of the file;
		// list entries from one file arrive in no fixed order.
		Enumeration enuKeys = properties.keys();
		String name = "";
		try {
			name = file.getCanonicalPath();
		} catch (IOException e) {
			AnalysisLogger.logError(e.getMessage());
		}

		// The directory walk already filtered by extension; this check repeats it on the canonical
		// path, whose case is kept here.
		if (!hasLegalExtention(name)) {
			AnalysisLogger.log(new StringBuilder("File ").append(name).append(
					" ignore - unknown extention").toString());
			return; // no need to procceed - the file is not the right format
		}

		// The extension is the text after the last dot, e.g. /lists/time.prefix gives 'prefix'.
		int idx = name.lastIndexOf(".");
		String ext = name.substring(idx + 1);

		while (enuKeys.hasMoreElements()) {
			String key = (String) enuKeys.nextElement();
			String value = properties.getProperty(key);
			// Example: a line 'sum_=MEASURE' in a .prefix file appends HintPair('sum_',
			// 'MEASURE'); in an .equels file the value is first converted by HintPair.stringToType
			// and stored in the map under 'sum_'.
			if (ext.equals("prefix")) {
				namesPrefixList.add(new HintPair(key, value));
			} else if (ext.equals("postfix")) {
				namesPostfixList.add(new HintPair(key, value));
			} else if (ext.equals("equels")) {
				namesVocabularyHash.put(key, HintPair.stringToType(value));
			} else if (ext.equals("contains")) {
				namesContainsList.add(new HintPair(key, value));
			}
		}

	}

	// loadWordFixedLists
	// fallback
	// fill hash tables with very low amount of data
	private void loadWordFixedLists() {
		// Reached on every construction (see the constructor), so these fixed entries are present
		// before any file entries.
		AnalysisLogger
				.log("No word files found, fallback to prefixed english word lists");

		loadNamesVocabularyList();
		loadNamesPrefixList();
		loadNamesPostfixList();
		loadNamesContainsList();
	}

	/**
	 * Static, so it is callable without an instance; it returns the shared map itself, and null
	 * before any WordLists has been constructed.
	 */
	public static HashMap<String, HintType> getNamesVocabularyHash() {
		return namesVocabularyHash;
	}

	/**
	 * Returns the shared prefix list itself, or null before the first construction.
	 */
	public static ArrayList<HintPair> getNamesPrefixList() {
		return namesPrefixList;
	}

	/**
	 * Returns the shared postfix list itself, or null before the first construction.
	 */
	public static ArrayList<HintPair> getNamesPostfixList() {
		return namesPostfixList;
	}

	/**
	 * Returns the shared contains list itself; the fixed loader adds nothing to it, so only
	 * .contains files fill it.
	 */
	public static ArrayList<HintPair> getNamesContainsList() {
		return namesContainsList;
	}

	// Contains names list
	// no fixed words
	private void loadNamesContainsList() {
	}

	// Contains names vocabulary
	// very limited set of words
	private void loadNamesVocabularyList() {
		// Keys are whole column names, so spaced and underscored forms such as 'first name' and
		// 'first_name' are separate entries; 'quantity' is put twice with the same type, which
		// leaves one entry.
		namesVocabularyHash.put("date", HintType.TIME);
		namesVocabularyHash.put("year", HintType.TIME);
		namesVocabularyHash.put("month", HintType.TIME);
		namesVocabularyHash.put("day", HintType.TIME);
		namesVocabularyHash.put("quarter", HintType.TIME);
		namesVocabularyHash.put("qtr", HintType.TIME);
		namesVocabularyHash.put("qter", HintType.TIME);
		namesVocabularyHash.put("id", HintType.BASE);
		namesVocabularyHash.put("parent_id", HintType.PARENT);
		namesVocabularyHash.put("row id", HintType.BASE);
		namesVocabularyHash.put("row_wid", HintType.BASE);
		namesVocabularyHash.put("revenue", HintType.MEASURE);
		namesVocabularyHash.put("count", HintType.MEASURE);
		namesVocabularyHash.put("cost", HintType.MEASURE);
		namesVocabularyHash.put("quantity", HintType.MEASURE);
		namesVocabularyHash.put("sum", HintType.MEASURE);
		namesVocabularyHash.put("sale", HintType.MEASURE);
		namesVocabularyHash.put("sales", HintType.MEASURE);
		namesVocabularyHash.put("units", HintType.MEASURE);
		namesVocabularyHash.put("cogs", HintType.MEASURE);
		namesVocabularyHash.put("budget", HintType.MEASURE);
		namesVocabularyHash.put("expenses", HintType.MEASURE);
		namesVocabularyHash.put("income", HintType.MEASURE);
		namesVocabularyHash.put("profit", HintType.MEASURE);
		namesVocabularyHash.put("price", HintType.MEASURE);
		namesVocabularyHash.put("quantity", HintType.MEASURE);
		namesVocabularyHash.put("measure", HintType.MEASURE);
		namesVocabularyHash.put("measures", HintType.MEASURE);
		namesVocabularyHash.put("category", HintType.DIMENSION);
		namesVocabularyHash.put("status", HintType.DIMENSION);
		namesVocabularyHash.put("code", HintType.DIMENSION);
		namesVocabularyHash.put("priority", HintType.DIMENSION);
		namesVocabularyHash.put("type", HintType.DIMENSION);
		namesVocabularyHash.put("order number", HintType.DIMENSION);
		namesVocabularyHash.put("order #", HintType.DIMENSION);
		namesVocabularyHash.put("order no", HintType.DIMENSION);
		namesVocabularyHash.put("longitude", HintType.DIMENSION);
		namesVocabularyHash.put("latitude", HintType.DIMENSION);
		namesVocabularyHash.put("mbr", HintType.BASE); // Membership id
		namesVocabularyHash.put("top", HintType.DIMENSION);
		namesVocabularyHash.put("first name", HintType.ATTRIBUTE);
		namesVocabularyHash.put("last name", HintType.ATTRIBUTE);
		namesVocabularyHash.put("first_name", HintType.ATTRIBUTE);
		namesVocabularyHash.put("last_name", HintType.ATTRIBUTE);
	}

	// Contains names prefix vocabulary
	// very limited set of words
	private void loadNamesPrefixList() {
		// Keys keep their trailing space or underscore, so 'sum ' and 'sum_' are distinct entries;
		// plural keys such as 'days' map to MEASURE while 'day ' maps to TIME.
		namesPrefixList.add(new HintPair("date ", HintType.TIME));
		namesPrefixList.add(new HintPair("day ", HintType.TIME));
		namesPrefixList.add(new HintPair("year ", HintType.TIME));
		namesPrefixList.add(new HintPair("month ", HintType.TIME));
		namesPrefixList.add(new HintPair("days", HintType.MEASURE));
		namesPrefixList.add(new HintPair("years", HintType.MEASURE));
		namesPrefixList.add(new HintPair("months", HintType.MEASURE));

		namesPrefixList.add(new HintPair("category", HintType.DIMENSION));

		namesPrefixList.add(new HintPair("avg ", HintType.MEASURE));
		namesPrefixList.add(new HintPair("sum ", HintType.MEASURE));
		namesPrefixList.add(new HintPair("min ", HintType.MEASURE));
		namesPrefixList.add(new HintPair("max ", HintType.MEASURE));
		namesPrefixList.add(new HintPair("avg_", HintType.MEASURE));
		namesPrefixList.add(new HintPair("sum_", HintType.MEASURE));
		namesPrefixList.add(new HintPair("min_", HintType.MEASURE));
		namesPrefixList.add(new HintPair("max_", HintType.MEASURE));
		namesPrefixList.add(new HintPair("parent_", HintType.PARENT));
		namesPrefixList.add(new HintPair("avrage ", HintType.MEASURE));
		namesPrefixList.add(new HintPair("measure", HintType.MEASURE));
		namesPrefixList.add(new HintPair("id_", HintType.DIMENSION));
	}

	// Contains names postfix vocabulary
	// very limited set of words
	private void loadNamesPostfixList() {
		// Some keys carry a leading underscore and others are bare words, and they can map to
		// different types: '_code' is BASE while 'code' is DIMENSION.
		namesPostfixList.add(new HintPair("valid", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("id", HintType.BASE));
		namesPostfixList.add(new HintPair("no", HintType.BASE));

		namesPostfixList.add(new HintPair("hour", HintType.TIME));
		namesPostfixList.add(new HintPair("date", HintType.TIME));
		namesPostfixList.add(new HintPair("year", HintType.TIME));
		namesPostfixList.add(new HintPair("month", HintType.TIME));
		namesPostfixList.add(new HintPair("day", HintType.TIME));

		namesPostfixList.add(new HintPair("_code", HintType.BASE));
		namesPostfixList.add(new HintPair("phone", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("code", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("priority", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_span", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("staus", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("type", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("category", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_wid", HintType.DIMENSION)); // oracle
																		// BI
																		// - row
																		// id

		namesPostfixList.add(new HintPair("count", HintType.MEASURE));
		namesPostfixList.add(new HintPair("quantity", HintType.MEASURE));
		namesPostfixList.add(new HintPair("revenue", HintType.MEASURE));
		namesPostfixList.add(new HintPair("profit", HintType.MEASURE));
		namesPostfixList.add(new HintPair("price", HintType.MEASURE));
		namesPostfixList.add(new HintPair("cost", HintType.MEASURE));
		namesPostfixList.add(new HintPair("income", HintType.MEASURE));
		namesPostfixList.add(new HintPair("amount", HintType.MEASURE));
		namesPostfixList.add(new HintPair("percentage", HintType.MEASURE));
		namesPostfixList.add(new HintPair("percent", HintType.MEASURE));
		namesPostfixList.add(new HintPair("value", HintType.MEASURE));
		namesPostfixList.add(new HintPair("_f", HintType.MEASURE)); // facts
		namesPostfixList.add(new HintPair("usd", HintType.MEASURE));
		namesPostfixList.add(new HintPair("#", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("key", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_fk", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_pk", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_sk", HintType.DIMENSION));
		// 'count' was already added above; the list keeps both entries.
		namesPostfixList.add(new HintPair("sum", HintType.MEASURE));
		namesPostfixList.add(new HintPair("count", HintType.MEASURE));
		namesPostfixList.add(new HintPair("_cnt", HintType.MEASURE));
		namesPostfixList.add(new HintPair("_amt", HintType.MEASURE));
		namesPostfixList.add(new HintPair("number", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_nbr", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("_parent", HintType.PARENT));
		namesPostfixList.add(new HintPair("longitude", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("latitude", HintType.DIMENSION));
		namesPostfixList.add(new HintPair("hours", HintType.MEASURE));
		namesPostfixList.add(new HintPair("days", HintType.MEASURE));
		namesPostfixList.add(new HintPair("months", HintType.MEASURE));
		namesPostfixList.add(new HintPair("years", HintType.MEASURE));
		namesPostfixList.add(new HintPair("name", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("desc", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("desc1", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("desc2", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("desc3", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("desc4", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("description", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("description1", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("description2", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("description3", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("description4", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("first_name", HintType.ATTRIBUTE));
		namesPostfixList.add(new HintPair("last_name", HintType.ATTRIBUTE));
	}
}
