/* Stand-in for ORDS's argument checks: each throws IllegalArgumentException when its argument is missing. */
package oracle.dbtools.common.validation;

public final class IllegalArgumentChecker {

    private IllegalArgumentChecker() {
    }

    public static void ifNullThrowIAE(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("must not be null");
        }
    }

    public static void ifNullOrEmptyThrowIAE(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("must not be null or empty");
        }
    }
}
