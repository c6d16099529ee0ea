/* Stand-in for ORDS's source of secure random numbers. */
package oracle.dbtools.common;

import java.security.SecureRandom;

public class SecureEntropy {
    private final SecureRandom random = new SecureRandom();

    public SecureRandom secureRandom() {
        return random;
    }
}
