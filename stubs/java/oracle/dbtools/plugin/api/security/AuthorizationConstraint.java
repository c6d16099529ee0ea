/* Stand-in for the ORDS plug-in API: a marker for what a request must be authorized for. */
package oracle.dbtools.plugin.api.security;

public interface AuthorizationConstraint {
}
