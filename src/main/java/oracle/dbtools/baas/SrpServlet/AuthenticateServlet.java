/*
 * Dispatches the two steps of SRP login. The reqtype query parameter selects key_exchange or
 * session_match, and the matching method of an SrpAuthenticatorHelper writes the response itself;
 * the helper is built per request from the parsed body, the project and the shared entropy source.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

public class AuthenticateServlet extends BAASOperationServlet {
	private SecureEntropy secureEntropy;

	AuthenticateServlet(Log log, Connection conn, PathTemplates pathTemplates, SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		this.secureEntropy = secureEntropy;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.log.fine("SRPAuthenticate servlet POST");
		JsonObject body = BAAS.Request.readBody(req.getInputStream());
		String reqType = req.getParameter("reqtype");
		SrpAuthenticatorHelper helper = new SrpAuthenticatorHelper(req, resp, this.log, this.conn, this.project, body,
				this.secureEntropy);
		// A missing reqtype, or any value other than the two known ones, ends with 400; an unknown
		// value is echoed in the message.
		if (reqType == null) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing request Type");
			return;
		}
		if (reqType.equals("key_exchange")) {
			helper.exchangeKey();
		} else if (reqType.equals("session_match")) {
			helper.matchSession();
		} else {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid request Type: " + reqType);
		}
	}
}
