/* Stand-in for the ORDS plug-in API: gives the route match of the request being served. */
package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

public interface PathTemplates {
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
