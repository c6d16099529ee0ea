/*
 * Serves GET requests on the authorizeSnapshot path, after the API-key and app-check verifiers.
 * doGet checks the request's auth and stores its stream in a field, then handleSnapshot reads that
 * stream's "auth" object. handleSnapshot asks the project for a token with the "baas-snapshot"
 * scope and a 60-second time-to-live, then sends the result back. handleSnapshot relies on doGet
 * having set that field first.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(
    @PathTemplate(
        name = "snapshot",
        methods = {"GET"},
        value = "/_/baas-services/idm/onprem/:project_id/authorizeSnapshot"
    )
)
@Provides(HttpServletBase.class)
@EnabledBy(value = "feature.fusabase")
@Verifiers({ BAASApiKeyVerifier.class, BAASAppCheckVerifier.class })
public class BAASTokenServiceServlet extends BAASOperationServlet {

    private InputStream authIn;

    @Inject
    BAASTokenServiceServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            this.authIn = BAAS.Request.getAuthIfValid(conn, log, req);

            // A null auth stream becomes a NullPointerException here, so it is answered with 401
            // like any other auth failure, using the exception's message.
            Objects.requireNonNull(this.authIn);
       } catch (Exception e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            return;
       }

       this.handleSnapshot(req, resp);
    }

    private void handleSnapshot(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Fixed at 60 seconds, the same value SUPPORTED_SCOPES gives "baas-snapshot" in the
        // console servlet.
        int ttls = 60;
        String scope = SNAPSHOT_SCOPE;
        JsonObject authObject = BAAS.Request.readBody(this.authIn).getJsonObject("auth");
        PLSQLResponse plsResp = project.generateOnPremToken(authObject, SNAPSHOT_SCOPE, ttls);

        BAAS.Response.sendResponse(resp, plsResp);
    }

    // Matches the name given to the PathTemplate in this class's @Dispatches.
    public static final String AUTHORIZE_SNAPSHOT_PATH = "snapshot";
    private static final String SNAPSHOT_SCOPE = "baas-snapshot";

}
