package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Exchanges an IDCS access token for an on-prem token scoped to database and storage. The token
 * must verify against the project's IDCS domain: issuer, audience, lifetime, scope and RSA
 * signature.
 */
@Provides(HttpServletBase.class)
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/tokenExchange"))
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class BAASIDCSExchangeServlet extends BAASOperationServlet {
    private static final String IDCS_LBAAS_AUD = "urn:opc:lbaas:logicalguid=";
    // The token must carry this value in either the "scope" or the "scp" claim, as one of its
    // space-separated entries.
    private static final String IDCS_ME_SCOPE = "urn:opc:idm:t.user.me";
    private static final String ONPREM_SCOPE = "baas-database baas-storage";
    
    @Inject
    public BAASIDCSExchangeServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Read request body and ensures all requried fields were sent
        JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
        // Rejects a body without "token" before any call to IDCS is made.
        if (!BAAS.Request.checkBody(reqBody, new String[]{"token"})) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        // Read payload parameters
        String token = reqBody.getString("token");
        
        JsonObject idcsConfig = project.getIDCSApp();
        if (idcsConfig == null) {
            BAAS.Response.onError(res, 500, "IDCS configuration not found");
            return;
        }

        // Any exception in here becomes a 500, not a 403. That includes network failures, a
        // missing discovery or JWKS field, malformed base64 and a missing iss/exp/iat claim.
        try {
            // Get OIDC configuration and JWKS from IDCS
            String domainURL = idcsConfig.getString("domainURL");
            JsonObject openIdConfig = getOpenIdConfiguration(domainURL);
            String jwksUri = openIdConfig.getString("jwks_uri");
            JsonObject jwks = getJWK(jwksUri);
            String audience = IDCS_LBAAS_AUD + extractIDCSGUID(domainURL);
            
            // Verify the JWT Token
            if (!verifyToken(token, jwks, openIdConfig.getString("issuer"), audience)) {
                BAAS.Response.onError(res, 403, "Invalid Token");
                return;
            }
            
        } catch (Exception e) {
            log.warning("Error during token verification: " + e.getMessage());
            BAAS.Response.onError(res, 500, "Error contacting IDCS servers");
            return;
        }
        
        // Return OnPrem Token for Database and Storage Services
        JsonObject userInfo = extractUserInfo(token);       
        // ONPREM_TOK_TTL (3600) is passed through as is; the unit is whatever generateOnPremToken
        // expects.
        PLSQLResponse genTokenResult = project.generateOnPremToken(userInfo, ONPREM_SCOPE, ONPREM_TOK_TTL);
        
        BAAS.Response.sendResponse(res, genTokenResult);
    }

    /*
    * Returns the OpenID configuration document from the issuer URL.
    */
   private JsonObject getOpenIdConfiguration(String issuerURL) throws Exception {
       // Standard OIDC discovery path appended to the domain URL.
       String requestURL = issuerURL + "/.well-known/openid-configuration";
       HttpClient httpClient = HttpClient.newHttpClient();

       HttpRequest request = HttpRequest.newBuilder()
           .uri(URI.create(requestURL))
           .GET()
           .build();

       try {
           // The status code is not checked here; a non-JSON body fails in readObject and surfaces
           // as the wrapped exception.
           HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
           try (JsonReader reader = Json.createReader(response.body())) {
               return reader.readObject();
           }
       } catch (Exception e) {
           // Only the message survives the wrap; the cause and stack trace are dropped.
           throw new Exception("Error fetching OpenID configuration: " + e.getMessage());
       }
   }

    /**
     * Get JSON Web Key from url
     */
    private JsonObject getJWK(String jwksUri) throws Exception {
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(jwksUri)).GET().build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            int statusCode = response.statusCode();
            if (statusCode != 200) {
                throw new Exception("Error fetching JWKS: HTTP " + statusCode);
            }

            // Return JWK Object
            return Json.createReader(new StringReader(response.body())).readObject();
        } catch (Exception e) {
            // Also wraps the non-200 exception above, so a 404 reads "Error contacting JWKS
            // endpoint: Error fetching JWKS: HTTP 404".
            throw new Exception("Error contacting JWKS endpoint: " + e.getMessage());
        }
    }

    /**
     * Verify an ID_TOKEN (JWS)
     */
    private boolean verifyToken(final String idToken, final JsonObject jwks, final String expectedIssuer, final String expectedAudience) throws Exception {
        // String.split drops trailing empty strings, so an unsigned "h.p." yields two parts and is
        // rejected.
        final String[] jwtParts = idToken.split("\\.");
        if (jwtParts.length != 3) {
            return false;
        }
        final JsonObject jwtHeader = Json.createReader(base64UrlDecode(jwtParts[0])).readObject();
        final JsonObject jwtPayload = Json.createReader(base64UrlDecode(jwtParts[1])).readObject();
        final long nowSeconds = Instant.now().getEpochSecond();

        // Simple JWT Claims verification
        if (!jwtPayload.getString("iss").equals(expectedIssuer)) {
            return false;
        } else if (!checkClaim(jwtPayload.get("aud"), expectedAudience, false)) {
            return false;
        } else if (nowSeconds >= jwtPayload.getJsonNumber("exp").longValue()) {
            return false;
        } else if (nowSeconds < jwtPayload.getJsonNumber("iat").longValue()) {
            return false;
        } else if (!checkClaim(jwtPayload.get("scope"), IDCS_ME_SCOPE, true) && !checkClaim(jwtPayload.get("scp"), IDCS_ME_SCOPE, true)) {
            return false;
        }

        // Retrieve kid header from JWT and search for a similar key
        final String keyId = jwtHeader.getString("kid", "");
        final JsonArray keysArray = jwks.getJsonArray("keys");
        // Every key with a matching kid is tried; the first that verifies wins. A JWKS without
        // "keys" throws here.
        for (JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
            final String kid = keyObject.getString("kid", null);
            if (!keyId.equals(kid)) {
                continue;
            }
            // Proceed to verify the digital signature
            if(verifySignature(jwtParts, keyObject)) {
                return true;
            }
        }
        // Could not verify signature against validation key
        return false;
    }

    /**
     * Verify the digital signature with a validation key
     */
    private boolean verifySignature(String[] jwtParts, JsonObject keyObject) throws Exception {
        // n and e are read before the kty check, so a non-RSA key lacking them throws out of this
        // method instead of returning false.
        String nValue = keyObject.getString("n");
        String eValue = keyObject.getString("e");
        String ktyValue = keyObject.getString("kty");
        if(!"RSA".equals(ktyValue)) {
            return false;
        }

        // Get signature as bytes
        final byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);

        // Construct a new public key to be used in the validation stage
        try {
            byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
            byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);

            // Signum 1 reads the bytes as unsigned big-endian; otherwise a modulus with its top
            // bit set would turn negative.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);

            // Only RS256 is verified; the header's alg is not consulted.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);

            // Message that is checked by signature -> "header.payload"
            String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
            // The segments are base64url ASCII, so the default charset gives the same bytes.
            signature.update(headerAndPayload.getBytes());
            return signature.verify(sign);
        } catch (Exception e) {
            // Could not verify signature against validation key
            log.warning("Error during signature verification: " + e.getMessage());
            // A key that fails to build or verify counts as a non-match, so the loop can try the
            // next key.
            return false;
        }
    }

    /**
     * Verify that the JwtClaims contains a particular key and that the value associated with the claim name equals the specific value.
     * 
     * @param claimValue   The JWT Payload field
     * @param target       The String to match
     * @param splitSpaces  Some claims contain multiple values separated with space
     * @return             true if the value of claimName equals value; otherwise return false.
     */
    private static boolean checkClaim(final JsonValue claimValue, final String target, final boolean splitSpaces) {
        // An absent or JSON-null claim never matches.
        if (claimValue == null || claimValue.getValueType() == JsonValue.ValueType.NULL) {
            return false;
        }
        final List<String> values = new ArrayList<>();
        if (claimValue.getValueType() == JsonValue.ValueType.ARRAY) {
            final JsonArray array = claimValue.asJsonArray();
            for (final JsonValue v : array) {
                // toString keeps JSON quotes, so they are stripped. ["a","b"] gives a and b; a
                // number 5 gives "5".
                values.add(v.toString().replace("\"", ""));
            }
        } else if (claimValue.getValueType() == JsonValue.ValueType.STRING) {
            final String text = claimValue.toString().replace("\"", "");
            if (splitSpaces) {
                // Splits on a single space: "openid urn:opc:idm:t.user.me" yields two values.
                // Object, number or boolean claims yield no values and never match.
                for (final String s : text.split(" ")) {
                    values.add(s);
                }
            } else {
                values.add(text);
            }
        }
        return values.contains(target);
    }

    private static InputStream base64UrlDecode(final String encodedString) {
        // Uses the URL-safe alphabet. JWT segments are unpadded, which this decoder accepts;
        // invalid characters throw IllegalArgumentException.
        final byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * Extract the minimal user information from the provided IDCS token.
     */
    private static JsonObject extractUserInfo(final String idToken) {
        final String[] jwtParts = idToken.split("\\.");
        final JsonObject jwtPayload = Json.createReader(base64UrlDecode(jwtParts[1])).readObject();

    // idp_name, sub, user_id, user_displayname and email_verified are required;
    // getString/getBoolean throw if any is missing.
    final String idpName = returnAuthMethod(jwtPayload.getString("idp_name"));

        final JsonObject userInfo = Json.createObjectBuilder()
            .add("sub", jwtPayload.getString("sub"))
            .add("idp_name", idpName)
            .add("idp_type", "IDCS")
            .add("user_id", jwtPayload.getString("user_id"))
            .add("user_displayname", jwtPayload.getString("user_displayname"))
            .add("email_verified", String.valueOf(jwtPayload.getBoolean("email_verified")))
            .build();

        return userInfo;
    }

    /**
     * Map the IDCS login method to its short provider name, or return it unchanged.
     */
    private static String returnAuthMethod(final String smethod) {
        final Map<String, String> SUPPORTED_LOGIN_METHODS = Map.ofEntries(
            Map.entry("google-idcs", "google"),
            Map.entry("facebook-idcs", "facebook"),
            Map.entry("github-idcs", "github")
        );
        // "google-idcs" becomes "google"; an unlisted name such as "saml-x" is returned unchanged.
        return SUPPORTED_LOGIN_METHODS.getOrDefault(smethod, smethod);
    }

    /**
     * Extract the IDCS GUID from the domain URL.
     */
    private static String extractIDCSGUID(final String url) {
        // Check for null URL and required substrings - "://" and ".identity"
        if (url == null || !url.contains("://") || !url.contains(".identity")) {
            // Returns null when the URL lacks "://" or ".identity".
            return null;
        }

        // Split the URL by "://" and take the second part (the subdomain section)
        final String host = url.split("://")[1];
        // Split the host by "." and return the first part as the IDCS GUID
        return host.split("\\.")[0];
    }

    private static final Integer ONPREM_TOK_TTL = 3600;
}
