/*
 * Secret-store adapter for SAML configurations that marks entity ID, SSO URL and certificate as
 * confidential. Before storing, it reduces the certificate to bare base64 by removing the PEM
 * BEGIN and END markers and all whitespace.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.BadRequestException;

public class SAMLSecretStoreAdapter extends BAASSecretStoreAdapter{

    public SAMLSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
        
    }
    
    @Override
    protected String[] returnConfidentialFields() {
        return CRED_FIELDS;
    }

    @Override
    public String convertToKeyStore(byte[] plaintext) {
        JsonObject object = Json.createReader(new ByteArrayInputStream(plaintext)).readObject();
        // The builder starts as a copy of the parsed object, so adding "certificate" replaces that
        // one value and keeps every other field.
        JsonObjectBuilder builder = Json.createObjectBuilder(object);

        try {
            builder.add("certificate", object.getString("certificate")
                    .replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replaceAll("\\s+", ""));
        } catch (NullPointerException e) {
            // A missing certificate makes getString throw NullPointerException, which is reported
            // to the client as a bad request.
            throw new BadRequestException(e);
        }

        return super.convertToKeyStore(builder.build().toString().getBytes());
    }

    private static final String[] CRED_FIELDS = {"entityID", "SSOurl", "certificate"};
}
