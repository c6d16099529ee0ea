/* Stand-in for the ORDS plug-in API logging interface. */
package oracle.dbtools.plugin.api.logging;

public interface Log {
    void fine(String message);
    void fine(Throwable t);
    void finer(String message);
    void finer(Throwable t);
    void finest(String message);
    void finest(Throwable t);
    void info(String message);
    void info(Throwable t);
    void warning(String message);
    void warning(Throwable t);
    void severe(String message);
    void severe(Throwable t);
}
