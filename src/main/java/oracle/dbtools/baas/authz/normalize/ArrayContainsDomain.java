/*
 * Array-field constraint with three parts: values a matching array must all contain, values of
 * which it may contain any, and a flag set for the single-value array-contains form.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ArrayContainsDomain implements FieldDomain {
  private final Set<JsonNode> requireAll;
  private final Set<JsonNode> allowAny;
  private final boolean singletonExact; // for array-contains

  public ArrayContainsDomain(
      Set<JsonNode> requireAll, Set<JsonNode> allowAny, boolean singletonExact) {
    // Both sets are copied and wrapped as unmodifiable, and a null set throws
    // NullPointerException. QueryNormalizer fills only one of the two sets per domain.
    this.requireAll =
        Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(requireAll)));
    this.allowAny = Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(allowAny)));
    this.singletonExact = singletonExact;
  }

  public Set<JsonNode> requireAll() {
    return requireAll;
  }

  public Set<JsonNode> allowAny() {
    return allowAny;
  }

  public boolean singletonExact() {
    return singletonExact;
  }
}
