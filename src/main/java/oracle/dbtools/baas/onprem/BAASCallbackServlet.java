/*
 * Handles the browser's return from an external identity provider, by GET with an authorization
 * code and state or by POST with a SAMLResponse and RelayState. Both paths look up the session
 * JSON that BAASIDPServlet stored in the shared credentials map under the state id, and answer 403
 * when no entry exists. A non-blank code_challenge selects the redirect flow: the code or SAML
 * response is written back into the map entry and the browser is sent to the app with code set to
 * the session id. Otherwise the popup flow exchanges the code through an auth provider, removes
 * the entry and posts the result to the opener window.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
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

@Dispatches(@PathTemplate(name="resources", value="/_/baas-services/idm/onprem/:project_id/callback"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASCallbackServlet extends BAASOperationServlet {
    // Shared map from session id to the session-params JSON text; BAASIDPServlet writes entries,
    // the redirect flow rewrites them and the popup flow removes them.
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    // Supplies provider client credentials and registers users from a provider profile.
    private final BAASSocialFlowDriver socialDriver;

    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    BAASCallbackServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent cryptoAgent, BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log
                , pathTemplates
        );
        this.socialDriver = new BAASSocialFlowDriver(conn, cryptoAgent, log);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.log.fine("BAASCallbackServlet constructor initialized");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.log.fine("BAASCallbackServlet doGet");
        // "code" is the provider's authorization code; "state" is the session id generated when
        // the login began and is the map key.
        String authorizationCode = req.getParameter("code");
        String sessionId = req.getParameter("state");

        // Retrieve session params
        JsonObject sessionParams = retrieveSessionParams(sessionId);

        // Check if the session is valid
        if (sessionParams == null) {
            log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
            // The session lookup comes first, so an unknown or removed state is rejected before
            // the code is used.
            BAAS.Response.onError(resp, 403, "Invalid state or sessionId received. CSRF violation occurred.");
            return;
        }

        // Retrieve session properties
        String method = sessionParams.getString("method");
        String device = sessionParams.getString("device");
        String redirectUri = sessionParams.getString("redirecturi");
        String context_uri = sessionParams.getString("context_uri");

        this.log.fine("redirectUri: " + redirectUri);
        this.log.fine("method " + method);
        this.log.fine("device " + device);
        this.log.fine("state" + sessionId);
        this.log.fine("context_uri" + context_uri);
        this.log.fine("context_uri->" + context_uri);

        // if its redirect based flow, redirect back with the session code
        if (isRedirectBasedFlow(sessionParams)) {
            // In the redirect flow the code is not exchanged here; it is parked in the map entry
            // and the app later presents the session id.
            String redirectURI = sendRedirectBasedLoginResponse(sessionParams, authorizationCode);
            this.log.fine("redirect_uri->" + redirectURI);
            resp.sendRedirect(redirectURI);
            return;
        }

        // else its popup based flow, send back tokens with window.postmessage
        sendPopupBasedLoginResponse(resp, sessionParams, authorizationCode);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The SAML POST binding returns the session id in RelayState rather than in state.
        String sessionId = req.getParameter("RelayState");
        this.log.fine("RelayState " + sessionId);

        // Retrieve session params
        JsonObject sessionParams = retrieveSessionParams(sessionId);

        // Check if the session is valid
        if (sessionParams == null) {
            log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
            BAAS.Response.onError(resp, 403, "Invalid state or sessionId received. CSRF violation occurred.");
            return;
        }
        log.fine("Valid session param found!");

        // Retrieve session properties
        String method = sessionParams.getString("method");
        String device = sessionParams.getString("device");
        String redirectUri = sessionParams.getString("redirecturi");
        String context_uri = sessionParams.getString("context_uri");

        log.fine("redirectUri: " + redirectUri);
        log.fine("method " + method);
        log.fine("device " + device);
        log.fine("state" + sessionId);
        log.fine("context_uri" + context_uri);


        // Retrieve SAMLResponse from the request
        String samlResponse = req.getParameter("SAMLResponse");

        // Checked only after the session lookup, so an unknown session gets 403 even when
        // SAMLResponse is also absent.
        if (samlResponse == null || samlResponse.isEmpty()) {
            // If SAMLResponse is missing, return an error response
            BAAS.Response.onError(resp, 400, "Missing SAMLResponse");
            return;
        }

        // Update session params with audience and destination
        JsonObject mSessionParams = Json.createObjectBuilder(sessionParams)
                .add("audience", project.getProjectId())
                .add("destination", req.getRequestURI())
                .build();

        // The audience and destination added here travel with the params: into the rewritten map
        // entry in the redirect flow, or into the validation map in the popup flow.
        if (isRedirectBasedFlow(mSessionParams)) {
            String redirectURI = sendRedirectBasedLoginResponse(mSessionParams, samlResponse);
            resp.sendRedirect(redirectURI);
            return;
        }

        // Else, it's a popup-based flow, send back tokens with window.postmessage
        sendPopupBasedLoginResponse(resp, mSessionParams, samlResponse);
    }

    // Returns null when the map has no entry for the id; otherwise parses the stored JSON text
    // back into an object.
    private JsonObject retrieveSessionParams(String sessionId) {
        String sessionParamString = baasAuthCredentialsMap.get(sessionId);
        if (sessionParamString == null) {
            return null;
        }
        JsonReader sessionParamsReader = Json.createReader(new StringReader(sessionParamString));
        return sessionParamsReader.readObject();
    }

    // Stores the authorization parameter under "auth_param" in a copy of the session params,
    // replaces the map entry with it, and builds the URI the browser is sent to.
    private String sendRedirectBasedLoginResponse(
            JsonObject sessionParams,
            String authorizationParam
    ) {
        log.fine("SPA or Android application based flow will execute");
        String device = sessionParams.getString("device");
        // "state" holds the same value as the map key, because BAASIDPServlet stores the entry
        // under its state.
        String sessionId = sessionParams.getString("state");
        String appId = sessionParams.getString("appId");
        String context_uri = sessionParams.getString("context_uri");

        // Update session param with auth
        JsonObject updatedSessionParams = updateJsonObject(sessionParams, "auth_param", authorizationParam);

        // Update map with updated session param
        baasAuthCredentialsMap.put(sessionId, String.valueOf(updatedSessionParams));

        // Construct redirect URI
        String redirectURI = device.equals("mobile") ? "baasmobile" + appId.toLowerCase() + "://nodata?resp=" : context_uri + (context_uri.contains("?") ? "&" : "?");

        // Append session ID to redirect URI
        redirectURI += "code=" + sessionId;
        return redirectURI;
    }

    // Exchanges the authorization parameter for the user's details, builds either an id token or a
    // registration result, and returns it in an HTML page that posts it to the opening window.
    private void sendPopupBasedLoginResponse(HttpServletResponse resp, JsonObject sessionParams, String authorizationParam) throws IOException{
        // retrieve the necessary sessionParam
        String method = sessionParams.getString("method");
        String redirectUri = sessionParams.getString("redirecturi");
        // Stored as a number by BAASIDPServlet; 1 means the login links a provider to an existing
        // user.
        int linkProvider = sessionParams.getInt("linkProvider");
        BAASSecretHandler clientCredentials;

        // retrieve the client_id and client_secret
        try {
            // A credentials lookup failure is answered with the status code carried by the
            // exception.
            clientCredentials = socialDriver.getCredentials(method);
        } catch (BAASSecretHandlerProvider.GetException e) {
            BAAS.Response.onError(resp, e.getCode(), e.getMessage());
            return;
        }

        // Add state and nonce to session map for validation
        HashMap<String, String> stateNonceMap = new HashMap<>();
        // The validation map gets the state, nonce and SAML request id, but only the SAML builder
        // below receives it.
        stateNonceMap.put("sessionId", sessionParams.getString("state"));
        stateNonceMap.put("nonce", sessionParams.getString("nonce"));
        stateNonceMap.put("samlRequestId", sessionParams.getString("requestId"));

        // Audience and destination exist in the params only when doPost added them.
        if (method.startsWith("saml_")) {
            stateNonceMap.put("audience", sessionParams.getString("audience"));
            stateNonceMap.put("destination", sessionParams.getString("destination"));
        }

        // Methods prefixed "saml_" validate the SAML response as an assertion; every other method
        // runs the authorization-code exchange.
        BAASAuthProvider authProvider = method.startsWith("saml_") ?
                new AuthProviderBuilder(method, BAASAuthProvider.Protocol.SAML_ASSERTION, log)
                        .setSAMLResponse(authorizationParam)
                        .setRedirectUri(redirectUri)
                        .setCredential(clientCredentials)
                        .setSessionMap(stateNonceMap)
                        .build() :
                new AuthProviderBuilder(method, BAASAuthProvider.Protocol.AUTH_CODE_FLOW, log)
                        .setAuthCode(authorizationParam)
                        .setRedirectUri(redirectUri)
                        .setCredential(clientCredentials)
                        .build();

        JsonObject jsonObject;
        try {
            JsonObject profile = authProvider.getUserDetails();
            // User details are fetched in both branches, so a failed exchange or verification is
            // reported before any token or registration result is produced.
            if (linkProvider == 1) {
                jsonObject = Json.createObjectBuilder()
                        .add("id_token", authProvider.getToken())
                        .build();
            } else {
                jsonObject = socialDriver.registerUser(this.project.getProjectId(), profile);
            }
        } catch (AuthProtocolException e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
            return;
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
            return;
        }

        // Removed only after success, so the error returns above leave the entry in the map.
        baasAuthCredentialsMap.remove(sessionParams.getString("state"));

        // Generate response HTML
        resp.setContentType("text/html");
        // The JSON is escaped to sit inside a single-quoted script string, and the target origin
        // is taken from context_uri so postMessage delivers only to a window of that origin.
        String popUpScript = "window.opener.postMessage('" + escapeForScriptString(jsonObject.toString()) + "', '" + ContextUriOriginVerifier.normalizeOrigin(sessionParams.getString("context_uri")) + "')";
        PrintWriter out = resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Response</title></head>");
        out.println("<body>");
        out.println("<script>");
        out.println(popUpScript);
        out.println("</script>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }


    private static String escapeForScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '/'
                    || c < 0x20 || c == (char) 0x2028 || c == (char) 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Copies the object and adds alternating key and value arguments; an odd count reaches past
    // the array end and throws.
    private JsonObject updateJsonObject(JsonObject sessionParams, String ...keyValuesPair) {
        JsonObjectBuilder builder = Json.createObjectBuilder(sessionParams);
        for (int i = 0; i < keyValuesPair.length; i += 2) {
            String key = keyValuesPair[i];
            String value = keyValuesPair[i + 1];
            builder.add(key, value);
        }
        return builder.build();
    }

    // BAASIDPServlet stores an empty code_challenge when the client sent none, so only clients
    // that supplied one get the redirect flow.
    private boolean isRedirectBasedFlow(JsonObject sessionParams) {
        return !sessionParams.getString("code_challenge", "").isBlank();
    }
}
