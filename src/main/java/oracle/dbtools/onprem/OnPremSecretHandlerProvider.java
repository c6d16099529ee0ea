/*
 * Builds the credential object for one configured sign-in method. getHandler fetches the stored
 * JSON configuration named by the method and picks the credential type by name: a "saml_" prefix
 * gives SAML credentials, an "oidc_" prefix gives OIDC credentials with a configured issuer, the
 * exact name "google" gives OIDC credentials with a fixed issuer, and any other name gives plain
 * OAuth credentials. The method name becomes the provider name in every case.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class OnPremSecretHandlerProvider extends BAASSecretHandlerProvider{
    private final Log log;
    private final String authMethod;
    
    public OnPremSecretHandlerProvider (Connection conn, BAASSecretStoreAdapter adapter, Log log, String authMethod){
        super(conn, adapter);
        this.log=log;
        this.authMethod = authMethod;
    }
    
    @Override
    public BAASSecretHandler getHandler() throws GetException {
        log.fine("authMethod: "+authMethod);
        String config = fetchCredential(authMethod);
        JsonObject authInfo = Json.createReader(new StringReader(config)).readObject();
        // The branches are tested in order, so "saml_x" and "oidc_x" never fall through to the
        // plain OAuth branch, and only the exact name "google" gets the fixed issuer.
        if(authMethod.startsWith("saml_")) {
            String entityID = authInfo.getString("entityID");
            String SSOurl = authInfo.getString("SSOurl");
            String certificate = authInfo.getString("certificate");
            return new SAMLCredentials(authMethod, entityID, SSOurl, certificate);
        }
        else if(authMethod.startsWith("oidc_")) {
            // getString throws if "ci", "cs" or "issuerURL" is missing from the stored
            // configuration, so an incomplete configuration fails here instead of producing
            // partial credentials.
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String issuerURL = authInfo.getString("issuerURL");
            return new OIDCCredentials(authMethod, clientId, clientSecret, issuerURL);
        }
        else if(authMethod.equals("google")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String issuerURL = "https://accounts.google.com";
            return new OIDCCredentials(authMethod, clientId, clientSecret, issuerURL);
        }
        else {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");    
            return new OAuthCredentials(authMethod, clientId, clientSecret);
        }
    }
}
