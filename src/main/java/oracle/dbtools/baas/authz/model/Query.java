/*
 * Immutable structured query: a path of segments, where conditions, an explicit order list, an
 * optional limit and optional start and end cursors. The constructor takes its own copies of the
 * lists. QueryNormalizer reads conditions() to build per-field domains.
 */
package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

public final class Query {
  /**
   * Pair of JSON cursor values; either may be null.
   */
  public static final class Cursors {
    private final JsonNode startAt;
    private final JsonNode endAt;

    public Cursors(JsonNode startAt, JsonNode endAt) {
      this.startAt = startAt;
      this.endAt = endAt;
    }

    public JsonNode startAt() {
      return startAt;
    }

    public JsonNode endAt() {
      return endAt;
    }
  }

  private final List<String> path;
  private final List<Condition> conditions;
  private final List<OrderBy> explicitOrder;
  /**
   * Boxed Integer, so it may be null; it is stored as given with no range check.
   */
  private final Integer limit;
  private final Optional<Cursors> cursors;

  public Query(
      List<String> path,
      List<Condition> conditions,
      List<OrderBy> explicitOrder,
      Integer limit,
      Optional<Cursors> cursors) {
    // List.copyOf throws on a null list or a null element, so all three lists must be non-null and
    // null-free. Later changes to the caller's lists do not show here.
    this.path = List.copyOf(path);
    this.conditions = List.copyOf(conditions);
    this.explicitOrder = List.copyOf(explicitOrder);
    this.limit = limit;
    this.cursors = cursors == null ? Optional.empty() : cursors;
  }

  public List<String> path() {
    return path;
  }

  public List<Condition> conditions() {
    return conditions;
  }

  public List<OrderBy> explicitOrder() {
    return explicitOrder;
  }

  public Integer limit() {
    return limit;
  }

  public Optional<Cursors> cursors() {
    return cursors;
  }
}
