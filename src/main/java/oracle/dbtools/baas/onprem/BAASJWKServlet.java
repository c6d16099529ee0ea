/*
 * Serves a project's RSA signing public key as a JSON Web Key Set. doGet has getSigningKey run a
 * PL/SQL block that returns the key as Base64 text in a CLOB. getPublicKey decodes that text and
 * parses it as an X.509 key, and base64UrlFromBigInt writes the modulus and exponent in the
 * unsigned base64url form a JWK uses. Database failures answer 503, parsing failures a generic
 * 500, and success a single key with a fixed kid, kty RSA and alg RS256.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * GET /_/baas-services/idm/signingKey/:project_id/jwk
 */
@Dispatches(@PathTemplate(value = "/_/baas-services/idm/signingKey/:project_id/jwk", name = "resources"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASJWKServlet extends BAASOperationServlet {

    @Inject
    public BAASJWKServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        /* Get Signing Key from the database */
        InputStream keyDer;
        try{
            // Any failure here answers 503 with the generic message from getSigningKey, because
            // SQL errors are logged and rewrapped there.
            keyDer = getSigningKey();
        } catch(Exception e) {
            // Send Error to Client
            BAAS.Response.onError(resp, 503, e.getMessage());
            return;
        }

        RSAPublicKey publicKey = null;
        try {
            // Bad Base64, bad DER or a non-RSA key fails here; the cause is only logged and the
            // client gets a 500 with a fixed message.
            publicKey = getPublicKey(keyDer);
        } catch (Exception e) {
            log.warning(e);
            BAAS.Response.onError(resp, 500, "Unknown Error");
            return;
        }

        // For the common exponent 65537 the unsigned bytes are 01 00 01, so e becomes AQAB.
        String n = base64UrlFromBigInt(publicKey.getModulus());
        String e = base64UrlFromBigInt(publicKey.getPublicExponent());

        JsonObject jwkObject = Json.createObjectBuilder()
                .add("keys", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("n", n)
                                .add("e", e)
                                .add("kid", KEY_KID)
                                .add("kty", "RSA")
                                .add("alg", "RS256"))
                ).build();

        // Send JWK Response
        BAAS.Response.onSuccess(resp, jwkObject);
    }

    /**
     * Binds the project id to parameter 1 and reads the CLOB from 2 and the status from 3. A
     * status other than 200 means the CLOB holds a JSON error, which is thrown as an SQLException.
     * Every SQLException is logged and replaced by a generic Exception, so no database detail
     * reaches the caller.
     */
    private InputStream getSigningKey() throws Exception {
        String projectId = project.getProjectId();
        try {
            try (CallableStatement stmt = conn.prepareCall(GET_SIGNING_KEY)) {
                stmt.setString(1, projectId);

                stmt.registerOutParameter(2, Types.CLOB);
                stmt.registerOutParameter(3, Types.INTEGER);

                stmt.execute();
                int status = stmt.getInt(3);
                // Get SigningKey Object
                InputStream out = stmt.getClob(2).getAsciiStream();
                if (status != 200) {
                    JsonObject errObject = BAAS.Request.readBody(out);
                    throw new SQLException(errObject.toString());
                }
                return out;
            }

        } catch (SQLException e) {
            log.warning(e);
            throw new Exception("Error getting Signing Key");
        }
    }

    private static RSAPublicKey getPublicKey(InputStream keyDer) throws Exception {
        byte[] keyBytes = inputStreamToDecodedBytes(keyDer);
        X509EncodedKeySpec spec =
                new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) kf.generatePublic(spec);
    }

    private static String base64UrlFromBigInt(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // BigInteger.toByteArray is two's complement, so a value whose top bit is set gains a
        // leading zero byte; a 2048-bit modulus comes back as 257 bytes, and dropping that byte
        // leaves the 256 unsigned bytes a JWK expects.
        if (bytes[0] == 0) {
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            bytes = tmp;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] inputStreamToDecodedBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[4096];
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        // The whole stream is buffered in 4096-byte reads and then decoded with the basic decoder,
        // which rejects any character outside the Base64 alphabet, line breaks included.
        return Base64.getDecoder().decode(buffer.toByteArray());
    }

    private static final String KEY_KID = "SIGNING_KEY";

    /**
     * The three ? markers bind, in order, the project id, the key or error CLOB and the status; on
     * a non-200 status the procedure's JSON response replaces the CLOB, so the error comes back
     * through the same output.
     */
    private static final String GET_SIGNING_KEY = new StringBuilder()
            .append("declare \n")
            .append(" t_clob CLOB; \n")
            .append(" l_response json_object_t; \n")
            .append(" status number; \n")
            .append("begin \n")
            .append(" obaas.OBAAS_AUTH_SIGNINGKEY(?, t_clob, l_response, status); \n")
            .append(" if(status <> 200) then \n")
            .append("   t_clob := l_response.to_clob; \n")
            .append(" end if; \n")
            .append(" ? := t_clob; \n")
            .append(" ? := status; \n")
            .append("end;\n")
            .toString();

}
