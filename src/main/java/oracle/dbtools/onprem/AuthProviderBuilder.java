/*
 * Collects the inputs of one sign-in attempt and turns them into the matching BAASAuthProvider.
 * The identity provider name and protocol are fixed at construction. The setters return the
 * builder for chaining and may be called in any order before build. build first checks that the
 * fields its protocol needs are present. It then picks the provider class from the name: an
 * "oidc_" prefix, a "saml_" prefix, or one of the exact names google, facebook and github.
 */
package oracle.dbtools.onprem;

import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

public class AuthProviderBuilder {

    /**
     * Optional per-attempt inputs; which of them must be set depends on the protocol checked in
     * build.
     */
    private String redirectUri;
    private String authCode;
    private Map<String, String> sessionMap;
    private String token;
    private String SAMLResponse;
    private BAASSecretHandler credential;
    private final String idpName;
    private final BAASAuthProvider.Protocol protocol;
    private final Log log;

    public AuthProviderBuilder(String idpName, BAASAuthProvider.Protocol protocol, Log log) {
        this.log = log;
        this.protocol = protocol;
        this.idpName = idpName;
    }

    public AuthProviderBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthProviderBuilder setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public AuthProviderBuilder setSAMLResponse(String SAMLResponse) {
        this.SAMLResponse = SAMLResponse;
        return this;
    }

    public AuthProviderBuilder setSessionMap(Map<String, String> sessionMap) {
        this.sessionMap = sessionMap;
        return this;
    }

    public AuthProviderBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * build casts this handler to the chosen provider's credential type (OIDCCredentials,
     * SAMLCredentials or OAuthCredentials), so a handler of another type fails there with
     * ClassCastException.
     */
    public AuthProviderBuilder setCredential(BAASSecretHandler secrets) {
        this.credential = secrets;
        return this;
    }

    public BAASAuthProvider build() throws IllegalArgumentException {

        //check parameters necessary to build the object given the protocol used
        IllegalArgumentChecker.ifNullThrowIAE(credential);
        // Every protocol requires a credential. Token exchange also needs a token, the code flow
        // needs both code and redirect URI, and SAML needs a session map and a non-empty response.
        if (protocol.equals(BAASAuthProvider.Protocol.TOKEN_EXCHANGE)) {
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(token);
        } else if (protocol.equals(BAASAuthProvider.Protocol.AUTH_CODE_FLOW)) {
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(authCode);
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(redirectUri);
        } else if (protocol.equals(BAASAuthProvider.Protocol.SAML_ASSERTION)) {
            IllegalArgumentChecker.ifNullThrowIAE(sessionMap);
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(SAMLResponse);
        }


        // The checks above cover only the fields, not how protocol pairs with provider. So an
        // "oidc_" name with SAML_ASSERTION passes them and fails here with "Invalid Protocol
        // Used".
        if (idpName.startsWith("oidc_")) {

            BAASAuthProvider.AuthProtocol proto;
            switch (protocol) {
                case AUTH_CODE_FLOW ->
                        proto = new OIDCAuthProvider.AuthCodeFlow(authCode, redirectUri, log);
                case TOKEN_EXCHANGE -> proto = new OIDCAuthProvider.TokenExchange(token,log);
                default -> throw new IllegalArgumentException("Invalid Protocol Used");
            }
            return new OIDCAuthProvider((OIDCCredentials) credential, proto);
        } else if (idpName.startsWith("saml_")) {
          // SAML providers accept only the assertion protocol; the code flow and token exchange
          // are rejected.
          switch (protocol) {
            case SAML_ASSERTION -> {
              BAASAuthProvider.AuthProtocol proto = new SAMLAuthProvider.SAMLAssertion(SAMLResponse, sessionMap,log);
              return new SAMLAuthProvider((SAMLCredentials) credential, proto);
            }
            default -> throw new IllegalArgumentException("Invalid Protocol Used");
          }
        } else {

            // Social Logins
            switch (idpName) {
                // Social names are matched exactly, so a variant such as "Google" falls to
                // "Invalid Social Provider".
                case "google" -> {
                    BAASAuthProvider.AuthProtocol proto;
                    switch (protocol) {
                        case AUTH_CODE_FLOW ->
                                proto = new GoogleAuthProvider.AuthCodeFlow(authCode, redirectUri, log);
                        case TOKEN_EXCHANGE -> proto = new GoogleAuthProvider.TokenExchange(token,log);
                        default -> throw new IllegalArgumentException("Invalid Protocol Used");
                    }
                    return new GoogleAuthProvider((OAuthCredentials) credential, proto);
                }
                case "facebook" -> {
                    BAASAuthProvider.AuthProtocol proto;
                    switch (protocol) {
                        case AUTH_CODE_FLOW ->
                                proto = new FacebookAuthProvider.AuthCodeFlow(authCode, redirectUri, log);
                        case TOKEN_EXCHANGE -> proto = new FacebookAuthProvider.TokenExchange(token,log);
                        default -> throw new IllegalArgumentException("Invalid Protocol Used");
                    }
                    return new FacebookAuthProvider((OAuthCredentials) credential, proto);
                }
                case "github" -> {
                    BAASAuthProvider.AuthProtocol proto;
                    switch (protocol) {
                        case AUTH_CODE_FLOW ->
                                proto = new GithubAuthProvider.AuthCodeFlow(authCode, log);
                        case TOKEN_EXCHANGE -> proto = new GithubAuthProvider.TokenExchange(token,log);
                        default -> throw new IllegalArgumentException("Invalid Protocol Used");
                    }
                    return new GithubAuthProvider((OAuthCredentials) credential, proto);
                }
                default -> throw new IllegalArgumentException("Invalid Social Provider");

            }
        }

    }

}
