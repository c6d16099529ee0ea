package oracle.dbtools.baas.authz;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.eval.PreconditionsEvaluator;
import oracle.dbtools.baas.authz.eval.SubsetChecker;
import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.Reason;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.normalize.NormalizedQuery;
import oracle.dbtools.baas.authz.normalize.NormalizedRule;
import oracle.dbtools.baas.authz.normalize.QueryNormalizer;
import oracle.dbtools.baas.authz.normalize.RuleNormalizer;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.policy.OperatorPolicy;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Thin facade that wires together parsing, normalization, policy checks, and subset checking
 * to produce an AuthorizationDecision for a given Query using a list of RuleJson objects.
 */
public final class AuthorizationEngineImpl implements AuthorizationEngine {
    /**
     * Null selects listing mode, where branches with resource-dependent preconditions are dropped
     * as unsupported.
     */
    private final DataSource dataSource;
    private final Log log;

    public AuthorizationEngineImpl(DataSource dataSource, Log log) {
        this.dataSource = dataSource; // null selects listing mode
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Steps run in a fixed order: query operator gate, UNSAT query, branch parsing and filtering,
     * then per-branch evaluation. The first branch that passes every check authorizes; later
     * branches are not looked at.
     */
    @Override
    public AuthorizationDecision authorize(Query query, List<RuleJson> rules, AuthContext ctx) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(rules, "rules");
        Objects.requireNonNull(ctx, "ctx");

        log.finer(Logs.fmt("authorize start: {} rules={} auth={}", Logs.safeQuery(query), rules.size(),
                Logs.safeAuth(ctx.auth())));

        // Query-level operator gate
        if (!OperatorPolicy.queryOperatorsAllowed(query)) {
            log.fine(Logs.fmt("deny: operator_not_allowed for {}", Logs.safeQuery(query)));
            // A disallowed query operator yields unsupported before any rule is parsed, even when
            // the rule list is empty.
            return AuthorizationDecision.unsupported(Reason.unsupported_rule);
        }

        // 1) UNSAT query short-circuit
        if (QueryNormalizer.isUnsat(query)) {
            // An unsatisfiable query matches nothing, so it passes whatever the rules are,
            // including an empty list.
            log.fine(Logs.fmt("PASS: query UNSAT {}", Logs.safeQuery(query)));
            return AuthorizationDecision.pass(); // empty result set
        }

        // 2) Parse + filter rules
        boolean sawUnsupported = false;
        List<RuleParser.ParsedRule> parsed = new ArrayList<>();
        for (RuleJson r : rules) {
            // One RuleJson can expand into several branches; each is filtered and evaluated on its
            // own.
            List<RuleParser.ParsedRule> branches = RuleParser.parseAll(r, log);
            for (RuleParser.ParsedRule pr : branches) {
                if (pr.unsupported()) {
                    sawUnsupported = true;
                    log.fine("skip rule: unsupported branch");
                    continue;
                }
                // In listing mode (dataSource == null) resource-dependent preconditions
                // cannot be evaluated; such branches are marked unsupported.
                if (dataSource == null && requiresResourceDataEvaluation(pr)) {
                    sawUnsupported = true;
                    log.fine("skip rule: requires resource data evaluation in listing mode");
                    continue;
                }
                // Rule-level operator gate
                if (!OperatorPolicy.ruleOperatorsSupported(pr, log)) {
                    // Unlike the two skips above, this one leaves sawUnsupported unset. If every
                    // branch is dropped here, the result is no_applicable_rule.
                    log.fine("skip rule: operators not supported");
                    continue;
                }
                parsed.add(pr);
            }
        }
        // An empty rule list reaches this point with sawUnsupported false and fails with
        // no_applicable_rule.
        if (parsed.isEmpty()) {
            if (sawUnsupported) {
                log.fine("UNSUPPORTED: unsupported_rule (all branches filtered)");
                return AuthorizationDecision.unsupported(Reason.unsupported_rule);
            }
            log.fine("FAIL: no_applicable_rule (no branches parsed)");
            return AuthorizationDecision.fail(Reason.no_applicable_rule);
        }

        // 3) Evaluate rules
        boolean sawUnsatRule = false;
        NormalizedQuery nq = QueryNormalizer.normalize(query);

        for (RuleParser.ParsedRule pr : parsed) {
            // Track explicitly false preconditions (rule-level UNSAT) to help reason choice.
            if (pr.unsatisfiable()) {
                sawUnsatRule = true;
                log.fine("skip rule: rule_unsatisfiable");
                continue;
            }

            // Preconditions are checked against the data source when one is present,
            // otherwise against the context only.
            String path = String.join("/", query.path());
            // Path segments are joined with "/", e.g. ["users","u1"] becomes "users/u1".
            PreconditionsEvaluator.PreconditionsResult prec = (dataSource != null)
                    ? PreconditionsEvaluator.check(pr.preconditions(), ctx, dataSource, path)
                    : PreconditionsEvaluator.check(pr.preconditions(), ctx, path);
            if (!prec.ok()) {
                // A failure that carries a reason is an ordinary non-match. One without a reason
                // counts as unsupported, which outranks rule_unsatisfiable below.
                if (prec.reason() == null || prec.reason().isEmpty()) {
                    sawUnsupported = true; // failure without a reason
                }
                log.fine("preconditions failed: context_precondition_failed");
                continue;
            }

            // Normalize rule given ctx
            NormalizedRule nr = RuleNormalizer.normalize(pr, ctx, log);

            if (RuleNormalizer.isUnsat(nr)) {
                // normalized constraints contradict
                sawUnsatRule = true; // this was a well-formed rule but normalized to UNSAT
                log.fine("skip rule: normalized rule UNSAT");
                continue;
            }

            // The rule's required fields must be present in the query
            if (!SubsetChecker.requiredFieldsPresent(nr, nq, log)) {
                continue;
            }

            // For each field the rule pins by a NEQ literal (e.g., status != "archived"),
            // require that the query explicitly contains the matching constraint (field, op="!=", value).
            if (!neqParityHolds(pr, query, ctx, log)) {
                continue;
            }

            // Even if the allowed field exists, its types/ops must match
            if (!SubsetChecker.typesMatch(nr, nq, log)) {
                continue;
            }

            // The query must not be less restrictive than the rule: WHERE \subseteq Rule
            if (!SubsetChecker.isSubset(nq, nr, log)) {
                continue;
            }

            log.finer("Authorization PASS");
            return AuthorizationDecision.pass();
        }

        // Reason precedence when nothing passed: unsupported_rule, then rule_unsatisfiable, then
        // no_applicable_rule.
        if (sawUnsupported) {
            log.fine("UNSUPPORTED: unsupported_rule");
            return AuthorizationDecision.unsupported(Reason.unsupported_rule);
        }
        if (sawUnsatRule) {
            log.fine("FAIL: rule_unsatisfiable");
            return AuthorizationDecision.fail(Reason.rule_unsatisfiable);
        }
        log.fine("FAIL: no_applicable_rule");
        return AuthorizationDecision.fail(Reason.no_applicable_rule);
    }

    // --- Listing/DataSource evaluation gate ---
    // In listing mode (dataSource==null), branches that still contain resource-dependent
    // preconditions (exists_resource, get_obj_* except get_obj_chain_*) are skipped.
    private static boolean requiresResourceDataEvaluation(RuleParser.ParsedRule pr) {
        // Null or empty expressions are ignored. For example, "get_obj_field" returns true while
        // "get_obj_chain_x" does not.
        if (pr == null || pr.preconditions() == null) return false;
        for (var p : pr.preconditions()) {
            String expr = p.expr();
            if (expr == null || expr.isEmpty()) continue;
            if ("exists_resource".equals(expr)) return true;
            if (expr.startsWith("get_obj_") && !expr.startsWith("get_obj_chain_")) return true;
            if (expr.startsWith("slice_cmp:")) continue;
        }
        return false;
    }

    private static String normalizeOp(String op) {
        if (op == null) return "==";
        return switch (op) {
            case "=" -> "==";
            case "<>" -> "!=";
            default -> op;
        };
    }

    /**
     * Every NEQ_LITERAL constraint in the branch needs a matching query condition, otherwise the
     * branch fails. Rule fields are mapped to query field names: "resource.data.status" becomes
     * "status" and "resource.data" becomes "data".
     */
    private static boolean neqParityHolds(RuleParser.ParsedRule pr, Query query, AuthContext ctx, Log log) {
        if (pr == null || pr.resourceConstraints() == null || pr.resourceConstraints().isEmpty()) return true;
        for (Map.Entry<String, RuleParser.FieldConstraint> e : pr.resourceConstraints().entrySet()) {
            String ruleField = e.getKey();
            RuleParser.FieldConstraint fc = e.getValue();
            if (fc == null || fc.kind() != RuleParser.FieldConstraint.Kind.NEQ_LITERAL) continue;
            String normField = ruleField;
            if (ruleField != null) {
                if (ruleField.equals("resource.data")) normField = "data";
                else if (ruleField.startsWith("resource.data.")) normField = ruleField.substring("resource.data.".length());
            }
            // Only the first listed value is compared.
            JsonNode rhs = (fc.values() == null || fc.values().isEmpty()) ? null : fc.values().get(0);
            if (rhs != null && rhs.isTextual()) {
                // Resolve request.auth / request.query references via JsonUtil
                String t = rhs.asText();
                if (t.startsWith("request.auth") || t.startsWith("request.query")) {
                    Optional<JsonNode> sub = JsonUtil.substituteAuth(rhs, ctx);
                    // An unresolved reference leaves rhs null, which never matches, so the branch
                    // fails.
                    rhs = sub.orElse(null);
                }
            }
            boolean matched = false;
            for (Condition c : query.conditions()) {
                // Only conditions whose op is literally "!=" count, and values must be equal as
                // JsonNodes.
                if (!"!=".equals(c.op())) continue;
                if (c.field() != null && c.field().equals(normField) && rhs != null && c.value() != null && c.value().equals(rhs)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                if (log != null) log.fine("neq parity failed: missing query constraint field=" + normField + " op=!=");
                return false;
            }
        }
        return true;
    }
}
