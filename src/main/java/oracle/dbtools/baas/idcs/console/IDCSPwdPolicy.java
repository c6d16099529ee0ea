/*
 * Reads and updates an identity domain's password policy through a console endpoint. GET fetches
 * the policy named PasswordPolicy, and POST updates it from a JSON body. Both handlers follow the
 * same steps: build a secret store adapter from the injected CryptoAgent, get an IDCS admin
 * credential handler from a provider backed by the injected database connection, wrap that handler
 * in a ConsoleIDCSHelper, and write the helper's JSON result with BAAS.Response.onSuccess. A
 * failed credential lookup, an IDCSException and any other exception each end the request with an
 * error response rather than propagating.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides(HttpServletBase.class)
@Dispatches({
        @PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/pwdpolicy")
})
@EnabledBy("feature.fusabase")
public class IDCSPwdPolicy extends BAASOperationServlet {

    // Used on every request to build a fresh IDCSSecretStoreAdapter, so no adapter or handler is
    // kept between requests.
    private final CryptoAgent crypto;
    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;

    @Inject
    public IDCSPwdPolicy(final Connection conn, final Log log, final PathTemplates pathTemplates, final CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSPwdPolicy POST");

        pathTemplates.matchedTemplate(request);

        JsonObject policyData = BAAS.Request.readBody(request.getInputStream());
        // If checkBody rejects the body against the five policy keys, the request ends with 400
        // before any credential lookup, so IDCS is never contacted for a rejected body.
        if (!BAAS.Request.checkBody (policyData, new String[]{"max_pwd_len", "upper_case", "lower_case", "num_char", "special_num"})) {
            BAAS.Response.onError (response, 400, "Invalid Request Body");
            return;
        }

        IDCSSecretHandler handler;
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        try {
            // Admin credentials are loaded through the provider over the injected connection; the
            // cast relies on this provider returning an IDCSSecretHandler.
            BAASSecretHandlerProvider provider = 
                new IDCSSecretHandlerProvider(conn, adapter);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            // A lookup failure is logged at warning level and answered with the status code
            // carried by the exception, but with a fixed message instead of the exception text.
            log.warning(e.getMessage());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log);
        try {
            // The whole checked body is forwarded unchanged together with the policy name, and the
            // helper's returned JSON becomes the success body.
            JsonObject res = helper.updatePasswordPolicy(policyData, "PasswordPolicy");
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }

    }

    // Read-only counterpart of doPost. No body is read, and the same credential lookup and error
    // mapping apply, with getPasswordPolicy supplying the result.
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        log.fine("IDCSPwdPolicy GET");

        pathTemplates.matchedTemplate(request);

        IDCSSecretHandler handler;
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        try {
            BAASSecretHandlerProvider provider = 
                new IDCSSecretHandlerProvider(conn, adapter);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(e.getMessage());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log);
        try {
            JsonObject res = helper.getPasswordPolicy("PasswordPolicy");
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }
    }
}
