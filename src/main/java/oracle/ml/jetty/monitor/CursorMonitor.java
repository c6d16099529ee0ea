/*
 * Runs once every cursor-timeout milliseconds. On each run it asks each tenant's MongoServer to
 * check its cursors and passes that timeout as the period.
 */
package oracle.ml.jetty.monitor;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.jetty.MongoTenants;

public class CursorMonitor extends AbstractMonitor {

  static final Logger LOG = Logger.getLogger(CursorMonitor.class.getName());

  MongoConfiguration configuration;
  MongoTenants tenants;

  public CursorMonitor(MongoConfiguration configuration, MongoTenants tenants) {
    super(configuration.getCursorTimeout(), TimeUnit.MILLISECONDS);
    this.configuration = configuration;
    this.tenants = tenants;
  }

  @Override
  AbstractMonitor copy() {
    return new CursorMonitor(configuration, tenants);
  }

  @Override
  public void monitor() {

    // TODO - do cursor timeout check for each service independently
    try {
      for (MongoSharedServices services : tenants.getMap().values()) {
        MongoServer mserver = services.getMongoServer();
        mserver.cursorCheck(services, getPeriod());
      }
    } catch (Exception e) {
      LOG.severe(MongoServer.renderException(e));
    }
  }
}
