/*
 * Runs the fusabase command in-process through Commands.run, feeding scripted answers on standard
 * input and capturing the exit status and both output streams. Each test writes its own settings
 * file in a temporary folder: the bundled defaults with the feature off, port 0 and a chosen
 * database URL. It then checks how install and uninstall rewrite that file and whether the
 * BAAS_TEST schema exists in a file-backed H2 database under the same folder. The install test
 * also starts a server from the rewritten settings to see the routes answer.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Commands;
import standin.Ords;

/** The fusabase command as typed on the command line of the stand-in ORDS, with its answers on standard input. */
class FusabaseCommandTest {

    /**
     * JUnit gives each test a new folder, so settings files and H2 files are never shared between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Record equality compares status, out and err, so the check that --help matches the bare
     * command compares all three.
     */
    private record Run(int status, String out, String err) {
    }

    private Run fusabase(String answers, String... args) throws Exception {
        List<String> line = new ArrayList<>(List.of("fusabase"));
        line.addAll(List.of(args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The answers are read in prompt order; the streams autoflush and are UTF-8 on both sides,
        // so the captured text is complete once run returns.
        int status = Commands.run(line, new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)),
            new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Run(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** A settings file as the default one, with the BaaS routes off and the given database. */
    private Path settings(String dbUrl) throws Exception {
        Properties defaults = new Properties();
        try (InputStream in = Ords.class.getResourceAsStream("/standin.properties")) {
            defaults.load(in);
        }
        defaults.setProperty("feature.fusabase", "false");
        // Port 0 lets the server take any free port; the install test reads it back from the
        // connector.
        defaults.setProperty("http.port", "0");
        defaults.setProperty("db.url", dbUrl);
        Path file = dir.resolve("settings.properties");
        try (var w = Files.newBufferedWriter(file)) {
            defaults.store(w, "fusabase test");
        }
        return file;
    }

    private String dbUrl() {
        // A file database under dir lasts between the command's connections and the test's own
        // connections; Oracle mode and NON_KEYWORDS allow KEY, VALUE and DATA as column names.
        return "jdbc:h2:file:" + dir.resolve("db") + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE,DATA";
    }

    private static String setting(Path file, String key) throws Exception {
        return Ords.settings(file.toString()).getProperty(key);
    }

    /** Who installed BaaS in the stand-in database, null when its schema is not there. */
    private String installedBy() throws SQLException {
        // Returns null when the schema is absent, an empty string when the schema exists without a
        // baas row, and the installer's name otherwise.
        try (Connection c = DriverManager.getConnection(dbUrl());
             ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.schemata where schema_name = 'BAAS_TEST'")) {
            rs.next();
            if (rs.getInt(1) == 0) {
                return null;
            }
            try (ResultSet row = c.createStatement().executeQuery("select installed_by from BAAS_TEST.INSTALLED where product = 'baas'")) {
                return row.next() ? row.getString(1) : "";
            }
        }
    }

    @Test
    void usageIsShownForTheCommandAloneAndForHelp() throws Exception {
        Run alone = fusabase("");
        assertEquals(0, alone.status());
        assertTrue(alone.out().startsWith("Usage: fusabase <command> [options]"), alone.out());
        assertTrue(alone.out().contains("install ") && alone.out().contains("uninstall "), alone.out());
        assertEquals(alone, fusabase("", "--help"));
        assertTrue(fusabase("", "install", "--help").out().contains("--log-folder <folder>"));
    }

    @Test
    void installEnablesTheBaasRoutesAfterItsPromptsAndAnInvalidOptionChangesNothing() throws Exception {
        // The settings start on an in-memory database kept open by DB_CLOSE_DELAY=-1; the answers
        // end with the file database URL, the admin user and its password.
        Path file = settings("jdbc:h2:mem:fusabase-pool;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE,DATA");
        String answers = "1\n2\n" + dbUrl() + "\nSYS\nsys-secret\n";
        String before = Files.readString(file);
        // The log folder does not exist, so the command exits with 1 and the settings file stays
        // byte for byte the same.
        Run invalid = fusabase(answers, "install", "--settings", file.toString(), "--log-folder", dir.resolve("missing").toString());
        assertEquals(1, invalid.status());
        assertTrue(invalid.err().contains("--log-folder: not a folder") && invalid.err().contains("Error: An option is not valid"), invalid.err());
        assertEquals(before, Files.readString(file));

        // The leading 7 is out of range, so the prompt repeats with the allowed range and the rest
        // of the answers proceed as before.
        Run install = fusabase("7\n" + answers, "install", "--settings", file.toString(), "--log-folder", dir.toString());
        assertEquals(0, install.status(), install.err());
        assertTrue(install.out().contains("Enter a number from 1 to 2."), install.out());
        assertEquals("true", setting(file, "feature.fusabase"));
        assertEquals(dbUrl(), setting(file, "db.url"));
        // The admin password is not written to the settings, db.url becomes the answered URL, and
        // SYS is recorded as installer.
        assertFalse(Files.readString(file).contains("sys-secret"));
        assertEquals("SYS", installedBy());

        Server server = Ords.serve(Ords.settings(file.toString()), null);
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpResponse<String> origins = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/ords/baas/_/baas-panel/project/demo/authorizedOrigins")).build(), HttpResponse.BodyHandlers.ofString());
            // With the feature now on, the route answers 401 to a request without a user.
            assertEquals(401, origins.statusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    void uninstallTurnsTheRoutesOffAndRemovesOrKeepsTheMetadata() throws Exception {
        Path file = settings(dbUrl());
        // With db.url already on the file database, install reads one answer before these, and
        // uninstall reads one answer after them: 2 keeps the metadata and 1 removes it.
        String poolAndAdmin = "1\nSYS\nsys-secret\n";
        assertEquals(0, fusabase("1\n" + poolAndAdmin, "install", "--settings", file.toString()).status());
        Run keep = fusabase(poolAndAdmin + "2\n", "uninstall", "--settings", file.toString());
        assertEquals(0, keep.status(), keep.err());
        assertEquals("false", setting(file, "feature.fusabase"));
        // Keeping the metadata turns the feature off but leaves the schema and its installed_by
        // row.
        assertEquals("SYS", installedBy());

        // Installing over kept metadata succeeds and turns the feature back on.
        assertEquals(0, fusabase("1\n" + poolAndAdmin, "install", "--settings", file.toString()).status());
        assertEquals("true", setting(file, "feature.fusabase"));
        Run remove = fusabase(poolAndAdmin + "1\n", "uninstall", "--settings", file.toString());
        assertEquals(0, remove.status(), remove.err());
        assertEquals("false", setting(file, "feature.fusabase"));
        // Removing the metadata drops the BAAS_TEST schema, so installedBy finds no schema.
        assertEquals(null, installedBy());
    }
}
