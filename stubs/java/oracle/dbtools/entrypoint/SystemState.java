/* Stand-in for the state ORDS's command line runs in: here its console, the standard input and output. */
package oracle.dbtools.entrypoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;

public final class SystemState {
    private final Console console;

    public SystemState(InputStream in, PrintStream out) {
        this.console = new Console(new BufferedReader(new InputStreamReader(in, Charset.defaultCharset())), out);
    }

    public Console console() {
        return console;
    }

    /** What the user types (one answer a line) and where the command writes to the user. */
    public record Console(BufferedReader reader, PrintStream writer) {
    }
}
