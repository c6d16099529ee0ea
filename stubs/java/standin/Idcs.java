/*
 * Stand-in for an IDCS domain (Oracle Identity Cloud Service), an outside server: used by the tests, and started by
 * hand with -Dexec.mainClass=standin.Idcs (see README, IDCS).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local IDCS domain (Oracle Identity Cloud Service) at https://idcs-test.identity.oraclecloud.com: the OAuth token
 * and authorize endpoints, discovery, the signing key JWKS, and the SCIM admin API (/admin/v1/TYPE[/id]). It keeps
 * the resources it is sent and answers from them; admin calls need a bearer token it issued (or {@link #adminToken}).
 */
public final class Idcs implements AutoCloseable {

    public static final String HOST = "idcs-test.identity.oraclecloud.com";
    public static final String ISSUER = "https://identity.oraclecloud.com/";
    private static final String ME_SCOPE = "urn:opc:idm:t.user.me openid offline_access";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String domain = "https://" + HOST;
    /** The domain administrator's token, as a console user gets it from IDCS for the setup. */
    public final String adminToken = id();
    /** The userName of the user who signs in at the authorize page. */
    public volatile String signedIn;

    private final Map<String, Map<String, JsonObject>> resources = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> codes = new ConcurrentHashMap<>();
    private final KeyPair key;
    private final HttpsServer server;

    private Idcs() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        tokens.add(adminToken);
        String[] roles = { "Identity Domain Administrator", "Signin", "Reset Password", "Self Registration",
            "Forgot Password", "Me", "Verify Email" };
        for (String role : roles) {
            put("AppRoles", Json.createObjectBuilder().add("displayName", role));
        }
        put("Rules", json("{\"id\":\"DefaultIDPRule\",\"return\":[{\"name\":\"LocalIDPs\",\"value\":\"[\\\"UserNamePassword\\\"]\"},"
            + "{\"name\":\"SocialIDPs\",\"value\":\"[]\"},{\"name\":\"SamlIDPs\",\"value\":\"[]\"}]}"));
        put("IdentityProviders", json("{\"id\":\"UserNamePassword\",\"partnerName\":\"Username-Password\",\"type\":\"LOCAL\",\"enabled\":true}"));
        put("PasswordPolicies", json("{\"id\":\"PasswordPolicy\",\"minLength\":8,\"maxLength\":40,\"minUpperCase\":1,\"minLowerCase\":1,\"minNumerals\":1}"));
        put("Settings", json("{\"id\":\"Settings\",\"signingCertPublicAccess\":false}"));
        server = TestTls.server(HOST);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static Idcs start() throws Exception {
        return new Idcs();
    }

    /** The resources of a type the domain holds, by id. */
    public Map<String, JsonObject> all(String type) {
        return resources.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    /** The first resource of the type whose attribute (a dotted path) has the value, or null. */
    public JsonObject find(String type, String attribute, String value) {
        return all(type).values().stream().filter(r -> value.equals(text(r, attribute))).findFirst().orElse(null);
    }

    /** The claims of a token for a user of the domain, as IDCS signs them in for the client app of that audience. */
    public JsonObject userClaims(String userName, String clientId) {
        JsonObject user = find("Users", "userName", userName);
        long now = Instant.now().getEpochSecond();
        return Json.createObjectBuilder().add("iss", ISSUER).add("sub", userName).add("user_id", user.getString("id"))
            .add("user_displayname", user.getString("displayName")).add("idp_name", "UserNamePassword")
            .add("email_verified", user.getJsonArray("emails").getJsonObject(0).getBoolean("verified"))
            .add("aud", Json.createArrayBuilder().add("urn:opc:lbaas:logicalguid=" + HOST.split("\\.")[0]).add(domain))
            .add("client_id", clientId).add("scope", ME_SCOPE).add("iat", now).add("exp", now + 3600).build();
    }

    /** A JWT of these claims signed RS256 with the domain's signing key. */
    public String token(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"SIGNING_KEY\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initSign(key.getPrivate());
            rs256.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + b64.encodeToString(rs256.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/.well-known/openid-configuration")) {
                reply(ex, 200, Json.createObjectBuilder().add("issuer", ISSUER).add("authorization_endpoint", domain + "/oauth2/v1/authorize")
                    .add("token_endpoint", domain + "/oauth2/v1/token").add("jwks_uri", domain + "/admin/v1/SigningCert/jwk").build());
            } else if (path.equals("/admin/v1/SigningCert/jwk") && (publicKeys() || bearer(ex))) {
                RSAPublicKey pub = (RSAPublicKey) key.getPublic();
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                reply(ex, 200, Json.createObjectBuilder().add("keys", Json.createArrayBuilder().add(Json.createObjectBuilder()
                    .add("kty", "RSA").add("kid", "SIGNING_KEY").add("alg", "RS256").add("use", "sig")
                    .add("n", b64.encodeToString(unsigned(pub.getModulus().toByteArray())))
                    .add("e", b64.encodeToString(pub.getPublicExponent().toByteArray())))).build());
            } else if (path.equals("/oauth2/v1/authorize")) {
                authorize(ex, query);
            } else if (path.equals("/oauth2/v1/token")) {
                token(ex, form(body));
            } else if (!path.startsWith("/admin/v1/") || !bearer(ex)) {
                reply(ex, 401, error("Invalid or missing bearer token"));
            } else {
                admin(ex, method, path.substring("/admin/v1/".length()).split("/"), query, body.isEmpty() ? null : json(body));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error(String.valueOf(e)));
        }
    }

    private boolean publicKeys() {
        return all("Settings").get("Settings").getBoolean("signingCertPublicAccess");
    }

    private boolean bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // A token stays valid here for the life of the server, because only membership is checked
        // and the exp claim never makes a token fail, unlike an OAuth server, which rejects
        // expired tokens.
        return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
    }

    /** The login page: signs in {@link #signedIn} for a client app and sends the browser back with a code. */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        // Only client_id, redirect_uri, state and code_challenge are read; response_type, scope
        // and nonce are ignored and no login page is shown, since the user is whoever signedIn
        // names at that moment.
        JsonObject app = find("Apps", "name", q.getOrDefault("client_id", ""));
        if (app == null || !app.getJsonArray("redirectUris").contains(Json.createValue(q.getOrDefault("redirect_uri", "")))
                || signedIn == null) {
            reply(ex, 400, error("invalid client, redirect_uri or user"));
            return;
        }
        String code = id();
        codes.put(code, Json.createObjectBuilder().add("client_id", q.get("client_id")).add("redirect_uri", q.get("redirect_uri"))
            .add("code_challenge", q.getOrDefault("code_challenge", "")).add("user", signedIn).build());
        ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code + "&state="
            + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        String[] client = basic == null ? new String[0]
            : new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject app = client.length < 2 ? null : find("Apps", "name", client[0]);
        if (app == null || !app.getString("clientSecret").equals(client[1]) || !app.getBoolean("active")) {
            reply(ex, 401, Json.createObjectBuilder().add("error", "invalid_client").build());
            return;
        }
        long now = Instant.now().getEpochSecond();
        JsonObjectBuilder reply = Json.createObjectBuilder().add("token_type", "Bearer").add("expires_in", 3600);
        if ("client_credentials".equals(form.get("grant_type"))) {
            String token = token(Json.createObjectBuilder().add("iss", ISSUER).add("sub", client[0]).add("client_id", client[0])
                .add("scope", form.getOrDefault("scope", "")).add("iat", now).add("exp", now + 3600).build());
            tokens.add(token);
            reply(ex, 200, reply.add("access_token", token).build());
            return;
        }
        // Any grant_type other than client_credentials and authorization_code, refresh_token
        // included, ends as invalid_grant, though user tokens claim offline_access; codes never
        // expire here, only their single use is kept, by remove().
        JsonObject grant = codes.remove(form.getOrDefault("code", ""));
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null
                || !grant.getString("client_id").equals(client[0]) || !grant.getString("redirect_uri").equals(form.get("redirect_uri"))
                || !(grant.getString("code_challenge").isEmpty() || grant.getString("code_challenge").equals(s256(form.get("code_verifier"))))) {
            reply(ex, 400, Json.createObjectBuilder().add("error", "invalid_grant").build());
            return;
        }
        // The id_token is the access token itself, with aud naming the domain and not the client,
        // whereas OpenID Connect requires an ID token's aud to contain the client_id and to echo a
        // nonce when one was sent.
        String token = token(userClaims(grant.getString("user"), client[0]));
        tokens.add(token);
        reply(ex, 200, reply.add("access_token", token).add("id_token", token).build());
    }

    private void admin(HttpExchange ex, String method, String[] path, Map<String, String> q, JsonObject body) throws IOException {
        String type = path[0];
        String id = path.length > 1 ? path[1] : null;
        switch (method + " " + type + (id == null ? "" : "/")) {
            case "POST Users/":
                if (".search".equals(id)) {
                    search(ex, body);
                    return;
                }
                break;
            case "POST Users": case "POST Me":
                if (find("Users", "userName", body.getString("userName")) != null) {
                    reply(ex, 409, error("A user with this userName already exists"));
                } else if (type.equals("Me") && !profileActive(body)) {
                    reply(ex, 400, error("No active self registration profile"));
                } else {
                    String uid = id();
                    JsonObject emails = body.getJsonArray("emails").getJsonObject(0);
                    JsonObject name = body.getJsonObject("name");
                    reply(ex, 201, put("Users", Json.createObjectBuilder(body).remove("password").add("id", uid)
                        .add("ocid", "ocid1.user.oc1.." + uid).add("active", true)
                        .add("displayName", name.getString("givenName") + " " + name.getString("familyName"))
                        .add("emails", Json.createArrayBuilder().add(Json.createObjectBuilder(emails).add("verified", false)))));
                }
                return;
            case "PUT UserStatusChanger/": case "PUT AppStatusChanger/":
                String target = type.equals("UserStatusChanger") ? "Users" : "Apps";
                JsonObject found = lookup(target, id);
                if (found == null) {
                    reply(ex, 404, error("Not found"));
                } else {
                    all(target).put(found.getString("id"), Json.createObjectBuilder(found).add("active", body.getBoolean("active")).build());
                    reply(ex, 200, body);
                }
                return;
            case "POST MePasswordResetRequestor":
                if (find("Users", "userName", body.getString("userName")) == null) {
                    reply(ex, 404, error("No such user"));
                } else {
                    reply(ex, 201, put(type, body));
                }
                return;
            case "POST Apps":
                reply(ex, 201, put(type, Json.createObjectBuilder(body).add("name", id()).add("clientSecret", id())));
                return;
            default:
                break;
        }
        JsonObject resource = id == null ? null : lookup(type, id);
        if (id != null && resource == null) {
            reply(ex, 404, error("Resource " + type + "/" + id + " not found"));
        } else if (method.equals("GET") && id == null) {
            reply(ex, 200, list(all(type).values(), q.get("filter"), 1, Integer.MAX_VALUE));
        } else if (method.equals("GET")) {
            reply(ex, 200, resource);
        } else if (method.equals("POST") && id == null) {
            reply(ex, 201, put(type, Json.createObjectBuilder(body)));
        } else if (method.equals("PATCH")) {
            for (JsonValue op : body.getJsonArray("Operations")) {
                resource = patch(resource, op.asJsonObject());
            }
            all(type).put(resource.getString("id"), resource);
            reply(ex, 200, resource);
        } else if (method.equals("DELETE")) {
            all(type).remove(resource.getString("id"));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            reply(ex, 405, error("Method not allowed"));
        }
    }

    private boolean profileActive(JsonObject me) {
        JsonObject profile = all("SelfRegistrationProfiles").get(me.getJsonObject(
            "urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User").getJsonObject("selfRegistrationProfile").getString("value"));
        return profile != null && profile.getBoolean("active");
    }

    private void search(HttpExchange ex, JsonObject request) throws IOException {
        reply(ex, 200, list(all("Users").values(), request.getString("filter", null), request.getInt("startIndex", 1), request.getInt("count", 50)));
    }

    private static JsonObject list(Iterable<JsonObject> all, String filter, int startIndex, int count) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : all) {
            if (filter == null || matches(r, filter)) {
                hits.add(r);
            }
        }
        JsonArrayBuilder page = Json.createArrayBuilder();
        // A startIndex below 1 makes skip() throw, which handle() turns into a 400, whereas SCIM
        // reads such a value as 1.
        hits.stream().skip(startIndex - 1L).limit(count).forEach(page::add);
        JsonArray resources = page.build();
        // This list response has no schemas member, which SCIM list responses carry.
        return Json.createObjectBuilder().add("Resources", resources).add("totalResults", hits.size())
            .add("startIndex", startIndex).add("itemsPerPage", resources.size()).build();
    }

    /** SCIM filters of 'ATTR sw "VALUE"' terms joined by 'or'. */
    private static boolean matches(JsonObject r, String filter) {
        // Only sw comparisons are understood, and one matching term makes a hit, so 'and' acts
        // like 'or'; terms with eq, co, pr, not or brackets are skipped, so a filter made only of
        // them matches nothing, unlike SCIM.
        Matcher m = Pattern.compile("(\\S+) sw \"((?:[^\"\\\\]|\\\\.)*)\"").matcher(filter);
        while (m.find()) {
            String prefix = m.group(2).replaceAll("\\\\(.)", "$1");
            JsonValue v = r.get(m.group(1));
            List<String> values = new ArrayList<>();
            if (v instanceof JsonArray) {
                v.asJsonArray().forEach(e -> values.add(e.asJsonObject().getString("value", "")));
            } else {
                values.add(text(r, m.group(1)));
            }
            if (values.stream().anyMatch(s -> s != null && s.startsWith(prefix))) {
                return true;
            }
        }
        return false;
    }

    /** A SCIM PatchOp operation: add, replace or remove at a dotted path, or at an extension's attribute (urn:...:attr). */
    private static JsonObject patch(JsonObject r, JsonObject op) {
        // A path is required here (its absence throws and gives a 400), whereas SCIM lets add and
        // replace omit it and merge the value object; filter paths such as emails[type eq
        // "work"].value become literal key names.
        String path = op.getString("path");
        List<String> keys = path.startsWith("urn:")
            ? Arrays.asList(path.substring(0, path.lastIndexOf(':')), path.substring(path.lastIndexOf(':') + 1))
            : Arrays.asList(path.split("\\."));
        return set(r, keys, op.getString("op").equals("remove") ? null : op.get("value"));
    }

    private static JsonObject set(JsonObject r, List<String> keys, JsonValue value) {
        JsonObjectBuilder b = Json.createObjectBuilder(r);
        String k = keys.get(0);
        if (keys.size() > 1) {
            return b.add(k, set(r.containsKey(k) ? r.getJsonObject(k) : JsonValue.EMPTY_JSON_OBJECT, keys.subList(1, keys.size()), value)).build();
        }
        // An add replaces the value outright, arrays included, where SCIM appends the given values
        // to a multi-valued attribute.
        return (value == null ? b.remove(k) : b.add(k, value)).build();
    }

    private JsonObject lookup(String type, String id) {
        JsonObject r = all(type).get(id);
        return r != null ? r : find(type, "ocid", id);
    }

    private JsonObject put(String type, JsonObjectBuilder resource) {
        return put(type, resource.build());
    }

    private JsonObject put(String type, JsonObject resource) {
        // meta holds only created, and a later PATCH or status change leaves it as is, whereas
        // SCIM meta also carries resourceType, lastModified and location.
        JsonObject stored = Json.createObjectBuilder(resource).add("id", resource.getString("id", id()))
            .add("meta", Json.createObjectBuilder().add("created", Instant.now().toString())).build();
        all(type).put(stored.getString("id"), stored);
        return stored;
    }

    private static String text(JsonObject r, String dotted) {
        JsonValue v = r;
        for (String k : dotted.split("\\.")) {
            v = v instanceof JsonObject ? ((JsonObject) v).get(k) : null;
        }
        return v == null ? null : v.getValueType() == JsonValue.ValueType.STRING ? ((jakarta.json.JsonString) v).getString() : v.toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static JsonObject error(String detail) {
        // Errors carry only detail, without the schemas and status members of a SCIM error
        // response.
        return Json.createObjectBuilder().add("detail", detail).build();
    }

    static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    private static String id() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Every reply, discovery and OAuth token responses included, is labelled
        // application/scim+json, where RFC 6749 token responses use application/json.
        ex.getResponseHeaders().add("Content-Type", "application/scim+json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Serves the domain until the process ends (for trying the program by hand; run with -Djdk.net.hosts.file). */
    public static void main(String[] args) throws Exception {
        Idcs idcs = start();
        idcs.signedIn = args.length > 0 ? args[0] : null;
        System.out.println("IDCS stand-in at " + idcs.domain + "; administrator token: " + idcs.adminToken);
    }
}
