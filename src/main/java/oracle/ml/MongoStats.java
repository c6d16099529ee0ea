package oracle.ml;

/**
 * Traffic of one connection: requests, bytes and the time of the last request.
 */
public class MongoStats {
  private final long created;
  private long requests;
  private long bytesReceived;
  private long bytesSent;
  /**
   * Only the times are volatile, so other threads see their latest values; the counters are not.
   */
  private volatile long lastRequestTime;
  private volatile long lastRequestStopTime;

  public MongoStats(long created) {
    this.created = created;
  }

  public void bytesReceived(int count) {
    bytesReceived += count;
  }

  /**
   * A request of the given size is read and starts now.
   */
  public void request(int size) {
    // The size is not added here; bytesReceived is fed on its own.
    requests += 1;
    lastRequestTime = System.currentTimeMillis();
  }

  /**
   * The request is done now.
   */
  public void requestDone() {
    lastRequestStopTime = System.currentTimeMillis();
  }

  public void response(int size) {
    bytesSent += size;
  }

  public long getLastRequestTime() {
    return lastRequestTime;
  }

  public long getLastRequestStopTime() {
    return lastRequestStopTime;
  }

  @Override
  public String toString() {
    return "created " + created + ", requests " + requests + ", received " + bytesReceived + ", sent " + bytesSent;
  }
}
