/* Stand-in for ORDS's argument checks. */
package oracle.dbtools.common.validation;

public final class IllegalArgumentChecker {
    private IllegalArgumentChecker() {
    }

    public static void ifNullThrowIAE(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("is null");
        }
    }

    public static void ifNullOrEmptyThrowIAE(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("is null or empty");
        }
    }
}
