/*
 * Turns a GitHub OAuth credential into a JSON user record with first_name, last_name, email, a
 * generated password and iss set to github. Two AuthProtocol variants feed a bearer token into the
 * shared getUserObjectFromServer. AuthCodeFlow first trades an authorization code for an access
 * token and caches it. TokenExchange receives the token ready-made and first asks GitHub whether
 * it was issued to this client id. getUserObjectFromServer then calls the email endpoint and the
 * profile endpoint with that token and splits the display name.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

class GithubAuthProvider extends BAASAuthProvider {
    private final static String TOKEN_ENDPOINT = "https://github.com/login/oauth/access_token";
    private final static String EMAIL_ENDPOINT = "https://api.github.com/user/emails";
    private final static String USERINFO_ENDPOINT = "https://api.github.com/user";
    private final static String APPLICATIONS_ENDPOINT = "https://api.github.com/applications/";

    GithubAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Email is fetched before the name, so a missing primary email fails as 404 without making the
     * profile call. Any other failure from either call, such as an IOException or a JSON parse
     * error, becomes 500 carrying the original message.
     */
    private static JsonObject getUserObjectFromServer(String token, Protocol protocol)
            throws AuthProtocolException {
        String email;
        String name;
        try {
            email = getUserEmail(token);
            name = getUserInfo(token);
        } catch(IllegalArgumentException e) {
            throw new AuthProtocolException(HttpURLConnection.HTTP_NOT_FOUND,
                    "User email not found", protocol);
        } catch(Exception e) {
            throw new AuthProtocolException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    e.getMessage(), protocol);
        }
        // Only a name of exactly two space-separated words is split into first and last. "Ada
        // Lovelace" gives Ada and Lovelace, "Mary Ann Smith" gives Mary and "-", and the profile
        // default "- -" gives "-" and "-".
        String[] parts = name.split(" ");
        String firstName;
        String lastName;
        if(parts.length == 2) {
            firstName = parts[0];
            lastName = parts[1];
        } else {
            firstName = parts[0];
            lastName = "-";
        }
        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", generatePassword())
                .add("iss", "github")
                .build();
    }

    /**
     * Returns the profile's name field, or "- -" when the field is absent, so the caller still has
     * two parts to split; the reader closes the response stream when done.
     */
    private static String getUserInfo(String token) throws Exception {
        URI uri = URI.create(USERINFO_ENDPOINT);
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (JsonReader reader = Json.createReader(response.body())){
            JsonObject jsonObject = reader.readObject();
            return jsonObject.getString("name", "- -");
        }
    }

    /**
     * Github has an additional endpoint to obtain the user's email addresses; the primary
     * one is returned.
     * @param token OAuth token to access github server
     * @return email address of authenticated user
     * @throws Exception is raised in case anything goes wrong
     */
    private static String getUserEmail(String token) throws Exception {
        URI uri = URI.create(EMAIL_ENDPOINT);
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (JsonReader reader = Json.createReader(response.body())) {
            JsonArray jsonArray = reader.readArray();
            String primaryEmail = null;

            // Takes the first entry flagged primary, and entries without a primary flag count as
            // not primary. If none is primary, primaryEmail stays null and the check below rejects
            // it; getUserObjectFromServer maps an IllegalArgumentException to 404.
            for (JsonObject jsonObject: jsonArray.getValuesAs(JsonObject.class)) {
                boolean isPrimary = jsonObject.getBoolean("primary", false);
                if (isPrimary) {
                    primaryEmail = jsonObject.getString("email");
                    break;
                }
            }
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(primaryEmail);
            return primaryEmail;
        }
    }

    /**
     * Authorization-code login: getUserDetails must run before getToken, because the access token
     * exists only after the code exchange. The token is cached in the instance, so later
     * getUserDetails calls reuse it and send the code to GitHub only once per instance.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String authCode;
        private final Protocol protocol;
        private final Log log;

        private String token = null;

        AuthCodeFlow(String authCode, Log log) {
            this.authCode = authCode;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials)secrets;
            if(this.token == null) {
                JsonObject jsonResponse = exchangeAuthCode(credentials);
                // If the response lacks access_token, getString throws and token stays null, so
                // the next call tries the exchange again.
                this.token = jsonResponse.getString("access_token");
            }
            return getUserObjectFromServer(this.token, this.protocol);
        }

        @Override
        public String getToken() {
            // AuthProtocolException is thrown here without a throws clause, so it is unchecked. A
            // caller that gets here before a successful getUserDetails receives a 503.
            if(this.token == null) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_UNAVAILABLE,
                        "Invalid Control Flow", this.protocol);
            }
            return this.token;
        }


        private JsonObject exchangeAuthCode(OAuthCredentials secrets)
            throws AuthProtocolException {
            HttpClient httpClient = HttpClient.newHttpClient();
            // Map.of rejects a null client id, secret or code with a NullPointerException, raised
            // before the try below and so not turned into an AuthProtocolException. Its iteration
            // order is unspecified, so the parameter order in the query string can vary, which
            // does not change their meaning.
            Map<String, String> reqBody = Map.of("client_id", secrets.getClientId(),
                    "client_secret", secrets.getClientSecret(),
                    "code", this.authCode);
            StringBuilder queryString = new StringBuilder();
            // Only values are URL-encoded, because the keys are fixed literals that need no
            // encoding; for example, a code a/b becomes code=a%2Fb.
            for (Map.Entry<String, String> entry : reqBody.entrySet()) {
                if (!queryString.isEmpty()) {
                    queryString.append("&");
                }
                queryString.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
            // The parameters travel in the URL query while the POST body stays empty. Accept
            // application/json asks for a JSON object reply that readObject below can parse.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(GithubAuthProvider.TOKEN_ENDPOINT + "?" + queryString.toString()))
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();
            try {
                HttpResponse<InputStream> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    this.log.warning("Error exchanging code: %s"
                            .formatted(new String(response.body().readAllBytes())));
                    throw new AuthProtocolException(statusCode,
                            "Invalid Exchange Request", this.protocol);
                } else {
                    return Json.createReader(response.body()).readObject();
                }
            } catch(Exception e) {
                this.log.warning(e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_GATEWAY,
                        "Error contacting Github Servers", this.protocol);
            }

        }
    }


    /**
     * Login with a GitHub access token obtained elsewhere: the token is fixed at construction and
     * getToken returns it at once. getUserDetails checks the token against this client before
     * fetching the profile, and it repeats both network steps on every call.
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

        /**
         * Generates a JSON object representing a user based off the given Github token.
         * @param secrets credentials needed for connecting to the Github Endpoints. Used
         *                to check that the token was issued to this application.
         * @return a JSON object for creating a user
         * @throws AuthProtocolException if there are errors during the process
         */
        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets)
            throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            this.checkTokenApplication(credentials);
            return getUserObjectFromServer(this.token, this.protocol);
        }

        /**
         * Asks GitHub's applications token endpoint whether the token belongs to this OAuth app,
         * authenticating with HTTP Basic client_id:client_secret. For example, client id abc and
         * secret xyz give the header value Basic YWJjOnh5eg==. Only status 200 passes: any other
         * status becomes 403 Invalid Token, and a transport failure becomes 502.
         */
        private void checkTokenApplication(OAuthCredentials credentials)
            throws AuthProtocolException {
            String clientId = credentials.getClientId();
            String basic = Base64.getEncoder().encodeToString(
                    (clientId + ":" + credentials.getClientSecret()).getBytes(StandardCharsets.UTF_8));
            JsonObject reqBody = Json.createObjectBuilder()
                    .add("access_token", this.token)
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(APPLICATIONS_ENDPOINT
                            + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "/token"))
                    .header("Accept", "application/vnd.github+json")
                    .header("Authorization", "Basic " + basic)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(reqBody.toString()))
                    .build();
            int statusCode;
            try {
                statusCode = HttpClient.newHttpClient()
                        .send(request, HttpResponse.BodyHandlers.discarding())
                        .statusCode();
            } catch(Exception e) {
                this.log.warning(e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_GATEWAY,
                        "Error contacting Github Servers", this.protocol);
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN,
                        "Invalid Token", this.protocol);
            }
        }
    }
}
