/*
 * Immutable single where-clause term: a field name, an operator string and a JSON value.
 */
package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

/** Where clause condition. Operators = and &lt;&gt; are reported as == and !=. */
public final class Condition {
  private final String field;
  private final String op;
  private final JsonNode value;

  public Condition(String field, String op, JsonNode value) {
    this.field = field;
    this.op = op;
    this.value = value;
  }

  public String field() {
    return field;
  }

  public String op() {
    // The stored op keeps its raw spelling, and only this accessor maps it. Any operator other
    // than = and <> is returned unchanged.
    switch (op) {
      case "=":
        return "==";
      case "<>":
        return "!=";
      default:
        return op;
    }
  }

  public JsonNode value() {
    return value;
  }
}
