/* Stand-in for ORDS's command console: asks the user and reads the answers, one a line; a password becomes a secret. */
package oracle.dbtools.cmdline.io;

import java.io.EOFException;
import java.io.IOException;

import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.entrypoint.SystemState;

public final class CommandConsole {
    private final Secrets secrets;
    private final SystemState.Console console;

    private CommandConsole(Secrets secrets, SystemState.Console console) {
        this.secrets = secrets;
        this.console = console;
    }

    public static CommandConsole using(Secrets secrets, SystemState.Console console) {
        return new CommandConsole(secrets, console);
    }

    public CommandConsole printf(String format, Object... args) {
        console.writer().printf(format, args);
        console.writer().flush();
        return this;
    }

    /** Shows the prompt and reads the answer, stripped; EOFException when the input has ended. */
    public String readLine(String prompt) throws IOException {
        printf("%s", prompt);
        String line = console.reader().readLine();
        if (line == null) {
            throw new EOFException("No answer to: " + prompt.strip());
        }
        return line.strip();
    }

    public TextOrTextSecret readPassword(String prompt) throws IOException {
        return secrets.secret(readLine(prompt));
    }
}
