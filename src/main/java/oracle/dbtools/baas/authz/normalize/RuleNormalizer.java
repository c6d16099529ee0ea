package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.plugin.api.logging.Log;

public final class RuleNormalizer {
    private RuleNormalizer() {}

    public static NormalizedRule normalize(RuleParser.ParsedRule r, AuthContext ctx) {
        Map<String, FieldDomain> byField = new HashMap<>();
        for (Map.Entry<String, RuleParser.FieldConstraint> e : r.resourceConstraints().entrySet()) {
            String field = e.getKey();
            // Normalize field keys: map 'resource.data' to 'data'
            // and map 'resource.data.foo' to 'foo'.
            String normField = field;
            // A null key passes through unchanged, and so does a key that begins with
            // resource.data but has no dot after it, such as resource.dataX.
            if (field != null) {
                if (field.equals("resource.data")) {
                    normField = "data";
                } else if (field.startsWith("resource.data.")) {
                    normField = field.substring("resource.data.".length());
                }
            }
            RuleParser.FieldConstraint fc = e.getValue();
            // Substitute request.auth / request.query references with values from the auth context
            List<JsonNode> vals = fc.values();
            List<JsonNode> substituted = new ArrayList<>();
            for (JsonNode v : vals) {
                if (v != null && v.isTextual()) {
                    String t = v.asText();
                    if (t.startsWith("request.auth") || t.startsWith("request.query")) {
                        // When substitution yields nothing, the value is dropped. An EQ_LITERAL
                        // constraint on an unresolved reference then ends up as an empty equality
                        // set, which isUnsat reports as unsatisfiable.
                        JsonUtil.substituteAuth(v, ctx).ifPresent(substituted::add);
                        continue;
                    }
                }
                substituted.add(v);
            }
            FieldDomain dom = toDomain(substituted, fc.kind());
            // Kinds with no domain leave the field out. If two keys normalize to the same name,
            // such as resource.data.foo and foo, whichever comes later in iteration replaces the
            // other.
            if (dom != null) byField.put(normField, dom);
        }
        return new NormalizedRule(byField);
    }

    // Variant that logs the kind of domain produced for each field.
    public static NormalizedRule normalize(RuleParser.ParsedRule r, AuthContext ctx, Log log) {
        NormalizedRule nr = normalize(r, ctx);
        if (log != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("RuleNormalizer: ");
            boolean first = true;
            for (Map.Entry<String, FieldDomain> e : nr.byField().entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                FieldDomain d = e.getValue();
                // Builds one line such as "RuleNormalizer: owner=eq, age=range", with fields in
                // the map's iteration order.
                String kind = (d instanceof EqualityDomain) ? "eq" :
                              (d instanceof RangeDomain) ? "range" :
                              (d instanceof ArrayContainsDomain) ? "array" :
                              (d instanceof RegexDomain) ? "regex" : "other";
                sb.append(e.getKey()).append('=').append(kind);
            }
            log.fine(sb.toString());
        }
        return nr;
    }

    /**
     * Detect contradictory normalization results for a NormalizedRule.
     * - Equality with empty allowed set
     * - Range with lower > upper or equal with non-inclusive bounds
     */
    public static boolean isUnsat(NormalizedRule r) {
        // Only equality and range domains are tested, so array and regex domains never make a rule
        // unsatisfiable here.
        if (r == null) return false;
        for (FieldDomain d : r.byField().values()) {
            if (d instanceof EqualityDomain ed) {
                if (ed.allowed().isEmpty()) return true;
            } else if (d instanceof RangeDomain rd) {
                if (rangeContradictory(rd)) return true;
            }
        }
        return false;
    }

    private static boolean rangeContradictory(RangeDomain r) {
        if (r.lower().isEmpty() || r.upper().isEmpty()) return false;
        int cmp = compare(r.lower().get().value(), r.upper().get().value());
        if (cmp == Integer.MIN_VALUE) {
            // non-comparable types -> cannot prove contradiction
            return false;
        }
        if (cmp > 0) return true; // lower > upper
        // For a lower bound of 5 exclusive and an upper bound of 5 inclusive, cmp is 0 and the
        // bounds are not both inclusive, so the range is empty and this returns true.
        if (cmp == 0) {
            // equal bounds contradictory when not both inclusive
            return !(r.lower().get().inclusive() && r.upper().get().inclusive());
        }
        return false;
    }

    /**
     * Returns Integer.MIN_VALUE as a sentinel for null or mixed types. Numbers compare as
     * BigDecimal, so 1 and 1.0 are equal. Strings compare by UTF-16 code units, and false sorts
     * before true.
     */
    private static int compare(JsonNode a, JsonNode b) {
        if (a == null || b == null) return Integer.MIN_VALUE;
        if (a.isNumber() && b.isNumber()) {
            return a.decimalValue().compareTo(b.decimalValue());
        }
        if (a.isTextual() && b.isTextual()) {
            return a.asText().compareTo(b.asText());
        }
        if (a.isBoolean() && b.isBoolean()) {
            return Boolean.compare(a.asBoolean(), b.asBoolean());
        }
        return Integer.MIN_VALUE;
    }

    private static FieldDomain toDomain(List<JsonNode> values, RuleParser.FieldConstraint.Kind kind) {
        // kind must be non-null, since switching on null throws NullPointerException.
        switch (kind) {
            case EQ_LITERAL, EQ_BOOL_TRUE:
                Set<JsonNode> s = new HashSet<>();
                // Only the first value counts. Any further values are ignored, and an empty list
                // yields an empty set.
                if (!values.isEmpty()) s.add(values.get(0));
                return new EqualityDomain(s);
            case IN:
                // Values equal under JsonNode.equals collapse, so IN [1, 1, 2] gives a two-element
                // set.
                Set<JsonNode> s2 = new HashSet<>(values);
                return new EqualityDomain(s2);
            case NEQ_LITERAL:
                // NEQ is not represented as a domain
                return null;
            case GT:
                // A missing value still yields a bound, holding null, which compare treats as
                // non-comparable.
                return new RangeDomain(java.util.Optional.of(new RangeDomain.Bound(values.isEmpty()? null : values.get(0), false)), java.util.Optional.empty());
            case GTE:
                return new RangeDomain(java.util.Optional.of(new RangeDomain.Bound(values.isEmpty()? null : values.get(0), true)), java.util.Optional.empty());
            case LT:
                return new RangeDomain(java.util.Optional.empty(), java.util.Optional.of(new RangeDomain.Bound(values.isEmpty()? null : values.get(0), false)));
            case LTE:
                return new RangeDomain(java.util.Optional.empty(), java.util.Optional.of(new RangeDomain.Bound(values.isEmpty()? null : values.get(0), true)));
            case ARRAY_HAS_ANY:
                Set<JsonNode> any = new HashSet<>(values);
                // ANY puts the values in the second set and ALL, below, puts them in the first,
                // leaving the other set empty.
                return new ArrayContainsDomain(java.util.Set.of(), any, false);
            case ARRAY_HAS_ALL:
                Set<JsonNode> all = new HashSet<>(values);
                return new ArrayContainsDomain(all, java.util.Set.of(), false);
            default:
                return null; // other kinds have no domain
        }
    }
}
