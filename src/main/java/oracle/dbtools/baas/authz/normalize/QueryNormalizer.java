/*
 * Folds a query's conditions, in list order, into one FieldDomain per field name. Equality sets
 * are intersected and range bounds tightened as conditions on the same field accumulate. The
 * logging overload and isUnsat both call normalize and then read the resulting map. All value
 * ordering goes through compare, which returns Integer.MIN_VALUE for null or mixed-kind pairs, and
 * each caller handles that sentinel in its own way.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Normalizes a {@link Query} into per-field {@link FieldDomain}. Supports equality (==), set
 * (in), range (&lt;, &lt;=, &gt;, &gt;=), array-contains, array-contains-all, array-contains-any;
 * other operators (including !=) are ignored. Does not apply rules.
 */
public final class QueryNormalizer {
  private QueryNormalizer() {}

  public static NormalizedQuery normalize(Query q) {
    // Running domain per field: each condition reads the field's current entry and replaces it
    // with the merged result.
    Map<String, FieldDomain> byField = new HashMap<>();
    for (Condition c : q.conditions()) {
      String f = c.field();
      FieldDomain existing = byField.get(f);
      // c.op() has already mapped = and <> to == and !=, so those raw spellings reach these cases.
      switch (c.op()) {
        case "==":
          {
            // Example: x in [1,2,3] then x == 2 leaves EqualityDomain {2}, while x == 2 then x ==
            // 3 leaves an empty set.
            FieldDomain merged = mergeWithEquality(existing, c.value());
            byField.put(f, merged);
            break;
          }
        case "in":
          {
            Set<JsonNode> set = new HashSet<>();
            // A null or non-array value adds nothing, so the field gets an empty allowed set,
            // which isUnsat reports as unsatisfiable.
            if (c.value() != null && c.value().isArray()) {
              c.value().forEach(set::add);
            }
            FieldDomain merged = mergeWithEquality(existing, set);
            byField.put(f, merged);
            break;
          }
        case ">":
        case ">=":
        case "<":
        case "<=":
          {
            // Example: x >= 5 then x < 3 gives lower 5 inclusive and upper 3 exclusive. isUnsat
            // flags this range because 5 exceeds 3.
            RangeDomain delta = rangeFrom(c.op(), c.value());
            FieldDomain merged = mergeWithRange(existing, delta);
            byField.put(f, merged);
            break;
          }
        case "array-contains":
          {
            Set<JsonNode> req = new HashSet<>();
            // Each array-contains form replaces any earlier domain for the field. A later == or in
            // replaces it with plain equality, while a later range condition leaves it unchanged.
            if (c.value() != null) req.add(c.value());
            ArrayContainsDomain ac = new ArrayContainsDomain(req, Set.of(), true);
            byField.put(f, ac);
            break;
          }
        case "array-contains-all":
          {
            Set<JsonNode> req = new HashSet<>();
            if (c.value() != null && c.value().isArray()) {
              c.value().forEach(req::add);
            }
            ArrayContainsDomain ac = new ArrayContainsDomain(req, Set.of(), false);
            byField.put(f, ac);
            break;
          }
        case "array-contains-any":
          {
            Set<JsonNode> any = new HashSet<>();
            if (c.value() != null && c.value().isArray()) {
              c.value().forEach(any::add);
            }
            // Only allowAny is filled here; requireAll stays empty and singletonExact is false.
            ArrayContainsDomain ac = new ArrayContainsDomain(Set.of(), any, false);
            byField.put(f, ac);
            break;
          }
        // != and any unrecognized operator leave the field's domain as it was, neither narrowing
        // nor widening it.
        case "!=":
          break;
        default:
          break;
      }
    }
    return new NormalizedQuery(byField);
  }

  /**
   * Normalizes the query and optionally logs a summary (per-field domain types) at fine level.
   *
   * @param q query to normalize
   * @param log log to write to; may be null (then no logging)
   * @return normalized query
   */
  public static NormalizedQuery normalize(Query q, Log log) {
    NormalizedQuery nq = normalize(q);
    if (log != null) {
      StringBuilder sb = new StringBuilder("QueryNormalizer: ");
      boolean first = true;
      // HashMap iteration order is unspecified, so the field order in the summary line can vary.
      for (Map.Entry<String, FieldDomain> e : nq.byField().entrySet()) {
        if (!first) sb.append(", ");
        first = false;
        FieldDomain d = e.getValue();
        // Gives each domain class a short label for the log line, for example "QueryNormalizer:
        // age=range, tag=array".
        String kind =
            d instanceof EqualityDomain
                ? "eq"
                : d instanceof RangeDomain
                    ? "range"
                    : d instanceof ArrayContainsDomain ? "array" : d instanceof RegexDomain ? "regex" : "other";
        sb.append(e.getKey()).append('=').append(kind);
      }
      log.fine(sb.toString());
    }
    return nq;
  }

  /**
   * Returns true if the query is unsatisfiable: at least one field has empty equality or
   * contradictory range (e.g. lower bound > upper bound).
   */
  public static boolean isUnsat(Query q) {
    // Runs its own normalize pass and checks only equality and range domains, so array-contains
    // domains are never judged unsatisfiable here.
    NormalizedQuery nq = normalize(q);
    for (FieldDomain d : nq.byField().values()) {
      if (d instanceof EqualityDomain) {
        EqualityDomain ed = (EqualityDomain) d;
        if (ed.allowed().isEmpty()) return true;
      }
      if (d instanceof RangeDomain) {
        RangeDomain rd = (RangeDomain) d;
        if (rangeContradictory(rd)) return true;
      }
    }
    return false;
  }

  /**
   * Wraps a single == value in a one-element set. A null value gives an empty set, which yields an
   * unsatisfiable domain.
   */
  private static FieldDomain mergeWithEquality(FieldDomain existing, JsonNode value) {
    Set<JsonNode> set = new HashSet<>();
    if (value != null) set.add(value);
    return mergeWithEquality(existing, set);
  }

  private static FieldDomain mergeWithEquality(FieldDomain existing, Set<JsonNode> allowed) {
    if (existing == null) {
      return new EqualityDomain(allowed);
    }
    if (existing instanceof EqualityDomain) {
      EqualityDomain ed = (EqualityDomain) existing;
      // retainAll uses JsonNode.equals, so values match by node equality, not by compare.
      Set<JsonNode> inter = new HashSet<>(ed.allowed());
      inter.retainAll(allowed);
      return new EqualityDomain(inter);
    }
    // Keeps only the candidates inRange accepts, and the field becomes an equality domain.
    // Example: x > 10 then x in [5,15] leaves {15}.
    if (existing instanceof RangeDomain) {
      Set<JsonNode> inter = new HashSet<>();
      for (JsonNode v : allowed) {
        if (inRange(v, (RangeDomain) existing)) inter.add(v);
      }
      return new EqualityDomain(inter);
    }
    // Any other existing domain, such as ArrayContainsDomain, is dropped and replaced by plain
    // equality on allowed.
    return new EqualityDomain(allowed);
  }

  private static FieldDomain mergeWithRange(FieldDomain existing, RangeDomain delta) {
    if (existing == null) {
      return delta;
    }
    if (existing instanceof RangeDomain) {
      // Keeps the tighter bound on each side. Example: x > 3 and x >= 7 keep >= 7 as the lower
      // bound.
      RangeDomain r = (RangeDomain) existing;
      Optional<RangeDomain.Bound> lower = maxLower(r.lower(), delta.lower());
      Optional<RangeDomain.Bound> upper = minUpper(r.upper(), delta.upper());
      return new RangeDomain(lower, upper);
    }
    if (existing instanceof EqualityDomain) {
      // Filters the allowed set by the new bound. Example: {1,5,9} with x < 6 leaves {1,5}.
      EqualityDomain ed = (EqualityDomain) existing;
      Set<JsonNode> filtered = new HashSet<>();
      for (JsonNode v : ed.allowed()) {
        if (inRange(v, delta)) filtered.add(v);
      }
      return new EqualityDomain(filtered);
    }
    // Other domain kinds ignore the range condition and keep their current value.
    return existing;
  }

  /**
   * Builds a one-sided range from one comparison. v may be null, and compare then treats that
   * bound as incomparable.
   */
  private static RangeDomain rangeFrom(String op, JsonNode v) {
    switch (op) {
      case ">":
        return new RangeDomain(
            Optional.of(new RangeDomain.Bound(v, false)), Optional.empty());
      case ">=":
        return new RangeDomain(
            Optional.of(new RangeDomain.Bound(v, true)), Optional.empty());
      case "<":
        return new RangeDomain(
            Optional.empty(), Optional.of(new RangeDomain.Bound(v, false)));
      case "<=":
        return new RangeDomain(
            Optional.empty(), Optional.of(new RangeDomain.Bound(v, true)));
      default:
        return new RangeDomain(Optional.empty(), Optional.empty());
    }
  }

  private static Optional<RangeDomain.Bound> maxLower(
      Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    // For an incomparable pair, such as a number against a string, bound a is kept and b is
    // dropped; a is the one already on the field.
    if (cmp == Integer.MIN_VALUE) return a;
    if (cmp > 0) return a;
    if (cmp < 0) return b;
    // For equal values the result is inclusive only if both bounds are, so > 5 combined with >= 5
    // stays exclusive.
    return Optional.of(
        new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
  }

  private static Optional<RangeDomain.Bound> minUpper(
      Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    // As in maxLower, an incomparable pair keeps the existing upper bound a.
    if (cmp == Integer.MIN_VALUE) return a;
    if (cmp < 0) return a;
    if (cmp > 0) return b;
    // For equal values the result is inclusive only if both are, so <= 5 and < 5 give < 5.
    return Optional.of(
        new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
  }

  /**
   * Returns true if the range cannot contain any value: lower bound &gt; upper bound,
   * or same value with at least one exclusive bound.
   * Numeric (decimal), textual (lexicographic), and boolean (false &lt; true) comparison supported.
   */
  private static boolean rangeContradictory(RangeDomain r) {
    // A range that lacks either bound is never counted as contradictory.
    if (r.lower().isEmpty() || r.upper().isEmpty()) return false;
    int cmp = compare(r.lower().get().value(), r.upper().get().value());
    // Incomparable bounds are not counted as a contradiction.
    if (cmp == Integer.MIN_VALUE) return false;
    if (cmp > 0) return true;
    if (cmp == 0
        && (!r.lower().get().inclusive() || !r.upper().get().inclusive())) return true;
    return false;
  }

  /**
   * Checks v against each present bound. A candidate that cannot be compared with a bound is
   * excluded, so a string is dropped from a numeric range.
   */
  private static boolean inRange(JsonNode v, RangeDomain r) {
    if (r.lower().isPresent()) {
      int c = compare(v, r.lower().get().value());
      if (c == Integer.MIN_VALUE) return false;
      if (c < 0 || (c == 0 && !r.lower().get().inclusive())) return false;
    }
    if (r.upper().isPresent()) {
      int c = compare(v, r.upper().get().value());
      if (c == Integer.MIN_VALUE) return false;
      if (c > 0 || (c == 0 && !r.upper().get().inclusive())) return false;
    }
    return true;
  }

  /** Compares two JSON values; returns Integer.MIN_VALUE if not comparable. */
  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) return Integer.MIN_VALUE;
    if (a.isNumber() && b.isNumber())
      return a.decimalValue().compareTo(b.decimalValue());
    // String.compareTo orders by UTF-16 code units, so "Z" sorts before "a".
    if (a.isTextual() && b.isTextual()) return a.asText().compareTo(b.asText());
    if (a.isBoolean() && b.isBoolean())
      return Boolean.compare(a.asBoolean(), b.asBoolean());
    // Java null, JSON null, arrays, objects and mixed kinds all come back as incomparable.
    return Integer.MIN_VALUE;
  }
}
