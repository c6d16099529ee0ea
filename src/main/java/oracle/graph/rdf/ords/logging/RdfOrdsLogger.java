package oracle.graph.rdf.ords.logging;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.spatial.rdf.server.RDFLogger;

/**
 * Implementation of the RDFLogger interface that forwards messages
 * to ORDS logging services.
 */
public class RdfOrdsLogger implements RDFLogger {
  private Log log;

  /**
   * All levels go to this one ORDS Log, mapped to java.util.logging-style levels.
   */
  public RdfOrdsLogger(Log log) {
    this.log = log;
  }

  @Override
  public void debug(String msg) {
    log.finest(msg);
  }

  public void error(String msg) {
    log.severe(msg);
  }

  public void fatal(String msg) {
    // Same level as error, so fatal and error entries cannot be told apart by level.
    log.severe(msg); // No 'fatal' equivalent??
  }

  @Override
  public void info(String msg) {
    log.info(msg);
  }

  @Override
  public void trace(String msg) {
    // FINE sits above debug's FINEST, so trace output can show while debug output is filtered.
    log.fine(msg); // No 'trace' equivalent??
  }

  @Override
  public void warn(String msg) {
    log.warning(msg);
  }

}
