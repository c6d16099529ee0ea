/*
 * Signs users in with Facebook through the Graph API, in two ways that share one user lookup.
 * AuthCodeFlow exchanges an authorization code for an access token using the app's client id and
 * secret, and caches the token. TokenExchange takes a token the client already holds and first
 * checks with debug_token that it is valid and was issued to this app. Both then call
 * getUserObjectFromServer, which maps the profile to first_name, last_name, email, password and
 * iss.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

class FacebookAuthProvider extends BAASAuthProvider {

  private static final String TOKEN_ENDPOINT =
    "https://graph.facebook.com/v23.0/oauth/access_token";

  private static final String USERINFO_ENDPOINT =
    "https://graph.facebook.com/me?fields=id,name,email";

  private static final String DEBUG_TOKEN_ENDPOINT =
    "https://graph.facebook.com/debug_token";

  FacebookAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
    super(credentials, protocol);
  }

  /**
   * Send failures become 502 and a profile without an email becomes 404. Any other problem reading
   * the body, such as a missing name field, becomes 500 with the underlying message.
   */
  private static JsonObject getUserObjectFromServer(String accessToken, Protocol protocol) throws AuthProtocolException {
    URI uri = URI.create(USERINFO_ENDPOINT);
    HttpClient httpClient = HttpClient.newHttpClient();

    HttpRequest request = HttpRequest.newBuilder().uri(uri)
                                     .header("Authorization", "Bearer " + accessToken)
                                     .GET()
                                     .build();

    InputStream inputStream;
    try {
      HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
      inputStream = response.body();

    } catch (Exception e) {
      throw new AuthProtocolException(502, "Error fetching user details", protocol);
    }

    try (JsonReader reader = Json.createReader(inputStream)) {
      JsonObject jsonObject = reader.readObject();

      String[] parts = jsonObject.getString("name").split(" ");


      if (!jsonObject.containsKey("email")) {
        throw new AuthProtocolException(404, "User email not found", protocol);
      }

      String email = jsonObject.getString("email");

      String firstName;
      String lastName;
      // Only a two-word name is split: "A B" gives first "A" and last "B". A one-word or
      // three-word name keeps just its first word and uses "." as the last name.
      if (parts.length == 2) {
        firstName = parts[0];
        lastName = parts[1];
      } else {
        firstName = parts[0];
        lastName = ".";
      }

      // The password is eight random digits from generatePassword, not anything received from
      // Facebook.
      return Json.createObjectBuilder()

                 .add("first_name", firstName)
                 .add("last_name", lastName)
                 .add("email", email)
                 .add("password", generatePassword())
                 .add("iss", "facebook")
                 .build();
    } catch (AuthProtocolException e) {
      // Rethrown as is, so the 404 above keeps its status instead of becoming a 500 in the general
      // handler.
      throw e;
    } catch (Exception e) {
      throw new AuthProtocolException(500, e.getMessage(), protocol);
    }

  }

  static class AuthCodeFlow implements AuthProtocol {
    private final String authCode;
    private final String redirectUri;
    private final Protocol protocol;
    /**
     * Null until the first successful exchange; afterwards it is reused, so a repeated
     * getUserDetails does not send the code again.
     */
    private String token = null;
    private final Log log;


    AuthCodeFlow(String authCode, String redirectUri, Log log) {
      this.authCode = authCode;
      this.redirectUri = redirectUri;

      this.protocol = Protocol.AUTH_CODE_FLOW;
      this.log = log;
    }

    @Override
    public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {

      OAuthCredentials credentials = (OAuthCredentials) secrets;

      if (token == null) {
        JsonObject jsonResponse = exchangeAuthCode(credentials);
        token = jsonResponse.getString("access_token");
      }
      return getUserObjectFromServer(token, protocol);

    }

    @Override
    public String getToken() {
      // Calling getToken before getUserDetails has run the exchange is treated as a flow error
      // with status 503.
      if (token == null) {
        throw new AuthProtocolException(503, "Invalid Control Flow", protocol);
      }
      return token;

    }

    private JsonObject exchangeAuthCode(OAuthCredentials secrets) throws AuthProtocolException {
      HttpClient httpClient = HttpClient.newHttpClient();


      // generate form-encoded string
      Map<String, String> reqBody = Map.of("client_id", secrets.getClientId(),
          "client_secret", secrets.getClientSecret(),
          "code", authCode,
          "redirect_uri", redirectUri);


      // If the client id, secret, code or redirect URI is null, Map.of has already thrown
      // NullPointerException, outside the try below. Entries are joined as URL-encoded key=value
      // pairs; their unspecified order does not matter for query parameters.
      StringBuilder queryString = new StringBuilder();
      for (Map.Entry<String, String> entry : reqBody.entrySet()) {

        if (!queryString.isEmpty()) {
          queryString.append("&");
        }
        queryString.append(entry.getKey()).append("=")
            .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));

      }

      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(TOKEN_ENDPOINT + "?" + queryString.toString()))
          .GET().build();

      try {
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        // Non-2xx responses are logged with their body and thrown with Facebook's own status code.
        // The catch below passes them through unchanged, while other failures become 502.
        if (statusCode < 200 || statusCode >= 300) {
          log.warning("Error exchanging code: %s".formatted(new String(response.body().readAllBytes())));

          throw new AuthProtocolException(statusCode, "Invalid Exchange Request", protocol);
        }
        return Json.createReader(response.body()).readObject();
      } catch (AuthProtocolException e) {
        throw e;
      } catch (Exception e) {
        log.warning(e.getMessage());
        throw new AuthProtocolException(502, "Error contacting Facebook Servers", protocol);
      }
    }
  }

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
      // Returns the token as supplied, whether or not getUserDetails has verified it yet.
      return token;
    }

    @Override
    public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
      verifyTokenIssuedToApp((OAuthCredentials) secrets);
      return getUserObjectFromServer(token, protocol);

    }

    private void verifyTokenIssuedToApp(OAuthCredentials credentials) throws AuthProtocolException {
      // The app access token is the client id and secret joined by "|", used to authorize the
      // debug_token lookup of the user's token.
      String appToken = credentials.getClientId() + "|" + credentials.getClientSecret();
      String query = "input_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
          + "&access_token=" + URLEncoder.encode(appToken, StandardCharsets.UTF_8);

      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(DEBUG_TOKEN_ENDPOINT + "?" + query))
          .GET().build();

      try {
        HttpResponse<InputStream> response =
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any non-2xx status from the check is reported as 401 rather than passing the upstream
        // status on.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
          throw new AuthProtocolException(401, "Invalid access token", protocol);
        }
        JsonObject data;
        try (JsonReader reader = Json.createReader(response.body())) {
          data = reader.readObject().getJsonObject("data");
        }
        // The token is accepted only if the response has a data object with is_valid true and an
        // app_id equal to this app's client id. For example, app_id 123 with client id 456 is
        // rejected with 401.
        if (data == null || !data.getBoolean("is_valid", false)
            || !credentials.getClientId().equals(data.getString("app_id", null))) {
          throw new AuthProtocolException(401, "Invalid access token", protocol);
        }
      } catch (AuthProtocolException e) {
        throw e;
      } catch (Exception e) {
        log.warning(e.getMessage());
        throw new AuthProtocolException(502, "Error contacting Facebook Servers", protocol);
      }
    }
  }
}
