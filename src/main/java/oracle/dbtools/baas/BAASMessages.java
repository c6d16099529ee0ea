package oracle.dbtools.baas;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import oracle.dbtools.common.TextImpl;

/**
 * The messages of the fusabase command (BAASMessages.properties): get() gives the text, from() the text the command
 * line shows; both fill in the arguments ({0}, {1}, ...).
 */
public final class BAASMessages {
    /**
     * Only .properties files are looked up, never class-based bundles.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(BAASMessages.class.getName(),
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private BAASMessages() {
    }

    public static String get(String key, Object... args) {
        // MessageFormat parses every message even with no arguments, so a single quote in a
        // message must be written twice.
        return MessageFormat.format(MESSAGES.getString(key), args);
    }

    public static TextImpl from(String key, Object... args) {
        return new TextImpl(get(key, args));
    }
}
