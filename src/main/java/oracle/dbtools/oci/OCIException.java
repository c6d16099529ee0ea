package oracle.dbtools.oci;

/**
 * This class is used when OCI fails to process request
 */
public class OCIException extends Exception {
    public int statusCode;
    public Object errorMsg;

    OCIException(int statusCode, Object errorMsg) {
        this.statusCode = statusCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Leaves statusCode at 0 and errorMsg null.
     */
    OCIException(Throwable e) {
        super(e);
    }
}
