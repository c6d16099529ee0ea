/*
 * Stand-in for ORDS's command-line interface: a tree of commands, each with a description and options, and a shell that
 * binds a handler to each command path. A command reads its options (--name VALUE, and --help or -h) up to the first
 * argument that names one of its sub-commands; Request.next() runs that sub-command on the arguments after it. A wrong
 * command line (an unknown command or option, a missing option value, an argument too many) is an error status.
 */
package oracle.dbtools.cmdline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.dbtools.common.TextImpl;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.logging.Log;

public final class CommandLineInterface {
    private final Node root;

    CommandLineInterface(Node root) {
        this.root = root;
    }

    public Builder modify() {
        Node copy = new Node(null, null);
        copy.commands.putAll(root.commands);
        return new Builder(copy);
    }

    public Instance shell(ShellCommand shell) {
        return new Instance(shell);
    }

    static final class Node {
        final String name;
        final TextImpl description;
        final Map<String, Node> commands = new LinkedHashMap<>();
        final Map<String, Option.Builder> options = new LinkedHashMap<>();

        Node(String name, TextImpl description) {
            this.name = name;
            this.description = description;
        }
    }

    public static final class Option {
        private Option() {
        }

        public static Builder builder(String name, TextImpl description, OptionArguments arguments) {
            return new Builder(name, description, arguments);
        }

        public static final class Builder {
            final String name;
            final TextImpl description;
            final OptionArguments arguments;

            private Builder(String name, TextImpl description, OptionArguments arguments) {
                this.name = name;
                this.description = description;
                this.arguments = arguments;
            }

            String usage() {
                return "--" + name + " <" + arguments.name().toLowerCase(Locale.ROOT) + ">";
            }
        }
    }

    public static final class Builder {
        private final Deque<Node> open = new ArrayDeque<>();

        private Builder(Node root) {
            open.push(root);
        }

        public Builder startCommand(String name, TextImpl description) {
            Node command = new Node(name, description);
            open.peek().commands.put(name, command);
            open.push(command);
            return this;
        }

        public Builder option(Option.Builder option) {
            open.peek().options.put(option.name, option);
            return this;
        }

        public Builder endCommand() {
            open.pop();
            return this;
        }

        public CommandLineInterface build() {
            return new CommandLineInterface(open.getLast());
        }
    }

    public interface Invocation {
        Instance call(Function<Request, ExitStatus> handler);
    }

    public interface Execution {
        ExitStatus execute(Log log, SystemState system, Iterable<String> args);
    }

    /** The commands with their handlers, in a shell. */
    public final class Instance {
        private final ShellCommand shell;
        private final Map<List<String>, Function<Request, ExitStatus>> handlers = new HashMap<>();

        private Instance(ShellCommand shell) {
            this.shell = shell;
        }

        public Invocation onInvoke(String... path) {
            return handler -> {
                handlers.put(List.of(path), handler);
                return this;
            };
        }

        public Execution command(String name) {
            return (log, system, args) -> {
                List<String> tokens = new ArrayList<>();
                args.forEach(tokens::add);
                return run(List.of(name), root.commands.get(name), tokens, log);
            };
        }

        private ExitStatus run(List<String> path, Node node, List<String> tokens, Log log) {
            Function<Request, ExitStatus> handler = handlers.get(path);
            try {
                if (node == null || handler == null) {
                    throw new IllegalArgumentException("Unknown command: " + String.join(" ", path));
                }
                return handler.apply(new Request(this, path, node, tokens, log));
            } catch (IllegalArgumentException e) {
                return ExitStatus.failed(e);
            }
        }
    }

    /** One command of the command line: its options and the arguments after them. */
    public static final class Request {
        private final Instance instance;
        private final List<String> path;
        private final Node node;
        private final Log log;
        private final Map<String, String> options = new HashMap<>();
        private final List<String> args = new ArrayList<>();
        private boolean help;

        private Request(Instance instance, List<String> path, Node node, List<String> tokens, Log log) {
            this.instance = instance;
            this.path = path;
            this.node = node;
            this.log = log;
            boolean subCommand = false;
            for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
                String token = it.next();
                if (subCommand || !token.startsWith("-")) {
                    args.add(token);
                    subCommand = subCommand || node.commands.containsKey(token);
                } else if (token.equals("--help") || token.equals("-h")) {
                    help = true;
                } else {
                    Option.Builder option = node.options.get(token.substring(token.startsWith("--") ? 2 : 1));
                    if (option == null || !token.startsWith("--")) {
                        throw new IllegalArgumentException("Unknown option for " + String.join(" ", path) + ": " + token);
                    }
                    if (!it.hasNext()) {
                        throw new IllegalArgumentException("The option " + option.usage() + " needs a value");
                    }
                    options.put(option.name, it.next());
                }
            }
        }

        public boolean isHelpOptionPresent() {
            return help;
        }

        public List<String> args() {
            return args;
        }

        public Log log() {
            return log;
        }

        public OptionValue option(String name) {
            return new OptionValue(options.get(name));
        }

        public void checkArgsIsEmpty() {
            if (!args.isEmpty()) {
                throw new IllegalArgumentException("Unexpected argument for " + String.join(" ", path) + ": " + args.get(0));
            }
        }

        /** Runs the sub-command named by the first argument on the arguments after it. */
        public ExitStatus next() {
            List<String> sub = new ArrayList<>(path);
            sub.add(args.get(0));
            return instance.run(sub, node.commands.get(args.get(0)), args.subList(1, args.size()), log);
        }

        /** Writes the usage of this command. */
        public ExitStatus usage() {
            java.io.PrintStream out = instance.shell.out();
            out.printf("Usage: %s%s [options]%n%n  %s%n", String.join(" ", path), node.commands.isEmpty() ? "" : " <command>",
                node.description);
            if (!node.commands.isEmpty()) {
                out.printf("%nCommands:%n");
                node.commands.values().forEach(c -> out.printf("  %-24s %s%n", c.name, c.description));
            }
            out.printf("%nOptions:%n");
            node.options.values().forEach(o -> out.printf("  %-24s %s%n", o.usage(), o.description));
            out.printf("  %-24s %s%n", "--help, -h", "Shows this usage");
            out.flush();
            return ok();
        }

        public ExitStatus ok() {
            return new ExitStatus(0, null);
        }

        public ExitStatus error(Throwable error) {
            return ExitStatus.failed(error);
        }
    }

    public static final class OptionValue {
        private final String value;

        private OptionValue(String value) {
            this.value = value;
        }

        public boolean isPresent() {
            return value != null;
        }

        public <T> T as(Class<T> type) {
            return type.cast(value);
        }
    }

    public static final class ExitStatus {
        private final int status;
        private final Throwable error;

        private ExitStatus(int status, Throwable error) {
            this.status = status;
            this.error = error;
        }

        static ExitStatus failed(Throwable error) {
            return new ExitStatus(1, error);
        }

        public Optional<Throwable> error() {
            return Optional.ofNullable(error);
        }

        public int status() {
            return status;
        }
    }
}
