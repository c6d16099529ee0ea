/* Stand-in for the ORDS plug-in API servlet base: a servlet with an optional authorization constraint. */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public abstract class HttpServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        return null;
    }
}
