/*
 * Lists objects in an OCI Object Storage bucket for GET requests, taking its options from a JSON
 * header named x-dbfs-list-opts. doGet checks auth, parses path, recurse, maxResults and pageToken
 * from that header, builds the OCIBucket and calls listObjects. convertToResourceMetadata turns
 * the raw listing into resource entries for the LIST security rule. Only if the rule allows it
 * does responseAdapter reshape the listing into the returned items, nextPageToken and prefixes.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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
 * Handles list requests for OCI Object Storage Objects
 */
@Dispatches({
        @PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/listallobj/b/:bucket"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
public class OCIObjectListServlet extends BAASOperationServlet {
	
	// Set by doGet once auth is valid and then given to the LIST security rule.
	private InputStream authObject;
	private final CryptoAgent crypto;
	private static final long serialVersionUID = -7147812646598104520L;
	
	@Inject
	OCIObjectListServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
	}

	// A missing header makes StringReader throw NullPointerException, which doGet answers with
	// 400.
	private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName){
		final String objectLocation = req.getHeader(headerName);
		try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
			return reader.readObject();
		}
	}
	
	// Renames timeModified to updated and md5 to md5Hash for a returned item. Each rename has its
	// own try, so an item missing one field still gets the other renamed; a missing field makes
	// getString throw, and that key is left as is.
	private static JsonObject objectSummaryAdapter(JsonObject object){
		final JsonObjectBuilder objectBuilder = Json.createObjectBuilder(object);
		try {
			String timeModified = object.getString("timeModified");
			objectBuilder.add("updated", timeModified);
			objectBuilder.remove("timeModified");
		} catch (Exception e) {}
		try {
			String md5 = object.getString("md5");
			objectBuilder.add("md5Hash", md5);
			objectBuilder.remove("md5");
		} catch (Exception e) {}
		return objectBuilder.build();
	}

	// Builds the resource array for the security rule. Every listed entry, directories included,
	// gets the bucket name plus updated and md5Hash copies, while timeModified and md5 are kept
	// rather than removed as in objectSummaryAdapter.
	private JsonArray convertToResourceMetadata(JsonObject response, String bucket){
		JsonArray itemsArray = response.getJsonArray("objects");
		final JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();

		itemsArray.forEach((item) -> {
			JsonObject object = item.asJsonObject();
			final JsonObjectBuilder newItemBuilder = Json.createObjectBuilder(object).add("bucket", bucket);
			try {
				String timeModified = object.getString("timeModified");
				newItemBuilder.add("updated", timeModified);
			} catch (Exception e) {}
			try {
				String md5sum = object.getString("md5");
				newItemBuilder.add("md5Hash", md5sum);
			} catch (Exception e) {}
			itemsBuilder.add(newItemBuilder.build());
		});
		return itemsBuilder.build();
	}
	
	// Produces the client response from the raw listing. Entries whose name ends in / are dropped,
	// and nextStartWith becomes nextPageToken, or an empty string when absent. A missing prefixes
	// array becomes an empty one because adding the null from getJsonArray throws and the catch
	// supplies an empty builder.
	private static JsonObject responseAdapter(JsonObject response) {
		JsonArray itemsArray = response.getJsonArray("objects");
		final JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();

		itemsArray.forEach((item) -> {
			final String name = item.asJsonObject().getString("name");
			if (name.endsWith("/")) return; //Skip directory entries
			itemsBuilder.add(objectSummaryAdapter(item.asJsonObject()));
		});

		final JsonObjectBuilder resBuilder = Json.createObjectBuilder().add("items", itemsBuilder);

		try {
			String nextPageToken = response.getString("nextStartWith");
			resBuilder.add("nextPageToken", nextPageToken);
		} catch (Exception e) {
			resBuilder.add("nextPageToken", "");
		}

		try {
			JsonArray prefixes = response.getJsonArray("prefixes");
			resBuilder.add("prefixes", prefixes);
		} catch (Exception e) {
			resBuilder.add("prefixes", Json.createArrayBuilder());
		}
		

		return resBuilder.build();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.fine("BaaS OCIObjectListServlet doGet");
		try {
			authObject = BAAS.Request.getAuthIfValid(conn, log, req);
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, e.getMessage());
			return;
		}
		JsonObject metadata = null;
		String baseFolder;
		String prefix;
		String token = null;
		Integer limit= null;
		String bucketName;
		Boolean recurse;
		PathTemplateMatch matched = pathTemplates.matchedTemplate(req);

		try {
			metadata = parseHeadertoJsonObject(req, "x-dbfs-list-opts");
			baseFolder = metadata.getString("path");
			// prefix ends in / unless the path is empty: docs and docs/ both give docs/, while an
			// empty path stays empty rather than becoming /.
			prefix = baseFolder.equals("") ? "" : baseFolder.endsWith("/") ? baseFolder : baseFolder + "/";
			int pathLen = baseFolder.length();
			// baseFolder loses one trailing slash for the rule check, so docs/ becomes docs; an
			// empty path stays empty because it does not end with /.
			baseFolder = baseFolder.endsWith("/") ? baseFolder.substring(0, pathLen - 1) : baseFolder;
			// recurse is required, and a missing key throws NullPointerException and yields 400.
			// The maxResults and pageToken values below are optional and stay null when absent.
			recurse = metadata.getBoolean("recurse");

			try {
				limit = metadata.getInt("maxResults");
			} catch (NullPointerException e) {}
			try {
				token = metadata.getString("pageToken");
			} catch (NullPointerException e) {}
		} catch (NullPointerException e) {
			resp.sendError(400, "Invalid Request Header");
			return;
		}
		
		bucketName = matched.parameters().get("bucket");
		OCIBucket bucket;
		JsonObject opResponse = null;

		try {
			// Secret lookup failures become 404, and rejected arguments become 500.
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
		
		try {
			// The listing is fetched before the rule check because the LIST rule is judged on the
			// returned entries. The request side carries the prefix as name along with the bucket.
			opResponse = bucket.listObjects(prefix, recurse, limit, token);
			JsonObject reqMetadata = Json.createObjectBuilder().add("name", prefix).add("bucket", bucketName).build();
			JsonArray resMetadata = convertToResourceMetadata(opResponse, bucketName);
			// The rule path is baseFolder without its trailing slash, while the listing itself
			// used prefix with the slash.
			Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(conn, log, baseFolder, authObject, BAAS.Request.ObjectStoreOpType.BAAS_LIST_RULE,
				reqMetadata, resMetadata);
			if (!allowedBySecRule) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}
			// Reshaping happens only after approval, so the rule sees the raw entries, including
			// directory entries that responseAdapter later drops.
			opResponse = responseAdapter(opResponse);
			BAAS.Response.onSuccess(resp, opResponse);
			return;
		} catch (OCIException e) {
			// OCI errors keep the storage status; signing failures give 500, and interrupted or
			// I/O failures give 502.
			log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
			BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
			return;
		} catch (SignatureException e) {
			log.warning(e);
			BAAS.Response.onError(resp, 500, "Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("BaaS OCIObjectListServlet Error: " + e.getMessage());
			BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
			return;
		}
	}

}
