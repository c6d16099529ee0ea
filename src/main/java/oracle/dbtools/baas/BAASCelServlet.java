/*
 * Accepts and lists rule text for a project, grouped by a storage number from 1 to 3 that is
 * passed as the 'storage' request parameter. POST reads the whole body as UTF-8 and runs it
 * through three CelMain stages in order: runParser, then runVisitors on the resulting parse tree,
 * then execDMLs with the project_id path parameter. Each stage returns a map whose "status" entry
 * decides whether to continue. Any value other than 200 is copied to the response along with
 * "msg", and processing stops. GET queries BAAS_CEL_METADATA for the storage type and returns the
 * stored rules oldest first.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.cel.CelMain;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

import org.antlr.v4.runtime.tree.ParseTree;

@Dispatches( @PathTemplate(name="resources",
value="/_/baas-panel/project/cel/:project_id"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASCelServlet extends BAASOperationServlet{

	
	/**
	 * Rows are ordered by CTIME, so the GET response lists rules in creation order.
	 */
	private static final String BAAS_CEL_METADATA = "select RULE, CTIME, PUBLISH from BAAS_CEL_METADATA where STYPE = ? order by CTIME";
	
	private static final long serialVersionUID = -7147812646598104519L;

	@Inject
	BAASCelServlet(Log log, Connection conn, PathTemplates pathTemplates) {
		super(conn, log, pathTemplates);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PrintWriter pw = resp.getWriter();
		log.fine("BAASCelServlet doPost");
		
		// 'storage' must be the only request parameter; for example ?storage=2&x=1 gives 400 with
		// a count of 2.
		if(!req.getParameterMap().containsKey("storage")) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			pw.write("request should contain key 'storage'");
			return;
		}else {
			if(req.getParameterMap().size()!=1) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				pw.write("there are "+req.getParameterMap().size()+" request parameter(s). (should be 1)");
				return;
			}
		}
		
		PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
		String projectID = matched.parameters().get("project_id");
		String stypeStr = req.getParameter("storage");
		// The digit-only check rejects signs and decimals such as -1 or 2.0 before parsing.
		if(!stypeStr.matches("\\d+")) { // check whether the param is positive integer format
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			pw.write("storage "+ stypeStr + " can not be converted to positive number");
			return;
		}
		int stype = Integer.parseInt(stypeStr);
		if(stype < 1 || stype > 3) { // check range from 1 to 3
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			pw.write("storage "+ stype + " is not in valid range [1, 3]");
			return;
		}
		
		// The body is copied byte by byte until read returns -1 and then decoded once as UTF-8, so
		// multi-byte characters split across reads stay intact.
		ServletInputStream input = req.getInputStream();
		int nextByte = input.read();
		
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		while(nextByte != -1) {
			sb.write(nextByte);
			nextByte = input.read();
		}
		String celStr = new String(sb.toByteArray(), StandardCharsets.UTF_8);

		CelMain myCel = new CelMain();
		HashMap<String, Object> result;
		result = myCel.runParser(celStr);
		// The same status/msg check follows each of the three stages.
		if((int)result.get("status") != 200) {
			resp.setStatus((int)result.get("status"));
			pw.append((String)result.get("msg"));
			return;
		}

		// by default, overwrite attributes are false
		boolean dml_via_sqlstmt = false;
		boolean validate_request_resource = false;
		// The parse tree produced by runParser is the input here, and this stage's
		// "path2actionObj" entry is what execDMLs consumes next.
		result = myCel.runVisitors((ParseTree)result.get("tree"), stype, false, false, log);
		if((int)result.get("status") != 200) {
			resp.setStatus((int)result.get("status"));
			pw.append((String)result.get("msg"));
			return;
		}
		
		// Uses the connection held by the base servlet and the project id taken from the URL path;
		// the raw rule text is passed along too.
		result = myCel.execDMLs(this.conn, projectID, stype, (HashMap)result.get("path2actionObj"), celStr, log);
		if((int)result.get("status") != 200) {
			resp.setStatus((int)result.get("status"));
			pw.append((String)result.get("msg"));
			return;
		}
		
		// Success returns 200 with an empty body.
		resp.setStatus(200);
	}
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.fine("BAASCelServlet doGet");

		PrintWriter pw = resp.getWriter();
		
		// Unlike doPost, this method does not reject extra parameters besides 'storage'.
		if(!req.getParameterMap().containsKey("storage")) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			pw.write("request should contain key 'storage'");
			return;
		}

		int storage;
		// Non-numeric values and numbers outside 1..3 both end in the same catch and a 400.
		try {
			String strStype = req.getParameter("storage");
			storage = Integer.parseInt(strStype);
			if(storage > 3 || storage < 1) {
				throw new Exception("Invalid storage option!");
			}
		}catch(Exception e){
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			pw.write("request should contain 'storage' as: 1 or 2");
			return;
		}
		
		try (
				PreparedStatement stmt = conn.prepareStatement(BAAS_CEL_METADATA);
		) {
			stmt.setInt(1, storage);
			JsonArrayBuilder resBuilder = Json.createArrayBuilder();
			try( ResultSet rs = stmt.executeQuery() ) {
				while (rs.next()) {
					String rule = rs.getString("RULE");
					int publish = rs.getInt("PUBLISH");
					Timestamp created = rs.getTimestamp("CTIME");
					// Each row becomes an object with rule, created_at and publish; created_at is
					// the Timestamp's toString form and publish is the numeric column value.
					resBuilder.add(Json.createObjectBuilder()
							.add("rule", rule)
							.add("created_at", created.toString())
							.add("publish", publish)
							);
				}
			}
			// Wrapped as {"rules": [...]}; an empty table yields an empty array, not an error.
			JsonObject finalRes = Json.createObjectBuilder().add("rules", resBuilder).build();
			BAAS.Response.onSuccess(resp, finalRes);
			
		} catch (SQLException e) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

}
