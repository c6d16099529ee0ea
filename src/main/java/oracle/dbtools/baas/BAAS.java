/*
 * Static helpers for the BaaS servlets. Response writes JSON replies with status codes or streams
 * binary data. Request checks bearer tokens, API keys, request bodies and object storage security
 * rules. Project wraps one connection and a project id, sets the session context and reads project
 * settings through BAASSYS procedures and tables. Several queries filter on the BAAS_PROJECT_CTX
 * context, so Project.setContext must run on the connection before validApiKey or
 * applySecurityRuleForOCI can give answers for that project. Database failures are mostly logged
 * and turned into false or null rather than thrown.
 */
package oracle.dbtools.baas;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.appcheck.AttestationTokenService;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Shared pieces of the BaaS servlets: JSON replies, request helpers and the project a request is for.
 */
public final class BAAS {

    private static final String CONTENT_TYPE = "application/json;charset=UTF-8";

    private BAAS() {
    }

    /**
     * Every JSON reply goes through write, so nothing is written once the response is committed.
     */
    public static final class Response {

        /**
         * Headers that describe the connection rather than the payload; names are lower-cased
         * before they are compared.
         */
        private static final Set<String> HOP_BY_HOP = Set.of("connection", "keep-alive", "transfer-encoding");

        private Response() {
        }

        public static void onError(HttpServletResponse resp, int status, String message) throws IOException {
            // A null message becomes an empty error string, giving {"error":""}.
            onError(resp, status, Json.createObjectBuilder().add("error", message == null ? "" : message).build());
        }

        public static void onError(HttpServletResponse resp, int status, JsonObject error) throws IOException {
            write(resp, status, error.toString());
        }

        public static void onSuccess(HttpServletResponse resp, JsonObject body) throws IOException {
            write(resp, HttpServletResponse.SC_OK, body.toString());
        }

        public static void onSuccess(HttpServletResponse resp, String body) throws IOException {
            write(resp, HttpServletResponse.SC_OK, body);
        }

        /** Streams the data with the given headers, those of the HTTP connection itself aside. */
        public static void onSuccess(HttpServletResponse resp, InputStream data, Map<String, String> headers) throws IOException {
            resp.setStatus(HttpServletResponse.SC_OK);
            headers.forEach((name, value) -> {
                // Names that start with a colon, such as HTTP/2 pseudo-headers, are dropped as
                // well.
                if (!name.startsWith(":") && !HOP_BY_HOP.contains(name.toLowerCase(Locale.ROOT))) {
                    resp.setHeader(name, value);
                }
            });
            // The input stream is closed after copying, even on failure; this method does not
            // close the output stream.
            try (InputStream in = data) {
                in.transferTo(resp.getOutputStream());
            }
        }

        public static void sendResponse(HttpServletResponse resp, PLSQLResponse result) throws IOException {
            JsonObject body = result.response();
            // Any 2xx status is sent as 200 OK, with an empty object when there is no body. Other
            // statuses keep their code, with a generic error message when the body is null.
            if (result.status() >= 200 && result.status() < 300) {
                onSuccess(resp, body == null ? JsonObject.EMPTY_JSON_OBJECT : body);
            } else if (body != null) {
                onError(resp, result.status(), body);
            } else {
                onError(resp, result.status(), "Request failed");
            }
        }

        private static void write(HttpServletResponse resp, int status, String body) throws IOException {
            // Once the response is committed the status can no longer change, so the reply is
            // dropped without notice.
            if (resp.isCommitted()) {
                return;
            }
            resp.setStatus(status);
            resp.setContentType(CONTENT_TYPE);
            // Flushing the writer commits the response.
            resp.getWriter().write(body);
            resp.getWriter().flush();
        }
    }

    public static final class Request {

        /**
         * The project id comes from the BAAS_PROJECT_CTX session context, so the result depends on
         * setContext having run on this connection.
         */
        private static final String VALID_API_KEY_SQL =
            "select 1 from baas_application_metadata where app_id = ? and active = 1"
                + " and project_id = sys_context('BAAS_PROJECT_CTX', 'project_id')";

        /** The object storage operations, each with the actions of the security rules that may allow it. */
        public enum ObjectStoreOpType {
            BAAS_GET_RULE("get_baas", "read_baas"),
            BAAS_LIST_RULE("list_baas", "read_baas"),
            BAAS_CREATE_RULE("create_baas", "write_baas"),
            BAAS_DELETE_RULE("delete_baas", "write_baas");

            /**
             * Both values are inserted as column names into OBJECT_RULES_SQL.
             */
            private final String action;
            private final String group;

            ObjectStoreOpType(String action, String group) {
                this.action = action;
                this.group = group;
            }
        }

        /**
         * The two %s receive the operation's action and group column names, so each row gives the
         * path and both conditions.
         */
        private static final String OBJECT_RULES_SQL =
            "select path, %s, %s from baas_sec_rules where stype = 2"
                + " and project_id = sys_context('BAAS_PROJECT_CTX', 'project_id')";

        /** A quoted literal, or a bind ':n' of a compiled rule condition. */
        private static final Pattern RULE_BIND = Pattern.compile("'(?:[^']|'')*'|:([0-9]+)");

        /** The compiled rules: JSON whose get()/exists() paths are single-quoted. */
        private static final ObjectMapper RULES_JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

        private Request() {
        }

        /**
         * True when one of the project's published storage rules (stype 2) allows the operation on the object: a rule
         * whose path matches /b/{bucket}/o/{path} and whose condition for the operation, or for its group (read,
         * write), holds for each resource. The compiled condition is run by the database, its binds being the auth,
         * the request (request.auth, request.resource: reqMeta), the resource (one of resMeta) and the path segments.
         */
        public static Boolean applySecurityRuleForOCI(Connection conn, Log log, String path, InputStream auth,
                ObjectStoreOpType op, JsonObject reqMeta, JsonArray resMeta) {
            // For bucket photos and path a/b.png, the target is /b/photos/o/a/b.png and the
            // segments are [b, photos, o, a, b.png]. An empty path gives /b/photos/o.
            String target = "/b/" + reqMeta.getString("bucket", "") + "/o" + (path.isEmpty() ? "" : "/" + path);
            String[] segments = target.substring(1).split("/");
            try (PreparedStatement stmt = conn.prepareStatement(String.format(OBJECT_RULES_SQL, op.action, op.group))) {
                // The token payload is parsed as a tree and changed in place: its resource field
                // is set to the request metadata.
                ObjectNode request = (ObjectNode) RULES_JSON.readTree(auth);
                request.set("resource", RULES_JSON.readTree(reqMeta.toString()));
                List<JsonNode> resources = new ArrayList<>();
                RULES_JSON.readTree(resMeta.toString()).forEach(resources::add);
                // With no resource metadata, one empty resource is used, so each condition still
                // runs once and resource fields bind as null.
                if (resources.isEmpty()) {
                    resources.add(RULES_JSON.createObjectNode());
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // String.matches anchors both ends, so a rule path must match the whole
                        // target.
                        if (!target.matches(rulePathPattern(rs.getString(1)))) {
                            continue;
                        }
                        // The action's condition is tried before the group's. A null condition is
                        // skipped, and the first condition that holds returns true at once.
                        for (String rule : new String[] { rs.getString(2), rs.getString(3) }) {
                            if (rule != null && ruleHolds(conn, log, RULES_JSON.readTree(rule), segments, request, resources)) {
                                return true;
                            }
                        }
                    }
                }
                log.fine("No storage rule allows " + op + " on " + target);
                return false;
            } catch (SQLException | IOException e) {
                log.warning(e);
                return false;
            }
        }

        /** A compiled rule path as a pattern: _docId is one segment, .* any further segments. */
        private static String rulePathPattern(String rulePath) {
            // "/b/_docId/o/.*" becomes /\Qb\E/[^/]+/\Qo\E(/.*)?, which matches both /b/photos/o
            // and /b/photos/o/a/b.png. Other segments are quoted, so their regex characters count
            // literally.
            StringBuilder pattern = new StringBuilder();
            for (String segment : rulePath.split("/")) {
                if (segment.equals(".*")) {
                    pattern.append("(/.*)?");
                } else if (!segment.isEmpty()) {
                    pattern.append('/').append(segment.equals("_docId") ? "[^/]+" : Pattern.quote(segment));
                }
            }
            return pattern.toString();
        }

        private static boolean ruleHolds(Connection conn, Log log, JsonNode rule, String[] segments, ObjectNode request,
                List<JsonNode> resources) {
            // A rule holds only if its condition is true for every resource. The first resource
            // where it fails, or where evaluation errors, makes it false.
            for (JsonNode resource : resources) {
                ObjectNode values = RULES_JSON.createObjectNode();
                values.set("request", request);
                values.set("resource", resource);
                List<Object> binds = new ArrayList<>();
                // Quoted literals are matched as well, so a :n inside quotes is left alone; only
                // bare :n markers become ? binds.
                Matcher m = RULE_BIND.matcher(rule.path("conditions").asText());
                // The condition becomes the WHERE clause of a one-row query on dual, and getting a
                // row back means true.
                StringBuffer sql = new StringBuffer("select 1 from dual where ");
                while (m.find()) {
                    if (m.group(1) != null) {
                        // :1 maps to index 0 of the rule's type and field arrays.
                        int i = Integer.parseInt(m.group(1)) - 1;
                        binds.add(ruleValue(rule.path("type").path(i).asText(), rule.path("field").path(i).asText(), segments, values));
                        m.appendReplacement(sql, "?");
                    }
                }
                // Literals and all text after the last replaced bind are copied unchanged.
                m.appendTail(sql);
                try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                    for (int i = 0; i < binds.size(); i++) {
                        // Values are bound in the order their markers appear in the text, not by
                        // n.
                        stmt.setObject(i + 1, binds.get(i));
                    }
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (!rs.next()) {
                            return false;
                        }
                    }
                } catch (SQLException e) {
                    log.warning("Storage rule not evaluated: " + sql + ": " + e.getMessage());
                    return false;
                }
            }
            return true;
        }

        /** The value of a rule bind: a path segment (type: its index), a name (no type), or request/resource data. */
        private static Object ruleValue(String type, String field, String[] segments, JsonNode values) {
            // A numeric type picks a path segment: on /b/photos/o/x, type 1 gives photos. An index
            // past the end gives null.
            if (type.matches("[0-9]+")) {
                int i = Integer.parseInt(type);
                return i < segments.length ? segments[i] : null;
            }
            if (type.isEmpty()) {
                return field;
            }
            JsonNode value = values;
            // Otherwise type and field form a dotted path from the root that holds request and
            // resource. Type request.auth with field uid walks request, auth, uid.
            for (String name : (field.isEmpty() ? type : type + "." + field).split("\\.")) {
                value = value.path(name);
            }
            if (value.isMissingNode() || value.isNull()) {
                return null;
            }
            // Text binds as a String, numbers as BigDecimal, booleans as Boolean, and objects or
            // arrays as their JSON text.
            return value.isTextual() ? value.asText() : value.isNumber() ? value.decimalValue()
                : value.isBoolean() ? (Object) value.booleanValue() : value.toString();
        }

        /**
         * The verified payload ({"auth": claims}) of the request's bearer token, which must hold the scope of the
         * route: baas-storage for object storage, baas-auth otherwise.
         */
        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest req) throws Exception {
            String bearer = req.getHeader("Authorization");
            // The scheme is matched without regard to case, and the whole header, scheme included,
            // is passed to the verifier.
            if (bearer == null || !bearer.regionMatches(true, 0, "Bearer ", 0, 7)) {
                throw new Exception("Missing bearer token");
            }
            // The scope depends only on whether the URI contains /oci-objs/.
            String scope = req.getRequestURI().contains("/oci-objs/") ? "baas-storage" : "baas-auth";
            try (CallableStatement stmt = conn.prepareCall(AttestationTokenService.VERIFY_TOKEN_PLSQL)) {
                stmt.setString(1, bearer);
                stmt.setNull(2, Types.VARCHAR);
                stmt.setString(3, scope);
                stmt.registerOutParameter(4, Types.INTEGER);
                stmt.registerOutParameter(5, Types.CLOB);
                stmt.execute();
                Clob payload = stmt.getClob(5);
                // A token is valid only when the status is 200 and a payload comes back. An SQL
                // error is logged and reported as a generic failure.
                if (stmt.getInt(4) != 200 || payload == null) {
                    throw new Exception("Invalid or expired token");
                }
                // The payload is read fully into memory and returned as UTF-8 bytes, the form
                // applySecurityRuleForOCI parses as its auth tree.
                return new ByteArrayInputStream(payload.getSubString(1, (int) payload.length()).getBytes(StandardCharsets.UTF_8));
            } catch (SQLException e) {
                log.warning(e);
                throw new Exception("Unable to verify token");
            }
        }

        /** The request body as a JSON object, or null when it is not one. */
        public static JsonObject readBody(InputStream in) {
            try (JsonReader reader = Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                return reader.readObject();
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** True when the body holds every one of the fields, none of them null. */
        public static boolean checkBody(JsonObject body, String... fields) {
            if (body == null) {
                return false;
            }
            for (String field : fields) {
                // A field present with a JSON null fails just like a missing one. With no fields
                // named, any non-null body passes.
                if (!body.containsKey(field) || body.isNull(field)) {
                    return false;
                }
            }
            return true;
        }

        /** True when the key belongs to an active application of the request's project. */
        public static boolean validApiKey(Connection conn, Log log, String apiKey) {
            try (PreparedStatement stmt = conn.prepareStatement(VALID_API_KEY_SQL)) {
                stmt.setString(1, apiKey);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                log.warning(e);
                return false;
            }
        }
    }

    public static class Project {

        private static final String SET_CONTEXT_PLSQL =
            "begin BAASSYS.DBMS_BAAS.OBAAS_SET_PROJECT_CTX(?); end;";

        /**
         * Parameter 1 is the project id, 2 the status out and 3 the JSON response out as text.
         */
        private static final String PROJECT_INFO_PLSQL =
            new StringBuilder()
                .append(" declare ")
                .append("   l_response json_object_t; ")
                .append("   project_id    varchar2(60) := ?; ")
                .append("   status     number; ")
                .append(" begin ")
                .append("  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETPROJECT(project_id, l_response, status);")
                .append("  ? := status ;")
                .append("  ? := l_response.stringify; ")
                .append(" end; ")
                .toString();

        private static final String OBJECT_STORE_SQL =
            "select namespace, bucket_name, region from baas_object_stores where project_id = ? and objs_type = 'oci'";

        private final Connection conn;
        private final Log log;
        private final String projectId;
        private JsonObject projectInfo;

        /**
         * Package-private, so projects are made only within this package.
         */
        Project(Connection conn, Log log, String projectId) {
            this.conn = conn;
            this.log = log;
            this.projectId = projectId;
        }

        /** Sets the database session's project context that the BAASSYS procedures read. */
        void setContext() throws SQLException {
            try (CallableStatement stmt = conn.prepareCall(SET_CONTEXT_PLSQL)) {
                stmt.setString(1, projectId);
                stmt.execute();
            }
        }

        public String getProjectId() {
            return projectId;
        }

        public Connection getConnection() {
            return conn;
        }

        /** True when the caller may see the project; loads the project's information. */
        public boolean checkAccess() {
            // The loaded info also serves as a cache: once access has been granted, later calls
            // return true without a database call. A denial is not cached.
            if (projectInfo != null) {
                return true;
            }
            try (CallableStatement stmt = conn.prepareCall(PROJECT_INFO_PLSQL)) {
                stmt.setString(1, projectId);
                stmt.registerOutParameter(2, Types.INTEGER);
                stmt.registerOutParameter(3, Types.VARCHAR);
                stmt.execute();
                String info = stmt.getString(3);
                // Access needs status 200 and a response text; anything else leaves projectInfo
                // null.
                if (stmt.getInt(2) != 200 || info == null) {
                    log.fine("No access to project " + projectId + ": " + info);
                    return false;
                }
                projectInfo = Json.createReader(new StringReader(info)).readObject();
                return true;
            } catch (SQLException e) {
                log.warning(e);
                return false;
            }
        }

        public JsonObject getProjectInfo() {
            // An empty object is returned until checkAccess has loaded the info, so lookups with a
            // default still work.
            return projectInfo == null ? JsonObject.EMPTY_JSON_OBJECT : projectInfo;
        }

        /** A token of the project signed by the database for the auth object, scope and time-to-live. */
        public PLSQLResponse generateOnPremToken(JsonObject auth, String scope, int ttlSeconds) {
            try (CallableStatement stmt = conn.prepareCall(AttestationTokenService.MINT_TOKEN_PLSQL)) {
                stmt.setString(1, auth.toString());
                stmt.setString(2, projectId);
                stmt.setString(3, scope);
                stmt.setInt(4, ttlSeconds);
                stmt.registerOutParameter(5, Types.INTEGER);
                stmt.registerOutParameter(6, Types.VARCHAR);
                stmt.execute();
                String response = stmt.getString(6);
                // The status and the JSON reply are passed on as received. An SQL failure becomes
                // a 500 with the driver's message as the error.
                return new PLSQLResponse(stmt.getInt(5),
                    response == null ? null : Json.createReader(new StringReader(response)).readObject());
            } catch (SQLException e) {
                log.warning(e);
                return new PLSQLResponse(500, Json.createObjectBuilder().add("error", e.getMessage()).build());
            }
        }

        /**
         * The project's IDCS client app as the IDCS services read it (clientID, clientSecret, domainURL,
         * selfRegistrationProfile), from the IDCS record of its key store (the configuration its IDCS setup gave), or
         * null when it has none.
         */
        public JsonObject getIDCSApp() {
            try (CallableStatement stmt = conn.prepareCall(BAASSecretHandlerProvider.FETCH_PLSQL)) {
                stmt.setString(1, "idcs");
                stmt.registerOutParameter(2, Types.BLOB);
                stmt.registerOutParameter(3, Types.INTEGER);
                stmt.execute();
                Blob record = stmt.getBlob(2);
                // A status other than 200, or no record, means there is no IDCS app. A missing or
                // wrongly typed field in the record raises a runtime exception, which is caught
                // and also gives null.
                if (stmt.getInt(3) != 200 || record == null) {
                    return null;
                }
                JsonObject setup = Json.createReader(record.getBinaryStream()).readObject();
                JsonObject sdk = setup.getJsonObject("sdk");
                return Json.createObjectBuilder()
                    .add("clientID", sdk.getString("clientId"))
                    .add("clientSecret", sdk.getString("clientSecret"))
                    .add("domainURL", setup.getString("domain_url"))
                    .add("selfRegistrationProfile", setup.getString("selfRegistrationProfile"))
                    .build();
            } catch (SQLException | RuntimeException e) {
                log.warning("No IDCS app for project " + projectId + ": " + e.getMessage());
                return null;
            }
        }

        /** The project's OCI object storage settings (namespace, bucket_name, region), or null when it has none. */
        public JsonObject getObjectStore() {
            try (PreparedStatement stmt = conn.prepareStatement(OBJECT_STORE_SQL)) {
                stmt.setString(1, projectId);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first matching row is used.
                    return !rs.next() ? null : Json.createObjectBuilder().add("namespace", rs.getString(1))
                        .add("bucket_name", rs.getString(2)).add("region", rs.getString(3)).build();
                }
            } catch (SQLException e) {
                log.warning(e);
                return null;
            }
        }

        public String getAuthType() {
            // Loads the project info when needed. When access is denied the info is empty, so
            // onprem is returned.
            checkAccess();
            return getProjectInfo().getString("auth_type", "onprem");
        }
    }
}
