/*
 * Field-to-domain map with the same shape as NormalizedQuery, holding constraints taken from a
 * rule.
 */
package oracle.dbtools.baas.authz.normalize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Normalized rule — per-field constraints (from a rule). */
public final class NormalizedRule {
  private final Map<String, FieldDomain> byField;

  public NormalizedRule(Map<String, FieldDomain> byField) {
    // Copied into an unmodifiable map; a null map throws NullPointerException.
    this.byField = Collections.unmodifiableMap(new HashMap<>(Objects.requireNonNull(byField)));
  }

  public Map<String, FieldDomain> byField() {
    return byField;
  }
}
