/*
 * Pairs each client message with its error code and a MessageFormat pattern, which get fills from
 * its arguments; MongoSodaException reads both.
 */
package oracle.ml;

import java.text.MessageFormat;

/**
 * Messages sent to Mongo clients. The key is the MongoDB error code the
 * client receives with the message.
 */
public enum MongoMessage {
  /**
   * The pattern is just the first argument, so the caller supplies the whole text.
   */
  RR_INTERNAL_ERROR(1, "{0}"),
  RR_UNAUTHORIZED(13, "Command {0} requires authentication"),
  RR_AUTHENTICATION_FAILED(18, "Authentication failed."),
  RR_MECHANISM_UNAVAILABLE(2, "Authentication mechanism {0} is not supported"),
  /**
   * Doubled quotes are MessageFormat's escape for one literal quote, so a name like foo shows as:
   * no such command: 'foo'.
   */
  RR_COMMAND_NOT_FOUND(59, "no such command: ''{0}''"),
  RR_SHUTDOWN_IN_PROGRESS(91, "The server is shutting down"),
  RR_DATABASE_CHANGED(189, "The database has changed, reconnect"),
  RR_DB_UNAVAILABLE(6, "The database is not available"),
  RR_DB_UNAVAILABLE2(6, "The database is not available: {0}"),
  RR_SCHEMA_UNAVAILABLE(6, "The schema is not available"),
  RR_CONNECT_TOTAL_EXCEEDED(462, "Too many connections"),
  RR_CONNECT_RATE_EXCEEDED(462, "Too many new connections a second");

  private final int key;
  private final String text;

  MongoMessage(int key, String text) {
    this.key = key;
    this.text = text;
  }

  public int getKey() {
    return key;
  }

  /**
   * Placeholders with no matching argument are left in the text as written, such as {0}.
   */
  public String get(Object... args) {
    return MessageFormat.format(text, args);
  }
}
