/*
 * Resets a user's SRP credentials. doPost reads email, code, the new verifier V and the salt from
 * the JSON body, and resetPwd passes them with the project id to OBAAS_SRP_CHANGEPWD. resetPwd
 * reduces the outcome to a boolean that is true only for status 200. A false result, whether from
 * a rejected status or from an exception, is answered with 400 and the message invalid code.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.json.JsonObject;

import java.io.IOException;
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

public class ResetPwdServlet extends BAASOperationServlet {
	private SecureEntropy secureEntropy;

	ResetPwdServlet(Log log, Connection conn, PathTemplates pathTemplates, SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		this.secureEntropy = secureEntropy;
		log.fine("reset password servlet constructor");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
		// getString throws if a field is missing or is not a JSON string. Nothing in doPost
		// catches that, so the exception leaves the method.
		String email = jsonObject.getString("email");
		String code = jsonObject.getString("code");
		String verifier = jsonObject.getString("V");
		String salt = jsonObject.getString("salt");
		if (!resetPwd(email, code, verifier, salt))
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "invalid code");
	}

	private String resetPwdConnectionStmt() {
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("    email VARCHAR2(200) := ?;\n");
		sb.append("    project_id VARCHAR2(200) := ?;\n");
		sb.append("    salt VARCHAR2(200) := ?;\n");
		sb.append("    verifier VARCHAR2(200) := ?;\n");
		sb.append("    code VARCHAR2(200) := ?;\n");
		sb.append("    p_response JSON_OBJECT_T;\n");
		sb.append("    status NUMBER;\n");
		sb.append("BEGIN\n");
		sb.append(
				"    BAASSYS.DBMS_BAAS.OBAAS_SRP_CHANGEPWD(project_id, email, code, salt, verifier, p_response, status);\n");
		sb.append("    ? := p_response.stringify;\n");
		sb.append("    ? := status;\n");
		sb.append("END;\n");
		return sb.toString();
	}

	private boolean resetPwd(String email, String code, String verifier, String salt) {
		try {
			String plsqlBlock = resetPwdConnectionStmt();
			CallableStatement stmt = this.conn.prepareCall(plsqlBlock);
			// Binds follow the ? marks in the DECLARE section (email, project_id, salt, verifier,
			// code), not the procedure's argument order (project_id, email, code, salt, verifier),
			// because the block maps the names itself. Out parameters 6 and 7 receive the reply
			// text and the status.
			stmt.setString(1, email);
			stmt.setString(2, this.project.getProjectId());
			stmt.setString(3, salt);
			stmt.setString(4, verifier);
			stmt.setString(5, code);
			stmt.registerOutParameter(6, 1);
			stmt.registerOutParameter(7, 2);
			stmt.execute();
			String response = stmt.getString(6);
			int status = stmt.getInt(7);
			if (status == 200)
				return true;
			// Only failures are logged, with the procedure's reply as the message.
			this.log.info("ResetPwd[Status: %d, Message: %s]".formatted(Integer.valueOf(status), response));
			return false;
		} catch (Exception e) {
			this.log.info(e);
			return false;
		}
	}
}
