/* Stand-in for ORDS's shell a command runs in: where it writes to the user. */
package oracle.dbtools.cmdline;

import java.io.PrintStream;

import oracle.dbtools.entrypoint.SystemState;

public final class ShellCommand {
    private final PrintStream out;

    private ShellCommand(PrintStream out) {
        this.out = out;
    }

    public static ShellCommand from(SystemState system) {
        return new ShellCommand(system.console().writer());
    }

    PrintStream out() {
        return out;
    }
}
