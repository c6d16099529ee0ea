/* Stand-in for the ORDS plug-in API: a command of the ORDS command line (standin.Commands runs the one named). */
package oracle.dbtools.plugin.api.cmdline;

public interface CommandProvider {
    /** Runs the command with the arguments after its name; returns the exit status. */
    int execute(Iterable<String> args) throws Exception;
}
