/*
 * Publishes a rules text through the cel panel route and checks who may publish, that a text that
 * fails to parse is answered with an error and left out of the history, and what demo's history
 * and compiled rule row hold. The server is started inside the test, so no other test shares its
 * rows.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import standin.Served;

class CelConsoleJobTest {

    private static final String CEL = "/_/baas-panel/project/cel/demo?storage=1";

    @Test
    void rulesArePublishedAndListedAndABadFileIsNotStored() throws Exception {
        try (Served served = Served.start("baas-seed.sql")) {
            String rules = "match /users/{userId} { allow read: if request.auth.uid == userId; }";
            // alice may publish; without a user the answer is 401, and reader, who is known but
            // lacks the right, gets 403.
            assertEquals(200, served.send("POST", CEL, "alice", rules).statusCode());
            assertEquals(401, served.send("POST", CEL, null, rules).statusCode());
            assertEquals(403, served.send("POST", CEL, "reader", rules).statusCode());
            assertEquals(200, served.send("POST", "/_/baas-panel/project/cel/shop?storage=1", "alice", rules).statusCode());

            // The rule lacks "if", so the parse fails; the answer is 401 and its body names the
            // missing keyword.
            HttpResponse<String> bad = served.send("POST", CEL, "alice", "match /users/{userId} { allow read: request.auth != null; }");
            assertEquals(401, bad.statusCode());
            assertTrue(bad.body().contains("missing 'if'"), bad.body());
            // storage=4 is refused with 400.
            assertEquals(400, served.send("POST", "/_/baas-panel/project/cel/demo?storage=4", "alice", rules).statusCode());

            JsonArray history = Json.createReader(new StringReader(served.send("GET", CEL, "alice", null).body()))
                .readObject().getJsonArray("rules");
            // The history holds one entry because the shop post belongs to another project and the
            // rejected posts were not stored.
            assertEquals(1, history.size());
            assertEquals(rules, history.getJsonObject(0).getString("rule"));
            assertEquals(1, history.getJsonObject(0).getInt("publish"));
            // The {userId} segment is stored as _docId, and the read condition keeps auth.uid.
            try (Connection c = served.db(); ResultSet rs = c.createStatement().executeQuery(
                    "select read_baas from baas_sec_rules where project_id = 'demo' and path = '/users/_docId'")) {
                assertTrue(rs.next());
                assertTrue(rs.getString(1).contains("auth.uid"), rs.getString(1));
            }
        }
    }
}
