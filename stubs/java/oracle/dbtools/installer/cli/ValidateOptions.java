/* Stand-in for the ORDS installer's check of the command-line options: log-folder must be a folder, config must exist. */
package oracle.dbtools.installer.cli;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

public final class ValidateOptions {
    private final Log log;
    private final SecureConfiguration options;

    private ValidateOptions(Log log, SecureConfiguration options) {
        this.log = log;
        this.options = options;
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    /** False when an option is wrong; each wrong one is logged as a warning. */
    public boolean isValidOptions() {
        String logFolder = InstallUtils.text(options, "log-folder");
        String config = InstallUtils.text(options, "config");
        boolean valid = true;
        if (logFolder != null && !Files.isDirectory(Path.of(logFolder))) {
            log.warning("--log-folder: not a folder: " + logFolder);
            valid = false;
        }
        if (config != null && !Files.exists(Path.of(config))) {
            log.warning("config: no such configuration: " + config);
            valid = false;
        }
        return valid;
    }

    public static final class Builder {
        private final Log log;
        private SecureConfiguration options;

        private Builder(Log log) {
            this.log = log;
        }

        public Builder options(SecureConfiguration options) {
            this.options = options;
            return this;
        }

        public ValidateOptions build() {
            return new ValidateOptions(log, options);
        }
    }
}
