/*
 * Stand-in for the ORDS request pipeline: routes each request by the plug-ins' @Dispatches/@PathTemplate, signs in
 * HTTP Basic users from the settings, builds the servlet for the request through its @Inject constructor, applies
 * @CORS and the privilege its getConstraint names (the user's roles in the settings), runs the servlet on a connection
 * of the stand-in database, and maps the ORDS error exceptions to statuses.
 */
package standin;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.security.annotations.Privilege;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

final class Dispatcher extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String MATCH = "standin.match";

    private final transient Properties settings;
    private final transient Database db;
    private final transient List<Route> routes = new ArrayList<>();
    private final transient Map<Class<?>, Object> singletons = new HashMap<>();
    private final transient Set<String> originSources = new LinkedHashSet<>();
    private final transient List<Class<?>> privilegeSources = new ArrayList<>();

    Dispatcher(Properties settings, Database db) throws IOException {
        this.settings = settings;
        this.db = db;
        singletons.put(SecureEntropy.class, new SecureEntropy());
        // the instance's secrets: its key store's key (crypto.key)
        singletons.put(SecureConfiguration.class, ConfigurationMap.builder()
            .add("crypto.key", Secrets.getInstance().secret(settings.getProperty("crypto.key"))).build());
        singletons.put(JSONStreams.class, new JsonStreams());
        singletons.put(PrivilegeConstraints.class, (PrivilegeConstraints) PrivilegeConstraint::new);
        for (Class<?> type : providers()) {
            if (HasPrivileges.class.isAssignableFrom(type)) {
                privilegeSources.add(type);
            }
            Dispatches dispatches = type.getAnnotation(Dispatches.class);
            EnabledBy enabledBy = type.getAnnotation(EnabledBy.class);
            if (dispatches == null || !HttpServletBase.class.isAssignableFrom(type)
                    || (enabledBy != null && !Boolean.parseBoolean(settings.getProperty(enabledBy.value())))) {
                continue;
            }
            BelongsTo belongsTo = type.getAnnotation(BelongsTo.class);
            String mount = settings.getProperty("ords.base", "/ords/baas")
                + (belongsTo != null && belongsTo.value().equals("ords-db-api") ? settings.getProperty("ords.db-api", "/_/db-api/stable") : "");
            for (PathTemplate template : dispatches.value()) {
                routes.add(new Route(type.asSubclass(HttpServletBase.class), template, (mount + template.value()).split("/", -1)));
            }
            CORS cors = type.getAnnotation(CORS.class);
            if (cors != null && !cors.dynamicAllowedOriginsSource().isEmpty()) {
                originSources.add(cors.dynamicAllowedOriginsSource());
            }
        }
    }

    /** The @Provides classes under the class path's 'oracle' folders. */
    static List<Class<?>> providers() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> found = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources("oracle");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (!root.getProtocol().equals("file")) {
                continue;
            }
            Path base = Paths.get(new File(root.getPath()).getParent());
            try (Stream<Path> files = Files.walk(Paths.get(new File(root.getPath()).getPath()))) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = base.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    try {
                        Class<?> type = Class.forName(name, false, loader);
                        if (type.isAnnotationPresent(Provides.class) && !Modifier.isAbstract(type.getModifiers())) {
                            found.add(type);
                        }
                    } catch (LinkageError | ClassNotFoundException e) {
                        // not loadable here: not a plug-in of this build
                    }
                }
            }
        }
        return found;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Match match = null;
        for (Route route : routes) {
            Match m = route.match(req.getRequestURI());
            if (m != null && (match == null || m.literals > match.literals)) {
                match = m;
            }
        }
        if (match == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String[] methods = match.route.template.methods();
        boolean preflight = req.getMethod().equals("OPTIONS") && req.getHeader("Access-Control-Request-Method") != null;
        if (!preflight && methods.length > 0 && !Arrays.asList(methods).contains(req.getMethod())) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        String user = null;
        String authorization = req.getHeader("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            String password = settings.getProperty("users." + pair[0] + ".password");
            if (pair.length < 2 || password == null || !password.equals(pair[1])) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"ords\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            user = pair[0];
        }
        try (Connection conn = db.connect(user)) {
            try {
                req.setAttribute(MATCH, match);
                req.setAttribute(SecureConfiguration.class.getName(), singletons.get(SecureConfiguration.class));
                for (String source : originSources) {
                    req.setAttribute(source, property(conn, source));
                }
                if (cors(match.route, req, resp, preflight) || !member(match, user, conn, resp)) {
                    return;
                }
                Map<Class<?>, Object> scope = new HashMap<>(singletons);
                scope.put(Connection.class, conn);
                scope.put(PathTemplates.class, (PathTemplates) r -> (PathTemplateMatch) r.getAttribute(MATCH));
                HttpServletBase servlet = (HttpServletBase) build(match.route.type, scope);
                if (!authorized(servlet.getConstraint(req), user, scope, resp)) {
                    return;
                }
                HeldResponse held = new HeldResponse(resp);
                servlet.service(buffered(req), held);
                conn.commit();
                held.release();
            } catch (RuntimeException | ServletException | IOException | SQLException e) {
                conn.rollback();
                int status = e instanceof BadRequestException ? 400 : e instanceof ServiceUnavailableException ? 503 : 500;
                new JulLog(Dispatcher.class.getName()).warning(e);
                if (!resp.isCommitted()) {
                    resp.sendError(status, String.valueOf(e.getMessage()));
                }
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }

    /** The request with its body read in full, as ORDS hands it over; form bodies are left to the container. */
    private static HttpServletRequest buffered(HttpServletRequest req) throws IOException {
        String type = req.getContentType();
        return type != null && type.startsWith("application/x-www-form-urlencoded") ? req
            : new HttpRequests().modify(req).body(req.getInputStream()).build();
    }

    /** Adds the CORS headers of an allowed origin; answers a preflight. True when the request is answered. */
    private boolean cors(Route route, HttpServletRequest req, HttpServletResponse resp, boolean preflight) {
        CORS cors = route.type.getAnnotation(CORS.class);
        String origin = req.getHeader("Origin");
        if (cors != null && origin != null) {
            Object allowed = req.getAttribute(cors.dynamicAllowedOriginsSource());
            if (allowed != null && Arrays.asList(allowed.toString().split("\\s+")).contains(origin)) {
                resp.setHeader("Access-Control-Allow-Origin", origin);
                resp.setHeader("Access-Control-Allow-Credentials", "true");
                resp.addHeader("Vary", "Origin");
                if (preflight) {
                    String[] methods = route.template.methods();
                    resp.setHeader("Access-Control-Allow-Methods", methods.length > 0 ? String.join(", ", methods) : "GET, POST, PUT, DELETE");
                    String headers = req.getHeader("Access-Control-Request-Headers");
                    if (headers != null) {
                        resp.setHeader("Access-Control-Allow-Headers", headers);
                    }
                }
            }
        }
        if (preflight) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        return preflight;
    }

    private static String property(Connection conn, String key) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("select value from ords_metadata.user_ords_properties where key = ?")) {
            s.setString(1, key);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * ORDS's own check of the BaaS console: a /_/baas-panel/ request needs a signed-in user (else 401) who is a
     * member of the path's project (else 403).
     */
    private static boolean member(Match match, String user, Connection conn, HttpServletResponse resp) throws SQLException, IOException {
        if (!match.route.template.value().startsWith("/_/baas-panel/")) {
            return true;
        }
        if (user == null) {
            return challenge(resp);
        }
        try (PreparedStatement s = conn.prepareStatement("SELECT 1 FROM baas_project_members WHERE project_id = ? AND user_name = ?")) {
            s.setString(1, match.params.get("project_id"));
            s.setString(2, user);
            try (ResultSet rs = s.executeQuery()) {
                boolean found = rs.next();
                if (!found) {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                }
                return found;
            }
        }
    }

    /** Answers 401 with the Basic challenge; false. */
    private static boolean challenge(HttpServletResponse resp) throws IOException {
        resp.setHeader("WWW-Authenticate", "Basic realm=\"ords\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }

    /** The constraint PrivilegeConstraints gives: the request needs the named privilege. */
    private static final class PrivilegeConstraint implements AuthorizationConstraint {
        final String privilege;

        PrivilegeConstraint(String privilege) {
            this.privilege = privilege;
        }
    }

    /**
     * Whether the signed-in user meets the constraint: for a privilege, holds one of its roles (settings
     * users.NAME.roles) as the HasPrivileges components declare them. Otherwise answers 401 (no user) or 403.
     */
    private boolean authorized(AuthorizationConstraint constraint, String user, Map<Class<?>, Object> scope,
            HttpServletResponse resp) throws ServletException, IOException {
        if (!(constraint instanceof PrivilegeConstraint)) {
            return true;
        }
        if (user == null) {
            return challenge(resp);
        }
        List<String> roles = Arrays.asList(settings.getProperty("users." + user + ".roles", "").split("\\s*,\\s*"));
        for (Class<?> source : privilegeSources) {
            Privilege privilege = ((HasPrivileges) build(source, scope)).privilege(((PrivilegeConstraint) constraint).privilege);
            if (privilege != null && Arrays.stream(privilege.roles()).anyMatch(roles::contains)) {
                return true;
            }
        }
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    /** Builds a component for this request through its @Inject (or no-argument) constructor. */
    private Object build(Class<?> type, Map<Class<?>, Object> scope) throws ServletException {
        if (scope.containsKey(type)) {
            return scope.get(type);
        }
        Constructor<?> ctor = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.isAnnotationPresent(Inject.class) || (ctor == null && c.getParameterCount() == 0)) {
                ctor = c;
            }
        }
        if (ctor == null) {
            throw new ServletException("Cannot inject " + type.getName());
        }
        Class<?>[] params = ctor.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = params[i] == Log.class ? new JulLog(type.getName()) : build(params[i], scope);
        }
        try {
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    private static final class Route {
        final Class<? extends HttpServletBase> type;
        final PathTemplate template;
        final String[] segments;

        Route(Class<? extends HttpServletBase> type, PathTemplate template, String[] segments) {
            this.type = type;
            this.template = template;
            this.segments = segments;
        }

        /** The match of a raw request path: literal segments equal, ':a' or ':a,b' segments non-empty. */
        Match match(String path) {
            String[] parts = path.split("/", -1);
            if (parts.length != segments.length) {
                return null;
            }
            Params params = new Params();
            int literals = 0;
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith(":")) {
                    if (parts[i].isEmpty()) {
                        return null;
                    }
                    String[] names = segments[i].substring(1).split(",");
                    String value = decode(parts[i]);
                    if (names.length == 2) {
                        int comma = value.indexOf(',');
                        params.put(names[0], comma < 0 ? value : value.substring(0, comma));
                        params.put(names[1], comma < 0 ? null : value.substring(comma + 1));
                    } else {
                        params.put(names[0], value);
                    }
                } else if (segments[i].equals(parts[i])) {
                    literals++;
                } else {
                    return null;
                }
            }
            return new Match(this, params, literals);
        }

        private static String decode(String segment) {
            return java.net.URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }

    private static final class Params extends LinkedHashMap<String, String> implements MultiMap<String, String> {
        private static final long serialVersionUID = 1L;
    }

    private static final class Match implements PathTemplateMatch {
        final Route route;
        final Params params;
        final int literals;

        Match(Route route, Params params, int literals) {
            this.route = route;
            this.params = params;
            this.literals = literals;
        }

        @Override
        public String name() {
            return route.template.name();
        }

        @Override
        public String pattern() {
            return route.template.value();
        }

        @Override
        public MultiMap<String, String> parameters() {
            return params;
        }

        @Override
        public MultiMap<String, String> parameters(boolean decoded) {
            return params;
        }
    }
}
