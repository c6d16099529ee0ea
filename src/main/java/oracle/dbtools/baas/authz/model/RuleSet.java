/*
 * Immutable list of rules; a null input becomes empty, and the list is copied.
 */
package oracle.dbtools.baas.authz.model;

import java.util.List;

public final class RuleSet {
  private final List<RuleJson> rules;

  public RuleSet(List<RuleJson> rules) {
    this.rules = rules == null ? List.of() : List.copyOf(rules);
  }

  public List<RuleJson> rules() {
    return rules;
  }
}
