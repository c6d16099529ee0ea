/*
 * Lets an app present a token obtained from an identity provider, or a password, to register a new
 * user or link a provider to an already signed-in user, and lets a signed-in user unlink a
 * provider with DELETE. Each request checks that the named method is active for the project;
 * linking and unlinking also need a valid authorization header, whose "sub" gives the user's
 * email. For non-password methods the token is exchanged through an auth provider for a profile,
 * which then drives registration or linking in the social flow driver.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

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
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/getcredential"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASGetCredentialServlet extends BAASOperationServlet {

    private final BAASSocialFlowDriver socialDriver;
    private static final long serialVersionUID = -7147812646598104521L;

    @Inject
    public BAASGetCredentialServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
        this.log.fine("BAASIDpServlet constructor initialized");
    }

    // Parameter "method" names the provider ("epw" for password) and "link" selects linking (1) or
    // registration (any other number).
    public void doPost(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {

            String authMethod = req.getParameter("method");
            // parseInt throws NumberFormatException when "link" is missing or not numeric.
            int linkProvider = Integer.parseInt(req.getParameter("link"));
            boolean isPassword = authMethod.equals("epw");
            InputStream authObject;
            JsonObject  jsonAuth;
            JsonObject profile;
            // The body must contain "token" for every method, even "epw", where the token itself
            // is not used.
            JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
            if (!BAAS.Request.checkBody(reqBody, "token")) {
                BAAS.Response.onError(res, 400, "Invalid Request Body");
                return;
            }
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

            if (linkProvider == 1) {
                try {
                    // Only the link path needs the caller's authorization header; any failure
                    // while reading it becomes a 400.
                    authObject = BAAS.Request.getAuthIfValid(conn, log, req);
                    jsonAuth = BAAS.Request.readBody(authObject);
                } catch (Exception e) {
                    BAAS.Response.onError(res, 400, "Invalid authorization header");
                    return;
                }
            } else {
                jsonAuth = null;
            }

            // The password method skips the token exchange and leaves profile null; linkUser does
            // not read the profile for "epw" and registerUser rejects it.
            if (!isPassword) {
                BAASSecretHandler clientCredentials;
                try {
                    clientCredentials = socialDriver.getCredentials(authMethod);
                } catch (BAASSecretHandlerProvider.GetException e) {
                    BAAS.Response.onError(res, e.getCode(), e.getMessage());
                    return;
                }
                // The token from the body is exchanged with the provider using the project's
                // client credentials to obtain the user profile.
                BAASAuthProvider authProvider = new AuthProviderBuilder(authMethod, BAASAuthProvider.Protocol.TOKEN_EXCHANGE, this.log)
                        .setToken(reqBody.getString("token"))
                        .setCredential(clientCredentials)
                        .build();
                try {
                    profile = authProvider.getUserDetails();
                } catch (AuthProtocolException e) {
                    BAAS.Response.onError(res, e.statusCode, e.getMessage());
                    return;
                }
            } else {
                profile = null;
            }


            try {
                JsonObject jsonObject;
                if (linkProvider == 1) {
                    jsonObject = linkUser(authMethod, profile, reqBody, jsonAuth);
                } else {
                    jsonObject = registerUser(authMethod, profile);
                }
                // Verifier exceptions from linking or registering are returned with their own
                // status code.
                BAAS.Response.onSuccess(res, jsonObject);
            } catch (BAASVerifier.Exception e) {
                BAAS.Response.onError(res, e.statusCode, e.getMessage());
            }
        }

    // Unlinks the provider named by "method" from the user identified by the authorization header;
    // unlike doPost, the header is read before the active check, so a bad header gets 400 even for
    // an inactive method.
    public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String authMethod = req.getParameter("method");
        InputStream authObject;
        JsonObject jsonAuth;
        try {
            authObject = BAAS.Request.getAuthIfValid(conn, log, req);
            jsonAuth = BAAS.Request.readBody(authObject);
        } catch (Exception e) {
            BAAS.Response.onError(resp, 400, "Invalid authorization header");
            return;
        }
        String projectId = this.project.getProjectId();
        try {
            boolean active = socialDriver.isActive(projectId, authMethod);
            if (!active) {
                BAAS.Response.onError(resp, 403, "Forbidden IdProvider");
                return;
            }
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
            return;
        }
        try {
            String email = getSub(jsonAuth);
            String provider = authMethod;
            // The password method is stored under the provider name "UserNamePassword", the same
            // mapping linkUser uses.
            if (authMethod.equals("epw")) {
                provider = "UserNamePassword";
            }
            JsonObject jsonObject = socialDriver.socialUnlink(projectId, email, provider);
            BAAS.Response.onSuccess(resp, jsonObject);
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
        }
    }

    // Returns null when the authorization JSON has no "auth" object.
    private String getSub(JsonObject jsonAuth) {
        if (jsonAuth.containsKey("auth")) {
            return jsonAuth.getJsonObject("auth").getString("sub");
        }
        return null;
    }

    // The email always comes from the authorization header; for "epw" the body's password is sent
    // with it, and for social methods the provider profile's email must equal it or a 403 is
    // thrown.
    private JsonObject linkUser(String authMethod, JsonObject socialProfile, JsonObject reqBody, JsonObject authJson) throws BAASVerifier.Exception {
        String projectId = this.project.getProjectId();
        String userEmail;

        JsonObjectBuilder linkBodyBuilder = Json.createObjectBuilder();
        userEmail = getSub(authJson);
        String provider = authMethod.equals("epw") ? "UserNamePassword" : authMethod;

        if (authMethod.equals("epw")) {
            linkBodyBuilder.add("password", reqBody.getString("password"));
        } else {
            String socialEmail = socialProfile.getString("email");
            if (!userEmail.equals(socialEmail)) {
                throw new BAASVerifier.Exception(403, "Invalid User Token");
            }
        }
        linkBodyBuilder.add("email", userEmail);
        return socialDriver.socialLink(projectId, linkBodyBuilder.build(), provider);
    }


    // Password registration is not handled here, so "epw" gets a 400; other methods register from
    // the provider profile.
    private JsonObject registerUser(String authMethod, JsonObject socialProfile) throws BAASVerifier.Exception {
            String projectId = this.project.getProjectId();
            if(authMethod.equals("epw"))
            {
                throw new BAASVerifier.Exception(400, "Invalid Social Method");
            }
            return socialDriver.registerUser(projectId, socialProfile);

    }
}
