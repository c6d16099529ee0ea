package oracle.dbtools.baas.authz.util;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import oracle.dbtools.baas.authz.model.AuthContext;

/** JSON helpers shared by the normalizer and the engine. */
public final class JsonUtil {
    private JsonUtil() {}

    /**
     * Replace a {@code request.auth.<path>} or {@code request.query.<path>} token with the value
     * found at that path (dotted, with {@code [i]} indexes) in the context's auth or query.
     * A missing or null value gives empty; any other token is returned as it is.
     */
    public static Optional<JsonNode> substituteAuth(JsonNode token, AuthContext ctx) {
        if (token == null || !token.isTextual()) return Optional.ofNullable(token);
        String t = token.asText();
        JsonNode base;
        String rest;
        if (t.equals("request.auth") || t.startsWith("request.auth.")) {
            base = ctx == null ? null : ctx.auth();
            rest = t.substring("request.auth".length());
        } else if (t.equals("request.query") || t.startsWith("request.query.")) {
            base = ctx == null ? null : ctx.query();
            rest = t.substring("request.query".length());
        } else {
            return Optional.of(token);
        }
        if (base == null) return Optional.empty();
        // ".a.b[0]" -> "/a/b/0"
        String pointer = rest.replace("[", ".").replace("]", "").replace('.', '/');
        JsonNode value = base.at(JsonPointer.compile(pointer));
        return (value.isMissingNode() || value.isNull()) ? Optional.empty() : Optional.of(value);
    }
}
