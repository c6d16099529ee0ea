/*
 * Parses one SQL statement and turns its names into qualified form, "SCHEMA.TABLE" for tables and
 * "SCHEMA.TABLE.COLUMN" for columns. The constructor cuts the text into top-level clauses and
 * reads FROM first, because every later step resolves names through the table list and the alias
 * map it fills. Each column found anywhere goes into column once. Aggregates and GROUP BY names
 * also go into their own lists. An equality between columns of two different tables becomes a join
 * "a=b".
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SELECT statement of a query log: its tables ("SCHEMA.TABLE"), the columns it uses, groups by, aggregates
 * and joins ("SCHEMA.TABLE.COLUMN", joins "a.b.c=x.y.z"), and the names of its output columns. Table aliases are
 * resolved; a column without a table belongs to the only table of the query.
 */
public class ParseSql {
	/**
	 * One to three names joined by dots, each either double-quoted or a plain identifier.
	 * Examples: "amount", "s.amount", "PUBLIC.SALES.AMOUNT".
	 */
	private static final Pattern NAME = Pattern.compile("(\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_$#]*)(\\s*\\.\\s*(\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_$#]*)){0,2}");
	/**
	 * Clause keywords are matched as whole words in any case. "group by" and "order by" may have
	 * any whitespace between their two words.
	 */
	private static final Pattern CLAUSE = Pattern.compile("\\b(select|from|where|group\\s+by|having|order\\s+by)\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Padded with spaces at both ends so that isKeyword matches whole words only.
	 */
	private static final String KEYWORDS = " select from where group by having order and or not null is in as on join inner left right full outer cross"
			+ " case when then else end distinct asc desc like between exists union all sum count avg min max nvl coalesce"
			+ " to_char to_date trunc round upper lower substr decode cast ";

	public String q;
	private String defaultSchema;
	/**
	 * Maps an upper-cased table reference (full name, name without schema, or alias) to the
	 * table's qualified name. Quoted references keep their case.
	 */
	private HashMap<String, String> aliases = new HashMap<String, String>();
	private ArrayList<String> table = new ArrayList<String>(), column = new ArrayList<String>(), groupBy = new ArrayList<String>(),
			outCols = new ArrayList<String>(), join = new ArrayList<String>(), sum = new ArrayList<String>(), count = new ArrayList<String>(),
			average = new ArrayList<String>(), min = new ArrayList<String>(), max = new ArrayList<String>();

	public ParseSql(String sql, String defaultSchema) {
		this.q = sql;
		this.defaultSchema = defaultSchema;
		// Whitespace runs become one space, which lets " on " and the keyword patterns match
		// reliably.
		String s = sql.replaceAll("\\s+", " ").trim();
		HashMap<String, String> clauses = new HashMap<String, String>();
		Matcher m = CLAUSE.matcher(s);
		String key = null;
		int start = 0;
		while (m.find()) {
			// A clause keyword counts only at parenthesis depth 0. In "select a from t where x in
			// (select b from u)" the inner select and from stay inside the where clause.
			if (key != null && depth(s, m.start()) == 0) {
				clauses.put(key, s.substring(start, m.start()).trim());
			} else if (key != null) {
				continue;
			}
			key = m.group(1).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
			start = m.end();
		}
		// The last clause runs to the end of the text.
		if (key != null) {
			clauses.put(key, s.substring(start).trim());
		}
		// FROM is read before the other clauses because qualify needs its tables and aliases.
		readFrom(clauses.getOrDefault("from", ""));
		readSelect(clauses.getOrDefault("select", ""));
		readConditions(clauses.getOrDefault("where", ""));
		for (String g : split(clauses.getOrDefault("group by", ""), ",")) {
			addColumns(g, groupBy);
		}
		addColumns(clauses.getOrDefault("having", ""), null);
	}

	/**
	 * Counts '(' minus ')' before pos, so 0 means the position is at top level.
	 */
	private static int depth(String s, int pos) {
		int d = 0;
		for (int i = 0; i < pos; i++) {
			d += (s.charAt(i) == '(') ? 1 : (s.charAt(i) == ')') ? -1 : 0;
		}
		return d;
	}

	// top level parts of text separated by sep (a comma or a keyword)
	private static ArrayList<String> split(String text, String sep) {
		ArrayList<String> res = new ArrayList<String>();
		// Example: split("a, f(b, c), d", ",") gives [a, f(b, c), d]. An empty last part is
		// dropped, but empty parts in the middle are kept.
		Matcher m = Pattern.compile(sep.equals(",") ? "," : "\\b" + sep + "\\b", Pattern.CASE_INSENSITIVE).matcher(text);
		int start = 0;
		while (m.find()) {
			if (depth(text, m.start()) == 0) {
				res.add(text.substring(start, m.start()).trim());
				start = m.end();
			}
		}
		if (!text.substring(start).trim().isEmpty()) {
			res.add(text.substring(start).trim());
		}
		return res;
	}

	private void readFrom(String from) {
		ArrayList<String> parts = new ArrayList<String>();
		for (String c : split(from, ",")) {
			// "a join b on a.x = b.y" splits into "a" and "b on a.x = b.y", so each join condition
			// travels with the table after it.
			parts.addAll(split(c, "(?:(?:inner|left|right|full|cross)\\s+)?(?:outer\\s+)?join"));
		}
		for (String part : parts) {
			String p = part.trim();
			String cond = "";
			int on = p.toLowerCase(Locale.ROOT).indexOf(" on ");
			if (on > 0) {
				cond = p.substring(on + 4);
				p = p.substring(0, on).trim();
			}
			// Subqueries in FROM start with "(" and are skipped.
			if (p.isEmpty() || p.startsWith("(")) {
				continue;
			}
			String[] words = p.replaceAll("(?i)\\s+as\\s+", " ").split(" ");
			// With defaultSchema "PUBLIC", "sales s" gives the table "PUBLIC.sales". Its alias
			// keys are SALES and S.
			String name = words[0].indexOf('.') > 0 ? words[0] : defaultSchema + "." + words[0];
			table.add(name);
			aliases.put(upper(words[0]), name);
			aliases.put(upper(words[0].substring(words[0].indexOf('.') + 1)), name);
			if (words.length > 1) {
				aliases.put(upper(words[words.length - 1]), name);
			}
			readConditions(cond);
		}
	}

	private void readSelect(String select) {
		// Example: "sum(amount_sold) total" adds the qualified amount_sold to column and to sum,
		// and adds "total" to outCols.
		for (String item : split(select.replaceFirst("(?i)^distinct ", ""), ",")) {
			Matcher agg = Pattern.compile("(?i)^(sum|count|avg|min|max)\\s*\\((.*)\\)").matcher(item);
			if (agg.find()) {
				ArrayList<String> list = aggregate(agg.group(1).toLowerCase(Locale.ROOT));
				addColumns(agg.group(2), list);
			} else {
				addColumns(item, null);
			}
			// The last identifier after "as", ")" or a space is taken as the output name. For
			// "case ... end" it is the keyword end, so it is refused.
			Matcher alias = Pattern.compile("(?i)(?:\\bas\\s+|\\)\\s*|\\s)(\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_$#]*)$").matcher(item);
			if (alias.find() && !isKeyword(alias.group(1))) {
				outCols.add(alias.group(1));
			} else if (NAME.matcher(item).matches()) {
				outCols.add(item.substring(item.lastIndexOf('.') + 1).trim());
			}
		}
	}

	private ArrayList<String> aggregate(String fn) {
		switch (fn) {
		case "sum":
			return sum;
		case "count":
			return count;
		case "avg":
			return average;
		case "min":
			return min;
		default:
			return max;
		}
	}

	// joins are equalities between columns of two tables
	private void readConditions(String where) {
		for (String cond : split(where, "and")) {
			String[] sides = cond.split("=");
			// Only "name = name" qualifies. "a >= b" splits into "a >" and "b", and "a >" fails
			// the name test.
			if (sides.length == 2 && NAME.matcher(sides[0].trim()).matches() && NAME.matcher(sides[1].trim()).matches()) {
				String a = qualify(sides[0].trim());
				String b = qualify(sides[1].trim());
				// Both sides are compared by their part before the last dot, so an equality within
				// one table is not a join.
				if (a != null && b != null && !a.substring(0, a.lastIndexOf('.')).equals(b.substring(0, b.lastIndexOf('.')))) {
					join.add(a + "=" + b);
				}
			}
			addColumns(cond, null);
		}
	}

	private void addColumns(String expr, ArrayList<String> list) {
		// String literals are emptied so that words inside them are not taken as columns.
		expr = expr.replaceAll("'[^']*'", "''");
		Matcher m = NAME.matcher(expr);
		while (m.find()) {
			String n = m.group();
			int after = m.end();
			while (after < expr.length() && expr.charAt(after) == ' ') {
				after++;
			}
			boolean function = after < expr.length() && expr.charAt(after) == '(';
			// Names followed by "(" are function calls. A name right after a digit, like "e5" in
			// "1e5", belongs to a number.
			if (function || isKeyword(n) || (m.start() > 0 && Character.isDigit(expr.charAt(m.start() - 1)))) {
				continue;
			}
			String f = qualify(n);
			if (f == null) {
				continue;
			}
			if (!column.contains(f)) {
				column.add(f);
			}
			if (list != null && !list.contains(f)) {
				list.add(f);
			}
		}
	}

	// "alias.col" or "col" to "SCHEMA.TABLE.COL"; null when the table is not known
	private String qualify(String name) {
		String n = name.replaceAll("\\s", "");
		int dot = n.lastIndexOf('.');
		if (dot < 0) {
			// A column without a table resolves only when exactly one table is known.
			return (table.size() == 1) ? table.get(0) + "." + n : null;
		}
		String t = aliases.get(upper(n.substring(0, dot)));
		// An unknown prefix with two dots, such as "x.y.z", is kept as already qualified.
		// Otherwise the result is null.
		return (t == null) ? (n.indexOf('.') < dot ? n : null) : t + "." + n.substring(dot + 1);
	}

	private static String upper(String s) {
		return s.startsWith("\"") ? s : s.toUpperCase(Locale.ROOT);
	}

	private static boolean isKeyword(String w) {
		return KEYWORDS.contains(" " + w.toLowerCase(Locale.ROOT) + " ");
	}

	public int getQueryHash() {
		// The hash covers the original text, so the same query with other spacing hashes
		// differently.
		return q.hashCode();
	}

	public String getDefaultSchema() {
		return defaultSchema;
	}

	public ArrayList<String> getTable() {
		return table;
	}

	public ArrayList<String> getColumn() {
		return column;
	}

	public ArrayList<String> getGroupBy() {
		return groupBy;
	}

	public ArrayList<String> getOutCols() {
		return outCols;
	}

	public ArrayList<String> getJoin() {
		return join;
	}

	public ArrayList<String> getSum() {
		return sum;
	}

	public ArrayList<String> getCount() {
		return count;
	}

	public ArrayList<String> getAverage() {
		return average;
	}

	public ArrayList<String> getMin() {
		return min;
	}

	public ArrayList<String> getMax() {
		return max;
	}

	@Override
	public String toString() {
		return q;
	}
}
