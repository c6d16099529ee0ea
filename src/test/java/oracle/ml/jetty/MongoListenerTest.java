package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;

class MongoListenerTest {

  @Test
  void connectAuthenticatePingAndListDatabases() throws Exception {
    try (MongoTestListener listener = new MongoTestListener(MongoTestListener.settings("localhost", "SCOTT,HR"))) {
      try (MongoClient client = listener.client("SCOTT", "tiger")) {
        assertEquals(1.0, client.getDatabase("SCOTT").runCommand(new Document("ping", 1)).get("ok", Number.class).doubleValue());
        assertEquals(List.of("SCOTT", "HR"), client.listDatabaseNames().into(new java.util.ArrayList<>()));
      }
      try (MongoClient client = listener.client("SCOTT", "wrong")) {
        assertThrows(MongoSecurityException.class, () -> client.getDatabase("SCOTT").runCommand(new Document("ping", 1)));
      }
    }
  }
}
