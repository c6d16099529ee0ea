package oracle.ml;

/**
 * Counts the open connections of a tenant and the new connections in the current second.
 */
public class RateMonitor {
  private static final long WINDOW_MS = 1000L;

  private long connections;
  private long windowStart;
  private long windowCount;

  /**
   * Counts a new connection.
   *
   * @return the connections opened in the current second, this one included
   */
  public synchronized long connect() {
    connections += 1;
    long now = System.currentTimeMillis();
    // windowStart starts at 0, so the first call always opens a window; windows are fixed,
    // restarting a full second after their start, not sliding.
    if (now - windowStart >= WINDOW_MS) {
      windowStart = now;
      windowCount = 0;
    }
    return ++windowCount;
  }

  public synchronized void disconnect() {
    connections -= 1;
  }

  public synchronized long getConnections() {
    return connections;
  }
}
