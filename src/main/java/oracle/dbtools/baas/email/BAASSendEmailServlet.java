/*
 * Sends a project email for the given requesttype. GET derives the project base URL from the
 * request URL, asks EmailHelper for a link built from that base and the email address, then sends
 * the link to that address. An empty link, a thrown EmailOpException or a status other than 1 each
 * end the request with an error response. The annotated verifiers include the requesttype check,
 * which allows only verifyemail or resetpwd.
 */
package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASRateLimitVerifier;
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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/sendemail"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASEmailVerifier.class, BAASEmailRequestTypeVerifier.class, BAASRateLimitVerifier.class})
public class BAASSendEmailServlet extends BAASOperationServlet {
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -7147812646598104534L;

    // The status sendEmail must return for success; any other value yields a 502.
    private final int SUCCESS = 1;

    @Inject
    BAASSendEmailServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    /**
     * GET /_/baas-services/idm/onprem/:project_id/sendemail?email&requesttype
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASSendEmailServlet doGet");
        String email = req.getParameter("email");
        String requestType = req.getParameter("requesttype");

        project.getProjectId();
        String requestURL = req.getRequestURL().toString();
        // For example, .../onprem/p1/sendemail is cut to .../onprem/p1, which is the base passed
        // to getUrl; a URL without /sendemail gets a 500.
        int index = requestURL.indexOf("/sendemail");
        if (index != -1) {
            requestURL = requestURL.substring(0, index);
            // requestType and email are passed on as given; this method does no check of its own
            // on them.
            EmailHelper emailService = new EmailHelper(project, requestType, log);

            String url = emailService.getUrl(requestURL, email);
            // An empty string from getUrl means no link was produced, so nothing is sent.
            if (url.equals("")) {
                BAAS.Response.onError(resp, 500, "Error generating opcode");
                return;
            }
            int status;
            try {
                status = emailService.sendEmail(url, email);
            } catch (EmailOpException e) {
                int statusCode = e.statusCode;
                // errorMsg is parsed as JSON text, and its error field becomes the response
                // message, sent with the exception's status code.
                JsonObject errorObject = Json.createReader(new StringReader((String) e.errorMsg)).readObject();
                BAAS.Response.onError(resp, statusCode, errorObject.getString("error"));
                return;
            }

            if (status == SUCCESS)
                BAAS.Response.onSuccess(resp, "successfully sent");
            else
                BAAS.Response.onError(resp, 502, "Error sending email");

        } else {
            log.finer("SendEmail: " + "Substring not found in the URL.");
            BAAS.Response.onError(resp, 500, "Invalid URL");
        }
    }

}
