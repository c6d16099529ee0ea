/* Stand-in for ORDS's command line: the empty command-line interface a command adds its commands to. */
package oracle.dbtools.cmdline;

public final class CommandLine {
    private CommandLine() {
    }

    public static CommandLineInterface cli() {
        return new CommandLineInterface(new CommandLineInterface.Node(null, null));
    }
}
