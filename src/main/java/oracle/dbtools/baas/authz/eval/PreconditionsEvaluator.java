/*
 * Decides whether a list of rule preconditions holds for a request. It reads each precondition's
 * expression string, dispatches on its prefix (fn_cmp:, ctx_cmp:, exists:, path_docid_*, get_* or
 * slice_cmp:), and returns a PreconditionsResult that is ok only when no expression fails. Three
 * check overloads share the same walk: the first reads only the auth and query JSON of the
 * AuthContext, the second also takes document ids from the request path, and the third also loads
 * documents through a DataSource. Expressions run in list order and the first failure returns at
 * once, so later ones, including data lookups, are never reached. Values become Jackson JsonNode
 * trees through navigate, resolveTemplate and parseLiteralNode and are then judged by compareOp,
 * equalsLiteral, set logic or slice logic, while null expressions and unrecognized prefixes are
 * skipped.
 */
package oracle.dbtools.baas.authz.eval;

import java.util.List;
import java.util.Optional;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.Reason;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Evaluates context preconditions.
 * Supports request.auth.*, request.query.* checks, exists: auth/query and document lookups.
 */
public final class PreconditionsEvaluator {
    /**
     * Every member is static, so the type is used only through its check methods and is never
     * instantiated.
     */
    private PreconditionsEvaluator() {}

    /**
     * Drops one leading slash from a template-resolved path before it reaches the DataSource, so
     * "/users/u1" and "users/u1" both become the key "users/u1"; only the first slash goes, so
     * "//a" becomes "/a". Null and empty are returned unchanged, and every caller has already
     * rejected those before calling.
     */
    private static String normalizeResolvedPath(String resolved) {
        if (resolved == null || resolved.isEmpty()) return resolved;
        return resolved.startsWith("/") ? resolved.substring(1) : resolved;
    }
    /**
     * Immutable outcome of a check: ok says whether every evaluated precondition held, and reason
     * carries Reason.context_precondition_failed on every failure except the DataSource branches
     * of the path overload, which fail with an empty reason.
     */
    public static final class PreconditionsResult {
        private final boolean ok;
        private final Optional<Reason> reason;
        /**
         * A null reason is replaced by Optional.empty(), so reason() never returns null and
         * callers can test isPresent() directly.
         */
        public PreconditionsResult(boolean ok, Optional<Reason> reason) { this.ok = ok; this.reason = reason == null ? Optional.empty() : reason; }
        public boolean ok() { return ok; }
        public Optional<Reason> reason() { return reason; }
    }

    /**
     * Overload without path. Supports simple expressions:
     * - fn_cmp:FUNC|path|arg|op|RHS
     * - ctx_cmp:request.auth|op|literal and ctx_cmp:request.query|op|literal
     * - exists:auth/query literal-based checks
     * Any other expression is ignored.
     */
    public static PreconditionsResult check(List<RuleParser.ContextPrecondition> preconds, AuthContext ctx) {
        // A null or empty list means there is nothing to check, so the request passes.
        if (preconds == null || preconds.isEmpty()) return new PreconditionsResult(true, Optional.empty());
        for (RuleParser.ContextPrecondition p : preconds) {
            String e = p.expr();
            // Expressions without text are skipped rather than counted as failures.
            if (e == null) continue;
            // Each branch returns a failed result as soon as its test fails, and a passing branch
            // falls through to the next precondition, so one failure decides the whole list.
            if (e.startsWith("fn_cmp:")) {
                // fn_cmp:FUNC|path|args|op|RHS (args may be empty)
                if (!evaluateFnCmp(e, ctx)) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
            } else if (e.startsWith("ctx_cmp:")) {
                // Minimal ctx_cmp for auth/query literal compares; fail-closed on unknown binding
                String rest = e.substring("ctx_cmp:".length());
                // The limit of 3 keeps any further pipes inside the literal;
                // "request.auth.role|==|'a|b'" gives bind "request.auth.role", op "==" and literal
                // "'a|b'". Fewer than three fields is a malformed expression and fails.
                String[] parts = rest.split("\\|", 3);
                if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String bind = parts[0];
                String op = normalizeOp(parts[1]);
                String lit = parts[2];
                // Only the auth and query objects can be read here; any other binding, such as
                // resource.data, fails instead of being ignored.
                if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                // Cuts "request." and then the replaceFirst below removes the auth or query
                // segment: "request.auth.claims.role" becomes "auth.claims.role" and then
                // "claims.role", while a bare "request.auth" becomes "" and navigate returns the
                // whole auth object.
                String sub = bind.equals("request.auth") || bind.equals("request.query") ? "" : bind.substring("request.".length());
                // A null root from ctx.auth() or ctx.query() makes navigate return null, and the
                // comparison then fails.
                com.fasterxml.jackson.databind.JsonNode base = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
                com.fasterxml.jackson.databind.JsonNode actual = navigate(base, sub.replaceFirst(bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                // The literal is typed by parseLiteralNode, so 'admin' compares as text, 3 as a
                // number and true as a boolean; a missing actual value makes compareOp return
                // false for every operator, including !=.
                com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(lit);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("exists:")) {
                String ctxPath = e.substring("exists:".length());
                // Only auth and query targets are tested; an exists: on any other path is not
                // checked in this overload and passes.
                if (ctxPath.startsWith("request.auth") || ctxPath.startsWith("request.query")) {
                    String sub = ctxPath.equals("request.auth") || ctxPath.equals("request.query") ? "" : ctxPath.substring("request.".length());
                    com.fasterxml.jackson.databind.JsonNode base = ctxPath.startsWith("request.auth") ? ctx.auth() : ctx.query();
                    com.fasterxml.jackson.databind.JsonNode node = navigate(base, sub.replaceFirst(ctxPath.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                    // A missing key (Java null from navigate) and an explicit JSON null both count
                    // as absent; any other value, including false, 0 or an empty string, counts as
                    // present.
                    if (node == null || node.isNull()) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
            }
        }
        // Reached only when no precondition failed.
        return new PreconditionsResult(true, Optional.empty());
    }

    /**
     * Overload without DataSource, but with requestPath. Supports:
     * - path_docid_exists:<collection>
     * - path_docid_cmp:<collection>|<op>|'literal'
     * - path_docid_cmp2:<collectionA>|<op>|<collectionB>
     * Other get/template/lookups require DataSource and will fail closed here.
     */
    public static PreconditionsResult check(List<RuleParser.ContextPrecondition> preconds,
                                            AuthContext ctx,
                                            String path) {
        if (preconds == null || preconds.isEmpty()) return new PreconditionsResult(true, Optional.empty());
        for (RuleParser.ContextPrecondition p : preconds) {
            String e = p.expr();
            if (e == null) continue;
            // The fn_cmp, ctx_cmp and exists branches repeat the two-argument overload; the
            // path_docid branches and the DataSource guard below are what this overload adds.
            if (e.startsWith("fn_cmp:")) {
                if (!evaluateFnCmp(e, ctx)) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
            } else if (e.startsWith("ctx_cmp:")) {
                String rest = e.substring("ctx_cmp:".length());
                String[] parts = rest.split("\\|", 3);
                if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String bind = parts[0];
                String op = normalizeOp(parts[1]);
                String lit = parts[2];
                if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                String sub = bind.equals("request.auth") || bind.equals("request.query") ? "" : bind.substring("request.".length());
                com.fasterxml.jackson.databind.JsonNode base = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
                com.fasterxml.jackson.databind.JsonNode actual = navigate(base, sub.replaceFirst(bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(lit);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("exists:")) {
                String ctxPath = e.substring("exists:".length());
                if (ctxPath.startsWith("request.auth") || ctxPath.startsWith("request.query")) {
                    String sub = ctxPath.equals("request.auth") || ctxPath.equals("request.query") ? "" : ctxPath.substring("request.".length());
                    com.fasterxml.jackson.databind.JsonNode base = ctxPath.startsWith("request.auth") ? ctx.auth() : ctx.query();
                    com.fasterxml.jackson.databind.JsonNode node = navigate(base, sub.replaceFirst(ctxPath.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                    if (node == null || node.isNull()) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
            } else if (e.startsWith("path_docid_exists:")) {
                String coll = e.substring("path_docid_exists:".length());
                String id = extractDocIdFromPath(path, coll);
                if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("path_docid_cmp:")) {
                String rest = e.substring("path_docid_cmp:".length());
                // p1 and p2 are the first two pipes, so the literal keeps any later pipes; p1 must
                // be past index 0 so the collection name is not empty.
                int p1 = rest.indexOf('|');
                int p2 = rest.indexOf('|', p1 + 1);
                // Unlike ctx_cmp, a missing pipe here skips the precondition instead of failing
                // it.
                if (p1 <= 0 || p2 <= p1) continue; // malformed -> ignore
                String coll = rest.substring(0, p1);
                String op = normalizeOp(rest.substring(p1 + 1, p2));
                String lit = rest.substring(p2 + 1);
                String id = extractDocIdFromPath(path, coll);
                if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                // Both sides are text nodes, so ordering operators compare ids as strings: "10"
                // sorts before "9" because '1' comes before '9'.
                com.fasterxml.jackson.databind.JsonNode actual = com.fasterxml.jackson.databind.node.TextNode.valueOf(id);
                // Only single quotes are removed; "'p9'" becomes "p9", and an unquoted literal is
                // used as it is after trimming.
                String rhsStr = stripQuotes(lit);
                com.fasterxml.jackson.databind.JsonNode rhs = com.fasterxml.jackson.databind.node.TextNode.valueOf(rhsStr);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("path_docid_cmp2:")) {
                String rest = e.substring("path_docid_cmp2:".length());
                // Compares two ids from the same path; "/a/x1/b/x1" with "path_docid_cmp2:a|==|b"
                // gives "x1" on both sides and passes. The third field takes the rest of the text,
                // pipes included.
                String[] parts = rest.split("\\|", 3);
                if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String collA = parts[0];
                String op = normalizeOp(parts[1]);
                String collB = parts[2];
                String idA = extractDocIdFromPath(path, collA);
                String idB = extractDocIdFromPath(path, collB);
                // Both collections must appear with an id after them; one missing id fails the
                // check whatever the operator.
                if (idA == null || idB == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode a = com.fasterxml.jackson.databind.node.TextNode.valueOf(idA);
                com.fasterxml.jackson.databind.JsonNode b = com.fasterxml.jackson.databind.node.TextNode.valueOf(idB);
                if (!compareOp(a, b, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_obj_chain_eq:") || e.startsWith("get_obj_chain_cmp:") || e.startsWith("get_template:") || e.startsWith("get_template_cmp:") || e.startsWith("exists_template:")
                    || e.startsWith("get_obj_eq:") || e.startsWith("get_obj_cmp:") || e.startsWith("get_const_cmp:") || e.startsWith("slice_cmp:") || e.equals("exists_resource")) {
                // These require DataSource; in this minimal overload we fail-closed
                return new PreconditionsResult(false, Optional.empty());
            }
        }
        return new PreconditionsResult(true, Optional.empty());
    }

    /**
     * Runs the four-argument check and, only on failure and only when a Log is given, writes one
     * fixed message at fine level. The result is returned unchanged, and the message does not name
     * the precondition that failed.
     */
    public static PreconditionsResult check(List<RuleParser.ContextPrecondition> preconds, AuthContext ctx, DataSource ds, String path, Log log) {
        PreconditionsResult r = check(preconds, ctx, ds, path);
        if (!r.ok() && log != null) {
            log.fine("preconditions failed: context_precondition_failed");
        }
        return r;
    }

    /**
     * Full evaluator: adds DataSource lookups to the fn_cmp, ctx_cmp, exists and path_docid
     * checks. Its methods are called directly, so ds must be non-null whenever an expression
     * reaches get, exists_resource, exists_template or a slice_cmp property lookup.
     */
    public static PreconditionsResult check(List<RuleParser.ContextPrecondition> preconds, AuthContext ctx, DataSource ds, String path) {
        if (preconds == null || preconds.isEmpty()) return new PreconditionsResult(true, Optional.empty());
        for (RuleParser.ContextPrecondition p : preconds) {
            String e = p.expr();
            if (e == null) continue;
            if (e.startsWith("fn_cmp:")) {
                if (!evaluateFnCmp(e, ctx)) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
            } else if (e.startsWith("ctx_cmp:")) {
                // Minimal ctx_cmp for auth/query compare
                String rest = e.substring("ctx_cmp:".length());
                String[] parts = rest.split("\\|", 3);
                if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String bind = parts[0];
                String op = normalizeOp(parts[1]);
                String lit = parts[2];
                if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                String sub = bind.equals("request.auth") || bind.equals("request.query") ? "" : bind.substring("request.".length());
                com.fasterxml.jackson.databind.JsonNode base = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
                com.fasterxml.jackson.databind.JsonNode actual = navigate(base, sub.replaceFirst(bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(lit);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("path_docid_exists:")) {
                String coll = e.substring("path_docid_exists:".length());
                String id = extractDocIdFromPath(path, coll);
                if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("path_docid_cmp:")) {
                String rest = e.substring("path_docid_cmp:".length());
                int p1 = rest.indexOf('|');
                int p2 = rest.indexOf('|', p1 + 1);
                if (p1 <= 0 || p2 <= p1) continue; // malformed -> ignore
                String coll = rest.substring(0, p1);
                String op = normalizeOp(rest.substring(p1 + 1, p2));
                String lit = rest.substring(p2 + 1);
                String id = extractDocIdFromPath(path, coll);
                if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode actual = com.fasterxml.jackson.databind.node.TextNode.valueOf(id);
                String rhsStr = stripQuotes(lit);
                com.fasterxml.jackson.databind.JsonNode rhs = com.fasterxml.jackson.databind.node.TextNode.valueOf(rhsStr);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("path_docid_cmp2:")) {
                String rest = e.substring("path_docid_cmp2:".length());
                String[] parts = rest.split("\\|", 3);
                if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String collA = parts[0];
                String op = normalizeOp(parts[1]);
                String collB = parts[2];
                String idA = extractDocIdFromPath(path, collA);
                String idB = extractDocIdFromPath(path, collB);
                if (idA == null || idB == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode a = com.fasterxml.jackson.databind.node.TextNode.valueOf(idA);
                com.fasterxml.jackson.databind.JsonNode b = com.fasterxml.jackson.databind.node.TextNode.valueOf(idB);
                if (!compareOp(a, b, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_const_cmp:")) {
                // get_const_cmp:<collOrPrefix>|<docPath>|<op>|<rhsBind>
                // rhsBind: request.auth.X | request.query.Y | resource.data.Z | docId:<name>
                String rest = e.substring("get_const_cmp:".length());
                // The limit of 4 keeps pipes inside rhsBind.
                // "users/{request.auth.uid}|limits.max|>=|resource.data.count" gives the template,
                // the in-document path "limits.max", the operator ">=" and the binding
                // "resource.data.count".
                String[] parts = rest.split("\\|", 4);
                if (parts.length < 4) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String tmpl = parts[0];
                String inDocPath = parts[1];
                String op = normalizeOp(parts[2]);
                String rhsBind = parts[3];
                // The template is filled from auth, query or path ids; an unresolvable token makes
                // resolveTemplate return null, and the precondition then fails before any
                // DataSource call.
                String resolved = resolveTemplate(tmpl, ctx, path);
                if (resolved == null || resolved.isEmpty()) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                // ds.get receives the resolved path without one leading slash, and a null result
                // fails the check.
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(normalizeResolvedPath(resolved));
                if (doc == null) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                // The looked-up value y is the left operand of every comparison below, so the
                // check reads as document value op bound value; it must exist and be non-null or
                // the check fails.
                com.fasterxml.jackson.databind.JsonNode y = navigate(doc, inDocPath);
                if (y == null || y.isNull()) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                // Compare the looked-up value against the bound value (docPath op rhsBind)
                if (rhsBind.startsWith("resource.data")) {
                    // Unlike template results, the request path goes to ds.get as given, and
                    // normalizeResolvedPath does not strip a leading slash.
                    com.fasterxml.jackson.databind.JsonNode cur = ds.get(path);
                    if (cur == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                    // support both resource.data and resource.data.prop
                    String prop = rhsBind.replaceFirst("^resource\\.", "");
                    // Only "resource." is stripped, so "resource.data.count" navigates
                    // "data.count" in the loaded document and reads the field under its data
                    // property; "resource.data" alone yields the whole data object.
                    com.fasterxml.jackson.databind.JsonNode actual = navigate(cur, prop);
                    if (!compareOp(y, actual, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                } else if (rhsBind.startsWith("request.auth") || rhsBind.startsWith("request.query")) {
                    // Resolved the same way as ctx_cmp: "request." is cut first, then the auth or
                    // query segment, so "request.auth.uid" reads uid from the auth object.
                    com.fasterxml.jackson.databind.JsonNode base = rhsBind.startsWith("request.auth") ? ctx.auth() : ctx.query();
                    String sub = rhsBind.substring("request.".length());
                    com.fasterxml.jackson.databind.JsonNode actual = navigate(base, sub.replaceFirst(rhsBind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                    if (!compareOp(y, actual, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                } else if (rhsBind.startsWith("docId:")) {
                    // The right side is the id after that collection in the request path, as a
                    // text node; a field ownerOrg of "o7" equals docId:orgs for path
                    // "/orgs/o7/projects/p1".
                    String coll = rhsBind.substring("docId:".length());
                    String id = extractDocIdFromPath(path, coll);
                    if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                    com.fasterxml.jackson.databind.JsonNode actual = com.fasterxml.jackson.databind.node.TextNode.valueOf(id);
                    if (!compareOp(y, actual, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                } else {
                    // Any other binding form fails rather than being ignored.
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
            } else if (e.equals("exists_resource")) {
                // exists_resource must be the whole expression; it asks the DataSource about the
                // request path itself, passed without slash normalization.
                boolean ok = ds.exists(path);
                if (!ok) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("exists:")) {
                // Support context-only checks: exists:request.auth or exists:request.query
                String ctxPath = e.substring("exists:".length());
                // Same auth and query presence test as in the other overloads; other targets are
                // not checked and pass.
                if (ctxPath.startsWith("request.auth") || ctxPath.startsWith("request.query")) {
                    String sub = ctxPath.equals("request.auth") || ctxPath.equals("request.query") ? "" : ctxPath.substring("request.".length());
                    com.fasterxml.jackson.databind.JsonNode base = ctxPath.startsWith("request.auth") ? ctx.auth() : ctx.query();
                    com.fasterxml.jackson.databind.JsonNode node = navigate(base, sub.replaceFirst(ctxPath.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", ""));
                    if (node == null || node.isNull()) {
                        return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                    }
                }
            } else if (e.startsWith("exists_template:")) {
                // "exists_template:orgs/{docId:orgs}/members/{request.auth.uid}" with path
                // "/orgs/o7/docs/d1" and uid "u1" checks the key "orgs/o7/members/u1".
                String tmpl = e.substring("exists_template:".length());
                String resolved = resolveTemplate(tmpl, ctx, path);
                if (resolved == null || resolved.isEmpty()) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                boolean ok = ds.exists(normalizeResolvedPath(resolved));
                if (!ok) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_template:")) {
                String tmpl = e.substring("get_template:".length());
                String resolved = resolveTemplate(tmpl, ctx, path);
                if (resolved == null || resolved.isEmpty()) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(normalizeResolvedPath(resolved));
                if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                // success only asserts existence here
            } else if (e.startsWith("get_template_cmp:")) {
                // get_template_cmp:<tmpl>|<getPath>|<op>|<literal>
                String rest = e.substring("get_template_cmp:".length());
                // Same layout as get_obj_chain_cmp, but a short expression here fails instead of
                // being skipped.
                String[] parts = rest.split("\\|", 4);
                if (parts.length < 4) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String tmpl = parts[0];
                String getPath = parts[1];
                String op = normalizeOp(parts[2]);
                String lit = parts[3];
                String resolved = resolveTemplate(tmpl, ctx, path);
                if (resolved == null || resolved.isEmpty()) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(normalizeResolvedPath(resolved));
                if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                // getPath may hold dotted keys and [n] indexes, such as "members[0].role"; a
                // missing value makes compareOp false for every operator.
                com.fasterxml.jackson.databind.JsonNode actual = navigate(doc, getPath);
                com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(lit);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_obj_eq:")) {
                // Format: get_obj_eq:<targetPath>=<literal>
                String rest = e.substring("get_obj_eq:".length());
                // Splits at the last '=', so the literal itself cannot contain '='. An '=' at
                // index 0, or none at all, skips the precondition.
                int eq = rest.lastIndexOf('=');
                if (eq <= 0) continue; // malformed -> ignore
                String target = rest.substring(0, eq); // e.g., resource.data.country
                String literal = rest.substring(eq + 1); // e.g., 'FRANCE'
                // Only the leading "resource." is removed, so the document from ds.get(path) is
                // navigated by "data.country"; {"data":{"country":"FRANCE"}} with the literal
                // 'FRANCE' passes.
                String propPath = target.replaceFirst("^resource\\.", "");
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(path);
                if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode actual = navigate(doc, propPath);
                // equalsLiteral types the literal itself: true or false must match a boolean, a
                // token starting with a digit or '-' a number, and anything else the text with
                // single quotes removed.
                if (!equalsLiteral(actual, literal)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_obj_chain_eq:")) {
                // get_obj_chain_eq:<tmpl>|<getPath>=<literal>
                String rest = e.substring("get_obj_chain_eq:".length());
                // p1 is the first pipe and eq the last '=', so the template ends at the first pipe
                // and must be non-empty, and the '=' must come after it; otherwise the
                // precondition is skipped.
                int p1 = rest.indexOf('|');
                int eq = rest.lastIndexOf('=');
                if (p1 <= 0 || eq <= p1) continue; // malformed -> ignore
                String baseTmpl = rest.substring(0, p1);
                String propPath = rest.substring(p1 + 1, eq);
                String literal = rest.substring(eq + 1);
                // "users/{request.auth.uid}|data.status='active'" with uid "u1" loads "users/u1"
                // and requires data.status to be the text "active".
                String resolved = resolveTemplate(baseTmpl, ctx, path);
                if (resolved == null || resolved.isEmpty()) {
                    return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                }
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(normalizeResolvedPath(resolved));
                if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode actual = navigate(doc, propPath);
                if (!equalsLiteral(actual, literal)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_obj_cmp:")) {
                // Format: get_obj_cmp:<target>|<op>|<literal>
                String rest = e.substring("get_obj_cmp:".length());
                // Parsed by the first two pipes like path_docid_cmp; the operator is normalized
                // after slicing, so "=" and "<>" are accepted.
                int p1 = rest.indexOf('|');
                int p2 = rest.indexOf('|', p1 + 1);
                if (p1 <= 0 || p2 <= p1) continue; // malformed -> ignore
                String target = rest.substring(0, p1);
                String op = rest.substring(p1 + 1, p2);
                String lit = rest.substring(p2 + 1);
                op = normalizeOp(op);
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(path);
                if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                String propPath = target.replaceFirst("^resource\\.", "");
                com.fasterxml.jackson.databind.JsonNode actual = navigate(doc, propPath);
                // The right side is a typed literal, so "resource.data.age|>=|18" compares
                // numerically through BigDecimal, while a quoted '18' is text, is not comparable
                // with a number field, and fails.
                com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(lit);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("get_obj_chain_cmp:")) {
                // get_obj_chain_cmp:<tmpl>|<getPath>|<op>|<literal>
                String rest = e.substring("get_obj_chain_cmp:".length());
                String[] parts = rest.split("\\|", 4);
                // A short expression is skipped here, not failed.
                if (parts.length < 4) continue;
                String baseTmpl = parts[0];
                String propPath = parts[1];
                String op = normalizeOp(parts[2]);
                String lit = parts[3];
                String resolved = resolveTemplate(baseTmpl, ctx, path);
                if (resolved == null || resolved.isEmpty()) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode doc = ds.get(normalizeResolvedPath(resolved));
                if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                com.fasterxml.jackson.databind.JsonNode actual = navigate(doc, propPath);
                com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(lit);
                if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.startsWith("slice_cmp:")) {
                // slice_cmp:<arrRef>|<start>|<len>|<op>|<rhsJson>
                String rest = e.substring("slice_cmp:".length());
                // The limit of 5 keeps pipes in the right-hand JSON;
                // "resource.data.tags|0|2|==|'["a","b"]'" takes the first two elements of
                // data.tags and requires them to equal ["a","b"].
                String[] parts = rest.split("\\|", 5);
                if (parts.length < 5) continue;
                String lhsTok = parts[0];
                // An unparseable start or length becomes 0, and a length of 0 produces an empty
                // slice, which equals only an empty right-hand array.
                int start = parseIntSafe(parts[1], 0);
                int len = parseIntSafe(parts[2], 0);
                String op = normalizeOp(parts[3]);
                String rhsTok = parts[4];
                // Resolve lhs array: literal JSON or resource property (e.g., resource.data.items)
                com.fasterxml.jackson.databind.JsonNode lhsArr;
                // A token beginning with '[' is parsed as inline JSON and needs no document; any
                // other token names a property of the document at the request path.
                if (lhsTok.startsWith("[")) {
                    lhsArr = parseJson(lhsTok);
                } else {
                    com.fasterxml.jackson.databind.JsonNode doc = ds.get(path);
                    if (doc == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                    String propPath = lhsTok.replaceFirst("^resource\\.", "");
                    lhsArr = navigate(doc, propPath);
                }
                // The left value must be a JSON array; a parse failure, a missing property and a
                // scalar all fail the check.
                if (lhsArr == null || !lhsArr.isArray()) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                // Parse rhs JSON array
                String rhsJson = stripQuotes(rhsTok);
                com.fasterxml.jackson.databind.JsonNode rhsArr = parseJson(rhsJson);
                if (rhsArr == null || !rhsArr.isArray()) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
                // Compute slice
                com.fasterxml.jackson.databind.JsonNode sliced = sliceArray(lhsArr, start, len);
                boolean ok;
                // Only == and != are defined for slices, and they use whole-tree equality, so
                // element order matters; any other operator fails.
                if (op.equals("==")) ok = sliced.equals(rhsArr);
                else if (op.equals("!=")) ok = !sliced.equals(rhsArr);
                else ok = false;
                if (!ok) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
            } else if (e.equals("get_obj_true")) {
                // treated as pass
            }
        }
        return new PreconditionsResult(true, Optional.empty());
    }

    private static boolean evaluateFnCmp(String expr, AuthContext ctx) {
        // Format: fn_cmp:FN|path|arg(optional, may include commas and quotes)|op|RHS
        String rest = expr.substring("fn_cmp:".length());
        // The limit of -1 keeps trailing empty fields, so an empty argument field still counts
        // toward the five; fields are positional, so an argument or right-hand side that contains
        // a pipe would be cut at it.
        String[] parts = rest.split("\\|", -1);
        if (parts.length < 5) return false;
        String fn = parts[0];
        String base = parts[1];
        String argTail = parts[2] == null ? "" : parts[2];
        String op = normalizeOp(parts[3]);
        String rhsTok = parts[4];
        com.fasterxml.jackson.databind.JsonNode lhs;
        // Resolve lhs by path
        if (base.startsWith("request.auth") || base.startsWith("request.query")) {
            String sub = base.equals("request.auth") || base.equals("request.query") ? "" : base.substring("request.".length());
            com.fasterxml.jackson.databind.JsonNode root = base.startsWith("request.auth") ? ctx.auth() : ctx.query();
            String path = sub.replaceFirst(base.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?", "");
            lhs = navigate(root, path);
        } else {
            // base may be a literal
            lhs = parseLiteralNode(base);
        }
        // A missing left value, where navigate found nothing, fails before any function runs.
        if (lhs == null) return false;
        com.fasterxml.jackson.databind.JsonNode result;
        // The default right side is a typed literal; SPLIT replaces it with a JSON array below.
        com.fasterxml.jackson.databind.JsonNode rhs = parseLiteralNode(rhsTok);
        try {
            switch (fn) {
                case "LOWER":
                    // Text functions work on asText(), so a number or boolean left value is turned
                    // into its text form first; 42 becomes "42".
                    result = com.fasterxml.jackson.databind.node.TextNode.valueOf(FunctionEval.lower(lhs.asText()));
                    break;
                case "UPPER":
                    result = com.fasterxml.jackson.databind.node.TextNode.valueOf(FunctionEval.upper(lhs.asText()));
                    break;
                case "TRIM":
                    result = com.fasterxml.jackson.databind.node.TextNode.valueOf(FunctionEval.trim(lhs.asText()));
                    break;
                case "REPLACE": {
                    // REPLACE takes two arguments: "'-',''" splits into "'-'" and "''", which
                    // quote stripping turns into "-" and an empty string before
                    // FunctionEval.replace runs.
                    String[] a = splitArgs(argTail, 2);
                    if (a.length < 2) return false;
                    String a1 = stripQuotes(a[0]);
                    String a2 = stripQuotes(a[1]);
                    result = com.fasterxml.jackson.databind.node.TextNode.valueOf(FunctionEval.replace(lhs.asText(), a1, a2));
                    break;
                }
                case "SIZE":
                    // SIZE yields an integer node, so the right side compares numerically, as in
                    // "fn_cmp:SIZE|request.auth.name||>=|3".
                    result = com.fasterxml.jackson.databind.node.IntNode.valueOf(FunctionEval.size(lhs.asText()));
                    break;
                case "SPLIT": {
                    String[] a = splitArgs(argTail, 1);
                    if (a.length < 1) return false;
                    String delim = stripQuotes(a[0]);
                    com.fasterxml.jackson.databind.node.ArrayNode arr = FunctionEval.split(lhs.asText(), delim);
                    result = arr;
                    // For SPLIT, RHS should be a JSON array; fail-closed on malformed
                    String rhsJson = stripQuotes(rhsTok);
                    // The right side must be an array: strict JSON is tried first and then the
                    // lenient parser, so both ["a","b"] and ['a','b'] are accepted, and the split
                    // result is then compared by whole-array equality.
                    rhs = parseJson(rhsJson);
                    if (rhs == null || !rhs.isArray()) {
                        // Try a very lenient array parse: allow simple quoted tokens with commas.
                        rhs = parseJsonArrayLenient(rhsJson);
                    }
                    if (rhs == null || !rhs.isArray()) return false;
                    break;
                }
                case "REGEXP_LIKE": {
                    String[] a = splitArgs(argTail, 1);
                    if (a.length < 1) return false;
                    // The pattern is passed on without quote stripping, unlike the REPLACE and
                    // SPLIT arguments; its boolean result is compared with the right-hand literal,
                    // so that literal must be true or false for == to succeed.
                    String pattern = a[0];
                    boolean ok = FunctionEval.regexLike(lhs.asText(), pattern);
                    result = com.fasterxml.jackson.databind.node.BooleanNode.valueOf(ok);
                    break;
                }
                case "TO_BOOLEAN":
                    // TO_BOOLEAN receives the node itself rather than its text, so FunctionEval
                    // decides how each JSON kind converts.
                    result = com.fasterxml.jackson.databind.node.BooleanNode.valueOf(FunctionEval.toBoolean(lhs));
                    break;
                case "ABS":
                    // The numeric functions go through FunctionEval.requireNumber and wrap the
                    // BigDecimal result in a DecimalNode, which compareOp matches against number
                    // literals by double value for == and by BigDecimal for ordering.
                    result = new com.fasterxml.jackson.databind.node.DecimalNode(FunctionEval.abs(FunctionEval.requireNumber(lhs)));
                    break;
                case "CEIL":
                    result = new com.fasterxml.jackson.databind.node.DecimalNode(FunctionEval.ceil(FunctionEval.requireNumber(lhs)));
                    break;
                case "FLOOR":
                    result = new com.fasterxml.jackson.databind.node.DecimalNode(FunctionEval.floor(FunctionEval.requireNumber(lhs)));
                    break;
                case "ROUND":
                    result = new com.fasterxml.jackson.databind.node.DecimalNode(FunctionEval.round(FunctionEval.requireNumber(lhs)));
                    break;
                case "SQRT":
                    result = new com.fasterxml.jackson.databind.node.DecimalNode(FunctionEval.sqrt(FunctionEval.requireNumber(lhs)));
                    break;
                case "POWER": {
                    String[] a = splitArgs(argTail, 1);
                    if (a.length < 1) return false;
                    // The exponent must be a numeric literal such as 2; a quoted or textual
                    // exponent fails.
                    com.fasterxml.jackson.databind.JsonNode expNode = parseLiteralNode(a[0]);
                    if (expNode == null || !expNode.isNumber()) return false;
                    java.math.BigDecimal res = FunctionEval.power(FunctionEval.requireNumber(lhs), expNode.decimalValue());
                    result = new com.fasterxml.jackson.databind.node.DecimalNode(res);
                    break;
                }
                // Tests a set relation between the left array and an array given as the first
                // argument. With left ["a","b"] and argument '["a","b","c"]', mode 'hasOnly'
                // computes true, 'hasAny' true and 'hasAll' false because c is missing from the
                // left.
                case "HAS_OBAAS": {
                    // Expect args: "<json-array>", "<mode>"; RHS is boolean literal
                    String[] a = splitArgs(argTail, 2);
                    if (a.length < 2) return false;
                    String arrTok = a[0];
                    String modeTok = a[1] == null ? "" : a[1].trim();
                    // LHS must be array
                    if (!lhs.isArray()) return false;
                    // Parse RHS as boolean only
                    String rhsBoolStr = stripQuotes(rhsTok);
                    com.fasterxml.jackson.databind.JsonNode rhsNode = parseLiteralNode(rhsBoolStr);
                    boolean expected;
                    // Anything other than a boolean right-hand literal fails here, before the
                    // arrays are read.
                    if (rhsNode == null || !rhsNode.isBoolean()) {
                        return false; // fail-closed for non-boolean RHS
                    }
                    expected = rhsNode.asBoolean();
                    // Parse B array strictly; fallback to lenient
                    String json = stripQuotes(arrTok);
                    com.fasterxml.jackson.databind.JsonNode arrB = parseJson(json);
                    if (arrB == null || !arrB.isArray()) {
                        arrB = parseJsonArrayLenient(json);
                    }
                    if (arrB == null || !arrB.isArray()) return false;
                    // Build string sets
                    java.util.Set<String> A = new java.util.HashSet<>();
                    // Elements are compared by their text, so the number 1 and the string "1"
                    // count as the same member, and duplicates collapse into one set entry.
                    lhs.forEach(n -> A.add(n.asText()));
                    java.util.Set<String> B = new java.util.HashSet<>();
                    arrB.forEach(n -> B.add(n.asText()));
                    boolean computed;
                    // The mode is matched by substring after lowercasing, and hasall is tested
                    // first, so 'hasAll' and 'HASALL' both work, and a mode naming several
                    // relations takes the first match in this order.
                    String m = modeTok.toLowerCase();
                    if (m.contains("hasall")) {
                        computed = A.containsAll(B);
                    } else if (m.contains("hasany")) {
                        computed = false;
                        for (String v : B) { if (A.contains(v)) { computed = true; break; } }
                    } else if (m.contains("hasonly")) {
                        // hasOnly is true for an empty left array, since no element falls outside
                        // the argument set.
                        computed = A.isEmpty() || A.stream().allMatch(B::contains);
                    } else {
                        return false; // unsupported mode
                    }
                    result = com.fasterxml.jackson.databind.node.BooleanNode.valueOf(computed);
                    break;
                }
                default:
                    return false;
            }
        } catch (Exception ex) {
            // Any exception thrown by FunctionEval or by parsing becomes a false result rather
            // than propagating to the caller.
            return false;
        }
        // Arrays compare by whole equality, and scalars through equalScalars or compare.
        return compareOp(result, rhs, op);
    }

    /**
     * Splits an argument list on commas outside single quotes and trims each token, keeping its
     * quotes. After max tokens have been cut, the rest of the text becomes one more token, so up
     * to max+1 entries come back: "'a,b', 'c', 'd'" with max 2 gives "'a,b'", "'c'" and "'d'". An
     * empty tail gives an empty array, which callers treat as missing arguments.
     */
    private static String[] splitArgs(String tail, int max) {
        // Split by commas but keep quoted segments intact; respects doubled single-quotes as escape
        if (tail == null || tail.isEmpty()) return new String[0];
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inSingle = false;
        for (int i = 0; i < tail.length(); i++) {
            char ch = tail.charAt(i);
            if (ch == '\'') {
                // Toggle quote mode; treat doubled single quote as escaped inner quote
                if (inSingle) {
                    // Inside quotes, '' stands for a literal quote: both characters are copied and
                    // the second is skipped so that it does not close the string, which keeps
                    // "'it''s'" as one token.
                    if (i + 1 < tail.length() && tail.charAt(i + 1) == '\'') {
                        cur.append("''");
                        i++;
                    } else {
                        inSingle = false;
                        cur.append(ch);
                    }
                } else {
                    inSingle = true;
                    cur.append(ch);
                }
            } else if (ch == ',' && !inSingle) {
                // A leading comma, or two commas in a row, produces an empty token.
                out.add(cur.toString().trim());
                cur.setLength(0);
                if (max > 0 && out.size() >= max) {
                    // Remainder kept as last token
                    if (i + 1 < tail.length()) {
                        cur.append(tail.substring(i+1).trim());
                    }
                    break;
                }
            } else {
                cur.append(ch);
            }
        }
        // A trailing comma leaves nothing in cur, so no empty final token is added.
        if (cur.length() > 0) out.add(cur.toString().trim());
        return out.toArray(String[]::new);
    }

    /**
     * Returns the segment after the last occurrence of collection in a slash-separated path.
     * "/users/u1/posts/p9" splits into "", "users", "u1", "posts" and "p9", so collection "posts"
     * gives "p9", and "/a/x/a/y" with "a" gives "y". An absent collection, a collection that is
     * the last segment, or a last match followed by an empty segment yields null.
     */
    private static String extractDocIdFromPath(String path, String collection) {
        if (path == null || path.isEmpty() || collection == null || collection.isEmpty()) return null;
        String[] segs = path.split("/");
        String found = null;
        // i+1 < length keeps segs[i+1] in range, and the loop does not stop at the first match, so
        // the last match wins.
        for (int i = 0; i + 1 < segs.length; i++) {
            if (collection.equals(segs[i])) {
                found = segs[i+1];
            }
        }
        return found == null || found.isEmpty() ? null : found;
    }

    /**
     * Walks a dotted path with optional [n] indexes through a JsonNode and returns null as soon as
     * a step is missing. "items[1].name" on {"items":[{},{"name":"x"}]} takes items, then index 1,
     * then name, giving "x". A null or empty path returns the root itself, and a key on a missing
     * field or a non-object gives null through Jackson's get.
     */
    private static com.fasterxml.jackson.databind.JsonNode navigate(com.fasterxml.jackson.databind.JsonNode root, String path) {
        if (root == null || path == null || path.isEmpty()) return root;
        String[] parts = path.split("\\.");
        com.fasterxml.jackson.databind.JsonNode cur = root;
        for (String p : parts) {
            if (cur == null) return null;
            // Handle array indexes like prop[0][1]
            int idxStart = p.indexOf('[');
            if (idxStart != -1) {
                String base = p.substring(0, idxStart);
                // An empty base, as in "[0]", indexes the current node directly.
                if (!base.isEmpty()) {
                    cur = cur.get(base);
                }
                int pos = idxStart;
                while (cur != null && pos < p.length() && p.charAt(pos) == '[') {
                    int end = p.indexOf(']', pos);
                    // A '[' without a closing ']' stops index handling and keeps the node reached
                    // so far.
                    if (end == -1) break;
                    String num = p.substring(pos + 1, end);
                    int i = parseIntSafe(num, -1);
                    // A non-numeric index parses as -1 and, like an out-of-range index or indexing
                    // a non-array, ends the walk with null.
                    if (!cur.isArray() || i < 0 || i >= cur.size()) { cur = null; break; }
                    cur = cur.get(i);
                    pos = end + 1;
                }
            } else {
                cur = cur.get(p);
            }
        }
        return cur;
    }

    private static int parseIntSafe(String s, int def) {
        // Trims before parsing; null or non-numeric input returns def, so "7 " gives 7 and "x"
        // gives def.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }


    /**
     * Maps the SQL-style "=" and "<>" to "==" and "!=", and a null operator defaults to equality.
     * Tokens are not trimmed, so " == " passes through unchanged and compareOp rejects it.
     */
    private static String normalizeOp(String op) {
        if (op == null) return "==";
        return switch (op) {
            case "=" -> "==";
            case "<>" -> "!=";
            default -> op;
        };
    }

    /**
     * Trims, then removes one pair of surrounding single quotes; double quotes are left in place,
     * and a lone "'" stays as it is because it is shorter than two characters.
     */
    private static String stripQuotes(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) return t.substring(1, t.length() - 1);
        return t;
    }

    /**
     * Parses text with a fresh ObjectMapper, and any parse error returns null, so callers test
     * both for null and for the node kind they need.
     */
    private static com.fasterxml.jackson.databind.JsonNode parseJson(String json) {
        try {
            com.fasterxml.jackson.databind.ObjectMapper M = new com.fasterxml.jackson.databind.ObjectMapper();
            return M.readTree(json);
        } catch (Exception e) { return null; }
    }

    /**
     * Accepts array text that strict JSON rejects. It first swaps every single quote for a double
     * quote, so ['a','b'] parses as ["a","b"]; if that still fails, it splits the body on commas
     * outside quotes and adds each token as text with one pair of quotes removed, so [a, 'b c']
     * becomes ["a","b c"]. Text not wrapped in brackets returns null.
     */
    private static com.fasterxml.jackson.databind.node.ArrayNode parseJsonArrayLenient(String jsonish) {
        com.fasterxml.jackson.databind.ObjectMapper M = new com.fasterxml.jackson.databind.ObjectMapper();
        try {
            if (jsonish == null) return null;
            String t = jsonish.trim();
            if (!t.startsWith("[") || !t.endsWith("]")) return null;
            String inside = t;
            // First, normalize quotes: convert single quotes to double quotes and try Jackson
            String normalized = inside.replace('\'', '"');
            com.fasterxml.jackson.databind.JsonNode n = parseJson(normalized);
            if (n != null && n.isArray()) {
                return (com.fasterxml.jackson.databind.node.ArrayNode) n;
            }
            // Manual tokenizer: split by commas not within quotes and parse tokens
            com.fasterxml.jackson.databind.node.ArrayNode out = M.createArrayNode();
            String body = t.substring(1, t.length() - 1);
            if (body.isEmpty()) return out; // empty
            StringBuilder cur = new StringBuilder();
            boolean inDq = false, inSq = false;
            for (int i = 0; i < body.length(); i++) {
                char ch = body.charAt(i);
                // A quote of one kind inside a string of the other kind is kept as an ordinary
                // character and does not toggle state.
                if (ch == '"' && !inSq) { inDq = !inDq; cur.append(ch); continue; }
                if (ch == '\'' && !inDq) { inSq = !inSq; cur.append(ch); continue; }
                if (ch == ',' && !inDq && !inSq) {
                    String tok = cur.toString().trim(); cur.setLength(0);
                    // strip quotes if present
                    if (tok.startsWith("\"") && tok.endsWith("\"")) tok = tok.substring(1, tok.length()-1);
                    else if (tok.startsWith("'") && tok.endsWith("'")) tok = tok.substring(1, tok.length()-1);
                    // Every token is stored as text, so numbers from this path compare as strings,
                    // and an empty token between two commas is kept as an empty string.
                    out.add(tok);
                    continue;
                }
                cur.append(ch);
            }
            String tok = cur.toString().trim();
            // The final token is added only when non-empty, so a trailing comma adds nothing.
            if (!tok.isEmpty()) {
                if (tok.startsWith("\"") && tok.endsWith("\"")) tok = tok.substring(1, tok.length()-1);
                else if (tok.startsWith("'") && tok.endsWith("'")) tok = tok.substring(1, tok.length()-1);
                out.add(tok);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a literal token into a typed JsonNode for compareOp: "'admin'" becomes the text admin,
     * "TRUE" the boolean true, "42" or "-1.5" a number, and an unquoted word such as admin stays
     * text. A token starting with a digit or '-' that Jackson cannot read as a number also falls
     * back to text, and null input returns null.
     */
    private static com.fasterxml.jackson.databind.JsonNode parseLiteralNode(String lit) {
        if (lit == null) return null;
        String raw = lit.trim();
        boolean singleQuoted = raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'");
        boolean doubleQuoted = raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"");
        if (singleQuoted || doubleQuoted) {
            String s = stripQuotes(raw);
            return com.fasterxml.jackson.databind.node.TextNode.valueOf(s);
        }
        String t = raw;
        // true and false match case-insensitively, and Boolean.parseBoolean also ignores case, so
        // "TRUE" yields true.
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) return com.fasterxml.jackson.databind.node.BooleanNode.valueOf(Boolean.parseBoolean(t));
        try {
            // Guard number parsing: only accept tokens that look numeric
            if (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')) {
                com.fasterxml.jackson.databind.JsonNode n = parseJson(t);
                if (n != null && n.isNumber()) return n;
            }
        } catch (Exception ignored) {}
        // Fallback to text without quotes
        return com.fasterxml.jackson.databind.node.TextNode.valueOf(t);
    }

    /**
     * Applies a normalized operator to two nodes and returns false whenever either side is missing
     * or JSON null, for every operator including !=. Arrays use whole-tree equality; other nodes
     * use equalScalars for == and != and compare for ordering. Unknown operators return false.
     */
    private static boolean compareOp(com.fasterxml.jackson.databind.JsonNode a, com.fasterxml.jackson.databind.JsonNode b, String op) {
        if (a == null || a.isNull() || b == null || b.isNull()) return false;
        switch (op) {
            case "==":
                // Only the left side decides the array case; a scalar compared with an array goes
                // to equalScalars, which reports them unequal.
                return a.isArray() ? a.equals(b) : equalScalars(a, b);
            case "!=":
                // Nodes of different kinds are unequal, so != succeeds for the text "5" against
                // the number 5.
                return a.isArray() ? !a.equals(b) : !equalScalars(a, b);
            case ">":
            case ">=":
            case "<":
            case "<=":
                int c = compare(a, b);
                // MIN_VALUE marks kinds that cannot be ordered, so ordering text against a number
                // fails rather than picking a side.
                if (c == Integer.MIN_VALUE) return false;
                return switch (op) { case ">" -> c > 0; case ">=" -> c >= 0; case "<" -> c < 0; case "<=" -> c <= 0; default -> false; };
            default:
                return false;
        }
    }

    /**
     * Equality by kind: numbers by double value, so 1 equals 1.0; text by exact, case-sensitive
     * content; booleans by value. Mixed kinds and objects are never equal.
     */
    private static boolean equalScalars(com.fasterxml.jackson.databind.JsonNode a, com.fasterxml.jackson.databind.JsonNode b) {
        if (a.isNumber() && b.isNumber()) return Double.compare(a.asDouble(), b.asDouble()) == 0;
        if (a.isTextual() && b.isTextual()) return a.asText().equals(b.asText());
        if (a.isBoolean() && b.isBoolean()) return a.asBoolean() == b.asBoolean();
        return false;
    }

    /**
     * Orders two nodes of the same kind and returns Integer.MIN_VALUE otherwise. Numbers use
     * BigDecimal compareTo, so 2.5 and 2.50 tie; text uses String.compareTo, so "10" sorts before
     * "9"; booleans order false before true.
     */
    private static int compare(com.fasterxml.jackson.databind.JsonNode a, com.fasterxml.jackson.databind.JsonNode b) {
        if (a == null || b == null) return Integer.MIN_VALUE;
        if (a.isNumber() && b.isNumber()) {
            java.math.BigDecimal da = a.decimalValue();
            java.math.BigDecimal db = b.decimalValue();
            return da.compareTo(db);
        }
        if (a.isTextual() && b.isTextual()) return a.asText().compareTo(b.asText());
        if (a.isBoolean() && b.isBoolean()) return Boolean.compare(a.asBoolean(), b.asBoolean());
        return Integer.MIN_VALUE; // not comparable
    }

    /**
     * Returns a new array holding up to len elements from start, with both ends clamped to the
     * array. [a,b,c,d] with start 1 and len 2 gives [b,c]; start -3 is treated as 0; start 3 with
     * len 5 gives [d]. A non-positive length or a non-array yields an empty array.
     */
    private static com.fasterxml.jackson.databind.JsonNode sliceArray(com.fasterxml.jackson.databind.JsonNode arr, int start, int len) {
        com.fasterxml.jackson.databind.ObjectMapper M = new com.fasterxml.jackson.databind.ObjectMapper();
        com.fasterxml.jackson.databind.node.ArrayNode out = M.createArrayNode();
        if (arr == null || !arr.isArray() || len <= 0) return out;
        int n = arr.size();
        int s = Math.max(0, start);
        // max(s, ...) keeps the end from falling before the start when start lies beyond the
        // array, which then gives an empty result.
        int e = Math.max(s, Math.min(n, s + len));
        for (int i = s; i < e; i++) out.add(arr.get(i));
        return out;
    }

    /**
     * Builds a concrete document path by replacing each {token} and copying the text between
     * tokens. "orgs/{docId:orgs}/members/{request.auth.uid}" with path "/orgs/o7/x" and auth
     * {"uid":"u1"} becomes "orgs/o7/members/u1". It returns null for an unclosed brace, an unknown
     * token kind, a missing or null value, or an object or array value, and callers then fail the
     * precondition.
     */
    private static String resolveTemplate(String tmpl, AuthContext ctx, String requestPath) {
        // Replace {...} tokens using request.auth.*, request.query.*, docId:<coll>
        if (tmpl == null) return null;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < tmpl.length()) {
            int open = tmpl.indexOf('{', i);
            // Text after the last token, or a template with no braces at all, is copied unchanged.
            if (open == -1) { out.append(tmpl.substring(i)); break; }
            out.append(tmpl, i, open);
            int close = tmpl.indexOf('}', open + 1);
            if (close == -1) return null; // bad template
            String token = tmpl.substring(open + 1, close).trim();
            String val = null;
            if (token.startsWith("request.")) {
                String sub = token.substring("request.".length());
                com.fasterxml.jackson.databind.JsonNode base;
                // After "request.", the auth or query segment and an optional dot are removed, so
                // "request.auth" alone navigates to the whole auth object, which then fails the
                // scalar test.
                if (sub.startsWith("auth")) {
                    String path = sub.replaceFirst("^auth\\.?", "");
                    base = navigate(ctx.auth(), path);
                } else if (sub.startsWith("query")) {
                    String path = sub.replaceFirst("^query\\.?", "");
                    base = navigate(ctx.query(), path);
                } else {
                    base = null;
                }
                if (base == null || base.isNull()) return null;
                // Only scalars are inserted, through asText, so 42 becomes "42" and true becomes
                // "true".
                if (base.isTextual() || base.isNumber() || base.isBoolean()) {
                    val = base.asText();
                } else {
                    return null;
                }
            } else if (token.startsWith("docId:")) {
                String coll = token.substring("docId:".length());
                // Path ids come from the request path through extractDocIdFromPath, so the last
                // occurrence of the collection decides.
                String id = extractDocIdFromPath(requestPath, coll);
                if (id == null) return null;
                val = id;
            } else {
                return null; // unsupported token
            }
            out.append(val);
            i = close + 1;
        }
        return out.toString();
    }

    /**
     * Compares a node with an unparsed literal by the literal's own form, without building a node
     * first. The number 5 equals "5.0" by double value, the text FRANCE equals "'FRANCE'", and the
     * boolean true equals "True"; the text "5" does not equal 5, because an unquoted digit literal
     * demands a number node.
     */
    private static boolean equalsLiteral(com.fasterxml.jackson.databind.JsonNode actual, String lit) {
        if (actual == null || actual.isNull()) return false;
        if (lit == null) return false;
        if ("true".equalsIgnoreCase(lit) || "false".equalsIgnoreCase(lit)) {
            return actual.isBoolean() && actual.asBoolean() == Boolean.parseBoolean(lit);
        }
        try {
            // numeric literal when it starts with a digit or '-'
            if (!lit.isEmpty() && (Character.isDigit(lit.charAt(0)) || lit.charAt(0) == '-')) {
                // Tokens such as "-x" or "1a" throw NumberFormatException and fall through to the
                // text comparison.
                double dv = Double.parseDouble(lit);
                return actual.isNumber() && Double.compare(actual.asDouble(), dv) == 0;
            }
        } catch (NumberFormatException ignored) {}
        // strip single quotes for string literals
        String s = lit;
        // Only single quotes are removed, and the comparison is exact and case-sensitive.
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) s = s.substring(1, s.length()-1);
        return actual.isTextual() && actual.asText().equals(s);
    }

}
