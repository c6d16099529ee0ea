/*
 * Reads and creates AppCheck provider configurations for the current project, delegating storage
 * to an AppCheckProviderManager built once at construction. GET looks up one provider by the
 * providerId or provider_id query parameter and returns its JSON. POST reads a JSON body, checks
 * the required fields, converts the provider and platform strings, and returns the created
 * provider's JSON. DELETE is always refused with 405. The project id comes from the inherited
 * project, not from the request path.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * On-prem AppCheck provider servlet.
 * GET provider config, POST create provider config.
 * Enabled when feature.fusabase is ON.
 */
@Dispatches({
    @PathTemplate(name = "resources", value = "/_/baas-panel/appcheck/:project_id/providers"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class AppCheckProviderServlet extends BAASOperationServlet {

    private final AppCheckProviderManager manager;

    @Inject
    public AppCheckProviderServlet(Log log,
            Connection conn,
            PathTemplates pathTemplates,
            CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        // One manager, sharing this servlet's connection, crypto agent and log, serves every
        // request to this instance.
        this.manager = new AppCheckProviderManager(conn, crypto, log);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String projectId = project.getProjectId();
        String providerId = getProviderId(req);

        // This is checked before the manager is called, so a missing id never reaches storage.
        if (providerId == null) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "providerId query parameter is required");
            return;
        }

        try {
            // A null result means no such provider exists for this project, which is answered with
            // 404.
            AppCheckProvider provider = manager.getProvider(projectId, providerId);
            if (provider == null) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Provider not found");
                return;
            }

            JsonObject response = provider.toJson();
            BAAS.Response.onSuccess(resp, response);
        } catch (AppCheckProviderManager.KeyStoreUnavailableException e) {
            BAAS.Response.onError(resp, 503, "Provider configuration store is temporarily unavailable");
        } catch (IllegalArgumentException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            log.warning("Failed to fetch AppCheck provider. projectId=" + projectId
                + " providerId=" + providerId + ": " + e);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to fetch provider: " + e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String projectId = project.getProjectId();

        try {
            JsonObject body = BAAS.Request.readBody(req.getInputStream());

            // The two-argument getString returns null for an absent key or a non-string value,
            // which the check below turns into 400.
            String providerId = body.getString("providerId", null);
            String providerTypeStr = body.getString("provider", null);
            String platformStr = body.getString("platform", null);
            // getJsonObject returns null for an absent key, so a missing config is also caught by
            // the required-field check.
            JsonObject config = body.getJsonObject("config");
            // Parsed before the required-field check, but it never fails the request; any problem
            // in enforced yields null.
            List<String> enforced = parseEnforced(body);

            if (providerId == null || providerTypeStr == null || platformStr == null || config == null) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST,
                        "Missing required fields: providerId, provider, platform, config");
                return;
            }

            // If either fromString call rejects its value with IllegalArgumentException, the
            // caller gets 400 with that message.
            AppCheckProvider.ProviderType providerType = AppCheckProvider.ProviderType.fromString(providerTypeStr);
            AppCheckProvider.Platform platform = AppCheckProvider.Platform.fromString(platformStr);

            // The manager receives enforced as null when it is absent, and as a possibly empty
            // list when it is present.
            AppCheckProvider created = manager.createProvider(
                    projectId, providerId, providerType, platform, config, enforced);
            BAAS.Response.onSuccess(resp, created.toJson());
        } catch (IllegalArgumentException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            log.warning("Error in POST provider: " + e.getMessage());
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to create provider: " + e.getMessage());
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Always 405; the method does nothing else.
        BAAS.Response.onError(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                "Delete is not supported for AppCheck provider");
    }

    private String getProviderId(HttpServletRequest req) {
        String id = req.getParameter("providerId");
        // providerId wins when both spellings are sent, so ?providerId=a&provider_id=b looks up
        // "a".
        return id != null ? id : req.getParameter("provider_id");
    }

    // Returns null when enforced is absent, JSON null, not an array or unreadable. Otherwise it
    // keeps only non-blank strings: ["ios", 5, " ", "web"] becomes ["ios", "web"], and [5] becomes
    // an empty list.
    private static List<String> parseEnforced(JsonObject body) {
        if (body == null || !body.containsKey("enforced") || body.isNull("enforced")) {
            return null;
        }
        try {
            JsonArray arr = body.getJsonArray("enforced");
            if (arr == null) {
                return null;
            }
            List<String> enforced = new ArrayList<>();
            for (JsonValue v : arr) {
                if (v == null || v.getValueType() != JsonValue.ValueType.STRING) {
                    continue;
                }
                String s = ((JsonString) v).getString();
                if (s != null && !s.isBlank()) {
                    enforced.add(s);
                }
            }
            return enforced;
        } catch (Exception ex) {
            return null;
        }
    }
}
