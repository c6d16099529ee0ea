/*
 * Serves POST requests that either return a pre-authenticated download URL for an OCI Object
 * Storage object or start a multipart upload, depending on the body's access_type. doPost
 * validates the caller's auth, reads the JSON body and builds an OCIBucket for the named bucket.
 * It then sends an access_type of ObjectWrite to createMultipartUploadRequest and any other value
 * to createDownloadURL. Both helpers check a security rule before calling the bucket, using the
 * auth that doPost stores in the authObject field, so they must run only after doPost has set it.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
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
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Handles generation of Pre-Authenticated download URLs and multipart upload requests for OCI Object Storage
 */
@Dispatches({
	// The route carries only the project id; the bucket name, object path and access type are all
	// read from the JSON body.
	@PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/genpreauth")
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
public class OCIGenPreAuthServlet extends BAASOperationServlet {
	
	// Set by doPost from the validated request auth and read by both helpers when they apply
	// security rules, so it must be assigned before either helper runs.
	private InputStream authObject;
	private final CryptoAgent crypto;
	private static final long serialVersionUID = -7147812646598104520L;
	
	@Inject
	OCIGenPreAuthServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		log.fine("OCIGenPreAuthServlet constructor initialized");
	}
	// Only an access_type of exactly ObjectWrite selects the multipart path; any other string
	// means a download URL. A missing access_type makes getString throw NullPointerException,
	// which doPost answers with 400.
	private Boolean isMultipartRequest(JsonObject requestBody){
		return requestBody.getString("access_type").equals("ObjectWrite");
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.fine("BaaS OCIGenPreAuthServlet doPost");
		try {
			// Missing or invalid auth stops the request with 401, carrying the exception's
			// message, before the body is read.
			authObject = BAAS.Request.getAuthIfValid(conn, log, req);
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, e.getMessage());
			return;
		}
		OCIBucket bucket;
		JsonObject reqBody;
		try {
			reqBody = BAAS.Request.readBody(req.getInputStream());
			String bucketName = reqBody.getString("bucket");
			// Secret lookup failures reuse the status code carried by the exception, while a
			// rejected argument is reported as 500.
			bucket = new OCIBucket.Builder(project, log, crypto)
					.build(bucketName);
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e);
			BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
			return;
		}
		Boolean isMultipart = false;
		try {
			isMultipart = isMultipartRequest(reqBody);
		} catch (NullPointerException e) {
			BAAS.Response.onError(resp, 400, "Invalid Request Body!");
			return;
		}
		log.fine("isObjectRead?: " + isMultipart);
		if (!isMultipart){
			createDownloadURL(bucket, reqBody, resp);
			return;
		}
		createMultipartUploadRequest(bucket, reqBody, resp);
	}
	

	// Looks up the object's metadata first because the GET security rule is judged on it. Only
	// once that rule passes does it ask the bucket for a pre-authenticated request, forwarding the
	// whole request body.
	private void createDownloadURL(OCIBucket bucket, JsonObject reqBody, HttpServletResponse resp) throws IOException{
		String objectPath;
		try {
			// A missing path makes getString throw NullPointerException, which is answered with a
			// plain 400.
			objectPath = reqBody.getString("path");
		} catch (java.lang.NullPointerException e) {
			resp.sendError(400, "Invalid Request Body");
			return;
		}
		try {
			JsonObject secResponse = bucket.getMetadata(objectPath);
			// The same metadata is passed both as the request object and as a one-element resource
			// array, so the rule sees the stored object both ways.
			Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(conn, log, objectPath, authObject, BAAS.Request.ObjectStoreOpType.BAAS_GET_RULE,
					secResponse, Json.createArrayBuilder().add(secResponse).build());
			if (!allowedBySecRule) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}
		} catch (OCIException e) {
			// OCI failures keep the storage service's status code; credential signing problems
			// become 500, and interrupted or I/O failures become 502.
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIGenPreAuthServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}
		try{
			JsonObject opResponse = bucket.genPreAuthenticatedRequest(reqBody);
			BAAS.Response.onSuccess(resp, opResponse);
			return;
		} catch (OCIException e) {
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIGenPreAuthServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}
	}

	// Starts a multipart upload once the create security rule allows it
	private void createMultipartUploadRequest(OCIBucket bucket, JsonObject reqBody, HttpServletResponse resp) throws IOException {
		String objectPath;
		String bucketName;
		JsonObject metadata;
		// getString throws on a missing path or bucket, but getJsonObject returns null for missing
		// metadata, which is why metadata gets its own null check below.
		try {
			objectPath = reqBody.getString("path");
			bucketName = reqBody.getString("bucket");
			metadata = reqBody.getJsonObject("metadata");
		} catch (java.lang.NullPointerException e) {
			resp.sendError(400, "Invalid Request: path/bucket/metadata missing");
			return;
		}
		if (metadata == null) {
			resp.sendError(400, "Invalid Request: path/bucket/metadata missing");
			return;
		}
		// The last path segment is taken as the file name. For example, docs/report.pdf splits to
		// [docs, report.pdf] and gives report.pdf, while docs/ gives docs because split drops
		// trailing empty strings.
		String[] pathTokens = objectPath.split("/");
		String fileName = pathTokens[pathTokens.length - 1];
		// Builder.add replaces existing keys, so any name or bucket in the client's metadata is
		// overwritten with the derived file name and the body's bucket before the CREATE rule sees
		// it.
		JsonObject requestMetadata = Json.createObjectBuilder(metadata).add("name", fileName).add("bucket", bucketName).build();
		// The rule is checked before any contact with Object Storage, so a denied upload is never
		// started.
		Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(conn, log, objectPath, authObject, BAAS.Request.ObjectStoreOpType.BAAS_CREATE_RULE,
				requestMetadata, Json.createArrayBuilder().add(requestMetadata).build());
		if (!allowedBySecRule) {
			BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
			return;
		}
		try {
			// The bucket receives the full request body, not the adjusted metadata built for the
			// rule check.
			JsonObject opResponse = bucket.startMultipartUpload(reqBody);
			BAAS.Response.onSuccess(resp, opResponse);
			return;
		} catch (OCIException e) {
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIGenPreAuthServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}

	}

}
