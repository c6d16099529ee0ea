/*
 * Checks an android app's Play Integrity token with two network calls on each verify(). It signs a
 * JWT with the configured service account's key, trades it at the account's token_uri for an
 * access token, then posts the integrity token to decodeIntegrityToken under the account's
 * universe domain. The decoded payload's package name, nonce, app recognition, signing
 * certificate, licensing and device verdicts are then checked in turn against the provider
 * configuration. The first rule that fails gives a block result. Configuration and service account
 * are read again from providerConfig on every call.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Google Play Integrity verification for android App Check attestation: signs in to Google with the configured
 * service account (JWT bearer grant at its token_uri), decodes the integrity token through decodeIntegrityToken and
 * applies the configured verdict rules to the decoded payload.
 */
public class PlayIntegrityAttestationProvider extends AttestationProvider {

    private static final String SCOPE = "https://www.googleapis.com/auth/playintegrity";
    private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    /**
     * Lifetime of the signed assertion: exp is iat plus 3600 seconds, e.g. iat 1000 gives exp
     * 4600.
     */
    private static final int ASSERTION_TTL_SECONDS = 3600;

    public PlayIntegrityAttestationProvider(AppCheckProvider providerConfig, Log log) {
        super(providerConfig, log);
    }

    @Override
    public AttestationResult verify(String integrityToken, String action, JsonObject deviceInfo) throws Exception {
        // A disabled provider blocks before the configuration is checked or any network call is
        // made.
        if (!isActive()) {
            return AttestationResult.block("Provider is disabled");
        }

        // Invalid configuration throws out of verify() instead of giving a block result.
        validateConfiguration();

        // Trimmed here as in validateConfiguration, so spaces around the configured name don't
        // affect the comparison below.
        String packageName = getConfigString("packageName").trim();
        JsonObject serviceAccount = serviceAccount();

        JsonObject payload;
        // Only an IOException from either call becomes a block; a non-2xx status throws Exception,
        // which is not caught here and reaches the caller.
        try {
            String accessToken = fetchAccessToken(serviceAccount);
            payload = decodeIntegrityToken(serviceAccount.getString("universe_domain"), packageName, integrityToken,
                    accessToken);
        } catch (IOException e) {
            log.warning("Play Integrity call failed: " + e.getMessage());
            return AttestationResult.block("Verification service unavailable");
        }
        // Null means the decode endpoint answered 400.
        if (payload == null) {
            return AttestationResult.block("Play Integrity token rejected");
        }

        // object() gives an empty object for a missing section, so the getString defaults below
        // apply instead of failing.
        JsonObject requestDetails = object(payload, "requestDetails");
        JsonObject appIntegrity = object(payload, "appIntegrity");
        JsonObject deviceIntegrity = object(payload, "deviceIntegrity");
        JsonObject accountDetails = object(payload, "accountDetails");

        String appVerdict = appIntegrity.getString("appRecognitionVerdict", "");
        String licensingVerdict = accountDetails.getString("appLicensingVerdict", "");
        // A missing or JSON-null verdict list counts as empty, which fails any required device
        // verdict.
        JsonArray deviceVerdicts = deviceIntegrity.containsKey("deviceRecognitionVerdict")
                && !deviceIntegrity.isNull("deviceRecognitionVerdict")
                ? deviceIntegrity.getJsonArray("deviceRecognitionVerdict") : JsonValue.EMPTY_JSON_ARRAY;

        // Built before the checks so every block result from here on carries the verdicts that
        // caused it.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("packageName", requestDetails.getString("requestPackageName", ""));
        metadata.put("appRecognitionVerdict", appVerdict);
        metadata.put("appLicensingVerdict", licensingVerdict);
        metadata.put("deviceRecognitionVerdict", deviceVerdicts.toString());

        // A payload without requestPackageName compares as empty and is blocked, since the
        // configured name is non-blank.
        if (!packageName.equals(requestDetails.getString("requestPackageName", ""))) {
            return AttestationResult.block("Play Integrity package name mismatch", metadata);
        }
        // The nonce is compared only when the caller passed a non-blank challengeNonce in
        // deviceInfo; otherwise any payload nonce passes.
        String challengeNonce = deviceInfo == null ? null : deviceInfo.getString("challengeNonce", null);
        if (challengeNonce != null && !challengeNonce.isBlank()
                && !challengeNonce.equals(requestDetails.getString("nonce", ""))) {
            return AttestationResult.block("Play Integrity nonce mismatch", metadata);
        }
        // configFlag is false when the key is absent, so recognition and licensing are enforced
        // only when configured.
        if (configFlag("requirePlayRecognized") && !"PLAY_RECOGNIZED".equals(appVerdict)) {
            return AttestationResult.block("Play Integrity app not recognized", metadata);
        }
        // Unlike the flags, this check always runs, since validateConfiguration demands a
        // 64-character fingerprint.
        if (!hasCertificate(appIntegrity, configCertificate())) {
            return AttestationResult.block("Play Integrity app certificate mismatch", metadata);
        }
        if (configFlag("requireLicensed") && !"LICENSED".equals(licensingVerdict)) {
            return AttestationResult.block("Play Integrity app not licensed", metadata);
        }
        String requiredVerdict = requiredDeviceVerdict();
        // The verdict must be an exact element of the list, e.g. level device requires
        // MEETS_DEVICE_INTEGRITY.
        if (requiredVerdict != null && !deviceVerdicts.contains(Json.createValue(requiredVerdict))) {
            return AttestationResult.block("Play Integrity device integrity too low", metadata);
        }

        // Passing every rule gives a fixed score of 1.0.
        return AttestationResult.allow(1.0, action, metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.PLAY_INTEGRITY;
    }

    @Override
    public void validateConfiguration() throws Exception {
        // Called at the start of every verify(), so configuration is checked again on each
        // verification.
        if (getPlatform() != AppCheckProvider.Platform.ANDROID) {
            throw new Exception("Play Integrity is only supported for android platform");
        }
        String packageName = getConfigString("packageName");
        if (packageName == null || packageName.trim().isEmpty()) {
            throw new Exception("Play Integrity packageName is required");
        }
        JsonObject serviceAccount = serviceAccount();
        // All four fields are later read with getString without a default, so they are required
        // here.
        for (String field : new String[] { "client_email", "private_key", "token_uri", "universe_domain" }) {
            if (serviceAccount.getString(field, "").isBlank()) {
                throw new Exception("Play Integrity serviceAccountJson missing field: " + field);
            }
        }
        // Colons and whitespace are already stripped, so a colon-separated SHA-256 fingerprint of
        // 32 bytes passes as 64 hex digits.
        if (configCertificate().length() != 64) {
            throw new Exception("Play Integrity sha256CertFingerprint is required");
        }
    }

    /** The service account, given as a JSON object or as its JSON text. */
    private JsonObject serviceAccount() throws Exception {
        JsonObject config = providerConfig.getConfig();
        JsonValue value = config.get("serviceAccountJson");
        // A JSON object is used as it is; a string holding JSON text is parsed again on each call.
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        if (value instanceof JsonString) {
            try {
                return Json.createReader(new StringReader(((JsonString) value).getString())).readObject();
            } catch (RuntimeException e) {
                throw new Exception("Play Integrity serviceAccountJson must be valid JSON", e);
            }
        }
        throw new Exception("Play Integrity serviceAccountJson is required");
    }

    /** Signs in as the service account: a signed JWT exchanged at the account's token_uri for an access token. */
    private String fetchAccessToken(JsonObject serviceAccount) throws Exception {
        String tokenUri = serviceAccount.getString("token_uri");
        long now = Instant.now().getEpochSecond();
        // kid is sent empty when the account has no private_key_id.
        JsonObject header = Json.createObjectBuilder()
                .add("alg", "RS256")
                .add("typ", "JWT")
                .add("kid", serviceAccount.getString("private_key_id", ""))
                .build();
        JsonObject claims = Json.createObjectBuilder()
                .add("iss", serviceAccount.getString("client_email"))
                .add("scope", SCOPE)
                .add("aud", tokenUri)
                .add("iat", now)
                .add("exp", now + ASSERTION_TTL_SECONDS)
                .build();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // JWS compact form: unpadded base64url header and claims joined by a dot, then the RS256
        // signature appended as a third part.
        String signingInput = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initSign(privateKey(serviceAccount.getString("private_key")));
        // ASCII suffices because base64url output and the dot are ASCII.
        rs256.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        String assertion = signingInput + "." + b64.encodeToString(rs256.sign());

        // Form-encoded because the request is sent as application/x-www-form-urlencoded.
        String formData = "grant_type=" + URLEncoder.encode(JWT_BEARER_GRANT, StandardCharsets.UTF_8)
                + "&assertion=" + URLEncoder.encode(assertion, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(tokenUri))
                .POST(HttpRequest.BodyPublishers.ofString(formData))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("Accept", "application/json")
                .build();

        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofString());

        int statusCode = response.statusCode();
        // A non-2xx answer throws Exception rather than IOException, so verify() does not turn it
        // into a block.
        if (statusCode < 200 || statusCode > 299) {
            throw new Exception("Google OAuth token endpoint returned status: " + statusCode);
        }
        // A body that is not a JSON object makes readObject throw.
        String accessToken = Json.createReader(new StringReader(response.body())).readObject()
                .getString("access_token", null);
        if (accessToken == null || accessToken.isBlank()) {
            throw new Exception("Google OAuth token endpoint returned no access_token");
        }
        return accessToken;
    }

    /** The decoded token's tokenPayloadExternal; null when Play Integrity refuses the token. */
    private JsonObject decodeIntegrityToken(String universeDomain, String packageName, String integrityToken,
            String accessToken) throws Exception {
        String url = "https://playintegrity." + universeDomain.trim() + "/v1/"
                + URLEncoder.encode(packageName, StandardCharsets.UTF_8) + ":decodeIntegrityToken";
        JsonObject requestBody = Json.createObjectBuilder().add("integrity_token", integrityToken).build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build();

        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofString());

        int statusCode = response.statusCode();
        // 400 is treated as a refused token rather than a service fault: it is logged at fine
        // level and returned as null, so verify() blocks with a rejection reason.
        if (statusCode == 400) {
            log.fine("Play Integrity refused the token: " + response.body());
            return null;
        }
        if (statusCode < 200 || statusCode > 299) {
            throw new Exception("Play Integrity API returned status: " + statusCode);
        }
        // A response without tokenPayloadExternal yields an empty object, which then fails the
        // package name check.
        return object(Json.createReader(new StringReader(response.body())).readObject(), "tokenPayloadExternal");
    }

    private static PrivateKey privateKey(String pem) throws Exception {
        // Strips the PEM armour lines and all whitespace, newlines included, leaving the base64 of
        // a PKCS#8 key.
        String base64 = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s+", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static JsonObject object(JsonObject parent, String key) {
        // A null parent, or a key holding anything other than an object, gives the shared empty
        // object.
        JsonValue value = parent == null ? null : parent.get(key);
        return value instanceof JsonObject ? (JsonObject) value : JsonValue.EMPTY_JSON_OBJECT;
    }

    /** One of the app's signing certificates (base64url SHA-256 digests) is the configured (hex) one. */
    private static boolean hasCertificate(JsonObject appIntegrity, String expectedHex) {
        // A missing or non-array digest list fails the check.
        JsonValue digests = appIntegrity.get("certificateSha256Digest");
        if (!(digests instanceof JsonArray)) {
            return false;
        }
        for (JsonValue digest : (JsonArray) digests) {
            if (digest instanceof JsonString) {
                try {
                    // Standard base64 characters are mapped to their URL-safe forms and padding is
                    // dropped, so both encodings decode; a 32-byte SHA-256 digest becomes 64 hex
                    // characters for the comparison.
                    byte[] raw = Base64.getUrlDecoder().decode(((JsonString) digest).getString().replace('+', '-')
                            .replace('/', '_').replace("=", ""));
                    // Case is ignored because the configured hex may be upper case, as in
                    // colon-separated fingerprints.
                    if (HexFormat.of().formatHex(raw).equalsIgnoreCase(expectedHex)) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // not a base64 digest
                }
            }
        }
        return false;
    }

    private String configCertificate() {
        // sha256CertFingerprint is asked for first, with appCertSha256 passed as its fallback and
        // an empty string as that key's fallback.
        String sha = getConfigString("sha256CertFingerprint", getConfigString("appCertSha256", ""));
        // e.g. AB:CD EF becomes ABCDEF.
        return sha.replace(":", "").replaceAll("\\s+", "");
    }

    private boolean configFlag(String key) {
        JsonValue value = providerConfig.getConfig().get(key);
        // Only JSON true, or a string equal to true ignoring case and surrounding spaces, counts;
        // anything else, absence included, is false.
        return value == JsonValue.TRUE
                || (value instanceof JsonString && "true".equalsIgnoreCase(((JsonString) value).getString().trim()));
    }

    /**
     * The device verdict the configured minimum level (none, basic, device, strong or one of their longer names, as
     * the provider console accepts them) asks for; null when the level asks for no device check.
     */
    private String requiredDeviceVerdict() throws Exception {
        // Same fallback pattern as the certificate: minimumDeviceIntegrityLevel first, then
        // minDeviceIntegrityLevel, compared in lower case.
        String level = getConfigString("minimumDeviceIntegrityLevel", getConfigString("minDeviceIntegrityLevel", ""))
                .trim().toLowerCase(Locale.ROOT);
        // Any name containing check is read as asking for no device check, before the verdict
        // words are tried.
        if (level.equals("none") || level.contains("check")) {
            return null;
        }
        // Strongest first, so a name containing more than one word maps to the stronger verdict;
        // e.g. basic gives MEETS_BASIC_INTEGRITY.
        for (String verdict : new String[] { "strong", "device", "basic" }) {
            if (level.contains(verdict)) {
                return "MEETS_" + verdict.toUpperCase(Locale.ROOT) + "_INTEGRITY";
            }
        }
        // A level matching none of the words, an empty one included, throws, so verify() cannot
        // succeed until a level is configured.
        throw new Exception("Play Integrity minimumDeviceIntegrityLevel must be one of: none, basic, device, strong");
    }
}
