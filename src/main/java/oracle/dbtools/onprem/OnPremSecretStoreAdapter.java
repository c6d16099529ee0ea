/*
 * Secret-store adapter that marks the client id "ci" and client secret "cs" as the confidential
 * fields of stored OAuth and OIDC configurations.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

public class OnPremSecretStoreAdapter extends BAASSecretStoreAdapter{

    public OnPremSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
        
    }
    
    @Override
    protected String[] returnConfidentialFields() {
        return CRED_FIELDS;
    }

    private static final String[] CRED_FIELDS = {"ci", "cs"};
}
