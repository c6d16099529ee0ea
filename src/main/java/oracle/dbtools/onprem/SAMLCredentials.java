/*
 * Holds a SAML provider's name, entity ID, single sign-on URL and certificate. The certificate is
 * kept in a SecureCredential, and getCertificate builds a new String from its characters on each
 * call.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.secrets.SecureCredential;

public class SAMLCredentials implements BAASSecretHandler {

    private final String idpName;
    private final String entityID;
    private final String SSOurl;
    private final SecureCredential certificate;
    
    public SAMLCredentials(String idpName, String entityID, String SSOurl, String certificate){
        this.idpName = idpName;
        this.entityID = entityID;
        this.SSOurl = SSOurl;
        // The certificate must be non-null, since toCharArray on null throws NullPointerException.
        this.certificate = new SecureCredential(certificate.toCharArray());
    }
    
    public String getIdpName() {
        return this.idpName;
    }

    public String getEntityID() {
        return this.entityID;
    }

    public String getSSOurl() {
        return this.SSOurl;
    }

    public String getCertificate() {
        return new String(this.certificate.toCharArray());
    }    
}
