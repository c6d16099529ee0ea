/*
 * Stand-in for ORDS's resource-module engine: reads resource modules from class path XML files (a module's base path,
 * its URI templates, each template's handlers by method) and serves their handlers on the request's connection.
 * Handlers: 'json/item' (a query; its first row as a JSON object, 404 without one) and 'plsql/block' (a block; the
 * implicit OUT bind :status_code gives the status, OUT parameters of source type RESPONSE the JSON body). Binds: the
 * template's parameters, :body_text, :current_user (the connection's session user), else the query parameter.
 */
package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceModuleDelegates {

    private static final Pattern BIND = Pattern.compile("'(?:[^']|'')*'|:([A-Za-z_][A-Za-z0-9_]*)");

    private final Connection conn;

    @Inject
    public ResourceModuleDelegates(Connection conn) {
        this.conn = conn;
    }

    public ResourceModuleDelegate using(String[] classpathXmls) throws IOException {
        List<Handler> handlers = new ArrayList<>();
        for (String xml : classpathXmls) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(xml)) {
                if (in == null) {
                    throw new IOException("No resource module " + xml);
                }
                Element module = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                for (Element template : children(module, "template")) {
                    String[] pattern = (module.getAttribute("base_path") + template.getAttribute("pattern")).replaceFirst("^/", "").split("/");
                    for (Element handler : children(template, "handler")) {
                        Map<String, String> responseParams = new HashMap<>();
                        for (Element p : children(handler, "parameter")) {
                            if (p.getAttribute("source_type").equals("RESPONSE")) {
                                responseParams.put(p.getAttribute("bind_variable"), p.getAttribute("name"));
                            }
                        }
                        handlers.add(new Handler(pattern, handler.getAttribute("method"), handler.getAttribute("source_type"),
                            children(handler, "source").get(0).getTextContent().strip(), responseParams));
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(xml + ": " + e.getMessage(), e);
            }
        }
        return (request, response) -> {
            HttpServletRequest req = (HttpServletRequest) request;
            for (Handler handler : handlers) {
                Map<String, String> params = handler.match(req);
                if (params != null) {
                    try {
                        handler.serve(conn, req, (HttpServletResponse) response, params);
                    } catch (SQLException e) {
                        throw new ServletException(e);
                    }
                    return true;
                }
            }
            return false;
        };
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static final class Handler {
        final String[] pattern;
        final String method;
        final String sourceType;
        final String source;
        final Map<String, String> responseParams;

        Handler(String[] pattern, String method, String sourceType, String source, Map<String, String> responseParams) {
            this.pattern = pattern;
            this.method = method;
            this.sourceType = sourceType;
            this.source = source;
            this.responseParams = responseParams;
        }

        /** The template parameters when the request path ends with the module's base path and this template. */
        Map<String, String> match(HttpServletRequest req) {
            String[] path = req.getRequestURI().split("/", -1);
            int offset = path.length - pattern.length;
            if (!req.getMethod().equals(method) || offset < 0) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                String part = URLDecoder.decode(path[offset + i], StandardCharsets.UTF_8);
                if (pattern[i].startsWith(":") && !part.isEmpty()) {
                    params.put(pattern[i].substring(1), part);
                } else if (!pattern[i].equals(part)) {
                    return null;
                }
            }
            return params;
        }

        void serve(Connection conn, HttpServletRequest req, HttpServletResponse resp, Map<String, String> params)
                throws SQLException, IOException {
            List<String> binds = new ArrayList<>();
            Matcher m = BIND.matcher(source);
            StringBuffer sql = new StringBuffer();
            while (m.find()) {
                if (m.group(1) != null) {
                    binds.add(m.group(1).toLowerCase(Locale.ROOT));
                    m.appendReplacement(sql, "?");
                }
            }
            m.appendTail(sql);
            JsonObjectBuilder body = Json.createObjectBuilder();
            int status = HttpServletResponse.SC_OK;
            if (sourceType.equals("json/item")) {
                try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                    for (int i = 0; i < binds.size(); i++) {
                        stmt.setString(i + 1, value(conn, req, params, binds.get(i)));
                    }
                    try (ResultSet rs = stmt.executeQuery()) {
                        ResultSetMetaData meta = rs.getMetaData();
                        if (!rs.next()) {
                            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                            return;
                        }
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            Object v = rs.getObject(i);
                            String name = meta.getColumnLabel(i).toLowerCase(Locale.ROOT);
                            if (v == null) {
                                body.addNull(name);
                            } else if (v instanceof Number) {
                                body.add(name, new BigDecimal(v.toString()));
                            } else {
                                body.add(name, v.toString());
                            }
                        }
                    }
                }
            } else if (sourceType.equals("plsql/block")) {
                try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
                    for (int i = 0; i < binds.size(); i++) {
                        String name = binds.get(i);
                        if (name.equals("status_code")) {
                            stmt.registerOutParameter(i + 1, Types.INTEGER);
                        } else if (responseParams.containsKey(name)) {
                            stmt.registerOutParameter(i + 1, Types.VARCHAR);
                        } else {
                            stmt.setString(i + 1, value(conn, req, params, name));
                        }
                    }
                    stmt.execute();
                    for (int i = 0; i < binds.size(); i++) {
                        String name = binds.get(i);
                        if (name.equals("status_code")) {
                            int code = stmt.getInt(i + 1);
                            status = stmt.wasNull() ? status : code;
                        } else if (responseParams.containsKey(name) && stmt.getString(i + 1) != null) {
                            body.add(responseParams.get(name), stmt.getString(i + 1));
                        }
                    }
                }
            } else {
                // Any other source type, such as json/collection, which ORDS serves, fails here
                // with an SQLException that the delegate turns into a ServletException.
                throw new SQLException("Source type not served by the stand-in: " + sourceType);
            }
            resp.setStatus(status);
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(body.build().toString());
        }

        private static String value(Connection conn, HttpServletRequest req, Map<String, String> params, String name)
                throws SQLException, IOException {
            if (params.containsKey(name)) {
                return params.get(name);
            }
            switch (name) {
                case "body_text":
                    return new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Here :current_user is the database session user of the connection, whereas ORDS
                // binds the user authenticated for the request, or null when there is none.
                case "current_user":
                    try (PreparedStatement s = conn.prepareStatement("select sys_context('USERENV', 'SESSION_USER') from dual");
                         ResultSet rs = s.executeQuery()) {
                        return rs.next() ? rs.getString(1) : null;
                    }
                default:
                    return req.getParameter(name);
            }
        }
    }
}
