/* Stand-in for the ORDS plug-in API map type (only its Map view is used). */
package oracle.dbtools.plugin.api.collections;

import java.util.Map;

public interface MultiMap<K, V> extends Map<K, V> {
}
