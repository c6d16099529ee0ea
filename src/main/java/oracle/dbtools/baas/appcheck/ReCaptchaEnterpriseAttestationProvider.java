/*
 * Verifies web tokens by creating a reCAPTCHA Enterprise assessment through the Google REST API
 * and mapping the reply to an AttestationResult. verify checks that the provider is active and
 * configured, then sends the token, the expected action and the optional user agent and IP through
 * createAssessment. It reads validity, the verified action and the risk score from the reply. The
 * checks run in a fixed order: token validity, then action match, then score against
 * scoreThreshold (default 0.5). The first failing check decides the block reason, and the same
 * metadata map goes with every result after the call.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

public class ReCaptchaEnterpriseAttestationProvider extends AttestationProvider {
    public ReCaptchaEnterpriseAttestationProvider(AppCheckProvider providerConfig, Log log) {
        super(providerConfig, log);
    }

    @Override
    public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
        if (!isActive()) {
            return AttestationResult.block("Provider is disabled");
        }

        validateConfiguration();

        String projectId = getConfigString("projectId");
        String apiKey = getConfigString("apiKey");
        String userAgent = deviceInfo == null ? null : deviceInfo.getString("userAgent", null);
        String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

        JsonObject assessment = createAssessment(projectId, apiKey, attestationToken, action, userAgent, remoteIp);
        JsonObject tokenProps = assessment.getJsonObject("tokenProperties");
        JsonObject riskAnalysis = assessment.getJsonObject("riskAnalysis");
        // A missing tokenProperties object or a missing valid flag counts as invalid.
        boolean valid = tokenProps != null && tokenProps.getBoolean("valid", false);
        String invalidReason = tokenProps == null ? "" : tokenProps.getString("invalidReason", "");
        String vAction = tokenProps == null ? "" : tokenProps.getString("action", "");

        // A missing riskAnalysis or score gives 0.0, which then passes only a threshold of 0.0 or
        // lower.
        double score = riskAnalysis == null || !riskAnalysis.containsKey("score")
            ? 0.0
            : riskAnalysis.getJsonNumber("score").doubleValue();

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("valid", valid);
        metadata.put("verifiedAction", vAction);
        metadata.put("score", score);
        if (invalidReason != null && !invalidReason.isBlank()) {
            metadata.put("invalidReason", invalidReason);
        }
        if (riskAnalysis != null && riskAnalysis.containsKey("reasons")) {
            // The risk reasons are stored as their JSON text.
            metadata.put("riskReasons", riskAnalysis.get("reasons").toString());
        }

        if (!valid) {
            return AttestationResult.block("reCAPTCHA Enterprise token invalid", metadata);
        }

        // A null expected action skips this check. Any other action must equal the verified one
        // exactly, so "login" against "LOGIN" blocks.
        if (action != null && !action.equals(vAction)) {
            return AttestationResult.block("reCAPTCHA Enterprise action mismatch", metadata);
        }

        double threshold = getConfigDouble("scoreThreshold", 0.5);
        // The comparison is inclusive: with the default 0.5, a score of exactly 0.5 is allowed and
        // 0.49 is blocked.
        if (score >= threshold) {
            return AttestationResult.allow(score, action, metadata);
        }

        return AttestationResult.block("reCAPTCHA Enterprise score too low", metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.RECAPTCHA_ENTERPRISE;
    }

    @Override
    public void validateConfiguration() throws Exception {
        if (getPlatform() != AppCheckProvider.Platform.WEB) {
            throw new Exception("reCAPTCHA Enterprise is only supported for web platform");
        }
        String projectId = getConfigString("projectId");
        String apiKey = getConfigString("apiKey");
        if (projectId == null || projectId.trim().isEmpty()) {
            throw new Exception("reCAPTCHA Enterprise projectId is required");
        }
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new Exception("reCAPTCHA Enterprise apiKey is required");
        }
    }

    /**
     * The project id and key go into the URL as given. The event carries the token, plus
     * expectedAction when it is non-null and userAgent and userIpAddress only when they are
     * non-blank. A non-2xx status throws.
     */
    private JsonObject createAssessment(String projectId, String apiKey, String token, String expectedAction, String userAgent, String remoteIp) throws Exception {
        String url = "https://recaptchaenterprise.googleapis.com/v1/projects/" + projectId + "/assessments?key=" + apiKey;

        JsonObjectBuilder event = Json.createObjectBuilder()
            .add("token", token);
        if (expectedAction != null) {
            event.add("expectedAction", expectedAction);
        }
        if (userAgent != null && !userAgent.isBlank()) {
            event.add("userAgent", userAgent);
        }
        if (remoteIp != null && !remoteIp.isBlank()) {
            event.add("userIpAddress", remoteIp);
        }

        JsonObject requestBody = Json.createObjectBuilder()
            .add("event", event)
            .build();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build();

        HttpResponse<String> response = HttpClient.newHttpClient()
            .send(request, HttpResponse.BodyHandlers.ofString());

        int status = response.statusCode();
        if (status < 200 || status > 299) {
            throw new Exception("reCAPTCHA Enterprise API returned status: " + status);
        }

        return Json.createReader(new StringReader(response.body())).readObject();
    }

    /**
     * Returns the default when the config is null, the key is absent or JSON null, or the value is
     * not a number; the ClassCastException from getJsonNumber is caught.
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
