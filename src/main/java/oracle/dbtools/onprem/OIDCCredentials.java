/*
 * OIDC client credentials: the inherited provider name, client id and secret, plus the issuer URL
 * from which discovery documents are fetched.
 */
package oracle.dbtools.onprem;

public class OIDCCredentials extends OAuthCredentials{
    private final String issuerURL;
    
    public OIDCCredentials(String idpName, String clientId, String clientSecret, String issuerURL){
        super(idpName, clientId, clientSecret);
        this.issuerURL = issuerURL;
    }
    
    public String getIssuerURL() {
        return this.issuerURL;
    }    
    
}
