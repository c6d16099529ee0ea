/* Stand-in for the ORDS installer's kinds of install. */
package oracle.dbtools.installer.api;

public enum InstallType {
    INSTALL_BAAS,
    UNINSTALL_BAAS
}
