/*
 * Unchecked error from an authentication flow, carrying an HTTP-style status code and the protocol
 * that failed.
 */
package oracle.dbtools.onprem;

public class AuthProtocolException extends RuntimeException {

  public final int statusCode;
  public final BAASAuthProvider.Protocol protocol;

  AuthProtocolException(int statusCode, String message, BAASAuthProvider.Protocol protocol) {
    super(message);
    this.protocol = protocol;
    this.statusCode = statusCode;
  }
}
