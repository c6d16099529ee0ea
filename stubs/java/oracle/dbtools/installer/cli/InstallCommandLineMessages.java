/* Stand-in for the ORDS installer's command-line messages (InstallCommandLineMessages.properties). */
package oracle.dbtools.installer.cli;

import java.util.ResourceBundle;

import oracle.dbtools.common.TextImpl;

public final class InstallCommandLineMessages {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(InstallCommandLineMessages.class.getName(),
        ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private InstallCommandLineMessages() {
    }

    public static String get(String key) {
        return MESSAGES.getString(key);
    }

    public static TextImpl from(String key) {
        return new TextImpl(get(key));
    }
}
