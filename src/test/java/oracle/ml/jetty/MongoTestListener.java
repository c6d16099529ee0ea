package oracle.ml.jetty;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.h2.jdbcx.JdbcDataSource;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import standin.MongoListener;

/**
 * The Mongo listener as the start runs it: a Jetty server with the listener on a free port, over an H2 database
 * in Oracle mode whose users SCOTT/tiger and HR/hr are the tenant's databases.
 */
final class MongoTestListener implements AutoCloseable {
  private static final AtomicInteger DATABASES = new AtomicInteger();

  final Server server = new Server();
  private final Connection admin;
  final MongoConnectionFactory factory;
  final int port;

  MongoTestListener(Properties settings) throws Exception {
    JdbcDataSource db = new JdbcDataSource();
    db.setURL("jdbc:h2:mem:mongo" + DATABASES.incrementAndGet() + ";MODE=Oracle");
    db.setUser("SA");
    admin = db.getConnection(); // keeps the database while the listener runs
    try (Statement st = admin.createStatement()) {
      st.execute("CREATE USER SCOTT PASSWORD 'tiger'");
      st.execute("CREATE USER HR PASSWORD 'hr'");
    }
    settings.setProperty("mongo.port", "0");
    MongoListener.start(server, settings, db);
    server.start();
    ServerConnector connector = (ServerConnector) Arrays.stream(server.getConnectors())
        .filter(c -> c.getConnectionFactory(MongoConnectionFactory.class) != null).findFirst().orElseThrow();
    factory = connector.getConnectionFactory(MongoConnectionFactory.class);
    port = connector.getLocalPort();
  }

  static Properties settings(String host, String users) {
    Properties settings = new Properties();
    settings.setProperty("mongo.host", host);
    settings.setProperty("mongo.tenants", host);
    settings.setProperty("mongo.tenant." + host + ".users", users);
    return settings;
  }

  MongoClient client(String user, String password) {
    return MongoClients.create("mongodb://" + user + ":" + password + "@localhost:" + port
        + "/?authMechanism=PLAIN&authSource=$external&serverSelectionTimeoutMS=3000&connectTimeoutMS=5000");
  }

  @Override
  public void close() throws Exception {
    server.stop();
    admin.close();
  }
}
