/* Stand-in for ORDS's holder of a secret (a password, a client secret): keeps its own copy of the characters. */
package oracle.dbtools.common.secrets;

public final class SecureCredential {
    private final char[] value;

    public SecureCredential(char[] value) {
        this.value = value.clone();
    }

    public char[] toCharArray() {
        return value.clone();
    }

    @Override
    public String toString() {
        return "********";
    }
}
