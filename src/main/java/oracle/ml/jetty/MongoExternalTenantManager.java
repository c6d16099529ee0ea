/*
 * Gives each host a connection manager built from externally supplied functions stored in a map
 * under the keys "supplier", "enumerator", "authenticator" and "settings", each taking the host
 * name. getConnectionManager resolves the three database functions and the per-host limits, then
 * wraps them in an ExternalConnectionManager that caches both. On a RuntimeException, the manager
 * walks the cause chain to decide whether the failure can be retried. If it can, it drops the
 * cached functions so they are looked up again and repeats the operation once; otherwise it wraps
 * the failure in a MongoSodaException. Limits are reloaded once their expiry time passes, and
 * stack traces written to the request log are throttled per manager.
 */
package oracle.ml.jetty;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.util.UCPErrorHandler;

public class MongoExternalTenantManager
  implements MongoTenantManager 
{
  /**
   * Error codes that checkRetry treats as not retryable when any SQLException in the cause chain
   * carries them, so a cache reset is not attempted for them.
   */
  private static final int ORA_RATE_LIMIT_EXCEEDED = 12530;
  private static final int ORA_CONNECTION_TIMEOUT = 12170;
  private static final int ORA_ACCOUNT_LOCKED = 28000;
  private static final int ORA_PASSWORD_EXPIRED = 28001;
  private static final int ORA_CONCURRENT_LIMIT = 1554;
  private static final int ORA_SPACE_USAGE_LIMIT = 65114;
  private static final int ORA_CONNECTION_CLOSED = 3113;
  private static final int ORA_MAXIMUM_SESSIONS = 18;

  protected static final Logger LOG = 
    Logger.getLogger(MongoExternalTenantManager.class.getName());

  /**
   * Both values can be overridden through system properties. accessLog writes one stack trace at
   * the start of each LOG_INTERVAL-millisecond window and at most LOG_COUNT more within that
   * window.
   */
  protected static final long LOG_INTERVAL = 
    Long.getLong("oracle.ml.jetty.LOG_INTERVAL", 60000);
  protected static final int LOG_COUNT = 
    Integer.getInteger("oracle.ml.jetty.LOG_COUNT", 5);
  
  /**
   * Keys of the externalServices map; the getters at the end cast each value to the function type
   * the code expects.
   */
  private static final String EXTERNAL_SERVICES_SUPPLIER      = "supplier";
  private static final String EXTERNAL_SERVICES_ENUMERATOR    = "enumerator";
  private static final String EXTERNAL_SERVICES_AUTHENTICATOR = "authenticator";
  private static final String SCHEMA_LABEL        = "oracle.dbtools.jdbc.label.schema";
  private static final String EXTERNAL_SERVICES_SETTINGS      = "settings";
  
  /**
   * toString of each constant, for example "REQUEST_RATE", is the key passed to a host's settings
   * function in getConnectionSettings.
   */
  enum Settings {
    REQUEST_RATE,
    CONNECTION_RATE,
    MAX_CONNECTIONS,
    REFRESH
  }
  
  /**
   * Used when the provider has no settings for a host: every limit is unbounded, and expires is
   * Long.MAX_VALUE, so getConnectionSettings never finds it expired and never refreshes it.
   */
  private static final ConnectionSettings DEFAULT_SETTINGS = 
    new ConnectionSettings(Long.MAX_VALUE, Long.MAX_VALUE, 
			   Long.MAX_VALUE, Long.MAX_VALUE);
  
  /**
   * Settings provider backed by JSON text parsed once in the constructor, shaped as an object
   * keyed by host whose values are objects keyed by setting name.
   */
  public static class JsonSettings implements Function<String, Function<String, 
                                                                        Object>> {
    OracleJsonObject obj;
    
    public JsonSettings(String value) {
    	OracleJsonFactory f = new OracleJsonFactory();
	    
    	obj = f.createJsonTextValue(new StringReader(value)).asJsonObject();
    }

		@Override
		public Function<String, Object> apply(String host) {
			// Returns null when the host has no entry, which getConnectionSettings turns into null
			// settings and, in turn, DEFAULT_SETTINGS.
			OracleJsonValue v = obj.get(host);
			return v == null? null : new Function<String, Object>() {

				@Override
				public Object apply(String key) {
					// A missing key yields null, which getConnectionSettings replaces with
					// Long.MAX_VALUE.
					OracleJsonValue v2 = v.asJsonObject().get(key);
					
					if (v2 == null)
						return null;
					
					// Only DECIMAL values are accepted, returned as a boxed Long to match the
					// (Long) casts in getConnectionSettings; any other JSON type throws
					// IllegalStateException.
					switch (v2.getOracleJsonType()) {
						case DECIMAL: return v2.asJsonNumber().longValue();
						default:
							throw new IllegalStateException(String.valueOf(v2));
					}
				}
				
			};
		}		
  }
  
  /**
   * The three per-host functions, kept together so they are cached and dropped as one unit;
   * getDatabaseFunctions builds one only when all three exist.
   */
  private static class DatabaseFunctions
  {
    final Iterable<String> enumerator;
    final Function<String, Connection> supplier;
    final BiFunction<String, char[], Boolean> authenticator;
    
    DatabaseFunctions(Iterable<String> enumerator,
  		    Function<String, Connection> supplier, 
  		    BiFunction<String, char[], Boolean> authenticator) {
      this.enumerator = enumerator;
      this.supplier = supplier;
      this.authenticator = authenticator;
    }
    
    Iterable<String> getEnumerator() {
      return enumerator;
    }
    
    Function<String, Connection> getSupplier() {
      return supplier;
    }
    
    BiFunction<String, char[], Boolean> getAuthenticator() {
      return authenticator;
    }
  }
  
  /**
   * expires is an absolute time in epoch milliseconds; Long.MAX_VALUE in any field means no limit
   * or no expiry.
   */
  private static class ConnectionSettings {
    final long expires;
    final long requestRate;
    final long connectionRate;
    final long maxConnections;

    public ConnectionSettings(long expires, long requestRate, 
  		  long connectionRate, long maxConnections) {
      this.expires = expires;
      this.requestRate = requestRate;
      this.connectionRate = connectionRate;
      this.maxConnections = maxConnections;
    }
    
    long getExpires() {
      return expires;
    }
    
    long getRequestRate() {
      return requestRate;
    }
    
    long getConnectionRate() {
      return connectionRate;
    }
    
    long getMaxConnections() {
      return maxConnections;
    }
  }

  /**
   * Per-host manager holding the cached functions and limits; the volatile fields let one thread
   * clear or replace them while others keep reading.
   */
  private class ExternalConnectionManager implements MongoConnectionManager {
    private String host;
    /**
     * Set to null by clearDatabaseFunctionCache and filled again on the next use by
     * getDatabaseFunctions.
     */
    private volatile DatabaseFunctions databaseFunctions;
    private volatile ConnectionSettings settings;

    /**
     * logts is the start of the current access-log window (-1 before the first write), and logct
     * counts writes after the first in that window; both change only inside the synchronized
     * accessLog.
     */
    private volatile long logts = -1;
    private volatile long logct = 0;

    ExternalConnectionManager(DatabaseFunctions functions, 
  		  ConnectionSettings settings,
  		  String host) 
    {
      this.databaseFunctions = functions;
      this.host = host;
      this.settings = settings;
    }
    
    @Override
    public String getHost() {
      return host;
    }

    public Connection getConnection(String username, 
		    MongoAccessLog.RequestLog log) throws MongoSodaException {
      return getConnection(username, true, log);
    }
    
    /**
     * The retry flag limits the work to two attempts, because the recursive call passes false.
     */
    private Connection getConnection(String username, boolean retry, 
		   MongoAccessLog.RequestLog log) throws MongoSodaException {

      if (LOG.isLoggable(Level.FINE))
        LOG.finest("Getting connection for " + username);
      
      try {
        Function<String, Connection> supplier = supplier();
        Connection result = supplier.apply(username);
        
        if (LOG.isLoggable(Level.FINE))
          LOG.finest("Got connection " + result);
      
        return result;
      } catch (RuntimeException e) {
        accessLog(e, log);
        logFine("ML: Runtime exception obtaining connection", e);

        // A retryable failure clears the cached functions so the second attempt uses functions
        // looked up again from the external services.
        if (retry && checkRetry(e)) {
          clearDatabaseFunctionCache(log);
          return getConnection(username, false, log);
        }

        throw createUnavailableException(e);
      }
    }

    /**
     * Prefers the schema-unavailable message. Otherwise it uses the most useful message found in
     * the cause chain, falling back to a generic one when no message exists; the original
     * exception is kept as the cause.
     */
    private MongoSodaException createUnavailableException(Throwable e) {
      String msg;

      if (isSchemaNotAvailable(e)) {
        msg = MongoMessage.RR_SCHEMA_UNAVAILABLE.get();
      }
      else {
        Throwable se = getMessageException(e);
        
        // The deeper exception replaces e only when it has a message, so it also becomes the cause
        // attached below.
        if (se != null && se.getMessage() != null)
          e = se;
        
        if (e.getMessage() != null)
          msg = MongoMessage.RR_DB_UNAVAILABLE2.get(e.getMessage());
        else 
          msg = MongoMessage.RR_DB_UNAVAILABLE.get();
      }
      
      MongoSodaException me = new MongoSodaException(msg);
      
      me.initCause(e);
      
      return me;
    }

    /*
     * Walks through the exception stack to find a helpful exception. Some 
     * exceptions are less helpful and should be swallowed.
     */
    private Throwable getMessageException(Throwable e) {
      // Returns the first SQLException whose message starts with "ORA-", or the first UCP
      // exception not marked unhelpful; the seen set ends the walk if the cause chain loops back
      // on itself.
      Set<Throwable> seen = new HashSet<>(6);

      while (!seen.contains(e)) {
        seen.add(e);

        String message = e.getMessage() == null? "" : e.getMessage();

        if (e instanceof SQLException && message.startsWith("ORA-"))
          return e;

        if (e instanceof UniversalConnectionPoolException) {
          UniversalConnectionPoolException ucp = 
              (UniversalConnectionPoolException)e;

          if (!unhelpful(ucp))
            return e;
        }

        e = e.getCause();

        if (e == null)
          break;
      }

      return null;
    }

    /**
     * Exceptions that don't help explain what happened.
     */
    private boolean unhelpful(UniversalConnectionPoolException ucp) {
      // UCP exceptions whose error code matches vendor code 1 or 257 are skipped, so the search
      // goes on to their causes.
      return ucp.getErrorCode() == 
          UCPErrorHandler.getVendorCode(1) ||
          ucp.getErrorCode() ==
          UCPErrorHandler.getVendorCode(257);
    }

    public boolean authenticate(String username, char[] password, 
        MongoAccessLog.RequestLog log) throws MongoSodaException {
      return authenticate(username, password, true, log);
    }

    /**
     * On the first failed check it tries to open a connection for the same user, so that a limit
     * or an unavailable database surfaces as an exception instead of a silent false.
     */
    private boolean authenticate(String username, char[] password,
        boolean retry, MongoAccessLog.RequestLog log) throws MongoSodaException {
      try {
        BiFunction<String, char[], Boolean> authenticator = authenticator();

        if (authenticator == null) {
          LOG.severe("No authenticator available for " + host);
          return false;
        }

        if (LOG.isLoggable(Level.FINEST))
          LOG.finest("Authenticating for " + username);

        boolean result = authenticator.apply(username, password);

        // A success is returned at once; the second attempt after a retry also returns its result
        // without probing again.
        if (result || !retry)
          return result;

        /*
         * Checking to see if we can make a connection so that if we're over 
         * the number of allowed connections, we throw an exception to the end 
         * user.
         */
        try {
          // The connection is only a probe and is closed straight away; if it opens, the
          // credentials were refused, so false is returned.
          Connection con = supplier().apply(username);

          if (con != null)
            con.close();
          
          return result;
        } catch (RuntimeException e) {
          logFine("ML: Tried connection after failed auth", e);

          // A retryable probe failure resets the cache and runs authentication once more; if that
          // attempt returns false, control falls through to the final return false.
          if (retry && checkRetry(e)) {
            clearDatabaseFunctionCache(log);

            if (authenticate(username, password, false, log))
              return true;
          } else {
            accessLog(e, log);
            
            if (LOG.isLoggable(Level.FINE))
              LOG.fine("Error during authentication " + e.getMessage());
            
            throw createUnavailableException(e);
          }
        } catch (SQLException e) {
          // A failure while closing the probe connection also clears the cache but still ends with
          // false.
          clearDatabaseFunctionCache(log);
          logFine("ML: Closing connection exception", e);
        }
      } catch (RuntimeException e) {
        accessLog(e, log);
        logFine("ML: RuntimeException after calling authenticator", e);
        
        // Failures raised by the authenticator itself follow the same single-retry rule; if the
        // retry returns false, the unavailable exception is thrown.
        if (retry && checkRetry(e)) {
          clearDatabaseFunctionCache(log);
          if (authenticate(username, password, false, log))
            return true;
        }

        throw createUnavailableException(e);
      }
      
      return false;
    }

    public void release() {
      clearDatabaseFunctionCache(null);
    }

    private void logFine(String title, Exception e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(title + "\n" + MongoServer.renderException(e));
      }
    }

    /**
     * Returns false as soon as anything in the cause chain is not retryable: a schema-unavailable
     * error, a UCP exception with vendor code 64, or one of the ORA_ codes above. For example, a
     * RuntimeException wrapping an SQLException with code 28000 gives false, so the caller throws
     * without resetting the cache.
     */
    private boolean checkRetry(RuntimeException e) {
      Throwable current = e;
      Set<Throwable> seen = new HashSet<>(6);

      while (!seen.contains(current)) {
        seen.add(current);

        if (isSchemaNotAvailable(current))
          return false;

        if (current instanceof UniversalConnectionPoolException) {
          UniversalConnectionPoolException ucp = 
              (UniversalConnectionPoolException)current;

          int code = ucp.getErrorCode();

          if (code == UCPErrorHandler.getVendorCode(64)) {
            return false;
          }
        } else if (current instanceof SQLException) {
          SQLException se = (SQLException)current;

          switch (se.getErrorCode()) {
          case ORA_MAXIMUM_SESSIONS:
          case ORA_CONCURRENT_LIMIT:
          case ORA_CONNECTION_CLOSED:
          case ORA_CONNECTION_TIMEOUT:
          case ORA_RATE_LIMIT_EXCEEDED:
          case ORA_ACCOUNT_LOCKED:
          case ORA_PASSWORD_EXPIRED:
          case ORA_SPACE_USAGE_LIMIT:
            return false;
          }
        }

        current = current.getCause();

        if (current == null)
          break;
      }

      return true;
    }

    /**
     * Checks only the exception itself and its immediate cause, matching an
     * IllegalArgumentException that wraps an SQLTransientException with SQLState "08003".
     */
    private boolean isSchemaNotAvailable(Throwable e) {
      if (e instanceof IllegalArgumentException && 
        e.getCause() instanceof SQLTransientException) {
        SQLTransientException ste = (SQLTransientException) e.getCause();
        String sqlState = ste.getSQLState();

        return "08003".equals(sqlState);
      }

      return false;
    }
    
    public List<String> getUsers(MongoAccessLog.RequestLog log) throws MongoSodaException {      
      return getUsersInternal(true, log);
    }

    private List<String> getUsersInternal(boolean retry, MongoAccessLog.RequestLog log) 
      throws MongoSodaException {      
      try {
        Iterable<String> enumerator = enumerator();
        
        // A missing enumerator gives null, not an empty list; callers must handle both.
        if (enumerator == null)
          return null;
        
        List<String> result = new ArrayList<>();
        
        // Every call iterates the enumerator again into a new list.
        for (String schema : enumerator)
          result.add(schema);
        
        return result;
      } catch (RuntimeException e) {
        accessLog(e, log);
        logFine("ML: RuntimeException listing databases", e);
        
        if (retry && checkRetry(e)) {
          clearDatabaseFunctionCache(log);
          return getUsersInternal(false, log);
        }

        throw createUnavailableException(e);
      }
    }

    /**
     * Synchronized so the window and counter change together. With the defaults (60000 ms, 5), an
     * error at t=0 writes and opens a window, the next five errors write, and further errors are
     * dropped until an error after t=60000 opens a new window.
     */
    private synchronized void accessLog(RuntimeException e, MongoAccessLog.RequestLog log) {
      long now = System.currentTimeMillis();

      if (logts == -1 || logts + LOG_INTERVAL < now) {
        logct = 0;
        logts = now;
        writeAccessLog(e, log);
      } else if (logct < LOG_COUNT) {
        logct += 1;
        writeAccessLog(e, log);
      }
    }

    private void writeAccessLog(RuntimeException e, MongoAccessLog.RequestLog log) {
      if (log != null)
        log.write("fullstack", MongoServer.renderException(e));
    }

    /**
     * These limits come from getConnectionSettings, so a read after expiry triggers a reload.
     */
    @Override
    public long getMaxTCPConnections() {
      return getConnectionSettings().getMaxConnections();
    }

    @Override
    public long getMaxTCPConnectionRate() {
      return getConnectionSettings().getConnectionRate();
    }

    public long getRequestRate() {
      return getConnectionSettings().getRequestRate();
    }

    private Function<String, Connection> supplier() {
      DatabaseFunctions functions = getDatabaseFunctions();
      
      return functions == null? null : functions.getSupplier();
    }
    
    private Iterable<String> enumerator() {
      DatabaseFunctions functions = getDatabaseFunctions();
      
      return functions == null? null : functions.getEnumerator();
    }
    
    private BiFunction<String, char[], Boolean> authenticator() {
      DatabaseFunctions functions = getDatabaseFunctions();
      
      return functions == null? null : functions.getAuthenticator();
    }
    
    /**
     * Double-checked locking: the volatile read avoids the lock once the field is set. A null
     * result is not cached, so a host with missing functions is looked up again on each call.
     */
    private DatabaseFunctions getDatabaseFunctions() {
      DatabaseFunctions functions = databaseFunctions;
      
      if (functions == null) {
        synchronized(this) {
          functions = databaseFunctions;
          
          if (functions == null) {
            databaseFunctions = functions = 
              MongoExternalTenantManager.this.getDatabaseFunctions(host);
          }
        }
      }

      return functions;
    }
    
    /**
     * Only nulls the cache; the next use reloads it. A "release" entry is written when a request
     * log is given; release() passes null, so nothing is written there.
     */
    private void clearDatabaseFunctionCache(MongoAccessLog.RequestLog log) {
      LOG.fine("Releasing database function cache");

      if (log != null)
        log.write("release", true);
      
      databaseFunctions = null;
    }
    
    private ConnectionSettings getConnectionSettings() {
      ConnectionSettings settings = this.settings;
      
      // Expired once the current time passes expires; null settings are also refreshed.
      if (settings == null || 
        System.currentTimeMillis() > settings.getExpires()) {
        settings = refreshSettings();
      }
      
      return settings;
    }
    
    /**
     * Replaces the cached limits with fresh ones; a null result from the provider becomes
     * DEFAULT_SETTINGS, which never expires again.
     */
    private ConnectionSettings refreshSettings() {
      ConnectionSettings settings = 
        MongoExternalTenantManager.this.getConnectionSettings(host);
      
      if (settings == null) {
        LOG.fine("No settings returned by external provider. No rate or " +
                 "connection limits will be active.");
        settings = DEFAULT_SETTINGS;
      }
      
      this.settings = settings;
      
      return settings;
    }

    /**
     * Removes the schema label from the pooled connection; conn must be a LabelableConnection, and
     * a SQLException is rethrown wrapped.
     */
    public void setDirty(Connection conn) throws MongoSodaException {
      try {
        ((LabelableConnection)conn).removeConnectionLabel(SCHEMA_LABEL);
      } catch (SQLException e) {
        throw new MongoSodaException(e);
      }      
    }
  }

  /**
   * Map from the EXTERNAL_SERVICES_ keys to the provider functions.
   */
  private Map<?, ?> externalServices;

  public MongoExternalTenantManager(Map<?, ?> externalServices) {
    this.externalServices = externalServices;
  }

  @Override
  public MongoConnectionManager getConnectionManager(String host) {
    // Settings may be null here; the manager's getConnectionSettings then loads them on first use.
    ConnectionSettings settings = getConnectionSettings(host);
    DatabaseFunctions functions = getDatabaseFunctions(host);

    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Getting ConnectionManager for " + host + " (" + 
               String.valueOf(functions == null) + "," + 
               String.valueOf(settings == null) + ")");
    }
    
    // A host with any of the three functions missing gets no manager.
    return functions == null? null : 
      new ExternalConnectionManager(functions, settings, host);
  }

  /**
   * Each provider function maps the host to that host's function; the bundle is built only when
   * all three results are non-null.
   */
  DatabaseFunctions getDatabaseFunctions(String host)
  {
    Function<String, Function<String, Connection>> suppliers = getSuppliers();
    Function<String, Iterable<String>> enumerators = getEnumerators();
    Function<String, BiFunction<String, char[], Boolean>> authenticators = 
      getAuthenticators();
    
    Function<String, Connection> supplier = suppliers.apply(host);
    Iterable<String> enumerator = enumerators.apply(host);
    BiFunction<String, char[], Boolean> authenticator = 
      authenticators.apply(host);
    
    return (supplier != null && enumerator != null && authenticator != null)?
      new DatabaseFunctions(enumerator, supplier, authenticator) : null;
  }
    
  /**
   * Each limit that is missing or negative becomes Long.MAX_VALUE. REFRESH is a delay in
   * milliseconds turned into an absolute expiry; for example, REFRESH 30000 read at time 1000000
   * gives expires 1030000. Returns null when no settings provider or no host entry exists.
   */
  ConnectionSettings getConnectionSettings(String host) {
    Function<String, Function<String, Object>> settingsProvider = getSettings();
    Function<String, Object> settings = settingsProvider == null? 
      null : settingsProvider.apply(host);
    
    if (settings == null)
      return null;
    
    Long requestRate = (Long) settings.apply(Settings.REQUEST_RATE.toString());
    requestRate = requestRate != null && requestRate >= 0? 
      requestRate :
	  Long.MAX_VALUE;
    
    Long connectionRate = 
	  (Long) settings.apply(Settings.CONNECTION_RATE.toString());
    connectionRate = connectionRate != null && connectionRate >= 0? 
      connectionRate : 
	  Long.MAX_VALUE;
    
    Long maxConnections = 
	  (Long) settings.apply(Settings.MAX_CONNECTIONS.toString());
    maxConnections = maxConnections != null && maxConnections >= 0? 
      maxConnections :
	  Long.MAX_VALUE;
    
    Long expires = (Long) settings.apply(Settings.REFRESH.toString());
    expires = expires != null && expires >= 0? 
      System.currentTimeMillis() + expires :
	  Long.MAX_VALUE;

    return new ConnectionSettings(expires, requestRate, connectionRate, 
      maxConnections);
  }

  /**
   * Each getter returns whatever object is stored under its key, cast without a check, or null if
   * the key is absent.
   */
  public Function<String, BiFunction<String, char[], Boolean>> getAuthenticators() 
  {
    return (Function<String, BiFunction<String, char[], Boolean>>)
        externalServices.get(EXTERNAL_SERVICES_AUTHENTICATOR);
  }
  
  public Function<String, Iterable<String>> getEnumerators() 
  {
    return (Function<String, Iterable<String>>)
        externalServices.get(EXTERNAL_SERVICES_ENUMERATOR);
  }

  public Function<String, Function<String, Connection>> getSuppliers() 
  {
    return (Function<String, Function<String, Connection>>)
        externalServices.get(EXTERNAL_SERVICES_SUPPLIER);
  }
  
  public Function<String, Function<String, Object>> getSettings() {
    return (Function<String, Function<String, Object>>) 
      externalServices.get(EXTERNAL_SERVICES_SETTINGS);
  }
}
