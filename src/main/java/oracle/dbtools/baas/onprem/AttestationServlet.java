/*
 * Exchanges a client's third-party attestation token (captcha or device integrity) for a minted
 * attestation token bound to a project. doPost reads the JSON body and consumes the optional
 * one-time challenge nonce from the shared credentials map. It then resolves the provider key by
 * matching the app's platform in the database against the apiKey, the body's provider and the
 * instance id header. Next it loads and checks the provider configuration, builds a verifier for
 * the provider type and, on an allow result, mints a token using scope and TTL from that
 * configuration. Helpers either write the error response themselves and return null, or throw
 * private exceptions that doPost maps to status codes.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.appcheck.AppCheckKeyUtils;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.appcheck.AttestationProvider;
import oracle.dbtools.baas.appcheck.AttestationResult;
import oracle.dbtools.baas.appcheck.AttestationTokenService;
import oracle.dbtools.baas.appcheck.HCaptchaAttestationProvider;
import oracle.dbtools.baas.appcheck.PlayIntegrityAttestationProvider;
import oracle.dbtools.baas.appcheck.ReCaptchaEnterpriseAttestationProvider;
import oracle.dbtools.baas.appcheck.ReCaptchaV3AttestationProvider;
import oracle.dbtools.baas.appcheck.TurnstileAttestationProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The project_id segment of this template is what getProjectId reads back from the matched
 * request.
 */
@Dispatches({
        @PathTemplate(name = "resources", value = "/_/baas-services/appcheck/:project_id/attest"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class AttestationServlet extends BAASOperationServlet {

    // Fallback lifetime used when the provider configuration has no usable ttlSeconds value.
    private static final int DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS = 3600;
    // Two spellings of the instance id header; resolveInstanceId tries this one first and the
    // alternate only if this is absent or blank.
    private static final String INSTANCE_ID_HEADER = "X-BAAS-Instance-Id";
    private static final String INSTANCE_ID_HEADER_ALT = "X-BAAS-InstanceId";

    private final CryptoAgent crypto;
    // Built in the constructor over the injected connection; both provider lookups in a request go
    // through it.
    private final AppCheckProviderManager providerManager;
    private final AttestationTokenService tokenService;
    // Holds challenge nonce state as JSON text keyed by the nonce string; an entry is removed once
    // it has passed every binding check.
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;

    // Tries the exact header name first, then scans all header names case-insensitively. Any
    // exception during the scan is swallowed and yields null, as do a null request or a null or
    // blank name.
    private static String getHeaderIgnoreCase(HttpServletRequest req, String headerName) {
        if (req == null || headerName == null || headerName.isBlank()) return null;
        String direct = req.getHeader(headerName);
        if (direct != null) return direct;
        try {
            Enumeration<String> names = req.getHeaderNames();
            while (names != null && names.hasMoreElements()) {
                String n = names.nextElement();
                if (n != null && n.equalsIgnoreCase(headerName)) {
                    return req.getHeader(n);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Accepts scope either as a JSON array of strings or as one whitespace-separated string.
    // Non-string array elements and blank parts are skipped and values are trimmed; the set
    // collapses duplicates. For example "read  write read" gives {read, write}. Any other value
    // type, or any exception, yields an empty set.
    private static Set<String> getScopesFromProvider(AppCheckProvider providerConfig) {
        if (providerConfig == null || providerConfig.getConfig() == null) {
            return Set.of();
        }
        JsonObject cfg = providerConfig.getConfig();
        if (!cfg.containsKey("scope") || cfg.isNull("scope")) {
            return Set.of();
        }
        try {
            HashSet<String> set = new HashSet<>();
            JsonValue value = cfg.get("scope");
            if (value != null && value.getValueType() == JsonValue.ValueType.ARRAY) {
                JsonArray arr = cfg.getJsonArray("scope");
                for (JsonValue v : arr) {
                    if (v == null || v.getValueType() != JsonValue.ValueType.STRING) {
                        continue;
                    }
                    String s = ((JsonString) v).getString();
                    if (s != null && !s.isBlank()) {
                        set.add(s.trim());
                    }
                }
            } else if (value != null && value.getValueType() == JsonValue.ValueType.STRING) {
                // Splitting on whitespace runs gives an empty first element when the string starts
                // with whitespace; the blank check below drops it.
                String scopeStr = cfg.getString("scope", "");
                for (String part : scopeStr.split("\\s+")) {
                    if (part != null && !part.isBlank()) {
                        set.add(part.trim());
                    }
                }
            }
            return Collections.unmodifiableSet(set);
        } catch (Exception ignored) {
            return Set.of();
        }
    }

    // A missing, null or non-positive ttlSeconds falls back to 3600, so 0 or -5 give 3600 while
    // 900 gives 900. A non-numeric value such as the string "900" also gives 3600 through getInt's
    // default.
    private static int getTokenTtlSeconds(AppCheckProvider providerConfig) {
        if (providerConfig == null || providerConfig.getConfig() == null) {
            return DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS;
        }
        JsonObject cfg = providerConfig.getConfig();
        if (!cfg.containsKey("ttlSeconds") || cfg.isNull("ttlSeconds")) {
            return DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS;
        }
        int ttl = cfg.getInt("ttlSeconds", DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS);
        return ttl > 0 ? ttl : DEFAULT_ATTESTATION_TOKEN_TTL_SECONDS;
    }

    // Copies every deviceInfo entry into a new object and adds the nonce last, so a challengeNonce
    // key sent inside deviceInfo is replaced by the validated one. A null or blank nonce returns
    // deviceInfo unchanged, which may be null.
    private static JsonObject withChallengeNonce(JsonObject deviceInfo, String challengeNonce) {
        if (challengeNonce == null || challengeNonce.isBlank()) {
            return deviceInfo;
        }
        JsonObjectBuilder b = Json.createObjectBuilder();
        if (deviceInfo != null) {
            for (Map.Entry<String, JsonValue> e : deviceInfo.entrySet()) {
                b.add(e.getKey(), e.getValue());
            }
        }
        b.add("challengeNonce", challengeNonce);
        return b.build();
    }

    // The provider manager and token service are created per servlet instance over the same
    // injected connection.
    @Inject
    public AttestationServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto,
            BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.providerManager = new AppCheckProviderManager(conn, crypto, log);
        this.tokenService = new AttestationTokenService(conn, log);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("AttestationServlet doPost");

        String projectId = getProjectId(req);

        try {
            JsonObject body = BAAS.Request.readBody(req.getInputStream());

            String providerId = body.getString("provider", null);
            String attestationToken = body.getString("attestationToken", null);
            String action = body.getString("action", null);
            // getJsonObject gives null when deviceInfo is absent, but throws ClassCastException
            // when it is present with another JSON type; that reaches the generic catch as a 500.
            JsonObject deviceInfo = body.getJsonObject("deviceInfo");
            String challengeNonce = body.getString("challengeNonce", null);
            // The API key comes from the request parameters, not the JSON body.
            String apiKey = req.getParameter("apiKey");
            String instanceId = resolveInstanceId(body, req);

            // provider is not required at this point; resolveProviderSelection rejects its absence
            // later.
            if (attestationToken == null || action == null) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                        "Missing required fields: attestationToken, action");
                return;
            }

            if (apiKey == null || apiKey.isBlank()) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Incorrect API key");
                return;
            }

            // The nonce is checked and removed before provider selection. A valid nonce is
            // therefore used up even when a later step rejects the request.
            String resolvedChallengeNonce = consumeAndValidateChallengeNonce(projectId, apiKey, challengeNonce);
            // A null selection means an error response has already been written.
            ProviderSelection selection = resolveProviderSelection(projectId, apiKey, providerId, instanceId, resp);
            if (selection == null) {
                return;
            }
            String canonicalProviderId = selection.providerKey;

            // Get provider configuration
            AppCheckProvider providerConfig = providerManager.getProvider(projectId, canonicalProviderId);

            if (providerConfig == null) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Provider not found");
                return;
            }

            if (!providerConfig.isActive()) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Provider is disabled");
                return;
            }

            // Null means the provider type was unsupported and a 400 has already been written.
            AttestationProvider attestationProvider = createAttestationProvider(providerConfig, resp);
            if (attestationProvider == null) {
                return;
            }

            JsonObject verificationContext = withChallengeNonce(deviceInfo, resolvedChallengeNonce);
            AttestationResult result = attestationProvider.verify(attestationToken, action, verificationContext);

            // A deny result returns 403 with the verifier's own message; only an allow result
            // reaches token minting.
            if (result.isAllow()) {
                JsonObject response = createSuccessResponse(projectId, canonicalProviderId, result,
                        selection.tokenSubject);
                BAAS.Response.onSuccess(resp, response);
            } else {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, result.getErrorMessage());
            }

        } catch (AppCheckProviderManager.KeyStoreUnavailableException e) {
            // Each catch maps a specific failure. IllegalArgumentException comes from key
            // canonicalization outside the selection helper's own try and gives 400.
            // RequestValidationException carries its own status, and TokenMintingException gives a
            // fixed 500. Anything else gives a 500 that includes the exception message.
            BAAS.Response.onError(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "Provider configuration store is temporarily unavailable");
        } catch (IllegalArgumentException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid provider identifier: " + e.getMessage());
        } catch (RequestValidationException e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
        } catch (TokenMintingException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Token generation failed");
        } catch (Exception e) {
            log.warning("Error in attestation verification: " + e.getMessage());
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Attestation verification failed: " + e.getMessage());
        }
    }

    private AttestationProvider createAttestationProvider(AppCheckProvider providerConfig, HttpServletResponse resp)
            throws Exception {
        // Five provider types get a verifier built from the same configuration and logger; any
        // other type writes a 400 naming the type value and returns null.
        switch (providerConfig.getProviderType()) {
            case RECAPTCHA_V3:
                return new ReCaptchaV3AttestationProvider(providerConfig, log);
            case TURNSTILE:
                return new TurnstileAttestationProvider(providerConfig, log);
            case HCAPTCHA:
                return new HCaptchaAttestationProvider(providerConfig, log);
            case RECAPTCHA_ENTERPRISE:
                return new ReCaptchaEnterpriseAttestationProvider(providerConfig, log);
            case PLAY_INTEGRITY:
                return new PlayIntegrityAttestationProvider(providerConfig, log);
            default:
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Unsupported provider type in this build: "
                    + providerConfig.getProviderType().getValue());
                return null;
        }
    }

    // Looks the provider configuration up again by the same canonical key to read scopes and TTL,
    // and uses the project id as the token audience. Any exception, including one from that second
    // lookup, is logged and wrapped so doPost answers 500 "Token generation failed".
    private JsonObject createSuccessResponse(String projectId, String providerId, AttestationResult result,
            String tokenSubject) {
        try {
            AppCheckProvider providerConfig = providerManager.getProvider(projectId, providerId);
            Set<String> scopes = getScopesFromProvider(providerConfig);
            int ttlSeconds = getTokenTtlSeconds(providerConfig);

            // Mint attestation token
            String audience = projectId;
            String token = tokenService.mintToken(audience, providerId, result, tokenSubject, scopes, ttlSeconds);

            return Json.createObjectBuilder().add("attestToken", token).build();

        } catch (Exception e) {
            log.warning("Failed to create attestation token: " + e.getMessage());
            throw new TokenMintingException(e);
        }
    }

    private String getProjectId(HttpServletRequest req) {
        // Reads project_id from the template that dispatched this request, as declared in
        // @Dispatches.
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        return matched.parameters().get("project_id");
    }

    // Returns the canonical provider key plus the subject for the minted token, or null after
    // writing an error. Flutter apps with an instance id use the canonical instance id as subject,
    // and Flutter apps without one use null. Other platforms use the provider key itself. An
    // unknown app or failed platform lookup is answered with the exception's own status.
    private ProviderSelection resolveProviderSelection(
            String projectId,
            String apiKey,
            String providerIdFromBody,
            String instanceId,
            HttpServletResponse resp) throws Exception {

        String appPlatform;
        try {
            appPlatform = fetchPlatformForApp(projectId, apiKey);
        } catch (RequestValidationException e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
            return null;
        }

        // Flutter: instanceId binding (and instanceId-based provider selection) takes precedence.
        if ("flt".equals(appPlatform)) {
            if (instanceId != null && !instanceId.isBlank()) {
                String canonicalInstanceId;
                try {
                    // A malformed instance id is answered here with 400 instead of reaching
                    // doPost's generic IllegalArgumentException handler.
                    canonicalInstanceId = AppCheckKeyUtils.canonicalizeInstanceId(instanceId);
                } catch (IllegalArgumentException e) {
                    BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid instanceId: " + e.getMessage());
                    return null;
                }

                // The app id embedded in the instance id must equal the apiKey, ignoring case; a
                // mismatch is 403.
                String instanceAppId = AppCheckKeyUtils.appIdFromInstanceId(canonicalInstanceId);
                if (!apiKey.equalsIgnoreCase(instanceAppId)) {
                    BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "instanceId appId does not match apiKey");
                    return null;
                }

                // Even though the key can be derived from the instance id, the body must still
                // name a provider that canonicalizes to exactly the same key, otherwise 400.
                String derivedProviderKey = AppCheckKeyUtils.providerKeyForFlutterInstanceId(canonicalInstanceId);
                if (providerIdFromBody == null || providerIdFromBody.isBlank()) {
                    BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing required field: provider");
                    return null;
                }
                String canonicalBodyProvider = AppCheckKeyUtils.canonicalizeProviderKey(providerIdFromBody);
                if (!derivedProviderKey.equals(canonicalBodyProvider)) {
                    BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "provider does not match instanceId");
                    return null;
                }
                return new ProviderSelection(derivedProviderKey, canonicalInstanceId);
            }

            // Flutter: no instanceId header => provider must be explicitly passed.
            if (providerIdFromBody == null || providerIdFromBody.isBlank()) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing required field: provider");
                return null;
            }
            // canonicalizeProviderKey may throw IllegalArgumentException, which doPost turns into
            // a 400 "Invalid provider identifier".
            String providerKey = AppCheckKeyUtils.canonicalizeProviderKey(providerIdFromBody);
            if (!apiKey.equalsIgnoreCase(AppCheckKeyUtils.appIdFromProviderKey(providerKey))) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "provider appId does not match apiKey");
                return null;
            }
            return new ProviderSelection(providerKey, null);
        }

        // Non-Flutter: ignore instanceId (provider must still match app platform).
        if (providerIdFromBody != null && !providerIdFromBody.isBlank()) {
            String providerKey = AppCheckKeyUtils.canonicalizeProviderKey(providerIdFromBody);
            // The platform check runs before the app id check, so a key for the wrong platform
            // gets 400 even if its app id also differs.
            if (!appPlatform.equals(AppCheckKeyUtils.platformFromProviderKey(providerKey))) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "provider platform mismatch for app");
                return null;
            }
            if (!apiKey.equalsIgnoreCase(AppCheckKeyUtils.appIdFromProviderKey(providerKey))) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "provider appId does not match apiKey");
                return null;
            }
            return new ProviderSelection(providerKey, providerKey);
        }

        // Non-Flutter request with no provider in the body.
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing required field: provider");
        return null;
    }

    // Reads app_type for an active app matching project and apiKey; if several rows match, only
    // the first is used. No row gives 401 with the same message as a missing key. A SQLException
    // gives 500, and a platform value that normalizePlatform rejects gives 400.
    private String fetchPlatformForApp(String projectId, String apiKey) throws RequestValidationException {
        String sql = "select app_type from baas_application_metadata where project_id = ? and app_id = ? and active = 1";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, projectId);
            statement.setString(2, apiKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new RequestValidationException(HttpServletResponse.SC_UNAUTHORIZED, "Incorrect API key");
                }
                return AppCheckKeyUtils.normalizePlatform(resultSet.getString(1));
            }
        } catch (SQLException e) {
            log.warning("Failed to resolve app platform: " + e.getMessage());
            throw new RequestValidationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to resolve app platform");
        } catch (IllegalArgumentException e) {
            throw new RequestValidationException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    // Without a nonce the input is returned as is, null or blank. With one, the stored state must
    // parse as a JSON object and bind the nonce to this flow, project and app, or a 403 is thrown.
    // The entry is removed only after all checks pass, so a rejected attempt leaves it in the map.
    private String consumeAndValidateChallengeNonce(String projectId, String apiKey, String challengeNonce)
            throws RequestValidationException {
        if (challengeNonce == null || challengeNonce.isBlank()) {
            // Nonce is optional.
            return challengeNonce;
        }
        String nonceState = baasAuthCredentialsMap.get(challengeNonce);
        if (nonceState == null || nonceState.isBlank()) {
            throw new RequestValidationException(HttpServletResponse.SC_FORBIDDEN, "Invalid or expired challengeNonce");
        }

        JsonObject nonceStateJson;
        try {
            // Unparseable or non-object state is treated like a forged nonce, with 403 rather than
            // 500.
            nonceStateJson = Json.createReader(new StringReader(nonceState)).readObject();
        } catch (Exception e) {
            throw new RequestValidationException(HttpServletResponse.SC_FORBIDDEN, "Invalid challengeNonce state");
        }

        // Missing fields default to an empty string. Since the supplied nonce is non-blank here, a
        // state lacking nonce or state can never match and fails the binding check.
        String flow = nonceStateJson.getString("flow", "");
        String nonceInState = nonceStateJson.getString("nonce", "");
        String stateInState = nonceStateJson.getString("state", "");
        String nonceProjectId = nonceStateJson.getString("projectId", "");
        String nonceAppId = nonceStateJson.getString("appId", "");

        // flow and appId compare ignoring case; nonce, state and projectId must match exactly. For
        // example a state whose appId differs from apiKey only in case still passes.
        if (!"appcheck".equalsIgnoreCase(flow)
                || !challengeNonce.equals(nonceInState)
                || !challengeNonce.equals(stateInState)
                || !projectId.equals(nonceProjectId)
                || !apiKey.equalsIgnoreCase(nonceAppId)) {
            throw new RequestValidationException(HttpServletResponse.SC_FORBIDDEN, "Invalid challengeNonce binding");
        }

        // One-time use
        baasAuthCredentialsMap.remove(challengeNonce);
        // Equal to the supplied nonce, since the check above required an exact match.
        return nonceInState;
    }

    // The instance id is taken only from the two headers, primary first; a blank header counts as
    // absent.
    private String resolveInstanceId(JsonObject body, HttpServletRequest req) {
        if (req == null) {
            return null;
        }
        String byHeader = getHeaderIgnoreCase(req, INSTANCE_ID_HEADER);
        if (byHeader != null && !byHeader.isBlank()) {
            return byHeader;
        }
        String byAltHeader = getHeaderIgnoreCase(req, INSTANCE_ID_HEADER_ALT);
        if (byAltHeader != null && !byAltHeader.isBlank()) {
            return byAltHeader;
        }
        return null;
    }

    // Pairs the canonical provider key with the token subject, which is null for Flutter requests
    // without an instance id.
    private static final class ProviderSelection {
        private final String providerKey;
        private final String tokenSubject;

        private ProviderSelection(String providerKey, String tokenSubject) {
            this.providerKey = providerKey;
            this.tokenSubject = tokenSubject;
        }
    }

    // Checked exception that carries the HTTP status to answer with; doPost and
    // resolveProviderSelection pass its message to the client unchanged.
    private static final class RequestValidationException extends Exception {
        private final int statusCode;

        private RequestValidationException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    // Unchecked, so it can leave createSuccessResponse without a throws clause; doPost answers it
    // with a fixed message instead of the cause's text.
    private static final class TokenMintingException extends RuntimeException {
        TokenMintingException(Throwable cause) {
            super(cause);
        }
    }
}
