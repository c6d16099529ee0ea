/*
 * Decides whether a normalized query's per-field constraints stay inside those of a normalized
 * rule. Each of three checks, requiredFieldsPresent, typesMatch and isSubset, comes in a plain
 * form and in one that also logs the failing field at fine level, with a null Log allowed. Every
 * check stops at its first failing field. isSubset hands each shared field to domainSubset, which
 * dispatches on the pair of domain types. The range checks rest on compare, whose
 * Integer.MIN_VALUE result means "not comparable" and always becomes false. Nothing is cached or
 * shared between calls.
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.baas.authz.normalize.ArrayContainsDomain;
import oracle.dbtools.baas.authz.normalize.EqualityDomain;
import oracle.dbtools.baas.authz.normalize.FieldDomain;
import oracle.dbtools.baas.authz.normalize.NormalizedQuery;
import oracle.dbtools.baas.authz.normalize.NormalizedRule;
import oracle.dbtools.baas.authz.normalize.RangeDomain;
import oracle.dbtools.baas.authz.normalize.RegexDomain;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Conservative subset logic:
 * - FIRST: ensure all rule constrained fields exist in query.
 * - THEN: for each field present in query, ensure query domain is within rule domain.
 * - Any complex case (regex or unsupported) is treated as NOT subset (fail-closed).
 */
public final class SubsetChecker {
  private SubsetChecker() {}

  /**
   * Every field the rule constrains must be a key of the query map. An empty rule map gives true,
   * and fields the query alone constrains are ignored here.
   */
  public static boolean requiredFieldsPresent(NormalizedRule ruleDom, NormalizedQuery queryDom) {
    for (String f : ruleDom.byField().keySet()) {
      if (!queryDom.byField().containsKey(f)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares only equality-against-equality pairs, and only the node type of the first element
   * each allowed set's iterator yields: query {"5"} against rule {5} is text against number, so
   * false.
   */
  public static boolean typesMatch(NormalizedRule ruleDom, NormalizedQuery queryDom) {
    for (Map.Entry<String, FieldDomain> e : queryDom.byField().entrySet()) {
      FieldDomain q = e.getValue();
      FieldDomain r = ruleDom.byField().get(e.getKey());
      if (r == null) {
        continue;
      }
      if (q instanceof EqualityDomain qe && r instanceof EqualityDomain re) {
        // An empty set has no element to compare, so the field is skipped.
        if (qe.allowed().isEmpty() || re.allowed().isEmpty()) {
          continue;
        }
        JsonNode qn = qe.allowed().iterator().next();
        JsonNode rn = re.allowed().iterator().next();
        if (qn.getNodeType() != rn.getNodeType()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns true if query domain is a subset of rule domain. Any complex/unsupported clause => false
   * (conservative).
   */
  public static boolean isSubset(NormalizedQuery q, NormalizedRule r) {
    // For every field that query constrains, check subset relationship
    for (Map.Entry<String, FieldDomain> e : q.byField().entrySet()) {
      String field = e.getKey();
      FieldDomain qd = e.getValue();
      FieldDomain rd = r.byField().get(field);
      // The loop runs over query fields only, so a field the rule constrains but the query lacks
      // also passes here. requiredFieldsPresent covers that case.
      if (rd == null) {
        continue;
      } // unconstrained by rule is allowed; query's constrain is fine
      if (!domainSubset(qd, rd)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same result as the two-argument form, plus a log line naming the first missing field.
   */
  public static boolean requiredFieldsPresent(NormalizedRule ruleDom, NormalizedQuery queryDom, Log log) {
    for (String f : ruleDom.byField().keySet()) {
      if (!queryDom.byField().containsKey(f)) {
        if (log != null) {
          log.fine("subset check: missing_required_field_constraint field=" + f);
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Same result as the two-argument form, plus a log line naming the first mismatched field.
   */
  public static boolean typesMatch(NormalizedRule ruleDom, NormalizedQuery queryDom, Log log) {
    for (Map.Entry<String, FieldDomain> e : queryDom.byField().entrySet()) {
      FieldDomain q = e.getValue();
      FieldDomain r = ruleDom.byField().get(e.getKey());
      if (r == null) {
        continue;
      }
      if (q instanceof EqualityDomain qe && r instanceof EqualityDomain re) {
        if (qe.allowed().isEmpty() || re.allowed().isEmpty()) {
          continue;
        }
        JsonNode qn = qe.allowed().iterator().next();
        JsonNode rn = re.allowed().iterator().next();
        if (qn.getNodeType() != rn.getNodeType()) {
          if (log != null) {
            log.fine("subset check: type_mismatch field=" + e.getKey());
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Same result as the two-argument form, plus a log line naming the first field whose domain is
   * not contained.
   */
  public static boolean isSubset(NormalizedQuery q, NormalizedRule r, Log log) {
    for (Map.Entry<String, FieldDomain> e : q.byField().entrySet()) {
      String field = e.getKey();
      FieldDomain qd = e.getValue();
      FieldDomain rd = r.byField().get(field);
      if (rd == null) {
        continue;
      }
      if (!domainSubset(qd, rd)) {
        if (log != null) {
          log.fine("subset check: domain_not_subset field=" + field);
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Only the five type pairs handled below can be true. Every other pair, including any regex
   * query domain, returns false.
   */
  private static boolean domainSubset(FieldDomain qd, FieldDomain rd) {
    if (qd instanceof EqualityDomain qe && rd instanceof EqualityDomain re) {
      // Plain set containment, using JsonNode equality.
      return re.allowed().containsAll(qe.allowed());
    }
    if (qd instanceof EqualityDomain qe && rd instanceof RegexDomain rr) {
      // Each query value must be text and fully matched by the rule's anchored pattern. An empty
      // query set passes, since allMatch over nothing is true.
      return qe.allowed().stream()
          .allMatch(v -> v.isTextual() && rr.anchoredRe().matcher(v.asText()).matches());
    }
    if (qd instanceof EqualityDomain qe && rd instanceof RangeDomain rr) {
      for (JsonNode v : qe.allowed()) {
        if (!inRange(v, rr)) {
          return false;
        }
      }
      return true;
    }
    if (qd instanceof RangeDomain qr && rd instanceof RangeDomain rr) {
      return rangeSubset(qr, rr);
    }
    // The query must require at least every element the rule requires.
    if (qd instanceof ArrayContainsDomain qa && rd instanceof ArrayContainsDomain ra) {
      if (!qa.requireAll().containsAll(ra.requireAll())) {
        return false;
      }
      // When the rule also demands one of allowAny, the query must guarantee that match. Take rule
      // requireAll {a}, allowAny {x,y}: query requireAll {a,x} passes through its required set,
      // requireAll {a} with allowAny {y} passes through its own allowAny, and allowAny {y,z}
      // fails.
      if (!ra.allowAny().isEmpty()) {
        boolean satisfiedByRequired =
            !qa.requireAll().isEmpty() && !Collections.disjoint(qa.requireAll(), ra.allowAny());
        boolean satisfiedByAny = !qa.allowAny().isEmpty() && qa.allowAny().stream().allMatch(ra.allowAny()::contains);
        if (!satisfiedByRequired && !satisfiedByAny) {
          return false;
        }
      }
      return true;
    }
    // default conservative deny for complex types (regex present, logical ops)
    if (qd instanceof RegexDomain || rd instanceof RegexDomain) {
      // other regex combinations are treated as not subset
      return false;
    }
    return false;
  }

  /**
   * Checks both ends, e.g. query [5,10) against rule [0,10]: 5 is above 0, and 10 equals 10 with
   * the query end open, so true.
   */
  private static boolean rangeSubset(RangeDomain qr, RangeDomain rr) {
    // lower bound check: qLower >= rLower (consider inclusivity)
    if (!boundWithin(qr.lower(), rr.lower(), true)) {
      return false;
    }
    if (!boundWithin(qr.upper(), rr.upper(), false)) {
      return false;
    }
    return true;
  }

  private static boolean boundWithin(
      java.util.Optional<RangeDomain.Bound> qb,
      java.util.Optional<RangeDomain.Bound> rb,
      boolean lower) {
    if (qb.isEmpty()) {
      // an unbounded query side only fits an unbounded rule side
      return rb.isEmpty();
    }
    // An unbounded rule side accepts any query bound.
    if (rb.isEmpty()) {
      return true;
    }
    int cmp = compare(qb.get().value(), rb.get().value());
    // Values of different kinds cannot be ordered, so the bound is rejected.
    if (cmp == Integer.MIN_VALUE) {
      return false;
    }
    // A lower bound fits when it is at or above the rule's. At equality, a closed query bound fits
    // only a closed rule bound: query >=5 fails rule >5, while query >5 fits rule >=5.
    if (lower) {
      if (cmp > 0) {
        return true;
      }
      if (cmp == 0) {
        return !qb.get().inclusive() || rb.get().inclusive();
      }
      return false;
    } else {
      // Mirror of the lower case: the query bound must be at or below the rule's, with the same
      // rule at equality.
      if (cmp < 0) {
        return true;
      }
      if (cmp == 0) {
        return !qb.get().inclusive() || rb.get().inclusive();
      }
      return false;
    }
  }

  /**
   * An absent bound imposes nothing. Equality with an open bound fails, so 10 is outside <10 but
   * inside <=10, and a value that cannot be compared with a bound is outside.
   */
  private static boolean inRange(JsonNode v, RangeDomain r) {
    if (r.lower().isPresent()) {
      int c = compare(v, r.lower().get().value());
      if (c == Integer.MIN_VALUE) {
        return false;
      }
      if (c < 0 || (c == 0 && !r.lower().get().inclusive())) {
        return false;
      }
    }
    if (r.upper().isPresent()) {
      int c = compare(v, r.upper().get().value());
      if (c == Integer.MIN_VALUE) {
        return false;
      }
      if (c > 0 || (c == 0 && !r.upper().get().inclusive())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns Integer.MIN_VALUE for null or mismatched kinds. Numbers compare as BigDecimal,
   * ignoring scale (2.0 equals 2). Text compares by String.compareTo, so "10" sorts before "9".
   * For booleans, false sorts before true.
   */
  private static int compare(JsonNode a, JsonNode b) {
    if (a == null) {
      return Integer.MIN_VALUE;
    }
    if (b == null) {
      return Integer.MIN_VALUE;
    }
    if (a.isNumber() && b.isNumber()) {
      BigDecimal da = a.decimalValue();
      BigDecimal db = b.decimalValue();
      return da.compareTo(db);
    }
    if (a.isTextual() && b.isTextual()) {
      return a.asText().compareTo(b.asText());
    }
    if (a.isBoolean() && b.isBoolean()) {
      return Boolean.compare(a.asBoolean(), b.asBoolean());
    }
    return Integer.MIN_VALUE;
  }
}
