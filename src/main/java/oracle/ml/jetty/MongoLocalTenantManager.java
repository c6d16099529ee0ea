/*
 * Serves hosts from a fixed in-memory map of host to username to DataSource. getConnectionManager
 * wraps a host's inner map in a LocalConnectionManager, or returns null for an unknown host. The
 * manager lists users as the map keys, obtains connections from each user's DataSource, and
 * authenticates by opening and closing a connection with the given password. It imposes no limits,
 * and release does nothing.
 */
package oracle.ml.jetty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoSodaException;
import oracle.ucp.jdbc.ValidConnection;

public class MongoLocalTenantManager implements MongoTenantManager {
  protected static final Logger LOG = 
      Logger.getLogger(MongoConnectionFactory.class.getName());

  /**
   * Host name to a map of username to DataSource; the map is filled by the caller and read here.
   */
  Map<String, Map<String, DataSource>> tenants;

  public class LocalConnectionManager implements MongoConnectionManager {
    private Map<String, DataSource> datasources;
    private String host;

    public LocalConnectionManager(Map<String, DataSource> das, String host) {
      // A null map becomes an empty one, so getUsers returns an empty list and every lookup
      // misses.
      if (das != null)
        datasources = das;
      else 
        datasources = new HashMap<>();

      this.host = host;
    }

    public List<String> getUsers(MongoAccessLog.RequestLog log) {
      Set<String> keys = datasources.keySet();
      List<String> result = new ArrayList<>(keys.size());

      result.addAll(keys);

      return result;
    }

    public Connection getConnection(String username, 
        MongoAccessLog.RequestLog log) throws MongoSodaException {
      DataSource ds = datasources.get(username);

      // An unknown user gives null rather than an exception.
      if (ds == null)
        return null;

      try {
        // The result is cast to OracleConnection, so the DataSource must produce Oracle
        // connections.
        return (OracleConnection)ds.getConnection();
      } catch (SQLException e) {
        throw new MongoSodaException(e);
      }
    }

    public boolean authenticate(String username, char[] password,
        MongoAccessLog.RequestLog log) throws MongoSodaException {
      DataSource ds = datasources.get(username);

      if (ds == null)
        return false;

      // The connection is opened only to check the password, and try-with-resources closes it. A
      // refused login arrives as a SQLException and is thrown, so false is returned only for an
      // unknown user.
      try (Connection con = ds.getConnection(username, new String(password))) {
        return con != null;
      } catch (SQLException e) {
        LOG.fine("Authentication failed: " + e.getLocalizedMessage());
        throw new MongoSodaException(e);
      }
    }

    public void release() {
    }
    
    @Override
    public String getHost() {
      return host;
    }
    
    @Override
    public long getMaxTCPConnections() {
      return Long.MAX_VALUE;
    }
    
    @Override
    public long getMaxTCPConnectionRate() {
      return Long.MAX_VALUE;
    }

    public long getRequestRate() {
      return Long.MAX_VALUE;
    }

    /**
     * Marks the pooled connection invalid; conn must be a UCP ValidConnection.
     */
    public void setDirty(Connection conn) throws MongoSodaException {
      try {
        ((ValidConnection)conn).setInvalid();
      } catch (SQLException e) {
        throw new MongoSodaException(e);
      }
    }    
  }

  public MongoLocalTenantManager(Map<?, ?> tenants) {
    // Unchecked cast: the map is assumed to hold the nested String and DataSource types.
    this.tenants = (Map<String, Map<String, DataSource>>)tenants;
  }

  @Override
  public MongoConnectionManager getConnectionManager(String host) {
    Map<String, DataSource> result = tenants.get(host);

    return result == null? null : new LocalConnectionManager(result, host); 
  }
}
