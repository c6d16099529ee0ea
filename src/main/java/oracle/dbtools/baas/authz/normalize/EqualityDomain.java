/*
 * Set of JSON values a field may equal. An empty set admits no value, and QueryNormalizer.isUnsat
 * reports such a set as unsatisfiable.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class EqualityDomain implements FieldDomain {
  private final Set<JsonNode> allowed;

  public EqualityDomain(Set<JsonNode> allowed) {
    // Copied and unmodifiable; null throws.
    this.allowed = Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(allowed)));
  }

  public Set<JsonNode> allowed() {
    return allowed;
  }
}
