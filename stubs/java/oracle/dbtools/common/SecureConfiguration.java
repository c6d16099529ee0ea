/* Stand-in for ORDS's configuration values (plain or secret) by key; toMap() is the live, changeable map. */
package oracle.dbtools.common;

import java.util.Map;

public interface SecureConfiguration {
    boolean isEmpty();

    Map<String, TextOrTextSecret> toMap();
}
