package oracle.dbtools.baas.authz.parser;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Facade for rule parsing.
 * <p>
 * Expands the rule conditions into disjunctive normal form branches and delegates
 * each branch to {@link AntlrRuleParser}.
 */
public final class RuleParser {
    private RuleParser() { /* utility class */ }

    /**
     * Parse a rule into a {@link ParsedRule} using the ANTLR-backed implementation.
     * <p>
     * Returns the first parsed branch; if no branch was produced, an empty
     * {@link ParsedRule} marked unsupported is returned.
     * </p>
     *
     * @throws NullPointerException if {@code r} or {@code log} is null
     */
    public static ParsedRule parse(final RuleJson r, final Log log) {
        // Null checks run here as well as in parseAll so the error names the argument before any
        // parsing starts.
        Objects.requireNonNull(r, "r");
        Objects.requireNonNull(log, "log");
        final List<ParsedRule> all = parseAll(r, log);
        if (all.isEmpty()) {
            // Fallback result. It is marked unsupported, so OperatorPolicy.ruleOperatorsSupported
            // rejects it.
            return new ParsedRule(List.of(), Map.of(), true, false);
        }
        // Only the first OR branch is returned and later branches are dropped. Callers that need
        // every alternative must use parseAll.
        return all.get(0);
    }

    /**
     * Parse a rule into all OR branches, returning a {@link ParsedRule} per branch via ANTLR.
     * The type/field tokens are applied uniformly to every branch when available.
     */
    public static java.util.List<ParsedRule> parseAll(final RuleJson r, final Log log) {
        Objects.requireNonNull(r, "r");
        Objects.requireNonNull(log, "log");
        final String cond = r.conditions() == null ? "" : r.conditions();
        // Prefer balanced DNF expansion to
        // ensure OR splitting preserves nesting like "(... OR ...) AND (...)" and splits to DNF.
        final java.util.List<String> parts = expandOrBranches(cond);
        log.fine(Logs.fmt("RuleParser: OR expansion count={}", parts.size()));
        final List<ParsedRule> out = new ArrayList<>();

        // No branches means the conditions were null, blank or only parentheses. The original rule
        // is then parsed unchanged, so the result always holds at least one entry.
        if (parts.isEmpty()) {
            out.add(AntlrRuleParser.parse(r, log));
            return out;
        }
        
        // Type and field tokens are not split per branch. Every branch gets the same full lists,
        // index-aligned with parts.
        final List<List<RuleToken>> typeTokens = selectBranchTokens(r.type(), parts);
        final List<List<RuleToken>> fieldTokens = selectBranchTokens(r.field(), parts);
        for (int i = 0; i < parts.size(); i++) {
            // Each branch is parsed as its own rule whose conditions are just that branch's text.
            final RuleJson copy = new RuleJson(parts.get(i), typeTokens.get(i), fieldTokens.get(i));
            final ParsedRule pr = AntlrRuleParser.parse(copy, log);
            out.add(pr);
        }
        return out;
    }

    private static List<List<RuleToken>> selectBranchTokens(final List<RuleToken> originalTokens, final List<String> branches) {
        if (originalTokens == null || originalTokens.isEmpty()) {
            // One empty token list per branch keeps get(i) in range in parseAll. The list from
            // nCopies is immutable.
            return Collections.nCopies(branches.size(), List.of());
        }
        final List<List<RuleToken>> perBranch = new ArrayList<>(branches.size());
        for (int i = 0; i < branches.size(); i++) {
            perBranch.add(originalTokens);
        }
        return perBranch;
    }

    /**
     * Expand input into disjunctive normal form branches (top-level OR groups) preserving parentheses.
     * Uses a recursive DNF splitter.
     * Null or empty input returns no branches; unbalanced opening parentheses are closed first.
     */
    private static java.util.List<String> expandOrBranches(final String s) {
        if (s == null) {
            return List.of();
        }
        // Outer parentheses are removed before balancing, so "(a OR b)" reaches the splitter as "a
        // OR b".
        final String trimmed = trimParens(s.trim());
        if (trimmed.isEmpty()) {
            return List.of();
        }
        final String balanced = balanceParens(trimmed);
        return expandToDnf(balanced);
    }

    /** Recursively expand an expression into DNF branches: split OR -> AND -> flatten parens. */
    private static java.util.List<String> expandToDnf(final String expr) {
        // Each operand is balanced again on recursion. Only unmatched '(' get closers; a stray ')'
        // is kept in the text.
        final String expr2 = balanceParens(expr.trim());
        final String normalized = trimParens(expr2);
        if (normalized.isEmpty()) {
            return List.of();
        }
        // Split by top-level OR first
        final java.util.List<String> ors = splitTopLevel(normalized, "OR");
        // OR is split before AND, so AND binds tighter: "a AND b OR c" gives ["a AND b", "c"].
        if (ors.size() > 1) {
            final java.util.List<String> orRes = new ArrayList<>();
            for (String part : ors) {
                orRes.addAll(expandToDnf(part));
            }
            return orRes;
        }
        // Then split by top-level AND
        final java.util.List<String> ands = splitTopLevel(normalized, "AND");
        // AND distributes over the OR branches of its operands. "(a OR b) AND (c OR d)" gives 4
        // branches, and branch counts multiply per conjunct.
        if (ands.size() > 1) {
            // Expand each AND operand into DNF branches and cartesian-product them
            final java.util.List<List<String>> components = new ArrayList<>();
            for (String part : ands) {
                java.util.List<String> sub = expandToDnf(part);
                // If nothing was produced, fall back to the original part trimmed
                // to avoid dropping a conjunct
                if (sub.isEmpty()) {
                    // Keeps a conjunct that expands to nothing, so the product does not silently
                    // lose a term.
                    sub = List.of(trimParens(part.trim()));
                }
                // Filter any empty elements
                sub = sub.stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
                components.add(sub);
            }
            return combineAnd(components);
        }
        // Single leaf clause (parentheses removed if wrapped)
        return List.of(normalized.trim());
    }

    /** Split text at top-level (outside parentheses and quotes) on a standalone token (case-insensitive). */
    private static java.util.List<String> splitTopLevel(final String expr, final String opToken) {
        if (expr == null) {
            return List.of();
        }
        final String s = expr;
        final StringBuilder cur = new StringBuilder();
        final List<String> out = new ArrayList<>();
        int depth = 0;
        boolean inSingle = false;
        boolean sawTopLevelSplit = false;
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);
            // A doubled quote inside a literal is an escape and does not end it, so "'x''s OR y'"
            // stays one operand.
            if (ch == '\'') { // Handle single quotes, including escaped doubled quotes (i.e. '')
                if (inSingle && i + 1 < len && s.charAt(i + 1) == '\'') {
                    cur.append("''");
                    i++;
                    continue;
                }
                inSingle = !inSingle;
                cur.append(ch);
                continue;
            }
            if (!inSingle) { // Track parentheses
                if (ch == '(') {
                    depth++;
                    cur.append(ch);
                    continue;
                }
                if (ch == ')') {
                    // Clamped at zero so a stray ')' cannot push depth negative and stop every
                    // later top-level split.
                    depth = Math.max(0, depth - 1);
                    cur.append(ch);
                    continue;
                }
                // Splits only outside quotes and parentheses. Matching ignores case, so "or"
                // splits too.
                if (depth == 0 && matchesOperator(s, opToken, i)) {
                    sawTopLevelSplit = true;
                    out.add(trimParens(cur.toString().trim()));
                    cur.setLength(0);
                    // For "AND" this skips 2 more characters; the loop's i++ consumes the third.
                    i += opToken.length() - 1; // Advance loop by operator length minus 1 due to loop i++ of 1
                    continue;
                }
            }
            cur.append(ch);
        }
        final String last = trimParens(cur.toString().trim());
        if (sawTopLevelSplit) {
            if (!last.isEmpty()) {
                out.add(last);
            }
            // Drops empty operands such as the one before a leading "OR".
            out.removeIf(String::isEmpty);
            return out;
        }
        // No operator at top level gives a single element, not an empty list.
        return List.of(trimParens(expr.trim()));
    }

    /** True if {@code opToken} appears at {@code index} as a standalone (whitespace/paren) token. */
    private static boolean matchesOperator(final String input, final String opToken, final int index) {
        final int len = opToken.length();
        if (index + len > input.length()) {
            return false;
        }
        if (!input.regionMatches(true, index, opToken, 0, len)) {
            return false;
        }
        final int before = index - 1;
        final int after = index + len;
        // Boundary checks keep words like "ORDER" or "color" from matching. "a OR(b)" does match
        // because '(' is allowed on the right.
        final boolean leftOk = before < 0 || Character.isWhitespace(input.charAt(before)) || input.charAt(before) == '(';
        final boolean rightOk = after >= input.length() || Character.isWhitespace(input.charAt(after)) || input.charAt(after) == ')' || input.charAt(after) == '(';
        return leftOk && rightOk;
    }

    /**
     * Balance parentheses by appending missing closing parens for unmatched opens at end of string.
     * Ignores parentheses inside single-quoted regions.
     *
     * @param s input rule text
     * @return balanced rule text with trailing ')' appended when needed
     */
    private static String balanceParens(final String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        int depth = 0;
        boolean inSingle = false;
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (ch == '\'') {
                if (inSingle && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                    i++;
                } else {
                    inSingle = !inSingle;
                }
            } else if (!inSingle) {
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth = Math.max(0, depth - 1);
                }
            }
        }
        // Closers go at the very end: "(a AND (b" becomes "(a AND (b))".
        if (depth > 0) {
            final StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < depth; i++) {
                sb.append(')');
            }
            return sb.toString();
        }
        return s;
    }

    /** Produce cartesian product combining AND components, trimming empties. */
    private static java.util.List<String> combineAnd(final java.util.List<java.util.List<String>> components) {
        // Seeded with one empty prefix so the first component's terms become branches unchanged.
        java.util.List<String> out = java.util.List.of("");
        for (java.util.List<String> comp : components) {
            // An empty component acts as one empty term, which keeps the existing prefixes instead
            // of producing zero branches.
            java.util.List<String> compSane = comp.isEmpty() ? java.util.List.of("") : comp;
            java.util.List<String> next = new java.util.ArrayList<>();
            for (String prefix : out) {
                for (String term : compSane) {
                    String t = term.trim();
                    if (t.isEmpty()) {
                        // An empty term passes the prefix through unchanged. An empty term on an
                        // empty prefix adds nothing.
                        if (!prefix.isEmpty()) {
                            next.add(prefix);
                        }
                        continue;
                    }
                    if (prefix.isEmpty()) {
                        next.add(t);
                        continue;
                    }
                    if (prefix.isBlank()) {
                        next.add(t);
                        continue;
                    }
                    next.add(prefix + " AND " + t);
                }
            }
            out = next;
        }
        // Final trim and filter
        return out.stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** Remove matching outer parentheses groups iteratively from the expression. */
    private static String trimParens(final String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return t;
        }
        boolean changed;
        do {
            changed = false;
            // Peels nested groups repeatedly: "((a))" becomes "a". "(a) AND (b)" is left alone
            // because the first group closes before the last character.
            if (t.startsWith("(") && t.endsWith(")")) {
                // Verify the single outer paren fully wraps the string
                int depth = 0;
                boolean inSingle = false;
                boolean wraps = true;
                for (int i = 0; i < t.length(); i++) {
                    final char ch = t.charAt(i);
                    if (ch == '\'') {
                        if (inSingle && i + 1 < t.length() && t.charAt(i + 1) == '\'') {
                            i++;
                            continue;
                        }
                        inSingle = !inSingle;
                        continue;
                    }
                    if (inSingle) {
                        continue;
                    }
                    if (ch == '(') {
                        depth++;
                    } else if (ch == ')') {
                        depth--;
                        // The outer group must not close before the last character
                        if (depth < 0 || (depth == 0 && i < t.length() - 1)) {
                            wraps = false;
                            break;
                        }
                    }
                }
                // depth must return to zero, so text whose parentheses do not pair up keeps its
                // outer characters.
                if (wraps && depth == 0) {
                    t = t.substring(1, t.length() - 1).trim();
                    changed = true;
                }
            }
        } while (changed);
        return t;
    }

    // --- Container types ---
    /** Context precondition expression. */
    public record ContextPrecondition(String expr) { }


    /** Field constraint over a resource/data field. */
    public static final class FieldConstraint {

        /** Supported field comparison kinds. */
        public enum Kind { ARRAY_HAS_ALL, ARRAY_HAS_ANY, IN, EQ_BOOL_TRUE, EQ_LITERAL, NEQ_LITERAL, 
                           GT, GTE, LT, LTE }
        private final String fieldPath;
        private final Kind kind;
        private final List<JsonNode> values;

        private FieldConstraint(final String fieldPath, final Kind kind, final List<JsonNode> values) {
            this.fieldPath = fieldPath;
            this.kind = kind;
            // Stored as an immutable copy. A null element makes List.copyOf throw
            // NullPointerException, and so does a null v passed to forSingle through List.of.
            this.values = values == null ? List.of() : List.copyOf(values);
        }

        /**
         * Create a constraint for list-based kinds.
         *
         * @param fieldPath  dotted field path like {@code moderation.readerUserIds}
         * @param kind       constraint kind
         * @param jsonValues JSON nodes for list kinds (possibly empty)
         * @return constraint instance
         */
        public static FieldConstraint forList(final String fieldPath, final Kind kind,
                                              final List<JsonNode> jsonValues) {
            return new FieldConstraint(fieldPath, kind, jsonValues);
        }

        public static FieldConstraint forSingle(final String fieldPath, final Kind kind, final JsonNode v) {
            return new FieldConstraint(fieldPath, kind, List.of(v));
        }

        public String fieldPath() { return fieldPath; }
        public Kind kind() { return kind; }
        public List<JsonNode> values() { return values; }
    }

    /** Parsed representation of a rule. */
    public static final class ParsedRule {
        private final List<ContextPrecondition> preconditions; // context preconditions
        private final Map<String, FieldConstraint> resourceConstraints; // top-level field => constraint
        private final boolean unsupported;
        private final boolean unsatisfiable;

        public ParsedRule(final List<ContextPrecondition> preconditions,
                          final Map<String, FieldConstraint> resourceConstraints,
                          final boolean unsupported,
                          final boolean unsatisfiable) {
            // Immutable copies. Null arguments, null list elements, or null map keys or values
            // throw NullPointerException.
            this.preconditions = List.copyOf(preconditions);
            this.resourceConstraints = Map.copyOf(resourceConstraints);
            this.unsupported = unsupported;
            this.unsatisfiable = unsatisfiable;
        }

        public List<ContextPrecondition> preconditions() { return preconditions; }
        public Map<String, FieldConstraint> resourceConstraints() { return resourceConstraints; }

        /**
         * Indicates the rule branch cannot be represented.
         */
        public boolean unsupported() { return unsupported; }

        /**
         * Indicates the rule branch is unsatisfiable.
         */
        public boolean unsatisfiable() { return unsatisfiable; }
    }

}
