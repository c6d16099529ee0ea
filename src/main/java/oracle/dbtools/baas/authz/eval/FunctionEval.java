/*
 * Static, stateless helpers: null-tolerant string functions, a capped split into a JSON array, a
 * length-capped whole-input regex test, strict conversion of JSON nodes to boolean or number, and
 * BigDecimal rounding and math. The string functions pass null through as null (size gives 0,
 * split gives an empty array). The conversion helpers throw IllegalArgumentException on input they
 * cannot convert. textNode and boolNode wrap plain results back into Jackson nodes, and the shared
 * mapper serves only as the factory for split's arrays.
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public final class FunctionEval {
  private static final ObjectMapper M = new ObjectMapper();
  /**
   * Pieces past this count are dropped without error.
   */
  private static final int MAX_SPLIT_PARTS = 1000;
  /**
   * Patterns longer than this are refused before compiling: regexLike returns false.
   */
  private static final int MAX_REGEX_LENGTH = 2048;

  private FunctionEval() {
  }

  // ---- string functions ----

  public static String lower(String s) {
    return s == null ? null : s.toLowerCase();
  }

  public static String upper(String s) {
    return s == null ? null : s.toUpperCase();
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  /**
   * Any null argument gives null, and the replacement is literal and covers every occurrence, e.g.
   * replace("a.b", ".", "-") gives "a-b".
   */
  public static String replace(String s, String a, String b) {
    if (s == null || a == null || b == null) {
      return null;
    }
    return s.replace(a, b);
  }

  public static ArrayNode split(String s, String delim) {
    // A null input or delimiter yields an empty array, not null.
    if (s == null || delim == null) {
      return M.createArrayNode();
    }
    // An empty delimiter returns the whole string as one element. Pattern.quote makes the
    // delimiter literal, and limit -1 keeps trailing empty pieces, so "a,b," split on "," gives
    // ["a","b",""].
    String[] parts = delim.isEmpty()
        ? new String[] { s }
        : s.split(java.util.regex.Pattern.quote(delim), -1);
    ArrayNode out = M.createArrayNode();
    int cap = Math.min(parts.length, MAX_SPLIT_PARTS);
    for (int i = 0; i < cap; i++) {
      out.add(parts[i]);
    }
    return out;
  }

  public static int size(String s) {
    // Counts UTF-16 chars, as String.length does.
    return s == null ? 0 : s.length();
  }

  // ---- regex function ----
  public static boolean regexLike(String input, String pattern) {
    // Null input, an over-long pattern or a pattern that fails to compile all give false rather
    // than an exception.
    if (input == null || pattern == null) {
      return false;
    }
    if (pattern.length() > MAX_REGEX_LENGTH) {
      return false;
    }
    String anchored = anchorPattern(pattern);
    try {
      // matches() requires the whole input to match, on top of the explicit anchors.
      return Pattern.compile(anchored).matcher(input).matches();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Strips one pair of surrounding single quotes, then wraps the pattern as ^(?:...)$ unless it
   * already both starts with ^ and ends with $. The group keeps alternation inside the anchors:
   * "abc|xy" becomes "^(?:abc|xy)$", not "^abc|xy$".
   */
  private static String anchorPattern(String p) {
    String t = p;
    // The length of at least 2 stops a lone "'" from being treated as its own pair of quotes.
    if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
      t = t.substring(1, t.length() - 1);
    }
    boolean starts = t.startsWith("^");
    boolean ends = t.endsWith("$");
    if (starts && ends) {
      return t;
    }
    return "^(?:" + t + ")$";
  }

  // ---- helpers ----

  /**
   * Strict boolean conversion: accepts JSON boolean, numeric non-zero, or string
   * "true"/"false" (case-insens.). Throws IllegalArgumentException on null/other.
   */
  public static boolean toBoolean(JsonNode n) {
    if (n == null || n.isNull()) {
      throw new IllegalArgumentException("null");
    }
    if (n.isBoolean()) {
      return n.asBoolean();
    }
    if (n.isTextual()) {
      String s = n.asText();
      if ("true".equalsIgnoreCase(s)) {
        return true;
      }
      if ("false".equalsIgnoreCase(s)) {
        return false;
      }
      throw new IllegalArgumentException("not a boolean string");
    }
    if (n.isNumber()) {
      // Any non-zero number is true, e.g. 0.5, and compareTo ignores scale, so 0.00 is false.
      return n.decimalValue().compareTo(BigDecimal.ZERO) != 0;
    }
    throw new IllegalArgumentException("unsupported type for boolean conversion");
  }

  /** Returns BigDecimal if numeric node; throws otherwise. */
  public static BigDecimal requireNumber(JsonNode n) {
    if (n == null || !n.isNumber()) {
      throw new IllegalArgumentException("not a number");
    }
    return n.decimalValue();
  }

  // numeric helpers
  public static BigDecimal abs(BigDecimal x) {
    return x.abs();
  }

  public static BigDecimal ceil(BigDecimal x) {
    // Rounds toward positive infinity: 2.1 gives 3, -2.1 gives -2.
    return x.setScale(0, RoundingMode.CEILING);
  }

  public static BigDecimal floor(BigDecimal x) {
    // Rounds toward negative infinity: 2.9 gives 2, -2.1 gives -3.
    return x.setScale(0, RoundingMode.FLOOR);
  }

  public static BigDecimal round(BigDecimal x) {
    // Halves round away from zero: 2.5 gives 3, -2.5 gives -3.
    return x.setScale(0, RoundingMode.HALF_UP);
  }

  public static BigDecimal sqrt(BigDecimal x) {
    if (x.compareTo(BigDecimal.ZERO) < 0) {
      throw new IllegalArgumentException("sqrt negative");
    }
    // Computed in double, so the result holds only double precision.
    double d = Math.sqrt(x.doubleValue());
    return BigDecimal.valueOf(d);
  }

  public static BigDecimal power(BigDecimal x, BigDecimal y) {
    // Computed in double, and a NaN or infinite result, e.g. power(-8, 0.5), makes
    // BigDecimal.valueOf throw NumberFormatException.
    double d = Math.pow(x.doubleValue(), y.doubleValue());
    return BigDecimal.valueOf(d);
  }

  public static JsonNode textNode(String s) {
    // A null string maps to JSON null, not to empty text.
    return s == null ? NullNode.getInstance() : TextNode.valueOf(s);
  }

  public static JsonNode boolNode(boolean v) {
    return BooleanNode.valueOf(v);
  }
}
