/*
 * Stand-in for the ORDS installer that installs a product's schema into a pluggable database, here into the stand-in
 * database: the H2 database of the option db.url (a connection the user gave), else the configuration's db.url.
 * install: creates the schema 'schema.name' and records the product, its version and the installing user in its table
 * INSTALLED. uninstall (installer=uninstall): the product's uninstall mode (option '<product.abbreviation>_uninstall_mode')
 * 1 removes the metadata and components, i.e. drops that schema; 2 keeps them. The stand-in database has no database
 * users: the administrator is recorded, not signed in. What was done is logged, and written to a file in 'log-folder'.
 */
package oracle.dbtools.installer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

import static oracle.dbtools.installer.utils.InstallUtils.text;

public final class GenericPDBInstall {
    private final Log log;
    private final SecureConfiguration options;

    private GenericPDBInstall(Log log, SecureConfiguration options) {
        this.log = log;
        this.options = options;
    }

    public static Builder builder(Log log, SecureConfiguration options) {
        return new Builder(log, options);
    }

    private void run() throws Exception {
        String url = text(options, "db.url");
        if (url == null && text(options, "config") != null) {
            Properties config = new Properties();
            try (Reader in = Files.newBufferedReader(Path.of(text(options, "config")))) {
                config.load(in);
            }
            url = config.getProperty("db.url");
        }
        if (url == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_DATABASE"));
        }
        String product = text(options, "product.abbreviation");
        String schema = text(options, "schema.name");
        boolean uninstall = "uninstall".equals(text(options, "installer"));
        String done;
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            if (!uninstall) {
                s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
                s.execute("CREATE TABLE IF NOT EXISTS " + schema + ".INSTALLED (PRODUCT VARCHAR(128) PRIMARY KEY,"
                    + " VERSION VARCHAR(32), INSTALLED_BY VARCHAR(128), INSTALLED_ON TIMESTAMP)");
                try (PreparedStatement p = c.prepareStatement("MERGE INTO " + schema
                        + ".INSTALLED (PRODUCT, VERSION, INSTALLED_BY, INSTALLED_ON) KEY (PRODUCT) VALUES (?, ?, ?, CURRENT_TIMESTAMP)")) {
                    p.setString(1, product);
                    p.setString(2, text(options, "product.version"));
                    p.setString(3, text(options, "admin-user"));
                    p.executeUpdate();
                }
                done = "Installed " + text(options, "product.name") + " " + text(options, "product.version") + " in the schema " + schema;
            } else if ("1".equals(text(options, product + "_uninstall_mode"))) {
                s.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
                done = "Removed the schema " + schema + " of " + text(options, "product.name");
            } else {
                done = "Kept the schema " + schema + " of " + text(options, "product.name");
            }
        }
        log.info(done);
        if (text(options, "log-folder") != null) {
            String name = product + (uninstall ? "_uninstall_" : "_install_")
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".log";
            Files.write(Path.of(text(options, "log-folder"), name), List.of(done));
        }
    }

    public static final class Builder {
        private final Log log;
        private final SecureConfiguration options;

        private Builder(Log log, SecureConfiguration options) {
            this.log = log;
            this.options = options;
        }

        /** Runs the install or uninstall. */
        public GenericPDBInstall build() throws Exception {
            GenericPDBInstall install = new GenericPDBInstall(log, options);
            install.run();
            return install;
        }
    }
}
