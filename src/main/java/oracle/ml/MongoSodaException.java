/*
 * The MongoMessage constructor takes both message and code from the enum, while the other two
 * constructors use the internal-error code 1.
 */
package oracle.ml;

/**
 * A failure reported to the Mongo client, with its MongoDB error code.
 */
public class MongoSodaException extends Exception {
  private static final long serialVersionUID = 1L;

  private final int code;

  public MongoSodaException(MongoMessage message, Object... args) {
    super(message.get(args));
    this.code = message.getKey();
  }

  public MongoSodaException(String message) {
    super(message);
    this.code = MongoMessage.RR_INTERNAL_ERROR.getKey();
  }

  public MongoSodaException(Throwable cause) {
    // The cause's message becomes this exception's message, and it may be null.
    super(cause.getMessage(), cause);
    this.code = MongoMessage.RR_INTERNAL_ERROR.getKey();
  }

  public int getMongoErrorCode() {
    return code;
  }
}
