/* Stand-in for the ORDS installer's utilities: shows the install options in the diagnostics, secrets hidden. */
package oracle.dbtools.installer.utils;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.plugin.api.logging.Log;

public final class InstallUtils {
    private InstallUtils() {
    }

    public static void lookValues(Log log, SecureConfiguration options, String title) {
        log.fine(title + ":");
        options.toMap().forEach((key, value) -> log.fine("  " + key + "=" + value));
    }

    /** The text of an option, null when it is not given. */
    public static String text(SecureConfiguration options, String key) {
        TextOrTextSecret value = options.toMap().get(key);
        return value == null ? null : value.getText();
    }
}
