/*
 * Registers the fusabase command-line command with install and uninstall subcommands and runs
 * them. execute binds each command path of the static BAAS_CLI tree to a handler, runs it, and
 * turns a reported error back into a thrown exception. Both subcommands follow one sequence: read
 * and validate command-line options, merge them with fixed product parameters, gather the rest
 * through BAASInteractive prompts, log the values, write the local configuration through
 * LocalConfigSetup, then hand the options to GenericPDBInstall. Uninstall also asks how much to
 * remove and marks its options with installer=uninstall and feature.fusabase=false.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.GenericPDBInstall;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.LocalConfigSetup;
import oracle.dbtools.installer.cli.ValidateOptions;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

///////////////////////////////////////////////
//
// Command: $ fusabase [command] <options>
///////////////////////////////////////////////
@Provides
@Command(
  name = BAASCommandLine.BAAS_COMMAND,
  description = @TranslatableText(
    type = BAASMessages.class,
    id   = "BAAS_COMMAND_DESCRIPTION"
  ),
  processArgs = true,
  documented = true
)
public class BAASCommandLine implements CommandProvider
{       
	/**
	 * Folder taken from the ConfigurationContext; it becomes the 'config' option when the user
	 * gives none.
	 */
	private final Path defaultConfigFolder;
	/**
	 * Console built over the system console with the Secrets instance and shared by every
	 * interactive prompt.
	 */
	private final CommandConsole console;
	private final Log                    log;
	private final SystemState            system;
    private final CommandLineLog         commandLineLog;
    /**
     * Every ConfigurationSetting singleton keyed by its qualifier name, handed to
     * LocalConfigSetup.
     */
    private final Map<String, ConfigurationSetting> settings;
	
	  /////////
	 // cmds 
    //////////
	
	/** Command abbreviation **/
    public  static final String BAAS_ABBRV_INTERNAL    = "baas";
    /** Command name **/
    public  static final String BAAS_COMMAND           = "fusabase";
    private static final String INSTALL_SUBCOMMAND     = "install";
    private static final String UNINSTALL_SUBCOMMAND   = "uninstall";
    
	/**
	 * Option name registered on both subcommands in BAAS_CLI and read back in commandOptions.
	 */
	public static final String LOG_FOLDER_OPTION = "log-folder";
	
	  //////////////////////////////////////////////
	 // Constructors & Overridden Interface Methods 
	//////////////////////////////////////////////
	@Inject
	BAASCommandLine(@Named("commandlinelog") Log log, SystemState system, ConfigurationContext configurationContext,
		             CommandLineLog commandLineLog, TypeReflections types) {
		this.log     = log;
	    this.system  = system;
	    this.console = CommandConsole.using(Secrets.getInstance(), system.console());
	    this.defaultConfigFolder = configurationContext.folder();
        // When two settings share a qualifier name, the first one found is kept; TreeMap keeps the
        // keys sorted by name.
        Map<String, ConfigurationSetting> settings = types.singletons().qualifiedInstances(ConfigurationSetting.class)
                .stream().collect(
                        Collectors.toMap(q -> q.qualifier().name(), q -> q.get(),
                        (setting1, setting2) -> setting1,
                        TreeMap::new)
                );
        this.settings = settings;
        this.commandLineLog = commandLineLog;
	}
	
	  @Override
	  public int execute(Iterable<String> args) throws Exception 
	  {
	    ShellCommand shell = ShellCommand.from(system);
	    // Each command path gets its own handler: bare fusabase shows usage, and the install and
	    // uninstall paths run the matching method.
	    CommandLineInterface.Instance cli = BAAS_CLI.shell(shell)
	            .onInvoke(BAAS_COMMAND).call(this::showUsage)
	            .onInvoke(BAAS_COMMAND, INSTALL_SUBCOMMAND).call(this::install)
	            .onInvoke(BAAS_COMMAND, UNINSTALL_SUBCOMMAND).call(this::uninstall);
	    
	    // Only the top-level command is started here; choosing the subcommand from args is left to
	    // the CommandLineInterface.
	    CommandLineInterface.ExitStatus status = cli.command(BAAS_COMMAND).execute(log, system, args);
	    
	    // An error carried in the exit status is rethrown: as an Exception where it is one,
	    // otherwise cast to Error. Callers therefore see a throw instead of a status code.
	    if (status.error().isPresent()) {
	      Throwable t = status.error().get();
	      if (t instanceof Exception)
	        throw (Exception) t;
	      else 
	        throw (Error) t;
	    }

	    // Reached only when no error was recorded.
	    return status.status();
	  }
	  
	  ////////////////////
	 // Usage
	////////////////////
	  
	private CommandLineInterface.ExitStatus showUsage(CommandLineInterface.Request request) {
		// Usage is printed for the help option or when nothing follows fusabase; otherwise next()
		// passes the request on.
		if (request.isHelpOptionPresent() || request.args().isEmpty()) {
			return request.usage();
		}
		else {
			return request.next();
		}
	}
	
	  ////////////
	 // install
	////////////
	
	private CommandLineInterface.ExitStatus install(CommandLineInterface.Request request) {
		if (request.isHelpOptionPresent()) {
			return request.usage();
		} else {
			// Positional arguments are checked for emptiness before any option handling.
			request.checkArgsIsEmpty();
			
			try {
				//Read and validate options from command line
				SecureConfiguration cmdLineOptions = commandOptions(request);
				// Validation runs only when at least one option was collected; with none (no
				// log-folder and no default config folder) it is skipped.
				if (!cmdLineOptions.isEmpty()) {
					boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build().isValidOptions();
					if (!valid) {
						throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
					}
				}

				//Including required parameters needed for the action related main class
				SecureConfiguration installParams = ConfigurationMap.builder().add(requiredParameters()).add(cmdLineOptions).build();
				
				//Interactive prompt logic
		    	BAASInteractive.Builder build = BAASInteractive.builder(console, log)
		    			.installType(InstallType.INSTALL_BAAS)
		    			.cmdOptions(installParams)
		    			.showDBPools(true)
		    			.showMultipleOptions(true);
						
		    	// The merged parameters go in as cmdOptions, and the prompt results come back as
		    	// the full install option set used from here on.
		    	SecureConfiguration installOptions = build.build().gatherPromptsForInstall();
		    	
		    	//Display install parameters in diagnostics
		    	InstallUtils.lookValues(log, installOptions, BAAS_COMMAND);
		    	
		    	//Update the local configuration
		    	updateConfiguration(installOptions);
		    	
				//Call generic logic to install/uninstall/upgrade
		    	GenericPDBInstall.builder(log, installOptions).build();
		    	
			} catch (Exception e) {
				// Any failure from validation, prompting, configuration update or installation is
				// reported through request.error instead of propagating.
				return request.error(e);
			}

			return request.ok();
		}
	}
	
	///////////////
	// uninstall
	//////////////
	
	private CommandLineInterface.ExitStatus uninstall(CommandLineInterface.Request request) {
		if (request.isHelpOptionPresent()) {
			return request.usage();
		} else {
			request.checkArgsIsEmpty();
			
			try {
				//Read and validate options from command line
				SecureConfiguration cmdLineOptions = commandOptions(request);
				// Same validation rule as install: skipped when no options were collected.
				if (!cmdLineOptions.isEmpty()) {
					boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build().isValidOptions();
					if (!valid) {
						throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
					}
				}

				//Including required parameters needed for the action related main class
				SecureConfiguration installParams = ConfigurationMap.builder().add(requiredParameters()).add(cmdLineOptions).build();
				
				////////////////////////////////////////////////////////
				// Prompt user for uninstall details
				////////////////////////////////////////////////////////
		    	BAASInteractive.Builder build = BAASInteractive.builder(console, log)
		    			.installType(InstallType.UNINSTALL_BAAS)
		    			.cmdOptions(installParams)
		    			.showDBPools(true)
		    			.showMultipleOptions(false);
						
		    	// Unlike install, showMultipleOptions is false and the uninstall prompt set is
		    	// gathered.
		    	SecureConfiguration uninstallPromptResult = build.build().gatherPromptsForUninstall();
		    	
		    	///////////////////////////////////////////////////////////////////////////////
		    	// Prompt user to remove metadata and components or to keep metadata
		    	///////////////////////////////////////////////////////////////////////////////
		    	ConfigurationMap.Builder uninstallOptionsBuilder = ConfigurationMap.builder(); 
		    	// The removal mode is prompted after the other uninstall prompts, and its answer
		    	// text, or null, is stored as baas_uninstall_mode.
		    	uninstallOptionsBuilder.add("baas_uninstall_mode", promptUninstallOptions());
		    	uninstallOptionsBuilder.add(uninstallPromptResult);
		    	uninstallOptionsBuilder.add(installParams);
		    	// These fixed entries mark the run as an uninstall and set feature.fusabase, the
		    	// flag named in the servlets' @EnabledBy, to false in the options written below.
		    	uninstallOptionsBuilder.add("installer", "uninstall");
		    	uninstallOptionsBuilder.add("feature.fusabase", "false");
		    	
	    		SecureConfiguration uninstallOptions = uninstallOptionsBuilder.build();
		    	
		    	//Display uninstall parameters and update the local configuration
		    	InstallUtils.lookValues(log, uninstallOptions, BAAS_COMMAND + " uninstall");
		    	// The configuration is updated before GenericPDBInstall runs, the same order as in
		    	// install.
		    	updateConfiguration(uninstallOptions);
		    	
				//Call generic logic to install/uninstall/upgrade
		    	GenericPDBInstall.builder(log, uninstallOptions).build();
		    	
			} catch (Exception e) {
				return request.error(e);
			}

			return request.ok();
		}
	}


	  //////////////////////////
	 // CommandLine Arguments
	//////////////////////////
	
	// Read the custom options entered via command line
	private SecureConfiguration commandOptions(CommandLineInterface.Request request) {
		// Collects only log-folder and, when absent, a default config path; no other options are
		// copied here.
		ConfigurationMap.Builder cmdOptions = ConfigurationMap.builder();
		if (request.option(LOG_FOLDER_OPTION).isPresent()) {
			cmdOptions.add(LOG_FOLDER_OPTION, String.class.cast(request.option(LOG_FOLDER_OPTION).as(String.class)));
		}
		    // A user-supplied config option takes precedence; the default folder is added only
		    // when config is missing and the folder is non-null, and the addition is logged at
		    // fine level.
		    if (!request.option("config").isPresent()) {
		    	if (defaultConfigFolder != null) {
		            cmdOptions.add("config", defaultConfigFolder.toAbsolutePath().toString());
		            request.log().fine("Adding command line options - Key: " + "config" + " Value: "
		                    + defaultConfigFolder.toAbsolutePath().toString());
		    	}
		    }
		return cmdOptions.build();
	}
	
	// Add any required parameters needed for the action related main class
	private SecureConfiguration requiredParameters() {
		// Fixed entries added to every install and uninstall: the name and version come from
		// BAASMessages, and the abbreviation is baas.
		return ConfigurationMap.builder()
				.add("product.name", BAASMessages.get("PRODUCT_NAME"))
				.add("product.abbreviation", BAAS_ABBRV_INTERNAL)
				.add("product.version", prodVersion())
				.add("schema.name", schemaName())
				.build();
	}

	private String prodVersion() {
		return BAASMessages.get("PRODUCT_VERSION");
	}
	
	private String schemaName() {
		return "BAAS_TEST";
	}

	  /////////////////////////////////////
	 // Update configuration file based on install settings passed via command line
	/////////////////////////////////////
	
	private void updateConfiguration(SecureConfiguration installSettings) throws Exception {
		//Record which feature is being installed
		installSettings.toMap().put("install.type", new TextImpl(BAAS_ABBRV_INTERNAL));
		// toMap() is read twice: the first call records install.type=baas, and the second is the
		// base of updatedSettings, to which installSettings is then added.
		SecureConfiguration updatedSettings = ConfigurationMap.from(installSettings.toMap()).modify()
                .add(installSettings).build();
		// Receives the log, the setting definitions gathered in the constructor and the merged
		// values; null is passed as its last argument.
		LocalConfigSetup localConfig = new LocalConfigSetup(commandLineLog, settings, updatedSettings, null);
        localConfig.updateConfiguration();
	}

	private String promptUninstallOptions() throws Exception {
		// Two options in this order: remove metadata and components, or keep metadata.
		Prompt continuePrompt = Prompt.builder()
				.headingInstruction(BAASMessages.from("HDR_PROMPT_UNINSTALL_OPTION"))
				.addOption(BAASMessages.from("OPT_UNINSTALL_METADATA_AND_COMPONENTS"))
				.addOption(BAASMessages.from("OPT_UNINSTALL_KEEP_METADATA"))
				.build();
		
		// The answer's text is returned as given, or null when the prompt returns nothing.
		TextOrTextSecret promptResult = continuePrompt.prompt(this.console, "1");
		return promptResult != null ? promptResult.getText() : null;
	}
	
	  ////////////////////////////
	 // CommandLine Instructions 
	////////////////////////////
	
	private static final CommandLineInterface BAAS_CLI = CommandLine.cli()
	          .modify()
	            .startCommand(BAAS_COMMAND, BAASMessages.from("BAAS_COMMAND_DESCRIPTION"))
	              .startCommand(INSTALL_SUBCOMMAND, BAASMessages.from("BAAS_INSTALL_DESCRIPTION"))
	                .option(CommandLineInterface.Option.builder(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"), OptionArguments.FOLDER))
	              .endCommand()
	              .startCommand(UNINSTALL_SUBCOMMAND, BAASMessages.from("BAAS_UNINSTALL_DESCRIPTION"))
	              	.option(CommandLineInterface.Option.builder(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"), OptionArguments.FOLDER))
	              .endCommand()
	            .endCommand()
	            .build();

}
