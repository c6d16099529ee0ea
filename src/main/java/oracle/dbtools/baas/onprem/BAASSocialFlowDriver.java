/*
 * Runs the social and SAML sign-in steps against the database: it checks whether an identity
 * provider is active for a project, loads that provider's stored credentials, builds the browser
 * redirect, and registers, links or unlinks the signed-in user. The redirect is either an
 * authorization URL for the fixed OAuth providers and "oidc_" providers, or an auto-posting HTML
 * form for SAML. initiateRedirect and handleSAMl cast the credential they receive to the type
 * matching the provider, so it must come from getCredentials for the same provider name. Every
 * database call uses the one shared Connection and binds its block's placeholders by position. A
 * returned status other than 200 becomes a BAASVerifier.Exception carrying that status, and a
 * SQLException becomes a 500.
 */
package oracle.dbtools.baas.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremSecretHandlerProvider;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASSocialFlowDriver {

    /**
     * Shared by every prepared call here; each statement is closed by try-with-resources, but the
     * connection itself is never closed by this class.
     */
    private final Connection conn;
    /**
     * Used only to build the secret-store adapter in getCredentials.
     */
    private final CryptoAgent crypto;
    private final Log log;

    BAASSocialFlowDriver(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.crypto = crypto;
        this.log = log;
    }

    /**
     * Runs CHECK_ACTIVE_PLSQL for the project and provider name and reads the status from
     * parameter 3 and the profile JSON text from parameter 4. A non-200 status is thrown with the
     * database's response text as its message. Otherwise the result is true only when the JSON's
     * "active" value is exactly 1, so {"active":0} or {"active":2} both give false. The
     * BAASVerifier.Exception thrown inside the try is not caught by the SQLException handler, so
     * the original status reaches the caller.
     */
    public boolean isActive(String projectId, String idpName) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(CHECK_ACTIVE_PLSQL)) {
            stmt.setString(1, projectId);
            stmt.setString(2, idpName);
            stmt.registerOutParameter(3, Types.NUMERIC);
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.execute();

            int status = stmt.getInt(3);
            String response = stmt.getString(4);
            int result = 0;

            if (status != 200) {
                throw new BAASVerifier.Exception(status, response);
            }

            result = Json.createReader(new StringReader(response)).readObject().getInt("active");

            return result == 1;
        } catch (SQLException e) {
            log.warning(e.getMessage());
            throw new BAASVerifier.Exception(500, "Error checking IdP Status");
        }
    }

    /**
     * A name starting with "saml_" gets the SAML adapter and every other name, including "google"
     * or "oidc_x", gets the on-prem adapter. The provider then looks up idpName over the shared
     * connection, and any lookup failure surfaces as GetException from getHandler.
     */
    public BAASSecretHandler getCredentials(String idpName) throws BAASSecretHandlerProvider.GetException {
        BAASSecretStoreAdapter adapter;

        if (idpName.startsWith("saml_")) {
            adapter = new SAMLSecretStoreAdapter(crypto);
        } else {
            adapter = new OnPremSecretStoreAdapter(crypto);
        }

        OnPremSecretHandlerProvider handler = new OnPremSecretHandlerProvider(conn, adapter, log, idpName);

        return handler.getHandler();
    }

    /**
     * Returns the URL the browser should be sent to, or null for a name that is neither "google",
     * "facebook", "github" nor prefixed "oidc_", so callers must handle null. The three fixed
     * branches fill their templates by plain text replacement and insert callbackUrl exactly as
     * passed. sessionMap must hold "state" there, because String.replace throws
     * NullPointerException on a null replacement.
     */
    public String initiateRedirect(String idpName, BAASSecretHandler credential, String callbackUrl,
            Map<String, String> sessionMap) {
        switch (idpName) {
            case "google": {
                OAuthCredentials cred = (OAuthCredentials) credential;

                return GOOGLE_URI
                    .replace("{clientId}", cred.getClientId())
                    .replace("{redirectUri}", callbackUrl)
                    .replace("{state}", sessionMap.get("state"));
            }

            case "facebook": {
                OAuthCredentials cred = (OAuthCredentials) credential;

                return FACEBOOK_URI
                    .replace("{clientId}", cred.getClientId())
                    .replace("{redirectUri}", callbackUrl)
                    .replace("{state}", sessionMap.get("state"));
            }

            case "github": {
                OAuthCredentials cred = (OAuthCredentials) credential;

                return GITHUB_URI
                    .replace("{clientId}", cred.getClientId())
                    .replace("{redirectUri}", callbackUrl)
                    .replace("{state}", sessionMap.get("state"));
            }

            default: {
                // Built from the issuer URL, so an issuer "X" yields
                // "X/authorize?response_type=code&client_id=...". State and nonce are appended by
                // concatenation, so a missing map entry appears as the text "null" rather than
                // failing.
                if (idpName.startsWith("oidc_")) {
                    OIDCCredentials clientCredentials = (OIDCCredentials) credential;

                    String encodedRedirectUri = "";

                    try {
                        // Form-encodes the callback so it stays a single query value; for example
                        // a colon becomes %3A and a slash %2F.
                        encodedRedirectUri = URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                    }

                    return clientCredentials.getIssuerURL() +
                    "/authorize?response_type=code" +
                    "&client_id=" + clientCredentials.getClientId() +
                    "&redirect_uri=" + encodedRedirectUri +
                    "&scope=openid%20profile%20email" +
                    "&state=" + sessionMap.get("state") +
                    "&nonce=" + sessionMap.get("nonce");
                }

                return null;
            }
        }
    }

    /**
     * Builds a SAML 2.0 AuthnRequest whose ID comes from the session's "samlRequestId", whose
     * Destination is the SSO URL, and whose AssertionConsumerServiceURL is the callback. The
     * request asks for the HTTP-POST binding. The result is an HTML page that posts it to the SSO
     * URL with the session "state" as RelayState. Values are joined by concatenation, so a missing
     * map entry is written as "null".
     */
    public String handleSAMl(BAASSecretHandler credential,
        String callbackUrl,
        Map<String, String> sessionMap) {
        SAMLCredentials clientCredentials = (SAMLCredentials) credential;

        // Instant.toString gives ISO-8601 in UTC with a trailing Z, the form the IssueInstant
        // attribute expects.
        String issueInstant = Instant.now().toString();

        String samlRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" +
            sessionMap.get("samlRequestId") + "\" Version=\"2.0\" IssueInstant=\"" +
            issueInstant + "\" Destination=\"" + clientCredentials.getSSOurl()
            + "\" AssertionConsumerServiceURL=\"" +
            callbackUrl +
            "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
            + clientCredentials.getEntityID()
            + "</saml:Issuer></samlp:AuthnRequest>";

        // Plain Base64 of the UTF-8 bytes with no compression, as the HTTP-POST binding carries
        // the request in a form field.
        String base64Request = Base64.getEncoder()
                .encodeToString(samlRequest.getBytes(StandardCharsets.UTF_8));

        // The body's onload submits the page's only form, so the browser posts to the identity
        // provider without user action.
        return "<html>\n" +
            "<body onload=\"document.forms[0].submit()\">\n" +
            "<form method=\"POST\" action=\"" + clientCredentials.getSSOurl() + "\">\n" +
            "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + base64Request + "\" />\n" +
            "<input type=\"hidden\" name=\"RelayState\" value=\"" + sessionMap.get("state") + "\"/>\n" +
            "</form>\n" +
            "</body>\n" +
            "</html>";

    }

    /**
     * Sends the profile as JSON text with the project id to SOCIAL_SIGNIN_PLSQL, which holds it in
     * a varchar2(3000) variable. Longer text fails inside the block and reaches the caller as the
     * generic 500. A non-200 status is thrown with the returned JSON text, and otherwise that text
     * is parsed and returned as the result.
     */
    public JsonObject registerUser(String projectId, JsonObject profile) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_SIGNIN_PLSQL)) {

            stmt.setString(1, profile.toString());
            stmt.setString(2, projectId);
            stmt.registerOutParameter(3, Types.NUMERIC);
            stmt.registerOutParameter(4, Types.CHAR);

            log.finest("Start register execution");

            stmt.execute();

            log.finest("register execution completed");

            int result = stmt.getInt(3);
            String jsonResponse = stmt.getString(4);

            if (result != 200) {
                throw new BAASVerifier.Exception(result, jsonResponse);
            }

            return Json.createReader(new StringReader(jsonResponse)).readObject();
        } catch (SQLException e) {
            log.warning(e.getMessage());
            throw new BAASVerifier.Exception(500, "Error signing user through IdP");
        }
    }

    /**
     * Binds the whole body as JSON text plus its "email" string, the project and the provider. The
     * body must hold a string "email", since getString throws otherwise and that exception is not
     * turned into a BAASVerifier.Exception. Only the status is read back, so success always
     * returns {"success":1} and any failure carries a fixed message.
     */
    public JsonObject socialLink(String projectId, JsonObject body, String provider) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_LINK_PLSQL)) {
            stmt.setString(1, body.toString());
            stmt.setString(2, projectId);
            stmt.setString(3, body.getString("email"));
            stmt.setString(4, provider);
            stmt.registerOutParameter(5, Types.NUMERIC);

            log.finest("Start linking execution");

            stmt.execute();

            log.finest("linking execution completed");

            int result = stmt.getInt(5);

            if (result != 200) {
                throw new BAASVerifier.Exception(result, "Error while linking user");
            }

            return Json.createObjectBuilder()
                .add("success", 1)
                .build();
        } catch (SQLException e) {
            log.warning(e.getMessage());
            throw new BAASVerifier.Exception(500, "Error linking user");
        }
    }

    /**
     * Same shape as socialLink without a body: success returns {"success":1}, and a non-200 status
     * is thrown with a fixed message.
     */
    public JsonObject socialUnlink(String projectId,
        String email,
        String provider) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_UNLINK_PLSQL)) {
            stmt.setString(1, projectId);
            stmt.setString(2, email);
            stmt.setString(3, provider);
            stmt.registerOutParameter(4, Types.NUMERIC);

            log.finest("Start linking execution");

            stmt.execute();

            log.finest("linking execution completed");

            int result = stmt.getInt(4);

            if (result != 200) {
                throw new BAASVerifier.Exception(result, "Error while unlinking user");
            }

            return Json.createObjectBuilder()
                .add("success", 1)
                .build();
        } catch (SQLException e) {
            log.warning(e.getMessage());
            throw new BAASVerifier.Exception(500, "Error unlinking user");
        }
    }

    /**
     * Placeholders in order: project id, provider name, status out, stringified profile out,
     * matching the positions used in isActive.
     */
    private static final String CHECK_ACTIVE_PLSQL =
          new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   l_method     varchar2(60) := ?;")
            .append("   status     number; ")
            .append(" begin ")
            .append("  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETAUTHPROFILE(project_id, l_method, l_response, status);")
            .append("  ? := status ;")
            .append("  ? := l_response.stringify; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders: body text, project id, status out, response JSON out; the body is cast to RAW
     * before the procedure call.
     */
    private static final String SOCIAL_SIGNIN_PLSQL =
        new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   l_body     varchar2(3000) := ?;")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   BAASSYS.DBMS_BAAS.OBAAS_AUTH_SOCIALSIGNIN(")
            .append("                                 project_id, ")
            .append("                                 utl_raw.cast_to_raw(l_body),")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append("   ? := l_response.stringify; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders: body JSON text parsed into json_object_t, project id, email, provider, status
     * out. The procedure's response object stays inside the block.
     */
    private static final String SOCIAL_LINK_PLSQL =
        new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   l_body     json_object_t := json_object_t.parse(?);")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   email    varchar2(128) := ?; ")
            .append("   provider    varchar2(128) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   BAASSYS.DBMS_BAAS.OBAAS_AUTH_SOCIALLINK(")
            .append("                                 project_id, ")
            .append("                                 email, ")
            .append("                                 provider, ")
            .append("                                 l_body,")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders: project id, email, provider, status out.
     */
    private static final String SOCIAL_UNLINK_PLSQL =
        new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   email    varchar2(128) := ?; ")
            .append("   provider    varchar2(128) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   BAASSYS.DBMS_BAAS.OBAAS_AUTH_SOCIALUNLINK(")
            .append("                                 project_id, ")
            .append("                                 email, ")
            .append("                                 provider, ")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append(" end; ")
            .toString();

    /**
     * The {clientId}, {redirectUri} and {state} markers in these templates are replaced literally
     * by initiateRedirect; scopes and response type are fixed here.
     */
    private static final String GOOGLE_URI =
        "https://accounts.google.com/o/oauth2/auth?scope=openid%20email%20profile&response_type=code"
        +
            "&client_id={clientId}&redirect_uri={redirectUri}&state={state}";

    private static final String FACEBOOK_URI =
        "https://www.facebook.com/v23.0/dialog/oauth?scope=email,public_profile&client_id={clientId}" +
            "&redirect_uri={redirectUri}&state={state}";

    private static final String GITHUB_URI =
        "https://github.com/login/oauth/authorize?scope=read:user,user:email&client_id={clientId}"
            + "&redirect_uri={redirectUri}&state={state}";

}
