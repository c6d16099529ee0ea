/*
 * Lists one directory level of a project's storage bucket for GET requests. doGet turns the
 * file_path parameter into a listing prefix and builds an OCIBucket from the inherited project
 * field and the injected CryptoAgent. It then calls listObjects, with optional paging taken from
 * the token and rows query parameters. responseAdapter drops entries whose name ends in a slash
 * and renames fields through objectSummaryAdapter before BAAS.Response.onSuccess sends the result.
 * Each kind of failure maps to its own status code and message through BAAS.Response.onError.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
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
 * The HTTP Servlet for interacting with BAAS OCI Storage Bucket
 * <p>
 * Provides end-points for following RESTful operations
 * <ul>
 * <li>GET: List the objects and prefixes under a path in the Bucket</li>
 * </ul>
 * 
 * 
 * </p>
 * 
 * @see {@link oracle.dbtools.baas.BAASOperationServlet}
 * @see {@link oracle.dbtools.baas.oci.console.OCIXMLSetupServlet}
 * @see {@link oracle.dbtools.oci.OCIBucket}
 */

@Dispatches(@PathTemplate(
        name = "resources",
        value = "/_/baas-panel/storage/:project_id/dir/:file_path"
))
@Provides(HttpServletBase.class)
@EnabledBy( "feature.fusabase" )
public class OCIConsoleListServlet extends BAASOperationServlet {

    private final CryptoAgent crypto;

    @Inject
    OCIConsoleListServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto) {
        // The superclass takes the connection before the log, the reverse of this constructor's
        // own parameter order.
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        log.fine("BAAS OCIConsoleListServlet constructor initialized");
    }
    
    private static final long serialVersionUID = -7147812646598104520L;

    /**
     * Copies one object summary, renaming timeModified to updated and md5 to md5Hash; for example
     * {"name":"a.txt","md5":"x"} becomes {"name":"a.txt","md5Hash":"x"}. Each rename sits in its
     * own try, so when getString throws on a missing or non-string field, that field is left as it
     * is and the other rename still runs.
     */
    private static JsonObject objectSummaryAdapter(JsonObject object) {
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder(object);
        try {
            final String timeModified = object.getString("timeModified");
            objectBuilder.add("updated", timeModified);
            objectBuilder.remove("timeModified");
        } catch (Exception e) {
        }
        try {
            final String md5 = object.getString("md5");
            objectBuilder.add("md5Hash", md5);
            objectBuilder.remove("md5");
        } catch (Exception e) {
        }
        
        return objectBuilder.build();
    }
    
    /**
     * Reshapes the listObjects result into an object with items, nextPageToken and prefixes. For
     * example, objects [{"name":"docs/"},{"name":"docs/a.txt"}] with nextStartWith "docs/b" gives
     * items holding only the renamed a.txt summary, nextPageToken "docs/b", and the prefixes array
     * copied as received.
     */
    private static JsonObject responseAdapter(JsonObject response) {
        final JsonArray itemsArray = response.getJsonArray("objects");
        final JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
        itemsArray.forEach( item -> {
            final String name = item.asJsonObject().getString("name");
            if( name.endsWith("/")) return;
            itemsBuilder.add(
                objectSummaryAdapter(item.asJsonObject())
            );
        });
        final JsonObjectBuilder resBuilder = Json.createObjectBuilder()
                .add("items", itemsBuilder);
        // Without nextStartWith the key is still sent, as an empty string, so the client always
        // finds nextPageToken.
        try {
            final String nextPageToken = response.getString("nextStartWith");
            resBuilder.add("nextPageToken", nextPageToken);
        } catch (Exception e) {
            resBuilder.add("nextPageToken", "");
        }

        // A missing prefixes array becomes an empty array, so every result carries all three keys.
        try {
            final JsonArray prefixes = response.getJsonArray("prefixes");
            resBuilder.add("prefixes", prefixes);
        } catch (Exception e) {
            resBuilder.add("prefixes", Json.createArrayBuilder());
        }

        return resBuilder.build();
    }

    /**
     * Request to list the objects under a path in the storage bucket
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info("BaaS OCIConsoleListServlet doGet: DownloadFile");

        // Get Path and Query Parameters
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        final String filePath = matched.parameters().get("file_path");
        // "_" stands for the bucket root and gives the empty prefix. Any other path ends up with
        // exactly one trailing slash, so "docs" and "docs/" both list under "docs/".
        final String prefix = 
            filePath.equals("_") ? 
            "" : 
            filePath.endsWith("/") ? 
            filePath :
            filePath + "/"; 

        // Get Bucket Instance
        OCIBucket bucket;
        // A GetException carries its own status code, which is passed on to the client. An
        // IllegalArgumentException from the builder becomes 500.
        try {
            bucket = new OCIBucket.Builder(project, log, crypto).build();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(e.getMessage());
            BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
            return;
        } catch (IllegalArgumentException e) {
            log.warning(e);
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
            return;
        }

        // List the objects on the server
        try {

            String token = req.getParameter("token");
            String rows = req.getParameter("rows");
            // Paging is optional: without rows the limit stays null, and token is passed as null
            // when absent. Integer.decode also accepts hex and octal forms, so rows=0x10 gives 16
            // and rows=010 gives 8.
            Integer limit = null;
            if (rows != null) {
                limit = Integer.decode(rows);
            }
            JsonObject opResponse = bucket.listObjects(prefix, false, limit, token);
            opResponse = responseAdapter(opResponse);

            BAAS.Response.onSuccess(resp, opResponse);
            return;
        } catch (OCIException e) {
            // The object store's status code is forwarded to the client unchanged; errorMsg
            // appears only in the log.
            log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
            BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
            return;
        } catch (SignatureException e) {
            log.warning(e);
            BAAS.Response.onError(resp, 500, "Could not process credentials");
            return;
        } catch (InterruptedException | IOException e) {
            log.warning(e);
            BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
            return;
        }
    }

}
