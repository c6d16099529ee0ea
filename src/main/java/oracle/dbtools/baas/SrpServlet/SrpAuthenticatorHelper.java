/*
 * Carries out the server side of SRP login for one request, using a parsed JSON body and writing
 * to the given response. exchangeKey reads the client's public value A and the email, and loads
 * the user's stored salt, verifier and group values through OBAAS_SRP_GETKEY. It then lets
 * SrpKeyComputation derive a session key, saves that key with OBAAS_SRP_ADDKEY, and returns the
 * computed public keys. matchSession sends the email and the client's shared_key to
 * OBAAS_AUTH_AUTHENTICATE_SRP and forwards the reply on status 200. Each database step returns
 * null or false on a non-200 status so the public method can report the failure.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.srp.SrpKeyComputation;

public class SrpAuthenticatorHelper {
	private final Log log;

	private final Connection conn;

	private BAAS.Project project;

	/**
	 * Taken from the entropy source once per helper and used only as input to SrpKeyComputation.
	 */
	private SecureRandom random;

	private JsonObject body;

	private HttpServletRequest req;

	private HttpServletResponse resp;

	public SrpAuthenticatorHelper(HttpServletRequest req, HttpServletResponse resp, Log log, Connection conn,
			BAAS.Project project, JsonObject body, SecureEntropy secureEntropy) {
		this.req = req;
		this.resp = resp;
		this.log = log;
		this.conn = conn;
		this.project = project;
		this.body = body;
		this.random = secureEntropy.secureRandom();
	}

	/**
	 * The steps run in a fixed order: lookup, key computation, storing the key, reply. Each
	 * failure writes a 400 and returns, so later steps never run with missing data. A missing A or
	 * email throws in getString and reaches the outer catch.
	 */
	public void exchangeKey() throws ServletException, IOException {
		try {
			String clientPublicKey = this.body.getString("A");
			String email = this.body.getString("email");
			JsonObject jsonObject = getStoredKey(email, clientPublicKey);
			if (jsonObject == null) {
				BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid rrequest Type");
				return;
			}
			SrpKeyComputation srp;
			try {
				srp = new SrpKeyComputation(jsonObject, this.random, this.log);
				srp.computeSessionKey();
			} catch (Exception e) {
				BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Error in key computation");
				return;
			}
			this.log.finest("Session key computed on server side");
			// The session key is written under this email and project. A failed write stops the
			// exchange before any public key is sent to the client.
			boolean res = addSessionKey(email, srp.getSessionKey());
			if (!res) {
				BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "update key failed");
				return;
			}
			String response = srp.getPublicKeys().toString();
			BAAS.Response.onSuccess(this.resp, response);
		} catch (Exception e) {
			BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid request Type");
		}
	}

	/**
	 * This is the second step of login. The email and shared_key from the body are sent to the
	 * database, and on status 200 its reply is passed to the client unchanged.
	 */
	public void matchSession() throws ServletException, IOException {
		try {
			String email = this.body.getString("email");
			String sharedKey = this.body.getString("shared_key");
			String response = getAuthToken(email, sharedKey);
			if (response == null) {
				BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalidate key failed");
				return;
			}
			BAAS.Response.onSuccess(this.resp, response);
		} catch (Exception e) {
			BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid rrequest Type");
		}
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

	/**
	 * Builds the input object for SrpKeyComputation under short keys. i is the email, n, g and k
	 * come from the stored reply, s and v come from its salt and verifier fields, and A is the
	 * client's value as received. A non-200 status returns null without writing to the response.
	 */
	private JsonObject getStoredKey(String email, String clientPublicKey) throws IOException {
		try {
			String plsqlBlock = getSharedKeyStmt();
			CallableStatement stmt = this.conn.prepareCall(plsqlBlock);
			stmt.setString(1, email);
			stmt.setString(2, this.project.getProjectId());
			// Out parameter 3 receives the reply text as Types.CHAR (1) and out parameter 4 the
			// status as Types.NUMERIC (2), following the order of the ? marks.
			stmt.registerOutParameter(3, 1);
			stmt.registerOutParameter(4, 2);
			stmt.execute();
			String response = stmt.getString(3);
			int status = stmt.getInt(4);
			this.log.info("GetStoredKey[Status: %d]".formatted(Integer.valueOf(status)));
			if (status != 200)
				return null;
			JsonObject jobj = Json.createReader(new StringReader(response)).readObject();
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("i", email);
			builder.add("n", jobj.getString("n"));
			builder.add("s", jobj.getString("salt"));
			builder.add("v", jobj.getString("verifier"));
			builder.add("k", jobj.getString("k"));
			builder.add("g", jobj.getString("g"));
			builder.add("A", clientPublicKey);
			return builder.build();
		} catch (Exception e) {
			BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid rrequest Type");
			return null;
		}
	}

	private String getAuthTokenStatement() {
		StringBuilder sb = new StringBuilder();
		sb.append("declare\n");
		sb.append("doc_data  blob := ?;\n");
		sb.append("p_response json_object_t;\n");
		sb.append("status number;\n");
		sb.append("project_id varchar2(100) := ?;\n");
		sb.append("begin\n");
		sb.append("    BAASSYS.DBMS_BAAS.OBAAS_AUTH_AUTHENTICATE_SRP(project_id, doc_data, p_response, status);\n");
		sb.append("    ? := status;\n");
		sb.append("    ? := p_response.stringify;\n");
		sb.append("end;\n");
		return sb.toString();
	}

	private String getAuthToken(String email, String sharedKey) throws IOException {
		try {
			String plsqlBlock = getAuthTokenStatement();
			CallableStatement stmt = this.conn.prepareCall(plsqlBlock);
			// The document sent as a BLOB has the form
			// {"username":<email>,"client_session_key":<shared key>}. getBytes encodes it with the
			// platform default charset.
			JsonObjectBuilder jsonObj = Json.createObjectBuilder();
			String projectId = this.project.getProjectId();
			jsonObj.add("username", email);
			jsonObj.add("client_session_key", sharedKey);
			String docData = jsonObj.build().toString();
			byte[] byteArray = docData.getBytes();
			Blob blob = this.conn.createBlob();
			blob.setBytes(1L, byteArray);
			stmt.setBlob(1, blob);
			stmt.setString(2, projectId);
			// Here the status is bound before the reply (3 NUMERIC, 4 CHAR), the reverse of the
			// other blocks, because its ? marks appear in that order.
			stmt.registerOutParameter(3, 2);
			stmt.registerOutParameter(4, 1);
			stmt.execute();
			int status = stmt.getInt(3);
			String response = stmt.getString(4);
			this.log.info("getAuthToken[Status: %d]".formatted(Integer.valueOf(status)));
			if (status != 200)
				return null;
			return response;
		} catch (Exception e) {
			BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid rrequest Type");
			return null;
		}
	}

	private String addSessionKeyStmt() {
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("    email VARCHAR2(200) := ?;\n");
		sb.append("    project_id VARCHAR2(200) := ?;\n");
		sb.append("    session_key VARCHAR2(200) := ?;\n");
		sb.append("    p_response JSON_OBJECT_T;\n");
		sb.append("    status NUMBER;\n");
		sb.append("BEGIN\n");
		sb.append("    BAASSYS.DBMS_BAAS.OBAAS_SRP_ADDKEY(project_id, email, session_key, p_response, status);\n");
		sb.append("    ? := p_response.stringify;\n");
		sb.append("    ? := status;\n");
		sb.append("END;\n");
		return sb.toString();
	}

	/**
	 * Returns true only for status 200. The reply and status are logged either way, and the email
	 * and project id are logged before the call.
	 */
	private boolean addSessionKey(String email, String sharedKey) throws IOException {
		try {
			String plsqlBlock = addSessionKeyStmt();
			CallableStatement stmt = this.conn.prepareCall(plsqlBlock);
			this.log.info("email" + email);
			this.log.info("projectId " + this.project.getProjectId());
			stmt.setString(1, email);
			stmt.setString(2, this.project.getProjectId());
			stmt.setString(3, sharedKey);
			stmt.registerOutParameter(4, 1);
			stmt.registerOutParameter(5, 2);
			stmt.execute();
			String response = stmt.getString(4);
			int status = stmt.getInt(5);
			this.log.info("addSessionKey[Status: %d, Message: %s]".formatted(Integer.valueOf(status), response));
			if (status != 200)
				return false;
			return true;
		} catch (Exception e) {
			BAAS.Response.onError(this.resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid rrequest Type");
			return false;
		}
	}
}
