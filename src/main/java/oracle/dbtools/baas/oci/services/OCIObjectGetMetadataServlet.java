/*
 * Answers GET requests with the stored metadata of one OCI Object Storage object, after the caller
 * passes auth and the GET security rule. The bucket name comes from the route, and the object path
 * comes from a JSON header, x-object-path, holding a path field. doGet checks auth, parses the
 * header, builds the OCIBucket and fetches the metadata. It then evaluates the rule against that
 * metadata and only afterwards returns the same metadata as the response.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Handles metadata get requests for OCI Object Storage Objects
 */
@Dispatches({
	@PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/getmetadata/b/:bucket", methods = {"GET"}),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
public class OCIObjectGetMetadataServlet extends BAASOperationServlet {
	
	// Written by doGet after auth succeeds and then handed to the security rule check.
	private InputStream authObject;
	private final CryptoAgent crypto;
	private static final long serialVersionUID = -7147812646598104520L;
	
	@Inject
	OCIObjectGetMetadataServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
	}

	// Reads the named header as a JSON object. A missing header reaches StringReader as null,
	// which throws NullPointerException and lets the caller answer 400.
	private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName){
		final String objectLocation = req.getHeader(headerName);
		try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
			return reader.readObject();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.fine("BaaS GetObjectMetadataServlet doGet");
		try {
			authObject = BAAS.Request.getAuthIfValid(conn, log, req);
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, e.getMessage());
			return;
		}
		PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
		
		JsonObject objectLocator;
		String filePath;
		String bucketName = matched.parameters().get("bucket");
	
		try {
			// For a header value of {"path":"docs/report.pdf"}, filePath becomes docs/report.pdf.
			// A header without a path key also throws NullPointerException and gets the same 400.
			objectLocator = parseHeadertoJsonObject(req, "x-object-path");
			filePath = objectLocator.getString("path");
		} catch (NullPointerException e) {
			BAAS.Response.onError(resp, 400, "Invalid Request Arguments");
			return;
		}
		
		OCIBucket bucket;
		try {
			// Secret lookup failures are reported as 404 here, whatever code the exception
			// carries.
			bucket = new OCIBucket.Builder(project, log, crypto).build(bucketName);
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
			return;
		}
		JsonObject opResponse;
		try {
			// Metadata is fetched before the rule check because the rule is judged on it, passed
			// both as the request object and as a one-element resource array. The response body is
			// this same metadata.
			opResponse = bucket.getMetadata(filePath);
			Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(conn, log, filePath, authObject, BAAS.Request.ObjectStoreOpType.BAAS_GET_RULE,
				opResponse, Json.createArrayBuilder().add(opResponse).build());
			if (!allowedBySecRule) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}
			BAAS.Response.onSuccess(resp, opResponse);
			return;
		} catch (OCIException e) {
			// OCI errors keep the storage service's status; signing failures map to 500, and
			// interrupted or I/O failures map to 502.
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectGetMetadataServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		} 
	}
}
