/*
 * Tells the base secret-store adapter that adminClientId and adminClientSecret are confidential.
 * These are the keys IDCSSecretHandlerProvider reads back.
 */
package oracle.dbtools.idcs;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * adapter
 */
public class IDCSSecretStoreAdapter
    extends BAASSecretStoreAdapter {
    
    /**
     * construct
     * @param crypto Cryopto Agent
     */
    public IDCSSecretStoreAdapter(
        CryptoAgent crypto) {
        
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return CRED_FIELDS;
    }
    
    /**
     * The names must match the keys read in IDCSSecretHandlerProvider.getHandler.
     */
    private static final String[] CRED_FIELDS =
        new String[] { "adminClientId", "adminClientSecret" };
}
