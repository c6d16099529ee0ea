/*
 * Stand-in for the ORDS installer's update of the local configuration: writes the install options that are settings
 * ORDS knows (the ConfigurationSetting names) into the configuration, the settings file of the option 'config'. The
 * file keeps its other lines: a key already set gets its new value in its place, a new key is added at the end.
 */
package oracle.dbtools.installer.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

public final class LocalConfigSetup {
    private final CommandLineLog log;
    private final Map<String, ConfigurationSetting> settings;
    private final SecureConfiguration options;
    private final Path config;

    /** config: the configuration to update, or null for the option 'config'. */
    public LocalConfigSetup(CommandLineLog log, Map<String, ConfigurationSetting> settings, SecureConfiguration options, Path config) {
        this.log = log;
        this.settings = settings;
        this.options = options;
        this.config = config;
    }

    public void updateConfiguration() throws Exception {
        String file = config != null ? config.toString() : InstallUtils.text(options, "config");
        if (file == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_CONFIG"));
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of(file)));
        for (Map.Entry<String, TextOrTextSecret> option : options.toMap().entrySet()) {
            if (settings.containsKey(option.getKey())) {
                set(lines, option.getKey(), option.getValue().getText());
                log.info("Configuration " + file + ": " + option.getKey() + "=" + option.getValue());
            }
        }
        Files.write(Path.of(file), lines);
    }

    private static void set(List<String> lines, String key, String value) {
        String line = key + "=" + value.replace("\\", "\\\\");
        Pattern keyLine = Pattern.compile("\\s*" + Pattern.quote(key) + "(\\s*[=:\\s].*)?");
        for (int i = 0; i < lines.size(); i++) {
            if (keyLine.matcher(lines.get(i)).matches()) {
                lines.set(i, line);
                return;
            }
        }
        lines.add(line);
    }
}
