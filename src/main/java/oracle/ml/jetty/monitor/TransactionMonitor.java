/*
 * Runs once every transaction-timeout milliseconds. On each run it asks each tenant's MongoServer
 * to check its transactions and hands it the Jetty connector's executor and that timeout as the
 * period.
 */
package oracle.ml.jetty.monitor;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.jetty.MongoTenants;

import org.eclipse.jetty.server.Connector;

public class TransactionMonitor extends AbstractMonitor {

  static final Logger LOG = Logger.getLogger(CursorMonitor.class.getName());

  Connector connector;
  MongoConfiguration configuration;
  MongoTenants tenants;

  public TransactionMonitor(MongoConfiguration configuration, Connector connector, MongoTenants tenants) {
    super(configuration.getTxnTimeout(), TimeUnit.MILLISECONDS);
    this.connector = connector;
    this.configuration = configuration;
    this.tenants = tenants;
  }

  @Override
  AbstractMonitor copy() {
    return new TransactionMonitor(configuration, connector, tenants);
  }

  @Override
  public void monitor() {
    // Fetched once per run and shared by every tenant's check in that run.
    Executor executor = connector.getExecutor();

    // TODO - do transaction timeout check for each service independently
    try {
      for(MongoSharedServices services : tenants.getMap().values()) {
        MongoServer mserver = services.getMongoServer();
        mserver.checkTransactions(services,executor,getPeriod());
      }
    } catch (Exception e) {
      LOG.severe(MongoServer.renderException(e));
    }
  }
}
