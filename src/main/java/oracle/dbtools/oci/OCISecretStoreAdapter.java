/*
 * Tells the base secret store adapter which OCI credential fields are confidential. The four names
 * match the keys OCISecretHandlerProvider reads from the stored JSON.
 */
package oracle.dbtools.oci;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

public class OCISecretStoreAdapter extends BAASSecretStoreAdapter {

    public OCISecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return CRED_FIELDS;
    }

    private static final String[] CRED_FIELDS = {
            "private_key",
            "user_ocid",
            "tenancy_ocid",
            "fingerprint",
    };
}
