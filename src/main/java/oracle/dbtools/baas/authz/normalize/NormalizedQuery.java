/*
 * Maps each field name to its combined constraint, as built by QueryNormalizer.normalize.
 */
package oracle.dbtools.baas.authz.normalize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Normalized query as per-field constraints; no rule application. */
public final class NormalizedQuery {

  private final Map<String, FieldDomain> byField;

  public NormalizedQuery(Map<String, FieldDomain> byField) {
    // Copied into an unmodifiable map. A null map throws, and later changes to the source map do
    // not show here.
    this.byField = Collections.unmodifiableMap(new HashMap<>(Objects.requireNonNull(byField)));
  }

  public Map<String, FieldDomain> byField() {
    return byField;
  }
}
