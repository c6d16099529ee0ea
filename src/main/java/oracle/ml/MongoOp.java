package oracle.ml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

/**
 * A message of the MongoDB wire protocol: OP_MSG, or the OP_QUERY request and
 * OP_REPLY answer that legacy clients use for the handshake. Requests are read
 * by {@link MongoOpFactory}; replies are made with {@link #reply}.
 */
public class MongoOp {
  public static final int OP_REPLY = 1;
  public static final int OP_QUERY = 2004;
  public static final int OP_MSG = 2013;

  /**
   * Reply ids count up from 1 across all connections; incrementAndGet keeps them unique across
   * threads and wraps to negative past Integer.MAX_VALUE.
   */
  private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
  private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

  private int requestID;
  private int responseTo;
  private int opCode;
  private int flags;
  private String collection;
  private BsonDocument document;
  /**
   * Insertion order is kept, so toString lists sequences in the order they were read.
   */
  private Map<String, List<BsonDocument>> sequences = new LinkedHashMap<>();
  private int size;
  private byte[] encoded;

  MongoOp(int requestID, int responseTo, int opCode, int size) {
    this.requestID = requestID;
    this.responseTo = responseTo;
    this.opCode = opCode;
    this.size = size;
  }

  /**
   * The reply to a request: OP_REPLY to OP_QUERY, else OP_MSG.
   */
  public static MongoOp reply(MongoOp request, BsonDocument document) {
    // Legacy clients handshake with OP_QUERY and expect OP_REPLY; every other request gets OP_MSG.
    // responseTo is the request's id.
    return reply(request.getRequestID(), request.getOpCode() == OP_QUERY ? OP_REPLY : OP_MSG, document);
  }

  public static MongoOp reply(int responseTo, int opCode, BsonDocument document) {
    // Size starts at 0 and is set from the encoded length below.
    MongoOp op = new MongoOp(REQUEST_IDS.incrementAndGet(), responseTo, opCode, 0);
    op.document = document;
    BasicOutputBuffer out = new BasicOutputBuffer();
    try (BsonBinaryWriter writer = new BsonBinaryWriter(out)) {
      CODEC.encode(writer, document, EncoderContext.builder().build());
    }
    byte[] body = out.toByteArray();
    // OP_REPLY: responseFlags, cursorID, startingFrom, numberReturned; OP_MSG: flagBits, section kind 0
    int prefix = opCode == OP_REPLY ? 20 : 5;
    // The 16-byte header holds messageLength, requestID, responseTo and opCode. For example, a
    // 22-byte document in OP_MSG gives 16 + 5 + 22 = 43 bytes.
    ByteBuffer buffer = ByteBuffer.allocate(16 + prefix + body.length).order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(buffer.capacity()).putInt(op.requestID).putInt(responseTo).putInt(opCode);
    if (opCode == OP_REPLY) {
      // No flags, cursor id 0 (no open cursor), starting at 0, and one document returned.
      buffer.putInt(0).putLong(0L).putInt(0).putInt(1);
    } else {
      // flagBits 0 means no checksum follows; kind 0 marks the single body section.
      buffer.putInt(0).put((byte) 0);
    }
    buffer.put(body);
    op.encoded = buffer.array();
    // Callers use size() to make room before serialize.
    op.size = op.encoded.length;
    return op;
  }

  public int getRequestID() {
    return requestID;
  }

  public int getOpCode() {
    return opCode;
  }

  int getFlags() {
    return flags;
  }

  void setFlags(int flags) {
    this.flags = flags;
  }

  void setCollection(String collection) {
    this.collection = collection;
  }

  /**
   * The command: the body of an OP_MSG, the query of an OP_QUERY or the document of a reply.
   */
  public BsonDocument getDocument() {
    return document;
  }

  void setDocument(BsonDocument document) {
    this.document = document;
  }

  void addToSequence(String identifier, BsonDocument document) {
    sequences.computeIfAbsent(identifier, k -> new ArrayList<>()).add(document);
  }

  /**
   * The size in bytes of the whole message.
   */
  public int size() {
    return size;
  }

  /**
   * Writes a reply into the buffer, from its position.
   */
  public void serialize(ByteBuffer buffer) {
    // Needs a reply built by reply() and not yet reset, and size() bytes remaining in the buffer.
    buffer.put(encoded);
  }

  /**
   * Lets go of the documents once the message is handled.
   */
  public void reset() {
    document = null;
    sequences = new LinkedHashMap<>();
    encoded = null;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("{\"op\": ").append(opCode).append(", \"requestID\": ").append(requestID);
    result.append(", \"responseTo\": ").append(responseTo);
    if (collection != null) {
      result.append(", \"collection\": \"").append(collection).append('"');
    }
    result.append(", \"document\": ").append(document == null ? "null" : document.toJson());
    for (Map.Entry<String, List<BsonDocument>> sequence : sequences.entrySet()) {
      result.append(", \"").append(sequence.getKey()).append("\": [");
      for (int i = 0; i < sequence.getValue().size(); i++) {
        result.append(i == 0 ? "" : ", ").append(sequence.getValue().get(i).toJson());
      }
      result.append(']');
    }
    return result.append('}').toString();
  }
}
