/*
 * Stand-in for the sign-in procedures of BAASSYS.DBMS_BAAS: the project's auth profile (which sign-in methods are
 * active, baas_auth_methods), signing in a user through an identity provider (baas_users, created on first sign-in,
 * with the provider linked in baas_user_identities) with a token of the project, and linking and unlinking providers
 * or a password. The binds are those of the caller's block, in order.
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.security.KeyPair;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;


final class SignInProcedures {

    private static final String PASSWORD = "UserNamePassword";
    private static final String SCOPE = "baas-database baas-auth baas-storage";
    private static final int TTL = 3600;

    private SignInProcedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("OBAAS_CONSOLE_GETAUTHPROFILE", SignInProcedures::authProfile);
        procedures.put("OBAAS_AUTH_SOCIALSIGNIN", SignInProcedures::socialSignIn);
        procedures.put("OBAAS_AUTH_SOCIALLINK", SignInProcedures::socialLink);
        procedures.put("OBAAS_AUTH_SOCIALUNLINK", SignInProcedures::socialUnlink);
    }

    /** OBAAS_CONSOLE_GETAUTHPROFILE(project ?, method ?, response, status): ? := status, ? := {"method", "active"} */
    private static void authProfile(Database.Call c) throws SQLException {
        if (Tokens.keys(c.db(), c.string(1)) == null) {
            c.out(3, 404);
            c.out(4, Json.createObjectBuilder().add("error", "Project not found").build().toString());
            return;
        }
        try (PreparedStatement s = c.db().prepareStatement("SELECT active FROM baas_auth_methods WHERE project_id = ? AND method = ?")) {
            s.setString(1, c.string(1));
            s.setString(2, c.string(2));
            try (ResultSet rs = s.executeQuery()) {
                c.out(3, 200);
                c.out(4, Json.createObjectBuilder().add("method", c.string(2)).add("active", rs.next() ? rs.getInt(1) : 0).build().toString());
            }
        }
    }

    /**
     * OBAAS_AUTH_SOCIALSIGNIN(project ?, profile raw ?, response, status): ? := status, ? := the token. The user of
     * the profile's email is made on first sign-in with the provider (iss) linked; a user who exists already signs in
     * only through a provider linked to them.
     */
    private static void socialSignIn(Database.Call c) throws SQLException {
        JsonObject profile = Json.createReader(new StringReader(c.string(1))).readObject();
        String projectId = c.string(2);
        String email = profile.getString("email", "");
        String provider = profile.getString("iss", "");
        KeyPair keys = Tokens.keys(c.db(), projectId);
        if (keys == null) {
            Procedures.status(c, 3, 404, Json.createObjectBuilder().add("error", "Project not found"));
            return;
        }
        if (email.isBlank() || provider.isBlank()) {
            Procedures.status(c, 3, 400, Json.createObjectBuilder().add("error", "The profile has no email or provider"));
            return;
        }
        String userId = userId(c, projectId, email);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            Procedures.update(c, "INSERT INTO baas_users (project_id, user_id, email, email_verified) VALUES (?, ?, ?, 1)",
                projectId, userId, email);
            link(c, projectId, userId, provider);
        } else if (!linked(c, projectId, userId, provider)) {
            Procedures.status(c, 3, 409, Json.createObjectBuilder()
                .add("error", "A user with this email exists: sign in and link " + provider + " to it"));
            return;
        }
        JsonObject auth = Json.createObjectBuilder()
            .add("sub", email)
            .add("user_id", userId)
            .add("email", email)
            .add("idp_name", provider)
            .add("idp_type", "ONPREM")
            .add("user_displayname", (profile.getString("first_name", "") + " " + profile.getString("last_name", "")).trim())
            .add("email_verified", "true")
            .build();
        Procedures.status(c, 3, 200, Json.createObjectBuilder().add("access_token", Tokens.sign(keys, auth, projectId, SCOPE, TTL))
            .add("token_type", "Bearer").add("expires_in", TTL));
    }

    /** OBAAS_AUTH_SOCIALLINK(project ?, email ?, provider ?, body json ?, response, status): ? := status */
    private static void socialLink(Database.Call c) throws SQLException {
        String projectId = c.string(2);
        String userId = userId(c, projectId, c.string(3));
        if (userId == null) {
            c.out(5, 404);
        } else if (PASSWORD.equals(c.string(4))) {
            String password = Json.createReader(new StringReader(c.string(1))).readObject().getString("password", "");
            c.out(5, password.isEmpty() ? 400
                : Procedures.update(c, "UPDATE baas_users SET password_hash = ? WHERE project_id = ? AND user_id = ?",
                    EmailProcedures.hash(password), projectId, userId) == 1 ? 200 : 500);
        } else {
            if (!linked(c, projectId, userId, c.string(4))) {
                link(c, projectId, userId, c.string(4));
            }
            c.out(5, 200);
        }
    }

    /** OBAAS_AUTH_SOCIALUNLINK(project ?, email ?, provider ?, response, status): ? := status */
    private static void socialUnlink(Database.Call c) throws SQLException {
        String projectId = c.string(1);
        String userId = userId(c, projectId, c.string(2));
        int removed = userId == null ? 0 : PASSWORD.equals(c.string(3))
            ? Procedures.update(c, "UPDATE baas_users SET password_hash = NULL WHERE project_id = ? AND user_id = ? AND password_hash IS NOT NULL",
                projectId, userId)
            : Procedures.update(c, "DELETE FROM baas_user_identities WHERE project_id = ? AND user_id = ? AND provider = ?",
                projectId, userId, c.string(3));
        c.out(4, removed == 0 ? 404 : 200);
    }

    private static String userId(Database.Call c, String projectId, String email) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement("SELECT user_id FROM baas_users WHERE project_id = ? AND LOWER(email) = LOWER(?)")) {
            s.setString(1, projectId);
            s.setString(2, email);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static boolean linked(Database.Call c, String projectId, String userId, String provider) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement(
                "SELECT 1 FROM baas_user_identities WHERE project_id = ? AND user_id = ? AND provider = ?")) {
            s.setString(1, projectId);
            s.setString(2, userId);
            s.setString(3, provider);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void link(Database.Call c, String projectId, String userId, String provider) throws SQLException {
        Procedures.update(c, "INSERT INTO baas_user_identities (project_id, user_id, provider) VALUES (?, ?, ?)", projectId, userId, provider);
    }
}
