/*
 * Holds one identity provider's name and OAuth client id and secret, keeping the secret in a
 * SecureCredential and building a new String from it on each getClientSecret call.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.secrets.SecureCredential;

public class OAuthCredentials implements BAASSecretHandler {
    private final String idpName;
    private final String clientId;
    private final SecureCredential clientSecret;

    public OAuthCredentials(String idpName, String clientId, String clientSecret) {
        this.idpName = idpName;
        this.clientId = clientId;
        // A null secret fails here with a NullPointerException.
        this.clientSecret = new SecureCredential(clientSecret.toCharArray());
    }

    public String getClientSecret() {
        return new String(this.clientSecret.toCharArray());
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getIdpName() {
        return this.idpName;
    }
}
