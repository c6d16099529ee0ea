/*
 * Serves the password-reset flow for a project. GET returns an HTML form read from a classpath
 * template, with two JavaScript URL constants rewritten: one to point at the verifycode endpoint
 * and one back at this resetpwd URL. POST takes the code and the new password as JSON and hands
 * them to EmailHelper.resetPassword. The template resource is resolved once in the constructor and
 * read again on every GET. An EmailOpException carries a status code and a JSON error text, which
 * is parsed to build the error response.
 */
package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.email.EmailHelper;
import oracle.dbtools.email.EmailOpException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/resetpwd"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASResetPwdServlet extends BAASOperationServlet {
    /**
     * Resolves to onprem-email-templates/reset-pwd-form.html through the class loader; its bytes
     * are read fresh on each GET.
     */
    private final Resource resetPasswordTemplate;

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -7147812646598104536L;

    /**
     * The status resetPassword must return for the POST to report success; any other value becomes
     * a 502.
     */
    private static final int SUCCESS = 1;

    @Inject
    BAASResetPwdServlet(Log log,
                        Connection
                                conn,
                        PathTemplates pathTemplates,
                        ClassLoaderResources classLoaderResources) {
        super(conn, log, pathTemplates);
        resetPasswordTemplate = ResourcesContainer.builder(classLoaderResources)
                .base("onprem-email-templates/")
                .build()
                .get("reset-pwd-form.html");
    }

    /**
     * GET /_/baas-services/idm/onprem/:project_id/resetpwd?code=
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASResetpwdServlet doGet");
        String code = req.getParameter("code");
        // Only an absent code is rejected here; an empty code still gets the form.
        if (code == null) {
            BAAS.Response.onError(resp, 400, "Missing parameters");
            return;
        }

        String htmlContent = getHTMLEmailTemplate();

        String requestURL = req.getRequestURL().toString();
        // The first occurrence of /resetpwd marks where the project base URL ends; if it is absent
        // the request gets a 500.
        int index = requestURL.indexOf("/resetpwd");
        project.getProjectId();
        if (index != -1) {
            // For example, a request URL ending .../onprem/p1/resetpwd becomes .../onprem/p1, so
            // the verify URL is .../onprem/p1/verifycode?code=<encoded>&requesttype=resetpwd;
            // URL-encoding keeps characters such as & or = inside the code parameter.
            requestURL = requestURL.substring(0, index);
            String verifyURL = requestURL + "/verifycode?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                    + "&requesttype=resetpwd";
            String resetPwdURL = req.getRequestURL().toString();

            //update const url variable in html template with correct url
            htmlContent = htmlContent.replace("const url = 'verify';", "const url = '" + escapeJsString(verifyURL) + "';");
            // Each replace matches its exact placeholder text: the 'verify' constant gets the
            // verify URL and the 'resetpwd' constant gets this page's own URL. Both are escaped so
            // they cannot end the single-quoted literal. If the template text differs, the
            // placeholder stays as it is.
            htmlContent = htmlContent.replace("const url = 'resetpwd';", "const url = '" + escapeJsString(resetPwdURL) + "';");

        } else {
            log.fine("Resetpwd: " + "Substring not found in the URL.");
            BAAS.Response.onError(resp, 500, "Unknown Error");
            return;
        }
        resp.getWriter().write(htmlContent);
    }

    /**
     * POST /_/baas-services/idm/onprem/:project_id/resetpwd
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASResetPwdServlet doPOST");

        JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());

        String code = jsonObject.getString("code");
        String password = jsonObject.getString("password");

        project.getProjectId();
        if (code == null || password == null) {
            BAAS.Response.onError(resp, 400, "Missing or invalid parameters");
            return;
        }
        // Built per request with the resolved project and the fixed type resetpwd.
        EmailHelper emailService = new EmailHelper(project, "resetpwd", log);
        int status;
        try {
            status = emailService.resetPassword(code, password);
        } catch (EmailOpException e) {
            int statusCode = e.statusCode;
            // The exception's message is expected to be JSON object text with an error field; that
            // field's value becomes the response message, and the exception's status code becomes
            // the response status.
            JsonObject errorObject = Json.createReader(new StringReader((String) e.errorMsg)).readObject();
            BAAS.Response.onError(resp, statusCode, errorObject.getString("error"));
            return;
        }

        //convert status to json object
        JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
        if (status == SUCCESS) {
            jsonResponse.add("success", true);
            BAAS.Response.onSuccess(resp, jsonResponse.build());
        } else
            BAAS.Response.onError(resp, 502, "Bad Gateway Error");

    }

    /**
     * Decodes the whole template as UTF-8 on each call.
     */
    private String getHTMLEmailTemplate() throws IOException {
        byte[] bytes = resetPasswordTemplate.inputStream().readAllBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Replaces backslash, both quote characters, angle brackets, control characters below 0x20 and
     * the two Unicode line separators with a backslash-u escape of four lowercase hex digits, so
     * the value can sit inside a quoted JavaScript string in an HTML page. For example, a single
     * quote becomes the escape with hex 0027 and a newline the escape with hex 000a.
     */
    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
