// Stands in for Oracle UCP's oracle.ucp.UniversalConnectionPoolException: a pool failure with its UCP error code.
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {
  private final int errorCode;

  public UniversalConnectionPoolException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
