/* Stand-in for ORDS's 500 error: standin.Ords answers it with 500. */
package oracle.dbtools.http.errors;

public class InternalServerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalServerException(Throwable cause, Reason... reasons) {
        super(cause);
    }
}
