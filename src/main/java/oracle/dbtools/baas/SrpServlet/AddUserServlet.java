/*
 * Registers a user for the current project. doPost checks that the JSON body carries every field
 * in REQ_BODY_FIELDS, turns the body into a BLOB, and passes it with the project id to the
 * database procedure OBAAS_AUTH_ADD_USER through one anonymous PL/SQL block. The procedure's
 * numeric status and JSON reply come back as out parameters. Status 200 sends the reply to the
 * client, any other status becomes the HTTP error code with the reply as its message, and any
 * exception becomes a 500.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

public class AddUserServlet extends BAASOperationServlet {
	AddUserServlet(Log log, Connection conn, PathTemplates pathTemplates, SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		log.fine("adduserservlet constructor");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
		if (!BAAS.Request.checkBody(jsonObject, REQ_BODY_FIELDS)) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
			return;
		}
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder(jsonObject);
		jsonObjectBuilder.add("password", "password");
		try {
			String plsqlBlock = buildAddUserConnectionStatement();
			String projectId = this.project.getProjectId();
			// Bind indexes follow the order of the ? marks in the block text: 1 doc_data, 2
			// project_id, 3 status, 4 response. The try-with-resources closes the statement on
			// every path, including the early return on a non-200 status.
			try (CallableStatement stmt = this.conn.prepareCall(plsqlBlock)) {
			byte[] byteArray = jsonObjectBuilder.build().toString().getBytes();
			Blob blob = this.conn.createBlob();
			blob.setBytes(1L, byteArray);
			stmt.setBlob(1, blob);
			stmt.setString(2, projectId);
			// Types code 2 is java.sql.Types.NUMERIC and carries the status; code 1 is Types.CHAR
			// and carries the stringified reply.
			stmt.registerOutParameter(3, 2);
			stmt.registerOutParameter(4, 1);
			stmt.execute();
			int status = stmt.getInt(3);
			String response = stmt.getString(4);
			if (status != 200) {
				BAAS.Response.onError(resp, status, response);
				return;
			}
			BAAS.Response.onSuccess(resp, response);
			}
		} catch (Exception e) {
			this.log.severe(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server Error");
		}
	}

	private String buildAddUserConnectionStatement() {
		StringBuilder plsqlBlock = new StringBuilder();
		plsqlBlock.append("DECLARE \n");
		plsqlBlock.append("    doc_data BLOB := ?; \n");
		plsqlBlock.append("    p_response JSON_OBJECT_T; \n");
		plsqlBlock.append("    status NUMBER; \n");
		plsqlBlock.append("    project_id varchar2(100) := ?;");
		plsqlBlock.append("BEGIN \n");
		plsqlBlock.append("    BAASSYS.DBMS_BAAS.OBAAS_AUTH_ADD_USER(project_id, doc_data, p_response, status); \n");
		plsqlBlock.append("    ? := status; \n");
		plsqlBlock.append("    ? := p_response.stringify; \n");
		plsqlBlock.append("END;");
		return plsqlBlock.toString();
	}

	/**
	 * These are the field names the body must contain before any database call is made; a missing
	 * one ends the request with 400.
	 */
	private static final String[] REQ_BODY_FIELDS = new String[] { "n", "g", "k", "first_name", "last_name", "email",
			"v", "s" };
	private static final long serialVersionUID = -7147812646599104529L;
}
