/*
 * Interval constraint on a field with an optional lower and an optional upper bound. Each bound
 * carries a JSON value and an inclusive flag, and a missing bound leaves that side unbounded.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

public final class RangeDomain implements FieldDomain {

  public static final class Bound {
    private final JsonNode value;
    private final boolean inclusive;

    public Bound(JsonNode value, boolean inclusive) {
      this.value = value;
      this.inclusive = inclusive;
    }

    public JsonNode value() {
      return value;
    }

    public boolean inclusive() {
      return inclusive;
    }
  }

  private final Optional<Bound> lower;
  private final Optional<Bound> upper;

  public RangeDomain(Optional<Bound> lower, Optional<Bound> upper) {
    // Null Optionals become empty, so lower() and upper() never return null.
    this.lower = lower == null ? Optional.empty() : lower;
    this.upper = upper == null ? Optional.empty() : upper;
  }

  public Optional<Bound> lower() {
    return lower;
  }

  public Optional<Bound> upper() {
    return upper;
  }
}
