// Stands in for the part of ORDS standalone that starts the Oracle Database API for MongoDB: it adds to the Jetty
// server a connector on mongo.port served by MongoConnectionFactory (plain text, or TLS with mongo.tls), with the
// tenants named in the settings over the stand-in database, the listener's monitors and its access log. Settings:
//   mongo.port                     port of the listener (0: any free port)
//   mongo.host                     tenant (host name) of the plain-text connections; over TLS, a connection's tenant
//                                  is its SNI host name
//   mongo.tls.keystore             with mongo.tls=true: key store (PKCS12) of the listener's certificate
//   mongo.tls.keystore.password    its password
//   mongo.tenants                  tenants, comma separated
//   mongo.tenant.HOST.users        database users of a tenant, comma separated: its Mongo databases
//   mongo.external                 tenants served by MongoExternalTenantManager, the others by MongoLocalTenantManager
//   mongo.external.settings        JSON limits of the external tenants: {"HOST": {"MAX_CONNECTIONS": n,
//                                  "CONNECTION_RATE": n, "REQUEST_RATE": n, "REFRESH": ms}}
//   mongo.accesslog                access log file
//   mongo.stop.timeout             milliseconds a stop waits for requests to end (default 5000)
// and those read by oracle.ml.MongoConfiguration (mongo.op.timeout, ...).
package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.ml.MongoConnectionManager;
import oracle.ml.jetty.MongoAsyncAccessLog;
import oracle.ml.jetty.MongoConnectionFactory;
import oracle.ml.jetty.MongoExternalTenantManager;
import oracle.ml.jetty.MongoLocalTenantManager;
import oracle.ml.jetty.MongoTenantManager;
import oracle.ucp.jdbc.PoolDataSourceImpl;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class MongoListener {
  private MongoListener() {
  }

  public static void start(Server server, Properties settings, DataSource db) throws Exception {
    DataSource pool = new PoolDataSourceImpl(db);
    List<String> externalHosts = list(settings.getProperty("mongo.external"));
    Map<String, Map<String, DataSource>> local = new HashMap<>();
    Map<String, List<String>> external = new HashMap<>();
    for (String host : list(settings.getProperty("mongo.tenants"))) {
      List<String> users = list(settings.getProperty("mongo.tenant." + host + ".users"));
      if (externalHosts.contains(host)) {
        external.put(host, users);
      } else {
        Map<String, DataSource> databases = new LinkedHashMap<>();
        users.forEach(user -> databases.put(user, pool));
        local.put(host, databases);
      }
    }
    MongoTenantManager tenants = new MongoLocalTenantManager(local);
    if (!external.isEmpty()) {
      MongoTenantManager locals = tenants;
      MongoTenantManager externals = new MongoExternalTenantManager(Map.of(
          "supplier", (Function<String, Function<String, Connection>>) host -> !external.containsKey(host) ? null
              : user -> {
                try {
                  return pool.getConnection();
                } catch (SQLException e) {
                  throw new IllegalStateException(e);
                }
              },
          "enumerator", (Function<String, Iterable<String>>) external::get,
          "authenticator", (Function<String, BiFunction<String, char[], Boolean>>) host -> !external.containsKey(host)
              ? null : (user, password) -> external.get(host).contains(user) && canConnect(pool, user, password),
          "settings", new MongoExternalTenantManager.JsonSettings(settings.getProperty("mongo.external.settings", "{}"))));
      tenants = host -> {
        MongoConnectionManager manager = locals.getConnectionManager(host);
        return manager != null ? manager : externals.getConnectionManager(host);
      };
    }

    ServerConnector connector = new ServerConnector(server, new ConnectionFactory[0]);
    MongoConnectionFactory factory = new MongoConnectionFactory(settings, tenants, connector);
    if (factory.getConfiguration().useSsl()) {
      SslContextFactory.Server tls = new SslContextFactory.Server();
      tls.setKeyStorePath(settings.getProperty("mongo.tls.keystore"));
      tls.setKeyStorePassword(settings.getProperty("mongo.tls.keystore.password"));
      connector.addConnectionFactory(new SslConnectionFactory(tls, MongoConnectionFactory.PROTOCOL_NAME));
    }
    connector.addConnectionFactory(factory);
    connector.setPort(Integer.parseInt(settings.getProperty("mongo.port")));
    factory.setHostname(settings.getProperty("mongo.host"));
    String accessLog = settings.getProperty("mongo.accesslog");
    if (accessLog != null) {
      MongoAsyncAccessLog.addFileHandler(new File(accessLog).getAbsolutePath(), 0, 1);
    }
    factory.initializeMonitorThreads();
    server.addConnector(connector);
    // the graceful stop waits for the requests and the access log; requests check it when they end, the log is
    // written every few seconds by a monitor: while the server stops, check again until the monitors are stopped
    server.addEventListener(new LifeCycle.Listener() {
      @Override
      public void lifeCycleStopping(LifeCycle event) {
        Thread check = new Thread(() -> {
          ScheduledFuture<?> watchdog = factory.getMonitors().getWatchdog().getFuture();
          while (server.isStopping() && !watchdog.isDone()) {
            factory.getShutdown().check();
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              return;
            }
          }
        }, "mongo-shutdown");
        check.setDaemon(true);
        check.start();
      }

      @Override
      public void lifeCycleStopped(LifeCycle event) {
        // what came after the monitors stopped: the requests answered while stopping and the connections' closes
        if (factory.getShutdown().isShutdown()) {
          factory.getAccessLog().writeLog();
        }
      }
    });
    server.setStopTimeout(Long.parseLong(settings.getProperty("mongo.stop.timeout", "5000")));
  }

  private static List<String> list(String value) {
    return value == null || value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
  }

  private static boolean canConnect(DataSource pool, String user, char[] password) {
    try (Connection con = pool.getConnection(user, new String(password))) {
      return true;
    } catch (SQLException e) {
      return false;
    }
  }
}
