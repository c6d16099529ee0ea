/*
 * Caches one MongoSharedServices per host in a concurrent map, creating it on first request from
 * the tenant manager's connection manager together with the factory's configuration and access
 * log. A null host is stored under the empty string.
 */
package oracle.ml.jetty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoSharedServices;

/**
 * Maintains a map of tenants
 *
 */

public class MongoTenants {
  protected static final Logger LOG = Logger.getLogger(MongoTenants.class.getName());
  
  private MongoTenantManager manager;
  private Map<String, MongoSharedServices> tenants = new ConcurrentHashMap<>();
  private MongoConnectionFactory factory;

  public MongoTenants(MongoConnectionFactory factory, 
                      MongoTenantManager manager) 
  {
    this.manager = manager;
    this.factory = factory;
  }

  public Map<String, MongoSharedServices> getMap() {
    return tenants;
  }

  public MongoSharedServices getMongoTenant(String host) {
    if (host == null)
      host = "";

    // computeIfAbsent stores nothing when initializeTenant returns null, so an unprovisioned host
    // gets null and is looked up again on its next request.
    return tenants.computeIfAbsent(host, k -> initializeTenant(k));
  }
  
  private MongoSharedServices initializeTenant(String host) {
    // will return null if not provisioned
    MongoConnectionManager connectionManager = manager.getConnectionManager(host);

    if (connectionManager == null)
      return null;

    // Each tenant shares the factory's configuration and access log but has its own connection
    // manager.
    MongoSharedServices sharedServices = 
      new MongoSharedServices(factory.getConfiguration(), 
                              connectionManager,
                              factory.getAccessLog());
    
   return sharedServices;
 }

 public MongoTenantManager getTenantManager() {
   return manager;
 }
}
