/*
 * Immutable rule entry holding condition text and two RuleToken lists.
 */
package oracle.dbtools.baas.authz.model;

import java.util.List;

import oracle.dbtools.baas.authz.parser.RuleToken;

/** Rule object: condition text with its type and field tokens. */
public final class RuleJson {
  private final String conditions;
  private final List<RuleToken> type;
  private final List<RuleToken> field;

  public RuleJson(String conditions, List<RuleToken> type, List<RuleToken> field) {
    // Null inputs become an empty string or empty lists, so accessors never return null. Lists are
    // copied and must hold no null elements.
    this.conditions = conditions == null ? "" : conditions;
    this.type = type == null ? List.of() : List.copyOf(type);
    this.field = field == null ? List.of() : List.copyOf(field);
  }

  public String conditions() {
    return conditions;
  }

  public List<RuleToken> type() {
    return type;
  }

  public List<RuleToken> field() {
    return field;
  }
}
