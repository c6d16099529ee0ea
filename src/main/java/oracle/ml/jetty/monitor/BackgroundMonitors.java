/*
 * Builds the cursor, request, transaction and access-log monitors from the connection factory,
 * starts each one, and then starts one watchdog over the same list; stop() shuts them all down.
 */
package oracle.ml.jetty.monitor;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import oracle.ml.MongoConfiguration;
import oracle.ml.jetty.MongoConnectionFactory;
import oracle.ml.jetty.MongoTenants;

import org.eclipse.jetty.server.Connector;

public class BackgroundMonitors {

  MongoConnectionFactory factory;
  List<AbstractMonitor> monitors;

  WatchdogMonitor watchdog;

  public BackgroundMonitors(MongoConnectionFactory factory) {
    this.factory = factory;
    // A Vector, because the watchdog thread replaces entries in this list while other threads may
    // read it through getMonitors().
    monitors = new Vector<>();
  }

  public List<AbstractMonitor> getMonitors() {
    return monitors;
  }

  public WatchdogMonitor getWatchdog() {
    return watchdog;
  }

  public void start() {
    MongoConfiguration config = factory.getConfiguration();
    MongoTenants tenants = factory.getTenants();
    Connector connector = factory.getServerConnector();
    monitors.add(new CursorMonitor(config, tenants));
    monitors.add(new RequestMonitor(config, connector));
    monitors.add(new TransactionMonitor(config, connector, tenants));
    monitors.add(new AccessLogMonitor(config, factory.getAccessLog()));

    for (AbstractMonitor monitor : monitors) {
      monitor.start();
    }

    watchdog = new WatchdogMonitor(monitors);
    watchdog.start();
  }

  public void stop() {
    // The watchdog stops first, so that it stops swapping in new monitors. Replacements it made
    // earlier sit in this same list, so the loop below terminates them too.
    watchdog.terminate(Level.INFO);

    for (AbstractMonitor monitor : monitors) {
      monitor.terminate(Level.INFO);
    }
  }
}
