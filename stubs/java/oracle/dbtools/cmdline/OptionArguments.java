/* Stand-in for ORDS's kinds of option argument: what follows an option on the command line. */
package oracle.dbtools.cmdline;

public enum OptionArguments {
    FOLDER
}
