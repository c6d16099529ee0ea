/*
 * Walks a parsed rule condition tree and turns it into a RuleParser.ParsedRule made of four parts:
 * a list of context preconditions encoded as prefixed strings, a map of constraints keyed by
 * resource.data field path, and flags for unsupported and unsatisfiable. Placeholders such as ":3"
 * are resolved through the bindings map to strings like "request.auth.uid", "resource.data.tags"
 * or "docId:cities", and the prefix of that binding decides how a comparison is encoded. visitExpr
 * visits every clause and merges the partial results, while the clause visitors delegate function
 * calls, literal arrays and constant comparisons to private helpers. When a literal or placeholder
 * is written on the left, the operator is mirrored with invertOp so the helpers always see the
 * function or bound value on the left. Scalar steps of get_obj chains are read from the RuleJson
 * tokens by placeholder number.
 */
package oracle.dbtools.baas.authz.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.baas.authz.model.RuleJson;

/**
 * Builds a new ParsedRule on every visit; the two constructor fields are only read, never changed,
 * by the methods below.
 */
final class ObaasParseTreeVisitor extends ObaasExprBaseVisitor<RuleParser.ParsedRule> {

    /**
     * Placeholder number (the digits after ':' in ":3") to its binding text; call sites use get or
     * getOrDefault(idx, ""), so an unknown number shows up as null in some places and as "" in
     * others.
     */
    private final Map<Integer, String> bindings;
    /**
     * Rule whose field tokens are read by simpleScalar at position placeholder number minus one.
     */
    private final RuleJson rule;

    /**
     * Keeps references to the map and rule as passed, so lookups made while visiting see their
     * contents at that time.
     */
    ObaasParseTreeVisitor(Map<Integer, String> bindings, RuleJson rule, String originalCond) {
        this.bindings = bindings;
        this.rule = rule;
    }

    // ===== Boolean nodes =====

    @Override
    public RuleParser.ParsedRule visitExpr(ObaasExprParser.ExprContext ctx) {
        // Accumulators for the merge: preconditions are appended in clause order, resource
        // constraints are keyed by field path, and the two flags are ORed across clauses.
        List<RuleParser.ContextPrecondition> preconds = new ArrayList<>();
        Map<String, RuleParser.FieldConstraint> resource = new HashMap<>();
        boolean unsupported = false;
        boolean unsat = false;
        boolean sawAnyClause = false;

        if (ctx != null && ctx.clause() != null) {
            for (ObaasExprParser.ClauseContext c : ctx.clause()) {
                sawAnyClause = true;
                // Each clause dispatches to its labelled visit method below; a null result
                // contributes nothing and is skipped.
                RuleParser.ParsedRule pr = c.accept(this);
                if (pr == null) continue;
                if (pr.preconditions() != null) preconds.addAll(pr.preconditions());
                // one constraint per field is kept: a second one on the same field (the other end of a range) would be lost
                if (pr.resourceConstraints() != null) {
                    for (Map.Entry<String, RuleParser.FieldConstraint> e : pr.resourceConstraints().entrySet()) {
                        // Example: resource.data.x > 1 and resource.data.x < 5 both key
                        // "resource.data.x"; putIfAbsent keeps the GT constraint, returns it for
                        // the LT one, and the whole expression becomes unsupported.
                        if (resource.putIfAbsent(e.getKey(), e.getValue()) != null) unsupported = true;
                    }
                }
                // Once a flag is set by any clause it stays set; both flags are returned together,
                // neither overrides the other.
                unsupported = unsupported || pr.unsupported();
                unsat = unsat || pr.unsatisfiable();
            }
        }

        // If no clause appeared, treat as unsupported.
        if (!sawAnyClause) {
            // Reached when the context or its clause list is null or empty; unsat is still false
            // here because the loop body never ran.
            return new RuleParser.ParsedRule(List.of(), Map.of(), true, unsat);
        }

        return new RuleParser.ParsedRule(preconds, resource, unsupported, unsat);
    }

    // Null handling (IS NULL / IS NOT NULL)

    @Override
    public RuleParser.ParsedRule visitIsNullClause(ObaasExprParser.IsNullClauseContext ctx) {
        // A null context yields the empty rule, which adds nothing and sets neither flag, rather
        // than an unsupported one.
        return ctx == null ? empty() : visitIsNullCheck(ctx.isNullCheck());
    }


    @Override
    public RuleParser.ParsedRule visitOtherComparisonClause(ObaasExprParser.OtherComparisonClauseContext ctx) {
        // Comparisons that are not function shapes go through the comparison rule's own labelled
        // visitors, such as visitPhOpLit or visitPhOpPh.
        return ctx == null ? empty() : ctx.comparison().accept(this);
    }

    @Override
    public RuleParser.ParsedRule visitBareFuncClause(ObaasExprParser.BareFuncClauseContext ctx) {
        // A function used on its own as a boolean clause is interpreted by visitFuncCall, not by
        // the comparison helpers.
        return ctx == null ? empty() : visitFuncCall(ctx.funcCall());
    }

    @Override
    public RuleParser.ParsedRule visitFuncOpLitClause(ObaasExprParser.FuncOpLitClauseContext ctx) {
        if (ctx == null) return empty();
        // normalizeOp turns "=" into "==" and "<>" into "!=", so the helpers only match the
        // doubled forms.
        String op = normalizeOp(ctx.op().getText());
        return handleFuncVsLiteral(ctx.lhs, op, ctx.rhs);
    }

    @Override
    public RuleParser.ParsedRule visitFuncOpPhClause(ObaasExprParser.FuncOpPhClauseContext ctx) {
        if (ctx == null) return empty();
        String op = normalizeOp(ctx.op().getText());
        return handleFuncVsPlaceholder(ctx.lhs, op, ctx.rhs);
    }

    @Override
    public RuleParser.ParsedRule visitLitOpFuncClause(ObaasExprParser.LitOpFuncClauseContext ctx) {
        if (ctx == null) return empty();
        // Literal on the left: mirroring keeps the function on the left, e.g. 5 < size_obaas(:1)
        // reaches the helper as size_obaas(:1) > 5.
        String inv = invertOp(normalizeOp(ctx.op().getText()));
        return handleFuncVsLiteral(ctx.rhs, inv, ctx.lhs);
    }

    @Override
    public RuleParser.ParsedRule visitPhOpFuncClause(ObaasExprParser.PhOpFuncClauseContext ctx) {
        if (ctx == null) return empty();
        String inv = invertOp(normalizeOp(ctx.op().getText()));
        // Same mirroring as above for a placeholder on the left, e.g. :2 <= get_obj(...) becomes
        // get_obj(...) >= :2.
        return handleFuncVsPlaceholder(ctx.rhs, inv, ctx.lhs);
    }

    @Override
    public RuleParser.ParsedRule visitIsNullCheck(ObaasExprParser.IsNullCheckContext ctx) {
        List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
        boolean unsupported = false;

        // Without a numeric placeholder or a non-empty binding the check is dropped as an empty
        // rule, not flagged unsupported.
        int phIdx = phIndex(ctx.placeholder());
        if (phIdx < 0) return empty();
        String bind = bindings.get(phIdx);
        if (bind == null || bind.isEmpty()) return empty();

        // The lowercased token text must contain "isnotnull", so this test depends on the keywords
        // reaching getText with no spaces between them.
        String isTxt = ctx.getText().toLowerCase();
        boolean isNot = isTxt.contains("isnotnull");

        // Only IS NOT NULL is expressible: on request.auth or request.query it becomes
        // "exists:<bind>", on a docId binding "path_docid_exists:<col>"; IS NULL on those, and any
        // check on a resource or other binding, is unsupported.
        if (bind.startsWith("request.auth") || bind.startsWith("request.query")) {
            if (isNot) pre.add(new RuleParser.ContextPrecondition("exists:" + bind));
            else unsupported = true;
        } else if (bind.startsWith("docId:")) {
            // e.g. binding "docId:cities" gives coll "cities" and precondition
            // "path_docid_exists:cities".
            String coll = bind.substring("docId:".length());
            if (isNot) pre.add(new RuleParser.ContextPrecondition("path_docid_exists:" + coll));
            else unsupported = true;
        } else if (bind.startsWith("resource")) {
            unsupported = true;
        } else {
            unsupported = true;
        }

        return new RuleParser.ParsedRule(pre, Map.of(), unsupported, false);
    }


    // ---- placeholder ops literal

    @Override
    public RuleParser.ParsedRule visitPhOpLit(ObaasExprParser.PhOpLitContext ctx) {
        if (ctx == null) return empty();

        String op = normalizeOp(ctx.op().getText());
        int ph = phIndex(ctx.lhs);
        // phIndex returns -1 for a non-numeric placeholder, and get(-1) is null unless the map
        // holds that key, so the clause becomes empty.
        String bind = bindings.get(ph);
        if (bind == null || bind.isEmpty()) return empty();

        return fromBindOpLiteral(bind, op, ctx.rhs);
    }

    @Override
    public RuleParser.ParsedRule visitLitOpPh(ObaasExprParser.LitOpPhContext ctx) {
        if (ctx == null) return empty();

        String op = normalizeOp(ctx.op().getText());
        int ph = phIndex(ctx.rhs);
        String bind = bindings.get(ph);
        if (bind == null || bind.isEmpty()) return empty();
        // e.g. 10 <= :2 is handled as :2 >= 10, so resource.data and request bindings always sit
        // on the left of the encoded comparison.
        String inv = invertOp(op);
        return fromBindOpLiteral(bind, inv, ctx.lhs);
    }

    @Override
    public RuleParser.ParsedRule visitFuncOpLit(ObaasExprParser.FuncOpLitContext ctx) {
        // Same handling as visitFuncOpLitClause, reached when the function comparison appears
        // through the comparison rule instead of the clause rule.
        if (ctx == null) return empty();
        String op = normalizeOp(ctx.op().getText());
        return handleFuncVsLiteral(ctx.lhs, op, ctx.rhs);
    }

    @Override
    public RuleParser.ParsedRule visitFuncOpPh(ObaasExprParser.FuncOpPhContext ctx) {
        if (ctx == null) return empty();
        // Same handling as visitFuncOpPhClause for the comparison-rule form.
        String op = normalizeOp(ctx.op().getText());
        return handleFuncVsPlaceholder(ctx.lhs, op, ctx.rhs);
    }

    @Override
    public RuleParser.ParsedRule visitLitOpFunc(ObaasExprParser.LitOpFuncContext ctx) {
        if (ctx == null) return empty();
        String op = normalizeOp(ctx.op().getText());
        // Mirrors the operator as in visitLitOpFuncClause so the function stays on the left.
        String inv = invertOp(op);
        return handleFuncVsLiteral(ctx.rhs, inv, ctx.lhs);
    }

    @Override
    public RuleParser.ParsedRule visitPhOpFunc(ObaasExprParser.PhOpFuncContext ctx) {
        if (ctx == null) return empty();
        String op = normalizeOp(ctx.op().getText());
        // Mirrors the operator as in visitPhOpFuncClause before the get_obj handling.
        String inv = invertOp(op);
        return handleFuncVsPlaceholder(ctx.rhs, inv, ctx.lhs);
    }

// Placeholder compared to placeholder

    @Override
    public RuleParser.ParsedRule visitPhOpPh(ObaasExprParser.PhOpPhContext ctx) {
        if (ctx == null) return empty();
        String op = normalizeOp(ctx.op().getText());

        int lIdx = phIndex(ctx.lhs);
        int rIdx = phIndex(ctx.rhs);
        // getOrDefault gives "" for unknown numbers, so the null checks below do not trigger and
        // the prefix tests simply fail, leading to unsupported.
        String lBind = bindings.getOrDefault(lIdx, "");
        String rBind = bindings.getOrDefault(rIdx, "");

        // docId:col  <op>  docId:col  ->  path_docid_cmp2:col1|op|col2
        if (lBind != null && rBind != null && lBind.startsWith("docId:") && rBind.startsWith("docId:")) {
            String lColl = lBind.substring("docId:".length());
            String rColl = rBind.substring("docId:".length());
            // e.g. docId:a < docId:b yields "path_docid_cmp2:a|<|b"; the operator is kept in
            // written order, not mirrored.
            List<RuleParser.ContextPrecondition> pre = List.of(
                    new RuleParser.ContextPrecondition("path_docid_cmp2:" + lColl + "|" + op + "|" + rColl)
            );
            return new RuleParser.ParsedRule(pre, Map.of(), false, false);
        }

        // resource.data <cmp> request.auth.* -> contextual compare
        boolean lIsRes = (lBind != null) && lBind.startsWith("resource.data");
        boolean rIsRes = (rBind != null) && rBind.startsWith("resource.data");
        boolean lIsReq = (lBind != null) && lBind.startsWith("request.auth");
        boolean rIsReq = (rBind != null) && rBind.startsWith("request.auth");

        // Exactly one side must be resource.data and the other request.auth; request.query, two
        // request values or two resource fields all fall through to unsupported.
        if ((lIsRes && rIsReq) || (rIsRes && lIsReq)) {
            String resBind = lIsRes ? lBind : rBind;
            String reqBind = lIsReq ? lBind : rBind;

            List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
            // Require the request binding to be present.
            pre.add(new RuleParser.ContextPrecondition("exists:" + reqBind));

            // Prepare resource constraint
            Map<String, RuleParser.FieldConstraint> res = new HashMap<>();

            // equality forms -> EQ/NEQ against the RHS binding token, e.g. "request.auth.uid"
            if (op.equals("==")) {
                // The request binding name is stored as the literal value, e.g.
                // resource.data.owner == request.auth.uid gives EQ_LITERAL on resource.data.owner
                // with text "request.auth.uid", the same in either operand order.
                com.fasterxml.jackson.databind.JsonNode rhsToken = new com.fasterxml.jackson.databind.node.TextNode(reqBind);
                res.put(resBind, RuleParser.FieldConstraint.forSingle(resBind, RuleParser.FieldConstraint.Kind.EQ_LITERAL, rhsToken));
                return new RuleParser.ParsedRule(pre, res, false, false);
            } else if (op.equals("!=")) {
                com.fasterxml.jackson.databind.JsonNode rhsToken = new com.fasterxml.jackson.databind.node.TextNode(reqBind);
                res.put(resBind, RuleParser.FieldConstraint.forSingle(resBind, RuleParser.FieldConstraint.Kind.NEQ_LITERAL, rhsToken));
                return new RuleParser.ParsedRule(pre, res, false, false);
            }

            // non-equality: GT/GTE/LT/LTE with request.auth.* RHS
            // If resource field is on the LEFT (lIsRes), the operator applies as-is.
            // If resource is on the RIGHT (rIsRes), invert the operator.
            String effOp = op;
            if (!lIsRes) {
                effOp = invertOp(op);
            }

            // Example: :1 >= :2 with :1 = request.auth.age and :2 = resource.data.minAge has
            // lIsRes false, so effOp is "<=" and the result is LTE on resource.data.minAge against
            // the text "request.auth.age".
            RuleParser.FieldConstraint.Kind k;
            switch (effOp) {
                case ">":  k = RuleParser.FieldConstraint.Kind.GT;  break;
                case ">=": k = RuleParser.FieldConstraint.Kind.GTE; break;
                case "<":  k = RuleParser.FieldConstraint.Kind.LT;  break;
                case "<=": k = RuleParser.FieldConstraint.Kind.LTE; break;
                // Reached for any operator outside the six known ones; the exists precondition is
                // still returned, with the unsupported flag set.
                default:
                    // Unknown operator -> mark unsupported.
                    return new RuleParser.ParsedRule(pre, Map.of(), true, false);
            }

            com.fasterxml.jackson.databind.JsonNode rhsTok = new com.fasterxml.jackson.databind.node.TextNode(reqBind);
            res.put(resBind, RuleParser.FieldConstraint.forSingle(resBind, k, rhsTok));
            return new RuleParser.ParsedRule(pre, res, false, false);
        }

        // Everything else -> cannot classify -> unsupported
        // NOTE: resource.data <cmp> resource.data is NOT supported.
        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
    }


    // Arrays & sets

    @Override
    public RuleParser.ParsedRule visitPhInArray(ObaasExprParser.PhInArrayContext ctx) {
        if (ctx == null) return empty();

        int lIdx = phIndex(ctx.lhs);
        int rIdx = phIndex(ctx.rhs);
        String lBind = bindings.getOrDefault(lIdx, "");
        // Both sides resolve with "" as default, so an unbound placeholder fails the prefix checks
        // below.
        String rBind = bindings.getOrDefault(rIdx, "");

        // ONLY: request.auth.<...> IN resource.data.<field> -> arrayContainsAny
        if (rBind == null || !rBind.startsWith("resource.data")) {
            return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        }
        if (lBind == null || !lBind.startsWith("request.auth")) {
            return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        }

        List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
        // The request value must exist and the resource array must contain it; it is carried by
        // name, e.g. ARRAY_HAS_ANY on resource.data.members with the single value
        // "request.auth.uid".
        pre.add(new RuleParser.ContextPrecondition("exists:" + lBind));

        Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
        JsonNode token = new TextNode(lBind);
        res.put(rBind, RuleParser.FieldConstraint.forList(
                rBind, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, List.of(token)));
        return new RuleParser.ParsedRule(pre, res, false, false);
    }

    @Override
    public RuleParser.ParsedRule visitLitInArray(ObaasExprParser.LitInArrayContext ctx) {
        if (ctx == null) return empty();
        // resource.data (only)
        int rIdx = phIndex(ctx.rhs);
        // Only a resource.data array on the right is accepted; the literal side needs no
        // precondition because its value is fixed.
        String rBind = bindings.getOrDefault(rIdx, "");
        if (rBind == null || !rBind.startsWith("resource.data")) {
            return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        }
        Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
        // toJsonNode types the literal, so 'a' becomes text a, 3 a number and true a boolean in
        // the ARRAY_HAS_ANY list.
        JsonNode v = toJsonNode(ctx.lhs);
        res.put(rBind, RuleParser.FieldConstraint.forList(
                rBind, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, List.of(v)));
        return new RuleParser.ParsedRule(List.of(), res, false, false);
    }

    @Override
    public RuleParser.ParsedRule visitPhInSet(ObaasExprParser.PhInSetContext ctx) {
        if (ctx == null) return empty();
        int lIdx = phIndex(ctx.lhs);
        String lBind = bindings.getOrDefault(lIdx, "");
        // The set is kept as raw text: it is parsed into values only for the resource branch and
        // embedded verbatim in the request branch.
        String arrTxt = ctx.rhs.getText();

        if (lBind == null || lBind.isEmpty()) return empty();
        // resource.<field>
        if (lBind.startsWith("resource.data")) {
            // e.g. :1 in '["a","b"]' with :1 = resource.data.status gives IN on
            // resource.data.status with text values a and b.
            List<JsonNode> values = parseArrayValues(arrTxt);
            Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
            res.put(lBind, RuleParser.FieldConstraint.forList(lBind, RuleParser.FieldConstraint.Kind.IN, values));
            return new RuleParser.ParsedRule(List.of(), res, false, false);
        }

        if (lBind.startsWith("request.auth") || lBind.startsWith("request.query")) {
            List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
            // Uses the same string shape that has_obaas(:n, array, 'hasAny') == true produces in
            // handleFuncVsLiteral, e.g. "fn_cmp:HAS_OBAAS|request.auth.role|<set
            // text>,hasAny|==|true".
            pre.add(new RuleParser.ContextPrecondition("fn_cmp:HAS_OBAAS|" + lBind + "|" + arrTxt + ",hasAny|==|true"));
            return new RuleParser.ParsedRule(pre, Map.of(), false, false);
        }

        // Bindings that are neither resource.data nor request values (docId included) are
        // unsupported.
        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
    }

    @Override
    public RuleParser.ParsedRule visitLitInSet(ObaasExprParser.LitInSetContext ctx) {
        if (ctx == null) return empty();

        String arrTxt = ctx.rhs.getText();
        List<JsonNode> values = parseArrayValues(arrTxt);
        // Constant membership is folded now: the literal's node is compared with each parsed
        // element by JsonNode.equals, so text '1' does not match number 1.
        JsonNode v = toJsonNode(ctx.lhs);
        boolean contains = false;
        for (JsonNode n : values) {
            if (n.equals(v)) {
                contains = true;
                break;
            }
        }
        if (contains) {
            // A literal found in the set is always true, so the clause adds nothing; otherwise it
            // can never hold and is marked unsatisfiable.
            return empty();
        }
        return new RuleParser.ParsedRule(List.of(), Map.of(), false, true);
    }

    // Literal vs literal
    @Override
    public RuleParser.ParsedRule visitLitOpLit(ObaasExprParser.LitOpLitContext ctx) {
        if (ctx == null) return empty();
        String op = normalizeOp(ctx.op().getText());
        JsonNode lhsNode = toJsonNode(ctx.lhs);
        JsonNode rhsNode = toJsonNode(ctx.rhs);
        // evalConst returns true for unsatisfiable, false for always true, and null when it cannot
        // decide, e.g. 'a' < 'b', because only numbers are ordered; undecided means unsupported.
        // Example: 2 > 3 gives cmp false, so unsat is true.
        Boolean unsat = evalConst(op, lhsNode, rhsNode);
        if (unsat == null) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        return unsat ? new RuleParser.ParsedRule(List.of(), Map.of(), false, true) : empty();
    }

    // === Helpers for supported shapes ===

    private RuleParser.ParsedRule handleFuncVsLiteral(ObaasExprParser.FuncCallContext f, String op, ObaasExprParser.LiteralContext lit) {
        // The generic fn_cmp encoding is tried first; a non-null result, even an unsupported one,
        // ends the search, and only unrecognised function names fall through to the specific
        // shapes below.
        String txt = f.getText().toLowerCase();
        RuleParser.ParsedRule fn = tryBuildFnCmpPrecondition(f, op, lit);
        if (fn != null) return fn;


        // index_obaas(...)
        if (txt.startsWith("index_obaas(")) {
            // index_obaas needs a literal on the right; without one the clause is unsupported.
            if (lit == null) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            String rhs = literalRaw(lit);
            String callText = f.getText();
            // naive parse for 2nd and 3rd args
            String start = "0", len = "0";
            try {
                // extract last two numeric args
                java.util.regex.Pattern p = java.util.regex.Pattern.compile(",\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\)$");
                java.util.regex.Matcher m = p.matcher(callText);
                if (m.find()) {
                    start = m.group(1);
                    len = m.group(2);
                }
            } catch (Exception ignore) {
            }

            String lhs = indexTargetToPath(f.indexTarget()); // resource.data[...] path
            // Ordering comparisons on an index_obaas value are unsupported; every other operator
            // maps to EQ_LITERAL unless it is "!=".
            boolean unsupported = op.equals(">") || op.equals(">=") || op.equals("<") || op.equals("<=");
            Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
            if (!unsupported && lhs.startsWith("resource.data")) {
                JsonNode v = toJsonNode(lit);
                String fieldPath = lhs;
                // A target that is exactly "resource.data" is keyed as "resource.data.data"; any
                // longer resource.data path is used unchanged.
                if ("resource.data".equals(lhs)) {
                    fieldPath = "resource.data.data";
                }
                RuleParser.FieldConstraint.Kind idxKind = op.equals("!=")
                        ? RuleParser.FieldConstraint.Kind.NEQ_LITERAL
                        : RuleParser.FieldConstraint.Kind.EQ_LITERAL;
                res.put(fieldPath, RuleParser.FieldConstraint.forSingle(fieldPath, idxKind, v));
            }
            // A target outside resource.data with == or != yields no constraint and no flag, so
            // the clause adds nothing.
            return new RuleParser.ParsedRule(List.of(), res, unsupported, false);
        }

        // get_obj(get_obj(get_obaas(…)))
        if (txt.startsWith("get_obj(")) {
            if (lit == null) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);

            // A null result, an empty base template or a null propPath all mean the chain could
            // not be resolved; an empty propPath is still accepted.
            GetObjResolvedPath p = getObjPathToResolvedPath(f.getObjPath());
            if (p == null || p.baseTemplate == null || p.baseTemplate.isEmpty() || p.propPath == null) {
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            }

            String litNorm = literalRaw(lit);
            List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
            // literalRaw keeps quotes, e.g. base "/cities/{docId:cities}", propPath "jp" and 'x'
            // give "get_obj_chain_eq:/cities/{docId:cities}|jp='x'".
            if ("==".equals(op) || "=".equals(op)) {
                // equality on a get-object chain
                pre.add(new RuleParser.ContextPrecondition("get_obj_chain_eq:" + p.baseTemplate + "|" + p.propPath + "=" + litNorm));
            } else {
                // for non-equality comparisons
                pre.add(new RuleParser.ContextPrecondition("get_obj_chain_cmp:" + p.baseTemplate + "|" + p.propPath + "|" + op + "|" + litNorm));
            }
            return new RuleParser.ParsedRule(pre, Map.of(), false, false);
        }

        // has_obaas(ph, 'array', 'hasAny|hasAll|hasOnly')
        if (txt.startsWith("has_obaas(")) {
            String callText = f.getText();
            List<String> args = parseFuncArgs(callText);
            // has_obaas needs the value, the array and the mode arguments plus a literal on the
            // right.
            if (args.size() < 3 || lit == null) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);

            String rhs = literalRaw(lit);                 // true or false
            // Boolean test is case-insensitive, so TRUE and False count as booleans.
            boolean rhsIsBool = rhs.equalsIgnoreCase("true") || rhs.equalsIgnoreCase("false");
            boolean hasAll = args.get(2).toLowerCase().contains("hasall");
            boolean hasAny = args.get(2).toLowerCase().contains("hasany");
            boolean hasOnly = args.get(2).toLowerCase().contains("hasonly");

            String arg0 = args.get(0).trim();
            // A placeholder first argument is split by binding: request values become an fn_cmp
            // precondition, resource.data arrays become ARRAY_HAS_ALL or ARRAY_HAS_ANY
            // constraints, anything else is unsupported.
            if (arg0.startsWith(":")) {
                int ph = phIndexFromString(arg0);
                String bind = bindings.get(ph);
                if (bind != null && (bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
                    String arrArg = args.get(1).trim();
                    if (!rhsIsBool) {
                        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                    }
                    // Only an array argument written as a quoted string is accepted for request
                    // values; a placeholder or bare array is unsupported.
                    if ((arrArg.startsWith("'[") && arrArg.endsWith("']")) || arrArg.startsWith("'")) {
                        // When the mode text names more than one flag, hasAll wins, then hasAny,
                        // then hasOnly.
                        String mode = hasAll ? "hasAll" : (hasAny ? "hasAny" : (hasOnly ? "hasOnly" : ""));
                        if (mode.isEmpty()) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                        List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
                        pre.add(new RuleParser.ContextPrecondition("fn_cmp:HAS_OBAAS|" + bind + "|" + arrArg + "," + mode + "|" + op + "|" + rhs));
                        return new RuleParser.ParsedRule(pre, Map.of(), false, false);
                    } else {
                        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                    }
                }
                if (bind != null && bind.startsWith("resource.data")) {
                    // For resource arrays only "== true" with hasAll or hasAny can be expressed;
                    // hasOnly, false, != or ordering is unsupported.
                    if (!"==".equals(op) || !rhsIsBool || !rhs.equalsIgnoreCase("true") || !(hasAll || hasAny)) {
                        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                    }
                    List<JsonNode> values = parseArrayValues(args.get(1));
                    RuleParser.FieldConstraint.Kind kind = hasAll
                            ? RuleParser.FieldConstraint.Kind.ARRAY_HAS_ALL
                            : RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY;
                    Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
                    res.put(bind, RuleParser.FieldConstraint.forList(bind, kind, values));
                    return new RuleParser.ParsedRule(List.of(), res, false, false);
                }
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            }
            // static array: hasAll|hasAny|hasOnly between two literal arrays -> constant fold
            if (arg0.startsWith("'[") && args.get(1).trim().startsWith("'[")) {
                // Enforce boolean RHS
                if (!rhsIsBool) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);

                boolean rhsBool = rhs.equalsIgnoreCase("true");
                List<JsonNode> aList = parseArrayValues(arg0);
                List<JsonNode> bList = parseArrayValues(args.get(1));
                Set<String> aSet = new HashSet<>();
                for (JsonNode n : aList) aSet.add(n.asText());
                Set<String> bSet = new HashSet<>();
                for (JsonNode n : bList) bSet.add(n.asText());

                boolean result;
                if (hasAll) {
                    // Example: A = ["a","b"], B = ["b"] with hasAll gives true because every
                    // element of B is in A; hasAny would also give true.
                    result = aSet.containsAll(bSet);
                } else if (hasAny) {
                    result = false;
                    for (String v : bSet) {
                        if (aSet.contains(v)) {
                            result = true;
                            break;
                        }
                    }
                } else if (hasOnly) {
                    // A has only elements from B (an empty A qualifies)
                    result = aSet.isEmpty() || aSet.stream().allMatch(bSet::contains);
                } else {
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                }

                boolean unsatHere;
                if (op.equals("==")) {
                    // Example: a result of true compared == false cannot match, so the clause is
                    // unsatisfiable; compared != false it always holds and returns the empty rule.
                    unsatHere = (result == rhsBool) ? false : true;
                } else if (op.equals("!=")) {
                    unsatHere = (result == rhsBool);
                } else {
                    unsatHere = true; // other comparators on boolean -> unsatisfiable
                }
                if (unsatHere) return new RuleParser.ParsedRule(List.of(), Map.of(), false, true);
                return empty();
            }
            return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        }

        // in_obaas(':n', [...])/'[...]'  or (:n, :m) -> normalize
        if (txt.startsWith("in_obaas(")) {
            // in_obaas is only accepted as "== true"; any other operator or right-hand literal is
            // unsupported.
            if (!"==".equals(op) || lit == null || !literalRaw(lit).equalsIgnoreCase("true")) {
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            }
            String callText = f.getText();
            List<String> args = parseFuncArgs(callText);
            if (args.size() < 2) return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            String arg0 = args.get(0).trim();
            String arg1 = args.get(1).trim();
            int ph0 = phIndexFromString(arg0);
            String b0 = bindings.get(ph0);

            // ph-ph: (:n, :m) -> exists(request.*) + ARRAY_HAS_ANY(resource.*, [request.*])
            if (arg1.startsWith(":")) {
                int ph1 = phIndexFromString(arg1);
                String b1 = bindings.getOrDefault(ph1, "");
                if (b0 == null || !(b0.startsWith("request.auth") || b0.startsWith("request.query")))
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                if (b1 == null || !b1.startsWith("resource.data"))
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);

                List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
                pre.add(new RuleParser.ContextPrecondition("exists:" + b0));
                Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
                JsonNode token = new TextNode(b0);
                res.put(b1, RuleParser.FieldConstraint.forList(b1, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, List.of(token)));
                return new RuleParser.ParsedRule(pre, res, false, false);
            }

            // ph-literal array: in_obaas(:n, ['a','b']) -> IN(field, [...])
            List<JsonNode> values = parseArrayValues(arg1);
            if (b0 == null || !b0.startsWith("resource.data"))
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
            res.put(b0, RuleParser.FieldConstraint.forList(b0, RuleParser.FieldConstraint.Kind.IN, values));
            return new RuleParser.ParsedRule(List.of(), res, false, false);
        }

        // Other functions unsupported
        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
    }

    private RuleParser.ParsedRule handleFuncVsPlaceholder(ObaasExprParser.FuncCallContext f, String op, ObaasExprParser.PlaceholderContext rhsPhCtx) {
        // Only get_obj chains are accepted on the left of a placeholder comparison; every other
        // function is unsupported.
        String txt = f.getText().toLowerCase();

        if (txt.startsWith("get_obj(")) {
            // Collect placeholders of the get_obj chain, base get_obaas placeholder first
            java.util.List<Integer> phs = new java.util.ArrayList<>();
            // Placeholders come out innermost first, so index 0 is the base get_obaas argument and
            // the rest are the property steps.
            collectGetObjPlaceholders(f.getObjPath(), phs);
            if (phs.size() >= 1) {
                int iIdx = phs.get(0);
                String iBind = bindings.getOrDefault(iIdx, "");
                // A base binding that contains "resource" anywhere, not only as a prefix, is
                // rejected.
                if (iBind.contains("resource")) {
                    return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
                }
                String tmpl = bindingToTemplate(iBind); // e.g. "/cities/{docId:cities}"
                if (tmpl.contains("{resource.")) {
                    return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
                }

                // Build propPath from additional placeholders (steps between base get_obaas and outer get_obj)
                java.util.List<String> parts = new java.util.ArrayList<>();
                for (int k = 1; k < phs.size(); k++) {
                    int idx = phs.get(k);
                    // Each step must map to a non-empty scalar token; e.g. tokens jp and key give
                    // propPath "jp.key".
                    String p = simpleScalar(rule, idx);
                    if (p == null || p.isEmpty()) {
                        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
                    }
                    parts.add(p);
                }
                String propPath = String.join(".", parts);

                // Binding of the right-hand placeholder
                int rhsPh = phIndex(rhsPhCtx);
                // The right placeholder's binding is embedded as is, "" when unbound, with no
                // prefix check, e.g.
                // "get_const_cmp:/cities/{docId:cities}|jp|==|request.auth.uid".
                String rhsBind = bindings.getOrDefault(rhsPh, "");

                java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
                pre.add(new RuleParser.ContextPrecondition("get_const_cmp:" + tmpl + "|" + propPath + "|" + op + "|" + rhsBind));
                return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
            }
            return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
        }

        // Other function-vs-placeholder patterns are not supported here
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }


    /**
     * Returns null to let the caller try other shapes; any non-null result means the function name
     * was recognised and the clause is settled here.
     */
    private RuleParser.ParsedRule tryBuildFnCmpPrecondition(ObaasExprParser.FuncCallContext f, String op, ObaasExprParser.LiteralContext lit) {
        // op fn(:ph(, args))  OP  literal  ->  "fn_cmp:FN|:ph|argsText|op|literal"
        if (f == null || lit == null) return null;
        String lower = f.getText().toLowerCase();
        String fn = null;
        if (lower.startsWith("lower(")) fn = "LOWER";
        else if (lower.startsWith("upper(")) fn = "UPPER";
        else if (lower.startsWith("replace(")) fn = "REPLACE";
        else if (lower.startsWith("trim(")) fn = "TRIM";
        else if (lower.startsWith("size_obaas(")) fn = "SIZE";
        else if (lower.startsWith("split_obaas(")) fn = "SPLIT";
        else if (lower.startsWith("regexp_like(")) fn = "REGEXP_LIKE";
        else if (lower.startsWith("to_boolean(")) fn = "TO_BOOLEAN";
        else if (lower.startsWith("abs(")) fn = "ABS";
        else if (lower.startsWith("ceil(")) fn = "CEIL";
        else if (lower.startsWith("floor(")) fn = "FLOOR";
        else if (lower.startsWith("power(")) fn = "POWER";
        else if (lower.startsWith("round(")) fn = "ROUND";
        else if (lower.startsWith("sqrt(")) fn = "SQRT";
        else return null;

        List<String> args = parseFuncArgs(f.getText());
        if (args.isEmpty()) return null;
        // first arg may be placeholder; pass-through remaining literal args
        String baseTok = args.get(0); // ":1" or 'literal'
        String baseBind;
        if (baseTok.startsWith(":")) {
            int ph = phIndexFromString(baseTok);
            baseBind = bindings.getOrDefault(ph, "");
            // resource.data bases are unsupported, as is any binding that is not request.auth or
            // request.query, including unknown numbers that default to "".
            if (baseBind.startsWith("resource.data")) {
                // Not supported -> unsupported
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            }
            if (!(baseBind.startsWith("request.auth") || baseBind.startsWith("request.query"))) {
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            }
        } else {
            // A literal base keeps its quotes, since parseFuncArgs does not strip them.
            baseBind = baseTok; // literal (string) base
        }
        String extraArgs = "";
        // Remaining arguments are rejoined with bare commas; parseFuncArgs already trimmed each,
        // e.g. round(:2, 1) > 3 with :2 = request.auth.x gives
        // "fn_cmp:ROUND|request.auth.x|1|>|3".
        if (args.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < args.size(); i++) {
                if (i > 1) sb.append(',');
                sb.append(args.get(i));
            }
            extraArgs = sb.toString();
        }
        String rhs = literalRaw(lit);
        List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
        // With no extra arguments the field is empty, e.g. lower(:1) == 'abc' gives
        // "fn_cmp:LOWER|request.auth.email||==|'abc'" when :1 = request.auth.email.
        pre.add(new RuleParser.ContextPrecondition("fn_cmp:" + fn + "|" + baseBind + "|" + extraArgs + "|" + op + "|" + rhs));
        return new RuleParser.ParsedRule(pre, Map.of(), false, false);
    }

// folding helpers

    private static Boolean evalConst(String op, com.fasterxml.jackson.databind.JsonNode a, com.fasterxml.jackson.databind.JsonNode b) {
        // Return TRUE => UNSAT; FALSE => definitely satisfied; null -> uncheckable
        try {
            // Equality uses JsonNode.equals, so node types must match; ordering applies only when
            // both are numbers, compared as doubles. Example: 3 >= 3 gives cmp true, so the result
            // is false (satisfied). Any runtime error yields null.
            switch (op) {
                case "==":
                    return !a.equals(b);
                case "!=":
                    return a.equals(b);
                case ">":
                case ">=":
                case "<":
                case "<=":
                    if (a.isNumber() && b.isNumber()) {
                        double av = a.asDouble(), bv = b.asDouble();
                        boolean cmp = switch (op) {
                            case ">" -> av > bv;
                            case ">=" -> av >= bv;
                            case "<" -> av < bv;
                            case "<=" -> av <= bv;
                            default -> false;
                        };
                        return !cmp;
                    }
                    return null;
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    // bind <op> literal

    private RuleParser.ParsedRule fromBindOpLiteral(String bind, String op, ObaasExprParser.LiteralContext litCtx) {
        List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
        Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
        boolean unsupported = false;
        // resource.data bindings become a field constraint, request values a ctx_cmp precondition,
        // docId bindings a path_docid_cmp precondition; other bindings are unsupported.
        if (bind.startsWith("resource.data")) {
            RuleParser.FieldConstraint.Kind kind =
                    switch (op) {
                        case "==" -> RuleParser.FieldConstraint.Kind.EQ_LITERAL;
                        case "!=" -> RuleParser.FieldConstraint.Kind.NEQ_LITERAL;
                        case ">" -> RuleParser.FieldConstraint.Kind.GT;
                        case ">=" -> RuleParser.FieldConstraint.Kind.GTE;
                        case "<" -> RuleParser.FieldConstraint.Kind.LT;
                        case "<=" -> RuleParser.FieldConstraint.Kind.LTE;
                        default -> null;
                    };
            // An operator outside the six known ones on a resource field yields the empty rule,
            // not an unsupported one.
            if (kind == null) return empty();
            JsonNode v = toJsonNode(litCtx);
            res.put(bind, RuleParser.FieldConstraint.forSingle(bind, kind, v));
        } else if (bind.startsWith("request.auth") || bind.startsWith("request.query")) {
            // request.* <cmp> literal -> pre-condition ctx_cmp:<bind>|op|literal
            pre.add(new RuleParser.ContextPrecondition("ctx_cmp:" + bind + "|" + op + "|" + literalRaw(litCtx)));
        } else if (bind.startsWith("docId:")) {
            // /col/docA <cmp> literal  -> compare docId to literal
            String coll = bind.substring("docId:".length());
            // e.g. binding "docId:users" compared == 'u1' gives "path_docid_cmp:users|==|'u1'".
            pre.add(new RuleParser.ContextPrecondition("path_docid_cmp:" + coll + "|" + op + "|" + literalRaw(litCtx)));
        } else {
            unsupported = true;
        }
        return new RuleParser.ParsedRule(pre, res, unsupported, false);
    }

    @Override
    public RuleParser.ParsedRule visitFuncCall(ObaasExprParser.FuncCallContext f) {
        if (f == null) return empty();
        String txt = f.getText();
        String lower = txt.toLowerCase();
        // has_obaas(ph, 'array', 'flag')
        if (lower.startsWith("has_obaas(")) {
            String callText = f.getText();
            List<String> args = parseFuncArgs(callText);
            // Fewer than three arguments gives the empty rule, so the clause is dropped rather
            // than flagged.
            if (args.size() < 3) return empty();
            int ph = phIndexFromString(args.get(0));
            String bind = bindings.get(ph);
            // Any mode text without hasall, hasOnly included, becomes ARRAY_HAS_ANY in this bare
            // form.
            boolean hasAll = args.get(2).toLowerCase().contains("hasall");
            List<JsonNode> values = parseArrayValues(args.get(1));

            // Only resource.data first arguments are representable here; request bindings in the
            // bare form are unsupported.
            if (bind != null && bind.startsWith("resource.data")) {
                RuleParser.FieldConstraint.Kind kind = hasAll
                        ? RuleParser.FieldConstraint.Kind.ARRAY_HAS_ALL
                        : RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY;
                Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
                res.put(bind, RuleParser.FieldConstraint.forList(bind, kind, values));
                return new RuleParser.ParsedRule(List.of(), res, false, false);
            } else {
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            }
        }
        // in_obaas(ph, 'array') -> sets
        if (lower.startsWith("in_obaas(")) {
            String callText = f.getText();
            List<String> args = parseFuncArgs(callText);
            if (args.size() < 2) return empty();

            String arg0 = args.get(0).trim();
            String arg1 = args.get(1).trim();
            int ph0 = phIndexFromString(arg0);
            // get may give null for an unknown number; the null checks below then route the clause
            // to unsupported.
            String b0 = bindings.get(ph0);

            // Case: in_obaas(:n, :m) -> ARRAY_HAS_ANY over the resource array bound to :m
            if (arg1.startsWith(":")) {
                int ph1 = phIndexFromString(arg1);
                String b1 = bindings.getOrDefault(ph1, "");
                if (b0 == null || !(b0.startsWith("request.auth") || b0.startsWith("request.query")))
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                if (b1 == null || !b1.startsWith("resource.data"))
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);

                // Require request value to exist; then compare it against resource.<arr>[]
                List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
                pre.add(new RuleParser.ContextPrecondition("exists:" + b0));

                Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
                // Represent as ARRAY_HAS_ANY with a single RHS binding token
                JsonNode token = new TextNode(b0); // "request.auth.uid"
                res.put(b1, RuleParser.FieldConstraint.forList(
                        b1,
                        RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY,
                        List.of(token) // keep the binding token
                ));
                return new RuleParser.ParsedRule(pre, res, false, false);
            }

            // Case: in_obaas(:n, ['a','b']) -> IN over resource.<field>
            List<JsonNode> values = parseArrayValues(arg1);

            // With a literal array, only a resource.data field on the left is accepted; its values
            // are parsed by parseArrayValues into an IN constraint.
            if (b0 != null && b0.startsWith("resource.data")) {
                Map<String, RuleParser.FieldConstraint> res = new HashMap<>();
                res.put(b0, RuleParser.FieldConstraint.forList(b0, RuleParser.FieldConstraint.Kind.IN, values));
                return new RuleParser.ParsedRule(List.of(), res, false, false);
            }

            return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        }

        // get_obaas(':n') -> context precondition get_template:/col/{docId:col}
        if (lower.startsWith("get_obaas(")) {
            String callText = f.getText();
            List<String> args = parseFuncArgs(callText);
            if (args.isEmpty()) return empty();
            int ph = phIndexFromString(args.get(0));
            // getOrDefault gives "" for an unknown number, which the next check turns into
            // unsupported.
            String bind = bindings.getOrDefault(ph, "");

            List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
            boolean unsupported = false;


            if (bind == null || bind.isEmpty()) {
                return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
            } else if ("resource".equals(bind) || bind.startsWith("resource")) {
                // get_obaas does not operate on resource
                unsupported = true;
            } else if (bind.startsWith("docId:")) {
                pre.add(new RuleParser.ContextPrecondition("get_template:" + bindingToTemplate(bind)));
            } else if (bind.contains("_docId")) {
                // e.g. "users._docId" gives coll "users" and "get_template:{docId:users}"; for a
                // dotted or slashed path only the last segment before _docId is kept.
                String coll = bind.replace("._docId", "").replace("/_docId", "");
                if (coll.contains(".")) coll = coll.substring(coll.lastIndexOf('.') + 1);
                if (coll.contains("/")) coll = coll.substring(coll.lastIndexOf('/') + 1);
                if (coll == null || coll.isEmpty()) {
                    unsupported = true;
                } else {
                    pre.add(new RuleParser.ContextPrecondition("get_template:{docId:" + coll + "}"));
                }
            } else if (bind.contains("request")) {
                // e.g. "users.request.auth.uid" gives "/users/{request.auth.uid}", and a bare
                // "request.auth.uid" gives "{request.auth.uid}".
                String tmpl = bindingToTemplate(bind);
                if (tmpl.contains("{resource.")) {
                    unsupported = true;
                } else {
                    pre.add(new RuleParser.ContextPrecondition("get_template:" + tmpl));
                }
            } else {
                // Convert A.B.C -> A/B/C and drop any leading slash
                String p = bind.replace('.', '/');
                while (p.startsWith("/")) p = p.substring(1);
                pre.add(new RuleParser.ContextPrecondition("get_template:" + p));
            }
            return new RuleParser.ParsedRule(pre, Map.of(), unsupported, false);
        }

        // exists_obaas(':n') -> existence predicate
        if (lower.startsWith("exists_obaas(")) {
            String callText = f.getText();
            List<String> args = parseFuncArgs(callText);
            if (args.isEmpty()) return empty();
            int ph = phIndexFromString(args.get(0));
            String path = bindings.getOrDefault(ph, "");
            List<RuleParser.ContextPrecondition> pre = new ArrayList<>();
            boolean unsupported = false;

            // Only the exact binding "resource" is expressible, as "exists_resource"; any longer
            // resource path is unsupported.
            if ("resource".equals(path)) {
                pre.add(new RuleParser.ContextPrecondition("exists_resource"));
            } else if (path.startsWith("resource")) {
                unsupported = true;
            } else if (path.startsWith("docId:")) {
                pre.add(new RuleParser.ContextPrecondition("exists_template:" + bindingToTemplate(path)));
            } else if (path.contains("_docId")) {
                String coll = path.replace("._docId", "").replace("/_docId", "");
                if (coll.contains(".")) coll = coll.substring(coll.lastIndexOf('.') + 1);
                if (coll.contains("/")) coll = coll.substring(coll.lastIndexOf('/') + 1);
                if (coll == null || coll.isEmpty()) {
                    unsupported = true;
                } else {
                    // Unlike get_obaas, the existence template includes the collection segment,
                    // e.g. "users._docId" gives "exists_template:/users/{docId:users}".
                    pre.add(new RuleParser.ContextPrecondition("exists_template:/" + coll + "/{docId:" + coll + "}"));
                }
            } else if (path.contains("request")) {
                String tmpl = bindingToTemplate(path);
                if (tmpl.contains("{resource.")) {
                    unsupported = true;
                } else {
                    pre.add(new RuleParser.ContextPrecondition("exists_template:" + tmpl));
                }
            } else {
                // Look at the next placeholder to see if it's a request.* binding
                String next = bindings.get(ph + 1);
                if (next != null && next.startsWith("request")) {
                    String combo = (path == null || path.isEmpty()) ? next : (path + "." + next);
                    String tmpl = bindingToTemplate(combo);   // converts "A.B" -> "A/B" and brackets request
                    if (tmpl.contains("{resource.")) {
                        unsupported = true;
                    } else {
                        pre.add(new RuleParser.ContextPrecondition("exists_template:" + tmpl));
                    }
                } else {
                    // fallback: path-only template
                    String p = (path == null) ? "" : path;
                    p = p.replace('.', '/');
                    while (p.startsWith("/")) p = p.substring(1);
                    // Path-only fallback, e.g. "a.b" gives "exists_template:a/b"; an unbound
                    // placeholder gives "exists_template:" with nothing after it.
                    pre.add(new RuleParser.ContextPrecondition("exists_template:" + p));
                }
            }
            return new RuleParser.ParsedRule(pre, Map.of(), unsupported, false);
        }
        // Any other bare function, including the fn_cmp names, is unsupported in this position.
        return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
    }

    /**
     * Neutral result: no preconditions, no constraints and neither flag, used for clauses that
     * always hold or are ignored.
     */
    private static RuleParser.ParsedRule empty() {
        return new RuleParser.ParsedRule(List.of(), Map.of(), false, false);
    }

    /**
     * TO_CHAR and plain placeholders both resolve to their binding, get_obj chains to a resource
     * path, and a quoted array has its outer quotes removed; anything else gives "".
     */
    private String indexTargetToPath(ObaasExprParser.IndexTargetContext it) {
        if (it == null) return "";
        if (it.TO_CHAR() != null && it.placeholder() != null) {
            int ph = phIndex(it.placeholder());
            return bindings.getOrDefault(ph, "");
        }
        if (it.placeholder() != null) {
            int ph = phIndex(it.placeholder());
            return bindings.getOrDefault(ph, "");
        }
        if (it.getObjPath() != null) {
            return getObjPathToResourcePath(it.getObjPath());
        }
        if (it.sqArray() != null) {
            String t = it.sqArray().getText();
            if (t != null && t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
                return t.substring(1, t.length() - 1);
            }
            return t;
        }
        return "";
    }


    private String getObjPathToResourcePath(ObaasExprParser.GetObjPathContext gp) {
        List<Integer> phs = new ArrayList<>();
        collectGetObjPlaceholders(gp, phs);
        List<String> parts = new ArrayList<>();
        // Starts at index 1 to skip the base get_obaas placeholder; unbound steps are skipped.
        // Example: steps bound to "resource.data" and "tags" give "resource.data.tags".
        for (int i = 1; i < phs.size(); i++) {
            int idx = phs.get(i);
            String b = bindings.get(idx);
            if (b != null) parts.add(b);
        }
        return normalizeResourcePath(parts.toArray(new String[0]));
    }

    // Resolve get_obj chain into GET_CONST path:
//  base docId template and a dotted prop path (relative to doc root)
    private static final class GetObjResolvedPath {
        final String baseTemplate;  // e.g. "/cities/{docId:cities}"
        final String propPath;    // e.g. "jp" or "map.key"

        GetObjResolvedPath(String baseTemplate, String propPath) {
            this.baseTemplate = baseTemplate;
            this.propPath = propPath;
        }
    }

    /**
     * Returns null for any chain it cannot express; handleFuncVsLiteral turns null into
     * unsupported.
     */
    private GetObjResolvedPath getObjPathToResolvedPath(ObaasExprParser.GetObjPathContext gp) {
        // Collect placeholders inside the chain, in left-to-right order
        List<Integer> phs = new ArrayList<>();
        collectGetObjPlaceholders(gp, phs);
        if (phs.isEmpty()) return null;

        // Base doc binding is the segment for the innermost (leftmost) get_obaas(:root)
        int baseIdx = phs.get(0);
        String baseBind = bindings.getOrDefault(baseIdx, "");
        if (baseBind == null || baseBind.isEmpty()) return null;

        // docId:..., request.* or a simple path (not resource)
        final String baseTemplate;
        if (baseBind.startsWith("resource")) {
            return null; // unsupported
        } else if (baseBind.startsWith("docId:")) {
            // e.g. "docId:cities" gives "{docId:cities}"; a request base goes through the same
            // conversion and is rejected if it names a resource value.
            baseTemplate = bindingToTemplate(baseBind); // -> /cities/{docId:cities}
        } else if (baseBind.contains("request")) {
            baseTemplate = bindingToTemplate(baseBind);
            if (baseTemplate.contains("{resource.")) return null;
        } else {
            // simple path base
            String p = baseBind.replace('.', '/');
            while (p.startsWith("/")) p = p.substring(1);
            baseTemplate = p;
        }

        // Build prop path from remaining placeholders in the chain
        List<String> parts = new ArrayList<>();
        for (int i = 1; i < phs.size(); i++) {
            int idx = phs.get(i);
            String s = simpleScalar(rule, idx);
            // A single step that is not a non-empty scalar token invalidates the whole chain.
            if (s == null || s.isEmpty()) return null;
            parts.add(s);
        }
        // With only the base placeholder propPath is "", which callers accept.
        String propPath = String.join(".", parts);
        return new GetObjResolvedPath(baseTemplate, propPath);
    }

    /**
     * Recurses before adding its own placeholder, so the innermost get_obaas comes first:
     * get_obj(get_obj(get_obaas(:1), :2), :3) collects [1, 2, 3].
     */
    private static void collectGetObjPlaceholders(ObaasExprParser.GetObjPathContext gp, List<Integer> out) {
        if (gp == null) return;
        if (gp.GET_OBAAS() != null && gp.placeholder() != null) {
            out.add(phIndex(gp.placeholder()));
        } else if (gp.GET_OBJ() != null) {
            if (gp.getObjPath() != null) collectGetObjPlaceholders(gp.getObjPath(), out);
            if (gp.placeholder() != null) out.add(phIndex(gp.placeholder()));
        }
    }

    /**
     * Bare "resource" parts are dropped and a "resource." prefix is stripped before joining; null,
     * empty or no parts give just "resource".
     */
    private static String normalizeResourcePath(String... parts) {
        // Build "resource.x.y" or just "resource" when nothing but 'resource'
        StringBuilder sb = new StringBuilder("resource");
        if (parts != null) {
            for (String p : parts) {
                if (p == null || p.isEmpty()) continue;
                String q = p;
                if ("resource".equals(q)) {
                    q = ""; // swallow duplicate prefix
                } else if (q.startsWith("resource.")) {
                    q = q.substring("resource.".length());
                }
                if (!q.isEmpty()) {
                    sb.append('.').append(q);
                }
            }
        }
        return sb.toString();
    }

    private static List<JsonNode> parseArrayValues(String sqArrayText) {
        // sqArrayText like: '["a","b"]' or '[1,2,3]'
        String jsonish = sqArrayText;
        // Outer single quotes are stripped only when the text is at least two characters and both
        // ends are quotes.
        if (jsonish != null && jsonish.length() >= 2 && jsonish.startsWith("'") && jsonish.endsWith("'")) {
            jsonish = jsonish.substring(1, jsonish.length() - 1);
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Doubled single quotes become double quotes, so [''a''] parses as ["a"]; non-array
            // JSON fails the cast and lands in the fallback.
            ArrayNode arr = (ArrayNode) mapper.readTree(jsonish.replace("''", "\"")); // support escaped quotes
            List<JsonNode> out = new ArrayList<>();
            arr.forEach(out::add);
            return out;
        } catch (Exception ex) {
            // fallback: raw comma-split (strings only)
            List<JsonNode> out = new ArrayList<>();
            // Fallback for text that is not a JSON array, e.g. ['a', 'b'] gives text nodes a and
            // b; every element, numbers included, becomes text, and null input gives one empty
            // text node.
            String inner = (jsonish == null) ? "" : jsonish.replace("[", "").replace("]", "");
            for (String part : inner.split(",")) {
                String v = part.trim();
                if (v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1);
                out.add(new TextNode(v));
            }
            return out;
        }
    }


    /**
     * Turns a dotted binding into a slash path template with {docId:<col>} and {request...}
     * placeholders; e.g. "cities._docId" gives "/cities/{docId:cities}" and "docId:cities" alone
     * gives "{docId:cities}".
     */
    private static String bindingToTemplate(String binding) {
        if (binding == null || binding.isEmpty()) return "";

        if (binding.startsWith("docId:")) {
            String rest = binding.substring("docId:".length());
            int dot = rest.indexOf('.');
            if (dot == -1) return "{" + binding + "}";
            String coll = rest.substring(0, dot);
            String tail = rest.substring(dot + 1);
            // A repeated collection name is dropped from the tail, e.g.
            // "docId:cities.cities._docId" converts "_docId" and then forces the collection,
            // giving "/{docId:cities}".
            if (tail.startsWith(coll + ".")) {
                tail = tail.substring((coll + ".").length());
            }
            // recurse once, then force docId collection correctly
            if (tail.contains("_docId")) {
                return bindingToTemplate(tail).replaceFirst("\\{docId:[^}]+\\}", "{docId:" + coll + "}");
            }
            return bindingToTemplate(tail).replaceFirst("\\{docId:[^}]+\\}", "{docId:" + coll + "}");
        }

        // generic dotted
        String[] parts = binding.split("\\.");

        // find "_docId" and the segment *two back* (collection) when possible
        String collForDocId = null;
        // The collection is the segment two before _docId, e.g. "db.cities.x._docId" takes
        // "cities"; with only one segment before it, that one is used.
        for (int i = 0; i < parts.length; i++) {
            if ("_docId".equals(parts[i])) {
                if (i - 2 >= 0 && parts[i - 2] != null && !parts[i - 2].isEmpty()) {
                    collForDocId = parts[i - 2];
                } else if (i - 1 >= 0 && parts[i - 1] != null && !parts[i - 1].isEmpty()) {
                    // fallback when shorter paths occur
                    collForDocId = parts[i - 1];
                }
                break;
            }
        }
        // if we never saw _docId but first part is a collection name, prefer it
        if ((collForDocId == null || collForDocId.isEmpty()) && parts.length > 0 && parts[0] != null && !parts[0].isEmpty()) {
            collForDocId = parts[0];
        }

        StringBuilder path = new StringBuilder();
        StringBuilder req = new StringBuilder();
        boolean inRequest = false;

        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p == null || p.isEmpty()) continue;

            // _docId is converted only before a request segment; once "request" is seen every
            // remaining segment joins the request text.
            if (!inRequest && "_docId".equals(p)) {
                if (path.length() > 0) path.append('/');
                if (collForDocId != null && !collForDocId.isEmpty()) {
                    path.append("{docId:").append(collForDocId).append('}');
                } else {
                    // last-resort: emit literal _docId
                    path.append("_docId");
                }
                // skip adding anything else for this segment
                continue;
            }

            if (!inRequest && p.equals("request")) {
                inRequest = true;
                req.append("request");
                continue;
            }

            if (inRequest) {
                if (req.length() > 0) req.append('.');
                req.append(p);
            } else {
                if (path.length() > 0) path.append('/');
                path.append(p);
            }
        }

        StringBuilder out = new StringBuilder();
        // A leading slash is added only when there are path segments; a binding made of request
        // segments alone gives just "{request...}".
        if (path.length() > 0 && path.charAt(0) != '/') out.append('/');
        out.append(path);
        if (inRequest) {
            if (out.length() > 0) out.append('/');
            out.append('{').append(req).append('}');
        }
        return out.toString();
    }


    /**
     * ":3" gives 3; a null context or non-numeric text gives -1, which normally misses in
     * bindings.
     */
    private static int phIndex(ObaasExprParser.PlaceholderContext ph) {
        if (ph == null) return -1;
        String t = ph.getText(); // ":3"
        if (t == null) return -1;
        t = t.trim();
        if (t.startsWith(":")) t = t.substring(1);
        try {
            return Integer.parseInt(t);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same parsing for raw argument text; a quoted placeholder such as "':3'" does not parse and
     * gives -1.
     */
    private static int phIndexFromString(String s) {
        // s like ":3"
        if (s == null) return -1;
        String t = s.trim();
        if (t.startsWith(":")) t = t.substring(1);
        try {
            return Integer.parseInt(t);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Splits the text between the first '(' and the last ')' on commas outside single quotes and
     * square brackets; parentheses are not tracked, so commas inside a nested call also split. It
     * always returns at least one element, "" for empty arguments.
     */
    private static List<String> parseFuncArgs(String callText) {
        // Grab inside the outermost parentheses
        int lp = callText.indexOf('(');
        int rp = callText.lastIndexOf(')');
        String inside = (lp >= 0 && rp > lp) ? callText.substring(lp + 1, rp) : "";
        // naive split by comma that respects single-quoted strings
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inSingle = false;
        int depth = 0;
        for (int i = 0; i < inside.length(); i++) {
            char ch = inside.charAt(i);
            if (ch == '\'') {
                if (inSingle) {
                    // handle escaped ''
                    if (i + 1 < inside.length() && inside.charAt(i + 1) == '\'') {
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
            } else if (ch == ',' && !inSingle && depth == 0) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                // Bracket depth counts only outside quotes, so has_obaas(:1,'["a","b"]','hasAny')
                // gives three arguments; a stray ']' at depth 0 is ignored.
                if (!inSingle && ch == '[') depth++;
                else if (!inSingle && ch == ']' && depth > 0) depth--;
                cur.append(ch);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    /**
     * Placeholder numbers are 1-based, so :2 reads field token 1; both token lists must be long
     * enough, and only a non-empty Scalar value is returned, otherwise null.
     */
    private static String simpleScalar(RuleJson r, int idx) {
        // Only support Scalar placeholders for simple access path like jp, rp and ru.
        int i = idx - 1;
        if (i < 0 || i >= r.type().size() || i >= r.field().size()) return null;
        RuleToken t = r.field().get(i);
        if (t instanceof RuleToken.Scalar s) {
            String v = s.value();
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }


    // ===== tiny helpers =====
    private static String normalizeOp(String op) {
        // A null operator is read as equality.
        if (op == null) return "==";
        return switch (op) {
            case "=" -> "==";
            case "<>" -> "!=";
            default -> op;
        };
    }

    /**
     * Mirrors ordering operators so an operand swap keeps the meaning; equality and inequality are
     * symmetric and pass through.
     */
    private static String invertOp(String op) {
        if (op == null) return op;
        return switch (op) {
            case ">" -> "<";
            case ">=" -> "<=";
            case "<" -> ">";
            case "<=" -> ">=";
            default -> op; // "=", "!=" unchanged
        };
    }

    /**
     * Keeps the literal exactly as written, quotes included, e.g. 'abc' stays 'abc'.
     */
    private static String literalRaw(ObaasExprParser.LiteralContext lit) {
        String t = lit.getText();
        return t == null ? "" : t;
    }

    /**
     * Checked in order: true or false in any case become booleans, quoted text loses its outer
     * quotes with no unescaping, then Jackson parses numbers such as 42 or 3.5; text it cannot
     * parse stays a text node.
     */
    private static com.fasterxml.jackson.databind.JsonNode toJsonNode(ObaasExprParser.LiteralContext lit) {
        String t = lit.getText();
        if (t == null) return new TextNode("");
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
            return BooleanNode.valueOf(Boolean.parseBoolean(t));
        if (t.startsWith("'") && t.endsWith("'"))
            return new TextNode(t.substring(1, t.length() - 1));
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().readTree(t);
        } catch (Exception ex) {
            return new TextNode(t);
        }
    }
}
