/*
 * Checks a web client's Turnstile token by posting it, with the configured secret, to Cloudflare's
 * siteverify endpoint and mapping the JSON reply to an allow or block result. verify first
 * requires the provider to be active, reruns validateConfiguration, then reads an optional
 * idempotency key and client IP from deviceInfo before calling verifyWithCloudflare. A non-2xx
 * HTTP status surfaces as an exception, not as a block.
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

/**
 * Cloudflare Turnstile verification for web App Check attestation.
 */
public class TurnstileAttestationProvider extends AttestationProvider {

    private static final String SITEVERIFY_URL = "https://challenges.cloudflare.com/turnstile/v0/siteverify";

    public TurnstileAttestationProvider(AppCheckProvider providerConfig, Log log) {
        super(providerConfig, log);
    }

    @Override
    public AttestationResult verify(String attestationToken, String action, JsonObject deviceInfo) throws Exception {
        if (!isActive()) {
            return AttestationResult.block("Provider is disabled");
        }

        // Configuration is checked on every call, so a non-web platform or blank secretKey makes
        // verify throw instead of returning a block result.
        validateConfiguration();

        final String secretKey = getConfigString("secretKey");
        // With deviceInfo null or lacking these string members, neither the idempotency header nor
        // the remoteip field is sent.
        final String idempotencyKey = deviceInfo == null ? null : deviceInfo.getString("idempotencyKey", null);
        final String remoteIp = deviceInfo == null ? null : deviceInfo.getString("ipAddress", null);

        JsonObject verificationResponse = verifyWithCloudflare(secretKey, attestationToken, remoteIp, idempotencyKey);
        // A reply without a "success" member is treated as a failed verification.
        boolean success = verificationResponse.getBoolean("success", false);

        String hostname = verificationResponse.getString("hostname", "");
        String cdata = verificationResponse.getString("cdata", "");

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("hostname", hostname);
        // A blank cdata is left out of the metadata.
        if (cdata != null && !cdata.isBlank()) {
            metadata.put("cdata", cdata);
        }
        if (verificationResponse.containsKey("error-codes")) {
            // The error codes are stored as the JSON text of the array, not as a parsed list.
            metadata.put("errorCodes", verificationResponse.get("error-codes").toString());
        }

        if (!success) {
            // The block carries the same metadata, so hostname and error codes stay available when
            // verification fails.
            return AttestationResult.block("Turnstile verification failed", metadata);
        }

        // Turnstile yields only pass or fail, so every pass gets the fixed score 1.0.
        return AttestationResult.allow(1.0, action, metadata);
    }

    @Override
    public AppCheckProvider.ProviderType getProviderType() {
        return AppCheckProvider.ProviderType.TURNSTILE;
    }

    @Override
    public void validateConfiguration() throws Exception {
        if (getPlatform() != AppCheckProvider.Platform.WEB) {
            throw new Exception("Turnstile is only supported for web platform");
        }
        String secretKey = getConfigString("secretKey");
        if (secretKey == null || secretKey.trim().isEmpty()) {
            throw new Exception("Turnstile secretKey is required");
        }
    }

    private JsonObject verifyWithCloudflare(String secret, String token, String remoteIp, String idempotencyKey)
            throws Exception {
        String formData = "secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8) + "&response="
                + URLEncoder.encode(token, StandardCharsets.UTF_8);

        // remoteip is appended only when it has non-whitespace content.
        if (remoteIp != null && !remoteIp.trim().isEmpty()) {
            formData += "&remoteip=" + URLEncoder.encode(remoteIp, StandardCharsets.UTF_8);
        }

        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(SITEVERIFY_URL))
                .POST(HttpRequest.BodyPublishers.ofString(formData))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("Accept", "application/json");
        // The idempotency key travels as a request header, not as a form field.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            b.header("CF-Access-Idempotency-Key", idempotencyKey);
        }
        HttpRequest request = b.build();

        HttpClient client = HttpClient.newHttpClient();
        // send blocks until the whole response body has been read as a string.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        int statusCode = response.statusCode();
        if (statusCode < 200 || statusCode > 299) {
            throw new Exception("Cloudflare Turnstile API returned status: " + statusCode);
        }

        // readObject throws if the body is not a single JSON object.
        return Json.createReader(new StringReader(response.body())).readObject();
    }
}
