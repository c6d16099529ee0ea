/* Stand-in for the ORDS plug-in logger: the Log interface over java.util.logging. */
package standin;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

final class JulLog implements Log {
    private final Logger logger;

    JulLog(String name) {
        this.logger = Logger.getLogger(name);
    }

    private void log(Level level, String message) {
        logger.log(level, message);
    }

    private void log(Level level, Throwable t) {
        logger.log(level, String.valueOf(t), t);
    }

    @Override public void fine(String message) { log(Level.FINE, message); }
    @Override public void fine(Throwable t) { log(Level.FINE, t); }
    @Override public void finer(String message) { log(Level.FINER, message); }
    @Override public void finer(Throwable t) { log(Level.FINER, t); }
    @Override public void finest(String message) { log(Level.FINEST, message); }
    @Override public void finest(Throwable t) { log(Level.FINEST, t); }
    @Override public void info(String message) { log(Level.INFO, message); }
    @Override public void info(Throwable t) { log(Level.INFO, t); }
    @Override public void warning(String message) { log(Level.WARNING, message); }
    @Override public void warning(Throwable t) { log(Level.WARNING, t); }
    @Override public void severe(String message) { log(Level.SEVERE, message); }
    @Override public void severe(Throwable t) { log(Level.SEVERE, t); }
}
