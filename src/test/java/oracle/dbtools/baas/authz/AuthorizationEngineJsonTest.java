/*
 * Runs compiled security rules through the JSON authorization engine for collection queries, and
 * supplies the helpers that the branch tests import statically. documents() turns one JSON object
 * into a DataSource keyed by document path. rule() picks one compiled path and action and wraps
 * its JSON in a one-element array. authorize() parses the query and auth text, runs a fresh engine
 * and keeps only the resulting status.
 */
package oracle.dbtools.baas.authz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.Status;
import oracle.dbtools.cel.NoLog;
import oracle.dbtools.cel.RulesCompiler;

import org.junit.jupiter.api.Test;

class AuthorizationEngineJsonTest {
    /* The compiler writes get()/exists() paths as single-quoted strings. */
    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

    /* Documents by path, for get() and exists(). */
    static DataSource documents(String json) throws Exception {
        // docs is captured by the anonymous DataSource below; Jackson's get() yields null for a
        // path the object lacks, and that null is what the engine sees for an absent document.
        JsonNode docs = JSON.readTree(json);
        return new DataSource() {
            @Override public JsonNode get(String path) { return docs.get(path); }
            @Override public boolean exists(String path) { return docs.has(path); }
        };
    }

    /* The compiled rule of one path and action, as the engine takes it. */
    static ArrayNode rule(Map<String, ? extends Map<String, String>> compiled, String path, String action) throws Exception {
        // compiled maps rule path to action to rule JSON. A path or action the compiler did not
        // emit fails here, so the key must be written exactly as compiled, for example
        // /posts/_docId with list_baas.
        return JSON.createArrayNode().add(JSON.readTree(compiled.get(path).get(action)));
    }

    static Status authorize(DataSource ds, ArrayNode rules, String query, String auth) throws Exception {
        // Each call builds a new engine with a no-op log, so nothing carries over from one check
        // to the next.
        return new AuthorizationEngineJson(ds, new NoLog())
                .authorize(JSON.readTree(query), rules, JSON.readTree(auth)).status();
    }

    /* A collection query is allowed only when the compiled rules cover it: inside the rule's range,
     * outside it, or with an operator the engine does not handle. */
    @Test
    void decidesQueriesAgainstCompiledRules() throws Exception {
        ArrayNode rules = rule(RulesCompiler.compile("""
                match /posts/{postId} {
                  allow list: if resource.data.published == true && resource.data.views >= 10;
                }"""), "/posts/_docId", "list_baas");
        DataSource ds = documents("{}");
        String auth = "{\"auth\": {\"uid\": \"u1\"}}";

        // views >= 20 lies wholly inside the rule's views >= 10, and published is pinned to true,
        // so every document the query can return is allowed.
        assertEquals(Status.PASS, authorize(ds, rules, """
                {"path": ["posts"], "conditions": [{"field": "published", "op": "==", "value": true},
                                                   {"field": "views", "op": ">=", "value": 20}]}""", auth));
        // views >= 5 still admits 5 to 9, which the rule refuses, so the whole query fails.
        assertEquals(Status.FAIL, authorize(ds, rules, """
                {"path": ["posts"], "conditions": [{"field": "published", "op": "==", "value": true},
                                                   {"field": "views", "op": ">=", "value": 5}]}""", auth));
        // The not-in condition turns the result into UNSUPPORTED rather than FAIL, even though the
        // published condition alone matches the rule.
        assertEquals(Status.UNSUPPORTED, authorize(ds, rules, """
                {"path": ["posts"], "conditions": [{"field": "published", "op": "==", "value": true},
                                                   {"field": "views", "op": "not-in", "value": [1, 2]}]}""", auth));
    }
}
