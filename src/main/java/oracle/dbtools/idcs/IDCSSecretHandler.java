/*
 * Obtains an OAuth access token from an identity domain using the client-credentials grant. The
 * constructor joins the client ID and secret, keeps them only as a Base64 SecureCredential and
 * zeroes the joined bytes. getAccessToken then sends that credential as HTTP Basic auth to the
 * domain's token endpoint and returns access_token, or null on any failure. The getters expose the
 * client ID and domain URL to the BAASSecretHandler interface.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.secrets.SecureCredential;

/**
 * secret handler
 */
public class IDCSSecretHandler implements BAASSecretHandler {
    /**
     * The token path "/oauth2/v1/token" is appended directly, so this value should not end with a
     * slash.
     */
    private final String domainURL;
    private final String clientId;
    /**
     * base64 encoded "clientId:clientSecret"
     */
    private final SecureCredential credential;
    
    /**
     * construct secret handler
     * @param domainURL Domain URL
     * @param clientId Client ID
     * @param clienSecret Client ID Secret
     */
    IDCSSecretHandler(
        String domainURL,
        String clientId,
        String clienSecret) {
        
        this.domainURL = domainURL;
        this.clientId = clientId;
        
        // "clientId:clientSecret" is the form HTTP Basic expects; keepCredential encodes these
        // bytes and then zeroes them.
        final byte[] t_cred = (clientId + ":" + clienSecret).getBytes();
        credential = keepCredential(t_cred);
    }

    /**
     * make http call
     */
    @Override
    public final String getAccessToken() {
        final String  reqURL = domainURL + "/oauth2/v1/token";
        final String  requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
        
        // A new client and request are built on every call and no token is cached, so each call
        // costs a full round trip.
        final HttpClient httpClient = HttpClient.newBuilder().build();
        
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .header("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8")
                .header("Authorization",
                        "Basic "
                                + new String(credential.toCharArray()))
                .POST(HttpRequest.BodyPublishers.ofString(requestBody,
                        StandardCharsets.UTF_8));
        
        HttpRequest request = requestBuilder.build();
        
        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient
                    .send(request, HttpResponse.BodyHandlers.ofInputStream());
            final int statusCode = response.statusCode();            
            final InputStream responseBody = response.body();
            final String token;
            // On any non-200 status the body is left unread and null is returned.
            if (statusCode == 200) {
                JsonReader reader = Json
                        .createReader(responseBody);
                
                jwtObj = reader.readObject();
                reader.close();
                
                // getString throws if access_token is missing or not a string; the catch below
                // turns that into null.
                token = jwtObj.getString("access_token");
            } else {
                token = null;
            }
            return token;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final String getClientId() {
        return clientId;
    }

    @Override
    public final String getDomainURL() {
        return domainURL;
    }

    /**
     * For example, the bytes of "id:secret" are stored as the characters "aWQ6c2VjcmV0", ready for
     * the Basic header.
     */
    private SecureCredential keepCredential(byte[] plaintext) {
        Base64.Encoder encoder = Base64.getEncoder();
        final SecureCredential credential =
            new SecureCredential(encoder.encodeToString(plaintext).toCharArray());
    
        // Zeroing the array afterwards keeps the plaintext from lingering in it once it has been
        // encoded.
        Arrays.fill(plaintext, (byte)0);
        return credential;
    }
}
