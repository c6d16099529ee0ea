package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.oci.OCISecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * The HTTP Servlet for setting up an object storage configuration of a BAAS project
 * <p>
 * Provides endpoints for the following operations:
 * </p>
 * 
 * <ul>
 * <li>GET: Passed on to the BAAS console resource module</li>
 * <li>POST: Validate an OCI Storage bucket configuration, encrypt its secrets and
 * pass it on to the BAAS console resource module</li>
 * </ul>
 * 
 * @see {@link oracle.dbtools.baas.oci.console.OCIConsoleOpServlet}
 * @see {@link oracle.dbtools.oci.OCIBucket}
 */
@Provides
@Dispatches({
        @PathTemplate(name = "SetupOBJS", value = "/_/baas-panel/project/objs/:project_id", methods = {
                "POST", "GET" }) })
@EnabledBy( "feature.fusabase" )
public class OCIXMLSetupServlet extends HttpServletBase {

    // The resource module is loaded once here. If it cannot be loaded, construction fails with
    // InternalServerException.
    @Inject
    OCIXMLSetupServlet(Connection conn, Log log, PathTemplates pathTemplates, HttpRequests requests,
            ResourceModuleDelegates resourceModules, CryptoAgent crypto) {
        this.conn = conn;
        this.log = log;
        this.crypto = crypto;
        this.requests = requests;
        this.pathTemplates = pathTemplates;
        try {
            this.delegate = resourceModules.using(DELEGATE_XMLS);
        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if (!(req instanceof HttpServletRequest newRequest)) {
            throw new ServletException("non-HTTP request or response");
        }

        switch (newRequest.getMethod()) {
            case "POST" -> {
                handlePost(req, resp);
            }
            case "GET" -> {
                handleGet(req, resp);
            }
            // The template dispatches only POST and GET. Any other method leaves without writing a
            // response.
            default -> {
            }
        }
    }

    private void handleGet(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        log.fine("OCIXMLSetupServlet: GET");
        // false means the module did not handle the request, so it is passed to the base servlet.
        if (!delegate.service(req, resp)) {
            super.service(req, resp);
        }
    }

    private void handlePost(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        log.fine("OCIXMLSetupServlet: POST");
        final HttpServletResponse httpResp = (HttpServletResponse) resp;

        // The body stream is read in full here, so each path below rebuilds the request with a
        // fresh body before delegating.
        final JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
        // Only objs_type "oci" is validated and has its secrets converted. Other types are
        // forwarded as parsed.
        final boolean ociRequest = "oci".equals(reqBody.getString("objs_type"));

        ImmutableHttpServletRequest request;

        if (ociRequest) {

            // All eight OCI_REQ_BODY_FIELDS must be present before OCI is contacted.
            if (!BAAS.Request.checkBody(reqBody, OCI_REQ_BODY_FIELDS)) {

                // malformed request
                BAAS.Response.onError(httpResp, 400, "Invalid Parameters!");
                return;
            }

            // Validate the fields by actual interaction with OCI
            try {
                // A live getBucketDetails call proves the credentials before anything is stored.
                // Any failure stops here without delegating: credential and OCI errors answer 400,
                // IO errors 502, and bucket setup errors 404.
                final OCIBucket bucket = OCIBucket.getInstance(reqBody, log);
                bucket.getBucketDetails();
            } catch (SignatureException e) {
                log.severe(e);
                BAAS.Response.onError(httpResp, 400, "Could not process credentials");
                return;
            } catch (OCIException e) {
                log.severe(String.format("[Status: %d, Error: %s]", e.statusCode, e.errorMsg.toString()));
                BAAS.Response.onError(httpResp, 400, "Failed to get Bucket details");
                return;
            } catch (IOException | InterruptedException e) {
                log.severe(e);
                BAAS.Response.onError(httpResp, 502, "SQL Error contacting ObjectStore!");
                return;
            } catch (BAASSecretHandlerProvider.GetException | IllegalArgumentException e) {
                log.severe(e);
                BAAS.Response.onError(httpResp, 404, "Failed to fetch OCI Bucket instance");
                return;
            }

            // Encrypt
            // request adapter for secrets
            final OCISecretStoreAdapter adapter = new OCISecretStoreAdapter(crypto);
            // The adapter's output replaces the whole body, so the module receives the converted
            // secrets rather than the submitted body.
            final String convertedRequest = adapter.convertToKeyStore(reqBody.toString().getBytes());

            // modify the request we will serve to DB
            request = requests.modify(req).body(new ByteArrayInputStream(convertedRequest.getBytes())).build();
            log.finer("OCIXMLSetupServlet: secret encrypted!");

        } else {
            // this is other installation request, just send as-is
            log.finer("OCIXMLSetupServlet: non-OCI setup request!");
            // The body is re-serialised from the parsed object, so its formatting may differ from
            // what was sent while its content stays the same.
            request = requests.modify(req).body(new ByteArrayInputStream(reqBody.toString().getBytes())).build();
        }

        // delegate the request to the resource module
        if (!delegate.service(request, resp)) {
            /*
             * A request our delegate didn't understand. Maybe this is not a module request
             * at all. We pass it up the chain again, since there may be other servlets
             * prepared to deal with it.
             */
            super.service(request, resp);
        }
    }

    // Loaded through resourceModules.using in the constructor.
    private static final String[] DELEGATE_XMLS = new String[] { "META-INF/modules/baas/baas_console.xml" };
    private final CryptoAgent crypto;

    private final Connection conn;
    private final Log log;
    private final ResourceModuleDelegate delegate;
    private final HttpRequests requests;
    private final PathTemplates pathTemplates;
    private final static String[] OCI_REQ_BODY_FIELDS = new String[] { "objs_type", "bucket_name", "namespace",
            "fingerprint", "private_key", "region", "user_ocid", "tenancy_ocid" };

}
