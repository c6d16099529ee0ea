/*
 * Exercises the authorized-origins panel route and the app-check nonce service against one server
 * started from baas-seed.sql and shared by the whole class, so both tests see the same database
 * and whatever rows the other leaves. Each request goes through served.send with a method, a path,
 * an acting user name or null, and a body or null. The tests check status codes and response
 * bodies, and for the nonce they also check the row written to the database.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Served;

class BaasCoreJobsTest {

    private static final String ORIGINS = "/_/baas-panel/project/demo/authorizedOrigins";
    /**
     * Opened once in start and closed in stop, so stored origins and states last across tests
     * unless a test clears them.
     */
    private static Served served;

    @BeforeAll
    static void start() throws Exception {
        served = Served.start("baas-seed.sql");
    }

    @AfterAll
    static void stop() throws Exception {
        served.close();
    }

    @Test
    void authorizedOriginsAreSetListedAndClearedByTheOwnerOnly() throws Exception {
        // Before any origins are set, the route answers 404 instead of an empty list.
        assertEquals(404, served.send("GET", ORIGINS, "alice", null).statusCode());
        assertEquals(200, served.send("POST", ORIGINS, "alice", "[\"https://A.example:443/x\", \"http://b.example:8080\"]").statusCode());
        HttpResponse<String> listed = served.send("GET", ORIGINS, "alice", null);
        // Origins come back lowercased, without the path and without the default https port 443,
        // while port 8080 is kept; input order is kept and each origin has its own active flag.
        assertEquals("{\"items\":[\"https://a.example\",\"http://b.example:8080\"],\"active\":[true,true]}", listed.body());

        // A non-string element, a blank string or an ftp scheme is refused with 400.
        assertEquals(400, served.send("POST", ORIGINS, "alice", "[\"https://c.example\", 3]").statusCode());
        assertEquals(400, served.send("POST", ORIGINS, "alice", "[\" \"]").statusCode());
        assertEquals(400, served.send("POST", ORIGINS, "alice", "[\"ftp://c.example\"]").statusCode());
        // bob is refused with 403 as someone other than the owner; no user and mallory both get
        // 401.
        assertEquals(403, served.send("GET", ORIGINS, "bob", null).statusCode());
        assertEquals(401, served.send("POST", ORIGINS, null, "[]").statusCode());
        assertEquals(401, served.send("GET", ORIGINS, "mallory", null).statusCode());

        // An empty list clears the origins, so the next GET is back to the 404 seen before any
        // were set.
        assertEquals(200, served.send("POST", ORIGINS, "alice", "[]").statusCode());
        assertEquals(404, served.send("GET", ORIGINS, "alice", null).statusCode());
    }

    @Test
    void appCheckNonceNeedsTheAppsKeyAndStoresItsState() throws Exception {
        String nonce = "/_/baas-services/appcheck/demo/nonce";
        assertEquals(401, served.send("POST", nonce, null, null).statusCode());
        assertEquals(401, served.send("POST", nonce + "?apiKey=other-key", null, null).statusCode());
        // The key that works for demo is refused on project other, so a key only counts for its
        // own project.
        assertEquals(401, served.send("POST", "/_/baas-services/appcheck/other/nonce?apiKey=5fb938e9457a52783965040661323bdc", null, null).statusCode());

        HttpResponse<String> issued = served.send("POST", nonce + "?apiKey=5fb938e9457a52783965040661323bdc", null, null);
        assertEquals(200, issued.statusCode());
        JsonObject body = Json.createReader(new StringReader(issued.body())).readObject();
        // The nonce doubles as the state id under which the flow row is stored, and that row is
        // read back below.
        assertEquals(body.getString("nonce"), body.getString("state"));
        assertEquals(300, body.getInt("expiresIn"));
        try (Connection c = served.db();
             PreparedStatement s = c.prepareStatement("select data from baas_social_states where session_id = ?")) {
            s.setString(1, body.getString("state"));
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("appcheck", Json.createReader(new StringReader(rs.getString(1))).readObject().getString("flow"));
            }
        }
    }

    @Test
    void baasRoutesAreNotServedWhenTheFeatureIsOff() throws Exception {
        // A second server with feature.fusabase=false answers 404 on both routes, even for the
        // owner and a valid key; closing it leaves the shared server running.
        try (Served off = Served.start("baas-seed.sql", "feature.fusabase=false")) {
            assertEquals(404, off.send("GET", ORIGINS, "alice", null).statusCode());
            assertEquals(404, off.send("POST", "/_/baas-services/appcheck/demo/nonce?apiKey=5fb938e9457a52783965040661323bdc", null, null).statusCode());
        }
    }
}
