package oracle.ml.jetty;

import oracle.ml.MongoConnectionManager;

/**
 * Resolves a per-host connection manager; MongoTenants calls it when a host is first seen.
 */
public interface MongoTenantManager {
  /**
   * Returns a connection manager for the specified host. Null is returned if
   * the host is not configured.
   */
  public MongoConnectionManager getConnectionManager(String host);
}
