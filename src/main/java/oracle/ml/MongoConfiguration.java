package oracle.ml;

import java.util.Properties;

/**
 * Settings of the Mongo listener, read from the listener's properties:
 * <ul>
 * <li>mongo.tls: connections are TLS (default false)</li>
 * <li>mongo.tls.sni: with TLS, the tenant is the SNI host name; else the PROXY protocol authority (default true)</li>
 * <li>mongo.op.limit: the largest message in bytes, 0 for none (default 48000000)</li>
 * <li>mongo.cursor.timeout, mongo.op.timeout, mongo.txn.timeout: milliseconds an idle cursor, a request and a
 * transaction may last (defaults 10 minutes, 10 minutes, 1 minute)</li>
 * <li>mongo.op.timeout.exclusion: requests per host let run past the op timeout (default 0)</li>
 * </ul>
 */
public class MongoConfiguration {
  /**
   * Properties are read on every getter call, so a change to this object shows up at the next
   * call.
   */
  private final Properties properties;

  public MongoConfiguration(Properties properties) {
    this.properties = properties;
  }

  public boolean useSsl() {
    // parseBoolean gives false for anything but a case-insensitive "true", so a misspelt value
    // turns TLS off.
    return Boolean.parseBoolean(properties.getProperty("mongo.tls", "false"));
  }

  public boolean useSni() {
    // Likewise, any value other than "true" turns SNI off.
    return Boolean.parseBoolean(properties.getProperty("mongo.tls.sni", "true"));
  }

  public long getOpLimit() {
    return getLong("mongo.op.limit", 48000000L);
  }

  public long getCursorTimeout() {
    return getLong("mongo.cursor.timeout", 600000L);
  }

  public long getOpTimeout() {
    return getLong("mongo.op.timeout", 600000L);
  }

  public long getOpTimeoutExclusion() {
    return getLong("mongo.op.timeout.exclusion", 0L);
  }

  public long getTxnTimeout() {
    // 60000 ms is 1 minute; the 600000 defaults above are 10 minutes.
    return getLong("mongo.txn.timeout", 60000L);
  }

  private long getLong(String key, long defaultValue) {
    String value = properties.getProperty(key);
    // Blanks around the value are trimmed; a value that is not a whole number throws
    // NumberFormatException instead of falling back to the default.
    return value == null ? defaultValue : Long.parseLong(value.trim());
  }
}
