/*
 * Stand-in for the ORDS configuration context: where the configuration is kept. The stand-in's configuration is one
 * settings file (standin.Ords --settings FILE): folder() gives that file, which ORDS's commands pass on as their
 * 'config' option; null when the settings come from the class path.
 */
package oracle.dbtools.conf;

import java.nio.file.Path;

public final class ConfigurationContext {
    private final Path settings;

    public ConfigurationContext(Path settings) {
        this.settings = settings;
    }

    public Path folder() {
        return settings;
    }
}
