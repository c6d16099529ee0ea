/*
 * Builds a JSON user record from a Google ID token, a JWT whose payload supplies given_name,
 * family_name and email. AuthCodeFlow gets the ID token by posting an authorization code to the
 * token endpoint, then caches it. TokenExchange receives the token directly and, on each
 * getUserDetails call, downloads the published RSA keys and checks the issuer, audience and time
 * claims. It then verifies the SHA256withRSA signature with the key that matches the header's kid.
 * Both variants end in generateUserObject, which reads the claims from the payload segment.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

class GoogleAuthProvider extends BAASAuthProvider {
    private final static String ISSUER = "https://accounts.google.com";
    private final static String TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    private final static String PUBLICKEY_ENDPOINT = "https://www.googleapis.com/oauth2/v3/certs";

    GoogleAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Reads the second dot-separated segment as base64url JSON and does not check the signature
     * itself. TokenExchange verifies the token before calling this, and AuthCodeFlow passes the
     * token received straight from the token endpoint. Missing names default to "-", while a
     * missing email makes getString throw.
     */
    private static JsonObject generateUserObject(String idToken) {
        String[] parts = idToken.split("\\."); // split out the "parts" (header, payload and signature)
        String payload = parts[1];
        InputStream isPayload = base64Decode(payload);
        JsonObject profilePayload = Json.createReader(isPayload).readObject();
        String firstName = profilePayload.getString("given_name", "-");
        String lastName = profilePayload.getString("family_name", "-");
        String email = profilePayload.getString("email");
        String iss = "google";
        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", generatePassword())
                .add("iss", iss)
                .build();
    }

    private static InputStream base64Decode(String encodedString) {
        // JWT segments use the URL-safe alphabet and often omit '=' padding, which Java's URL
        // decoder accepts. A character outside that alphabet throws IllegalArgumentException.
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * getToken returns the ID token, not an access token, and only after getUserDetails has
     * exchanged the code. Because idToken is cached, later getUserDetails calls skip the exchange.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String authCode;
        private final String redirectUri;
        private final Protocol protocol;
        private String idToken = null;
        private final Log log;

        AuthCodeFlow(String authCode, String redirectUri, Log log) {
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
        }

        @Override
        public String getToken() {
            if(this.idToken == null) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_UNAVAILABLE,
                        "Invalid Control Flow", this.protocol);
            }
            return this.idToken;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets)
            throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials)secrets;
            if (this.idToken == null ) {
                JsonObject jsonResponse = exchangeAuthCode(credentials);
                // A response without id_token makes getString throw and leaves idToken null, so
                // the next call exchanges the code again.
                this.idToken = jsonResponse.getString("id_token");
            }
            return generateUserObject(this.idToken);
        }

        private JsonObject exchangeAuthCode(OAuthCredentials secrets)
                throws AuthProtocolException {
            HttpClient httpClient = HttpClient.newHttpClient();
            // Parameters travel as a JSON body, and grant_type authorization_code selects the
            // OAuth code exchange, sent together with the redirect_uri.
            JsonObject reqBody = Json.createObjectBuilder()
                    .add("client_id", secrets.getClientId())
                    .add("client_secret", secrets.getClientSecret())
                    .add("redirect_uri", this.redirectUri)
                    .add("code", this.authCode)
                    .add("grant_type", "authorization_code")
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(GoogleAuthProvider.TOKEN_ENDPOINT))
                    .POST(HttpRequest.BodyPublishers.ofString(reqBody.toString()))
                    .header("Content-Type", "application/json")
                    .build();
            try {
                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString());
                int statusCode = response.statusCode();
                if(statusCode != 200) {
                    throw new AuthProtocolException(statusCode, response.body(), this.protocol);
                }
                return Json.createReader(new StringReader(response.body())).readObject();
            } catch(Exception e) {
                this.log.warning(e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_GATEWAY,
                        "Error contacting Google Servers", this.protocol);
            }
        }
    }

    /**
     * Verifies a caller-supplied ID token on every getUserDetails call, and fetches the public
     * keys again each time.
     */
    static class TokenExchange implements AuthProtocol {
        private final String token;
        private final Protocol protocol;
        private final Log log;

        TokenExchange(String token, Log log) {
            this.token = token;
            this.protocol = Protocol.TOKEN_EXCHANGE;
            this.log = log;
        }

        @Override
        public String getToken() {
            return this.token;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets)
            throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            try {
                // An AuthProtocolException from fetching keys or from verifying passes through
                // unchanged. Any other exception, such as a malformed token, a missing claim or a
                // bad base64 segment, becomes 403 carrying its message. A false verification
                // result falls through to the 403 Invalid Token below.
                JsonObject jwks = this.getJWK();
                if (this.verifyToken(this.token, jwks, credentials)) {
                    return generateUserObject(token);
                }
            } catch(AuthProtocolException e) {
                throw e;
            } catch(Exception e) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN,
                        e.getMessage(), this.protocol);
            }
            throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "Invalid Token",
                    this.protocol);
        }

        /**
         * Downloads the JSON Web Key Set, whose keys array verifyToken then searches by kid.
         */
        private JsonObject getJWK() throws AuthProtocolException {
            try {
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(PUBLICKEY_ENDPOINT))
                        .GET()
                        .build();
                HttpResponse<String> response = client.send(request,
                        HttpResponse.BodyHandlers.ofString());
                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    throw new AuthProtocolException(statusCode, response.body(), this.protocol);
                }
                return Json.createReader(new StringReader(response.body())).readObject();
            } catch(Exception e) {
                this.log.warning(e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_GATEWAY,
                        "Error contacting Google Servers", protocol);
                }
        }

        /**
         * Rebuilds the RSA public key from the key's base64url n (modulus) and e (exponent). It
         * then checks the third JWT segment as a SHA256withRSA signature over the text
         * header.payload. Errors inside the try are logged and reported as false.
         */
        private boolean verifySignature(String[] jwtParts, JsonObject keyObject)
                throws AuthProtocolException
        {
            keyObject.getString("kid", null);
            String nValue = keyObject.getString("n");
            String eValue = keyObject.getString("e");
            keyObject.getString("kty");
            // This decode runs outside the try, so a malformed or missing signature segment throws
            // out of this method, and getUserDetails maps that to 403.
            byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);
            try {
                byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
                byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);
                // Signum 1 keeps both values positive even when the first byte has its high bit
                // set; for example, the bytes 0x80 0x01 read as 32769, not as a negative number.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);
                this.log.finest("Generated Public Key: " + publicKey.toString());
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey);
                String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
                // Base64url characters are all ASCII, so getBytes gives the same bytes under any
                // ASCII-compatible default charset.
                signature.update(headerAndPayload.getBytes());
                return signature.verify(sign);
            } catch(Exception e) {
                this.log.warning("Error during token verification " + e);
            }
            return false;
        }

        private boolean verifyToken(String idToken, JsonObject jwks, OAuthCredentials credentials)
                throws AuthProtocolException {
            String[] jwtParts = idToken.split("\\."); // Split it into header, payload, signature
            JsonObject jwtHeader = Json.createReader(base64Decode(jwtParts[0])).readObject(); // Decode the header and payload
            JsonObject jwtPayload = Json.createReader(base64Decode(jwtParts[1])).readObject();
            long nowSeconds = Instant.now().getEpochSecond();
            // Claims are checked before any key lookup: iss must equal the issuer exactly, aud
            // must equal this client id, and the time must satisfy iat <= now < exp. With iat 1000
            // and exp 4600, now 4600 fails, now 999 fails and now 1000 passes. A missing claim
            // throws instead of returning false.
            if (!jwtPayload.getString("iss").equals(ISSUER) ||
                    !jwtPayload.getString("aud").equals(credentials.getClientId()) ||
                    nowSeconds >= jwtPayload.getJsonNumber("exp").longValue() ||
                    nowSeconds < jwtPayload.getJsonNumber("iat").longValue()) {
                return false;
            }
            // Keys without a kid never match, since equals(null) is false. The first key with the
            // same kid decides the result on its own.
            String keyId = jwtHeader.getString("kid", "");
            JsonArray keysArray = jwks.getJsonArray("keys");
            for(JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
                String kid = keyObject.getString("kid", null);
                if(keyId.equals(kid)) {
                    return this.verifySignature(jwtParts, keyObject);
                }
            }
            // no published key matches the token's key id
            return false;
        }
    }

}
