/*
 * Every WATCHDOG_PERIOD seconds, default 21600, replaces each watched monitor that has shown no
 * activity for a full watchdog period with a fresh copy.
 */
package oracle.ml.jetty.monitor;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WatchdogMonitor extends AbstractMonitor {

  private static final Logger LOG = Logger.getLogger(CursorMonitor.class.getName());

  private static long PERIOD_SECONDS =
      Integer.parseInt(System.getProperty("oracle.ml.jetty.monitor.WATCHDOG_PERIOD", "21600"));

  List<AbstractMonitor> watched;

  protected WatchdogMonitor(List<AbstractMonitor> watched) {
    super(PERIOD_SECONDS, TimeUnit.SECONDS);
    this.watched = watched;
  }

  @Override
  AbstractMonitor copy() {
    throw new UnsupportedOperationException();
  }

  @Override
  void monitor() {
    long currentTime = System.currentTimeMillis();
    TimeUnit timeUnit = getTimeUnit();
    // With the default, the limit is 21600 s, or 21600000 ms; a monitor whose last activity is at
    // least that old counts as stalled.
    long limit = timeUnit.toMillis(getPeriod());

    // TODO concurrent monitor could replace itself
    for (int i = 0; i < watched.size(); i++) {
      AbstractMonitor monitor = watched.get(i);
      long lastActive = monitor.getLastActive();

      if ((lastActive + limit) <= currentTime) {
        LOG.severe("REPLACING MONITOR " + monitor.getName());
        // The copy is built before the old monitor is terminated and is written to the same index.
        // The list shared with BackgroundMonitors then holds the new instance, so stop()
        // terminates it.
        AbstractMonitor newMonitor = monitor.copy();
        monitor.terminate(Level.SEVERE);
        watched.set(i, newMonitor);
        newMonitor.start();
      }
    }
  }
}
