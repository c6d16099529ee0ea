/*
 * Cancels operations that have run longer than the configured operation timeout and checks once
 * per timeout interval. Each run collects the open Mongo connections from the Jetty connector,
 * unwrapping TLS. It reads each connection's execution start time and asks the context to cancel
 * overdue operations, after letting a configured number per host pass.
 */
package oracle.ml.jetty.monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoServer;
import oracle.ml.jetty.MongoConnection;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Connector;

public class RequestMonitor extends AbstractMonitor {

  private static final Logger LOG = Logger.getLogger(RequestMonitor.class.getName());

  /**
   * The MongoConfiguration that configures the optimeout
   */
  private MongoConfiguration configuration;

  /**
   * The connector that gives access to all current connections
   */
  private Connector connector;

  public RequestMonitor(MongoConfiguration configuration, Connector connector) {
    // Because the check runs once per timeout, an operation can run nearly twice the timeout
    // before it is caught. With 30000 ms, an operation that starts just after a pass is 29999 ms
    // old at the next pass, which is not over the limit, so it is cancelled at the pass after
    // that.
    super(configuration.getOpTimeout(), TimeUnit.MILLISECONDS);
    this.configuration = configuration;
    this.connector = connector;
  }

  @Override
  AbstractMonitor copy() {
    return new RequestMonitor(this.configuration, this.connector);
  }

  @Override
  public void monitor() {
    try {
      requestCheck();
    } catch (Exception e) {
      LOG.severe(MongoServer.renderException(e));
    }
  }

  void requestCheck() {
    long timeout = configuration.getOpTimeout();
    long exclusion = configuration.getOpTimeoutExclusion();
    long currTime = System.currentTimeMillis();
    // Counts overdue operations per host for this pass only; the map is rebuilt on every run.
    Map<String, Long> exclusionCounts = new HashMap<>();
    for (MongoConnection con : getCurrentConnections()) {
      MongoContext ctx = con.getMongoContext();
      if (ctx == null) {
        continue;
      }
      long startTime = ctx.getExecStartTime();
      if (startTime <= 0) {
        continue;
      }
      long deltaTime = currTime - startTime;
      if (deltaTime > timeout) {
        MongoConnectionManager mgr = ctx.getConnectionManager();
        if (mgr == null) {
          continue;
        }
        String host = mgr.getHost();
        long count = exclusionCounts.getOrDefault(host, 0L);
        count++;
        exclusionCounts.put(host, count);
        // The first "exclusion" overdue operations seen per host, in connection order, are left
        // alone. With exclusion 2 and three overdue operations on one host, counts 1 and 2 are
        // skipped and the third is cancelled; with 0, every overdue operation is cancelled.
        if (count <= exclusion) {
          continue; // ignore
        }
        String clientAddress = ctx.getClientAddress();
        // Integer division truncates, so 65400 ms is reported as 65 seconds.
        LOG.fine(
            "Request on connection " + clientAddress + " has been running for "
                + Long.toString(deltaTime / 1000) + " seconds");
        if (!ctx.cancelSodaOperation()) {
          /* TODO - if the operation cannot be canceled, it may not be appropriate to try */
        }
      }
    }
  }

  public Collection<MongoConnection> getCurrentConnections() {
    ArrayList<MongoConnection> result = new ArrayList<>();
    Collection<EndPoint> endPoints = connector.getConnectedEndPoints();
    for (EndPoint ep : endPoints) {
      Connection con = ep.getConnection();
      // unwrap TLS connections to reach the decrypted connection
      if (con instanceof SslConnection) {
        SslConnection sslCon = (SslConnection) con;
        SslConnection.SslEndPoint decryptedEndPoint = sslCon.getSslEndPoint();
        con = decryptedEndPoint.getConnection();
      }
      // Only open endpoints whose decrypted connection is a MongoConnection are returned, and each
      // call returns a new list.
      if (ep.isOpen() && con instanceof MongoConnection) {
        result.add((MongoConnection) con);
      }
    }
    return result;
  }

}
