package oracle.dbtools.idcs;

/**
 * <p>
 * A checked {@code Exception} that is thrown when an error occurs while attempting to access IDCS.
 * </p>
 */
public class IDCSException extends Exception {

    private final int errorCode;
    private final int statusCode;
    
    
    IDCSException(String m, int status) {
        super(m);
        
        statusCode = status;
        errorCode = getErrorCode(statusCode);
    }
    
    public final int getErrorCode() {
        return errorCode;
    }
    
    
    public final int getOriginalStatus() {
        return statusCode;
    }
    
    
    /**
     * 400 and 401 from IDCS become 502, 404 maps to ERROR_IDP_NOT_FOUND, and any other status
     * passes through. getOriginalStatus keeps the raw value.
     */
    private static final int getErrorCode(int status) {
        switch(status) {
        case 400:
            return 502;
        case 401:
            return 502;
        case 404:
            return ERROR_IDP_NOT_FOUND;
        default:
            return status;
        }
    }
    
    static final int ERROR_IDP_NOT_FOUND = 404;
}
