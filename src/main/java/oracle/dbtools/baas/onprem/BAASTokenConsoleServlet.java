/*
 * Handles console POSTs that issue a token for the project taken from the request path. The body
 * must carry "scope" and "auth". A scope of "default" is turned into a fixed scope string by the
 * project's auth type, and the time-to-live comes from the body's "ttl" or else from
 * SUPPORTED_SCOPES. The "auth" object, the scope and the ttl go to the project's token generator,
 * and its response is sent back as returned.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idm/:project_id/token"))
@Provides(HttpServletBase.class)
@EnabledBy(value = "feature.fusabase")
public class BAASTokenConsoleServlet extends BAASOperationServlet {
    @Inject
    BAASTokenConsoleServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());

        if (!BAAS.Request.checkBody(reqBody, new String[] { "scope", "auth" })) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        String pscope = reqBody.getString("scope");

        // "default" becomes the two-scope string when the auth type is "idcs" and the three-scope
        // string otherwise; any other value passes through unchanged.
        String scope = (pscope.equals("default")) ?
            (project.getAuthType().equals("idcs")) ? DEFAULT_SCOPE_IDCS : DEFAULT_SCOPE_ONPREM
            : pscope;

        JsonObject authObject = reqBody.getJsonObject("auth");

        Integer ttls = null;

        // A missing "ttl" falls back to the scope's default time-to-live
        try {
            ttls = reqBody.getInt("ttl");
        } catch (NullPointerException e) {
            ttls = SUPPORTED_SCOPES.getOrDefault(scope, null);
        }

        // Null only when "ttl" is absent and the scope is not a SUPPORTED_SCOPES key; for example
        // a scope of "baas-storage" alone is rejected with 400.
        if (ttls == null) {
            BAAS.Response.onError(
                resp,
                HttpServletResponse.SC_BAD_REQUEST,
                "Invalid Scope or Unknown Time-to-live"
            );

            return;
        }

        PLSQLResponse plsResp = project.generateOnPremToken(authObject, scope, ttls);

        BAAS.Response.sendResponse(resp, plsResp);
    }

    private static final String DEFAULT_SCOPE_ONPREM = "baas-database baas-auth baas-storage";
    private static final String DEFAULT_SCOPE_IDCS = "baas-database baas-storage";

    /**
     * Keys are matched as whole strings, so "baas-auth baas-database baas-storage" in a different
     * order finds no default ttl.
     */
    public static final Map<String, Integer> SUPPORTED_SCOPES = Map.ofEntries(
        Map.entry(DEFAULT_SCOPE_ONPREM, 3600),
        Map.entry(DEFAULT_SCOPE_IDCS, 3600),
        Map.entry("baas-snapshot", 60)
    );

}
