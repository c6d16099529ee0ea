package oracle.dbtools.baas.authz;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Direction;
import oracle.dbtools.baas.authz.model.OrderBy;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.parser.RuleToken;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Convenience wrapper that accepts JSON inputs (Jackson JsonNode) for query, rules, and auth,
 * parses them into models, builds AuthContext, and delegates to an AuthorizationEngine.
 */
public final class AuthorizationEngineJson {
    private final AuthorizationEngine engine;
    private final ObjectMapper mapper;
    private final Log log;
    public AuthorizationEngineJson(DataSource dataSource, Log log) {
        // The default wiring builds its own engine and a fresh ObjectMapper.
        this(new AuthorizationEngineImpl(dataSource, Objects.requireNonNull(log, "log")), new ObjectMapper(), log);
    }

    public AuthorizationEngineJson(AuthorizationEngine engine, ObjectMapper mapper, Log log) {
        this.engine = Objects.requireNonNull(engine, "engine");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Run authorization using JSON inputs.
     *
     * @param queryJson JSON shaped like {@link Query}: { path:[..], conditions:[..], explicitOrder:[..], limit:int }
     * @param rulesJson JSON array of objects: { conditions: string, type: array, field: array }
     * @param authJson  auth payload; its "auth" member is used when present
     */
    public AuthorizationDecision authorize(JsonNode queryJson, ArrayNode rulesJson, JsonNode authJson) {
        if (queryJson == null || rulesJson == null) {
            log.warning("authorize called with null inputs");
        }

        // Build models
        Query q = toQuery(queryJson);
        List<RuleJson> rules = toRules(rulesJson);

        // Query meta node, only built when a limit is present
        ObjectNode queryNode = null;
        // The context's query node carries only the limit, e.g. limit 50 gives {"limit":50}.
        // Without a limit the node stays null.
        if (q.limit() != null) {
            queryNode = mapper.createObjectNode();
            queryNode.put("limit", q.limit());
        }

        // Use the payload's "auth" member; absent or null means no auth.
        JsonNode authSub = (authJson == null) ? null : authJson.path("auth");
        if (authSub != null && (authSub.isMissingNode() || authSub.isNull())) {
            authSub = null;
        }
        log.finer(Logs.fmt("AuthorizationEngineJson: building models auth={}", Logs.safeAuth(authSub)));

        // Request time is taken here, once per call, and shared by all rule evaluation for this
        // request.
        AuthContext ctx = new AuthContext(authSub, Instant.now(), queryNode);

        // Authorize
        AuthorizationDecision decision = engine.authorize(q, rules, ctx);
        log.fine(Logs.fmt("authorize result: status={} reason={} for {}",
                decision.status(), decision.reason().orElse(null), Logs.safeQuery(q)));
        return decision;
    }

    // --- parsing helpers ---

    private Query toQuery(JsonNode node) {
        // path
        List<String> path = new ArrayList<>();
        // A non-array path, conditions or explicitOrder is treated as empty.
        if (node.has("path") && node.get("path").isArray()) {
            for (JsonNode p : node.get("path")) path.add(p.asText());
        }
        // conditions
        List<Condition> conditions = new ArrayList<>();
        if (node.has("conditions") && node.get("conditions").isArray()) {
            for (JsonNode c : node.get("conditions")) {
                // A missing field or op becomes an empty string. A missing value stays Java null,
                // while an explicit JSON null arrives as a NullNode.
                String field = c.path("field").asText();
                String op = c.path("op").asText();
                JsonNode value = c.get("value"); // may be null
                conditions.add(new Condition(field, op, value));
            }
        }

        // explicitOrder
        List<OrderBy> orderBy = new ArrayList<>();
        if (node.has("explicitOrder") && node.get("explicitOrder").isArray()) {
            for (JsonNode ob : node.get("explicitOrder")) {
                String field = ob.path("field").asText();
                // Any direction other than "desc" (case-insensitive), including a missing one,
                // sorts ascending.
                String dirTxt = ob.path("direction").asText("asc");
                Direction dir = "desc".equalsIgnoreCase(dirTxt) ? Direction.desc : Direction.asc;
                orderBy.add(new OrderBy(field, dir));
            }
        }

        // limit
        Integer limit = null;
        // Only an int-range JSON integer is taken. "10", 10.5 or a value beyond int range leave
        // limit null.
        if (node.has("limit") && node.get("limit").isInt()) {
            limit = node.get("limit").asInt();
        }

        return new Query(path, conditions, orderBy, limit, Optional.empty());
    }

    private List<RuleJson> toRules(ArrayNode arrayNode) {
        List<RuleJson> list = new ArrayList<>();
        for (JsonNode n : arrayNode) {
            // A missing conditions member becomes an empty string.
            String conditions = n.path("conditions").asText("");

            // type/field: arrays that may contain strings or arrays (paths)
            List<RuleToken> types = toTokens(n.path("type"));
            List<RuleToken> fields = toTokens(n.path("field"));

            list.add(new RuleJson(conditions, types, fields));
        }
        return list;
    }

    // Convert a JSON array to a list of RuleToken
    private List<RuleToken> toTokens(JsonNode node) {
        List<RuleToken> tokens = new ArrayList<>();
        if (node == null || node.isNull()) return tokens;
        if (node.isArray()) {
            for (JsonNode t : node) {
                if (t.isTextual()) {
                    String txt = t.asText();
                    // For example, "[\"a\",\"b\"]" becomes Path [a, b], while "[1]" or "abc" stays
                    // a Scalar holding the raw text.
                    RuleToken parsed = tryParseStringifiedPathToken(txt);
                    tokens.add(parsed != null ? parsed : new RuleToken.Scalar(txt));
                } else if (t.isArray()) {
                    List<String> segs = new ArrayList<>();
                    Iterator<JsonNode> it = t.elements();
                    while (it.hasNext()) {
                        // Inner elements are taken with asText, so a nested object or array
                        // becomes an empty segment.
                        segs.add(it.next().asText());
                    }
                    tokens.add(new RuleToken.Path(segs));
                }
            }
        }
        return tokens;
    }

    // If a string looks like a stringified JSON array of strings ("[\"a\",\"b\"]")
    // treat it as a Path token. Reject other shapes (objects, numbers, bools, nulls,
    // nested arrays) by falling back to Scalar. Enforce a reasonable max length.
    private RuleToken tryParseStringifiedPathToken(String txt) {
        if (txt == null) return null;
        String trimmed = txt.trim();
        if (!(trimmed.startsWith("[") && trimmed.endsWith("]"))) {
            return null; // not a stringified array token
        }
        try {
            JsonNode parsed = mapper.readTree(trimmed);
            if (parsed == null || !parsed.isArray()) return null;
            ArrayNode arr = (ArrayNode) parsed;
            // Enforce maximum length to avoid heavy paths
            if (arr.size() > 64) return null;
            // All elements must be strings
            List<String> segs = new ArrayList<>();
            for (JsonNode el : arr) {
                if (!el.isTextual()) return null; // reject numbers, booleans, null, nested arrays, etc.
                segs.add(el.asText());
            }
            // "[]" parses to a Path with no segments rather than a Scalar.
            return new RuleToken.Path(segs);
        } catch (Exception ignored) {
            return null; // parsing failed -> not a valid stringified path
        }
    }

}
