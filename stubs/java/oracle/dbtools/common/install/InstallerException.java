/* Stand-in for the ORDS installer's error: an install or uninstall that cannot go on, with the message for the user. */
package oracle.dbtools.common.install;

public class InstallerException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstallerException(String message) {
        super(message);
    }
}
