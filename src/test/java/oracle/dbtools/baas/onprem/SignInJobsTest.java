/*
 * Drives the server's on-prem sign-in endpoints for project "demo" end to end: the authorize
 * redirect, the OpenID and SAML callbacks in popup and redirect form, redirectResult with its PKCE
 * verifier, getcredential sign-in, linking and unlinking, and Google, GitHub and Facebook at their
 * own hosts. start() boots the served app and a local OpenID provider, then writes encrypted
 * credentials for six methods that all point at that provider's issuer. The tests share these
 * static fields. Before driving a callback, a test puts a code-to-email entry in a handler's codes
 * map, and the handler removes the code when it is exchanged, so each code works once. Helpers
 * pull the state, RelayState or posted JSON out of server replies, and others read back what the
 * server wrote to its tables.
 */
package oracle.dbtools.baas.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import standin.Ords;
import standin.Served;
import standin.TestTls;

/** On-prem sign-in from serve, against an OpenID provider stand-in and a SAML response signed by a test key. */
class SignInJobsTest {

    /**
     * Sent as apiKey on every request that needs one; an unknown value is answered with 401 before
     * any method checks.
     */
    static final String API_KEY = "5fb938e9457a52783965040661323bdc";
    /**
     * The app origin: context_uri is built under it, and posted() requires the postMessage target
     * origin to equal it exactly, so a context_uri at another origin is refused with 403.
     */
    static final String APP = "https://app.example";
    /**
     * Path prefix of every identity endpoint for project "demo"; the callback URL the server hands
     * the provider is served.base plus this plus "callback".
     */
    static final String IDM = "/_/baas-services/idm/onprem/demo/";
    static Served served;
    /**
     * The provider handler behind the issuer; tests register codes in its map before calling the
     * callback, and getCredential tests mint ID tokens with its keys.
     */
    static Provider oidc;
    /**
     * Encrypts credentials for store(); built from the same crypto.key setting the served app
     * reads, so the rows it writes use that key.
     */
    static CryptoAgent crypto;
    static String issuer;

    @BeforeAll
    static void start() throws Exception {
        // Starts the app with the signin-seed.sql script; served.db() then reaches the same
        // database the server uses.
        served = Served.start("signin-seed.sql");
        oidc = new Provider();
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the system default;
        // the host name has to resolve or create throws.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("oidc.signin.test"), 0), 0);
        server.createContext("/", oidc);
        server.start();
        // The server and issuer are set on the handler only after start, because the port is not
        // known earlier; discovery replies and ID tokens read the issuer.
        oidc.server = server;
        issuer = "http://oidc.signin.test:" + server.getAddress().getPort();
        oidc.issuer = issuer;
        crypto = new CryptoAgent(new SecureEntropy(), ConfigurationMap.builder().add("crypto.key", Ords.settings(null).getProperty("crypto.key")).build());
        // Each method gets client id "<method>-client" and secret "<method>-secret", the pattern
        // the Provider and Social handlers check, e.g. oidc_two sends oidc_two-client and
        // oidc_two-secret.
        for (String method : List.of("oidc_test", "oidc_two", "oidc_off", "google", "facebook", "github")) {
            store(new OnPremSecretStoreAdapter(crypto), method, Json.createObjectBuilder().add("ci", method + "-client")
                .add("cs", method + "-secret").add("issuerURL", issuer).build());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Delay 0 closes open exchanges at once so the port is released before the served app
        // closes.
        oidc.server.stop(0);
        served.close();
    }

    /** Keeps an IdP credential in the project's key store as the server's adapter encrypts it. */
    static void store(BAASSecretStoreAdapter adapter, String keyType, JsonObject credential) throws Exception {
        // MERGE keyed on (project_id, key_type) replaces an existing row, so store() can be called
        // again for the same method; the project is always 'demo'.
        try (Connection db = served.db();
             PreparedStatement s = db.prepareStatement("MERGE INTO baas_key_store (project_id, key_type, data) KEY (project_id, key_type) VALUES ('demo', ?, ?)")) {
            s.setString(1, keyType);
            // The adapter takes the credential's UTF-8 bytes and returns a string, whose UTF-8
            // bytes are what the data column holds.
            s.setBytes(2, adapter.convertToKeyStore(credential.toString().getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            s.executeUpdate();
        }
    }

    static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /**
     * Reads the payload segment of a JWT without checking its signature; Java's URL decoder
     * accepts the missing padding, so "h.p.s" yields the JSON encoded in p.
     */
    static JsonObject claims(String jwt) {
        return json(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static HttpResponse<String> socialIdp(String method, String more) throws Exception {
        // link=0 is added unless the extra part already names link, so "&link=1" goes through
        // unchanged and "&code_challenge=abc" becomes "&link=0&code_challenge=abc".
        return served.send("GET", IDM + "socialidp?method=" + method + "&device=web&apiKey=" + API_KEY
            + "&context_uri=" + enc(APP + "/after") + (more.contains("&link=") ? more : "&link=0" + more), null, null);
    }

    /** The state of a sign-in started with the provider's authorize redirect. */
    static String state(String method, String more) throws Exception {
        HttpResponse<String> redirect = socialIdp(method, more);
        assertEquals(302, redirect.statusCode(), redirect.body());
        // Takes the first state parameter after ? or & up to the next &, still URL-encoded as the
        // server wrote it, which is the form the callback and redirectResult calls send back.
        Matcher state = Pattern.compile("[?&]state=([^&]+)").matcher(redirect.headers().firstValue("Location").orElseThrow());
        assertTrue(state.find());
        return state.group(1);
    }

    /** The JSON a popup sign-in posts back to the page, checked to go to the app's origin only. */
    static JsonObject posted(HttpResponse<String> popup) {
        assertEquals(200, popup.statusCode(), popup.body());
        // The popup page carries postMessage('<json>', '<origin>'); group 1 is the JSON result and
        // group 2 the target origin.
        Matcher m = Pattern.compile("postMessage\\('(.*)', '(.*)'\\)").matcher(popup.body());
        assertTrue(m.find(), popup.body());
        assertEquals(APP, m.group(2));
        return json(m.group(1));
    }

    static String codeChallenge(String verifier) throws Exception {
        // PKCE S256: base64url without padding of the SHA-256 of the ASCII verifier, so any
        // verifier gives 43 characters from the 32-byte digest.
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A value the server wrote (the first column of the query's row for the key), or null. */
    static String written(String query, String key) throws Exception {
        // The query must have exactly one parameter; only the first row's first column is
        // returned, and no row gives null.
        try (Connection db = served.db(); PreparedStatement s = db.prepareStatement(query)) {
            s.setString(1, key);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void socialIdpRedirectsToTheProvidersAuthorizeUrlAndRefusesOtherMethods() throws Exception {
        // A code challenge here is only stored, not checked, so any value such as "abc" works.
        HttpResponse<String> redirect = socialIdp("oidc_test", "&code_challenge=abc&code_challenge_method=S256");
        String location = redirect.headers().firstValue("Location").orElseThrow();
        String callback = served.base + IDM + "callback";
        // The Location must begin with the issuer's authorize path, and its first four parameters
        // must appear in this order: response_type, client_id, redirect_uri, and the encoded
        // callback.
        assertTrue(location.startsWith(issuer + "/authorize?response_type=code&client_id=oidc_test-client&redirect_uri=" + enc(callback)), location);
        // Here state must be followed directly by nonce, which pins the parameter order tighter
        // than state() does.
        Matcher state = Pattern.compile("&state=([^&]+)&nonce=").matcher(location);
        assertTrue(state.find(), location);
        // The server keeps the sign-in session in baas_social_states under the state value, as
        // JSON holding the challenge and the callback URI.
        JsonObject session = json(written("SELECT data FROM baas_social_states WHERE session_id = ?", state.group(1)));
        assertEquals("abc", session.getString("code_challenge"));
        assertEquals(callback, session.getString("redirecturi"));

        // Google is sent to its fixed authorize URL with an openid email profile scope, not to the
        // issuerURL stored with its credential.
        assertTrue(socialIdp("google", "").headers().firstValue("Location").orElseThrow()
            .startsWith("https://accounts.google.com/o/oauth2/auth?scope=openid%20email%20profile&response_type=code&client_id=google-client"));
        assertEquals(403, socialIdp("oidc_off", "").statusCode());
        assertEquals(403, socialIdp("oidc_nosuch", "").statusCode());
        // A context_uri at an origin other than the registered one is refused with 403.
        assertEquals(403, served.send("GET", IDM + "socialidp?method=oidc_test&link=0&apiKey=" + API_KEY
            + "&context_uri=" + enc("https://evil.example"), null, null).statusCode());
        assertEquals(401, served.send("GET", IDM + "socialidp?method=oidc_test&link=0&apiKey=nosuch", null, null).statusCode());
    }

    @Test
    void callbackSignsInThroughThePopupOrReturnsToTheContextUri() throws Exception {
        // No code challenge, so the callback answers with a popup page posting the result rather
        // than a redirect.
        String state = state("oidc_test", "");
        oidc.codes.put("code-ann", "ann@example.com");
        JsonObject result = posted(served.send("GET", IDM + "callback?code=code-ann&state=" + state, null, null));
        JsonObject claims = claims(result.getString("access_token"));
        assertEquals("ann@example.com", claims.getString("sub"));
        assertEquals("oidc_test", claims.getString("idp_name"));
        assertEquals("Ann Example", claims.getString("user_displayname"));
        assertEquals("demo", claims.getString("aud"));
        // A successful sign-in writes a user row whose user_id is the token's user_id claim and
        // whose email is the provider's.
        assertEquals("ann@example.com", written("SELECT email FROM baas_users WHERE project_id = 'demo' AND user_id = ?", claims.getString("user_id")));

        // With a code challenge the callback redirects back to context_uri instead of posting.
        String redirected = state("oidc_test", "&code_challenge=" + codeChallenge("v") + "&code_challenge_method=S256");
        // code-x is never given to the provider, yet the callback still answers 302 and keeps the
        // code as auth_param in the state row.
        HttpResponse<String> back = served.send("GET", IDM + "callback?code=code-x&state=" + redirected, null, null);
        assertEquals(302, back.statusCode());
        assertEquals(APP + "/after?code=" + redirected, back.headers().firstValue("Location").orElseThrow());
        assertEquals("code-x", json(written("SELECT data FROM baas_social_states WHERE session_id = ? AND data LIKE '%auth_param%'",
            redirected)).getString("auth_param"));

        // With link=1 the popup posts the provider's own ID token, carrying email and iss.
        String linking = state("oidc_test", "&link=1");
        oidc.codes.put("code-link", "ann@example.com");
        JsonObject idToken = claims(posted(served.send("GET", IDM + "callback?code=code-link&state=" + linking, null, null)).getString("id_token"));
        assertEquals("ann@example.com", idToken.getString("email"));
        assertEquals(issuer, idToken.getString("iss"));

        // An unknown code makes the provider's token endpoint answer 400, which the server reports
        // as 502.
        assertEquals(502, served.send("GET", IDM + "callback?code=code-unknown&state=" + state("oidc_test", ""), null, null).statusCode());
        // The first state was used by the successful popup sign-in above, so presenting it again
        // is refused with 403.
        assertEquals(403, served.send("GET", IDM + "callback?code=code-ann&state=" + state, null, null).statusCode());
    }

    /** The redirect flow up to its code: the state a redirectResult call names. */
    static String redirected(String code, String email, String verifier) throws Exception {
        // Registers the code with the provider only after state() returns, which is still before
        // the callback runs.
        String state = state("oidc_test", "&code_challenge=" + codeChallenge(verifier) + "&code_challenge_method=S256");
        oidc.codes.put(code, email);
        assertEquals(302, served.send("GET", IDM + "callback?code=" + code + "&state=" + state, null, null).statusCode());
        return state;
    }

    static HttpResponse<String> redirectResult(String code, String verifier) throws Exception {
        return served.send("POST", IDM + "redirectResult?apiKey=" + API_KEY,
            null, Json.createObjectBuilder().add("code", code).add("code_verifier", verifier).build().toString());
    }

    @Test
    void redirectResultGivesTheTokenForTheRightVerifierOnce() throws Exception {
        // A wrong verifier is refused with 403, and afterwards even the right verifier gets 404,
        // so one failed attempt uses up the state.
        String refused = redirected("code-cy", "cy@example.com", "verifier-one");
        assertEquals(403, redirectResult(refused, "verifier-two").statusCode());
        assertEquals(404, redirectResult(refused, "verifier-one").statusCode());

        String state = redirected("code-dee", "dee@example.com", "verifier-three");
        HttpResponse<String> result = redirectResult(state, "verifier-three");
        assertEquals(200, result.statusCode(), result.body());
        assertEquals("dee@example.com", claims(json(result.body()).getString("access_token")).getString("sub"));
        // A body with no code_verifier gets 400.
        assertEquals(400, served.send("POST", IDM + "redirectResult?apiKey=" + API_KEY, null, "{\"code\":\"x\"}").statusCode());
    }

    static HttpResponse<String> getCredential(String method, int link, String token, String bearer) throws Exception {
        String path = IDM + "getcredential?method=" + method + "&link=" + link + "&apiKey=" + API_KEY;
        String body = Json.createObjectBuilder().add("token", token).build().toString();
        // Without a bearer the call is a plain sign-in; with one, the Authorization header names
        // the signed-in user to link to.
        return bearer == null ? served.send("POST", path, null, body) : served.send("POST", path, null, body, "Authorization", "Bearer " + bearer);
    }

    @Test
    void getCredentialExchangesAProviderTokenAndLinksAndUnlinksProviders() throws Exception {
        // The ID token is signed with the provider's published key and its aud is oidc_test's
        // client id; the token the server returns has the email as sub, not the ID token's "id-"
        // subject.
        HttpResponse<String> signedIn = getCredential("oidc_test", 0, oidc.idToken("oidc_test-client", "eve@example.com"), null);
        assertEquals(200, signedIn.statusCode(), signedIn.body());
        String bearer = json(signedIn.body()).getString("access_token");
        assertEquals("eve@example.com", claims(bearer).getString("sub"));
        // A validly signed token whose aud is another method's client id is refused.
        assertEquals(403, getCredential("oidc_test", 0, oidc.idToken("oidc_two-client", "eve@example.com"), null).statusCode());
        // forged() uses a fresh key pair with the same kid, so only the signature check can reject
        // it.
        assertEquals(403, getCredential("oidc_test", 0, oidc.forged("oidc_test-client", "eve@example.com"), null).statusCode());

        String second = oidc.idToken("oidc_two-client", "eve@example.com");
        // oidc_two cannot sign in eve while her account knows only oidc_test; this gives 409 until
        // the link below.
        assertEquals(409, getCredential("oidc_two", 0, second, null).statusCode());
        // Linking a token whose email differs from the bearer's user is refused with 403.
        assertEquals(403, getCredential("oidc_two", 1, oidc.idToken("oidc_two-client", "other@example.com"), bearer).statusCode());
        // Linking needs a bearer; without one the answer is 400.
        assertEquals(400, getCredential("oidc_two", 1, second, null).statusCode());
        HttpResponse<String> linked = getCredential("oidc_two", 1, second, bearer);
        assertEquals("{\"success\":1}", linked.body());
        assertEquals(200, getCredential("oidc_two", 0, second, null).statusCode());

        String unlink = IDM + "getcredential?method=oidc_two&apiKey=" + API_KEY;
        // DELETE on getcredential unlinks the method from the bearer's user; a second unlink finds
        // nothing and gives 404, and oidc_two sign-in returns to 409.
        assertEquals("{\"success\":1}", served.send("DELETE", unlink, null, null, "Authorization", "Bearer " + bearer).body());
        assertEquals(404, served.send("DELETE", unlink, null, null, "Authorization", "Bearer " + bearer).statusCode());
        assertEquals(409, getCredential("oidc_two", 0, second, null).statusCode());
        assertEquals(400, served.send("DELETE", unlink, null, null).statusCode());

        String password = IDM + "getcredential?method=epw&apiKey=" + API_KEY;
        // The epw method links a password: token is a placeholder and the password comes in its
        // own field.
        assertEquals("{\"success\":1}", served.send("POST", password + "&link=1", null, "{\"token\":\"-\",\"password\":\"s3cret\"}",
            "Authorization", "Bearer " + bearer).body());
        // The stored hash is checked only for its "pbkdf2$100000$" prefix.
        assertTrue(written("SELECT password_hash FROM baas_users WHERE email = ? AND password_hash IS NOT NULL", "eve@example.com").startsWith("pbkdf2$100000$"));
        // Deleting epw removes the password; a second delete finds none and gives 404.
        assertEquals(200, served.send("DELETE", password, null, null, "Authorization", "Bearer " + bearer).statusCode());
        assertEquals(404, served.send("DELETE", password, null, null, "Authorization", "Bearer " + bearer).statusCode());
    }

    @Test
    void samlCallbackSignsInWithAResponseSignedByTheIdPsKey() throws Exception {
        KeyStore.PrivateKeyEntry idp = testKey();
        // The SAML credential holds the SP entity ID, the IdP's SSO URL and the IdP certificate as
        // PEM; the MIME encoder breaks the base64 into 76-character lines.
        store(new SAMLSecretStoreAdapter(crypto), "saml_test", Json.createObjectBuilder()
            .add("entityID", "https://sp.example/demo").add("SSOurl", "https://idp.example/sso").add("certificate",
                "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(idp.getCertificate().getEncoded()) + "\n-----END CERTIFICATE-----")
            .build());

        String[] request = samlRequest("");
        // request[0] is the RelayState, request[1] the AuthnRequest ID for InResponseTo,
        // request[2] the ACS URL for Destination; an audience of the project name "demo" is
        // accepted.
        JsonObject claims = claims(posted(samlCallback(samlResponse(idp, request[1], request[2], "demo", false), request[0])).getString("access_token"));
        assertEquals("sam@example.com", claims.getString("sub"));
        assertEquals("saml_test", claims.getString("idp_name"));
        // The response carries only a givenname attribute, and the display name then reads "Sam
        // -".
        assertEquals("Sam -", claims.getString("user_displayname"));

        String[] redirect = samlRequest("&code_challenge=" + codeChallenge("saml-verifier") + "&code_challenge_method=S256");
        // An audience equal to the entity ID is accepted as well; the code challenge turns this
        // into the redirect form.
        HttpResponse<String> back = samlCallback(samlResponse(idp, redirect[1], redirect[2], "https://sp.example/demo", false), redirect[0]);
        assertEquals(APP + "/after?code=" + redirect[0], back.headers().firstValue("Location").orElseThrow());
        written("SELECT data FROM baas_social_states WHERE session_id = ? AND data LIKE '%auth_param%'", redirect[0]);
        HttpResponse<String> result = redirectResult(redirect[0], "saml-verifier");
        assertEquals("sam@example.com", claims(json(result.body()).getString("access_token")).getString("sub"), result.body());

        request = samlRequest("");
        // The tampered response changes NameID after signing, so the digest no longer matches and
        // it is refused.
        assertEquals(403, samlCallback(samlResponse(idp, request[1], request[2], "demo", true), request[0]).statusCode());
        String[] other = samlRequest("");
        // other's AuthnRequest ID paired with request's RelayState fails the InResponseTo check.
        assertEquals(403, samlCallback(samlResponse(idp, other[1], request[2], "demo", false), request[0]).statusCode());
        assertEquals(403, samlCallback(samlResponse(idp, request[1], request[2], "https://other.example", false), request[0]).statusCode());
        // A Destination other than the ACS URL from the AuthnRequest is refused.
        assertEquals(403, samlCallback(samlResponse(idp, other[1], "https://elsewhere.example/acs", "demo", false), other[0]).statusCode());
        // A fresh key whose certificate is not the stored one fails signature validation.
        assertEquals(403, samlCallback(samlResponse(testKey(), other[1], other[2], "demo", false), other[0]).statusCode());
        // other's RelayState survives the two refusals made with it and is still accepted with a
        // correct response.
        assertEquals(200, samlCallback(samlResponse(idp, other[1], other[2], "demo", false), other[0]).statusCode());
    }

    @Test
    void googleFacebookAndGithubAreCalledAtTheirOwnHosts() throws Exception {
        // A second Provider answers Google's token and certificate paths with its own keys and the
        // Google issuer, which selects JSON parsing of token requests.
        Provider google = new Provider();
        google.issuer = "https://accounts.google.com";
        Social social = new Social();
        // The first server serves both Google API hosts, the second both GitHub hosts, the third
        // Facebook's; the createContext calls below rely on that order.
        List<HttpsServer> servers = List.of(TestTls.server("oauth2.googleapis.com", "www.googleapis.com"),
            TestTls.server("github.com", "api.github.com"), TestTls.server("graph.facebook.com"));
        servers.get(0).createContext("/", google);
        servers.get(1).createContext("/", social);
        servers.get(2).createContext("/", social);
        servers.forEach(HttpsServer::start);
        try {
            google.codes.put("g-code", "gwen@example.com");
            social.codes.put("h-code", "hal@example.com");
            social.codes.put("f-code", "fay@example.com");
            for (String[] popup : new String[][] { { "google", "g-code", "gwen@example.com" }, { "github", "h-code", "hal@example.com" },
                    { "facebook", "f-code", "fay@example.com" } }) {
                // Each provider's popup flow runs through the same callback; the handler for that
                // host exchanges the code, and the test checks that the resulting sub and idp_name
                // match.
                JsonObject result = posted(served.send("GET", IDM + "callback?code=" + popup[1] + "&state=" + state(popup[0], ""), null, null));
                assertEquals(popup[2], claims(result.getString("access_token")).getString("sub"));
                assertEquals(popup[0], claims(result.getString("access_token")).getString("idp_name"));
            }
            // "tok-h-code" was issued when the popup flow exchanged h-code, so GitHub accepts it
            // here; the display name comes from GitHub's /user reply.
            assertEquals("Hal Hub", claims(json(getCredential("github", 0, "tok-h-code", null).body()).getString("access_token"))
                .getString("user_displayname"));
            assertEquals(200, getCredential("facebook", 0, "tok-f-code", null).statusCode());
            assertEquals(200, getCredential("google", 0, google.idToken("google-client", "gwen@example.com"), null).statusCode());

            // Unknown tokens fail differently: GitHub's app token check gives 404 and the server
            // answers 403, while Facebook answers 401.
            assertEquals(403, getCredential("github", 0, "tok-unknown", null).statusCode());
            assertEquals(401, getCredential("facebook", 0, "tok-unknown", null).statusCode());
            // An ID token whose aud is not google-client is refused.
            assertEquals(403, getCredential("google", 0, google.idToken("other-client", "gwen@example.com"), null).statusCode());
        } finally {
            // Stopped in finally so a failed assertion does not leave the TLS ports bound for
            // later tests.
            servers.forEach(server -> server.stop(0));
        }
    }

    /**
     * GitHub and Facebook: each code is exchanged for an access token of the code's email, which the user
     * endpoints and the checks that a token was issued to the app (client) answer for.
     */
    static final class Social implements com.sun.net.httpserver.HttpHandler {
        /**
         * code to email; a code is removed when exchanged, so it works once.
         */
        final Map<String, String> codes = new ConcurrentHashMap<>();
        /**
         * "tok-<code>" to the email, filled on exchange; the user, app token and debug endpoints
         * look tokens up here.
         */
        final Map<String, String> tokens = new ConcurrentHashMap<>();

        @Override
        public void handle(HttpExchange exchange) throws java.io.IOException {
            Map<String, String> query = new java.util.HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            // Query values are URL-decoded, and a request with no query gives an empty map.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The bearer token with "Bearer " removed picks the email; with no Authorization
            // header the key is "", which maps to nothing, so email is null.
            String email = tokens.get(exchange.getRequestHeaders().getFirst("Authorization") == null ? ""
                : exchange.getRequestHeaders().getFirst("Authorization").replace("Bearer ", ""));
            // Which provider is answered depends on the Host header: any host containing "github"
            // is GitHub, every other is Facebook.
            String client = exchange.getRequestHeaders().getFirst("Host").contains("github") ? "github" : "facebook";
            switch (exchange.getRequestURI().getPath()) {
                case "/login/oauth/access_token", "/v23.0/oauth/access_token" -> {
                    String code = query.get("code");
                    if (codes.containsKey(code) && query.get("client_secret").equals(client + "-secret")) {
                        tokens.put("tok-" + code, codes.remove(code));
                        Provider.reply(exchange, 200, "{\"access_token\":\"tok-" + code + "\"}");
                    } else {
                        Provider.reply(exchange, 400, "{\"error\":\"bad_verification_code\"}");
                    }
                }
                // Without a known token this answers 401; the 200 body names the email as primary.
                case "/user/emails" -> Provider.reply(exchange, email == null ? 401 : 200, "[{\"email\":\"" + email + "\",\"primary\":true}]");
                case "/user" -> Provider.reply(exchange, 200, "{\"name\":\"Hal Hub\"}");
                case "/me" -> Provider.reply(exchange, 200, "{\"id\":\"1\",\"name\":\"Fay Book\",\"email\":\"" + email + "\"}");
                // GitHub's app token check: 200 only when the body's access_token is known and
                // Basic credentials are github-client:github-secret, else 404.
                case "/applications/github-client/token" -> Provider.reply(exchange, tokens.containsKey(json(body).getString("access_token"))
                    && exchange.getRequestHeaders().getFirst("Authorization").equals("Basic "
                        + Base64.getEncoder().encodeToString("github-client:github-secret".getBytes(StandardCharsets.UTF_8))) ? 200 : 404, "{}");
                // Facebook's debug_token: is_valid is true only when input_token is known and the
                // app token is "facebook-client|facebook-secret"; app_id is always
                // facebook-client.
                case "/debug_token" -> Provider.reply(exchange, 200, "{\"data\":{\"is_valid\":" + (tokens.containsKey(query.get("input_token"))
                    && query.get("access_token").equals("facebook-client|facebook-secret")) + ",\"app_id\":\"facebook-client\"}}");
                default -> Provider.reply(exchange, 404, "{}");
            }
        }
    }

    /** Starts a SAML sign-in: {RelayState, AuthnRequest ID, AssertionConsumerServiceURL} of the auto-posted form. */
    static String[] samlRequest(String more) throws Exception {
        // saml_test is stored by the SAML test first, so this helper works only after that.
        HttpResponse<String> form = socialIdp("saml_test", more);
        assertEquals(200, form.statusCode(), form.body());
        assertTrue(form.body().contains("action=\"https://idp.example/sso\""));
        // DOTALL lets the match span the whole auto-posted form; SAMLRequest must come before
        // RelayState.
        Matcher m = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]+)\".*name=\"RelayState\" value=\"([^\"]+)\"", Pattern.DOTALL).matcher(form.body());
        assertTrue(m.find());
        // The AuthnRequest is plain base64 of the XML, with no deflate step.
        String authnRequest = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
        // ID must come before AssertionConsumerServiceURL in the request's attributes for this
        // pattern to match.
        Matcher id = Pattern.compile(" ID=\"([^\"]+)\".* AssertionConsumerServiceURL=\"([^\"]+)\"").matcher(authnRequest);
        assertTrue(id.find(), authnRequest);
        assertTrue(authnRequest.contains(">https://sp.example/demo</saml:Issuer>"));
        return new String[] { m.group(2), id.group(1), id.group(2) };
    }

    static HttpResponse<String> samlCallback(String samlResponse, String relayState) throws Exception {
        // The IdP's form post: both fields URL-encoded as application/x-www-form-urlencoded.
        return served.send("POST", IDM + "callback", null, "SAMLResponse=" + enc(samlResponse) + "&RelayState=" + enc(relayState),
            "Content-Type", "application/x-www-form-urlencoded");
    }

    /** A SAML response for sam@example.com with an assertion signed by the key; tampered: the subject changed after signing. */
    static String samlResponse(KeyStore.PrivateKeyEntry key, String inResponseTo, String destination, String audience, boolean tampered) throws Exception {
        // The assertion is valid from a minute before now to five minutes after, so a slightly
        // skewed server clock still accepts it.
        Instant now = Instant.now();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
            + " ID=\"_r1\" Version=\"2.0\" IssueInstant=\"" + now + "\" InResponseTo=\"" + inResponseTo + "\" Destination=\"" + destination + "\">"
            + "<saml:Issuer>https://idp.example</saml:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
            + "<saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>https://idp.example</saml:Issuer>"
            + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">sam@example.com</saml:NameID></saml:Subject>"
            + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
            + "<saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
            + "<saml:AttributeStatement><saml:Attribute Name=\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname\">"
            + "<saml:AttributeValue>Sam</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
            + "</saml:Assertion></samlp:Response>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
        // Namespace-aware parsing is needed for getElementsByTagNameNS to find the Assertion.
        Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        // Declaring ID as an ID attribute lets the "#_a1" reference resolve to the assertion
        // during signing.
        assertion.setIdAttributeNS(null, "ID", true);
        XMLSignatureFactory dsig = XMLSignatureFactory.getInstance("DOM");
        // Enveloped transform leaves the Signature element itself out of the digest; exclusive
        // canonicalization follows.
        javax.xml.crypto.dsig.Reference reference = dsig.newReference("#_a1", dsig.newDigestMethod(DigestMethod.SHA256, null),
            List.of(dsig.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                dsig.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        // The signature goes inside the Assertion just before Subject, after the Issuer, since the
        // third context argument is the next sibling.
        dsig.newXMLSignature(dsig.newSignedInfo(dsig.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                dsig.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference)), null)
            .sign(new DOMSignContext(key.getPrivateKey(), assertion, assertion.getElementsByTagNameNS("*", "Subject").item(0)));
        // Changed after signing, so the digest no longer matches the signed content.
        if (tampered) {
            assertion.getElementsByTagNameNS("*", "NameID").item(0).setTextContent("mallory@example.com");
        }
        java.io.StringWriter out = new java.io.StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        // Standard base64 of the serialized XML, as the POST binding carries it.
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A new RSA key with a self-signed certificate. */
    static KeyStore.PrivateKeyEntry testKey() throws Exception {
        File file = File.createTempFile("idp", ".p12");
        // Only the unique name is kept; keytool has to create the file, since an empty existing
        // file is not a readable PKCS12 store.
        file.delete();
        // keytool from the running JDK makes a 2048-bit RSA key and a self-signed certificate,
        // valid for two days; inheritIO shows its output in the test log.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=idp.example",
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
        // A nonzero exit fails the test before the missing file can be read.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "changeit".toCharArray());
        }
        // The file is deleted once loaded; the entry stays in memory.
        Files.delete(file.toPath());
        return (KeyStore.PrivateKeyEntry) store.getEntry("idp", new KeyStore.PasswordProtection("changeit".toCharArray()));
    }

    /**
     * An OpenID provider: discovery, a token endpoint that gives an ID token for each code it knows (the code's
     * email), and its key set. It also answers Google's token and certificate paths.
     */
    static final class Provider implements com.sun.net.httpserver.HttpHandler {
        /**
         * code to email, filled by tests and removed by the token endpoint, so each code works
         * once.
         */
        final Map<String, String> codes = new ConcurrentHashMap<>();
        /**
         * One key pair per handler, generated once; /jwks publishes its public half and idToken
         * signs with it.
         */
        final KeyPair keys = newKeys();
        /**
         * Set after construction, once the port is known; discovery and tokens read issuer on
         * every request.
         */
        HttpServer server;
        String issuer;

        /**
         * A field initializer cannot throw a checked exception, so a failure is wrapped as
         * IllegalStateException.
         */
        static KeyPair newKeys() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String idToken(String audience, String email) throws Exception {
            return sign(keys, audience, email);
        }

        /**
         * Same claims and kid "k1" as a real token but signed by a throwaway key, so only
         * signature checks can tell it apart.
         */
        String forged(String audience, String email) throws Exception {
            return sign(newKeys(), audience, email);
        }

        private String sign(KeyPair with, String audience, String email) throws Exception {
            long now = Instant.now().getEpochSecond();
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String signed = b64.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Json.createObjectBuilder().add("iss", issuer).add("aud", audience).add("sub", "id-" + email)
                    .add("email", email).add("given_name", email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@')))
                    .add("family_name", "Example").add("iat", now - 5).add("exp", now + 300).build().toString().getBytes(StandardCharsets.UTF_8));
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initSign(with.getPrivate());
            // The signing input is the ASCII of "header.payload"; the signature is appended as a
            // third base64url segment.
            rs256.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + b64.encodeToString(rs256.sign());
        }

        @Override
        public void handle(HttpExchange exchange) throws java.io.IOException {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            int status = 200;
            try {
                if (path.equals("/.well-known/openid-configuration")) {
                    reply = Json.createObjectBuilder().add("issuer", issuer).add("authorization_endpoint", issuer + "/authorize")
                        .add("token_endpoint", issuer + "/token").add("jwks_uri", issuer + "/jwks").build().toString();
                } else if (path.equals("/token")) {
                    // a form, as OAuth 2.0 has it; Google's token endpoint also takes JSON
                    JsonObject request = issuer.equals("https://accounts.google.com") ? json(body) : form(body);
                    // Removing the code makes it single use; an unknown or repeated code gives
                    // null and so 400.
                    String email = codes.remove(request.getString("code"));
                    String client = request.getString("client_id");
                    // The secret must be the client id with "-client" replaced by "-secret", e.g.
                    // oidc_test-client expects oidc_test-secret.
                    if (email == null || !request.getString("client_secret").equals(client.replace("-client", "-secret"))) {
                        status = 400;
                        reply = "{\"error\":\"invalid_grant\"}";
                    } else {
                        reply = Json.createObjectBuilder().add("id_token", idToken(client, email)).add("access_token", "at").build().toString();
                    }
                } else if (path.equals("/jwks") || path.equals("/oauth2/v3/certs")) {
                    RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                    // JWK n and e are the big-endian bytes of modulus and exponent; the modulus
                    // loses the sign byte BigInteger adds, since a 2048-bit modulus gives 257
                    // bytes.
                    reply = "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"alg\":\"RS256\",\"n\":\"" + b64.encodeToString(unsigned(key.getModulus().toByteArray()))
                        + "\",\"e\":\"" + b64.encodeToString(key.getPublicExponent().toByteArray()) + "\"}]}";
                } else {
                    status = 404;
                    reply = "{}";
                }
            } catch (Exception e) {
                // Any failure, such as a missing field in the token request, becomes a 500 whose
                // body is the exception text.
                status = 500;
                reply = String.valueOf(e);
            }
            reply(exchange, status, reply);
        }

        /**
         * Splits on & and the first =; values are URL-decoded and keys are used as written.
         */
        static JsonObject form(String body) {
            jakarta.json.JsonObjectBuilder form = Json.createObjectBuilder();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.add(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            return form.build();
        }

        /**
         * Both handlers reply through here; the fixed length is sent with the headers, and closing
         * the exchange ends the response.
         */
        static void reply(HttpExchange exchange, int status, String reply) throws java.io.IOException {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        private static byte[] unsigned(byte[] magnitude) {
            // Drops one leading zero byte, the sign byte BigInteger adds when the top bit is set;
            // other arrays are returned unchanged.
            return magnitude[0] == 0 ? java.util.Arrays.copyOfRange(magnitude, 1, magnitude.length) : magnitude;
        }
    }
}
