/*
 * Flushes the asynchronous access log by calling writeLog() on each run. The interval comes from
 * the system property named after that log class plus ".sleep", default 2000 ms.
 */
package oracle.ml.jetty.monitor;

import java.util.concurrent.TimeUnit;

import oracle.ml.MongoConfiguration;
import oracle.ml.jetty.MongoAsyncAccessLog;

public class AccessLogMonitor extends AbstractMonitor {

  private static final long SLEEP_INTERVAL =
      Long.getLong(MongoAsyncAccessLog.class.getName() + ".sleep", 2000);

  MongoConfiguration config;
  MongoAsyncAccessLog accessLog;

  public AccessLogMonitor(MongoConfiguration config, MongoAsyncAccessLog accessLog) {
    super(SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
    this.config = config;
    this.accessLog = accessLog;
  }

  @Override
  AbstractMonitor copy() {
    return new AccessLogMonitor(this.config, this.accessLog);
  }

  public MongoAsyncAccessLog getAccessLog() {
    return accessLog;
  }

  @Override
  void monitor() {
    accessLog.writeLog();
  }

  @Override
  protected String getLogMessage() {
    // Adds the access log's getSize() value to the periodic status line.
    return super.getLogMessage() + " " + accessLog.getSize();
  }
}
