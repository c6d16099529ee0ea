package oracle.ml;

/**
 * The access log of the Mongo listener: a line when a connection opens or closes
 * and a line per request.
 */
public interface MongoAccessLog {

  /**
   * Why a connection was closed.
   */
  enum CloseReason {
    SEVERE,            // the listener failed to set up the connection
    INVALID,           // a TLS connection without a valid proxied host
    HOST_NOT_FOUND,    // no tenant for the host
    TOTAL_EXCEEDED,    // the tenant's connection limit is passed
    RATE_EXCEEDED,     // the tenant's connection rate is passed
    FAILURE,           // a read, write or execution failure
    /**
     * These two reasons carry no note here; the reason is what the close line records.
     */
    READ_TIMEOUT,
    IDLE,
    INPUT_SHUTDOWN,    // the client closed the connection
    DATABASE_CHANGED   // the database behind the tenant has changed
  }

  /**
   * The entry of one request: key/value pairs written while the request runs.
   */
  interface RequestLog {
    /**
     * Both overloads add a pair to the entry of the running request, so they belong before
     * endRequest, which queues the entry.
     */
    void write(String key, String value);

    void write(String key, boolean value);

    /**
     * Completes the entry with the reply (null when there is none) and queues it.
     */
    void endRequest(MongoContext ctx, MongoOp result);
  }

  /**
   * Starts the entry of a request of the given command and size (bytes received).
   */
  RequestLog startRequest(MongoContext ctx, String cmdName, int size);
}
