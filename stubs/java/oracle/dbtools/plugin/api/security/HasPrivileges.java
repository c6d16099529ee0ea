/* Stand-in for the ORDS plug-in API: a component declaring privileges and the roles that hold them. */
package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

public interface HasPrivileges {
    /** The privilege of that name, or null when this component does not declare it. */
    Privilege privilege(String name);
}
