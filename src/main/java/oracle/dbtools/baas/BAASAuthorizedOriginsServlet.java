/*
 * Lets a project owner read and replace the set of origins stored in the database property
 * dynamic.allowed.origins.baas, which is held as one space-separated string. GET reads that string
 * and splits it into distinct origins in stored order. For each origin it reports whether
 * ContextUriOriginVerifier.dynamicAllowedOrigins currently lists it for the request. POST takes a
 * JSON array of strings, normalizes every entry through ContextUriOriginVerifier.normalizeOrigin
 * and writes them back joined by single spaces, or removes the property when the array is empty.
 * Both methods first gate on isOwner, which reads the project state inherited from
 * BAASOperationServlet, and both use the inherited connection and log.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/project/:project_id/authorizedOrigins", methods = { "GET", "POST" }))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASAuthorizedOriginsServlet extends BAASOperationServlet {

    // Property key shared by the read, set and unset statements, so all three address the same
    // stored value.
    private static final String AUTHORIZED_ORIGINS_PROPERTY = "dynamic.allowed.origins.baas";
    private static final String PROJECT_NOT_AUTHORIZED = "Unauthorized Project to read/modify Authorized Origins";
    private static final String ALLOWED_ORIGINS_NOT_SET = "Allowed Origins not set";
    private static final String INVALID_REQUEST_BODY = "Invalid request body";
    private static final String INVALID_CONTEXT_URI = "Invalid context_uri";
    // Only the first row's value is read by readConfiguredOrigins.
    private static final String READ_AUTHORIZED_ORIGINS_SQL =
            "select value from ords_metadata.user_ords_properties where key = ?";
    private static final String SET_AUTHORIZED_ORIGINS_SQL =
            "begin ORDS_METADATA.ORDS.SET_PROPERTY(p_key => ?, p_value => ?); end;";
    private static final String UNSET_AUTHORIZED_ORIGINS_SQL =
            "begin ORDS_METADATA.ORDS.UNSET_PROPERTY(p_key => ?); end;";

    private static final long serialVersionUID = 8116412498540262032L;

    @Inject
    BAASAuthorizedOriginsServlet(final Log log, final Connection conn, final PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Ownership is checked before any database access, so a non-owner gets 403 without
        // learning whether origins are set.
        if (!isOwner()) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }
        try {
            Set<String> configuredOrigins = readConfiguredOrigins();
            // A missing row, a null value and a blank value all produce an empty set, and so a 404
            // rather than an empty list.
            if (configuredOrigins.isEmpty()) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, ALLOWED_ORIGINS_NOT_SET);
                return;
            }
            Set<String> activeOrigins = ContextUriOriginVerifier.dynamicAllowedOrigins(req);
            JsonArrayBuilder items = Json.createArrayBuilder();
            JsonArrayBuilder active = Json.createArrayBuilder();
            // items and active are parallel arrays: position i of active tells whether items[i] is
            // in the request's dynamic set. Example: the stored value "x  y x" gives items [x, y];
            // if the dynamic set holds only y, active is [false, true].
            for (String origin : configuredOrigins) {
                items.add(origin);
                active.add(activeOrigins.contains(origin));
            }
            JsonObject response = Json.createObjectBuilder()
                    .add("items", items.build())
                    .add("active", active.build())
                    .build();
            BAAS.Response.onSuccess(resp, response);
        } catch (SQLException e) {
            log.warning(e);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        if (!isOwner()) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }
        JsonArray requestBody;
        // The body must be a JSON array; parse failures from readArray are runtime exceptions,
        // which are caught below and reported as 400.
        try (JsonReader reader = Json.createReader(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8))) {
            requestBody = reader.readArray();
        } catch (RuntimeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
            return;
        }
        LinkedHashSet<String> normalizedOrigins = new LinkedHashSet<>();
        // Every entry is checked and normalized before any write, so one bad entry rejects the
        // whole request and leaves the stored value untouched.
        for (JsonValue value : requestBody) {
            if (value == null || value.getValueType() != JsonValue.ValueType.STRING) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_CONTEXT_URI);
                return;
            }
            String rawOrigin = ((JsonString) value).getString();
            // An empty or whitespace-only string is rejected here instead of being passed to
            // normalizeOrigin.
            if (rawOrigin == null || rawOrigin.isBlank()) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_CONTEXT_URI);
                return;
            }
            try {
                // Entries that normalize to the same origin collapse into one, keeping the
                // position of the first; normalizeOrigin signals a bad origin with
                // IllegalArgumentException.
                normalizedOrigins.add(ContextUriOriginVerifier.normalizeOrigin(rawOrigin));
            } catch (IllegalArgumentException e) {
                BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_CONTEXT_URI);
                return;
            }
        }
        try {
            // An empty array clears the property instead of storing an empty string, so a later
            // GET answers 404.
            if (normalizedOrigins.isEmpty()) {
                unsetAuthorizedOrigins();
            } else {
                // Joined with single spaces so that readConfiguredOrigins, which splits on runs of
                // whitespace, recovers the same list.
                setAuthorizedOrigins(String.join(" ", normalizedOrigins));
            }
            // Success sends only the 200 status, with no body.
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (SQLException e) {
            log.warning(e);
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    // False when no project is bound, when checkAccess denies access, or when the project info has
    // no current_role (it defaults to an empty string) or has a role other than OWNER.
    private boolean isOwner() {
        return project != null
                && project.checkAccess()
                && project.getProjectInfo().getString("current_role", "").equals("OWNER");
    }

    // Returns a LinkedHashSet, so duplicates in the stored string are dropped while first-seen
    // order is kept; the result is never null.
    private Set<String> readConfiguredOrigins() throws SQLException {
        LinkedHashSet<String> origins = new LinkedHashSet<>();
        try (PreparedStatement stmt = conn.prepareStatement(READ_AUTHORIZED_ORIGINS_SQL)) {
            stmt.setString(1, AUTHORIZED_ORIGINS_PROPERTY);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return origins;
                }
                String configuredValue = rs.getString(1);
                if (configuredValue == null || configuredValue.isBlank()) {
                    return origins;
                }
                // Splitting a string that starts with whitespace yields an empty first token,
                // hence the isBlank filter.
                for (String value : configuredValue.split("\\s+")) {
                    if (!value.isBlank()) {
                        origins.add(value);
                    }
                }
            }
        }
        return origins;
    }

    // Stores the given already space-joined string under the property key through the SET_PROPERTY
    // procedure.
    private void setAuthorizedOrigins(final String configuredOrigins) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(SET_AUTHORIZED_ORIGINS_SQL)) {
            stmt.setString(1, AUTHORIZED_ORIGINS_PROPERTY);
            stmt.setString(2, configuredOrigins);
            stmt.execute();
        }
    }

    // Removes the property through UNSET_PROPERTY, so the select in readConfiguredOrigins then
    // finds no row.
    private void unsetAuthorizedOrigins() throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(UNSET_AUTHORIZED_ORIGINS_SQL)) {
            stmt.setString(1, AUTHORIZED_ORIGINS_PROPERTY);
            stmt.execute();
        }
    }
}
