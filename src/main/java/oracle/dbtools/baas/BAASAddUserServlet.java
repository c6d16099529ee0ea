/*
 * Adds a user to a project on POST, choosing the identity backend from which path template
 * matched. The IDCS route parses a JSON body, checks for email and password and hands the fields
 * to IDCSCredentialFlowHelper. The ONPREM route forwards the raw body bytes as a BLOB, with the
 * project id, to the BAASSYS.DBMS_BAAS.OBAAS_AUTH_ADD_USER procedure and relays its status and
 * JSON reply. Each handler writes the failures it catches as error responses with a status code;
 * doPost throws only for an unknown template name.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.idcs.services.IDCSCredentialFlowHelper;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches({
  @PathTemplate(name = "IDCS", value = "/_/baas-services/idm/idcs/:project_id/useradd"),
  @PathTemplate(name = "ONPREM", value = "/_/baas-services/idm/onprem/:project_id/useradd")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class, BAASRateLimitVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASAddUserServlet extends BAASOperationServlet {

  private static final long serialVersionUID = 5202183730485546503L;
  // Binds in order: 1 project id, 2 request body BLOB, 3 status out, 4 response text out. The CASE
  // keeps a null p_response as SQL NULL instead of calling stringify on it.
  private static final String ONPREM_ADD_USER_PLSQL =
      """
      declare
        p_response json_object_t;
        status number;
      begin
        BAASSYS.DBMS_BAAS.OBAAS_AUTH_ADD_USER(?, ?, p_response, status);
        ? := status;
        ? := case when p_response is null then null else p_response.stringify end;
      end;
      """;

  @Inject
  public BAASAddUserServlet(Connection conn, Log log, PathTemplates pathTemplates) {
    super(conn, log, pathTemplates);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    PathTemplateMatch template = pathTemplates.matchedTemplate(req);
    if (template.name().equals("IDCS")) {
      addUserForIDCS(req, resp);
    } else if (template.name().equals("ONPREM")) {
      addUserForONPREM(req, resp);
    } else {
      throw new BadRequestException(new Exception("Invalid Request"));
    }
  }

  private void addUserForIDCS(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    JsonObject reqBody;
    try {
      reqBody = BAAS.Request.readBody(req.getInputStream());
    } catch (Exception e) {
      BAAS.Response.onError(resp, 400, "Invalid Request Body");
      return;
    }

    // Required keys must exist; the emptiness check below also catches keys present with empty
    // values, such as an email of only spaces, which trims to empty.
    if (!BAAS.Request.checkBody(reqBody, new String[] {"email", "password"})) {
      BAAS.Response.onError(resp, 400, "Invalid Request Body");
      return;
    }

    String email = reqBody.getString("email", "").trim();
    // Unlike email, the password is not trimmed, so surrounding spaces stay part of it.
    String password = reqBody.getString("password", "");
    String firstName = reqBody.getString("first_name", "-");
    String lastName = reqBody.getString("last_name", "-");

    if (email.isEmpty() || password.isEmpty()) {
      BAAS.Response.onError(resp, 400, "Missing required credentials");
      return;
    }

    // Only FlowException is handled here; its statusCode and message become the error response,
    // while any other exception leaves the method.
    try {
      IDCSCredentialFlowHelper helper = new IDCSCredentialFlowHelper(project, log);
      JsonObject registerResponse = helper.createUser(email, password, firstName, lastName);
      BAAS.Response.onSuccess(resp, registerResponse);
    } catch (IDCSCredentialFlowHelper.FlowException e) {
      BAAS.Response.onError(resp, e.statusCode, e.getMessage());
    }
  }

  // The body is not parsed here; its bytes go unchanged to the database, so content checks happen
  // in the PL/SQL procedure.
  private void addUserForONPREM(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    byte[] requestBody;
    try {
      requestBody = req.getInputStream().readAllBytes();
    } catch (IOException e) {
      log.warning("Unable to read add user request body");
      log.warning(e.getMessage());
      BAAS.Response.onError(resp, 400, "Invalid Request Body");
      return;
    }

    PLSQLResponse result;
    try {
      result = addOnPremUser(requestBody);
    } catch (BAASVerifier.Exception e) {
      // A structured error object, when the exception carries one, is sent in place of the plain
      // message.
      if (e.hasErrorObject()) {
        BAAS.Response.onError(resp, e.statusCode, e.getErrorObject());
      } else {
        BAAS.Response.onError(resp, e.statusCode, e.getMessage());
      }
      return;
    }
    BAAS.Response.sendResponse(resp, result);
  }

  // Every SQLException is logged and turned into a 500 BAASVerifier.Exception, so the caller
  // handles a single exception type; a null response text yields a null JsonObject.
  private PLSQLResponse addOnPremUser(byte[] requestBody) throws BAASVerifier.Exception {
    Blob requestBlob = null;
    try (CallableStatement stmt = conn.prepareCall(ONPREM_ADD_USER_PLSQL)) {
      // The BLOB is created inside the try so the finally block frees it whether the call succeeds
      // or fails; a failure to free is only logged at finest level.
      requestBlob = conn.createBlob();
      requestBlob.setBytes(1, requestBody);
      stmt.setString(1, project.getProjectId());
      stmt.setBlob(2, requestBlob);
      stmt.registerOutParameter(3, java.sql.Types.INTEGER);
      stmt.registerOutParameter(4, java.sql.Types.CHAR);
      stmt.execute();

      int status = stmt.getInt(3);
      String responseText = stmt.getString(4);
      JsonObject response =
          responseText == null
              ? null
              : Json.createReader(new StringReader(responseText)).readObject();
      return new PLSQLResponse(status, response);
    } catch (SQLException e) {
      log.warning("Failed to add BAAS on-prem user");
      log.warning(e.getMessage());
      throw new BAASVerifier.Exception(500, "Failed to add user");
    } finally {
      if (requestBlob != null) {
        try {
          requestBlob.free();
        } catch (SQLException e) {
          log.finest(e);
        }
      }
    }
  }
}
