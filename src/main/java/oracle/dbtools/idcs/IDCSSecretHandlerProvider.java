/*
 * Builds an IDCSSecretHandler from the "idcs" credential JSON fetched through the base provider.
 * The JSON is read for domain_url, adminClientId and adminClientSecret, the last two being the
 * fields IDCSSecretStoreAdapter marks as confidential.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;

/**
 * provider
 */
public class IDCSSecretHandlerProvider
    extends BAASSecretHandlerProvider {

    /**
     * construct
     * @param conn ORADB conn
     * @param adapter adapter
     */
    public IDCSSecretHandlerProvider(
        Connection conn,
        IDCSSecretStoreAdapter adapter) {
        
        super(conn, adapter);
    }
    
    /**
     * return IDCS secret handler
     */
    @Override
    public BAASSecretHandler getHandler()
        throws GetException {
        
        // The fetched text must be a JSON object, and a missing key makes getString throw rather
        // than return null.
        final String config = fetchCredential("idcs");
        final JsonObject idcsConfig =
            Json.createReader(new StringReader(config)).readObject();
        
        final String domainURL = idcsConfig.getString("domain_url");
        final String clientId = idcsConfig.getString("adminClientId");
        final String clientSecret = idcsConfig.getString("adminClientSecret");
        
        return new IDCSSecretHandler(domainURL, clientId, clientSecret);
    }
}
