/*
 * Stand-in for the token service of BAASSYS.DBMS_BAAS: one RSA key pair per project, kept in baas_signing_keys,
 * that signs (RS256) and checks the project's JWTs.
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

final class Tokens {

    private static final List<String> RESERVED = List.of("iss", "aud", "iat", "exp", "scope");
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private Tokens() {
    }

    /** The project's key pair, made on first use; null when there is no such project. */
    static synchronized KeyPair keys(Connection db, String projectId) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT COUNT(*) FROM baas_projects WHERE project_id = ?")) {
            s.setString(1, projectId);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    return null;
                }
            }
        }
        try {
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            try (PreparedStatement s = db.prepareStatement("SELECT public_key, private_key FROM baas_signing_keys WHERE project_id = ?")) {
                s.setString(1, projectId);
                try (ResultSet rs = s.executeQuery()) {
                    if (rs.next()) {
                        return new KeyPair(rsa.generatePublic(new X509EncodedKeySpec(rs.getBytes(1))),
                            rsa.generatePrivate(new PKCS8EncodedKeySpec(rs.getBytes(2))));
                    }
                }
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            try (PreparedStatement s = db.prepareStatement("INSERT INTO baas_signing_keys (project_id, public_key, private_key) VALUES (?, ?, ?)")) {
                s.setString(1, projectId);
                s.setBytes(2, keys.getPublic().getEncoded());
                s.setBytes(3, keys.getPrivate().getEncoded());
                s.executeUpdate();
            }
            db.commit();
            return keys;
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }

    /** A JWT with the auth object's claims, the project as audience, the scope and the expiry. */
    static String sign(KeyPair keys, JsonObject auth, String projectId, String scope, int ttl) throws SQLException {
        long now = Instant.now().getEpochSecond();
        JsonObjectBuilder claims = Json.createObjectBuilder(auth);
        RESERVED.forEach(claims::remove);
        claims.add("iss", "baas").add("aud", projectId).add("iat", now).add("exp", now + ttl).add("scope", scope);
        String signed = part(Json.createObjectBuilder().add("alg", "RS256").add("typ", "JWT").add("kid", "SIGNING_KEY").build())
            + "." + part(claims.build());
        try {
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initSign(keys.getPrivate());
            rs256.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + B64.encodeToString(rs256.sign());
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }

    /**
     * The claims of a bearer token ("Bearer " optional) signed with the given project's key, not expired and
     * holding one of the scopes asked for (any when none is asked); null otherwise.
     */
    static JsonObject verify(Connection db, String projectId, String bearer, String scopes) throws SQLException {
        String token = bearer == null ? "" : bearer.replaceFirst("(?i)^Bearer\\s+", "").trim();
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            JsonObject claims = Json.createReader(new StringReader(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))).readObject();
            KeyPair keys = keys(db, projectId);
            if (keys == null) {
                return null;
            }
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(keys.getPublic());
            rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!rs256.verify(Base64.getUrlDecoder().decode(parts[2]))
                    || claims.getJsonNumber("exp").longValue() <= Instant.now().getEpochSecond()) {
                return null;
            }
            if (scopes != null && !scopes.isBlank()
                    && Arrays.stream(claims.getString("scope", "").split("\\s+")).noneMatch(Arrays.asList(scopes.split("\\s+"))::contains)) {
                return null;
            }
            return claims;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static String part(JsonObject json) {
        return B64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
