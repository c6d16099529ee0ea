/*
 * Verifies reCAPTCHA v3 tokens with Google's siteverify endpoint and maps the reply to an
 * AttestationResult. verify checks that the provider is active and configured for web with a
 * secretKey, then posts the token and optional IP through verifyWithGoogle. It blocks on an
 * unsuccessful reply, on an action mismatch or on a score below scoreThreshold (default 0.5),
 * tested in that order. An IOException from the call becomes a block result, while a non-2xx
 * status or an interrupted send still throws to the caller.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

public class ReCaptchaV3AttestationProvider extends AttestationProvider {
    private static final String SITEVERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    public ReCaptchaV3AttestationProvider(AppCheckProvider providerConfig, Log log) {
        super(providerConfig, log);
    }

    @Override
    public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
        if (!isActive()) {
            return AttestationResult.block("Provider is disabled");
        }

        validateConfiguration();

        String secretKey = getConfigString("secretKey");
        if (secretKey == null) {
            return AttestationResult.block("Secret key not configured");
        }

        String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);
        JsonObject verificationResponse;
        try {
            verificationResponse = verifyWithGoogle(secretKey, attestationToken, remoteIp);
        } catch (IOException e) {
            // Only the message is logged, and the caller gets a block result instead of the
            // exception.
            log.warning("reCAPTCHA siteverify call failed: " + e.getMessage());
            return AttestationResult.block("Verification service unavailable");
        }

        boolean success = verificationResponse.getBoolean("success", false);
        // A missing action or hostname becomes an empty string and a missing score becomes 0.0, so
        // a reply without an action always fails the match below.
        String vAction = verificationResponse.containsKey("action") ? verificationResponse.getString("action") : "";
        String vHostname = verificationResponse.containsKey("hostname") ? verificationResponse.getString("hostname") : "";
        double score = verificationResponse.containsKey("score")
            ? verificationResponse.getJsonNumber("score").doubleValue()
            : 0.0;

        double threshold = getConfigDouble("scoreThreshold", 0.5);
        // Unlike the Enterprise provider, a null expected action never matches here, so every
        // allowed call must supply the action it expects.
        boolean actionMatches = action != null && action.equals(vAction);

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("hostname", vHostname);
        metadata.put("verifiedAction", vAction);
        metadata.put("score", score);

        if (!success) {
            return AttestationResult.block("reCAPTCHA verification failed", metadata);
        }
        if (!actionMatches) {
            return AttestationResult.block("reCAPTCHA action mismatch", metadata);
        }
        // The comparison is inclusive: with the default threshold, 0.5 passes and 0.4 is blocked.
        if (score >= threshold) {
            return AttestationResult.allow(score, action, metadata);
        }
        return AttestationResult.block("reCAPTCHA score too low", metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.RECAPTCHA_V3;
    }

    @Override
    public void validateConfiguration() throws Exception {
        if (getPlatform() != AppCheckProvider.Platform.WEB) {
            throw new Exception("reCAPTCHA is only supported for web platform");
        }
        String secretKey = getConfigString("secretKey");
        if (secretKey == null || secretKey.trim().isEmpty()) {
            throw new Exception("reCAPTCHA secretKey is required");
        }
    }

    /**
     * Encodes with the charset name "UTF-8"; that overload declares UnsupportedEncodingException,
     * a kind of IOException, which verify's catch would turn into a block. Each call creates a new
     * HttpClient.
     */
    private JsonObject verifyWithGoogle(String secret, String token, String remoteIp) throws IOException, Exception {
        String formData = "secret=" + URLEncoder.encode(secret, "UTF-8") +
                "&response=" + URLEncoder.encode(token, "UTF-8");

        if (remoteIp != null && !remoteIp.trim().isEmpty()) {
            formData += "&remoteip=" + URLEncoder.encode(remoteIp, "UTF-8");
        }

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(SITEVERIFY_URL))
            .POST(HttpRequest.BodyPublishers.ofString(formData))
            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .header("Accept", "application/json")
            .build();

        HttpResponse<String> response = HttpClient.newHttpClient()
            .send(request, HttpResponse.BodyHandlers.ofString());

        int statusCode = response.statusCode();
        if (statusCode < 200 || statusCode > 299) {
            throw new Exception("Google reCAPTCHA API returned status: " + statusCode);
        }

        return Json.createReader(new StringReader(response.body())).readObject();
    }

    /**
     * Returns the default when the config is null, the key is absent or JSON null, or the value is
     * not a number.
     */
    private double getConfigDouble(String key, double defaultValue) {
        try {
            JsonObject cfg = providerConfig.getConfig();
            if (cfg == null || !cfg.containsKey(key) || cfg.isNull(key)) {
                return defaultValue;
            }
            return cfg.getJsonNumber(key).doubleValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
