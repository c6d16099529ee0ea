/*
 * Mints and verifies access tokens for attested clients by running PL/SQL blocks over one shared
 * JDBC connection. The mintToken overloads check their arguments and fill in defaults: subject
 * "anonymous", scope "baas-auth" and a TTL of 3600 seconds. They then build a JSON auth payload
 * from the provider id and attestation result and hand it to mintTokenInDb, which runs
 * MINT_TOKEN_PLSQL and returns the access_token field. validateToken runs VERIFY_TOKEN_PLSQL
 * through verifyTokenInDb with a fixed scope string and maps each failure to a
 * TokenValidationException reason. isTokenExpired and getTokenExpiration read the exp claim from
 * the token's middle segment without any signature check.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.plugin.api.logging.Log;

public class AttestationTokenService {
    /**
     * Scope used when the caller gives no scopes, or only blank or null ones; see asScopeString.
     */
    private static final String DEFAULT_SCOPE = "baas-auth";
    /**
     * Passed on every verification, whatever scopes the token was minted with.
     */
    private static final String VERIFY_SCOPE = "baas-auth baas-database baas-storage";

    /**
     * Shared by mint and verify calls; each call opens and closes its own statement, but this
     * class never closes the connection itself.
     */
    private final Connection conn;
    private final Log log;

    public AttestationTokenService(Connection conn, Log log) {
        this.conn = Objects.requireNonNull(conn, "conn is required");
        this.log = Objects.requireNonNull(log, "log is required");
    }

    /**
     * Passes no scopes, so the default scope and the 3600-second TTL apply.
     */
    public String mintToken(String projectId, String providerId, AttestationResult result, String userId) {
        return mintToken(projectId, providerId, result, userId, null);
    }

    /**
     * The instance id goes in as the subject, so it fills both the sub and user_id claims.
     */
    public String mintTokenForInstance(String audience, String providerId, AttestationResult result, String instanceId, Set<String> scopes, int ttlSeconds) {
        return mintToken(audience, providerId, result, instanceId, scopes, ttlSeconds);
    }

    /**
     * Checks audience, then TTL, then providerId, and throws IllegalArgumentException at the first
     * failure. A null result is allowed and gives an empty attestation_action and a score of 0.0.
     */
    public String mintToken(String audience, String providerId, AttestationResult result, String subject, Set<String> scopes, int ttlSeconds) {
        if (audience == null || audience.isBlank()) {
            throw new IllegalArgumentException("audience is required");
        }
        if (ttlSeconds <= 0) {
            throw new IllegalArgumentException("ttlSeconds must be > 0");
        }
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId is required");
        }

        // A null or blank subject is minted as "anonymous".
        String resolvedSubject = (subject == null || subject.isBlank()) ? "anonymous" : subject;
        String scope = asScopeString(scopes);

        // providerId fills the provider, appCheckKey and idp_name claims alike, and email_verified
        // is the string "true", not a JSON boolean.
        JsonObject authPayload = Json.createObjectBuilder()
                .add("sub", resolvedSubject)
                .add("user_id", resolvedSubject)
                .add("user_displayname", "AppCheck")
                .add("email_verified", "true")
                .add("provider", providerId)
                .add("appCheckKey", providerId)
                .add("idp_name", providerId)
                .add("attestation_action", result != null && result.getAction() != null ? result.getAction() : "")
                .add("attestation_score", result != null ? result.getScore() : 0.0)
                .build();

        // The audience is bound to the PROJECT_ID argument of the mint procedure.
        return mintTokenInDb(audience, authPayload, scope, ttlSeconds);
    }

    public String mintToken(String projectId, String providerId, AttestationResult result, String subject, Set<String> scopes) {
        // 3600 seconds gives a one-hour token lifetime.
        return mintToken(projectId, providerId, result, subject, scopes, 3600);
    }

    /**
     * Unchecked failure raised by validateToken; Reason lets callers tell a malformed input, a
     * rejected token and an expired one apart.
     */
    public static class TokenValidationException extends RuntimeException {
        public enum Reason { INVALID_FORMAT, INVALID_SIGNATURE, EXPIRED }
        private final Reason reason;

        public TokenValidationException(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public TokenValidationException(Reason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public Reason getReason() {
            return reason;
        }
    }

    /**
     * Returns the nested auth object when it is present and not JSON null, otherwise the whole
     * verification result. Every failure is logged at warning level. A TokenValidationException
     * keeps its reason, and any other exception, such as a JSON parse error, is wrapped with
     * reason INVALID_FORMAT.
     */
    public JsonObject validateToken(String token) {
        if (token == null || token.isBlank()) {
            throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid token format");
        }

        try {
            JsonObject verifyResult = verifyTokenInDb(token, VERIFY_SCOPE);
            if (!verifyResult.containsKey("auth") || verifyResult.isNull("auth")) {
                return verifyResult;
            }
            return verifyResult.getJsonObject("auth");
        } catch (TokenValidationException e) {
            log.warning("Token validation failed: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.warning("Token validation failed: " + e.getMessage());
            throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid attestation token", e);
        }
    }

    /**
     * Compares exp with the current time in whole seconds, so a token whose exp equals the current
     * second still counts as live. Any failure counts as expired, whether a null token, the wrong
     * segment count, bad Base64 or a missing exp.
     */
    public boolean isTokenExpired(String token) {
        try {
            JsonObject payload = parsePayloadUnverified(token);
            long exp = payload.getJsonNumber("exp").longValue();
            return Instant.now().getEpochSecond() > exp;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Unlike isTokenExpired, this lets parsing and lookup exceptions reach the caller.
     */
    public Instant getTokenExpiration(String token) {
        JsonObject payload = parsePayloadUnverified(token);
        long exp = payload.getJsonNumber("exp").longValue();
        return Instant.ofEpochSecond(exp);
    }

    /**
     * Binds the parameters in the order the ? markers appear in MINT_TOKEN_PLSQL: auth JSON,
     * project id, scope and TTL, then the status and response outputs.
     */
    private String mintTokenInDb(String projectId, JsonObject authPayload, String scope, int ttlSeconds) {
        try (CallableStatement statement = conn.prepareCall(MINT_TOKEN_PLSQL)) {
            statement.setString(1, authPayload.toString());
            statement.setString(2, projectId);
            statement.setString(3, scope);
            statement.setInt(4, ttlSeconds);
            statement.registerOutParameter(5, Types.INTEGER);
            statement.registerOutParameter(6, Types.CHAR);
            statement.execute();

            int status = statement.getInt(5);
            String jsonResponse = statement.getString(6);
            // Parsed before the status check so that the failure message can carry the database's
            // response.
            JsonObject response = Json.createReader(new StringReader(jsonResponse)).readObject();

            // Any status other than 200 fails, and is wrapped in a plain RuntimeException just as
            // SQL errors are below.
            if (status != 200) {
                throw new RuntimeException("DB token generation failed: " + response.toString());
            }

            return response.getString("access_token");
        } catch (SQLException e) {
            throw new RuntimeException("DB token generation failed", e);
        }
    }

    private JsonObject verifyTokenInDb(String token, String scope) {
        try (CallableStatement statement = conn.prepareCall(VERIFY_TOKEN_PLSQL)) {
            // The token gets a "Bearer " prefix if it lacks one, and current_user is bound to SQL
            // NULL.
            statement.setString(1, asBearerToken(token));
            statement.setNull(2, Types.VARCHAR);
            statement.setString(3, scope);
            statement.registerOutParameter(4, Types.INTEGER);
            statement.registerOutParameter(5, Types.CLOB);
            statement.execute();

            int status = statement.getInt(4);
            if (status != 200) {
                // The exp claim is read locally to choose the reason. A rejected token that cannot
                // be parsed is also reported as EXPIRED, because isTokenExpired returns true on
                // any parse failure.
                if (isTokenExpired(token)) {
                    throw new TokenValidationException(TokenValidationException.Reason.EXPIRED, "Token expired");
                }
                throw new TokenValidationException(TokenValidationException.Reason.INVALID_SIGNATURE, "Invalid token signature");
            }

            Clob payload = statement.getClob(5);
            // A 200 status without a payload CLOB is treated as a format error.
            if (payload == null) {
                throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid token payload");
            }

            try {
                // Reads the whole CLOB as one string, starting at position 1 because LOB offsets
                // start at 1. The finally block frees the LOB even when JSON parsing throws.
                return Json.createReader(new StringReader(payload.getSubString(1, (int) payload.length())))
                        .readObject();
            } finally {
                payload.free();
            }
        } catch (SQLException e) {
            throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid attestation token", e);
        }
    }

    private JsonObject parsePayloadUnverified(String token) {
        // The regex escapes the dot so the split is on literal dots; only the middle of the three
        // segments, e.g. the payload in header.payload.signature, is Base64url-decoded.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid token format");
        }
        byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
        return Json.createReader(new StringReader(new String(payloadBytes, StandardCharsets.UTF_8))).readObject();
    }

    /**
     * Joins the non-blank scopes with single spaces in the set's iteration order; e.g. {"a", " ",
     * "b"} gives "a b" or "b a". A set holding only blanks or nulls falls back to DEFAULT_SCOPE.
     */
    private String asScopeString(Set<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return DEFAULT_SCOPE;
        }
        String scope = scopes.stream()
                .filter(s -> s != null && !s.isBlank())
                .collect(Collectors.joining(" "));
        return scope.isBlank() ? DEFAULT_SCOPE : scope;
    }

    private String asBearerToken(String token) {
        // The prefix match ignores case, so "bearer xyz" passes through unchanged while "xyz"
        // becomes "Bearer xyz".
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return token;
        }
        return "Bearer " + token;
    }

    /**
     * Parses the first bind as a JSON object and calls the generate procedure with the next three
     * binds. It then copies the status and the stringified response into the last two binds.
     */
    public static final String MINT_TOKEN_PLSQL =
        new StringBuilder()
            .append("DECLARE ")
            .append("    auth_obj      json_object_t := json_object_t.parse(?); ")
            .append("    response_obj  json_object_t; ")
            .append("    status_num    NUMBER; ")
            .append("BEGIN ")
            .append("    BAASSYS.DBMS_BAAS.OBAAS_GENERATE_TOKEN( ")
            .append("        PROJECT_ID     => ?, ")
            .append("        AUTH           => auth_obj, ")
            .append("        SCOPE          => ?, ")
            .append("        TTL_IN_SEC     => ?, ")
            .append("        P_RESPONSE     => response_obj, ")
            .append("        STATUS         => status_num ")
            .append("    ); ")
            .append("    ? := status_num; ")
            .append("    ? := response_obj.stringify; ")
            .append("END; ")
            .toString();

    /**
     * Calls the validity function with the token, user and scope binds. It turns the returned auth
     * object into a CLOB only when that object is non-null, then returns the status and the CLOB
     * through the last two binds.
     */
    public static final String VERIFY_TOKEN_PLSQL =
        new StringBuilder()
            .append("DECLARE ")
            .append("    l_payload      json_object_t; ")
            .append("    l_payload_c    clob := null; ")
            .append("    l_status       number; ")
            .append("BEGIN ")
            .append("    l_status := BAASSYS.DBMS_BAAS.IS_VALID_CLIENT_REQUEST( ")
            .append("        jwt_received => ?, ")
            .append("        current_user => ?, ")
            .append("        auth_object => l_payload, ")
            .append("        scope => ? ")
            .append("    ); ")
            .append("    if (l_payload is not null) then ")
            .append("      l_payload_c := l_payload.to_clob; ")
            .append("    end if; ")
            .append("    ? := l_status; ")
            .append("    ? := l_payload_c; ")
            .append("END; ")
            .toString();
}
