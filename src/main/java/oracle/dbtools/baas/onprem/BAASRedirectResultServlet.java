/*
 * Completes a PKCE-protected sign-in after a social OAuth2 or SAML redirect. The posted code keys
 * the shared credentials map, whose stored JSON session parameters are taken out once. They are
 * then checked against the SHA-256 challenge of the posted code_verifier. On a match, the stored
 * method selects the provider credentials and either a SAML assertion or an authorization code
 * flow, whose user details are fetched. The reply is an id_token when the session links a
 * provider, otherwise the result of registering the user in the project.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * POST /_/baas-services/idm/onprem/:project_id/redirectResult
 */
@Dispatches(@PathTemplate(value = "/_/baas-services/idm/onprem/:project_id/redirectResult", name = "resources"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASRedirectResultServlet extends BAASOperationServlet {

    // The social flow driver is built once per servlet from the same connection, crypto agent and
    // log, and later supplies both provider credentials and user registration.
    @Inject
    public BAASRedirectResultServlet(Log log, Connection conn, CryptoAgent cryptoAgent,
            PathTemplates pathTemplates, BAASAuthCredentialsMap baasAuthCredentialsMap) {

        super(conn, log, pathTemplates);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.socialDriver = new BAASSocialFlowDriver(conn, cryptoAgent, log);
        log.fine(BAASRedirectResultServlet.class.getSimpleName() + " constructor initialized");
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        // Read Request Body
        InputStream in = req.getInputStream();
        // Both code_verifier and code must be present; if either is absent the request gets a 400
        // and the session map is left untouched.
        JsonObject jsonObject = BAAS.Request.readBody(in);

        // Get parameters
        if(!jsonObject.containsKey("code_verifier") || !jsonObject.containsKey("code")) {
            log.fine("Invalid body received.");
            BAAS.Response.onError(res, 400, "Incorrect body received");
            return;
        }
        String codeVerifier = jsonObject.getString("code_verifier");
        // The code field serves as the key into baasAuthCredentialsMap.
        String sessionId = jsonObject.getString("code");

        // Fetch session parameters using incoming code
        String sessionParamsString = baasAuthCredentialsMap.get(sessionId);
        // A missing or empty entry, for example because the code was already redeemed, answers
        // 404.
        if(sessionParamsString == null || sessionParamsString.isEmpty()) {
            log.fine("Unknown code encountered. No session exists for this code.");
            BAAS.Response.onError(res, 404,  "Unknown code encountered");
            return;
        }

        // Get session parameters
        JsonObject sessionParams = Json.createReader(new StringReader(sessionParamsString)).readObject();
        // The entry is removed before the verifier is checked, so each code can be tried only
        // once: a wrong verifier still consumes it and a retry gets 404.
        log.fine("Valid session_id is received. Session params exists for this session_id.");

        // Remove the session entry from Map
        baasAuthCredentialsMap.remove(sessionId);
        log.fine("Session params successfully removed.");

        // Code Challenge validation
        String preparedCodeChallenge;
        try {
            // A digest failure is a server fault, so it is thrown as a service-unavailable error
            // rather than written as a 403.
            preparedCodeChallenge = generateCodeChallenge(codeVerifier);
        } catch (Exception e) {
            log.fine("Encountered exception while generating code challenge from code verifier." + e.getMessage());
            log.fine(e.getCause());
            throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
        }
        // The stored code_challenge must equal base64url(SHA-256(code_verifier)); any mismatch
        // answers 403.
        if (!preparedCodeChallenge.equals(sessionParams.getString("code_challenge"))) {
            log.fine("Invalid codeVerifier received.");
            BAAS.Response.onError(res, 403, "Invalid codeVerifier received");
            return;
        }
        // At this point code is valid and exists in the session

        log.fine("Valid code verifier is received");

        // Get session parameters
        String method = sessionParams.getString("method");
        // A value of 1 means the session links a provider to an already authenticated user; any
        // other value leads to registering a new user below.
        int linkProvider = sessionParams.getInt("linkProvider");
        String redirectUri = sessionParams.getString("redirecturi");
        // auth_param holds the SAML response for saml_ methods and the authorization code
        // otherwise, as the builder calls below show.
        String authorizationParam = sessionParams.getString("auth_param");

        // Get credentials from storage
        BAASSecretHandler clientCredentials;
        try {
            // Credentials are looked up by method name; lookup failures carry their own status
            // code and message back to the client.
            clientCredentials = socialDriver.getCredentials(method);
        } catch (BAASSecretHandlerProvider.GetException e) {
            // Send Error to Client
            BAAS.Response.onError(res, e.getCode(), e.getMessage());
            return;
        }

        // Prepare session information to be verified
        HashMap <String, String> stateNonceMap = new HashMap<>();
        // State goes into the map for every method, but only the SAML builder receives the map;
        // SAML methods, recognised by the saml_ prefix, add the request id, audience and
        // destination stored with the session.
        stateNonceMap.put("state", sessionParams.getString("state"));
        if(method.startsWith("saml_")) {
            stateNonceMap.put("samlRequestId", sessionParams.getString("requestId"));
            stateNonceMap.put("audience", sessionParams.getString("audience"));
            stateNonceMap.put("destination", sessionParams.getString("destination"));
        }

        // Create new authentication provider (OAuth2 SOCIAL | SAML)
        BAASAuthProvider authProvider = method.startsWith("saml_") ?
                // SAML Provider
                new AuthProviderBuilder(method, BAASAuthProvider.Protocol.SAML_ASSERTION, log)
                        .setSAMLResponse(authorizationParam)
                        .setRedirectUri(redirectUri)
                        .setCredential(clientCredentials)
                        .setSessionMap(stateNonceMap)
                        .build()
                :
                // OAuth2 Social Flow
                new AuthProviderBuilder(method, BAASAuthProvider.Protocol.AUTH_CODE_FLOW, log)
                        .setAuthCode(authorizationParam)
                        .setRedirectUri(redirectUri)
                        .setCredential(clientCredentials)
                        .build();


        // Get User Profile Information and send it back as response
        try {
            // getUserDetails runs in both branches, so its protocol or verifier errors end the
            // request even when only a link token is needed.
            JsonObject profile = authProvider.getUserDetails();

            JsonObject payload;
            // check linking or creating new user
            // 1 - Link existing Authenticated user with Third party service
            if (linkProvider == 1) {
                // Link provider
                payload = Json.createObjectBuilder()
                        .add("id_token", authProvider.getToken())
                        .build();
            } else {
                // Create New User
                payload = socialDriver.registerUser(super.project.getProjectId(), profile);
            }

            // Send response
            BAAS.Response.onSuccess(res, payload);

        } catch (AuthProtocolException ape) {
            // Protocol and verifier failures answer with their own status codes; any other
            // exception propagates out of doPost.
            BAAS.Response.onError(res, ape.statusCode, ape.getMessage());
        } catch (BAASVerifier.Exception ve) {
            BAAS.Response.onError(res, ve.statusCode, ve.getMessage());
        }

    }

    // Hashes the ASCII bytes of the verifier with SHA-256 and encodes the 32-byte digest as
    // base64url without padding, which gives 43 characters: 256 bits divided into 6-bit groups
    // rounds up to 43.
    private static String generateCodeChallenge(String codeVerifier) throws Exception {
        byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
        MessageDigest md;
        md = java.security.MessageDigest.getInstance("SHA-256");
        md.update(bytes, 0, bytes.length);
        byte[] digest = md.digest();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    // Shared store of session parameters keyed by code; each entry is read as a JSON string and
    // removed on first use.
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    private final BAASSocialFlowDriver socialDriver;
}
