package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** The program started as 'serve' does, on a free port with its own database, and an HTTP client for it. */
public final class Served implements AutoCloseable {

    /**
     * Numbers the in-memory databases, so each start gets a fresh one: test1, test2, and so on.
     */
    private static int databases;

    public final Server server;
    public final String base;
    public final String dbUrl;
    private final HttpClient client = HttpClient.newHttpClient();

    private Served(Server server, String base, String dbUrl) {
        this.server = server;
        this.base = base;
        this.dbUrl = dbUrl;
    }

    /** Starts with the default settings, these overrides ("key=value") and the given seed on the class path. */
    public static Served start(String seed, String... overrides) throws Exception {
        Properties settings = Ords.settings(null);
        // With DB_CLOSE_DELAY=-1, H2 keeps the in-memory data while no connection is open, so
        // later db() calls see it. NON_KEYWORDS lets KEY, VALUE and DATA be used as names.
        String dbUrl = "jdbc:h2:mem:test" + (++databases) + ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE,DATA";
        settings.setProperty("db.url", dbUrl);
        // Port 0 lets the system pick a free port; the real one is read back from the connector.
        settings.setProperty("http.port", "0");
        for (String override : overrides) {
            // The limit of 2 keeps later '=' signs in the value: "a=b=c" sets a to "b=c". An
            // override without '=' throws ArrayIndexOutOfBoundsException. Overrides come after
            // db.url and http.port, so they can replace them.
            String[] kv = override.split("=", 2);
            settings.setProperty(kv[0], kv[1]);
        }
        // A seed that is not on the class path gives null here, so getPath throws
        // NullPointerException.
        String seedFile = seed == null ? null : Served.class.getResource("/" + seed).getPath();
        Server server = Ords.serve(settings, seedFile);
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return new Served(server, "http://127.0.0.1:" + port + settings.getProperty("ords.base"), dbUrl);
    }

    /** Sends a request to base + path; user may be null, body may be null; headers are name, value pairs. */
    public HttpResponse<String> send(String method, String path, String user, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers go in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        if (user != null) {
            // The password comes from the default settings, not from the overrides given to start.
            String password = Ords.settings(null).getProperty("users." + user + ".password");
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public Connection db() throws SQLException {
        return DriverManager.getConnection(dbUrl);
    }

    @Override
    public void close() throws Exception {
        // Only the server stops; the in-memory database stays as long as the JVM runs.
        server.stop();
    }
}
