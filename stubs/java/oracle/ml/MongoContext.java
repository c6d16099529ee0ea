// Stands in for the protocol engine of Oracle Database API for MongoDB (ORDS's oracle.ml.MongoContext), one per
// connection: it answers the handshake (hello/isMaster, buildInfo, ping, getParameter, endSessions), PLAIN
// authentication through the tenant's MongoConnectionManager, listDatabases from the tenant's users, and replies
// with a CommandNotFound error to any other command. Each request gets a line in the access log.
package oracle.ml;

import java.nio.charset.StandardCharsets;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

public class MongoContext {
  private static final int MAX_WIRE_VERSION = 17;
  private static final String VERSION = "6.0.0";

  private final MongoSharedServices services;
  private final MongoStats stats;
  private String clientAddress;
  private int clientPort;
  private String user;
  private int requestId;
  private volatile long execStartTime;
  private MongoSodaException lastError;

  public MongoContext(MongoSharedServices services, MongoStats stats) {
    this.services = services;
    this.stats = stats;
  }

  public void setClientInfo(String address, int port, int loadBalancerPort) {
    this.clientAddress = address;
    this.clientPort = port;
  }

  public MongoOp execute(MongoOp op, boolean stopping) {
    requestId = op.getRequestID();
    lastError = null;
    BsonDocument command = op.getDocument();
    String name = command.isEmpty() ? "" : command.getFirstKey();
    MongoAccessLog.RequestLog log = services.getAccessLog().startRequest(this, name, op.size());
    BsonDocument result;
    execStartTime = System.currentTimeMillis();
    try {
      if (stopping) {
        throw new MongoSodaException(MongoMessage.RR_SHUTDOWN_IN_PROGRESS);
      }
      result = run(name, command, log);
    } catch (MongoSodaException e) {
      lastError = e;
      log.write("error", e.getMessage());
      result = error(e.getMongoErrorCode(), e.getMessage());
    } finally {
      execStartTime = 0L;
    }
    MongoOp reply = MongoOp.reply(op, result);
    stats.requestDone();
    log.endRequest(this, reply);
    return reply;
  }

  private BsonDocument run(String name, BsonDocument command, MongoAccessLog.RequestLog log)
      throws MongoSodaException {
    switch (name) {
      case "hello":
      case "isMaster":
      case "ismaster":
        return hello(name.equals("hello"));
      case "ping":
      case "endSessions": // no session outlives its request here
        return ok();
      case "buildInfo":
      case "buildinfo":
        return ok().append("version", new BsonString(VERSION))
            .append("maxBsonObjectSize", new BsonInt32(16 * 1024 * 1024));
      case "getParameter":
        BsonDocument result = ok();
        if (command.containsKey("featureCompatibilityVersion")) {
          result.append("featureCompatibilityVersion", new BsonDocument("version", new BsonString("6.0")));
        }
        return result;
      case "saslStart":
        return saslStart(command, log);
      case "listDatabases":
        if (user == null) {
          throw new MongoSodaException(MongoMessage.RR_UNAUTHORIZED, name);
        }
        BsonArray databases = new BsonArray();
        for (String database : getConnectionManager().getUsers(log)) {
          databases.add(new BsonDocument("name", new BsonString(database)));
        }
        return ok().append("databases", databases);
      default:
        throw new MongoSodaException(MongoMessage.RR_COMMAND_NOT_FOUND, name);
    }
  }

  private BsonDocument hello(boolean hello) {
    BsonDocument result = new BsonDocument(hello ? "isWritablePrimary" : "ismaster", BsonBoolean.TRUE);
    result.append("maxBsonObjectSize", new BsonInt32(16 * 1024 * 1024));
    result.append("maxMessageSizeBytes", new BsonInt32((int) services.getConfiguration().getOpLimit()));
    result.append("maxWriteBatchSize", new BsonInt32(100000));
    result.append("localTime", new BsonDateTime(System.currentTimeMillis()));
    result.append("logicalSessionTimeoutMinutes", new BsonInt32(30));
    result.append("minWireVersion", new BsonInt32(0));
    result.append("maxWireVersion", new BsonInt32(MAX_WIRE_VERSION));
    result.append("readOnly", BsonBoolean.FALSE);
    return result.append("ok", new BsonDouble(1.0));
  }

  // PLAIN (RFC 4616): the payload is authzid NUL authcid NUL passwd
  private BsonDocument saslStart(BsonDocument command, MongoAccessLog.RequestLog log) throws MongoSodaException {
    String mechanism = command.getString("mechanism", new BsonString("")).getValue();
    if (!mechanism.equals("PLAIN")) {
      throw new MongoSodaException(MongoMessage.RR_MECHANISM_UNAVAILABLE, mechanism);
    }
    BsonValue payload = command.get("payload");
    String[] parts = payload instanceof BsonBinary
        ? new String(((BsonBinary) payload).getData(), StandardCharsets.UTF_8).split("\0", -1) : new String[0];
    if (parts.length != 3) {
      throw new MongoSodaException(MongoMessage.RR_AUTHENTICATION_FAILED);
    }
    log.write("user", parts[1]);
    boolean valid;
    try {
      valid = getConnectionManager().authenticate(parts[1], parts[2].toCharArray(), log);
    } catch (MongoSodaException e) {
      log.write("cause", e.getMessage());
      valid = false;
    }
    if (!valid) {
      throw new MongoSodaException(MongoMessage.RR_AUTHENTICATION_FAILED);
    }
    user = parts[1];
    return new BsonDocument("conversationId", new BsonInt32(1)).append("done", BsonBoolean.TRUE)
        .append("payload", new BsonBinary(new byte[0])).append("ok", new BsonDouble(1.0));
  }

  private static BsonDocument ok() {
    return new BsonDocument("ok", new BsonDouble(1.0));
  }

  private static BsonDocument error(int code, String message) {
    return new BsonDocument("ok", new BsonDouble(0.0)).append("errmsg", new BsonString(message))
        .append("code", new BsonInt32(code));
  }

  public MongoOp getConnectTotalExceeded(int requestId) {
    return limitReply(requestId, MongoMessage.RR_CONNECT_TOTAL_EXCEEDED);
  }

  public MongoOp getConnectRateExceeded(int requestId) {
    return limitReply(requestId, MongoMessage.RR_CONNECT_RATE_EXCEEDED);
  }

  // a limited connection is refused at its first message, the handshake, which legacy clients send as OP_QUERY
  private MongoOp limitReply(int requestId, MongoMessage message) {
    return MongoOp.reply(requestId, MongoOp.OP_REPLY, error(message.getKey(), message.get()));
  }

  /**
   * A message could not be read; tells whether to log it.
   */
  public boolean protocolViolation() {
    return true;
  }

  public MongoSodaException getLastError() {
    return lastError;
  }

  public MongoConnectionManager getConnectionManager() {
    return services.getConnectionManager();
  }

  public MongoStats getStats() {
    return stats;
  }

  public String getClientAddress() {
    return clientAddress;
  }

  public String getPortNumber() {
    return Integer.toString(clientPort);
  }

  public int getRequestId() {
    return requestId;
  }

  /**
   * When the running request started, 0 when none runs.
   */
  public long getExecStartTime() {
    return execStartTime;
  }

  /**
   * Cancels the running database operation; requests here run none.
   */
  public boolean cancelSodaOperation() {
    return false;
  }

  public void close() {
    user = null;
  }
}
