/* Stand-in for ORDS's handle on a set of resource modules: serves the requests they define. */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface ResourceModuleDelegate {

    /** Serves the request when one of the modules has a handler for it; false when none has. */
    boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
