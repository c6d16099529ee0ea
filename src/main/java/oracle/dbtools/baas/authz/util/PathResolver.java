package oracle.dbtools.baas.authz.util;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.baas.authz.parser.RuleToken;

/**
 * Turns a rule's type/field token pair into the dotted binding the parser works on:
 * {@code request} + {@code auth.uid} gives {@code request.auth.uid}. Path tokens (the
 * segments of a get()/exists() document path) are paired segment by segment, a segment
 * without a type standing for itself: {@code ["","request"]} + {@code ["users","auth.uid"]}
 * gives {@code users.request.auth.uid}.
 */
public final class PathResolver {
    private PathResolver() {}

    public static String resolve(RuleToken type, RuleToken field) {
        List<String> types = segments(type);
        List<String> fields = segments(field);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.max(types.size(), fields.size()); i++) {
            String t = i < types.size() ? types.get(i) : "";
            String f = i < fields.size() ? fields.get(i) : "";
            String joined = t.isEmpty() ? f : (f.isEmpty() ? t : t + "." + f);
            if (!joined.isEmpty()) out.add(joined);
        }
        return String.join(".", out);
    }

    private static List<String> segments(RuleToken token) {
        if (token instanceof RuleToken.Path p && p.segments() != null) {
            List<String> segs = new ArrayList<>();
            for (String s : p.segments()) segs.add(s == null ? "" : s);
            return segs;
        }
        if (token instanceof RuleToken.Scalar s && s.value() != null) return List.of(s.value());
        return List.of();
    }
}
