/* Stand-in for the ORDS plug-in API: a matched route, its template as written and its decoded ':name' values. */
package oracle.dbtools.plugin.api.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

public interface PathTemplateMatch {
    String name();
    String pattern();
    MultiMap<String, String> parameters();
    MultiMap<String, String> parameters(boolean decoded);
}
