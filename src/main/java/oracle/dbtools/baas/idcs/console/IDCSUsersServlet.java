/*
 * Manages IDCS users under one route. GET searches users by a filter with optional paging, POST
 * creates a user, PUT updates the user named by the username parameter, and DELETE removes that
 * user. Each handler first validates its own inputs, then builds an IDCSSecretStoreAdapter from
 * the injected CryptoAgent, obtains an admin IDCSSecretHandler from IDCSSecretHandlerProvider over
 * the injected connection, and calls one ConsoleIDCSHelper method whose JSON result is written
 * with BAAS.Response.onSuccess. A credential lookup failure, an IDCSException and any other
 * exception are each turned into an error response.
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
        @PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/user")
})
@EnabledBy("feature.fusabase")
public class IDCSUsersServlet extends BAASOperationServlet {

    // Used by every handler to build a fresh secret store adapter per request; no credential
    // handler is kept in a field.
    private final CryptoAgent crypto;
    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;

    @Inject
    public IDCSUsersServlet(final Connection conn, final Log log, final PathTemplates pathTemplates, final CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
    }


    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSUsersServlet GET");

        pathTemplates.matchedTemplate(req);
        final String filter = req.getParameter("filter"); 

        final String stIndex = req.getParameter("startIndex");
        final String stCount = req.getParameter("count");

        // Only filter is required; startIndex and count are optional and are read only when they
        // parse as integers.
        if(filter == null){
            BAAS.Response.onError(response, 400, "Missing required parameter filter");
            return;
        }
        // -1 marks an absent or unparseable value, because Integer.parseInt throws for null as
        // well as for text like "ten". For example, ?filter=x&startIndex=5 gives startIndex 5 and
        // count -1. The log lines mention 1 and 10, but this method passes -1 unchanged to
        // searchUsers.
        int startIndex = -1;
        int count = -1;
        try{
            startIndex = Integer.parseInt(stIndex);
        }catch(Exception e){
            log.fine("default value startIndex: 1");
        }
        try{
            count = Integer.parseInt(stCount);
        }catch(Exception e){
            log.fine("default value count: 10");
        }

        IDCSSecretHandler handler;
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        try {

            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn,
                    adapter);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(e.getMessage());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log);
        try {
            // Arguments go in the order startIndex, count, filter.
            JsonObject res = helper.searchUsers(startIndex, count, filter);
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            // An IDCSException keeps its status code and message; any other exception becomes 500
            // with its message.
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSUsersServlet POST");

        pathTemplates.matchedTemplate(request);

        JsonObject userData = BAAS.Request.readBody(request.getInputStream());
        // A body that checkBody rejects against first_name, last_name, email and password ends
        // with 400; otherwise the whole body, not just those keys, is passed to createUser.
        if (!BAAS.Request.checkBody (userData, new String[]{"first_name", "last_name", "email", "password"})) {
            BAAS.Response.onError (response, 400, "Invalid Request Body");
            return;
        }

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
            JsonObject responseJson = helper.createUser(userData);
            BAAS.Response.onSuccess(response, responseJson);
        } catch (IDCSException e) {
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }
    }

    @Override
    public void doPut(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSUsersServlet PUT");

        pathTemplates.matchedTemplate(request);
        final String username = request.getParameter("username");
        if(username == null){
            BAAS.Response.onError(response, 400, "Missing required parameter username");
            return;
        }

        // Unlike POST, this body is not passed through checkBody, so whatever readBody returns
        // goes to updateUser along with the username.
        JsonObject userData = BAAS.Request.readBody(request.getInputStream());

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
            JsonObject res = helper.updateUser(username, userData);
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }
    }

    @Override
    public void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSUsersServlet DELETE");

        pathTemplates.matchedTemplate(request);
        final String username = request.getParameter("username");
        // Only a null username is rejected here, with 400 before any credential lookup.
        if(username == null){
            BAAS.Response.onError(response, 400, "Missing required parameter username");
            return;
        }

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
            // The helper's JSON result is returned as the success body, and errors are mapped the
            // same way as in the other handlers.
            JsonObject res = helper.deleteUser(username);
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException e) {
            BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, e.getMessage());
        }
    }
}
