// Stands in for Oracle UCP's oracle.ucp.util.UCPErrorHandler: maps a UCP error to the code that
// UniversalConnectionPoolException.getErrorCode() reports. The stand-in pool reports UCP errors by their own number.
package oracle.ucp.util;

public final class UCPErrorHandler {
  private UCPErrorHandler() {
  }

  public static int getVendorCode(int ucpError) {
    return ucpError;
  }
}
