/*
 * Authenticates a user against an OpenID Connect provider and turns the identity token's claims
 * into a user JSON object. Both flows first fetch the provider's discovery document from the
 * configured issuer URL. The authorization-code flow posts the code and client credentials to the
 * discovered token endpoint and caches the returned id_token, so its getToken works only after
 * getUserDetails has succeeded. The token-exchange flow takes a caller-supplied token, downloads
 * the provider's key set and checks the issuer, audience, time claims and an RS256 signature
 * before building the user object. Failures surface as AuthProtocolException carrying an HTTP
 * status.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

class OIDCAuthProvider extends BAASAuthProvider {
    /**
     * Concatenated directly onto the issuer URL, so issuer "X" is queried at
     * "X/.well-known/openid-configuration".
     */
    private static final String OPENID_CONFIGURATION = "/.well-known/openid-configuration";
    
    OIDCAuthProvider(OIDCCredentials credentials, AuthProtocol protocol){
        super(credentials, protocol);
    }    
    
    private static JsonObject getOpenIdConfiguration(String issuerURL, Protocol protocol) throws AuthProtocolException {
        String requestURL = issuerURL + OPENID_CONFIGURATION;
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(requestURL)).GET().build();
        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (JsonReader reader = Json.createReader(response.body())) {
                return reader.readObject();
            } 
        }
        catch(Exception e) {
            // Any failure here, whether a malformed URI, a network error or a body that is not a
            // JSON object, is reported as 500 with the underlying message.
            throw new AuthProtocolException(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), protocol);
        } 
    }    
    /**
     * Reads claims from the middle segment of a JWT, so the token needs at least two dot-separated
     * segments or parts[1] throws ArrayIndexOutOfBoundsException. email is required, since
     * getString without a default throws when it is absent, while the name claims fall back to
     * "-".
     */
    private static JsonObject generateUserObject(String idpName, String idToken) {
        // The dot is escaped because split takes a regular expression, where an unescaped "."
        // matches every character.
        String[] parts = idToken.split("\\.");
        String payload = parts[1];
        
        InputStream isPayload = base64Decode(payload);
        
        JsonObject profilePayload = Json.createReader(isPayload).readObject();
        
        String email = profilePayload.getString("email");
        String firstName = profilePayload.getString("given_name", "-");
        String lastName = profilePayload.getString("family_name", "-");
                
        // The issuer in the user object is the configured provider name, not the token's own iss
        // claim.
        String iss = idpName;

        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", generatePassword())
                .add("iss", iss)
                .build();
        
    }
    
    private static InputStream base64Decode(String encodedString) {
        // JWT segments use the URL-safe alphabet ("-" and "_"), and this decoder also accepts them
        // without "=" padding. Illegal characters throw IllegalArgumentException.
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    
    
    /**
     * Stateful: the id token from the first successful exchange is cached, so later getUserDetails
     * calls on the same instance do not resend the authorization code.
     */
    static class AuthCodeFlow implements AuthProtocol{
        private final String authCode;
        private final String redirectUri;
        private String idToken = null;
        private final Protocol protocol;
        private final Log log;
        
        AuthCodeFlow(String authCode, String redirectUri, Log log){
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
        }
        
        @Override
        public String getToken() {
            if(this.idToken == null) {
                // Calling getToken before a successful getUserDetails is a control-flow error,
                // reported as 503.
                throw new AuthProtocolException(503, "Invalid Control Flow", protocol);
            }
            return this.idToken;        
        }    
        
        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException{
            // Exchange Authorization Code for ID Token
            OIDCCredentials credentials = (OIDCCredentials) secrets;

            // Only the first call contacts the provider. A failed exchange leaves idToken null, so
            // a retry contacts it again.
            if(this.idToken == null) {
                JsonObject oidcDiscover = OIDCAuthProvider.getOpenIdConfiguration(credentials.getIssuerURL(), this.protocol);
                
                // A discovery document without token_endpoint makes getString throw
                // NullPointerException rather than AuthProtocolException.
                String tokenEndpoint = oidcDiscover.getString("token_endpoint");
                
                JsonObject tokenResponse = exchangeAuthCode(credentials, tokenEndpoint);
                this.idToken = tokenResponse.getString("id_token");
            }
                       
            return generateUserObject(credentials.getIdpName(), this.idToken);
        }            
        
        /**
         * Form encoding turns spaces into "+" and escapes "&" and "=", so secrets or codes
         * containing them cannot break the body's field structure.
         */
        private static String formEncode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }

        private JsonObject exchangeAuthCode(OIDCCredentials secrets, String tokenEndpoint) throws AuthProtocolException {
            
            HttpClient httpClient = HttpClient.newHttpClient();
            
            String reqBody = "client_id=" + formEncode(secrets.getClientId())
                    + "&client_secret=" + formEncode(secrets.getClientSecret())
                    + "&redirect_uri=" + formEncode(this.redirectUri)
                    + "&code=" + formEncode(this.authCode)
                    + "&grant_type=" + formEncode("authorization_code");
                
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(tokenEndpoint))
                    .POST(HttpRequest.BodyPublishers.ofString(reqBody.toString()))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build();            
            try {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                int statusCode = response.statusCode();
                // This exception is thrown inside the try, so the catch below replaces it with a
                // 502. The provider's error body only reaches the log.
                if (statusCode != 200)
                    throw new AuthProtocolException(statusCode, response.body(), this.protocol);
               
                return Json.createReader(new StringReader(response.body())).readObject();
                                
            } catch (Exception e){
                log.warning(e.getMessage());
                // Every failure, including non-200 replies and unparsable JSON, becomes 502 with a
                // message naming the provider.
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_GATEWAY, "Error contacting %s Servers".formatted(secrets.getIdpName()), this.protocol);
            }
            
        }
    }
    
    /**
     * Stateless: each getUserDetails call fetches the discovery document and the key set again and
     * re-verifies the caller's token.
     */
    static class TokenExchange implements AuthProtocol {
        private final String token;
        private final Protocol protocol;
        private final Log log;
        
        TokenExchange(String token, Log log){   
            this.token = token;
            this.protocol = Protocol.TOKEN_EXCHANGE;
            this.log = log;
        }
        
        @Override
        public String getToken() {
            return this.token;
        } 
        
        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException{
             
            OIDCCredentials credentials = (OIDCCredentials) secrets;
            // A discovery failure propagates as 500 before the try below is entered.
            JsonObject oidcDiscover = OIDCAuthProvider.getOpenIdConfiguration(credentials.getIssuerURL(), this.protocol);
            String jwksUri = oidcDiscover.getString("jwks_uri");
            
            try {
                JsonObject jwks = getJWK(jwksUri);

                if(verifyToken(this.token, jwks, credentials))
                    return generateUserObject(credentials.getIdpName(), this.token);
            }
            catch(AuthProtocolException e) {
                // Rethrown unchanged so that statuses from the key-set fetch, such as 502, are not
                // turned into 403 by the generic catch below.
                throw e;
            }
            catch(Exception e) {
                // Malformed tokens, bad base64 and missing or mistyped claims land here as 403
                // with the exception message.
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, e.getMessage(), this.protocol);
            }            
            // Reached when verifyToken returns false, for a failed claim, no matching key or a bad
            // signature.
            throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "Invalid Token", this.protocol);
        }    
            
        private JsonObject getJWK(String jwksUri) throws AuthProtocolException {
            try {
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder().uri(URI.create(jwksUri)).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                
                int statusCode = response.statusCode();
                if (statusCode != 200)
                    throw new AuthProtocolException(statusCode, response.body(), this.protocol);
                return Json.createReader(new StringReader(response.body())).readObject();
            } catch (Exception e){
                log.warning(e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_GATEWAY, "Error contacting Google Servers", this.protocol);
            }
        }
        
        /**
         * Builds an RSA public key from the JWK's base64url modulus n and exponent e, then
         * verifies a SHA256withRSA signature over the ASCII "header.payload" text. Crypto failures
         * are logged and give false. A key missing n, e or kty throws from getString before the
         * try.
         */
        private boolean verifySignature(String[] jwtParts, JsonObject keyObject) throws AuthProtocolException{
            // Verifying Signature
            String kid = keyObject.getString("kid", null);
            String nValue = keyObject.getString("n");
            String eValue = keyObject.getString("e");
            String kty = keyObject.getString("kty");

            // Decoded outside the try, so a token with fewer than three segments or a bad
            // signature encoding throws to getUserDetails, which reports 403.
            byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);
            /* N.B. This is written keeping the RS256 method in mind */

            try {
                // Convert nValue and eValue to BigInteger
                byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
                byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);
                // Signum 1 reads the bytes as an unsigned big-endian number. Without it, a modulus
                // whose first byte is 0x80 would become negative, because 0x80 alone would read as
                // -128 instead of 128.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(
                        new BigInteger(1, modulusBytes),
                        new BigInteger(1, exponentBytes)
                );

                // Generate the public key
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);
                log.finest("Generated Public Key: "+ publicKey.toString());

                // Verify the signature
                Signature signature = Signature.getInstance("SHA256withRSA"); // TODO : Allow different algorithms
                signature.initVerify(publicKey);
                String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
                // Base64url segments are pure ASCII, so the platform default charset used by
                // getBytes yields the same bytes as the signed input.
                signature.update(headerAndPayload.getBytes());

                return signature.verify(sign);
            } catch(Exception e) {
                log.warning("Error during token verification " + e);
            }            
            return false;
            
        }
        /**
         * Checks the claims first, then the signature with the key whose kid matches the token
         * header. It returns false for a failed claim, no matching key or a bad signature.
         */
        private boolean verifyToken(String idToken, JsonObject jwks, OIDCCredentials credentials) throws AuthProtocolException {
            String issuer = credentials.getIssuerURL();
                        
            String[] jwtParts = idToken.split("\\.");
            JsonObject jwtHeader = Json.createReader(OIDCAuthProvider.base64Decode(jwtParts[0])).readObject();
            JsonObject jwtPayload = Json.createReader(OIDCAuthProvider.base64Decode(jwtParts[1])).readObject();
    
           
            // Verifying Claims
            long nowSeconds = Instant.now().getEpochSecond();
            // iss must equal the configured issuer exactly, and aud must be a single string equal
            // to the client id, since an array aud makes getString throw. The token is accepted
            // only when iat <= now < exp: with iat 1000 and exp 4600, now 4600 and now 999 both
            // fail.
            if(!jwtPayload.getString("iss").equals(issuer) ||
                !jwtPayload.getString("aud").equals(credentials.getClientId()) ||
                nowSeconds >= jwtPayload.getJsonNumber("exp").longValue() || 
                nowSeconds < jwtPayload.getJsonNumber("iat").longValue()) { 
                    return false;
                }
    
            // Finding correct key to verify signature
            String keyId = jwtHeader.getString("kid", "");
            JsonArray keysArray = jwks.getJsonArray("keys");
            // The first key with a matching kid decides the result, and later keys sharing that
            // kid are never tried. Entries that are not JSON objects make getValuesAs throw.
            for (JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
                            
                String kid = keyObject.getString("kid", null);
                if(!keyId.equals(kid)) 
                    continue;
                
                if(!verifySignature(jwtParts, keyObject))
                    return false;
                
                return true;
            }
            
            // No matching key, so the signature could not be verified
            return false;
        }
    }

}
