/*
 * Starts the listener for tests through Served.start, with the settings turned into key=value
 * arguments, then finds the Jetty connector that carries a MongoConnectionFactory and keeps its
 * server, factory and bound port. client and tlsClient build driver clients aimed at that port,
 * with PLAIN authentication against $external and short timeouts, so a refused connection fails
 * within seconds. close closes the Served instance, so callers open the listener in
 * try-with-resources.
 */
package oracle.ml.jetty;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import standin.Served;

/**
 * The Mongo listener as 'serve' runs it, on a free port, over the stand-in database whose users SCOTT/tiger and
 * HR/hr (mongo-seed.sql) are the tenant's databases.
 */
final class MongoTestListener implements AutoCloseable {
  private final Served served;
  final Server server;
  final MongoConnectionFactory factory;
  final int port;

  MongoTestListener(Properties settings) throws Exception {
    // Port 0 lets the system choose a free port, and the real one is read back from the connector;
    // this also overwrites any port in the caller's Properties object.
    settings.setProperty("mongo.port", "0");
    served = Served.start("mongo-seed.sql", settings.stringPropertyNames().stream()
        .map(key -> key + "=" + settings.getProperty(key)).toArray(String[]::new));
    server = served.server;
    // orElseThrow makes construction fail when no connector carries the Mongo factory.
    ServerConnector connector = (ServerConnector) Arrays.stream(server.getConnectors())
        .filter(c -> c.getConnectionFactory(MongoConnectionFactory.class) != null).findFirst().orElseThrow();
    factory = connector.getConnectionFactory(MongoConnectionFactory.class);
    port = connector.getLocalPort();
  }

  /**
   * Builds settings for one tenant named by its host, e.g. settings("localhost", "SCOTT,HR") sets
   * mongo.host and mongo.tenants to localhost and mongo.tenant.localhost.users to SCOTT,HR.
   */
  static Properties settings(String host, String users) {
    Properties settings = new Properties();
    settings.setProperty("mongo.host", host);
    settings.setProperty("mongo.tenants", host);
    settings.setProperty("mongo.tenant." + host + ".users", users);
    return settings;
  }

  /**
   * This client always dials localhost without TLS, whatever host the settings name.
   */
  MongoClient client(String user, String password) {
    return MongoClients.create(url("localhost", user, password));
  }

  /** A client over TLS to the tenant of host name host, trusting the certificate of the key store. */
  MongoClient tlsClient(String host, String user, String password, KeyStore trusted) throws Exception {
    // Only trust managers are set: the key managers are null because the client presents no
    // certificate, and the host goes into the URL, which gives the name the TLS handshake uses.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);
    return MongoClients.create(MongoClientSettings.builder().applyConnectionString(new ConnectionString(
        url(host, user, password))).applyToSslSettings(tls -> tls.enabled(true).context(context)).build());
  }

  /**
   * User and password go into the URL unescaped, so they must not contain ':', '@' or '/';
   * serverSelectionTimeoutMS=3000 bounds how long a failing call waits before throwing.
   */
  private String url(String host, String user, String password) {
    return "mongodb://" + user + ":" + password + "@" + host + ":" + port
        + "/?authMechanism=PLAIN&authSource=$external&serverSelectionTimeoutMS=3000&connectTimeoutMS=5000";
  }

  @Override
  public void close() throws Exception {
    served.close();
  }
}
