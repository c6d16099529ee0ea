/*
 * Runs a subclass's monitor() task on its own scheduled thread pool and records the run count and
 * the start and end times in volatile fields, so that another thread, such as the watchdog, can
 * read them. start() must come before terminate(), which cancels the task and shuts the pool down.
 * copy() lets a stalled instance be replaced by a fresh one with the same settings.
 */
package oracle.ml.jetty.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoServer;

public abstract class AbstractMonitor implements Runnable {

  protected static final Logger LOG =
      Logger.getLogger(AbstractMonitor.class.getName());

  /**
   * Threads per monitor instance, default 2; each instance builds its own pool from this value.
   */
  private int POOL_SIZE = Integer.parseInt(System.getProperty("oracle.ml.jetty.monitor.POOL_SIZE", "2"));
  
  /**
   * Seconds read from the property, default 3600, converted to milliseconds; run() logs a status
   * line at most once per this interval.
   */
  private long LOG_PERIOD = TimeUnit.SECONDS.toMillis(Integer.parseInt(System.getProperty("oracle.ml.jetty.monitor.LOG_PERIOD", "3600")));

  ScheduledExecutorService service = Executors.newScheduledThreadPool(POOL_SIZE);
  private final long period;
  private final TimeUnit timeUnit;

  private long startTime;

  private volatile long count;

  private volatile long lastMonitorStart;

  private volatile long lastMonitorEnd;
  
  private volatile long lastLogged;

  private volatile boolean isRunning;

  private volatile ScheduledFuture<?> future;

  protected AbstractMonitor(long period, TimeUnit timeUnit) {
    this.period = period;
    this.timeUnit = timeUnit;
    this.count = 0;
    this.lastLogged = 0;
    this.startTime = 0;
  }
  
  abstract AbstractMonitor copy();

  /**
   * This is called at each period interval while the monitor is active and not terminated
   * - may throw
   */
  abstract void monitor();

  void start() {
    this.startTime = System.currentTimeMillis();
    // With an initial delay of 0 the first check runs at once. Because the delay is fixed, each
    // run starts one period after the previous run ends, so runs of one instance never overlap.
    future = service.scheduleWithFixedDelay(this, 0, period, timeUnit);
  }

  void terminate(Level level) {
    try {
      // Passing true interrupts a run in progress; after shutdownNow the pool accepts no new
      // tasks.
      boolean cancel = future.cancel(true);
      LOG.log(level, getName() + "Canceled future " + cancel);
      service.shutdownNow();
      LOG.log(level, getName() + " terminated.");
    } catch (Throwable t) {
      LOG.severe(MongoServer.renderException(t));
    }
  }

  public long getLastMonitorStart() {
    return lastMonitorStart;
  }

  public long getLastMonitorEnd() {
    return lastMonitorEnd;
  }
  
  public long getLastLogged() {
    return lastLogged;
  }

  public ScheduledFuture<?> getFuture() {
    return future;
  }

  public long getPeriod() {
    return period;
  }

  public TimeUnit getTimeUnit() {
    return timeUnit;
  }

  public long getStarted() {
    return startTime;
  }

  public long getCount() {
    return count;
  }

  public boolean isRunning() {
    return isRunning;
  }

  /**
   * The watchdog treats this as the moment the monitor last showed activity.
   */
  public long getLastActive() {
    return Math.max(lastMonitorStart, lastMonitorEnd);
  }

  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public void run() {
    try {
      isRunning = true;
      count = count + 1;
      lastMonitorStart = System.currentTimeMillis();
      // TODO - should this be into log file instead?
      if (lastLogged + LOG_PERIOD < lastMonitorStart) {
        if (LOG.isLoggable(Level.INFO)) {
          LOG.info(getLogMessage());
        }
        lastLogged = lastMonitorStart;
      }
      monitor();
    } catch (Throwable t) {
      LOG.severe(MongoServer.renderException(t));
    } finally {
      lastMonitorEnd = System.currentTimeMillis();
      isRunning = false;
    }
  }
  
  protected String getLogMessage() {
    return getName() + " " + count;
  }
}
