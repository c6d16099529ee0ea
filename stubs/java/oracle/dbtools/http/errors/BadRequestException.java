/* Stand-in for ORDS's 400 error: standin.Ords answers it with 400. */
package oracle.dbtools.http.errors;

public class BadRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(Throwable cause) {
        super(cause);
    }
}
