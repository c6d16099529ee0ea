/*
 * Runs the Mongo listener end to end with the MongoDB Java driver: each test builds settings
 * through MongoTestListener.settings, starts a listener on a free port, connects
 * PLAIN-authenticated clients and checks replies, errors and the access log. Tenant limits, TLS
 * host routing and the access log come from extra mongo.* properties, which must be set before the
 * listener is constructed because the constructor turns them into start arguments once. Log checks
 * go through awaitLog, which polls the file because an entry may appear after the client call has
 * returned.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.ml.jetty.monitor.AbstractMonitor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;

import standin.TestTls;

class MongoListenerTest {

  @Test
  void connectAuthenticatePingAndListDatabases() throws Exception {
    // The expected order SCOTT, HR is the order of the users list passed to settings, not an
    // alphabetical one.
    try (MongoTestListener listener = new MongoTestListener(MongoTestListener.settings("localhost", "SCOTT,HR"))) {
      try (MongoClient client = listener.client("SCOTT", "tiger")) {
        assertEquals(1.0, client.getDatabase("SCOTT").runCommand(new Document("ping", 1)).get("ok", Number.class).doubleValue());
        assertEquals(List.of("SCOTT", "HR"), client.listDatabaseNames().into(new ArrayList<>()));
      }
      // The driver opens connections lazily, so the wrong password only fails at the first command
      // and not when the client is created.
      try (MongoClient client = listener.client("SCOTT", "wrong")) {
        assertThrows(MongoSecurityException.class, () -> client.getDatabase("SCOTT").runCommand(new Document("ping", 1)));
      }
    }
  }

  @Test
  void commandWithADocumentSequenceGetsAnErrorReply() throws Exception {
    try (MongoTestListener listener = new MongoTestListener(MongoTestListener.settings("localhost", "SCOTT"));
        MongoClient client = listener.client("SCOTT", "tiger")) {
      // insert sends its documents in an OP_MSG document sequence; the engine has no insert command
      MongoCommandException e = assertThrows(MongoCommandException.class,
          () -> client.getDatabase("SCOTT").getCollection("c").insertMany(List.of(new Document("a", 1), new Document("a", 2))));
      // After the error reply, the ping on the same client shows that the listener keeps serving
      // commands.
      assertEquals(59, e.getErrorCode());
      assertEquals(1.0, client.getDatabase("SCOTT").runCommand(new Document("ping", 1)).get("ok", Number.class).doubleValue());
    }
  }

  @ParameterizedTest
  @CsvSource({ "MAX_CONNECTIONS, TOTAL_EXCEEDED", "CONNECTION_RATE, RATE_EXCEEDED" })
  void connectionPastTheTenantLimitIsClosedWithTheReasonLogged(String limit, String reason, @TempDir Path dir)
      throws Exception {
    // tenant1 is both the listener host and the tenant name; the JSON sets the parameter's limit
    // to 1, e.g. {"tenant1": {"MAX_CONNECTIONS": 1}}.
    Properties settings = MongoTestListener.settings("tenant1", "SCOTT");
    settings.setProperty("mongo.external", "tenant1");
    settings.setProperty("mongo.external.settings", "{\"tenant1\": {\"" + limit + "\": 1}}");
    settings.setProperty("mongo.accesslog", dir.resolve("access.log").toString());
    try (MongoTestListener listener = new MongoTestListener(settings);
        MongoClient client = listener.client("SCOTT", "tiger")) {
      // the client's monitoring connection is the one allowed; the connection for the command is refused
      assertThrows(MongoException.class, () -> client.getDatabase("SCOTT").runCommand(new Document("ping", 1)));
      // Each limit has its own logged reason: MAX_CONNECTIONS gives TOTAL_EXCEEDED and
      // CONNECTION_RATE gives RATE_EXCEEDED.
      assertTrue(awaitLog(dir.resolve("access.log"), "\"reason\":\"" + reason + "\""));
    }
  }

  @Test
  void accessLogMonitorsAndGracefulStop(@TempDir Path dir) throws Exception {
    Properties settings = MongoTestListener.settings("localhost", "SCOTT");
    settings.setProperty("mongo.accesslog", dir.resolve("access.log").toString());
    try (MongoTestListener listener = new MongoTestListener(settings);
        MongoClient client = listener.client("SCOTT", "tiger")) {
      client.getDatabase("SCOTT").runCommand(new Document("ping", 1));
      client.listDatabaseNames().first();
      for (String cmd : List.of("saslStart", "ping", "listDatabases")) {
        assertTrue(awaitLog(dir.resolve("access.log"), "\"cmd\":\"" + cmd + "\""), cmd);
      }
      // The factory's monitors are copied into a new list so that the watchdog can be added
      // without changing the factory's own collection; the five entries must each have counted at
      // least one event from the commands above.
      List<AbstractMonitor> monitors = new ArrayList<>(listener.factory.getMonitors().getMonitors());
      monitors.add(listener.factory.getMonitors().getWatchdog());
      assertEquals(5, monitors.size());
      monitors.forEach(monitor -> assertTrue(monitor.getCount() > 0, monitor.getName()));

      // Stopping the Jetty server must flag the shutdown and cancel each monitor's scheduled
      // future, after which a new command on the same client fails.
      listener.server.stop();
      assertTrue(listener.factory.getShutdown().isShutdown());
      monitors.forEach(monitor -> assertTrue(monitor.getFuture().isCancelled(), monitor.getName()));
      assertThrows(MongoException.class, () -> client.getDatabase("SCOTT").runCommand(new Document("ping", 1)));
    }
  }

  @Test
  void tlsConnectionsGoToTheTenantOfTheirSniHostName(@TempDir Path dir) throws Exception {
    // One key store serves as the server's TLS key store and as the client's trust store, with
    // certificates for three host names.
    File store = TestTls.keyStore("tenant1.mongo.test", "tenant2.mongo.test", "other.mongo.test");
    KeyStore trusted = KeyStore.getInstance(store, "changeit".toCharArray());
    Properties settings = MongoTestListener.settings("tenant1.mongo.test", "SCOTT");
    // Only two tenants are listed, so other.mongo.test has a certificate but no tenant and is
    // refused with HOST_NOT_FOUND and its host name as the message.
    settings.setProperty("mongo.tenants", "tenant1.mongo.test,tenant2.mongo.test");
    // tenant1's users come from settings(), and tenant2 gets HR here, so each host lists only its
    // own database.
    settings.setProperty("mongo.tenant.tenant2.mongo.test.users", "HR");
    settings.setProperty("mongo.tls", "true");
    settings.setProperty("mongo.tls.keystore", store.getPath());
    settings.setProperty("mongo.tls.keystore.password", "changeit");
    settings.setProperty("mongo.accesslog", dir.resolve("access.log").toString());
    try (MongoTestListener listener = new MongoTestListener(settings)) {
      try (MongoClient client = listener.tlsClient("tenant1.mongo.test", "SCOTT", "tiger", trusted)) {
        assertEquals(List.of("SCOTT"), client.listDatabaseNames().into(new ArrayList<>()));
      }
      try (MongoClient client = listener.tlsClient("tenant2.mongo.test", "HR", "hr", trusted)) {
        assertEquals(List.of("HR"), client.listDatabaseNames().into(new ArrayList<>()));
      }
      try (MongoClient client = listener.tlsClient("other.mongo.test", "SCOTT", "tiger", trusted)) {
        assertThrows(MongoException.class, () -> client.listDatabaseNames().first());
      }
      assertTrue(awaitLog(dir.resolve("access.log"), "\"reason\":\"HOST_NOT_FOUND\",\"msg\":\"other.mongo.test\""));
    } finally {
      // The key store file lies outside the @TempDir, so it is deleted in finally, even when an
      // assertion fails.
      Files.delete(store.toPath());
    }
  }

  /**
   * Polls up to 100 times, 100 ms apart, for about ten seconds in all; the exists check avoids
   * reading a log that has no entry yet, and false lets the caller's assertTrue fail.
   */
  private static boolean awaitLog(Path log, String text) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (Files.exists(log) && Files.readString(log).contains(text)) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }
}
