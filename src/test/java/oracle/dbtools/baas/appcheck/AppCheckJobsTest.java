package oracle.dbtools.baas.appcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Served;
import standin.TestTls;

/** The AppCheck jobs from serve, with local stand-ins of the attestation services. */
class AppCheckJobsTest {

    private static final String APP = "a000000000000000000000000000000";
    private static final String PROVIDERS = "/_/baas-panel/appcheck/checks/providers";
    private static final String PACKAGE = "com.example.checks";
    private static final byte[] CERT = "app signing certificate".getBytes(StandardCharsets.UTF_8);
    private static final KeyPair ACCOUNT_KEY = rsa();
    private static final List<HttpServer> SERVICES = new ArrayList<>();
    private static String accessToken;
    private static HttpServer oauth;
    private static Served served;

    @BeforeAll
    static void start() throws Exception {
        served = Served.start("appcheck-seed.sql");
        // form siteverify of reCAPTCHA v3, hCaptcha and Turnstile: secret and response; "pass" is the token solved
        service(TestTls.server("www.google.com"), "/recaptcha/api/siteverify", ex -> siteverify(ex, "v3-secret",
            ok -> Json.createObjectBuilder().add("success", ok).add("action", "login").add("hostname", "app.example").add("score", 0.9)));
        service(TestTls.server("hcaptcha.com"), "/siteverify", ex -> siteverify(ex, "h-secret",
            ok -> Json.createObjectBuilder().add("success", ok).add("hostname", "app.example")));
        service(TestTls.server("challenges.cloudflare.com"), "/turnstile/v0/siteverify", ex -> siteverify(ex, "t-secret",
            ok -> Json.createObjectBuilder().add("success", ok).add("hostname", "app.example")
                .add("error-codes", ok ? Json.createArrayBuilder() : Json.createArrayBuilder().add("invalid-input-response"))));
        service(TestTls.server("recaptchaenterprise.googleapis.com"), "/v1/projects/gcp-checks/assessments", ex -> {
            JsonObject event = json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJsonObject("event");
            boolean ok = "pass".equals(event.getString("token"));
            reply(ex, "key=ent-key".equals(ex.getRequestURI().getQuery()) ? 200 : 403, Json.createObjectBuilder()
                .add("tokenProperties", Json.createObjectBuilder().add("valid", ok).add("invalidReason", ok ? "" : "MALFORMED")
                    .add("action", "login"))
                .add("riskAnalysis", Json.createObjectBuilder().add("score", 0.8).add("reasons", Json.createArrayBuilder())).build());
        });
        // Google's OAuth token endpoint (the service account's token_uri) and Play Integrity's decodeIntegrityToken
        oauth = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service(oauth, "/token", AppCheckJobsTest::grant);
        service(TestTls.server("playintegrity.googleapis.com"), "/v1/" + PACKAGE + ":decodeIntegrityToken", ex -> {
            String token = json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("integrity_token");
            if (!("Bearer " + accessToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, Json.createObjectBuilder().add("error", "unauthenticated").build());
            } else if (!token.startsWith("device:")) {
                reply(ex, 400, Json.createObjectBuilder().add("error", "INVALID_ARGUMENT").build());
            } else {
                reply(ex, 200, Json.createObjectBuilder().add("tokenPayloadExternal",
                    json(new String(Base64.getUrlDecoder().decode(token.substring(7)), StandardCharsets.UTF_8))).build());
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        SERVICES.forEach(s -> s.stop(0));
        served.close();
    }

    @Test
    void providersConsoleStoresTheConfigEncryptedAndGivesItBack() throws Exception {
        HttpResponse<String> created = addProvider(1, "recaptchaV3", "web", Json.createObjectBuilder().add("secretKey", "v3-secret")
            .add("scoreThreshold", 0.5));
        assertEquals(200, created.statusCode(), created.body());
        try (Connection c = served.db(); ResultSet rs = c.createStatement().executeQuery(
                "select data from baas_key_store where project_id = 'checks' and key_type = 'web|" + APP + "1'")) {
            rs.next();
            assertFalse(new String(rs.getBytes(1), StandardCharsets.UTF_8).contains("v3-secret"));
        }
        HttpResponse<String> read = served.send("GET", PROVIDERS + "?providerId=web%7C" + APP.toUpperCase() + "1", "alice", null);
        assertEquals(200, read.statusCode(), read.body());
        assertEquals("v3-secret", json(read.body()).getJsonObject("config").getString("secretKey"));
        assertEquals(401, served.send("GET", PROVIDERS + "?providerId=web%7C" + APP + "1", null, null).statusCode());
        assertEquals(403, served.send("GET", PROVIDERS + "?providerId=web%7C" + APP + "1", "reader", null).statusCode());
        assertEquals(404, served.send("GET", PROVIDERS + "?providerId=web%7C" + APP + "9", "alice", null).statusCode());
        assertEquals(405, served.send("DELETE", PROVIDERS + "?providerId=web%7C" + APP + "1", "alice", null).statusCode());
    }

    @Test
    void providersOnAFileDatabaseOutliveTheServer(@TempDir Path dir) throws Exception {
        String db = "db.url=jdbc:h2:file:" + dir.resolve("db") + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE,DATA";
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the first serve in a process of its own, stopped before the second starts
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-D" + db, "-Dhttp.port=" + port,
            "-cp", System.getProperty("java.class.path"), "standin.Ords", "serve", "--seed", Served.class.getResource("/appcheck-seed.sql").getPath())
            .inheritIO().start();
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ords/baas" + PROVIDERS))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-secret".getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString(provider(1, "recaptchaV3", "web", Json.createObjectBuilder().add("secretKey", "v3-secret")
                .add("scoreThreshold", 0.5)))).build();
        try {
            for (int wait = 0; ; wait++) {
                try {
                    assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).statusCode());
                    break;
                } catch (ConnectException e) {
                    assertTrue(wait < 300, "serve did not start");
                    Thread.sleep(200);
                }
            }
        } finally {
            first.destroy();
            first.waitFor();
        }
        Served before = served;
        served = Served.start(null, db);
        try {
            HttpResponse<String> read = served.send("GET", PROVIDERS + "?providerId=web%7C" + APP + "1", "alice", null);
            assertEquals(200, read.statusCode(), read.body());
            assertEquals("v3-secret", json(read.body()).getJsonObject("config").getString("secretKey"));
            HttpResponse<String> attested = attest(1, "web", "pass", nonce(1));
            assertEquals(200, attested.statusCode(), attested.body());
        } finally {
            served.close();
            served = before;
        }
    }

    @Test
    void providerConfigsThatBreakTheirTypesRulesAreRefused() throws Exception {
        assertEquals(400, addProvider(6, "recaptchaV3", "web", Json.createObjectBuilder().add("secretKey", "s").add("scoreThreshold", 1.5)).statusCode());
        assertEquals(400, addProvider(6, "hcaptcha", "web", Json.createObjectBuilder().add("secretKey", "s").add("scoreThreshold", 0.5)).statusCode());
        assertEquals(400, addProvider(6, "turnstile", "web", Json.createObjectBuilder()).statusCode());
        assertEquals(400, addProvider(6, "recaptchaEnterprise", "android", Json.createObjectBuilder().add("projectId", "p")
            .add("apiKey", "k").add("scoreThreshold", 0.5)).statusCode());
        JsonObjectBuilder play = playConfig().add("minimumDeviceIntegrityLevel", "paranoid");
        assertEquals(400, addProvider(5, "play_integrity", "android", play).statusCode());
        play = playConfig().add("serviceAccountJson", Json.createObjectBuilder(serviceAccount()).remove("client_email"));
        assertEquals(400, addProvider(5, "play_integrity", "android", play).statusCode());
        assertEquals(400, served.send("POST", PROVIDERS, "alice", "{\"providerId\":\"web|" + APP + "6\",\"provider\":\"recaptchaV3\","
            + "\"platform\":\"web\",\"config\":{\"secretKey\":\"s\",\"scoreThreshold\":0.5}}").statusCode());
    }

    @Test
    void attestTurnsANonceAndASolvedTokenIntoAnAppCheckToken() throws Exception {
        addProvider(1, "recaptchaV3", "web", Json.createObjectBuilder().add("secretKey", "v3-secret").add("scoreThreshold", 0.5));
        String nonce = nonce(1);
        HttpResponse<String> attested = attest(1, "web", "pass", nonce);
        assertEquals(200, attested.statusCode(), attested.body());
        JsonObject claims = claims(json(attested.body()).getString("attestToken"));
        assertEquals("checks", claims.getString("aud"));
        assertEquals("web|" + APP + "1", claims.getString("provider"));
        assertEquals("baas-auth", claims.getString("scope"));

        assertEquals(403, attest(1, "web", "pass", nonce).statusCode());
        assertEquals(403, attest(1, "web", "bot", nonce(1)).statusCode());
        assertEquals(403, attest(1, "web", "pass", nonce(2)).statusCode());
    }

    @Test
    void attestChecksTokensWithEachWebService() throws Exception {
        addProvider(2, "recaptchaEnterprise", "web", Json.createObjectBuilder().add("projectId", "gcp-checks").add("apiKey", "ent-key")
            .add("scoreThreshold", 0.5));
        addProvider(3, "hcaptcha", "web", Json.createObjectBuilder().add("secretKey", "h-secret"));
        addProvider(4, "turnstile", "web", Json.createObjectBuilder().add("secretKey", "t-secret"));
        for (int app = 2; app <= 4; app++) {
            HttpResponse<String> attested = attest(app, "web", "pass", nonce(app));
            assertEquals(200, attested.statusCode(), attested.body());
            assertEquals("web|" + APP + app, claims(json(attested.body()).getString("attestToken")).getString("provider"));
            assertEquals(403, attest(app, "web", "bot", nonce(app)).statusCode());
        }
    }

    @Test
    void attestWithPlayIntegrityAppliesTheVerdictRules() throws Exception {
        HttpResponse<String> created = addProvider(5, "play_integrity", "android", playConfig());
        assertEquals(200, created.statusCode(), created.body());
        String nonce = nonce(5);
        HttpResponse<String> attested = attest(5, "and", device(nonce, PACKAGE, CERT, "LICENSED", "MEETS_DEVICE_INTEGRITY"), nonce);
        assertEquals(200, attested.statusCode(), attested.body());
        assertEquals("and|" + APP + "5", claims(json(attested.body()).getString("attestToken")).getString("provider"));

        assertEquals(403, attest(5, "and", "forged", nonce(5)).statusCode());
        assertEquals(403, attest(5, "and", device("another-nonce", PACKAGE, CERT, "LICENSED", "MEETS_DEVICE_INTEGRITY"), nonce(5)).statusCode());
        nonce = nonce(5);
        assertEquals(403, attest(5, "and", device(nonce, "com.example.clone", CERT, "LICENSED", "MEETS_DEVICE_INTEGRITY"), nonce).statusCode());
        nonce = nonce(5);
        assertEquals(403, attest(5, "and", device(nonce, PACKAGE, "resigned".getBytes(), "LICENSED", "MEETS_DEVICE_INTEGRITY"), nonce).statusCode());
        nonce = nonce(5);
        assertEquals(403, attest(5, "and", device(nonce, PACKAGE, CERT, "UNLICENSED", "MEETS_DEVICE_INTEGRITY"), nonce).statusCode());
        nonce = nonce(5);
        assertEquals(403, attest(5, "and", device(nonce, PACKAGE, CERT, "LICENSED", "MEETS_BASIC_INTEGRITY"), nonce).statusCode());
    }

    @Test
    void enforcedRouteNeedsTheAttestResult() throws Exception {
        addProvider(1, "recaptchaV3", "web", Json.createObjectBuilder().add("secretKey", "v3-secret").add("scoreThreshold", 0.5));
        addProvider(3, "hcaptcha", "web", Json.createObjectBuilder().add("secretKey", "h-secret"));
        HttpResponse<String> minted = served.send("POST", "/_/baas-panel/idm/checks/token", "alice", "{\"scope\":\"default\",\"auth\":{\"sub\":\"u1\"}}");
        String bearer = "Bearer " + json(minted.body()).getString("access_token");
        String appCheck = json(attest(1, "web", "pass", nonce(1)).body()).getString("attestToken");
        String snapshot = "/_/baas-services/idm/onprem/checks/authorizeSnapshot?apiKey=" + APP + "1";

        assertEquals(401, served.send("GET", snapshot, null, null, "Authorization", bearer).statusCode());
        HttpResponse<String> granted = served.send("GET", snapshot, null, null, "Authorization", bearer, "X-BAAS-AppCheck", appCheck);
        assertEquals(200, granted.statusCode(), granted.body());
        String otherApps = json(attest(3, "web", "pass", nonce(3)).body()).getString("attestToken");
        assertEquals(403, served.send("GET", snapshot, null, null, "Authorization", bearer, "X-BAAS-AppCheck", otherApps).statusCode());
        assertEquals(401, served.send("GET", snapshot, null, null, "Authorization", bearer, "X-BAAS-AppCheck", appCheck + "x").statusCode());

        try (Connection c = served.db()) {
            c.createStatement().execute("alter table baas_key_store rename to baas_key_store_away");
            try {
                assertEquals(503, served.send("GET", snapshot, null, null, "Authorization", bearer).statusCode());
            } finally {
                c.createStatement().execute("alter table baas_key_store_away rename to baas_key_store");
            }
        }
    }

    private static HttpResponse<String> addProvider(int app, String type, String platform, JsonObjectBuilder config) throws Exception {
        return served.send("POST", PROVIDERS, "alice", provider(app, type, platform, config));
    }

    private static String provider(int app, String type, String platform, JsonObjectBuilder config) {
        String key = (platform.equals("web") ? "web|" : "and|") + APP + app;
        return Json.createObjectBuilder().add("providerId", key).add("provider", type).add("platform", platform)
            .add("config", config.add("ttlSeconds", 600).add("scope", Json.createArrayBuilder().add("baas-auth")))
            .add("enforced", Json.createArrayBuilder().add("baas-auth")).build().toString();
    }

    private static String nonce(int app) throws Exception {
        HttpResponse<String> issued = served.send("POST", "/_/baas-services/appcheck/checks/nonce?apiKey=" + APP + app, null, null);
        assertEquals(200, issued.statusCode(), issued.body());
        return json(issued.body()).getString("nonce");
    }

    private static HttpResponse<String> attest(int app, String platform, String token, String nonce) throws Exception {
        JsonObject body = Json.createObjectBuilder().add("provider", platform + "|" + APP + app).add("attestationToken", token)
            .add("action", "login").add("challengeNonce", nonce).build();
        return served.send("POST", "/_/baas-services/appcheck/checks/attest?apiKey=" + APP + app, null, body.toString());
    }

    private static JsonObjectBuilder playConfig() throws Exception {
        return Json.createObjectBuilder().add("packageName", PACKAGE).add("serviceAccountJson", serviceAccount().toString())
            .add("sha256CertFingerprint", HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(CERT)))
            .add("requirePlayRecognized", true).add("requireLicensed", "true").add("minimumDeviceIntegrityLevel", "MEETS_DEVICE_INTEGRITY");
    }

    private static JsonObject serviceAccount() {
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(ACCOUNT_KEY.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        JsonObjectBuilder account = Json.createObjectBuilder().add("type", "service_account").add("project_id", "gcp-checks")
            .add("private_key_id", "k1").add("private_key", pem).add("client_email", "checks@gcp-checks.iam.gserviceaccount.com")
            .add("client_id", "1001").add("auth_uri", "https://accounts.google.com/o/oauth2/auth")
            .add("token_uri", "http://localhost:" + oauth.getAddress().getPort() + "/token")
            .add("auth_provider_x509_cert_url", "https://www.googleapis.com/oauth2/v1/certs")
            .add("client_x509_cert_url", "https://www.googleapis.com/robot/v1/metadata/x509/checks").add("universe_domain", "googleapis.com");
        return account.build();
    }

    /** An integrity token of the stand-in Play Integrity service: its verdict payload, as the device got it. */
    private static String device(String nonce, String pkg, byte[] cert, String licensing, String deviceVerdict) throws Exception {
        JsonObject payload = Json.createObjectBuilder()
            .add("requestDetails", Json.createObjectBuilder().add("requestPackageName", pkg).add("nonce", nonce))
            .add("appIntegrity", Json.createObjectBuilder().add("appRecognitionVerdict", "PLAY_RECOGNIZED").add("packageName", pkg)
                .add("certificateSha256Digest", Json.createArrayBuilder().add(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(cert)))))
            .add("deviceIntegrity", Json.createObjectBuilder().add("deviceRecognitionVerdict",
                Json.createArrayBuilder().add("MEETS_BASIC_INTEGRITY").add(deviceVerdict)))
            .add("accountDetails", Json.createObjectBuilder().add("appLicensingVerdict", licensing)).build();
        return "device:" + Base64.getUrlEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The token endpoint: a JWT bearer grant signed with the service account's key gives an access token. */
    private static void grant(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        try {
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(ACCOUNT_KEY.getPublic());
            rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            JsonObject claims = json(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
            if (form.get("grant_type").equals("urn:ietf:params:oauth:grant-type:jwt-bearer") && rs256.verify(Base64.getUrlDecoder().decode(jwt[2]))
                    && claims.getString("iss").equals(serviceAccount().getString("client_email"))
                    && claims.getString("aud").equals(serviceAccount().getString("token_uri"))
                    && claims.getString("scope").equals("https://www.googleapis.com/auth/playintegrity")) {
                accessToken = UUID.randomUUID().toString();
                reply(ex, 200, Json.createObjectBuilder().add("access_token", accessToken).add("token_type", "Bearer").build());
                return;
            }
        } catch (Exception e) {
            // not a grant of the service account
        }
        reply(ex, 400, Json.createObjectBuilder().add("error", "invalid_grant").build());
    }

    private interface Answer {
        JsonObjectBuilder of(boolean solved);
    }

    private static void siteverify(HttpExchange ex, String secret, Answer answer) throws IOException {
        Map<String, String> form = form(ex);
        reply(ex, 200, answer.of(secret.equals(form.get("secret")) && "pass".equals(form.get("response"))).build());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void service(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, handler);
        server.start();
        SERVICES.add(server);
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    private static JsonObject claims(String token) {
        return json(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
