/*
 * Answers a GET with the SRP group values N, G and K for the email in the query string.
 * getStoredKey runs OBAAS_SRP_GETKEY for that email and the current project, and on status 200 it
 * copies the stored lowercase n, g and k fields under uppercase keys. On any other status or any
 * exception it yields null, and doGet then sends three fresh random numbers under the same keys,
 * so both replies have the same JSON shape.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.SecureRandom;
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

public class GetSharedKeyServlet extends BAASOperationServlet {
	/**
	 * This single SecureRandom comes from the injected entropy source and is reused by every
	 * request this servlet serves.
	 */
	private SecureRandom random;

	GetSharedKeyServlet(Log log, Connection conn, PathTemplates pathTemplates, SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		this.random = secureEntropy.secureRandom();
		log.fine("Getsharedkeyervlet constructor");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.log.info("GetSharedKeyServlet doGet");
		String email = req.getParameter("email");
		JsonObject keyInfo = getStoredKey(email);
		if (keyInfo != null) {
			BAAS.Response.onSuccess(resp, keyInfo);
			return;
		}
		// No stored key: answer with random values
		BigInteger N = new BigInteger(128, this.random);
		BigInteger G = new BigInteger(128, this.random);
		BigInteger k = new BigInteger(128, this.random);
		// Each random value is a non-negative integer below 2^128, written in decimal, so it falls
		// between 0 and 340282366920938463463374607431768211455.
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		jsonObject.add("N", N.toString());
		jsonObject.add("G", G.toString());
		jsonObject.add("K", k.toString());
		String response = jsonObject.build().toString();
		BAAS.Response.onSuccess(resp, response);
	}

	private String getSharedKeyStmt() {
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("    email VARCHAR2(200) := ?;\n");
		sb.append("    project_id VARCHAR2(200) := ?;\n");
		sb.append("    p_response JSON_OBJECT_T;\n");
		sb.append("    status NUMBER;\n");
		sb.append("BEGIN\n");
		sb.append("    BAASSYS.DBMS_BAAS.OBAAS_SRP_GETKEY(project_id, email, p_response, status);\n");
		sb.append("    ? := p_response.stringify;\n");
		sb.append("    ? := status;\n");
		sb.append("END;\n");
		return sb.toString();
	}

	private JsonObject getStoredKey(String email) {
		try {
			String plsqlBlock = getSharedKeyStmt();
			CallableStatement stmt = this.conn.prepareCall(plsqlBlock);
			stmt.setString(1, email);
			stmt.setString(2, this.project.getProjectId());
			// Out parameter 3 receives the stringified reply as Types.CHAR (1), and out parameter
			// 4 receives the status as Types.NUMERIC (2). This matches the order of the ? marks in
			// getSharedKeyStmt.
			stmt.registerOutParameter(3, 1);
			stmt.registerOutParameter(4, 2);
			stmt.execute();
			String response = stmt.getString(3);
			int status = stmt.getInt(4);
			this.log.info("GetStoredKey[Status: %d]".formatted(Integer.valueOf(status)));
			if (status != 200)
				return null;
			// Only n, k and g are read. A reply missing any of them throws, the catch turns that
			// into null, and doGet falls back to random values.
			JsonObject jobj = Json.createReader(new StringReader(response)).readObject();
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("N", jobj.getString("n"));
			builder.add("K", jobj.getString("k"));
			builder.add("G", jobj.getString("g"));
			return builder.build();
		} catch (Exception e) {
			this.log.warning(e);
			return null;
		}
	}

	private static final long serialVersionUID = -7147812646599104519L;
}
