/*
 * Handles POST requests that replace a user's stored SRP verifier and salt, branching on the
 * reqtype query parameter. Each request first passes isAuthenticated, which verifies the X-AUTHZ
 * token in PL/SQL and requires its subject to equal the email in the JSON body. key_exchange is
 * handed to SrpAuthenticatorHelper with the shared connection, project and entropy source.
 * session_match passes the new verifier, salt and shared key to a stored procedure through
 * updateSessionKey. Errors raised in doPost are all sent as HTTP 400.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

public class UpdatePasswordServlet extends BAASOperationServlet {
    private final PathTemplates pathTemplates;
    private final SecureEntropy secureEntropy;

    UpdatePasswordServlet(Log log, Connection conn, PathTemplates pathTemplates, SecureEntropy secureEntropy) {
        super(conn, log, pathTemplates);
        this.pathTemplates = pathTemplates;
        this.secureEntropy = secureEntropy;
        log.fine("UpdatePasswordServlet constructor");
    }

    /**
     * Updates the password hash stored.
     *
     * @param req  HTTP request
     * @param resp HTTP response
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The body is parsed once and shared by both branches. getString throws if email is absent
        // or not a JSON string, and that exception is not caught here.
        JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
        String email = jsonObject.getString("email");
        String reqType = req.getParameter("reqtype");
        // Check authentication
        if(!isAuthenticated(req, email)) {
            // Authentication is checked before reqtype, so an unauthenticated caller gets this
            // error even when reqtype is missing or unknown.
            BAAS.Response.onError(resp, 400, "Not Authenticated");
            return;
        }
        // Check if reqtype is present in the request
        if (reqType == null) {
            BAAS.Response.onError(resp, 400, "Missing request Type");
            return;
        }
        // Check if the request is a key exchange request
        if (reqType.equals("key_exchange")) {
            // The helper writes its own response, so nothing is written here after exchangeKey
            // returns.
            SrpAuthenticatorHelper helper = new SrpAuthenticatorHelper(req, resp, log, conn, project, jsonObject, secureEntropy);
            helper.exchangeKey();
        }
        // Check if the request is a session match request
        else if (reqType.equals("session_match")) {
            // Store the new verifier and salt for the user
            try {
                // Each getString throws when v, salt or shared_key is absent or not a string, and
                // the catch below answers Incorrect Body.
                String verifier = jsonObject.getString("v");
                String salt = jsonObject.getString("salt");
                String session_key = jsonObject.getString("shared_key");
                if (!isAuthenticated(req, email)) {
                    BAAS.Response.onError(resp, 400, "Not Authenticated");
                    return;
                }
                // True only for procedure status 200; other statuses and SQL errors end in
                // Updation failed.
                if(updateSessionKey(verifier, email, salt, session_key)) {
                    BAAS.Response.onSuccess(resp, "{\"success\": 1}");
                    return;
                }
                BAAS.Response.onError(resp, 400, "Updation failed");
            } catch (Exception e) {
                BAAS.Response.onError(resp, 400, "Incorrect Body");
                return;
            }
            return;
        }
        // Handle invalid request type
        else {
            BAAS.Response.onError(resp, 400, "Invalid request Type: " + reqType);
            return;
        }
    }

    /**
     * Binds the five inputs by position, runs the block and reads the message and status from
     * out-parameters 6 and 7. Non-200 statuses are logged with the message, and exceptions are
     * logged; both return false instead of throwing.
     */
    private boolean updateSessionKey(String verifier, String email, String salt, String session_key) {
        String plsqlBlock = updateSessionKeyStmt();
        try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
            // Bind order follows the DECLARE section (email, project_id, salt, verifier,
            // session_key), not the argument order of OBAAS_SRP_CHANGEPWD. Reordering one list
            // without the other would swap values.
            stmt.setString(1, email);
            stmt.setString(2, project.getProjectId());
            stmt.setString(3, salt);
            stmt.setString(4, verifier);
            stmt.setString(5, session_key);
            stmt.registerOutParameter(6, Types.CHAR);
            stmt.registerOutParameter(7, Types.NUMERIC);
            // Execute the stored procedure
            stmt.execute();
            // Extract the response details
            String response = stmt.getString(6);
            int status = stmt.getInt(7);
            // Output the response
            if (status == 200){
                return true;
            }
            log.info("updateSessionKey[Status: %d, Message: %s]".formatted(status, response));
            return false;
        } catch (Exception e) {
            log.info(e);
            return false;
        }
    }

    /**
     * The first five placeholders initialise local variables, so each input is bound once by
     * position whatever order the procedure takes its arguments in. The last two placeholders
     * return the stringified response and the numeric status.
     */
    private String updateSessionKeyStmt(){
        StringBuilder sb = new StringBuilder();
        sb.append("DECLARE\n");
        sb.append("    email VARCHAR2(200) := ?;\n");
        sb.append("    project_id VARCHAR2(200) := ?;\n");
        sb.append("    salt VARCHAR2(200) := ?;\n");
        sb.append("    verifier VARCHAR2(200) := ?;\n");
        sb.append("    session_key VARCHAR2(200) := ?;\n");
        sb.append("    p_response JSON_OBJECT_T;\n"); // Declare the variable for response
        sb.append("    status NUMBER;\n"); // Declare a variable for status
        sb.append("BEGIN\n");
        sb.append("    BAASSYS.DBMS_BAAS.OBAAS_SRP_CHANGEPWD(project_id, email, session_key, salt, verifier, p_response, status);\n");
        sb.append("    ? := p_response.stringify;\n"); // Convert response to JSON string
        sb.append("    ? := status;\n");
        sb.append("END;\n");
        return sb.toString();
    }

    /**
     * Verifies the X-AUTHZ header through OBAAS_AUTH_VERIFYJWT and returns true only when the
     * status is 200 and the token's auth.sub claim equals email exactly, case included. SQL errors
     * are logged and yield false, and the statement is closed in finally however the method exits.
     */
    private boolean isAuthenticated(HttpServletRequest req, String email) {
        String accessToken = req.getHeader("X-AUTHZ");
        log.info("Auth header present: " + (accessToken != null));
        Map<String, String> parameters = pathTemplates.matchedTemplate(req).parameters();
        String authId = parameters.get("auth_id");
        StringBuilder sb = new StringBuilder();
        sb.append("DECLARE ")
            .append("    username varchar2(2000);")
            .append("    l_response json_object_t;")
            .append("    l_payload  json_object_t;")
            .append("    status number := 0;")
            .append("BEGIN")
            .append("    BAASSYS.DBMS_BAAS.OBAAS_AUTH_VERIFYJWT(?, l_payload, status);")
            .append("    if (status = BAASSYS.DBMS_BAAS.BAAS_OK) then")
            .append("        username := l_payload.get_object('auth').get_string('sub');")
            .append("    end if;")
            .append("    ? := status;")
            .append("    ? := username;")
            .append("END;");
        String plsqlBlock = sb.toString();
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(plsqlBlock);
            stmt.setString(1, accessToken);
            stmt.registerOutParameter(2, Types.INTEGER);
            stmt.registerOutParameter(3, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(2);
            if(status != 200 ){
                return false;
            }
            String username = stmt.getString(3);
            if(!username.equals(email)){
                return false;
            }
            return true;
        } catch (SQLException e) {
            log.info(e);
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.info(e);
                }
            }
        }
    }
}
