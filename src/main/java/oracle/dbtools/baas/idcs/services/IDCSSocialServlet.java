/*
 * Begins a browser social sign-in against the project's identity domain. A GET with a device and
 * optional PKCE parameters is validated first. Then a session id, request id and nonce are
 * generated, and a JSON session record holding the client credentials, callback URI, challenge and
 * context URI is stored in the shared BAASAuthCredentialsMap under the session id. The browser is
 * redirected to the domain's authorize endpoint with that id as state and the project's callback
 * URI as redirect target. The class names API-key and context-URI origin verifiers for these
 * requests.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name="resources", value="/_/baas-services/idm/idcs/:project_id/social"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({BAASApiKeyVerifier.class, ContextUriOriginVerifier.class})
public class IDCSSocialServlet extends BAASOperationServlet {

  private final SecureEntropy secureEntropy;
  private final BAASAuthCredentialsMap baasAuthCredentialsMap;
  // These pieces build the callback: base URL + _AUTH_PREFIX + project id + CALLBACK_SUFFIX. For
  // project p1 the callback path therefore ends in baas-services/idm/idcs/p1/callback.
  private static final String authorizeEndpoint = "/oauth2/v1/authorize";
  private static final String _AUTH_PREFIX = "baas-services/idm/idcs/";
  private static final String  CALLBACK_SUFFIX="/callback";
  private static final long serialVersionUID = -7147812646598104521L;


  @Inject
  public IDCSSocialServlet(Connection conn, Log log, PathTemplates pathTemplates,
                                 BAASAuthCredentialsMap baasAuthCredentialsMap, SecureEntropy secureEntropy) {
    super(conn, log, pathTemplates);
    this.secureEntropy = secureEntropy;
    this.baasAuthCredentialsMap=baasAuthCredentialsMap;
  }


  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    this.log.fine("IDCSSocialServlet GET");
    String appID = req.getParameter("apiKey");
    String device = req.getParameter("device");
    String codeChallenge = req.getParameter("code_challenge");
    String codeChallengeMethod = req.getParameter("code_challenge_method");
    String context_uri = req.getParameter("context_uri");

    // PKCE rules: the plain method is refused, and a method without a challenge is refused. A
    // challenge without a method is stored but not sent to the authorize endpoint. Any method
    // other than plain passes unchecked.
    if(codeChallengeMethod!=null && codeChallengeMethod.equalsIgnoreCase("plain")){
        BAAS.Response.onError(resp, 406, "Code Challenge Method Plain not Supported!");
        return;
    }
    if(codeChallengeMethod!=null && codeChallenge==null){
      BAAS.Response.onError(resp, 406, "Code Challenge Method Not Specified!");
      return;
    }
    if(device==null){
      BAAS.Response.onError(resp, 400, "Device not Specified!");
      return;
    }

    // 32 hex characters. The same value is the map key and the OAuth state, so it is the link
    // between the callback and the stored record.
    String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
    // An underscore followed by the base-36 form of a secure random long. Math.abs leaves
    // Long.MIN_VALUE negative, so that one value renders with a minus sign.
    String requestId = "_"+Long.toString(Math.abs(secureEntropy.secureRandom().nextLong()), 36);
    String nonce = UUID.randomUUID().toString().replaceAll("-", "");
    String projectID = null;
    try {
      projectID = project.getProjectId();
    } catch (Exception e) {
      log.severe("IDCSSocialServlet Error getting project id" + e.getMessage());
    }
    if(projectID==null){
      BAAS.Response.onError(resp, 500, "Unable to retrieve project details!");
      return;
    }

    JsonObject info = project.getIDCSApp();

    if (info == null) {
      BAAS.Response.onError(resp, 500, "Unable to retrieve IDCS credentials!");
      return;
    }

    String clientID=info.getString("clientID");
    String clientSecret=info.getString("clientSecret");
    String domainURL=info.getString("domainURL");

    // Keeps everything before the first "baas-services". A request to
    // <base>baas-services/idm/idcs/p1/social yields <base>, so the callback shares this servlet's
    // host and context path.
    String requestURL = req.getRequestURL().toString();
    int index = requestURL.indexOf("baas-services");
    if (index != -1) {
      requestURL = requestURL.substring(0, index);
      log.finest(requestURL);
    } else {
      log.finest("Substring not found in the URL.");
      BAAS.Response.onError(resp, 500, "Unexpected ERROR");
      return;
    }

    String callbackURI = requestURL + _AUTH_PREFIX + projectID + CALLBACK_SUFFIX;

    // Absent optional parameters are stored as "" because JsonObjectBuilder.add rejects a null
    // string. The redirect-result step compares against the stored code_challenge, so a session
    // created without one can never complete there.
    JsonObject sessionParams = Json.createObjectBuilder()
      .add("device", device)
      .add("redirect_uri", callbackURI)
      .add("appId", appID)
      .add("clientId", clientID)
      .add("clientSecret", clientSecret)
      .add("domainURL", domainURL)
      .add("state", sessionId)
      .add("context_uri", context_uri==null?"":context_uri)
      .add("code_challenge", codeChallenge==null?"":codeChallenge)
      .add("nonce", nonce)
      .add("requestId", requestId)
      .add("code_challenge_method", codeChallengeMethod ==null?"":codeChallengeMethod)
      .build();

    // The record, client secret included, stays in the shared map until the redirect-result step
    // removes it.
    baasAuthCredentialsMap.put(sessionId,sessionParams.toString());

    // Only the PKCE values below are URL-encoded; the client id, callback URI and space-separated
    // scope are concatenated as they are. The scope adds offline_access and openid.
    String redirectURI= domainURL + authorizeEndpoint+ "?prompt=login&response_type=code&client_id=" + clientID +
      "&redirect_uri="+ callbackURI + "&scope=urn:opc:idm:__myscopes__ offline_access openid&state=" + sessionId;

    // Appended only when a method was given. The earlier check guarantees a challenge exists in
    // that case, so encode is never passed null.
    if(codeChallengeMethod!=null){
      redirectURI=redirectURI+"&code_challenge_method="+URLEncoder.encode(codeChallengeMethod, StandardCharsets.UTF_8)
        +"&code_challenge="+URLEncoder.encode(codeChallenge, StandardCharsets.UTF_8);
    }

    resp.sendRedirect(redirectURI);

  }
}
