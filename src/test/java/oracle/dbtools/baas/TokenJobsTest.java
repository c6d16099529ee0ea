package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Served;

class TokenJobsTest {

    private static final String API_KEY = "5f2b9c0e4d7a41b3a8e6c1d09f3b7a62";
    private static final String SNAPSHOT = "/_/baas-services/idm/onprem/demo/authorizeSnapshot?apiKey=" + API_KEY;
    private static Served served;

    @BeforeAll
    static void start() throws Exception {
        served = Served.start("baas-seed.sql");
    }

    @AfterAll
    static void stop() throws Exception {
        served.close();
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    private static JsonObject claims(String token) {
        return json(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    private static String consoleToken(String project, String body) throws Exception {
        HttpResponse<String> resp = served.send("POST", "/_/baas-panel/idm/" + project + "/token", "alice", body);
        assertEquals(200, resp.statusCode(), resp.body());
        return json(resp.body()).getString("access_token");
    }

    private static HttpResponse<String> snapshot(String bearer) throws Exception {
        return served.send("GET", SNAPSHOT, null, null, "Authorization", "Bearer " + bearer);
    }

    @Test
    void publishedSigningKeyVerifiesConsoleTokens() throws Exception {
        JsonObject key = json(served.send("GET", "/_/baas-services/idm/signingKey/demo/jwk", null, null).body())
            .getJsonArray("keys").getJsonObject(0);
        assertEquals("RS256", key.getString("alg"));
        String token = consoleToken("demo", "{\"scope\":\"default\",\"auth\":{\"sub\":\"u1\"}}");
        String[] parts = token.split("\\.");
        Base64.Decoder b64 = Base64.getUrlDecoder();
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
            new BigInteger(1, b64.decode(key.getString("n"))), new BigInteger(1, b64.decode(key.getString("e"))))));
        rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(rs256.verify(b64.decode(parts[2])));
        assertEquals(503, served.send("GET", "/_/baas-services/idm/signingKey/nosuch/jwk", null, null).statusCode());
    }

    @Test
    void consoleTokenCarriesTheAuthAndTheProjectsDefaultScope() throws Exception {
        JsonObject onprem = claims(consoleToken("demo", "{\"scope\":\"default\",\"auth\":{\"sub\":\"u1\",\"email\":\"u1@example.com\"}}"));
        assertEquals("u1@example.com", onprem.getString("email"));
        assertEquals("demo", onprem.getString("aud"));
        assertEquals("baas-database baas-auth baas-storage", onprem.getString("scope"));
        assertEquals(3600, onprem.getInt("exp") - onprem.getInt("iat"));
        assertEquals("baas-database baas-storage", claims(consoleToken("shop", "{\"scope\":\"default\",\"auth\":{\"sub\":\"u2\"}}")).getString("scope"));

        assertEquals(400, served.send("POST", "/_/baas-panel/idm/demo/token", "alice", "{\"scope\":\"default\"}").statusCode());
        String auth = "{\"scope\":\"default\",\"auth\":{\"sub\":\"u1\"}}";
        assertEquals(401, served.send("POST", "/_/baas-panel/idm/demo/token", null, auth).statusCode());
        assertEquals(403, served.send("POST", "/_/baas-panel/idm/demo/token", "reader", auth).statusCode());
        assertEquals(400, served.send("POST", "/_/baas-panel/idm/demo/token", "alice", "{\"scope\":\"other\",\"auth\":{}}").statusCode());
    }

    @Test
    void snapshotTokenNeedsAValidBearer() throws Exception {
        String bearer = consoleToken("demo", "{\"scope\":\"default\",\"auth\":{\"sub\":\"u1\"}}");
        HttpResponse<String> issued = snapshot(bearer);
        assertEquals(200, issued.statusCode(), issued.body());
        JsonObject snapshot = claims(json(issued.body()).getString("access_token"));
        assertEquals("baas-snapshot", snapshot.getString("scope"));
        assertEquals("u1", snapshot.getString("sub"));
        assertEquals(60, snapshot.getInt("exp") - snapshot.getInt("iat"));

        assertEquals(401, served.send("GET", SNAPSHOT, null, null).statusCode());
        assertEquals(401, snapshot(bearer.substring(0, bearer.length() - 4) + "AAAA").statusCode());
        assertEquals(401, snapshot(json(issued.body()).getString("access_token")).statusCode());
        assertEquals(401, snapshot(consoleToken("shop", "{\"scope\":\"baas-database baas-auth baas-storage\",\"auth\":{\"sub\":\"u1\"}}")).statusCode());
        String shortLived = consoleToken("demo", "{\"scope\":\"default\",\"ttl\":1,\"auth\":{\"sub\":\"u1\"}}");
        Thread.sleep(2100);
        assertEquals(401, snapshot(shortLived).statusCode());
    }
}
