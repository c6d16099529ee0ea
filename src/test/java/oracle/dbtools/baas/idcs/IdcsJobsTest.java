/*
 * Drives the project's IDCS integration end to end against an Idcs server and the served
 * application, both started once and shared by every test. Console routes under PANEL are called
 * as a named user, and public routes under SERVICES are called with the project key. Each test
 * checks the HTTP results and what the calls left at IDCS. IDCS state persists between tests, so
 * each test uses its own email, and signIn and the token exchange test create their account only
 * when it is missing. The sign-in tests play a browser by hand: social redirects to the IDCS
 * authorize page, IDCS redirects to callback, and callback either posts the tokens to the opener
 * page or sends the app a code that redirectResult redeems against a PKCE verifier.
 */
package oracle.dbtools.baas.idcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Idcs;
import standin.Served;

class IdcsJobsTest {

    /**
     * Starts with '?', so any further query parameters are appended with '&'; a different key is
     * refused with 401 in the sign-up test.
     */
    private static final String KEY = "?apiKey=a1f21ceeaab95adb242958711c60b9f0";
    /**
     * Routes are scoped to the project id books; the same route under another project returns 404
     * in the users console test.
     */
    private static final String PANEL = "/_/baas-panel/idcs/books/";
    private static final String SERVICES = "/_/baas-services/idm/idcs/books/";
    /**
     * Shared by all tests; start opens IDCS before the application, and stop closes them in
     * reverse order.
     */
    private static Idcs idcs;
    private static Served served;

    @BeforeAll
    static void start() throws Exception {
        idcs = Idcs.start();
        served = Served.start("idcs-seed.sql");
        // Setup runs once before any test, so every test finds the project's apps, profile and
        // stored record.
        setUp();
    }

    @AfterAll
    static void stop() throws Exception {
        served.close();
        idcs.close();
    }

    /**
     * Parses a response body that must be a single JSON object; any other body makes the reader
     * throw and the test fail.
     */
    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /** Runs the project's IDCS setup as its owner and keeps the record it returns in the project's key store, as the console does. */
    private static JsonObject setUp() throws Exception {
        // The domain is sent with a ":443/" suffix, while the setup test expects domain_url to
        // equal the bare domain, so setup must strip the port and slash.
        HttpResponse<String> resp = served.send("POST", PANEL + "setup", "alice",
            "{\"domain\":\"" + idcs.domain + ":443/\",\"access_token\":\"" + idcs.adminToken + "\"}");
        assertEquals(200, resp.statusCode(), resp.body());
        // The MERGE is keyed on project and key type, so running setUp again replaces the stored
        // record instead of adding a second row.
        try (Connection db = served.db(); PreparedStatement s = db.prepareStatement(
                "MERGE INTO baas_key_store (project_id, key_type, data) KEY (project_id, key_type) VALUES ('books', 'idcs', ?)")) {
            // The response body is stored unchanged as bytes in the data column.
            s.setBytes(1, resp.body().getBytes(StandardCharsets.UTF_8));
            s.executeUpdate();
        }
        return json(resp.body());
    }

    /**
     * The CLIENT app's name attribute is what the setup record exposes as the SDK clientId and
     * what the authorize URL carries as client_id.
     */
    private static String clientId() {
        return idcs.find("Apps", "displayName", "booksCLIENT").getString("name");
    }

    /**
     * Creates the user through the console as the project owner and returns the console's record,
     * whose keys are upper case (UUID, FIRST_NAME, DISABLE).
     */
    private static JsonObject createUser(String email) throws Exception {
        HttpResponse<String> resp = served.send("POST", PANEL + "user", "alice",
            "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"" + email + "\",\"password\":\"Pw-12345\"}");
        assertEquals(200, resp.statusCode(), resp.body());
        return json(resp.body());
    }

    /** Starts a sign-in at the social route and plays the browser through the IDCS login back to the callback. */
    private static HttpResponse<String> signIn(String challenge) throws Exception {
        // The account that the IDCS login step signs in as; the access token's sub checked later
        // comes from it.
        idcs.signedIn = "reader@example.com";
        // Created only when missing, because IDCS keeps users across tests and signIn runs several
        // times.
        if (idcs.find("Users", "userName", idcs.signedIn) == null) {
            createUser(idcs.signedIn);
        }
        // Without a challenge no PKCE parameters are sent, and callback answers with a page for
        // the popup opener; with one, callback redirects to context_uri with a code.
        HttpResponse<String> social = served.send("GET", SERVICES + "social" + KEY + "&device=web&context_uri=https://app.example/home"
            + (challenge == null ? "" : "&code_challenge_method=S256&code_challenge=" + challenge), null, null);
        assertEquals(302, social.statusCode(), social.body());
        // A newly built HttpClient does not follow redirects, so each 302 and its Location can be
        // checked and followed by hand.
        HttpClient browser = HttpClient.newHttpClient();
        // URI.create rejects a literal space, so any spaces in the authorize Location are
        // percent-encoded first.
        String authorize = social.headers().firstValue("Location").get().replace(" ", "%20");
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, login.statusCode(), login.body());
        // The second Location leads back to the application's callback, whose response is returned
        // to the caller.
        return browser.send(HttpRequest.newBuilder(URI.create(login.headers().firstValue("Location").get())).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a PKCE S256 challenge: the SHA-256 digest of the ASCII verifier, base64url-encoded
     * without padding.
     */
    private static String s256(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Reads a JWT's claims from its middle dot-separated part, base64url-decoded, without checking
     * the signature.
     */
    private static JsonObject claims(String token) {
        return json(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    @Test
    void setupCreatesTheAppsAndProfileAtIdcsForTheOwnerOnly() throws Exception {
        // Taken before setup runs a second time, to show the rerun replaces the ADMIN app rather
        // than keeping it.
        String earlierAdmin = idcs.find("Apps", "displayName", "booksADMIN").getString("id");
        JsonObject record = setUp();
        assertNull(idcs.all("Apps").get(earlierAdmin));
        // After the rerun only the ADMIN and CLIENT apps remain.
        assertEquals(2, idcs.all("Apps").size());
        JsonObject client = idcs.find("Apps", "displayName", "booksCLIENT");
        // The client's first redirect URI is the application's own callback route.
        assertEquals(served.base + SERVICES + "callback", client.getJsonArray("redirectUris").getString(0));
        assertEquals(client.getString("name"), record.getJsonObject("sdk").getString("clientId"));
        assertEquals(idcs.domain, record.getString("domain_url"));
        assertEquals("idcs", record.getString("auth_type"));
        String admin = idcs.find("Apps", "displayName", "booksADMIN").getString("name");
        // The record's adminClientId is not the name of the ADMIN app at IDCS.
        assertNotEquals(admin, record.getString("adminClientId"));
        JsonObject profile = idcs.find("SelfRegistrationProfiles", "name", "booksprofile");
        assertTrue(profile.getBoolean("active"));
        assertEquals(profile.getString("id"), record.getString("selfRegistrationProfile"));
        // Two setups still leave exactly one self-registration profile.
        assertEquals(1, idcs.all("SelfRegistrationProfiles").size());
        assertTrue(idcs.all("Settings").get("Settings").getBoolean("signingCertPublicAccess"));
        assertEquals("$user.emails.0.verified", idcs.find("CustomClaims", "name", "email_verified").getString("value"));

        // %s takes the domain; the last call below leaves out access_token.
        String body = "{\"domain\":\"%s\",\"access_token\":\"" + idcs.adminToken + "\"}";
        // A non-owner gets 403; another host, a plain-http URL for the IDCS host, and a missing
        // access token each get 400.
        assertEquals(403, served.send("POST", PANEL + "setup", "bob", String.format(body, idcs.domain)).statusCode());
        assertEquals(400, served.send("POST", PANEL + "setup", "alice", String.format(body, "https://idcs.example.com")).statusCode());
        assertEquals(400, served.send("POST", PANEL + "setup", "alice", String.format(body, "http://" + Idcs.HOST)).statusCode());
        assertEquals(400, served.send("POST", PANEL + "setup", "alice", "{\"domain\":\"" + idcs.domain + "\"}").statusCode());
        // None of the refused setups created or removed apps.
        assertEquals(2, idcs.all("Apps").size());
    }

    @Test
    void usersConsoleSearchesCreatesUpdatesAndDeletesIdcsUsers() throws Exception {
        JsonObject created = createUser("carl@example.com");
        assertEquals("Ann", created.getString("FIRST_NAME"));
        assertEquals("false", created.getString("DISABLE"));
        String uuid = created.getString("UUID");
        // A filter on the name finds the user, with startIndex and count paging the result.
        JsonObject found = json(served.send("GET", PANEL + "user?filter=carl&startIndex=1&count=5", "alice", null).body());
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(uuid, found.getJsonArray("users").getJsonObject(0).getString("UUID"));

        // PUT takes the UUID as username and changes only the fields sent; the family name stays
        // unchanged at IDCS.
        HttpResponse<String> updated = served.send("PUT", PANEL + "user?username=" + uuid, "alice", "{\"FIRST_NAME\":\"Carl\",\"PHONENUMBER\":\"555-0100\"}");
        assertEquals(200, updated.statusCode(), updated.body());
        assertEquals("Carl", json(updated.body()).getString("FIRST_NAME"));
        assertEquals("555-0100", json(updated.body()).getString("PHONENUMBER"));
        assertEquals("Lee", idcs.find("Users", "userName", "carl@example.com").getJsonObject("name").getString("familyName"));

        assertEquals(200, served.send("DELETE", PANEL + "user?username=" + uuid, "alice", null).statusCode());
        assertNull(idcs.find("Users", "userName", "carl@example.com"));
        assertEquals(0, json(served.send("GET", PANEL + "user?filter=carl", "alice", null).body()).getInt("totalResults"));
        // Once deleted, the same UUID gives 404 on update.
        assertEquals(404, served.send("PUT", PANEL + "user?username=" + uuid, "alice", "{\"FIRST_NAME\":\"X\"}").statusCode());
        // A create without names and password, and a list without filter, both get 400.
        assertEquals(400, served.send("POST", PANEL + "user", "alice", "{\"email\":\"d@example.com\"}").statusCode());
        assertEquals(400, served.send("GET", PANEL + "user", "alice", null).statusCode());
        assertEquals(404, served.send("GET", "/_/baas-panel/idcs/films/user?filter=*", "alice", null).statusCode());
        // With no user every write route answers 401; a signed-in user who is not the owner gets
        // 403.
        for (String user : new String[] { null, "reader" }) {
            int status = user == null ? 401 : 403;
            assertEquals(status, served.send("POST", PANEL + "user", user, "{}").statusCode());
            assertEquals(status, served.send("DELETE", PANEL + "user?username=" + uuid, user, null).statusCode());
            assertEquals(status, served.send("POST", PANEL + "pwdpolicy", user, "{}").statusCode());
        }
    }

    @Test
    void userStatusDisablesAndEnablesTheIdcsUser() throws Exception {
        String uuid = createUser("dora@example.com").getString("UUID");
        // active false disables the account at IDCS, and the console list reports this as the
        // string "true" in DISABLE.
        assertEquals(200, served.send("PUT", PANEL + "user/status?username=" + uuid, "alice", "{\"active\":false}").statusCode());
        assertFalse(idcs.find("Users", "userName", "dora@example.com").getBoolean("active"));
        JsonObject listed = json(served.send("GET", PANEL + "user?filter=dora", "alice", null).body());
        assertEquals("true", listed.getJsonArray("users").getJsonObject(0).getString("DISABLE"));
        // A body without active is 400, and an unknown username is 404.
        assertEquals(400, served.send("PUT", PANEL + "user/status?username=" + uuid, "alice", "{}").statusCode());
        assertEquals(404, served.send("PUT", PANEL + "user/status?username=nosuch", "alice", "{\"active\":true}").statusCode());
    }

    @Test
    void passwordResetAsksIdcsToMailTheUser() throws Exception {
        createUser("eve@example.com");
        // The reset takes the email as username, not the UUID, and IDCS receives a masked
        // notification address.
        assertEquals(200, served.send("PUT", PANEL + "user/resetpwd?username=eve@example.com", "alice", null).statusCode());
        JsonObject asked = idcs.find("MePasswordResetRequestor", "userName", "eve@example.com");
        assertEquals("****@example.com", asked.getString("notificationEmailAddress"));
        assertEquals(404, served.send("PUT", PANEL + "user/resetpwd?username=nobody@example.com", "alice", null).statusCode());
        // A reset without username is 400.
        assertEquals(400, served.send("PUT", PANEL + "user/resetpwd", "alice", null).statusCode());
    }

    @Test
    void passwordPolicyIsReadAndChangedAtIdcs() throws Exception {
        // The IDCS password policy is read back in the console's shape: lengths as numbers and the
        // character rules as "yes" or "no".
        HttpResponse<String> read = served.send("GET", PANEL + "pwdpolicy", "alice", null);
        assertEquals(json("{\"min_pwd_len\":8,\"max_pwd_len\":40,\"upper_case\":\"yes\",\"lower_case\":\"yes\",\"num_char\":\"yes\",\"special_num\":\"no\"}"),
            json(read.body()));
        // The changed policy is echoed in the same shape; at IDCS, num_char "no" leaves no
        // minNumerals and forcePasswordReset stays false.
        HttpResponse<String> changed = served.send("POST", PANEL + "pwdpolicy", "alice",
            "{\"min_pwd_len\":10,\"max_pwd_len\":20,\"upper_case\":\"no\",\"lower_case\":\"yes\",\"num_char\":\"no\",\"special_num\":\"yes\"}");
        assertEquals(json("{\"min_pwd_len\":10,\"max_pwd_len\":20,\"upper_case\":\"no\",\"lower_case\":\"yes\",\"num_char\":\"no\",\"special_num\":\"yes\"}"),
            json(changed.body()));
        JsonObject policy = idcs.all("PasswordPolicies").get("PasswordPolicy");
        assertFalse(policy.containsKey("minNumerals"));
        assertFalse(policy.getBoolean("forcePasswordReset"));
        // A policy body with only some fields is refused with 400.
        assertEquals(400, served.send("POST", PANEL + "pwdpolicy", "alice", "{\"max_pwd_len\":20}").statusCode());
    }

    @Test
    void signInMethodsAreAddedUpdatedAndToggledAtIdcs() throws Exception {
        // smethod=* returns every method keyed by name; email and password sign-in (epw) starts
        // active.
        JsonObject all = json(served.send("GET", PANEL + "signmethod?smethod=*", "alice", null).body());
        assertEquals(1, all.getJsonObject("epw").getInt("active"));
        // Adding Google needs a client id and secret; without cs the call below is refused with
        // 400.
        assertEquals(200, served.send("POST", PANEL + "signmethod?smethod=google", "alice", "{\"ci\":\"g-id\",\"cs\":\"g-secret\",\"active\":1}").statusCode());
        JsonObject google = json(served.send("GET", PANEL + "signmethod?smethod=google", "alice", null).body());
        assertEquals("g-id", google.getString("ci"));
        assertEquals(1, google.getInt("active"));
        // Posting only active toggles an existing method.
        assertEquals(200, served.send("POST", PANEL + "signmethod?smethod=epw", "alice", "{\"active\":0}").statusCode());
        assertEquals(0, json(served.send("GET", PANEL + "signmethod?smethod=epw", "alice", null).body()).getInt("active"));

        String oidc = "{\"ci\":\"o-id\",\"cs\":\"o-secret\",\"issuerURL\":\"%s\",\"active\":1}";
        // Posting the same OIDC method twice updates it in place; the second issuer URL wins and
        // the method stays active.
        assertEquals(200, served.send("POST", PANEL + "signmethod?smethod=oidc_corp", "alice", String.format(oidc, "https://sso.example/a")).statusCode());
        assertEquals(200, served.send("POST", PANEL + "signmethod?smethod=oidc_corp", "alice", String.format(oidc, "https://sso.example/b")).statusCode());
        JsonObject corp = json(served.send("GET", PANEL + "signmethod?smethod=oidc_corp", "alice", null).body());
        assertEquals("https://sso.example/b", corp.getString("issuerURL"));
        assertEquals(1, corp.getInt("active"));

        // An unknown method name is 400.
        assertEquals(400, served.send("GET", PANEL + "signmethod?smethod=myspace", "alice", null).statusCode());
        assertEquals(400, served.send("POST", PANEL + "signmethod?smethod=google", "alice", "{\"ci\":\"g-id\",\"active\":1}").statusCode());
        // a member who is not the owner neither reads nor changes them
        assertEquals(403, served.send("GET", PANEL + "signmethod?smethod=google", "bob", null).statusCode());
        assertEquals(403, served.send("POST", PANEL + "signmethod?smethod=google", "bob", "{\"ci\":\"b-id\",\"cs\":\"b-secret\",\"active\":1}").statusCode());
        // The non-owner's refused POST left the Google client id as the owner set it.
        assertEquals("g-id", json(served.send("GET", PANEL + "signmethod?smethod=google", "alice", null).body()).getString("ci"));
    }

    @Test
    void signUpRegistersTheUserWithTheProjectsProfile() throws Exception {
        // No last name is given; IDCS stores "-" as the family name.
        String body = "{\"email\":\"fay@example.com\",\"password\":\"Pw-12345\",\"first_name\":\"Fay\"}";
        // A public route: no console user, only the project key.
        HttpResponse<String> added = served.send("POST", SERVICES + "useradd" + KEY, null, body);
        assertEquals(200, added.statusCode(), added.body());
        JsonObject user = idcs.find("Users", "userName", "fay@example.com");
        // The new user is linked to the project's self-registration profile through the IDCS
        // selfRegistration user extension.
        assertEquals(idcs.find("SelfRegistrationProfiles", "name", "booksprofile").getString("id"),
            user.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User")
                .getJsonObject("selfRegistrationProfile").getString("value"));
        assertEquals("-", user.getJsonObject("name").getString("familyName"));
        // Signing up the same email again is 409; a body without password is 400; a wrong key is
        // 401.
        assertEquals(409, served.send("POST", SERVICES + "useradd" + KEY, null, body).statusCode());
        assertEquals(400, served.send("POST", SERVICES + "useradd" + KEY, null, "{\"email\":\"gil@example.com\"}").statusCode());
        assertEquals(401, served.send("POST", SERVICES + "useradd?apiKey=0000", null, body).statusCode());
    }

    @Test
    void socialSignInRedirectsToTheIdcsAuthorizePage() throws Exception {
        // No context_uri is given here, and the redirect still goes out.
        HttpResponse<String> social = served.send("GET", SERVICES + "social" + KEY + "&device=web&code_challenge_method=S256&code_challenge=abc", null, null);
        assertEquals(302, social.statusCode());
        String location = social.headers().firstValue("Location").get();
        // The redirect goes to the IDCS authorize endpoint with the project's client id and
        // callback, and it ends with the caller's challenge unchanged.
        assertTrue(location.startsWith(idcs.domain + "/oauth2/v1/authorize?"), location);
        assertTrue(location.contains("client_id=" + clientId() + "&redirect_uri=" + served.base + SERVICES + "callback&"), location);
        assertTrue(location.endsWith("&code_challenge_method=S256&code_challenge=abc"), location);

        // Only S256 is accepted as a challenge method (plain gets 406); a missing device is 400,
        // and an unrecognised context_uri is 403.
        assertEquals(406, served.send("GET", SERVICES + "social" + KEY + "&device=web&code_challenge_method=plain&code_challenge=abc", null, null).statusCode());
        assertEquals(400, served.send("GET", SERVICES + "social" + KEY, null, null).statusCode());
        assertEquals(403, served.send("GET", SERVICES + "social" + KEY + "&device=web&context_uri=https://evil.example/", null, null).statusCode());
    }

    @Test
    void callbackPostsTheIdcsTokensToThePopupsOpener() throws Exception {
        // No challenge, so callback returns an HTML page instead of a redirect.
        HttpResponse<String> page = signIn(null);
        assertEquals(200, page.statusCode(), page.body());
        // 27 is the length of "window.opener.postMessage('", so the cut starts at the token JSON.
        String script = page.body().substring(page.body().indexOf("window.opener.postMessage('") + 27);
        JsonObject tokens = json(script.substring(0, script.indexOf("', '")));
        assertEquals("reader@example.com", claims(tokens.getString("access_token")).getString("sub"));
        // The target origin passed to postMessage is the origin of the context_uri sent to social.
        assertTrue(script.startsWith(tokens.toString() + "', 'https://app.example')"), script);
        // A callback whose state matches no sign-in is refused.
        assertEquals(403, served.send("GET", SERVICES + "callback?code=x&state=nosuch", null, null).statusCode());
    }

    @Test
    void redirectResultExchangesTheCodeOnceForTheRightVerifier() throws Exception {
        String verifier = "verifier-0123456789-0123456789-0123456789";
        // With a challenge, callback redirects to context_uri with a one-time code.
        HttpResponse<String> back = signIn(s256(verifier));
        assertEquals(302, back.statusCode());
        String location = back.headers().firstValue("Location").get();
        assertTrue(location.startsWith("https://app.example/home?code="), location);
        // The code is URL-decoded before it goes into the JSON body.
        String code = URLDecoder.decode(location.substring(location.indexOf("code=") + 5), StandardCharsets.UTF_8);
        String body = "{\"code\":\"" + code + "\",\"code_verifier\":\"%s\"}";
        HttpResponse<String> result = served.send("POST", SERVICES + "redirectResult", null, String.format(body, verifier));
        assertEquals(200, result.statusCode(), result.body());
        assertEquals("reader@example.com", claims(json(result.body()).getString("id_token")).getString("sub"));
        // Redeeming the same code a second time gives 404, so a code works only once.
        assertEquals(404, served.send("POST", SERVICES + "redirectResult", null, String.format(body, verifier)).statusCode());

        // A fresh code redeemed with a verifier that does not match its challenge gives 403.
        String other = back(signIn(s256(verifier)));
        assertEquals(403, served.send("POST", SERVICES + "redirectResult", null,
            "{\"code\":\"" + other + "\",\"code_verifier\":\"wrong\"}").statusCode());
    }

    /**
     * Returns the text after the first "code=" in the redirect Location, as it stands, without
     * decoding.
     */
    private static String back(HttpResponse<String> redirect) {
        String location = redirect.headers().firstValue("Location").get();
        return location.substring(location.indexOf("code=") + 5);
    }

    @Test
    void socialLinkPostsTheBearerToTheIdcsAccountLinker() throws Exception {
        // The caller's Authorization header becomes a hidden form value on a page that posts to
        // the IDCS account linker, and method google maps to google-idcs.
        HttpResponse<String> page = served.send("GET", SERVICES + "socialLink?method=google", null, null, "Authorization", "Bearer tok-1");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("action='" + idcs.domain + "/oauth2/v1/sdk/MySocialAccountLinker'"), page.body());
        assertTrue(page.body().contains("value='Bearer tok-1'") && page.body().contains("value='google-idcs'"), page.body());
        // Without an Authorization header the page is refused with 400.
        assertEquals(400, served.send("GET", SERVICES + "socialLink?method=google", null, null).statusCode());
    }

    @Test
    void tokenExchangeTurnsAnIdcsTokenIntoAProjectToken() throws Exception {
        if (idcs.find("Users", "userName", "gus@example.com") == null) {
            createUser("gus@example.com");
        }
        // Claims for a user of the project's client app, signed by IDCS through token().
        JsonObject user = idcs.userClaims("gus@example.com", clientId());
        HttpResponse<String> exchanged = served.send("POST", SERVICES + "tokenExchange" + KEY, null,
            "{\"token\":\"" + idcs.token(user) + "\"}");
        assertEquals(200, exchanged.statusCode(), exchanged.body());
        // The project token keeps the user's email as sub and user_id, marks the identity provider
        // as IDCS, and is scoped to database and storage for audience books.
        JsonObject project = claims(json(exchanged.body()).getString("access_token"));
        assertEquals("gus@example.com", project.getString("sub"));
        assertEquals(user.getString("user_id"), project.getString("user_id"));
        assertEquals("IDCS", project.getString("idp_type"));
        assertEquals("baas-database baas-storage", project.getString("scope"));
        assertEquals("books", project.getString("aud"));

        // A correctly signed token for another audience is refused.
        String otherAudience = idcs.token(Json.createObjectBuilder(user).add("aud", "urn:opc:lbaas:logicalguid=other").build());
        assertEquals(403, served.send("POST", SERVICES + "tokenExchange" + KEY, null, "{\"token\":\"" + otherAudience + "\"}").statusCode());
        String[] parts = idcs.token(user).split("\\.");
        // Keeps the original header and signature but swaps in a payload with a different sub, so
        // only a signature check can reject it.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            Json.createObjectBuilder(user).add("sub", "admin@example.com").build().toString().getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertEquals(403, served.send("POST", SERVICES + "tokenExchange" + KEY, null, "{\"token\":\"" + forged + "\"}").statusCode());
    }
}
