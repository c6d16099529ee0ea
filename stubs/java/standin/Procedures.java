/*
 * Stand-in for the PL/SQL packages of Oracle Database that the project calls (ORDS_METADATA.ORDS, BAASSYS.DBMS_BAAS):
 * each procedure does its plain work over the stand-in database's tables. The binds are those of the caller's block,
 * in order.
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.security.KeyPair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;

final class Procedures {

    private Procedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("SET_PROPERTY", Procedures::setProperty);
        procedures.put("UNSET_PROPERTY", Procedures::unsetProperty);
        procedures.put("OBAAS_SET_PROJECT_CTX", c -> c.setContext("BAAS_PROJECT_CTX", "project_id", c.string(1)));
        procedures.put("OBAAS_CONSOLE_GETPROJECT", Procedures::getProject);
        procedures.put("OBAAS_AUTH_SIGNINGKEY", Procedures::signingKey);
        procedures.put("OBAAS_GENERATE_TOKEN", Procedures::generateToken);
        procedures.put("IS_VALID_CLIENT_REQUEST", Procedures::isValidClientRequest);
        procedures.put("OBAAS_CONSOLE_ORDS_CRED", Procedures::ordsCredential);
        EmailProcedures.register(procedures);
        AppCheckProcedures.register(procedures);
        RdfProcedures.register(procedures);
        SignInProcedures.register(procedures);
        StorageProcedures.register(procedures);
        AnalysisProcedures.register(procedures);
    }

    /** ORDS.SET_PROPERTY(p_key => ?, p_value => ?) */
    private static void setProperty(Database.Call c) throws SQLException {
        update(c, "MERGE INTO ords_metadata.user_ords_properties (key, value) KEY (key) VALUES (?, ?)", c.string(1), c.string(2));
    }

    /** ORDS.UNSET_PROPERTY(p_key => ?) */
    private static void unsetProperty(Database.Call c) throws SQLException {
        update(c, "DELETE FROM ords_metadata.user_ords_properties WHERE key = ?", c.string(1));
    }

    /** OBAAS_CONSOLE_GETPROJECT(project_id ?, response, status): ? := status; ? := response */
    private static void getProject(Database.Call c) throws SQLException {
        String user = c.context("USERENV", "SESSION_USER");
        try (PreparedStatement s = c.db().prepareStatement(
                "SELECT p.name, p.auth_type, m.role FROM baas_projects p"
                    + " LEFT JOIN baas_project_members m ON m.project_id = p.project_id AND m.user_name = ?"
                    + " WHERE p.project_id = ?")) {
            s.setString(1, user);
            s.setString(2, c.string(1));
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    status(c, 2, 404, Json.createObjectBuilder().add("error", "Project not found"));
                } else if (rs.getString(3) == null) {
                    status(c, 2, 403, Json.createObjectBuilder().add("error", "Not a member of the project"));
                } else {
                    status(c, 2, 200, Json.createObjectBuilder().add("project_id", c.string(1)).add("name", rs.getString(1))
                        .add("auth_type", rs.getString(2)).add("current_role", rs.getString(3)));
                }
            }
        }
    }

    /** OBAAS_AUTH_SIGNINGKEY(project ?, key clob, response, status): ? := key (or the error), ? := status */
    private static void signingKey(Database.Call c) throws SQLException {
        KeyPair keys = Tokens.keys(c.db(), c.string(1));
        if (keys == null) {
            c.out(2, Json.createObjectBuilder().add("error", "Project not found").build().toString());
            c.out(3, 404);
        } else {
            c.out(2, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
            c.out(3, 200);
        }
    }

    /** OBAAS_GENERATE_TOKEN(auth ?, project ?, scope ?, ttl ?, response, status): ? := status, ? := response */
    private static void generateToken(Database.Call c) throws SQLException {
        int ttl = Integer.parseInt(c.string(4));
        KeyPair keys = Tokens.keys(c.db(), c.string(2));
        if (keys == null) {
            status(c, 5, 404, Json.createObjectBuilder().add("error", "Project not found"));
        } else if (ttl <= 0) {
            status(c, 5, 400, Json.createObjectBuilder().add("error", "Invalid time-to-live"));
        } else {
            String token = Tokens.sign(keys, Json.createReader(new StringReader(c.string(1))).readObject(), c.string(2), c.string(3), ttl);
            status(c, 5, 200, Json.createObjectBuilder().add("access_token", token).add("token_type", "Bearer").add("expires_in", ttl));
        }
    }

    /**
     * status := IS_VALID_CLIENT_REQUEST(jwt ?, current_user ?, auth_object, scope ?): ? := status, ? := {"auth": claims};
     * the token is checked with the key of the project in the session's context.
     */
    private static void isValidClientRequest(Database.Call c) throws SQLException {
        JsonObject claims = Tokens.verify(c.db(), c.context("BAAS_PROJECT_CTX", "project_id"), c.string(1), c.string(3));
        c.out(4, claims == null ? 401 : 200);
        c.out(5, claims == null ? null : Json.createObjectBuilder().add("auth", claims).build().toString());
    }

    /** OBAAS_CONSOLE_ORDS_CRED(sys_context project, key_type ?, data blob ?, status ?); 503 when the key store cannot be read */
    private static void ordsCredential(Database.Call c) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement("SELECT data FROM baas_key_store WHERE project_id = ? AND key_type = ?")) {
            s.setString(1, c.context("BAAS_PROJECT_CTX", "project_id"));
            s.setString(2, c.string(1));
            try (ResultSet rs = s.executeQuery()) {
                c.out(2, rs.next() ? rs.getBytes(1) : null);
                c.out(3, c.in(2) == null ? 404 : 200);
            }
        } catch (SQLException e) {
            c.out(3, 503);
        }
    }

    /** Writes the status to bind i and the response's JSON text to bind i + 1. */
    static void status(Database.Call c, int i, int status, JsonObjectBuilder response) {
        c.out(i, status);
        c.out(i + 1, response.build().toString());
    }

    static int update(Database.Call c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            return s.executeUpdate();
        }
    }
}
