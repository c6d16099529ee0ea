/* Stand-in for ORDS's secrets: makes the secret text values (passwords) that are never shown. */
package oracle.dbtools.common.secrets;

import oracle.dbtools.common.TextOrTextSecret;

public final class Secrets {
    private static final Secrets INSTANCE = new Secrets();

    private Secrets() {
    }

    public static Secrets getInstance() {
        return INSTANCE;
    }

    /** A secret holding this text; its toString() does not show it. */
    public TextOrTextSecret secret(String text) {
        return new TextOrTextSecret() {
            @Override
            public String getText() {
                return text;
            }

            @Override
            public String toString() {
                return "******";
            }
        };
    }
}
