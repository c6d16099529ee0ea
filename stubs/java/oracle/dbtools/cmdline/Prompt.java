/* Stand-in for ORDS's numbered-choice prompt: shows a heading and its options, and reads the number chosen. */
package oracle.dbtools.cmdline;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;

public final class Prompt {
    private final TextImpl heading;
    private final List<TextImpl> options;

    private Prompt(TextImpl heading, List<TextImpl> options) {
        this.heading = heading;
        this.options = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The number chosen ("1" for the first option); an empty answer chooses the default, another answer asks again. */
    public TextOrTextSecret prompt(CommandConsole console, String defaultValue) throws Exception {
        console.printf("%s%n", heading);
        for (int i = 0; i < options.size(); i++) {
            console.printf("  [%d] %s%n", i + 1, options.get(i));
        }
        while (true) {
            String answer = console.readLine("Choose [" + defaultValue + "]: ");
            if (answer.isEmpty()) {
                answer = defaultValue;
            }
            if (answer.matches("[0-9]{1,9}") && Integer.parseInt(answer) >= 1 && Integer.parseInt(answer) <= options.size()) {
                return new TextImpl(String.valueOf(Integer.parseInt(answer)));
            }
            console.printf("Enter a number from 1 to %d.%n", options.size());
        }
    }

    public static final class Builder {
        private TextImpl heading;
        private final List<TextImpl> options = new ArrayList<>();

        public Builder headingInstruction(TextImpl text) {
            this.heading = text;
            return this;
        }

        public Builder addOption(TextImpl text) {
            options.add(text);
            return this;
        }

        public Prompt build() {
            return new Prompt(heading, List.copyOf(options));
        }
    }
}
