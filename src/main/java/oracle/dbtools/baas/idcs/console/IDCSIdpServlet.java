/*
 * Serves an owner-only console endpoint that reads and updates the identity-provider sign-in
 * methods of a project through IDCS. GET and POST each start with the same steps: they check that
 * the caller's project role is OWNER and turn the smethod query parameter into its internal name
 * with parsesMethod. Each then loads IDCS admin credentials from the secret store through the
 * injected crypto agent and wraps them in a console helper. GET returns either all providers or
 * the entry for one key. POST maps short request-body field names onto the helper's field names
 * and sends an update typed LOCAL, SAML or SOCIAL.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet to handle GET/POST /_/baas-panel/idcs/:project_id/signmethod
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/signmethod"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSIdpServlet extends BAASOperationServlet {
    /**
     * Used to build a fresh secret-store adapter on every GET and POST, so credentials are looked
     * up again for each request.
     */
    private final CryptoAgent crypto;

    @Inject
    public IDCSIdpServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        // Fills this class's own log field, which every logging call here goes through.
        this.log = log;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException,
            IOException {
        log.fine("IDCSIdpServlet GET");
        //check if the user is authorized/ project OWNER
        if (!isOwner()) {
            BAAS.Response.onError(response, 403, "Not Authorized to read the Sign-in Methods!");
            return;
        }
        //Get login Method
        String smethod = req.getParameter("smethod");
        //parse smethod
        smethod = parsesMethod(smethod);
        // A null result means the parameter was absent or is not a known method; for example
        // "twitter" has no table entry and gets 400.
        if (smethod == null) {
            BAAS.Response.onError(response, 400, "Invalid parameter smethod");
            return;
        }

        // Retrieve IDCS Admin Credentials
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter);
            // The cast depends on the IDCS provider returning an IDCS handler.
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(e.getMessage());
            // The status comes from the lookup exception, so credential failures can answer with
            // codes other than 500.
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        //create idcs helper
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log);

        JsonObject finalResponse = null;
        try {
            finalResponse = getIdPDetails(helper, smethod);
        } catch (IDCSException e) {
            // Every helper failure on read is reported as 500, unlike POST, which passes on the
            // exception's own error code.
            BAAS.Response.onError(response, 500, e.getMessage());
            return;
        }
        // Derives the key of the entry to return from the full result: "google-idcs" splits on '-'
        // to give "google", "Username-Password" becomes "epw", and "saml_x" or "oidc_x" stays
        // unchanged. For "ALL" the key is not used, because the whole object is returned.
        String IdpKey = smethod.endsWith("-idcs") ? smethod.split("-")[0] : smethod.equals("Username-Password") ? "epw" : smethod;
        if (smethod.equals("ALL"))
            BAAS.Response.onSuccess(response, finalResponse);
        else
            BAAS.Response.onSuccess(response, finalResponse.getJsonObject(IdpKey));
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        log.fine("IDCSIdpServlet POST");
        //check if the user is authorized/ project OWNER
        if (!isOwner()) {
            BAAS.Response.onError(response, 403, "Not Authorized to change the Sign-in Methods!");
            return;
        }

        //Get login Method from the query parameter
        String smethod = parsesMethod(request.getParameter("smethod"));
        if (smethod == null) {
            BAAS.Response.onError(response, 400, "Invalid parameter smethod");
            return;
        }

        // Parse Request Body
        JsonObject data = BAAS.Request.readBody(request.getInputStream());
        // Collects the body values under the names the helper expects, which differ from the short
        // names clients send.
        JsonObjectBuilder parsedDataBuilder = Json.createObjectBuilder();
        // Parse the requestBody based on loginMethod or print error if requestBody not valid
        //Social Login
        if (smethod.equals("google-idcs") || smethod.equals("facebook-idcs") || smethod.equals("github-idcs")) {
            // Social providers need client id "ci", secret "cs" and the "active" flag, renamed to
            // clientId and clientSecret.
            if (!BAAS.Request.checkBody(data, "ci", "cs", "active")) {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }
            parsedDataBuilder.add("clientId", data.getString("ci"));
            parsedDataBuilder.add("clientSecret", data.getString("cs"));
            parsedDataBuilder.add("active", data.getInt("active"));
        } else if (smethod.startsWith("oidc_")) {
            // OIDC providers also need "issuerURL", which is sent on as discoveryUrl.
            if (!BAAS.Request.checkBody(data, "ci", "cs", "issuerURL", "active")) {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }
            parsedDataBuilder.add("clientId", data.getString("ci"));
            parsedDataBuilder.add("clientSecret", data.getString("cs"));
            parsedDataBuilder.add("discoveryUrl", data.getString("issuerURL"));
            parsedDataBuilder.add("active", data.getInt("active"));
        } else if (smethod.startsWith("saml_")) {
            // SAML field names are passed through unchanged.
            if (!BAAS.Request.checkBody(data, "entityID", "SSOurl", "certificate", "active")) {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }
            parsedDataBuilder.add("entityID", data.getString("entityID"));
            parsedDataBuilder.add("SSOurl", data.getString("SSOurl"));
            parsedDataBuilder.add("certificate", data.getString("certificate"));
            parsedDataBuilder.add("active", data.getInt("active"));
        } else if (smethod.equals("Username-Password")) {
            // The local username/password method carries only the active flag.
            if (!BAAS.Request.checkBody(data, "active")) {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }
            parsedDataBuilder.add("active", data.getInt("active"));
        }

        // Retrieve IDCS Admin Credentials
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(e.getMessage());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log);

        // The body is validated before credentials are fetched, so a malformed request never
        // reaches the secret store.
        JsonObject responseJson, parsedData = parsedDataBuilder.build();
        try {
            // Provider type follows the method: "Username-Password" is LOCAL, any "saml_" name is
            // SAML, and everything else, including "oidc_" names, is SOCIAL.
            responseJson = helper.updateIdentityProvider(smethod, smethod.equals("Username-Password") ? "LOCAL" : smethod.startsWith("saml_") ? "SAML" : "SOCIAL", parsedData);
            BAAS.Response.onSuccess(response, responseJson);
        } catch (IDCSException e) {
            // IDCS failures keep their own error code, and any other exception during the update
            // becomes 500.
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }
    }

    /**
     * Same type mapping as the update, plus "ALL", which asks the helper for every provider at
     * once.
     */
    private JsonObject getIdPDetails(ConsoleIDCSHelper helper, String smethod) throws IDCSException {
        return helper.getIdentityProvider(smethod, smethod.equals("ALL") ? "ALL" : smethod.equals("Username-Password") ? "LOCAL" : smethod.startsWith("saml_") ? "SAML" : "SOCIAL");
    }

    private boolean isOwner() {
        // Access is denied when there is no project, when its access check fails, or when no
        // current_role is present, since the missing role defaults to "" and never equals OWNER.
        return project != null && project.checkAccess() && project.getProjectInfo().getString("current_role", "").equals("OWNER");
    }

    /**
     * Resolves the method in order: "*" becomes "ALL", names beginning with "saml_" or "oidc_"
     * pass through whole (for example "saml_corp"), and any other value is looked up in the table,
     * so "google" becomes "google-idcs". The null check runs first because maps built by
     * Map.ofEntries throw NullPointerException on a null key.
     */
    private static String parsesMethod(String smethod) {
        if (smethod == null)
            return null;
        // '*' selects all login methods
        if (smethod.equals("*"))
            return "ALL";
        else if (smethod.startsWith("saml_") || smethod.startsWith("oidc_"))
            return smethod;
        else
            return SUPPORTED_LOGIN_METHODS.get(smethod);
    }

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -7147812646598104521L;
    /**
     * Short client-facing method names mapped to the full names the helper and the branches in
     * doPost compare against.
     */
    private static final Map<String, String> SUPPORTED_LOGIN_METHODS = Map.ofEntries(Map.entry("google", "google-idcs"), Map.entry("facebook", "facebook-idcs"), Map.entry("github", "github-idcs"), Map.entry("epw", "Username-Password"), Map.entry("saml_", "saml_"), Map.entry("oidc_", "oidc_"));

    /**
     * Declared here and assigned in the constructor; every logging call in this class uses it.
     */
    private final Log log;
    @SuppressWarnings("unused")
    private static final int SUCCESS = 1;
}
