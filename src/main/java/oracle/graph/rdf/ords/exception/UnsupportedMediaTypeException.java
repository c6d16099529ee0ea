package oracle.graph.rdf.ords.exception;

/**
 * Thrown to indicate that the HTTP request contains an unsupported
 * Content-Type header.
 */
public class UnsupportedMediaTypeException extends Exception {
  /**
   * Checked, so callers must catch or declare it; the message is stored as given.
   */
  public UnsupportedMediaTypeException(String message) {
    super(message);
  }
}
