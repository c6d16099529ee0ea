/*
 * Serves single-object operations on a project's storage bucket at the o/:file_path route. GET
 * downloads an object or only its metadata, POST uploads the request body, DELETE removes the
 * object, and PUT renames it to a path given in a JSON body. Every handler follows the same order:
 * read file_path from the matched template, build a fresh OCIBucket from the inherited project
 * field and the injected CryptoAgent, make one bucket call, then answer through BAAS.Response.
 * Builder errors and bucket-call errors (OCIException, SignatureException, interruption or I/O)
 * map to the same status codes in all four handlers, so a change to that mapping has to be
 * repeated in each.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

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
 * <li>GET: Allow a file, or only its metadata, to be downloaded from the Bucket</li>
 * <li>POST: Allow a file to be uploaded to the Bucket</li>
 * <li>DELETE: Allow a file to be deleted from the Bucket</li>
 * <li>PUT: Allow a file to be renamed in the Bucket</li>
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
        value = "/_/baas-panel/storage/:project_id/o/:file_path"
))
@Provides(HttpServletBase.class)
@EnabledBy( "feature.fusabase" )
public class OCIConsoleOpServlet extends BAASOperationServlet {

    /**
     * Used only to build the OCIBucket inside each handler; no bucket is kept between requests.
     */
    private final CryptoAgent crypto;

    @Inject
    OCIConsoleOpServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto) {
        // The superclass takes the connection before the log, the reverse of this constructor's
        // parameter order.
        super(conn, log, pathTemplates);
        this.crypto = crypto;
    }
    
    private static final long serialVersionUID = -7147812646598104520L;

    /**
     * Request to retrieve a file from the storage bucket
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIConsoleOpServlet doGet: DownloadFile");

        // Get Path and Query Parameters
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        // The template value is used unchanged as the object name in the bucket call below.
        final String filePath = matched.parameters().get("file_path");

        // Get Bucket Instance
        OCIBucket bucket;
        // A GetException supplies its own status code for the reply. An IllegalArgumentException
        // from the builder becomes 500. Either way the handler stops before touching the store.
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

        // Only the exact lowercase value "true" selects the metadata branch; "TRUE", "1" or an
        // absent parameter all download the whole object.
        final boolean onlyMetadata = "true".equals(req.getParameter("metadata_only"));

        // Get the file on the server
        try {

            if (onlyMetadata) {
                // getMetadata's result is held as an Object here and treated as a JsonObject,
                // which is sent as the JSON reply body.
                final Object opResponse = bucket.getMetadata(filePath);
                log.info("getMetadata finished");
                JsonObject obj = (JsonObject) opResponse;
                BAAS.Response.onSuccess(resp, obj);
            } else {
                final Object opResponse = bucket.downloadObject(filePath);
                // The download result carries both the object's bytes and a set of headers, and
                // both are passed to onSuccess so the reply carries the store's headers alongside
                // the data.
                OCIBucket.DownloadResponse obj = (OCIBucket.DownloadResponse) opResponse;
                BAAS.Response.onSuccess(resp, obj.data, obj.headers);
            }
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
            // Only the exception message is logged here, not the whole exception.
            log.warning("BaaS OCIConsoleOpServlet Error: " + e.getMessage());
            BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
            return;
        }
    }

    /**
     * Streams the request body into the bucket under file_path and relays the store's JSON answer.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info("BaaS OCIConsoleOpServlet doPost: UploadFile");

        // Get Path and Query Parameters
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        final String filePath = matched.parameters().get("file_path");

        // Get Bucket Instance
        OCIBucket bucket;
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

        // Put file on the server
        try {

            // Extract headers
            final Map<String, String> headers = Collections.list(req.getHeaderNames()).stream()
                    .collect(Collectors.toMap(h -> h, h -> req.getHeader(h)));

            // A request without a Content-Type is stored as generic binary data.
            final String contentType = req.getContentType() == null ? "application/octet-stream" : req.getContentType();
            
            // Every incoming request header was gathered into the map above. getHeader gives the
            // first value of a repeated header, so only that value is kept. The map and the unread
            // request stream are handed to putObject together.
            JsonObject opResponse = bucket.putObject(filePath, req.getInputStream(), contentType, headers);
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
            log.warning("BaaS OCIConsoleOpServlet Error: " + e.getMessage());
            BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
            return;
        }

    }

    /**
     * Deletes the object named by file_path and answers with a fixed success body.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIConsoleOpServlet doDelete: DeleteFile");

        // Get Path and Query Parameters
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        final String filePath = matched.parameters().get("file_path");

        // Get Bucket Instance
        OCIBucket bucket;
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

        // Delete file on the server
        try {

            bucket.deleteObject(filePath);
            // The success body is passed as a literal JSON string, not as a JsonObject.
            BAAS.Response.onSuccess(resp, "{\"success\":1}");
            return;
        } catch (OCIException e) {
            // Here the error reply is sent before the warning is logged, and a SignatureException
            // below is answered without any log entry.
            BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
            log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
            return;
        } catch (SignatureException e) {
            BAAS.Response.onError(resp, 500, "Could not process credentials");
            return;
        } catch (InterruptedException | IOException e) {
            log.warning("BaaS OCIConsoleOpServlet Error: " + e.getMessage());
            BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
            return;
        }
    }

    /**
     * Renames the object at file_path to the NEWPATH value from the JSON body. For example, PUT
     * .../o/a.txt with {"NEWPATH":"b.txt"} moves a.txt to b.txt.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIConsoleOpServlet doPut: MoveFile");

        // Get Path and Query Parameters
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        final String filePath = matched.parameters().get("file_path");

        // Get Bucket Instance
        OCIBucket bucket;
        // The bucket is built before the body is read, so a credential or configuration failure is
        // reported even when the body is also malformed.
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

        // Read body
        String newPath = null;
        // A body without a NEWPATH key makes getString throw NullPointerException, which is
        // answered with 400 before any call to the store.
        try {
            JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
            newPath = reqBody.getString("NEWPATH");
        } catch (NullPointerException e) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        // rename file on the server
        try {

            // The object at filePath is renamed to newPath, the NEWPATH value read from the body.
            bucket.renameObject(filePath, newPath);
            BAAS.Response.onSuccess(resp, "{\"success\":1}");
            return;
        } catch (OCIException e) {
            log.warning(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
            // As in the other handlers, the store's status code is passed through to the client
            // unchanged.
            BAAS.Response.onError(resp, e.statusCode, "Gate Error contacting ObjectStore!");
            return;
        } catch (SignatureException e) {
            log.warning(e);
            BAAS.Response.onError(resp, 500, "Could not process credentials");
            return;
        } catch (InterruptedException | IOException e) {
            // Interruption and I/O failures during the rename are reported as 502, the same as in
            // the other handlers.
            log.warning("BaaS OCIConsoleOpServlet Error: " + e.getMessage());
            BAAS.Response.onError(resp, 502, "SQL Error contacting ObjectStore!");
            return;
        }
    }
}
