package oracle.dbtools.baas;

import java.io.IOException;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The prompts of the fusabase command. For an install with several options shown: the type of installation (in the
 * database and enabling the BaaS services, or in the database only). Then the database: the database pool of the
 * configuration (when there is one and pools are shown) or a database URL the user enters; then the database
 * administrator's user name and password. The answers are added to the command's options: installer=install and, when
 * the services are enabled, feature.fusabase=true; db.url for an entered connection; admin-user and admin-password.
 */
public final class BAASInteractive {

    private final CommandConsole console;
    private final Log log;
    private final InstallType installType;
    private final SecureConfiguration cmdOptions;
    private final boolean showDBPools;
    private final boolean showMultipleOptions;

    private BAASInteractive(Builder builder) {
        this.console = builder.console;
        this.log = builder.log;
        this.installType = builder.installType;
        this.cmdOptions = builder.cmdOptions;
        this.showDBPools = builder.showDBPools;
        this.showMultipleOptions = builder.showMultipleOptions;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public SecureConfiguration gatherPromptsForInstall() throws Exception {
        // The command's options go in first and the answers are added after them;
        // installer=install is set on every install.
        ConfigurationMap.Builder answers = heading().add("installer", "install");
        // Without several options shown, the services are always enabled. choose() defaults to
        // "1", so an empty answer also means install and enable.
        if (!showMultipleOptions || "1".equals(choose("HDR_PROMPT_INSTALL_OPTION", "OPT_INSTALL_AND_ENABLE", "OPT_INSTALL_DATABASE_ONLY"))) {
            answers.add("feature.fusabase", "true");
        }
        return database(answers).build();
    }

    public SecureConfiguration gatherPromptsForUninstall() throws Exception {
        return database(heading()).build();
    }

    /**
     * Prints the heading for the install type and starts the answers from the command's options.
     */
    private ConfigurationMap.Builder heading() {
        console.printf("%s%n", BAASMessages.get(installType.name(), BAASMessages.get("PRODUCT_NAME")));
        return ConfigurationMap.builder().add(cmdOptions);
    }

    private ConfigurationMap.Builder database(ConfigurationMap.Builder answers) throws Exception {
        // The configuration's pool is offered only when pools are shown and a config option was
        // given. Otherwise, or when option 2 is chosen, a database URL is asked for.
        boolean pool = showDBPools && cmdOptions.toMap().containsKey("config")
            && "1".equals(choose("HDR_PROMPT_DATABASE", "OPT_DATABASE_POOL", "OPT_DATABASE_CONNECTION"));
        if (!pool) {
            answers.add("db.url", answer("PROMPT_DATABASE_URL"));
        }
        // The user name is asked first because the password prompt shows it.
        String user = answer("PROMPT_ADMIN_USER");
        TextOrTextSecret password;
        // An empty password asks again; the loop ends only on a non-empty one.
        do {
            password = console.readPassword(BAASMessages.get("PROMPT_ADMIN_PASSWORD", user) + " ");
        } while (password.getText().isEmpty());
        // Logs the administrator's name but never the password.
        log.fine("BaaS " + installType + ": database " + (pool ? "pool of the configuration" : "entered") + ", administrator " + user);
        return answers.add("admin-user", user).add("admin-password", password);
    }

    /** The number of the option chosen, "1" by default. */
    private String choose(String heading, String... options) throws Exception {
        Prompt.Builder prompt = Prompt.builder().headingInstruction(BAASMessages.from(heading));
        for (String option : options) {
            prompt.addOption(BAASMessages.from(option));
        }
        return prompt.build().prompt(console, "1").getText();
    }

    /** A non-empty answer: an empty one asks again. */
    private String answer(String prompt) throws IOException {
        String answer;
        do {
            answer = console.readLine(BAASMessages.get(prompt) + " ");
        } while (answer.isEmpty());
        return answer;
    }

    public static final class Builder {
        private final CommandConsole console;
        private final Log log;
        private InstallType installType;
        /**
         * Defaults to no command options, so heading() adds none when cmdOptions() is not called.
         */
        private SecureConfiguration cmdOptions = ConfigurationMap.builder().build();
        private boolean showDBPools;
        private boolean showMultipleOptions;

        private Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder showDBPools(boolean showDBPools) {
            this.showDBPools = showDBPools;
            return this;
        }

        public Builder showMultipleOptions(boolean showMultipleOptions) {
            this.showMultipleOptions = showMultipleOptions;
            return this;
        }

        public BAASInteractive build() {
            return new BAASInteractive(this);
        }
    }
}
