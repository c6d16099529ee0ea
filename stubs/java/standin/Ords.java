/*
 * Stand-in for Oracle REST Data Services: the part that loads this project's plug-ins.
 *   serve [--settings FILE] [--seed FILE.sql]   Jetty on http.port, serving the enabled @Provides servlets, and the
 *                                               Mongo listener on mongo.port when that is set
 *   fusabase install|uninstall [--settings FILE] [options]   the @Command provider 'fusabase' (see Commands)
 *   analyze FACT DIM1,DIM2 [--seed FILE.sql]    the stored procedure OjvmTest.analyze (see AnalyzeCommand)
 * Settings: a properties file (default: standin.properties on the class path), each key overridable with -Dkey=value.
 */
package standin;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.LifeCycle;

import sun.misc.Signal;

public final class Ords {

    private Ords() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: serve [--settings FILE] [--seed FILE.sql]");
            System.exit(2);
        }
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        Properties settings = settings(option(rest, "--settings"));
        switch (args[0]) {
            case "serve":
                Server server = serve(settings, option(rest, "--seed"));
                // asked to stop (Ctrl-C, SIGTERM), the server stops gracefully before the JVM's shutdown hooks run
                // (java.util.logging's closes the log handlers, the Mongo access log's among them)
                for (String signal : List.of("INT", "TERM")) {
                    Signal.handle(new Signal(signal), s -> LifeCycle.stop(server));
                }
                server.join();
                break;
            case "fusabase":
                System.exit(Commands.run(Arrays.asList(args), System.in, System.out, System.err));
                break;
            case "analyze":
                System.exit(AnalyzeCommand.run(option(rest, "--seed"), rest, settings, System.out));
                break;
            default:
                System.err.println("unknown command: " + args[0]);
                System.exit(2);
        }
    }

    /** Starts the server: the stand-in database, then the plug-ins' routes on http.port. */
    public static Server serve(Properties settings, String seed) throws Exception {
        Database db = Database.open(settings.getProperty("db.url"), seed == null ? null : Path.of(seed));
        Server server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        // a path parameter may hold an encoded '/' (an object path of the storage console)
        config.setUriCompliance(UriCompliance.DEFAULT.with("paths", UriCompliance.Violation.AMBIGUOUS_PATH_SEPARATOR));
        ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(config));
        http.setHost(settings.getProperty("http.host", "127.0.0.1"));
        http.setPort(Integer.parseInt(settings.getProperty("http.port", "8080")));
        server.addConnector(http);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Dispatcher(settings, db)), "/*");
        server.setHandler(context);
        if (settings.getProperty("mongo.port") != null) {
            MongoListener.start(server, settings, db.dataSource());
        }
        server.start();
        return server;
    }

    /** The settings file (or the default one), with -Dkey=value overrides. */
    public static Properties settings(String file) throws Exception {
        Properties settings = new Properties();
        if (file == null) {
            try (InputStream in = Ords.class.getResourceAsStream("/standin.properties")) {
                settings.load(in);
            }
        } else {
            try (Reader in = Files.newBufferedReader(Path.of(file))) {
                settings.load(in);
            }
        }
        settings.putAll(System.getProperties());
        return settings;
    }

    static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) {
            return null;
        }
        String value = args.get(i + 1);
        args.subList(i, i + 2).clear();
        return value;
    }
}
