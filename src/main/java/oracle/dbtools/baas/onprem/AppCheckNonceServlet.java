/*
 * Issues AppCheck nonces. A POST for a project must carry an apiKey request parameter. The handler
 * draws 32 random bytes and encodes them as URL-safe Base64. It stores a JSON record under that
 * nonce in the injected BAASAuthCredentialsMap, then returns the nonce with its lifetime. The
 * record holds the project, the apiKey as appId and the creation time.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.time.Instant;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.SecureEntropy;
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
 * On-prem AppCheck nonce generator.
 * Reuses BAASAuthCredentialsMap for nonce storage.
 */
@Dispatches({
    @PathTemplate(name = "resources", value = "/_/baas-services/appcheck/:project_id/nonce")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class AppCheckNonceServlet extends BAASOperationServlet {
    // Reported to the client as expiresIn; 300 seconds is five minutes.
    private static final int NONCE_TTL_SECONDS = 300;
    // 32 bytes encode to 43 URL-safe characters: 30 bytes make 40 characters and the last 2 bytes
    // make 3 more, with no padding.
    private static final int NONCE_BYTES = 32;

    private final SecureEntropy secureEntropy;
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;

    @Inject
    public AppCheckNonceServlet(Connection conn,
                                Log log,
                                PathTemplates pathTemplates,
                                CryptoAgent crypto,
                                BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log, pathTemplates);
        // The random source comes from the CryptoAgent; only its entropy instance is kept.
        this.secureEntropy = crypto.getEntropyInstance();
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Both values are checked before any randomness is drawn, so a bad request writes nothing
        // to the map.
        String projectId = getProjectId(req);
        String apiKey = req.getParameter("apiKey");
        if (projectId == null || projectId.isBlank()) {
            BAAS.Response.onError(resp, 400, "Missing project_id");
            return;
        }
        if (apiKey == null || apiKey.isBlank()) {
            BAAS.Response.onError(resp, 400, "Missing apiKey");
            return;
        }

        try {
            String nonce = generateNonce();
            // The same value fills both state and nonce and is also the map key. createdAt is the
            // UTC instant in the ISO-8601 form that Instant.toString produces.
            JsonObject socialState = Json.createObjectBuilder()
                .add("flow", "appcheck")
                .add("state", nonce)
                .add("nonce", nonce)
                .add("projectId", projectId)
                .add("appId", apiKey)
                .add("createdAt", Instant.now().toString())
                .build();
            // The record is stored as its JSON text, not as a JsonObject.
            baasAuthCredentialsMap.put(nonce, socialState.toString());

            JsonObject response = Json.createObjectBuilder()
                .add("nonce", nonce)
                .add("state", nonce)
                .add("expiresIn", NONCE_TTL_SECONDS)
                .build();
            BAAS.Response.onSuccess(resp, response);
        } catch (Exception e) {
            log.warning("Failed to generate/store AppCheck nonce: " + e.getMessage());
            BAAS.Response.onError(resp, 500, "Failed to generate AppCheck nonce");
        }
    }

    private String generateNonce() {
        byte[] nonceBytes = new byte[NONCE_BYTES];
        secureEntropy.secureRandom().nextBytes(nonceBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
    }

    // Returns null when the request matched no template or the match has no parameters, which
    // doPost reports as a 400.
    private String getProjectId(HttpServletRequest req) {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        if (matched == null || matched.parameters() == null) {
            return null;
        }
        return matched.parameters().get("project_id");
    }
}
