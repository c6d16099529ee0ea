/*
 * Splits and compares dotted Oracle-style identifiers, and finds positions in SQL text while
 * skipping anything inside single- or double-quoted spans. The quote-aware indexOf scans feed the
 * name getters, which cut a field at unquoted dots, trim each part and uppercase parts without a
 * double quote, so unquoted names compare the way Oracle folds case.
 * getColumnIfMatchedSchemaAndTable uses these getters and oracleEqual to return a column only when
 * its qualifiers match. The traverse methods and getMatchingPrentesis walk a StringBuilder from a
 * given index to find token edges or a closing parenthesis. All methods are static, and the two
 * fields are constants.
 */
package oracle.schema.analysis.queryanalysis;

public class MiscUtil {

  /**
   * Token boundary characters for traverseL and traverseR; operators are absent, so "a=b" reads as
   * a single token here.
   */
  private static final String delimiter = " ();";
  /**
   * Used by traverseTokenR; it adds operators and comma, so a token also ends at "=" or ",".
   */
  public static final String tokenDelimiter = " ();=+-/*><|,";

  public MiscUtil() {
  }

  /**
   * With no unquoted dot the field comes back unchanged; otherwise the result is null unless the
   * qualifiers match. For example, field "s.t.c" with schema "S" and table "t" gives "C". With two
   * or more dots, the column is everything after the second dot.
   */
  public static String getColumnIfMatchedSchemaAndTable(
    String field, String schema, String table) {
    StringBuilder sb = new StringBuilder(field);
    String cf = null;
    int dot1 = indexOf(0, sb, ".");
    if (dot1 < 0) {
      return field;
    }
    int dot2 = indexOf(dot1 + 1, sb, ".");
    if (dot2 < 0) {
      String tf = MiscUtil.getFirstNameFromField(field);
      if (oracleEqual(table, tf)) {
        cf = MiscUtil.getSecondNameFromField(field);
      }
    } else {
      String sf = MiscUtil.getFirstNameFromField(field);
      String tf = MiscUtil.getSecondNameFromField(field);
      if (oracleEqual(table, tf) && oracleEqual(schema, sf)) {
        cf = MiscUtil.getThirdNameFromField(field);
      }
    }
    if (cf != null) {
      // An unbalanced quote left at one end of the column is stripped; balanced quotes are kept.
      if (cf.startsWith("\"") && !cf.endsWith("\"")) {
        cf = cf.substring(1);
      } else if (!cf.startsWith("\"") && cf.endsWith("\"")) {
        cf = cf.substring(0, cf.length() - 1);
      }
    }
    return cf;
  }

  /**
   * If both names are quoted, they must match exactly. If one is quoted, its quotes are removed
   * and the result is compared ignoring case, so "\"Emp\"" equals "EMP". A null name throws.
   */
  public static boolean oracleEqual(String name1, String name2) {
    boolean quoted1 = name1.startsWith("\"") && name1.endsWith("\"");
    boolean quoted2 = name2.startsWith("\"") && name2.endsWith("\"");

    if (quoted1 && quoted2) {
      return name1.equals(name2);
    } else if (quoted1 && !quoted2) {
      return name1.substring(1, name1.length() - 1).equalsIgnoreCase(name2);
    } else if (!quoted1 && quoted2) {
      return name2.substring(1, name2.length() - 1).equalsIgnoreCase(name1);
    } else {
      return name1.equalsIgnoreCase(name2);
    }
  }

  /**
   * Returns the text before the first unquoted dot, or the whole field if there is none. The text
   * is uppercased only when it has no double quote, so "\"schema\"" keeps its case and quotes.
   */
  public static String getFirstNameFromField(String f) {
    int end = indexOf(0, f, ".");
    if (end == -1) {
      end = f.length();
    }
    String s = f.substring(0, end).toString().trim();
    if (!s.contains("\"")) {
      s = s.toUpperCase();
    }
    return s;
  }

  /**
   * When there is no dot, start is -1, so the scan restarts at 0 and the whole field is returned.
   */
  public static String getSecondNameFromField(String f) {
    int start = indexOf(0, f, ".");
    int end = indexOf(start + 1, f, ".");
    if (end == -1) {
      end = f.length();
    }
    String s = f.substring(start + 1, end).toString().trim();
    if (!s.contains("\"")) {
      s = s.toUpperCase();
    }
    return s;
  }

  /**
   * Returns "" when the field has fewer than two unquoted dots, so a two-part name such as
   * "schema.table" has an empty third part.
   */
  public static String getThirdNameFromField(String f) {
    int start = indexOf(0, f, ".");
    int end = indexOf(start + 1, f, ".");
    if (end == -1) {
      return "";
    }
    String s = f.substring(end + 1, f.length()).toString().trim();
    if (!s.contains("\"")) {
      s = s.toUpperCase();
    }
    return s;
  }

  /**
   * Returns the first position at or after start where sub begins outside quotes, or -1. For
   * example, indexOf(0, "\"a.b\".c", ".") returns 5, because the quoted dot is skipped. An empty
   * sub throws.
   */
  public static int indexOf(int start, String q, String sub) {
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    char s = sub.charAt(0);
    char c;
    for (int i = start; i < q.length(); ++i) {
      c = q.charAt(i);
      if (!inDoubleQuote && !inSingleQuote && (c == s) &&
          (q.indexOf(sub, i) == i)) {
        return i;
      }
      if (c == '\"' && !inSingleQuote) {
        inDoubleQuote = !inDoubleQuote;
      }
      if (c == '\'' && !inDoubleQuote) {
        inSingleQuote = !inSingleQuote;
      }
    }
    return -1;
  }

  /**
   * Scans backward from start, which must be a valid index, down to position 1. Position 0 is
   * never checked, so a match there yields -1.
   */
  public static int lastIndexOf(int start, StringBuilder q, String sub) {
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    char s = sub.charAt(0);
    char c;
    for (int i = start; i > 0; --i) {
      c = q.charAt(i);
      if (!inDoubleQuote && !inSingleQuote && (c == s) &&
          (q.indexOf(sub, i) == i)) {
        return i;
      }
      if (c == '\"' && !inSingleQuote) {
        inDoubleQuote = !inDoubleQuote;
      }
      if (c == '\'' && !inDoubleQuote) {
        inSingleQuote = !inSingleQuote;
      }
    }
    return -1;
  }

  public static int lastIndexOf(int start, String q, String sub) {
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    char s = sub.charAt(0);
    char c;
    for (int i = start; i > 0; --i) {
      c = q.charAt(i);
      if (!inDoubleQuote && !inSingleQuote && (c == s) &&
          (q.indexOf(sub, i) == i)) {
        return i;
      }
      if (c == '\"' && !inSingleQuote) {
        inDoubleQuote = !inDoubleQuote;
      }
      if (c == '\'' && !inDoubleQuote) {
        inSingleQuote = !inSingleQuote;
      }
    }
    return -1;
  }

  public static int indexOf(int start, StringBuilder q, String sub) {
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    char s = sub.charAt(0);
    for (int i = start; i < q.length(); ++i) {
      char c = q.charAt(i);
      if (!inDoubleQuote && !inSingleQuote && (c == s) &&
          (q.indexOf(sub, i) == i)) {
        return i;
      }
      if (c == '\"' && !inSingleQuote) {
        inDoubleQuote = !inDoubleQuote;
      }
      if (c == '\'' && !inDoubleQuote) {
        inSingleQuote = !inSingleQuote;
      }
    }
    return -1;
  }

  //get the start or end of the token
  public static int traverseL(int eq, StringBuilder q) {

    int loc = eq;
    char c;
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    while (--loc > 0) {
      c = q.charAt(loc);
      switch (c) {
      case '\"':
        if (!inSingleQuote) {
          inDoubleQuote = !inDoubleQuote;
        }
        // Quote characters skip the delimiter check, so a quote never ends a token.
        continue;
      case '\'':
        if (!inDoubleQuote) {
          inSingleQuote = !inSingleQuote;
        }
        continue;
      case '<':
      case '>':
      case '!':
        if (loc + 1 == eq) {
          return -1;
        }
      }
      if (!inDoubleQuote && !inSingleQuote) {
        String s = c + "";
        if (delimiter.contains(s)) {
          if (loc < eq - 1) {
            return loc;
          }
        }

      }
    }

    return loc;
  }

  /**
   * Counts parentheses outside quotes from start and returns the index where the depth drops back
   * to 0, or -1. For example, "f(a(b))" from 1 gives depths 1, 2, 1, 0 and returns 6.
   */
  public static int getMatchingPrentesis(int start, StringBuilder q) {
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    int end = -1;
    int nest = 0;
    char c;
    // stop at the first parenthesis that closes the outermost group
    for (int i = start; i < q.length() && end == -1; ++i) {
      c = q.charAt(i);

      switch (c) {
      case '\"':
        if (!inSingleQuote) {
          inDoubleQuote = !inDoubleQuote;
        }
        break;
      case '\'':
        if (!inDoubleQuote) {
          inSingleQuote = !inSingleQuote;
        }
        break;
      case '(':
        if (!inDoubleQuote && !inSingleQuote) {
          ++nest;
        }
        break;
      case ')':
        if (!inDoubleQuote && !inSingleQuote) {
          nest--;
          if (nest == 0) {
            end = i;
          }
        }
        break;
      }
    }

    return end;
  }

  //get the start or end of the token
  public static int traverseR(int eq, StringBuilder q) {

    int loc = eq;
    char c;
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    while (++loc < q.length()) {
      c = q.charAt(loc);
      switch (c) {
      case '\"':
        if (!inSingleQuote) {
          inDoubleQuote = !inDoubleQuote;
        }
        continue;
      case '\'':
        if (!inDoubleQuote) {
          inSingleQuote = !inSingleQuote;
          return -1;
        }
        continue;
      case '<':
      case '>':
      case '!':
        if (loc - 1 == eq) {
          return -1;
        }
      }
      if (!inDoubleQuote && !inSingleQuote) {
        String s = c + "";
        if (delimiter.contains(s)) {
          if (loc > eq + 1) {
            return loc;
          }
        }

      }
    }

    return loc;
  }

  //get the start or end of the token
  public static int traverseTokenR(int eq, StringBuilder q) {

    int loc = eq;
    char c;
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    while (++loc < q.length()) {
      c = q.charAt(loc);
      switch (c) {
      case '\"':
        if (!inSingleQuote) {
          inDoubleQuote = !inDoubleQuote;
        }
        continue;
      case '\'':
        if (!inDoubleQuote) {
          inSingleQuote = !inSingleQuote;
        }
        continue;
      }
      if (!inDoubleQuote && !inSingleQuote) {
        String s = c + "";
        if (tokenDelimiter.contains(s)) {
          return loc;
        }

      }
    }

    return loc;
  }


  /**
   * Keeps the text up to the first delimiter, so "emp e" becomes "emp". If traverseR gives -1, the
   * whole name is kept.
   */
  public static String removeAliasFromName(String name) {
    StringBuilder n = new StringBuilder(name);
    int end = MiscUtil.traverseR(0, n);
    if (end == -1) {
      end = n.length();
    }
    // For an empty name traverseR returns 1, so this check must come before substring, or it would
    // throw.
    if (n.length()==0) return "";
    else return n.substring(0, end).trim();
  }


  public static void main(String[] args) {
    String s1 = "schema.table.column";
    String s2 = "\"schema\".\"table\".\"column\"";
    String s3 = "schema.table";
    String s4 = "\"schema\".\"table\"";

    // For s4, this prints "\"schema\"", "\"table\"" and an empty third part.
    System.out.println("first =" + getFirstNameFromField(s4));
    System.out.println("second=" + getSecondNameFromField(s4));
    System.out.println("third =" + getThirdNameFromField(s4));

  }

}
