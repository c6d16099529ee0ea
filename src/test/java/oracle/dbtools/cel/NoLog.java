/*
 * Passed as the logger to CelMain in these tests; each of its twelve methods, a String and a
 * Throwable form for six levels, has an empty body.
 */
package oracle.dbtools.cel;

import oracle.dbtools.plugin.api.logging.Log;

/** Log that drops every message. */
public final class NoLog implements Log {
    public void fine(String message) { }
    public void fine(Throwable t) { }
    public void finer(String message) { }
    public void finer(Throwable t) { }
    public void finest(String message) { }
    public void finest(Throwable t) { }
    public void info(String message) { }
    public void info(Throwable t) { }
    public void warning(String message) { }
    public void warning(Throwable t) { }
    public void severe(String message) { }
    public void severe(Throwable t) { }
}
