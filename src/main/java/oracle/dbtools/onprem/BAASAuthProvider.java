package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import java.security.SecureRandom;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * Pairs the stored IDP secrets with one AuthProtocol. All IDP calls go through that protocol.
 */
public abstract class BAASAuthProvider {

    private static final SecureRandom RANDOM = new SecureRandom();

    final BAASSecretHandler secrets;

    final AuthProtocol protocol;

    BAASAuthProvider(BAASSecretHandler secrets, AuthProtocol protocol) {
        this.secrets = secrets;
        this.protocol = protocol;
    }

    /**
     * Returns the user details from the provider
     *
     * @return JsonObject with the following structure:
     * <pre>
     *     {
     *     "first_name": "value1",
     *     "last_name":"value"
     *     "email": "value",
     *     "password":"value",
     *     "iss","authserver_id"
     *     }
     * </pre>
     * Refer to the documentation on what fields are present in what IDP.
     */
    public JsonObject getUserDetails() throws AuthProtocolException {
        return this.protocol.getUserDetails(secrets);
    }

    /**
     * Returns the token used to authenticate with the IDP
     * @return the token
     */
    public String getToken() {
        return this.protocol.getToken();
    }


    /**
     * getToken may require getUserDetails to have run first, as in
     * FacebookAuthProvider.AuthCodeFlow.
     */
    interface AuthProtocol {
        JsonObject getUserDetails(final BAASSecretHandler secrets) throws AuthProtocolException;
        String getToken();
    }

    public enum Protocol {
        AUTH_CODE_FLOW,
        TOKEN_EXCHANGE,
        SAML_ASSERTION

    }
    /**
     * Generates a dummy password
     * <pre>
     * 	1.The password is of length 8 with randomly any digit between 0-9
     * </pre>
     *
     * @return password
     */
    static String generatePassword() {
        // Eight digits from SecureRandom give 10^8 possible values, e.g. "04917263". Leading zeros
        // are kept because digits are appended as text.
        StringBuilder password = new StringBuilder();
        int passwordLength = 8;

        // Generate a random password of digits
        for (int i = 0; i < passwordLength; i++) {
            int digit = RANDOM.nextInt(10);
            password.append(digit);
        }

        return password.toString();
    }
}
