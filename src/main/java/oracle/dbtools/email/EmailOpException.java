package oracle.dbtools.email;

/**
 * errorMsg holds a String from sendEmail and resetPassword, but a JsonObject from verifyCode.
 */
public class EmailOpException extends Exception{
    public int statusCode;
    public Object errorMsg;
    /**
     * Exception constructor with a reason phrase from another thrown exception to the calling code.
     *
     * @param e the other thrown exception.
     */
    EmailOpException(Throwable e) {
        // Leaves statusCode at 0 and errorMsg null.
        super(e);
    }

    /**
     * Exception constructor with a status code and an error payload.
     *
     * @param statusCode the status code.
     * @param object the error payload.
     */
    EmailOpException(int statusCode, Object object){
        super();
        this.statusCode = statusCode;
        this.errorMsg=object;
    }
}
