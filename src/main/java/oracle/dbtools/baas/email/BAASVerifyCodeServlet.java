/*
 * Checks a code from an email link. GET passes the code and requesttype to EmailHelper.verifyCode
 * and returns its JSON result as the success body. A missing code gives 400 and a null result
 * gives 500. An EmailOpException gives its own status code together with the error field of its
 * message.
 */
package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.email.EmailHelper;
import oracle.dbtools.email.EmailOpException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/verifycode"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASEmailRequestTypeVerifier.class)
public class BAASVerifyCodeServlet extends BAASOperationServlet {
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -7147812646598104535L;

    @Inject
    BAASVerifyCodeServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    /**
     * GET /_/baas-services/idm/onprem/:project_id/verifycode?code&requesttype
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASVerifyCodeServlet doGet");
        // requesttype is not validated in this method; it goes to EmailHelper as given.
        String requestType = req.getParameter("requesttype");
        project.getProjectId();
        String code = req.getParameter("code");
        // Only an absent parameter is rejected; an empty code still reaches verifyCode.
        if (code == null) {
            BAAS.Response.onError(resp, 400, "Incorrect code");
            return;
        }

        EmailHelper emailService = new EmailHelper(project, requestType, log);
        JsonObject verificationResponse;
        try {
            verificationResponse = emailService.verifyCode(code);
        } catch (EmailOpException e) {
            int statusCode = e.statusCode;
            // Here errorMsg is cast straight to a JsonObject rather than parsed from text, so any
            // other type would throw ClassCastException.
            JsonObject errorObject = (JsonObject) e.errorMsg;
            BAAS.Response.onError(resp, statusCode, errorObject.getString("error"));
            return;
        }

        // A null result without an exception is treated as a server-side failure.
        if (verificationResponse != null)
            BAAS.Response.onSuccess(resp, verificationResponse);
        else
            BAAS.Response.onError(resp, 500, "Error verifying code");
    }

    @SuppressWarnings("unused")
    private int SUCCESS = 1;
}
