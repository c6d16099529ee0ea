/*
 * Gives every BaaS servlet a common step before dispatch. service() takes project_id from the
 * matched route, builds the project and sets its database context, then builds each verifier
 * listed in the subclass's Verifiers annotation and runs them in the order listed. Only when all
 * of them pass does it call the normal dispatch. create() is a small reflective injector: it fills
 * constructor parameters with the servlet's connection, log and routes and the request's
 * SecureConfiguration, and builds any other parameter type the same way.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Base of the BaaS servlets: finds the request's project, runs the servlet's {@link Verifiers} in order, then hands
 * the request on to doGet, doPost, ...
 */
public abstract class BAASOperationServlet extends HttpServletBase {

    private static final long serialVersionUID = 1L;

    protected final Connection conn;
    protected final Log log;
    protected final PathTemplates pathTemplates;
    /**
     * Set by service() before dispatch for routes that carry a project_id, so subclass handlers
     * can read it.
     */
    protected BAAS.Project project;
    /**
     * Read from the request attribute in service() before any verifier is built, because create()
     * hands it to constructors that ask for SecureConfiguration.
     */
    private SecureConfiguration configuration;

    protected BAASOperationServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        this.conn = conn;
        this.log = log;
        this.pathTemplates = pathTemplates;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        // When no template matches or the route has no project_id, the project step is skipped;
        // the verifiers still run.
        String projectId = match == null ? null : match.parameters().get("project_id");
        if (projectId != null) {
            project = new BAAS.Project(conn, log, projectId);
            try {
                project.setContext();
            } catch (SQLException e) {
                log.warning(e);
                BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                return;
            }
        }
        configuration = (SecureConfiguration) req.getAttribute(SecureConfiguration.class.getName());
        Verifiers verifiers = getClass().getAnnotation(Verifiers.class);
        if (verifiers != null) {
            // The first verifier to throw ends the request, so later verifiers never see it.
            for (Class<? extends BAASVerifier> type : verifiers.value()) {
                try {
                    instance(type).verify(req);
                } catch (BAASVerifier.Exception e) {
                    // Sends the JSON error object when the exception carries one and the message
                    // text otherwise, in both cases with the exception's status code, e.g. 429
                    // from the rate limiter.
                    if (e.hasErrorObject()) {
                        BAAS.Response.onError(resp, e.statusCode, e.getErrorObject());
                    } else {
                        BAAS.Response.onError(resp, e.statusCode, e.getMessage());
                    }
                    return;
                }
            }
        }
        super.service(req, resp);
    }

    /** Builds a verifier through its injected constructor, with this request's connection, log, routes and configuration. */
    private Object create(Class<?> type) throws ServletException {
        // The four shared types are returned as they are rather than constructed, so every
        // verifier gets the same instances.
        if (type == Connection.class) {
            return conn;
        }
        if (type == Log.class) {
            return log;
        }
        if (type == PathTemplates.class) {
            return pathTemplates;
        }
        if (type == SecureConfiguration.class) {
            return configuration;
        }
        try {
            Constructor<?> ctor = null;
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                // An @Inject constructor always replaces an earlier pick, while a no-argument one
                // is taken only when nothing has been picked yet, so it acts as the fallback.
                if (c.isAnnotationPresent(Inject.class) || (ctor == null && c.getParameterCount() == 0)) {
                    ctor = c;
                }
            }
            if (ctor == null) {
                throw new ServletException("No injectable constructor in " + type.getName());
            }
            Class<?>[] params = ctor.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // Each parameter is resolved by a recursive call, so a parameter of any other
                // class is built through its own constructor.
                args[i] = create(params[i]);
            }
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    private BAASVerifier instance(Class<? extends BAASVerifier> type) throws ServletException {
        return type.cast(create(type));
    }
}
