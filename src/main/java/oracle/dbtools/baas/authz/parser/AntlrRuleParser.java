/*
 * Turns a rule's condition text into a RuleParser.ParsedRule that holds preconditions, field
 * constraints, an unsupported flag and an unsatisfiable flag. It first maps each 1-based :n
 * placeholder to a binding path built from the rule's parallel type and field token lists. It then
 * strips a schema prefix and unescapes quotes. Next it tries regex shapes in a fixed order:
 * placeholder pairs, numeric constants, bare placeholders, NOT forms, SIZE_OBAAS and literal
 * has_obaas. Each shape that applies returns at once. Only text that no shape handles is lexed and
 * parsed with the ANTLR grammar, and the tree goes to ObaasParseTreeVisitor with the same bindings
 * and cleaned text.
 */
package oracle.dbtools.baas.authz.parser;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.baas.authz.util.PathResolver;
import oracle.dbtools.plugin.api.logging.Log;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * ANTLR-backed parser for Oracle BaaS rule conditions.
 * <p>
 * This path:
 * <ul>
 * <li>Builds a placeholder→binding map from the rule's type/field tokens.</li>
 * <li>Tries a set of regex fast-paths for simple condition shapes.</li>
 * <li>Otherwise runs the ANTLR lexer/parser over the cleaned condition text and
 *     visits the parse tree with {@link ObaasParseTreeVisitor} to produce a
 *     {@link RuleParser.ParsedRule}.</li>
 * </ul>
 */
final class AntlrRuleParser {
    private AntlrRuleParser() {}

    /**
     * Maps the SQL-style spellings onto the internal ones, so "=" becomes "==" and "<>" becomes
     * "!=". A null operator is treated as "==", and every other operator passes through unchanged.
     */
    private static String normalizeOp(String op) {
        if (op == null) return "==";
        return switch (op) {
            case "=" -> "==";
            case "<>" -> "!="; // map to != internally
            default -> op;
        };
    }

    /**
     * Mirrors a range operator so that the resource side can be read as the left operand. For
     * example, "a > b" is the same as "b < a". Equality operators and null come back as they were
     * given.
     */
    private static String invertOp(String op) {
        if (op == null) return op;
        return switch (op) {
            case ">" -> "<";
            case ">=" -> "<=";
            case "<" -> ">";
            case "<=" -> ">=";
            default -> op;
        };
    }

    /** Parse a rule's conditions into a ParsedRule. Syntax errors are mapped to unsupported. */
    static RuleParser.ParsedRule parse(RuleJson r, Log log) {
        log.fine(Logs.fmt("AntlrRuleParser.parse entry: {}", Logs.safeRule(r)));
        
        // Build mapping of :n placeholders to bindings
        Map<Integer, String> bindings = buildBindings(r);
        // A null condition becomes the empty string, so the trims and regexes below never see
        // null. Empty text matches none of the fast paths and goes to the grammar.
        String condRaw = r.conditions() == null ? "" : r.conditions();
        String cond = preprocess(condRaw);
        
        // Fast-path for simple placeholder-to-placeholder comparisons
        String trimmed = cond.trim();
        log.finer(Logs.fmt("cond preview='{}' len={}", preview(trimmed, 80), trimmed.length()));
        // Handles the shape ":i op :j". It applies only when one side is bound under resource.data
        // and the other under request.auth; any other pair falls through to the later paths.
        // Example: with bindings 1=resource.data.owner and 2=request.auth.uid, the text ":1 = :2"
        // gives an EQ_LITERAL constraint on resource.data.owner whose right-hand token is
        // "request.auth.uid".
        java.util.regex.Matcher mPhCmp = java.util.regex.Pattern
            .compile("^\\s*:(\\d+)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*:(\\d+)\\s*$", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(trimmed);
        if (mPhCmp.find()) {
            int i = Integer.parseInt(mPhCmp.group(1));
            int j = Integer.parseInt(mPhCmp.group(3));
            String opRaw = mPhCmp.group(2);
            String opNorm = normalizeOp(opRaw);
            // The default of "" means an unbound placeholder fails both prefix tests, so its pair
            // is not taken.
            String bi = bindings.getOrDefault(i, "");
            String bj = bindings.getOrDefault(j, "");
            String resourceBind = null;
            String requestBind = null;
            if (bi.startsWith("resource.data") && bj.startsWith("request.auth")) {
                resourceBind = bi; requestBind = bj;
            } else if (bj.startsWith("resource.data") && bi.startsWith("request.auth")) {
                resourceBind = bj; requestBind = bi;
            }
            if (resourceBind != null && requestBind != null) {
                // Every accepted pair requires the request-side value to be present, whatever the
                // operator.
                java.util.List<RuleParser.ContextPrecondition> pre = java.util.List.of(
                        new RuleParser.ContextPrecondition("exists:" + requestBind)
                );
                if (opNorm.equals("==")) {
                    // The right-hand side is the request binding path, held as a text token,
                    // rather than a literal value.
                    JsonNode rhsToken = new com.fasterxml.jackson.databind.node.TextNode(requestBind);
                    java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
                    res.put(resourceBind, RuleParser.FieldConstraint.forSingle(resourceBind, RuleParser.FieldConstraint.Kind.EQ_LITERAL, rhsToken));
                    log.fine("fast-path: placeholder compare resource.data == request.auth");
                    return new RuleParser.ParsedRule(pre, res, false, false);
                }
                if (opNorm.equals(">") || opNorm.equals(">=") || opNorm.equals("<") || opNorm.equals("<=")) {
                    // Orients the comparison. For ":2 >= :1" where :1 is the resource,
                    // resourceOnLeft is false and the operator becomes "<=", so the constraint is
                    // LTE, read as resource <= auth.
                    boolean resourceOnLeft = bi.startsWith("resource.data");
                    String effOp = resourceOnLeft ? opNorm : invertOp(opNorm);
                    RuleParser.FieldConstraint.Kind k;
                    switch (effOp) {
                        case ">" -> k = RuleParser.FieldConstraint.Kind.GT;
                        case ">=" -> k = RuleParser.FieldConstraint.Kind.GTE;
                        case "<" -> k = RuleParser.FieldConstraint.Kind.LT;
                        case "<=" -> k = RuleParser.FieldConstraint.Kind.LTE;
                        default -> {
                            return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
                        }
                    }
                    JsonNode rhsTok = new com.fasterxml.jackson.databind.node.TextNode(requestBind);
                    java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
                    res.put(resourceBind, RuleParser.FieldConstraint.forSingle(resourceBind, k, rhsTok));
                    log.fine("fast-path: placeholder compare resource.data range vs request.auth");
                    return new RuleParser.ParsedRule(pre, res, false, false);
                }
                if (opNorm.equals("!=")) {
                    JsonNode rhsTok = new com.fasterxml.jackson.databind.node.TextNode(requestBind);
                    java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
                    res.put(resourceBind, RuleParser.FieldConstraint.forSingle(resourceBind, RuleParser.FieldConstraint.Kind.NEQ_LITERAL, rhsTok));
                    log.fine("fast-path: placeholder compare resource.data != request.auth (parity-only)");
                    return new RuleParser.ParsedRule(pre, res, false, false);
                }
                return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
            }
        }
        
        // get_obj(...) compared against get_obaas(...): the right-hand side is extracted but not used yet
        if (trimmed.toLowerCase().startsWith("get_obj(") && trimmed.contains("get_obaas(")) {
            int opPos = Math.max(trimmed.lastIndexOf("=="), trimmed.lastIndexOf("="));
            if (opPos > 0) {
                String rest = trimmed.substring(opPos + (trimmed.charAt(opPos) == '=' && opPos + 1 < trimmed.length() && trimmed.charAt(opPos + 1) == '=' ? 2 : 1)).trim();
            }
        }
        
        // Fast-path: constant numeric compare
        if (trimmed.matches("(?i)^\\s*[-]?[0-9]+\\s*(=|==|!=|<>)\\s*[-]?[0-9]+\\s*$")) {
            String[] parts = trimmed.split("=+|!=|<>");
            try {
                long a = Long.parseLong(parts[0].trim());
                String opStr = trimmed.replaceAll("^\\s*[-]?[0-9]+\\s*", "").replaceAll("\\s*[-]?[0-9]+\\s*$", "");
                opStr = opStr.trim();
                long b = Long.parseLong(parts[1].trim());
                boolean unsat;
                switch (opStr) {
                    // unsat is true exactly when the written comparison is false.
                    case "=", "==" -> unsat = !(a == b);
                    case "!=", "<>" -> unsat = !(a != b);
                    default -> unsat = false;
                }
                log.fine(Logs.fmt("const-fold numeric compare: unsat={}", unsat));
                // The result has no constraints. Only the unsat flag carries the folded outcome. A
                // number outside the long range makes parseLong throw, and the text then falls
                // through to the later paths.
                return new RuleParser.ParsedRule(List.of(), Map.of(), false, unsat);
            } catch (Exception ignore) {
                // fall through to the remaining paths
            }
        }
        
        // Fast-path: placeholder-only truthiness
        if (trimmed.matches("^\\s*\\(*\\s*:[0-9]+\\s*\\)*\\s*$")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(":(\\d+)").matcher(trimmed);
            if (m.find()) {
                int idx = Integer.parseInt(m.group(1));
                String bind = bindings.get(idx);
                if (bind != null && !bind.isEmpty()) {
                    // Emit context precondition only
                    List<RuleParser.ContextPrecondition> pre = List.of(new RuleParser.ContextPrecondition(
                        "fn_cmp:TO_BOOLEAN|" + bind + "||==|true"));
                    log.fine("fast-path: placeholder truthiness");
                    return new RuleParser.ParsedRule(pre, Map.of(), false, false);
                }
            }
        }

        // Fast-path: NOT (<placeholder> == <literal>) → for context paths emit ctx_cmp '!=',
        // for docId emit path_docid_cmp '!='. For other types, unsupported.
        String lowerTrim = trimmed.toLowerCase();
        // The test runs on lowercased text, so any casing of NOT enters this block. The inner text
        // is whatever follows the first three characters.
        if (lowerTrim.startsWith("not")) {
            String inner = trimmed.substring(3).trim();
            if (inner.startsWith("(")) {
                int start = 0, end = inner.length();
                // Peels one layer of outer parentheses at a time, and only while the opening '('
                // closes at the last character. "((:1 = 'a'))" becomes ":1 = 'a'", while "(:1) =
                // (:2)" is kept whole because outerParensMatch returns false.
                while (start < end && inner.charAt(start) == '(' && inner.charAt(end - 1) == ')' && outerParensMatch(inner)) {
                    // peel one layer at a time
                    inner = inner.substring(start + 1, end - 1).trim();
                    start = 0; end = inner.length();
                }
            }
            // Case A: NOT :n (truthiness)
            if (inner.matches("^:+?\\(?\\s*:[0-9]+\\s*\\)?$") || inner.matches("^:[0-9]+$")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(":(\\d+)").matcher(inner);
                if (m.find()) {
                    int idx = Integer.parseInt(m.group(1));
                    String bind = bindings.get(idx);
                    if (bind != null && !bind.isEmpty()) {
                        List<RuleParser.ContextPrecondition> pre = List.of(new RuleParser.ContextPrecondition(
                            "fn_cmp:TO_BOOLEAN|" + bind + "||==|false"));
                        log.fine("fast-path: NOT placeholder truthiness");
                        return new RuleParser.ParsedRule(pre, Map.of(), false, false);
                    }
                }
            }
            // Case B: NOT (:n = literal) or NOT (:n == literal)
            java.util.regex.Matcher meq = java.util.regex.Pattern
                .compile("^:(\\d+)\\s*(==|=)\\s*('[^']*'|[^\\s()']+)\\s*$", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(inner);
            if (meq.find()) {
                int idx = Integer.parseInt(meq.group(1));
                String rhs = meq.group(3).trim();
                String bind = bindings.get(idx);
                if (bind != null && !bind.isEmpty()) {
                    if (bind.startsWith("request.auth") || bind.startsWith("request.query")) {
                        List<RuleParser.ContextPrecondition> pre = List.of(new RuleParser.ContextPrecondition(
                            "ctx_cmp:" + bind + "|!=|" + rhs));
                        log.fine("fast-path: NOT (:ph == lit) for context");
                        return new RuleParser.ParsedRule(pre, Map.of(), false, false);
                    }
                    // A docId binding such as "docId:orders" yields
                    // "path_docid_cmp:orders|!=|<rhs>".
                    if (bind.startsWith("docId:")) {
                        String coll = bind.substring("docId:".length());
                        List<RuleParser.ContextPrecondition> pre = List.of(new RuleParser.ContextPrecondition(
                            "path_docid_cmp:" + coll + "|!=|" + rhs));
                        log.fine("fast-path: NOT (:ph == lit) for docId");
                        return new RuleParser.ParsedRule(pre, Map.of(), false, false);
                    }
                    // unsupported for non-context/docId placeholders under NOT
                    log.fine("fast-path: NOT (:ph == lit) unsupported");
                    // A bound placeholder of any other kind makes the whole rule unsupported.
                    // Unbound placeholders, and inner text of another shape, go on to the later
                    // paths.
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                }
            }
        }

        // Fast-path: SIZE_OBAAS
        java.util.regex.Matcher mSize = java.util.regex.Pattern
            .compile("(?is)^\\s*SIZE_OBAAS\\s*\\(\\s*(:\\d+|'[^']*')\\s*\\)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*('[^']*'|[^\\s()']+)\\s*$")
            .matcher(cond);
        if (mSize.find()) {
            String baseTok = mSize.group(1).trim();
            String opRaw = mSize.group(2);
            String rhs = mSize.group(3).trim();
            String opNorm = switch (opRaw) {
                case "=" -> "=="; case "<>" -> "!="; default -> opRaw;
            };
            String baseBind;
            if (baseTok.startsWith(":")) {
                int idx = Integer.parseInt(baseTok.substring(1));
                baseBind = bindings.getOrDefault(idx, "");
                // A placeholder base outside the request context makes the rule unsupported. This
                // includes an unbound placeholder, which resolves to "".
                if (!(baseBind.startsWith("request.auth") || baseBind.startsWith("request.query"))) {
                    log.fine("fast-path: SIZE_OBAAS unsupported base");
                    return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
                }
            } else {
                baseBind = baseTok;
            }
            List<RuleParser.ContextPrecondition> pre = List.of(new RuleParser.ContextPrecondition(
                "fn_cmp:SIZE|" + baseBind + "||" + opNorm + "|" + rhs));
            log.fine("fast-path: SIZE_OBAAS");
            return new RuleParser.ParsedRule(pre, Map.of(), false, false);
        }

        // Fast-path: constant has_obaas folding
        java.util.regex.Matcher mHas = java.util.regex.Pattern
            .compile("(?is)^\\s*has_obaas\\s*\\(\\s*'\\[(.*?)\\]'\\s*,\\s*'\\[(.*?)\\]'\\s*,\\s*(hasAll|hasAny|hasOnly)\\s*\\)\\s*(==|=|!=|<>)\\s*(true|false)\\s*$")
            .matcher(cond);
        if (mHas.find()) {
            String aBody = mHas.group(1);
            String bBody = mHas.group(2);
            String mode = mHas.group(3).toLowerCase();
            String opRaw = mHas.group(4);
            String rhsBoolStr = mHas.group(5);
            boolean rhsBool = Boolean.parseBoolean(rhsBoolStr.toLowerCase());
            String opNorm = switch (opRaw) { case "=" -> "=="; case "<>" -> "!="; default -> opRaw; };
            java.util.Set<String> aSet = new java.util.HashSet<>();
            java.util.Set<String> bSet = new java.util.HashSet<>();
            // Items are split on commas, then trimmed and stripped of one pair of quotes. Empty
            // items are skipped, so "[]" gives an empty set.
            for (String part : aBody.split(",")) {
                String t = part.trim();
                if (!t.isEmpty()) aSet.add(stripQuotesSimple(t));
            }
            for (String part : bBody.split(",")) {
                String t = part.trim();
                if (!t.isEmpty()) bSet.add(stripQuotesSimple(t));
            }
            boolean result;
            // hasAll means a contains every element of b. hasAny means the two sets share at least
            // one element. hasOnly means every element of a is in b, which holds trivially when a
            // is empty.
            if (mode.contains("hasall")) {
                result = aSet.containsAll(bSet);
            } else if (mode.contains("hasany")) {
                result = false;
                for (String v : bSet) { if (aSet.contains(v)) { result = true; break; } }
            } else { // hasOnly
                result = aSet.isEmpty() || aSet.stream().allMatch(bSet::contains);
            }
            // For == the rule is unsatisfiable when the folded result differs from the expected
            // boolean. For != it is unsatisfiable when they agree. Example: result true with "!=
            // true" gives unsat true.
            boolean unsat = (opNorm.equals("==") ? (result != rhsBool) : (result == rhsBool));
            log.fine(Logs.fmt("const-fold has_obaas: unsat={}", unsat));
            return new RuleParser.ParsedRule(List.of(), Map.of(), false, unsat);
        }
        
        // Grammar path
        CharStream cs = CharStreams.fromString(cond);
        ObaasExprLexer lexer = new ObaasExprLexer(cs);
        CommonTokenStream ts = new CommonTokenStream(lexer);
        ObaasExprParser parser = new ObaasExprParser(ts);
        // One counter listens on both the lexer and the parser, and the defaults are removed so
        // nothing is printed. A counter object is needed because the anonymous listener can only
        // capture effectively final locals.
        java.util.concurrent.atomic.AtomicInteger parseErrors = new java.util.concurrent.atomic.AtomicInteger(0);
        BaseErrorListener errorCounter = new BaseErrorListener() {
            @Override public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
                parseErrors.incrementAndGet();
            }
        };
        parser.removeErrorListeners();
        parser.addErrorListener(errorCounter);
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorCounter);
        ObaasExprParser.ExprContext tree = parser.expr();
        // Any lexer or parser error makes the whole rule unsupported instead of visiting a partly
        // recovered tree. The parser's own error count is checked as a second signal.
        if (parseErrors.get() > 0 || parser.getNumberOfSyntaxErrors() > 0) {
            log.fine("AntlrRuleParser: syntax errors detected; marking rule as UNSUPPORTED for listing");
            return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
        }
        log.fine("AntlrRuleParser: visiting parse tree");
        ObaasParseTreeVisitor visitor = new ObaasParseTreeVisitor(bindings, r, cond);
        return visitor.visit(tree);
    }

    /**
     * Joins scalar field values in token order, skipping empty values and _docId, and prefixes
     * "data" unless the join already starts with it. For example, fields profile and age give
     * "resource.data.profile.age". The result is null when no scalar field is left.
     */
    private static String resourcePathFromRuleScalars(RuleJson r) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        // Only positions present in both the type and field lists are considered. Here the type
        // list serves only to bound the loop.
        int n = Math.min(r.type().size(), r.field().size());
        for (int i = 0; i < n; i++) {
            RuleToken tf = r.field().get(i);
            if (tf instanceof RuleToken.Scalar s) {
                String v = s.value();
                if (v == null || v.isEmpty() || "_docId".equals(v)) continue;
                parts.add(v);
            }
        }
        if (parts.isEmpty()) return null;
        String joined = String.join(".", parts);
        if (!joined.startsWith("data")) joined = "data" + (joined.isEmpty() ? "" : ("." + joined));
        return "resource." + joined;
    }

    /**
     * Keys are 1-based, so the pair at index i answers placeholder :(i+1), and pairs beyond the
     * shorter list get no binding. A _docId field binds "docId:<collection>", where the collection
     * is the scalar type value or the last segment of a type path. Every other pair goes through
     * PathResolver and then docId normalization.
     */
    private static Map<Integer, String> buildBindings(RuleJson r) {
        java.util.HashMap<Integer, String> b = new java.util.HashMap<>();
        int n = Math.min(r.type().size(), r.field().size());
        for (int i = 0; i < n; i++) {
            RuleToken tType = r.type().get(i);
            RuleToken tField = r.field().get(i);
            if (tField instanceof RuleToken.Scalar fs && fs.value() != null && fs.value().equals("_docId")) {
                String coll = null;
                if (tType instanceof RuleToken.Scalar ts) coll = ts.value();
                else if (tType instanceof RuleToken.Path tp && tp.segments() != null && !tp.segments().isEmpty()) coll = tp.segments().get(tp.segments().size()-1);
                if (coll != null && !coll.isEmpty()) {
                    b.put(i + 1, "docId:" + coll);
                    // When no collection name is found, the _docId field falls through to the
                    // resolver like any other field.
                    continue;
                }
            }
            String path = PathResolver.resolve(tType, tField);
            path = normalizeDocIdInBinding(path);
            b.put(i + 1, path);
        }
        return b;
    }

    /**
     * Rewrites request-scoped paths that contain _docId into the "docId:" form. Example:
     * "a.b._docId.request.c" takes collection "a", strips the leading "a.", and returns
     * "docId:a.b._docId.request.c". Null, empty and already-prefixed bindings come back unchanged.
     */
    static String normalizeDocIdInBinding(String binding) {
        if (binding == null || binding.isEmpty()) return binding;
        if (!binding.contains("_docId")) return binding;
        if (binding.startsWith("docId:")) return binding;
        // Only bindings containing ".request" are normalized; others are kept as-is.
        if (!binding.contains(".request")) {
            return binding;
        }
        // Extract the collection and produce "docId:<collection>.<binding>"
        String[] parts = binding.split("\\.");
        String coll = null;
        for (int i = 0; i < parts.length; i++) {
            if ("_docId".equals(parts[i])) {
                // Collection name is taken two segments before _docId, else the one right before it
                if (i - 2 >= 0 && parts[i-2] != null && !parts[i-2].isEmpty()) coll = parts[i-2];
                else if (i - 1 >= 0 && parts[i-1] != null && !parts[i-1].isEmpty()) coll = parts[i-1];
                break;
            }
        }
        // When _docId has no usable segment before it, the first non-empty segment serves as the
        // collection.
        if (coll == null || coll.isEmpty()) {
            for (String p : parts) {
                if (p != null && !p.isEmpty()) { coll = p; break; }
            }
        }
        if (coll == null || coll.isEmpty()) return binding;
        String out = binding;
        // At the first _docId with two segments before it, strip that leading collection token to avoid duplication
        for (int i = 0; i < parts.length; i++) {
            if ("_docId".equals(parts[i]) && i - 2 >= 0) {
                String typeColl = parts[i-2];
                // Remove leading "{typeColl}." if present
                if (typeColl != null && !typeColl.isEmpty()) {
                    String lead = typeColl + ".";
                    if (out.startsWith(lead)) out = out.substring(lead.length());
                }
                break;
            }
        }
        return "docId:" + coll + "." + out;
    }

    // Normalize doubled quotes inside embedded quoted arrays ('[...]') to double quotes
    private static String normalizeQuotedArrays(String input) {
        if (input == null || input.isEmpty()) return input;
        String current = input; int i = 0;
        while (i < current.length()) {
            int start = current.indexOf("'[", i);
            if (start == -1) break;
            int end = current.indexOf("]'", start + 2);
            if (end == -1) break;
            String inner = current.substring(start + 1, end + 1);
            String normalized = inner.replace("''", "\"");
            StringBuilder sb = new StringBuilder();
            sb.append(current, 0, start + 1).append(normalized).append(current.substring(end + 1));
            current = sb.toString();
            i = start + 2;
        }
        return current;
    }

    // True when the leading '(' closes exactly at the final character
    private static boolean outerParensMatch(String s) {
        int depth = 0;
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') inQuote = !inQuote;
            else if (inQuote) continue;
            else if (c == '(') depth++;
            else if (c == ')') {
                depth--;
                if (depth == 0 && i < s.length() - 1) return false;
            }
        }
        return depth == 0;
    }

    /**
     * Trims, then removes exactly one matching pair of single or double quotes. A mismatched pair
     * such as 'x" is left as it is.
     */
    private static String stripQuotesSimple(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() >= 2 && ((t.startsWith("'") && t.endsWith("'")) || (t.startsWith("\"") && t.endsWith("\"")))) return t.substring(1, t.length() - 1);
        return t;
    }

    /**
     * Order matters here. Quadruple quotes must become a double quote before doubled quotes
     * collapse to single ones, or they would end up as "''". Array normalization must also run
     * first, so that quotes inside arrays become double quotes instead of single. The final
     * replacements unquote mode keywords, so "' hasAll '" becomes hasAll.
     */
    private static String preprocess(String s) {
        if (s == null) return "";
        String out = s;
        out = out.replaceAll("(?i)BAASSYS\\.DBMS_BAAS\\.", "");
        out = out.replace("''''", "\"");
        out = normalizeQuotedArrays(out);
        out = out.replace("''", "'");
        out = out.replaceAll("(?i)'\\s*hasAll\\s*'", "hasAll");
        out = out.replaceAll("(?i)'\\s*hasAny\\s*'", "hasAny");
        out = out.replaceAll("(?i)'\\s*hasOnly\\s*'", "hasOnly");
        return out;
    }

    /**
     * The cut keeps the result within max characters including the ellipsis. With max 80, a longer
     * string becomes 77 characters followed by "...".
     */
    private static String preview(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, Math.max(0, max - 3)) + "...";
    }
}
