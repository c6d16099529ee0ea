/*
 * Starts an external login: it checks that the requested method is active, loads its client
 * credentials, and builds the callback URL that BAASCallbackServlet serves. Fresh session id,
 * nonce and SAML request id are stored with the request's parameters as JSON in the shared
 * credentials map under the session id, which doubles as the OAuth state. SAML methods then get an
 * HTML request form written to the response; every other method gets a redirect to the provider's
 * authorization URL.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name="resources", value="/_/baas-services/idm/onprem/:project_id/socialidp"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, ContextUriOriginVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASIDPServlet extends BAASOperationServlet {

    private final SecureEntropy secureEntropy;
    private final BAASSocialFlowDriver socialDriver;
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;

    private static final long    serialVersionUID = -7147812646598104521L;
    private static final String _AUTH_PREFIX      = "baas-services/idm/onprem/";
    private static final String CALLBACK_SUFFIX   = "/callback";

    @Inject
    public BAASIDPServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log, pathTemplates);
        this.secureEntropy = crypto.getEntropyInstance();
        this.socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String authMethod = req.getParameter("method");
        int linkProvider = Integer.parseInt(req.getParameter("link"));
        String appId = req.getParameter("apiKey");
        String device = req.getParameter("device");
        String codeChallenge = req.getParameter("code_challenge");
        String codeChallengeMethod = req.getParameter("code_challenge_method");
        String context_uri = req.getParameter("context_uri");
        // A UUID without hyphens, 32 hex characters, used as the state and as the map key the
        // callback looks up.
        String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
        // Base-36 text of a random long, prefixed with an underscore so the id never begins with a
        // digit.
        String requestId = "_" + Long.toString(Math.abs(secureEntropy.secureRandom().nextLong()), 36);
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        String projectId = this.project.getProjectId();


        try {
            boolean active = socialDriver.isActive(projectId, authMethod);
            if (!active) {
                BAAS.Response.onError(res, 403, "Forbidden IdProvider");
                return;
            }
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(res, e.statusCode, e.getMessage());
            return;
        }
        BAASSecretHandler clientCredentials;
        try {
            clientCredentials = socialDriver.getCredentials(authMethod);
        } catch (BAASSecretHandlerProvider.GetException e) {
            BAAS.Response.onError(res, e.getCode(), e.getMessage());
            return;
        }

        // Get the Request URL and cut it at the first index of baas-services
        String requestURL = req.getRequestURL().toString();
        // Example: ".../ords/_/baas-services/idm/onprem/p1/socialidp" is cut to ".../ords/_/", and
        // redirectUri becomes ".../ords/_/baas-services/idm/onprem/p1/callback", the callback
        // servlet's path.
        int index = requestURL.indexOf("baas-services");
        if (index != -1) {
            requestURL = requestURL.substring(0, index);
            // Now, requestURL variable contains the modified URL
            this.log.finest(requestURL);
        } else {
            this.log.finest("Substring not found in the URL.");
            BAAS.Response.onError(res, 500, "Unexpected ERROR");
            return;
        }

        String redirectUri = requestURL + _AUTH_PREFIX + projectId + CALLBACK_SUFFIX;

        // Optional values are stored as "" when absent; an empty code_challenge later makes the
        // callback use the popup flow.
        JsonObject sessionParams = Json.createObjectBuilder()
                .add("method", authMethod)
                .add("device", device)
                .add("redirecturi", redirectUri)
                .add("appId", appId)
                .add("state", sessionId)
                .add("linkProvider", linkProvider)
                .add("context_uri", context_uri == null ? "" : context_uri)
                .add("code_challenge", codeChallenge == null ? "" : codeChallenge)
                .add("nonce", nonce)
                .add("requestId", requestId)
                .add("code_challenge_method", codeChallengeMethod == null ? "" : codeChallengeMethod)
                .build();

        // Must be stored before the redirect or form is sent, because the callback rejects any
        // state it cannot find here.
        baasAuthCredentialsMap.put(sessionId, sessionParams.toString());

        // Add state and nonce to session map for validation
        Map<String, String> sessionMap = new HashMap<>();
        sessionMap.put("state", sessionId);
        // The nonce is sent only for "oidc_" methods and the SAML request id only for "saml_"
        // methods.
        if (authMethod.startsWith("oidc_")) {
            sessionMap.put("nonce", nonce);
        }
        if (authMethod.startsWith("saml_")) {
            sessionMap.put("samlRequestId", requestId);
            // The returned HTML form is written as the response body instead of a redirect.
            String reqForm = socialDriver.handleSAMl(clientCredentials, redirectUri, sessionMap);
            res.setContentType("text/html");
            res.getWriter().write(reqForm);
        } else {
            String authorizationUrl = socialDriver.initiateRedirect(authMethod, clientCredentials, redirectUri, sessionMap);
            // A null or empty authorization URL throws IllegalArgumentException rather than
            // redirecting.
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(authorizationUrl);
            res.sendRedirect(authorizationUrl);
        }
    }

}
