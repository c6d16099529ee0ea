/*
 * Stand-in for the BAASSYS.DBMS_BAAS procedures of the on-prem users and their email codes: sign-up, one-time codes,
 * the mail the database would send (recorded in baas_sent_emails: there is no SMTP here), code checks and password
 * resets. Passwords are kept as salted PBKDF2 hashes.
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class EmailProcedures {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int CODE_MINUTES = 15;

    private EmailProcedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("OBAAS_AUTH_ADD_USER", EmailProcedures::addUser);
        procedures.put("OBAAS_CREATE_CODE", EmailProcedures::createCode);
        procedures.put("OBAAS_SEND_EMAIL", EmailProcedures::sendEmail);
        procedures.put("OBAAS_VERIFY_CODE", EmailProcedures::verifyCode);
        procedures.put("OBAAS_RESET_PWD", EmailProcedures::resetPassword);
    }

    /** OBAAS_AUTH_ADD_USER(project ?, body blob ?, response, status): ? := status, ? := response */
    private static void addUser(Database.Call c) throws SQLException {
        JsonObject body;
        try {
            body = Json.createReader(new ByteArrayInputStream((byte[]) c.in(2))).readObject();
        } catch (RuntimeException e) {
            Procedures.status(c, 3, 400, Json.createObjectBuilder().add("error", "Invalid request body"));
            return;
        }
        String email = body.getString("email", "").trim().toLowerCase();
        String password = body.getString("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            Procedures.status(c, 3, 400, Json.createObjectBuilder().add("error", "email and password are required"));
        } else if (userId(c, email) != null) {
            Procedures.status(c, 3, 409, Json.createObjectBuilder().add("error", "User already exists"));
        } else {
            String userId = UUID.randomUUID().toString();
            Procedures.update(c, "INSERT INTO baas_users (project_id, user_id, email, password_hash) VALUES (?, ?, ?, ?)",
                c.string(1), userId, email, hash(password));
            Procedures.status(c, 3, 200, Json.createObjectBuilder().add("user_id", userId).add("email", email));
        }
    }

    /** OBAAS_CREATE_CODE(project ?, email ?, reqtype ?, code, res): ? := res ('noerror'), ? := code (null: no such user) */
    private static void createCode(Database.Call c) throws SQLException {
        c.out(4, "noerror");
        if (userId(c, c.string(2).trim().toLowerCase()) == null) {
            c.out(5, null);
            return;
        }
        String code = HexFormat.of().formatHex(bytes(16));
        Procedures.update(c, "INSERT INTO baas_email_codes (project_id, code, email, reqtype, created, used)"
            + " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, 0)", c.string(1), code, c.string(2).trim().toLowerCase(), c.string(3));
        c.out(5, code);
    }

    /** OBAAS_SEND_EMAIL(project ?, to ?, subject ?, html blob ?, 'STARTTLS', status, res): ? := status, ? := res */
    private static void sendEmail(Database.Call c) throws SQLException {
        Procedures.update(c, "INSERT INTO baas_sent_emails (project_id, email_to, subject, html, sent) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)",
            c.string(1), c.string(2), c.string(3), c.string(4));
        Procedures.status(c, 5, 200, Json.createObjectBuilder().add("status", "sent"));
    }

    /** OBAAS_VERIFY_CODE(project ?, reqtype ?, code ?, status, res): ? := status, ? := res. A verifyemail code is used up. */
    private static void verifyCode(Database.Call c) throws SQLException {
        String email = openCode(c, c.string(3), c.string(2));
        if (email == null) {
            Procedures.status(c, 4, 400, Json.createObjectBuilder().add("error", "Invalid or expired code"));
            return;
        }
        if ("verifyemail".equals(c.string(2))) {
            useCode(c, c.string(3));
            Procedures.update(c, "UPDATE baas_users SET email_verified = 1 WHERE project_id = ? AND email = ?", c.string(1), email);
        }
        Procedures.status(c, 4, 200, Json.createObjectBuilder().add("success", true).add("email", email));
    }

    /** OBAAS_RESET_PWD(project ?, code ?, password ?, res, status): ? := res, ? := status */
    private static void resetPassword(Database.Call c) throws SQLException {
        String email = openCode(c, c.string(2), "resetpwd");
        if (email == null || c.string(3) == null || c.string(3).isEmpty()) {
            c.out(4, Json.createObjectBuilder().add("error", email == null ? "Invalid or expired code" : "password is required").build().toString());
            c.out(5, 400);
            return;
        }
        useCode(c, c.string(2));
        Procedures.update(c, "UPDATE baas_users SET password_hash = ? WHERE project_id = ? AND email = ?", hash(c.string(3)), c.string(1), email);
        c.out(4, Json.createObjectBuilder().add("success", true).build().toString());
        c.out(5, 200);
    }

    /** The email of an unused, unexpired code of the call's project and this request type; null otherwise. */
    private static String openCode(Database.Call c, String code, String reqtype) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement("SELECT email FROM baas_email_codes WHERE project_id = ? AND code = ?"
                + " AND reqtype = ? AND used = 0 AND created > CURRENT_TIMESTAMP - INTERVAL '" + CODE_MINUTES + "' MINUTE")) {
            s.setString(1, c.string(1));
            s.setString(2, code);
            s.setString(3, reqtype);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void useCode(Database.Call c, String code) throws SQLException {
        Procedures.update(c, "UPDATE baas_email_codes SET used = 1 WHERE project_id = ? AND code = ?", c.string(1), code);
    }

    private static String userId(Database.Call c, String email) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement("SELECT user_id FROM baas_users WHERE project_id = ? AND email = ?")) {
            s.setString(1, c.string(1));
            s.setString(2, email);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static String hash(String password) throws SQLException {
        byte[] salt = bytes(16);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).getEncoded();
            return "pbkdf2$100000$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
