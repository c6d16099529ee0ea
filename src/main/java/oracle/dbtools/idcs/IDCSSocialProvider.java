package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * This class helps to build and send an http request to retrieve an authorization token from IDCS instance , or to exchange an
 * authorization code for an access token .
 */
public class IDCSSocialProvider {

    /**
     * client ID of socialprovider instance
     */
    private final String clientID;

    /**
     * client secret of socialprovider instance
     */
    private final String clientSecret;

    /**
     * point to IDCS instance
     */
    private final String domainURL;

    /**
     * Cached token used to send http requests , so it is fetched only once
     */
    private String auth;

    private final Log log;
    
    
    /**
     * auth starts unset, and the first successful getAuthorization fills it.
     */
    public IDCSSocialProvider(String clientID, String clientSecret, String domainUrl,  Log log_) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        domainURL = domainUrl;
        auth = null;
        log = log_;
    }

    /**
     * Build a POST request with client ID and client secret base64 encoded in the header.
     * @return Auth token using GrantType as client_credentials
     */
    public String getAuthorization() {
        // Once set, the token is returned for the life of this object without another request.
        if (auth != null)  { // We already fetch access token , so no need to fetch again
            return auth;
        }

        final String  reqURL = domainURL + "/oauth2/v1/token";
        final String  cred = clientID + ":" + clientSecret;
        final String  requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";

        //encode with base64;
        final Base64.Encoder enc = Base64.getEncoder();
        // This is the same Basic scheme as IDCSSecretHandler: base64 of "clientID:clientSecret".
        final String encoded = enc.encodeToString(cred.getBytes());
        final Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8", "Authorization",  "Basic " + encoded );
        final HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL)).POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
                headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient
                    .send(request, HttpResponse.BodyHandlers.ofInputStream());
            final int statusCode = response.statusCode();            
            final InputStream responseBody = response.body();
            final String token;
            // A non-200 status stores null, so the next call tries again. An exception returns
            // null without touching the cache or logging.
            if (statusCode == 200) {
                JsonReader reader = Json
                        .createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                token = jwtObj.getString("access_token");
            } else {
                token = null;
            }
            auth = token;
            return auth;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Make http call to exchangeAuthorizationCode
     * @param authorizationCode authorizationCode
     * @param codeVerifier codeVerifier
     * @param redirectURI redirectURI
     * @return JSON object access_token
     */
    public JsonObject exchangeAuthorizationCode(String authorizationCode, String codeVerifier, String redirectURI) {

        final String  reqURL = domainURL + "/oauth2/v1/token";
        final String  cred = clientID + ":" + clientSecret;
        // The code, redirect URI and verifier are form-encoded. A null among them makes URLEncoder
        // throw here, outside the try, so it reaches the caller instead of returning null.
        final String  requestBody = "grant_type=authorization_code&code="+URLEncoder.encode(authorizationCode, StandardCharsets.UTF_8) + "&redirect_uri="+URLEncoder.encode(redirectURI, StandardCharsets.UTF_8)+ "&code_verifier="+URLEncoder.encode(codeVerifier, StandardCharsets.UTF_8)+"&client_id="+clientID;
        
        //encode with base64;
        final Base64.Encoder enc = Base64.getEncoder();
        final String encoded = enc.encodeToString(cred.getBytes());
        // Unlike getAuthorization, this Content-Type names no charset, though the body is still
        // sent as UTF-8.
        final Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization",  "Basic " + encoded );
        final HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL)).POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
                headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
                
        try {
            JsonObject jwtObj = null;
            HttpResponse<String> response = httpClient
                    .send(request, HttpResponse.BodyHandlers.ofString());
            final int statusCode = response.statusCode();
            
            // A non-200 status is logged with its body and returns null. Only a 200 yields the
            // token JSON.
            if (statusCode == 200) {
                JsonReader reader = Json
                        .createReader(new StringReader(response.body()));
                jwtObj = reader.readObject();
            } else {
                log.warning("Unexpected status code: "+statusCode);
                log.warning("Unexpected Response"+response.body());
            }
            return jwtObj;
        } catch (Exception e) {
            // Network, interruption and parse failures are all logged and mapped to null.
            log.severe(e);
            return null;
        }
    }
}
