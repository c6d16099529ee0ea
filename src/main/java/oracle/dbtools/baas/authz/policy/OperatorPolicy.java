package oracle.dbtools.baas.authz.policy;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Gateway-side operator capability checks.
 *
 * <p>Validates that a {@link Query} only contains allowed operators with
 * correctly shaped values, and that a parsed rule is supported.</p>
 */
public final class OperatorPolicy {
    private OperatorPolicy() { }

    /**
     * Operators are matched by exact, case-sensitive string. Anything else fails the whole query.
     */
    private static final Set<String> ALLOWED = Set.of(
            "==", "!=", "in", ">", ">=", "<", "<=",
            "array-contains", "array-contains-all", "array-contains-any"
    );

    /**
     * Validate a query's predicates against allowlist + basic values shape.
     *
     * @param q Query to validate
     * @return true if all predicates are supported
     */
    public static boolean queryOperatorsAllowed(final Query q) {
        return queryOperatorsAllowed(q, null);
    }

    /**
     * Validate a query's predicates and log rejects/info.
     *
     * @param q   Query to validate
     * @param log logger (null to skip logging)
     * @return true if all predicates are supported
     */
    public static boolean queryOperatorsAllowed(final Query q, final Log log) {
        // A null query is rejected, never treated as empty.
        if (q == null) {
            return false;
        }
        // Up to 20 predicates pass and 21 fail.
        if (q.conditions().size() > 20) {
            if (log != null) {
                log.info("operator policy: too many predicates");
            }
            return false;
        }
        // Stops at the first rejected predicate, so only that one is logged.
        for (Condition c : q.conditions()) {
            if (!ALLOWED.contains(c.op())) {
                if (log != null) {
                    log.fine(Logs.fmt("operator not allowed: field={} op={}", c.field(), c.op()));
                }
                return false;
            }
            JsonNode v = c.value();
            switch (c.op()) {
                // These operators need a JSON array. An empty array passes, and array-contains-all
                // has no size limit.
                case "in", "array-contains-any", "array-contains-all" -> {
                    if (v == null || !v.isArray()) {
                        if (log != null) {
                            log.fine(Logs.fmt("operator {} requires array value for field {}", c.op(), c.field()));
                        }
                        return false;
                    }
                    int size = v.size();
                    // Size limit is inclusive: 10 elements pass, 11 fail.
                    if (c.op().equals("in") && size > 10) {
                        if (log != null) {
                            log.info("policy: IN too large");
                        }
                        return false;
                    }
                    if (c.op().equals("array-contains-any") && size > 10) {
                        if (log != null) {
                            log.info("policy: CONTAINS_ANY too large");
                        }
                        return false;
                    }
                }
                case "!=" -> {
                    // A missing value and a JSON null are both rejected, as are arrays.
                    if (v == null || v.isArray() || v.isNull()) {
                        if (log != null) {
                            log.fine(Logs.fmt("operator {} requires scalar value for field {}", c.op(), c.field()));
                        }
                        return false;
                    }
                }
                case "array-contains" -> {
                    if (v == null || v.isArray() || v.isNull()) {
                        if (log != null) {
                            log.fine(Logs.fmt("operator array-contains requires scalar for field {}", c.field()));
                        }
                        return false;
                    }
                }
                // ==, >, >=, < and <= get no value-shape check, so null or array values pass.
                default -> { /* no-op */ }
            }
        }
        return true;
    }

    /**
     * Determine if a parsed rule is supported by the gateway.
     *
     * @param r parsed rule
     * @return true if supported
     */
    public static boolean ruleOperatorsSupported(final RuleParser.ParsedRule r) {
        return ruleOperatorsSupported(r, null);
    }

    /**
     * Determine if a parsed rule is supported by the gateway and log reasons.
     *
     * @param r   parsed rule
     * @param log logger (may be null)
     * @return true if supported
     */
    public static boolean ruleOperatorsSupported(final RuleParser.ParsedRule r, final Log log) {
        // Only the unsupported flag is checked. A branch marked unsatisfiable still counts as
        // supported.
        boolean ok = r != null && !r.unsupported();
        if (!ok && log != null) {
            log.fine("rule operators not supported: branch marked unsupported");
        }
        return ok;
    }
}
