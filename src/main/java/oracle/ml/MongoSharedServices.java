package oracle.ml;

/**
 * What the connections of one tenant (host) share: its connection manager,
 * connection counts, server state, the configuration and the access log.
 */
public class MongoSharedServices {
  private final MongoConfiguration configuration;
  private final MongoConnectionManager connectionManager;
  private final MongoAccessLog accessLog;
  /**
   * Made here, one per tenant, so every connection given these services shares the same monitor
   * and server state.
   */
  private final RateMonitor rateMonitor = new RateMonitor();
  private final MongoServer server = new MongoServer();

  public MongoSharedServices(MongoConfiguration configuration, MongoConnectionManager connectionManager,
      MongoAccessLog accessLog) {
    this.configuration = configuration;
    this.connectionManager = connectionManager;
    this.accessLog = accessLog;
  }

  public MongoConfiguration getConfiguration() {
    return configuration;
  }

  public MongoConnectionManager getConnectionManager() {
    return connectionManager;
  }

  public MongoAccessLog getAccessLog() {
    return accessLog;
  }

  public RateMonitor getRateMonitor() {
    return rateMonitor;
  }

  public MongoServer getMongoServer() {
    return server;
  }
}
