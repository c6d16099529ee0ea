/* Stand-in for ORDS's 503 error: standin.Ords answers it with 503. */
package oracle.dbtools.http.errors;

public class ServiceUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public static final String SERVER_ERROR = "SERVER_ERROR";

    public ServiceUnavailableException(String code, Throwable cause, Reason... reasons) {
        super(code, cause);
    }
}
