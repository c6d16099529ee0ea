/* Stand-in for ORDS's command-line log: what a command tells the user, one line each; the fine levels are not shown. */
package oracle.dbtools.cmdline;

import java.io.PrintStream;

import oracle.dbtools.plugin.api.logging.Log;

public final class CommandLineLog implements Log {
    private final PrintStream out;

    public CommandLineLog(PrintStream out) {
        this.out = out;
    }

    @Override public void fine(String message) { }
    @Override public void fine(Throwable t) { }
    @Override public void finer(String message) { }
    @Override public void finer(Throwable t) { }
    @Override public void finest(String message) { }
    @Override public void finest(Throwable t) { }
    @Override public void info(String message) { out.println(message); }
    @Override public void info(Throwable t) { out.println(t); }
    @Override public void warning(String message) { out.println("WARNING: " + message); }
    @Override public void warning(Throwable t) { out.println("WARNING: " + t); }
    @Override public void severe(String message) { out.println("SEVERE: " + message); }
    @Override public void severe(Throwable t) { out.println("SEVERE: " + t); }
}
