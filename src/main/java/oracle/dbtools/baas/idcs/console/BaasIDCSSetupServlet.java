/*
 * Sets up IDCS sign-in for a project when its owner POSTs a domain and an access token. The
 * servlet checks ownership and the request body, builds an IDCSSetup helper, adds an
 * email_verified custom claim, makes the signing key public, and then creates the IDCS apps with
 * callback and error URLs derived from the request URL. The JSON result of setupIDCSApps is
 * converted by IDCSSecretStoreAdapter using the injected CryptoAgent, and that converted string is
 * returned. The claim and signing-key steps are only logged when they fail, so setup carries on
 * past them.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.idcs.IDCSSetup;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet to handle POST /_/baas-panel/idcs/:project_id/setup
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/setup"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BaasIDCSSetupServlet extends BAASOperationServlet {
    /**
     * The injected agent that IDCSSecretStoreAdapter uses to convert the setup result.
     */
    private final CryptoAgent crypto;

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -7147812646568104501L;

    @Inject
    public BaasIDCSSetupServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        log.fine("BaasIDCSSetupServlet constructor called");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // Get project_id from URI:/_/baas-panel/idcs/:project_id/setup
        PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(request);
        // The project id from the matched path is used to build the callback and error URLs and is
        // passed to setupIDCSApps.
        String projectId = uriTemplate.parameters(true).get("project_id");

        //check if the user is authorized/ project OWNER
        if (!isOwner()) {
            // The ownership check runs before the body is read, so a non-owner gets 403 whatever
            // the body holds.
            BAAS.Response.onError(response, 403, "Not Authorized to Setup Authentication!");
            return;
        }

        // parse Request Body
        JsonObject data = BAAS.Request.readBody(request.getInputStream());
        // Both domain and access_token must be present before any IDCS work begins.
        if (!BAAS.Request.checkBody(data, "domain", "access_token")) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }
        //verify the pattern of the domain and AT
        IDCSSetup helper;
        try {
            // Any exception from the constructor is reported as an invalid domain with status 400.
            helper = new IDCSSetup(data.getString("domain"), data.getString("access_token"), log);
        } catch (Exception e) {
            log.warning(e);
            BAAS.Response.onError(response, 400, "Invalid Domain URL from IDCS");
            return;
        }

        String requestURL = request.getRequestURL().toString();
        int index = requestURL.indexOf("baas-panel");
        if (index != -1) {
            // For example, a request URL ending .../_/baas-panel/idcs/p1/setup is cut to .../_/,
            // which is the prefix used for the URLs below.
            requestURL = requestURL.substring(0, index);

            //Add custom claim for IDCS
            try {
                // The claim uses the verified flag of the user's first email and applies to both
                // token types.
                helper.addCustomClaim("email_verified", "$user.emails.0.verified", IDCSSetup.CustomClaimTokenType.BOTH);
            } catch (Exception e) {
                log.warning("Failed to add customClaim to the IT/AT!");
                log.warning(e.getMessage());
            }

            try {
                helper.makeSigningKeyPublic();
            } catch (Exception e) {
                log.severe("Error making the Signing JWK cert public!");
                log.severe(e);
                // setup continues even if this fails
            }

            JsonObject responseJson = null;
            // With the example prefix, this gives .../_/baas-services/idm/idcs/p1/callback and
            // .../_/baas-services/idm/idcs/p1/error.
            String redirectUri = requestURL + "baas-services/idm/idcs/" + projectId + "/callback";
            String errorUri = requestURL + "baas-services/idm/idcs/" + projectId + "/error";
            try {
                responseJson = helper.setupIDCSApps(projectId, redirectUri, errorUri);
                // encrypt Response
                IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
                // Only the converted form of the setup result is sent back, not the raw JSON.
                String responseEncrypted = adapter.convertToKeyStore(responseJson.toString().getBytes());
                BAAS.Response.onSuccess(response, responseEncrypted);
            } catch (Exception e) {
                // Any failure in creating the apps or converting the result returns 500 with the
                // exception message.
                BAAS.Response.onError(response, 500, e.getMessage());
            }
        } else {
            BAAS.Response.onError(response, 400, "Incorrect url");
        }

    }

    /**
     * A caller counts as owner only if a project was resolved, checkAccess passes and the project
     * info's current_role is exactly OWNER; a missing role counts as not owner.
     */
    private boolean isOwner() {
        return project != null && project.checkAccess() && project.getProjectInfo().getString("current_role", "").equals("OWNER");
    }
}
