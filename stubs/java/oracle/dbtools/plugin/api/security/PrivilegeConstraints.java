/* Stand-in for the ORDS plug-in API: the constraint that a request needs the named privilege (standin.Dispatcher checks it). */
package oracle.dbtools.plugin.api.security;

public interface PrivilegeConstraints {
    AuthorizationConstraint constraint(String privilegeName);
}
