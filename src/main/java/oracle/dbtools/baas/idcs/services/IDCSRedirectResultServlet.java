/*
 * Completes a PKCE-checked social sign-in. The client posts the code it was given together with
 * its code_verifier. The code is the key of a JSON session record stored earlier in the shared
 * BAASAuthCredentialsMap. That record is read and removed, and its code_challenge is compared with
 * the S256 transform of the submitted verifier. Only on a match are the stored client credentials,
 * redirect URI and auth_param handed to IDCSSocialProvider to exchange for tokens, and the
 * resulting credentials are returned as the success body.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.idcs.IDCSSocialProvider;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name="resources", value="/_/baas-services/idm/idcs/:project_id/redirectResult"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class IDCSRedirectResultServlet extends BAASOperationServlet {
  // Shared store of pending sign-in sessions, keyed by code and holding JSON text.
  private final BAASAuthCredentialsMap baasAuthCredentialsMap;

  @Inject
  public IDCSRedirectResultServlet(Log log, Connection conn, PathTemplates pathTemplates, BAASAuthCredentialsMap baasAuthCredentialsMap) {
    super(conn, log, pathTemplates);
    this.baasAuthCredentialsMap=baasAuthCredentialsMap;
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
    // Both keys are required; if either is absent the request gets 400 before any session lookup.
    if(!jsonObject.containsKey("code_verifier") || !jsonObject.containsKey("code")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Incorrect body received");
      return;
    }
    String codeVerifier = jsonObject.getString("code_verifier");
    String sessionId = jsonObject.getString("code");

    String sessionParamsString = baasAuthCredentialsMap.get(sessionId);
    // An absent or empty entry means the code was never stored or was already redeemed, and the
    // request gets 404.
    if(sessionParamsString==null || sessionParamsString.isEmpty() ){
      log.fine("Unknown code encountered. No session exists for this code.");
      BAAS.Response.onError(res, HttpServletResponse.SC_NOT_FOUND, "Unknown code encountered");
      return;
    }

    JsonObject sessionParams = Json.createReader( new StringReader(sessionParamsString)).readObject();
    // Removed as soon as it is found and before the verifier check, so one wrong verifier also
    // invalidates the code and any later attempt gets 404.
    baasAuthCredentialsMap.remove(sessionId);

    String preparedCodeChallenge;
    try {
      // A hashing failure is a server fault, so it is reported as service unavailable rather than
      // as a client error.
      preparedCodeChallenge=generateCodeChallenge(codeVerifier);
    } catch (Exception e) {
      log.severe("Encountered exception while generating code challenge from code verifier." + e.getMessage());
      log.severe(e.getCause());
      throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e, new Reason[0]);
    }
    // If no challenge was supplied when the session was created, the stored value is "". A
    // 43-character digest can never equal that, so such sessions always end in 403.
    if(!preparedCodeChallenge.equals(sessionParams.getString("code_challenge"))) {
      BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN, "Invalid codeVerifier received" );
      return;
    }

    String authorizationParam = sessionParams.getString("auth_param");

    String clientID = sessionParams.getString("clientId");
    String clientSecret = sessionParams.getString("clientSecret");
    String domainURL = sessionParams.getString("domainURL");
    String redirectURI = sessionParams.getString("redirect_uri");

    IDCSSocialProvider provider = new IDCSSocialProvider(clientID,clientSecret,domainURL,log);

    JsonObject credentials = provider.exchangeAuthorizationCode(authorizationParam, codeVerifier, redirectURI);

    BAAS.Response.onSuccess(res, credentials);

  }
  /*
  * Translate the code_verifier to code_challenge
  * */
  private static String generateCodeChallenge(String codeVerifier) throws Exception {
    // S256 transform: the verifier's ASCII bytes are hashed with SHA-256, and the 32-byte digest
    // is base64url-encoded without padding, which always gives 43 characters.
    byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(bytes, 0, bytes.length);
    byte[] digest = md.digest();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
  }


}
