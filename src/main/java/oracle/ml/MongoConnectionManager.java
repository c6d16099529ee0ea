package oracle.ml;

import java.sql.Connection;
import java.util.List;

/**
 * The database side of a tenant (host): its users (a Mongo database is a
 * database user), their connections, authentication and limits.
 */
public interface MongoConnectionManager {

  String getHost();

  /**
   * The users, that is the Mongo databases, of the tenant.
   */
  List<String> getUsers(MongoAccessLog.RequestLog log) throws MongoSodaException;

  /**
   * The user name is the Mongo database; failures come as MongoSodaException carrying a MongoDB
   * error code.
   */
  Connection getConnection(String username, MongoAccessLog.RequestLog log) throws MongoSodaException;

  /**
   * Checks the password of a user (PLAIN authentication hands it in clear text).
   */
  boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log) throws MongoSodaException;

  /**
   * Marks a connection that must not be reused as it is.
   */
  void setDirty(Connection conn) throws MongoSodaException;

  void release();

  /**
   * The most connections the tenant may have open at once.
   */
  long getMaxTCPConnections();

  /**
   * The most new connections a second.
   */
  long getMaxTCPConnectionRate();

  /**
   * The most requests a second.
   */
  long getRequestRate();
}
