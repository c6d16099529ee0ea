/*
 * Serves storage operations on one object per request: POST uploads the request body, GET sends an
 * object back, and DELETE removes it. Each handler runs the same chain. It validates the caller's
 * auth, reads the object path and bucket name from JSON in the x-object-path header, and builds an
 * OCIBucket from the project and CryptoAgent. It then consults the project's security rules before
 * touching the object. POST judges the rule against metadata built from the request itself, while
 * GET and DELETE first fetch the stored object's metadata and judge against that. Every failure
 * writes an error response through BAAS.Response and returns at once, so no later step runs on
 * partial state.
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
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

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

@Dispatches({ //
	@PathTemplate(
		name = "resources", //
		value = "/_/baas-services/oci-objs/:project_id/o/operation"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class) 
public class OCIObjectOpServlet extends BAASOperationServlet {
	// Handed to every OCIBucket.Builder along with the project and log; this class uses it for
	// nothing else.
	private final CryptoAgent crypto;

	/**
	 * Gets metadata from request headers and puts it in a {@link JsonObject}
	 * @param req {@link HttpServletRequest} object containing key:value pairs in the header in the form of name(String) and value(String)
	 * @param headerName name of the header we want to retrieve the value from
	 * @return {@link JsonObject} in the form {path:String, bucket:String}
	 */
	private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName) {
		// A missing header yields null here, and wrapping null in a StringReader throws
		// NullPointerException. Callers catch that together with the NullPointerException that
		// JsonObject.getString raises for an absent key, so both become a 400. An example header
		// value is {"path":"docs/a.pdf","bucket":"media"}.
		String objectLocation = req.getHeader(headerName);
		// The try-with-resources closes the reader once the single top-level object has been read.
		try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
			return reader.readObject();
		}
	}

	// The injector supplies all four dependencies; the base class keeps the connection, log and
	// path templates, which the handlers use as conn and log.
	@SuppressWarnings("unused")
	@Inject
	OCIObjectOpServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
	}


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.fine("BaaS OCIObjectOpServlet doPost");

		try {
			// Any exception from validation, whatever its type, becomes a 401 carrying that
			// exception's message. The result is kept in authObject and later passed to the
			// security rule check.
			authObject = BAAS.Request.getAuthIfValid(conn,log,req);
		} catch (Exception e) {
			BAAS.Response.onError(resp,HttpServletResponse.SC_UNAUTHORIZED,e.getMessage());
			return;
		}

		String objectPath;
		String bucketName;
		try {
			// Both keys are required; a missing header or a missing path or bucket key ends the
			// request with 400 before any bucket is built.
			JsonObject metadata = parseHeadertoJsonObject(req, "x-object-path");
			objectPath = metadata.getString("path");
			bucketName = metadata.getString("bucket");
		} catch(NullPointerException e) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Header");
			return;
		}
		// The rule metadata takes only the last path segment, so "docs/reports/a.pdf" gives
		// "a.pdf". String.split drops trailing empty strings, so "docs/" gives "docs", and a path
		// with no slash is its own file name.
		String[] pathTokens = objectPath.split("/");
		String fileName = pathTokens[pathTokens.length-1];

		// put metadata in JsonObject for security rule.
		JsonObject requestMetadata =
				Json.createObjectBuilder().
				add("name", fileName).
				add("bucket", bucketName).
				add("size", req.getContentLength()).
				add("contentType", req.getContentType() == null ? "application/octet-stream" : req.getContentType()).
				build();

		// The object does not exist yet, so the rule is judged against the request's own name,
		// bucket, declared length and content type. getContentLength returns -1 when the length is
		// unknown, and a missing content type is reported as application/octet-stream. The same
		// metadata is passed both as an object and as a one-element array.
		Boolean allowedBySecRule = 
			BAAS.Request.applySecurityRuleForOCI(
				conn,
				log,
				objectPath,
				authObject,
				BAAS.Request.ObjectStoreOpType.BAAS_CREATE_RULE,
				requestMetadata, 
				Json.createArrayBuilder().add(requestMetadata).build());
		// This runs before the bucket is built, so a denied upload never reaches object storage.
		if(!allowedBySecRule) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Access Denied by Security Rules");
			return;
		}

		OCIBucket bucket;
		try {
			// A GetException from the builder maps to 404 and an IllegalArgumentException maps to
			// 500.
			bucket = new OCIBucket.Builder(project, log, crypto).build(bucketName);
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
			return;
		}

		// Every incoming header, including x-object-path, is forwarded to putObject; for a header
		// sent more than once, getHeader yields only its first value.
		try {
			// Retrieve and process headers into a map associating header name with header value
			Map<String, String> headers =
				Collections.list(req.getHeaderNames()).stream()
					.collect(Collectors.toMap(h -> h, h -> req.getHeader(h)));

			String contentType = req.getContentType() == null ? "application/octet-stream" : req.getContentType();
			// The request body stream goes straight to the upload without being buffered here, and
			// the store's JSON reply becomes the success body.
			JsonObject opResponse = bucket.putObject(objectPath, req.getInputStream(), contentType, headers);
			BAAS.Response.onSuccess(resp, opResponse);
			return;
		} catch (OCIException e) {
			// OCIException carries the store's own HTTP status, which is passed back to the client
			// unchanged; a 404 from the store stays 404.
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectOpServlet UploadError: " + e.getMessage());
			// Interrupted or I/O failures while talking to the store become a 502.
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// DELETE parses the header and builds the bucket as POST does. Its security check needs
		// the stored object's metadata, so the bucket is built before the rule runs, not after it.
		log.fine("BaaS OCIObjectOpServlet doDelete");

		try {
			authObject = BAAS.Request.getAuthIfValid(conn,log,req);
		} catch (Exception e) {
			BAAS.Response.onError(resp,HttpServletResponse.SC_UNAUTHORIZED,e.getMessage());
			return;
		}

		String objectPath;
		String bucketName;
		try {
			JsonObject metadata = parseHeadertoJsonObject(req, "x-object-path");
			objectPath = metadata.getString("path");
			bucketName = metadata.getString("bucket");
		} catch (NullPointerException e) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Header");
			return;
		}


		OCIBucket bucket;
		try {
			bucket = new OCIBucket.Builder(project, log, crypto).build(bucketName);					
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
			return;
		}

		// get metadata from object store server to apply Security Rules
		try {
			// The store's metadata, not anything from the request, is the input to
			// BAAS_DELETE_RULE. A store error here ends the request with the store's status before
			// the rule is consulted.
			JsonObject opResponse = bucket.getMetadata(objectPath);
			log.finer("getMetadata finished");

			Boolean allowedBySecRule = 
				BAAS.Request.applySecurityRuleForOCI(
					conn,
					log,
					objectPath, 
					authObject,
					BAAS.Request.ObjectStoreOpType.BAAS_DELETE_RULE,
					opResponse,
					Json.createArrayBuilder().add(opResponse).build());
			// A denial stops the request before deleteObject, so a rejected caller never changes
			// the store.
			if(!allowedBySecRule) {
				BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Access Denied by Security Rules");
				return;
			}
		} catch (OCIException e) {
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectOpServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}

		try {
			// The store's reply is discarded; success always answers with the fixed body
			// {"success":1}.
			bucket.deleteObject(objectPath);
			BAAS.Response.onSuccess(resp, "{\"success\":1}");
			return;
		} catch (OCIException e) {
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectOpServlet DeleteError: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET follows the DELETE order: fetch stored metadata, judge it with BAAS_GET_RULE, and
		// only then download. A denied caller therefore costs one metadata request but no
		// download.
		log.fine("BaaS OCIObjectOpServlet doGet");
		
		try {
			authObject = BAAS.Request.getAuthIfValid(conn,log,req);
		} catch (Exception e) {
			BAAS.Response.onError(resp,HttpServletResponse.SC_UNAUTHORIZED,e.getMessage());
			return;
		}

		String objectPath;
		String bucketName;
		try {
			JsonObject metadata = parseHeadertoJsonObject(req, "x-object-path");
			objectPath = metadata.getString("path");
			bucketName = metadata.getString("bucket");
		} catch (NullPointerException e) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Header");
			return;
		}

		OCIBucket bucket;
		try {
			bucket = new OCIBucket.Builder(project, log, crypto).build(bucketName);					
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process OCI Bucket instance");
			return;
		}

		// get metadata from object store server to apply Security Rules
		try {
			JsonObject secResponse = bucket.getMetadata(objectPath);

			Boolean allowedBySecRule = 
				BAAS.Request.applySecurityRuleForOCI(
					conn,
					log,
					objectPath,
					authObject,
					BAAS.Request.ObjectStoreOpType.BAAS_GET_RULE,
					secResponse,
					Json.createArrayBuilder().add(secResponse).build());
			if(!allowedBySecRule) {
				BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, "Access Denied by Security Rules");
				return;
			}
		} catch (OCIException e) {
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectOpServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}

		try {
			// The download result's data and headers fields are both passed to onSuccess.
			OCIBucket.DownloadResponse opResponse = bucket.downloadObject(objectPath);

			BAAS.Response.onSuccess(resp, opResponse.data, opResponse.headers);
			return;				
		} catch (OCIException e) {
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectOpServlet DownloadError: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}
	}

	private static final long serialVersionUID = -7147812646598104520L;	
	// Set at the start of every handler from getAuthIfValid, and read only by the security rule
	// call in that same handler.
	private InputStream authObject;
}
