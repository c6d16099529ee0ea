/*
 * Checks an hCaptcha response token against the hCaptcha siteverify endpoint and turns the reply
 * into an AttestationResult. verify returns a block result at once if the provider is inactive.
 * Otherwise it runs validateConfiguration, which throws unless the platform is web and a secretKey
 * is set, then posts the form through verifyWithHCaptcha. A successful reply allows with a fixed
 * score of 1.0, anything else blocks, and the hostname and error codes are copied into metadata
 * when present.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

public class HCaptchaAttestationProvider extends AttestationProvider {
    private static final String SITEVERIFY_URL = "https://hcaptcha.com/siteverify";

    public HCaptchaAttestationProvider(AppCheckProvider providerConfig, Log log) {
        super(providerConfig, log);
    }

    @Override
    public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
        if (!isActive()) {
            return AttestationResult.block("Provider is disabled");
        }

        validateConfiguration();

        String secretKey = getConfigString("secretKey");
        // The IP is optional; a null deviceInfo or a missing ipAddress just leaves remoteip out of
        // the form.
        String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

        JsonObject verificationResponse = verifyWithHCaptcha(secretKey, attestationToken, remoteIp);
        // A reply without a success field counts as a failure.
        boolean success = verificationResponse.getBoolean("success", false);

        Map<String, Object> metadata = new HashMap<>();
        if (verificationResponse.containsKey("hostname")) {
            metadata.put("hostname", verificationResponse.getString("hostname", ""));
        }
        if (verificationResponse.containsKey("error-codes")) {
            // The error codes are stored as their JSON text rather than as a list.
            metadata.put("errorCodes", verificationResponse.get("error-codes").toString());
        }

        if (!success) {
            return AttestationResult.block("hCaptcha verification failed", metadata);
        }

        // No score is taken from the reply, so every passing check reports 1.0.
        return AttestationResult.allow(1.0, action, metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.HCAPTCHA;
    }

    @Override
    public void validateConfiguration() throws Exception {
        if (getPlatform() != AppCheckProvider.Platform.WEB) {
            throw new Exception("hCaptcha is only supported for web platform");
        }
        String secretKey = getConfigString("secretKey");
        if (secretKey == null || secretKey.trim().isEmpty()) {
            throw new Exception("hCaptcha secretKey is required");
        }
    }

    /**
     * Builds a URL-encoded form with secret and response, plus remoteip only if it is non-blank.
     * Each call creates a new HttpClient. A non-2xx status throws, and a 2xx body that is not a
     * JSON object fails in the reader.
     */
    private JsonObject verifyWithHCaptcha(String secret, String token, String remoteIp) throws Exception {
        String formData = "secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8) +
                "&response=" + URLEncoder.encode(token, StandardCharsets.UTF_8);

        if (remoteIp != null && !remoteIp.trim().isEmpty()) {
            formData += "&remoteip=" + URLEncoder.encode(remoteIp, StandardCharsets.UTF_8);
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
            throw new Exception("hCaptcha API returned status: " + statusCode);
        }

        return Json.createReader(new StringReader(response.body())).readObject();
    }
}
