/*
 * Completes an IDCS sign-in: GET handles an OAuth callback (code and state) and POST handles a
 * SAML callback (SAMLResponse and RelayState). Both look up the stored session JSON in the shared
 * BAASAuthCredentialsMap, keyed by the state or RelayState value, and reject an unknown key with
 * 403. When the session has a code_challenge, the received value is saved back into the session
 * entry and the browser is redirected with the session id. Otherwise the code is exchanged at IDCS
 * at once, the entry is deleted, and the result is posted to the opener window from a small HTML
 * page.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.idcs.IDCSSocialProvider;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides(HttpServletBase.class)
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/callback"))
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")

public class IDCSCallbackServlet extends BAASOperationServlet {

    @Inject
    IDCSCallbackServlet(final Log log, final Connection conn, final PathTemplates pathTemplates, final BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log, pathTemplates);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A missing state makes sessionId null, which then goes straight into the map lookup.
        String authorizationCode = req.getParameter("code");
        String sessionId = req.getParameter("state");

        JsonObject sessionParams = retrieveSessionParams(sessionId);
        if (sessionParams == null) {
            log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
            BAAS.Response.onError(resp, 403, "Invalid state or sessionId received. CSRF violation occurred.");
            return;
        }

    String device = sessionParams.getString("device");
    String context_uri = sessionParams.getString("context_uri");
    log.fine("device " + device);

    log.fine("context_uri->" + context_uri);

    // The session JSON decides the flow; the callback type (GET or POST) does not.
    if (isRedirectBasedFlow(sessionParams)) {
        String responseURI = sendRedirectBasedLoginResponse(sessionParams, authorizationCode);   
        resp.sendRedirect(responseURI);
    }
    else {
        sendPopupBasedLoginResponse(resp, sessionParams, authorizationCode); 
    }
    return;
    }



    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        String sessionId = req.getParameter("RelayState");
        log.fine("RelayState "+ sessionId);

        JsonObject sessionParams = retrieveSessionParams(sessionId);
        if(sessionParams == null){
            log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
            BAAS.Response.onError(resp, 403, "Invalid state or sessionId received. CSRF violation occurred.");
            return;
        }
        else {
            log.fine("Valid session param found!");
            String method = sessionParams.getString("method");
            String device = sessionParams.getString("device");
            String redirectUri = sessionParams.getString("redirecturi");
            String context_uri = sessionParams.getString("context_uri");

            log.fine("redirectUri: " + redirectUri);

            log.fine("method " + method);
            log.fine("device " + device);
            log.fine("state" + sessionId);
            log.fine("context_uri" + context_uri);
        }
        // This check runs only after the session lookup has passed, so an unknown RelayState gives
        // 403 before a missing SAMLResponse can give 400.
        String samlResponse = req.getParameter("SAMLResponse");        
        if(samlResponse == null || samlResponse.isEmpty()){
            BAAS.Response.onError(resp, 400, "Missing SAMLResponse");
        } else {

            if(isRedirectBasedFlow(sessionParams)) {
                String redirectURI = sendRedirectBasedLoginResponse(sessionParams, samlResponse); 
                resp.sendRedirect(redirectURI);
            }
            else {
                sendPopupBasedLoginResponse(resp, sessionParams, samlResponse); 
            }
        }
        return;
    }

    private JsonObject retrieveSessionParams(String sessionId){
        // Entries are stored as JSON text, so every read parses a fresh JsonObject; changes are
        // only seen by others once written back with put.
        String sessionParamString = baasAuthCredentialsMap.get(sessionId);
        if(sessionParamString == null) {
            return null;
        }
        else {
            JsonReader sessionParamsReader = Json.createReader(new StringReader(sessionParamString));
            return sessionParamsReader.readObject();
        }
    }



    private String sendRedirectBasedLoginResponse(JsonObject sessionParams, String authorizationParam) {
        log.fine("SPA or Android application based flow will execute");
        String device = sessionParams.getString("device");
        // The session's own "state" field is used as the map key here, so it must equal the key
        // the entry was found under, or the update lands on a different entry.
        String sessionId = sessionParams.getString("state");
        String appId = sessionParams.getString("appId");
        String context_uri = sessionParams.getString("context_uri"); 

        // The entry is replaced rather than removed, keeping the authorization code or SAML
        // response on the server under the same id for a later request to collect.
        JsonObject updatedSessionParams = updateJsonObject(sessionParams, "auth_param", authorizationParam);
        baasAuthCredentialsMap.put(sessionId, String.valueOf(updatedSessionParams));            
        String redirectURI = device.equals("mobile")
                ? "baasmobile" + appId.toLowerCase() + "://nodata?resp="
                : (context_uri + (context_uri.contains("?") ? "&" : "?")); // handling query params
        // The value sent back is the session id, not the authorization code, which never leaves
        // the server in this flow.
        redirectURI += "code=" + sessionId;
        return redirectURI;
    }

    

    private void sendPopupBasedLoginResponse(HttpServletResponse resp, JsonObject sessionParams, String authorizationParam) throws IOException {

        String clientID = sessionParams.getString("clientId");
        String clientSecret = sessionParams.getString("clientSecret");
        String state = sessionParams.getString("state");
        String domainURL = sessionParams.getString("domainURL");
        String redirectURI = sessionParams.getString("redirect_uri");

        // The exchange uses the client id and secret stored in the session, together with its
        // state and redirect_uri.
        IDCSSocialProvider provider = new IDCSSocialProvider(clientID, clientSecret, domainURL, log);
        JsonObject res = provider.exchangeAuthorizationCode(authorizationParam, state, redirectURI);


        // Deleting the entry after the exchange means a repeated callback with the same state
        // finds nothing and gets 403.
        baasAuthCredentialsMap.remove(sessionParams.getString("state"));

        resp.setContentType("text/html");
        // The target origin is derived from context_uri, so only a window at that origin receives
        // the message.
        String popUpScript = "window.opener.postMessage('"+ escapeForScript(res.toString()) + "', '"
        + escapeForScript(String.valueOf(ContextUriOriginVerifier.normalizeOrigin(sessionParams.getString("context_uri")))) + "')";
        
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

    // Escapes a value so it can be placed inside a single-quoted string of an inline script
    private static String escapeForScript(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Arguments are read as key, value pairs: ("auth_param", "x") adds or overwrites auth_param.
     * An odd count makes keyValuesPair[i+1] throw ArrayIndexOutOfBoundsException.
     */
    private JsonObject updateJsonObject (JsonObject sessionParams, String ...keyValuesPair) {
        JsonObjectBuilder builder = Json.createObjectBuilder(sessionParams);
        for(int i = 0; i < keyValuesPair.length; i+=2){
            String key = keyValuesPair[i];
            String value = keyValuesPair[i+1];
            builder.add(key, value);
        }
        JsonObject updatedSessionParams = builder.build();
        return updatedSessionParams;
    }

    /**
     * A missing or whitespace-only code_challenge falls back to "" and selects the popup flow.
     */
    private boolean isRedirectBasedFlow(JsonObject sessionParams){
        return !sessionParams.getString("code_challenge","").isBlank();
    }
    /**
     * The map is shared with whatever code creates the session entries, and this servlet both
     * replaces and deletes entries in it.
     */
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;

    private static final long serialVersionUID = -7147812646598104520L;
}
