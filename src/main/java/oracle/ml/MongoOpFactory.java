package oracle.ml;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.bson.RawBsonDocument;

/**
 * Reads requests of the MongoDB wire protocol: OP_MSG and OP_QUERY.
 * Not thread-safe: one factory per thread.
 */
public class MongoOpFactory {
  private static final int CHECKSUM_PRESENT = 1;

  /**
   * Reused for every C string read; this shared state is why a factory must stay on one thread.
   */
  private final ByteArrayOutputStream cstring = new ByteArrayOutputStream();

  /**
   * Reads a message from a little-endian buffer whose position is just past
   * the message length and whose limit is the end of the message.
   *
   * @throws IllegalArgumentException for a message that is not a request this listener serves
   */
  public MongoOp readOperation(ByteBuffer buffer) {
    // The limit counts from index 0, so size includes the 4 length bytes before the position.
    int size = buffer.limit();
    MongoOp op = new MongoOp(buffer.getInt(), buffer.getInt(), buffer.getInt(), size);
    switch (op.getOpCode()) {
      case MongoOp.OP_MSG:
        op.setFlags(buffer.getInt());
        // With checksumPresent set, the last 4 bytes are a CRC-32C rather than a section; they are
        // skipped, not checked.
        int end = (op.getFlags() & CHECKSUM_PRESENT) != 0 ? size - 4 : size;
        while (buffer.position() < end) {
          byte kind = buffer.get();
          if (kind == 0) {
            // A second kind 0 section replaces the first.
            op.setDocument(readDocument(buffer));
          } else if (kind == 1) {
            // The position is taken before the size is read, because the section size counts its
            // own 4 bytes. For example, position 21 and size 40 end the section at 61.
            int sectionEnd = buffer.position() + buffer.getInt();
            String identifier = readCString(buffer);
            while (buffer.position() < sectionEnd) {
              op.addToSequence(identifier, readDocument(buffer));
            }
          } else {
            throw new IllegalArgumentException("Unknown OP_MSG section kind " + kind);
          }
        }
        // Leaves the buffer at the end of the message, past any checksum.
        buffer.position(size);
        break;
      case MongoOp.OP_QUERY:
        op.setFlags(buffer.getInt());
        op.setCollection(readCString(buffer));
        buffer.getInt(); // numberToSkip
        buffer.getInt(); // numberToReturn
        op.setDocument(readDocument(buffer));
        buffer.position(size); // the optional returnFieldsSelector is not used
        break;
      default:
        throw new IllegalArgumentException("Unsupported opCode " + op.getOpCode());
    }
    // Every served request must carry a command, so an OP_MSG of sequences only is refused.
    if (op.getDocument() == null) {
      throw new IllegalArgumentException("Message without a command document");
    }
    return op;
  }

  private static RawBsonDocument readDocument(ByteBuffer buffer) {
    int length = buffer.getInt(buffer.position());
    // Minimum 5 is the 4-byte length plus the closing zero. The absolute get only peeks, so
    // get(bytes) copies the document with its length.
    if (length < 5 || length > buffer.remaining()) {
      throw new IllegalArgumentException("Invalid document length " + length);
    }
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return new RawBsonDocument(bytes);
  }

  private String readCString(ByteBuffer buffer) {
    cstring.reset();
    // Reads up to and consumes the zero byte; with no zero before the limit, get throws
    // BufferUnderflowException.
    for (byte b = buffer.get(); b != 0; b = buffer.get()) {
      cstring.write(b);
    }
    return new String(cstring.toByteArray(), StandardCharsets.UTF_8);
  }
}
