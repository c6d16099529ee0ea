package oracle.dbtools.baas.authz.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.RuleJson;

/** Log message helpers: {} formatting and summaries of rules, queries and auth that leave out values. */
public final class Logs {
    private static final int PREVIEW = 80;

    private Logs() {}

    /** Replace each {} in the pattern with the next argument. */
    public static String fmt(String pattern, Object... args) {
        if (pattern == null) return "";
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIdx = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
            sb.append(pattern, from, at).append(args[argIdx++]);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }

    /** Condition text (bind placeholders, no bound values) and the number of type/field tokens. */
    public static String safeRule(RuleJson r) {
        if (r == null) return "rule=null";
        String c = r.conditions();
        if (c.length() > PREVIEW) c = c.substring(0, PREVIEW - 3) + "...";
        return fmt("rule{cond='{}' types={} fields={}}", c, r.type().size(), r.field().size());
    }

    /** Path depth, the field/operator pairs of the conditions and the limit. */
    public static String safeQuery(Query q) {
        if (q == null) return "query=null";
        List<String> ops = new ArrayList<>();
        for (Condition c : q.conditions()) ops.add(c.field() + " " + c.op());
        return fmt("query{depth={} where={} limit={}}", q.path().size(), ops, q.limit());
    }

    /** The top-level keys of the auth object. */
    public static String safeAuth(JsonNode auth) {
        if (auth == null || auth.isNull() || auth.isMissingNode()) return "none";
        List<String> keys = new ArrayList<>();
        auth.fieldNames().forEachRemaining(keys::add);
        return "keys=" + keys;
    }
}
