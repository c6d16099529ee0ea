/*
 * Stand-in for Oracle Database: H2 in Oracle mode, created from standin-schema.sql and an optional seed script.
 * Plain SQL goes to H2 (Oracle ':name' binds become '?'). A PL/SQL block (text starting with BEGIN or DECLARE) is
 * answered by the Java procedure whose name it calls (see Procedures), with the block's '?' binds in order.
 * Session context (sys_context) is kept in H2 session variables, so plain SQL can read it too.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Unlike Oracle Database, a PL/SQL block is never run as PL/SQL here: only one Java procedure
 * named in it is called, and the block's other statements, variables and calls are ignored.
 */
public final class Database {

    /** A stored procedure of the stand-in, called with the binds of the block that names it. */
    public interface Procedure {
        void call(Call call) throws SQLException;
    }

    private static final Map<String, Procedure> PROCEDURES = new HashMap<>();

    static {
        Procedures.register(PROCEDURES);
    }

    private final String url;

    public Database(String url) {
        this.url = url;
    }

    /** Creates the schema, then runs the seed script when one is given. */
    public static Database open(String url, Path seed) throws SQLException, IOException {
        Database db = new Database(url);
        try (Connection c = DriverManager.getConnection(url);
             InputStream schema = Database.class.getResourceAsStream("/standin-schema.sql")) {
            RunScript.execute(c, new InputStreamReader(schema, StandardCharsets.UTF_8));
            if (seed != null) {
                try (Reader r = Files.newBufferedReader(seed)) {
                    RunScript.execute(c, r);
                }
            }
        }
        return db;
    }

    public String url() {
        return url;
    }

    /** The database for other users of it (the Mongo tenants sign in as its users); DB_CLOSE_DELAY is the creator's. */
    public DataSource dataSource() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(url.replaceAll("(?i);DB_CLOSE_DELAY=[^;]*", ""));
        return ds;
    }

    /** A connection for the given user (null: no signed-in user), as ORDS hands one to each request. */
    public Connection connect(String user) throws SQLException {
        Connection real = DriverManager.getConnection(url);
        setContext(real, "USERENV", "SESSION_USER", user);
        real.setAutoCommit(false);
        return (Connection) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] { Connection.class },
            new ConnectionHandler(real));
    }

    /** sys_context(namespace, key) over the session's variables; H2 calls it for SYS_CONTEXT in plain SQL. */
    public static String sysContext(Connection c, String namespace, String key) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + variable(namespace, key))) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void setContext(Connection c, String namespace, String key, String value) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SET " + variable(namespace, key) + " = ?")) {
            s.setString(1, value);
            s.execute();
        }
    }

    private static String variable(String namespace, String key) {
        return ("@" + namespace + "_" + key).toUpperCase(Locale.ROOT).replaceAll("[^@A-Z0-9_]", "_");
    }

    static boolean isPlsql(String sql) {
        String head = sql.stripLeading().toUpperCase(Locale.ROOT);
        return head.startsWith("BEGIN") || head.startsWith("DECLARE");
    }

    /**
     * Oracle ':name' binds outside quotes become JDBC '?' binds. Oracle types a bind by its value, H2 by its place,
     * which a select list does not give: the project binds only strings by name, so these are typed VARCHAR.
     */
    static String positionalBinds(String sql) {
        StringBuilder out = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                out.append("CAST(? AS VARCHAR)");
                i = end - 1;
                continue;
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Names are scanned left to right, and the first identifier followed by '(' that is a
     * registered procedure wins, so a block calling two registered procedures runs only the first
     * one, where Oracle would run both.
     */
    private static Procedure procedureOf(String block) throws SQLException {
        Matcher m = Pattern.compile("([A-Za-z_][A-Za-z0-9_$#]*)\\s*\\(").matcher(block);
        while (m.find()) {
            Procedure p = PROCEDURES.get(m.group(1).toUpperCase(Locale.ROOT));
            if (p != null) {
                return p;
            }
        }
        throw new SQLException("ORA-06550: no procedure of the stand-in database is called in: " + block.strip());
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection real;

        ConnectionHandler(Connection real) {
            this.real = real;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ((name.equals("prepareCall") || name.equals("prepareStatement")) && args[0] instanceof String) {
                String sql = (String) args[0];
                if (isPlsql(sql)) {
                    return Proxy.newProxyInstance(Database.class.getClassLoader(),
                        new Class<?>[] { CallableStatement.class }, new Call(real, (Connection) proxy, sql));
                }
                args = args.clone();
                args[0] = positionalBinds(sql.replaceAll("\"\\.([A-Za-z][\\w$]*#[\\w$#]*)", "\".\"$1\""));
            }
            try {
                return Database.invoke(method, real, args);
            } catch (SQLException e) {
                if (e.getErrorCode() == 42102 || e.getErrorCode() == 90079) {
                    throw new SQLException("ORA-00942: table or view does not exist: " + e.getMessage(), "42000", 942, e);
                }
                throw e;
            }
        }
    }

    /** One PL/SQL block: collects its binds, runs its procedure on execute, and gives back the OUT values. */
    public static final class Call implements InvocationHandler {
        private final Connection db;
        private final Connection proxy;
        private final String block;
        private final Map<Integer, Object> values = new HashMap<>();
        private boolean wasNull;

        Call(Connection db, Connection proxy, String block) {
            this.db = db;
            this.proxy = proxy;
            this.block = block;
        }

        /** The H2 connection of the session. */
        public Connection db() {
            return db;
        }

        public String block() {
            return block;
        }

        /** The IN value of bind i (1-based): a String, number, byte[] (BLOB) or null. */
        public Object in(int i) {
            return values.get(i);
        }

        public String string(int i) {
            Object v = values.get(i);
            return v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
        }

        /** Writes the OUT value of bind i. */
        public void out(int i, Object value) {
            values.put(i, value);
        }

        public String context(String namespace, String key) throws SQLException {
            return sysContext(db, namespace, key);
        }

        public void setContext(String namespace, String key, String value) throws SQLException {
            Database.setContext(db, namespace, key, value);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Each setter by index keeps only its value: the SQL type given to setNull and any
            // length or scale argument are ignored, unlike JDBC drivers, which use them.
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                values.put((Integer) args[0], name.equals("setNull") ? null : inValue(args[1]));
                return null;
            }
            switch (name) {
                case "registerOutParameter":
                    values.putIfAbsent((Integer) args[0], null);
                    return null;
                case "execute":
                    procedureOf(block).call(this);
                    return false;
                case "executeUpdate":
                    procedureOf(block).call(this);
                    return 0;
                case "wasNull":
                    return wasNull;
                case "getConnection":
                    return proxy;
                // Closing does nothing here, and isClosed always answers false, unlike JDBC, where
                // a closed statement reports true and refuses further use.
                case "close": case "closeOnCompletion": case "clearParameters": case "setQueryTimeout": case "addBatch":
                    return null;
                case "isClosed":
                    return false;
                // unwrap hands back this proxy for any interface even though isWrapperFor answers
                // false, whereas JDBC's unwrap throws SQLException when the object is not a
                // wrapper for the interface.
                case "unwrap":
                    return self;
                case "isWrapperFor":
                    return false;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return block;
                default:
                    break;
            }
            if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer) {
                return outValue(name, values.get((Integer) args[0]));
            }
            throw new SQLException("Not supported by the stand-in database: CallableStatement." + name);
        }

        private Object inValue(Object v) throws SQLException, IOException {
            if (v instanceof Blob) {
                Blob b = (Blob) v;
                return b.getBytes(1, (int) b.length());
            }
            if (v instanceof Clob) {
                Clob c = (Clob) v;
                return c.getSubString(1, (int) c.length());
            }
            if (v instanceof InputStream) {
                return ((InputStream) v).readAllBytes();
            }
            if (v instanceof Reader) {
                StringBuilder sb = new StringBuilder();
                ((Reader) v).transferTo(new java.io.StringWriter() {
                    @Override
                    public void write(char[] cbuf, int off, int len) {
                        sb.append(cbuf, off, len);
                    }
                });
                return sb.toString();
            }
            return v;
        }

        private Object outValue(String getter, Object v) throws SQLException {
            wasNull = v == null;
            switch (getter) {
                case "getInt":
                    return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
                case "getLong":
                    return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
                case "getString":
                    return v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
                case "getBytes":
                    return v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : v;
                case "getBlob":
                    if (v == null) {
                        return null;
                    }
                    Blob blob = db.createBlob();
                    blob.setBytes(1, v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v);
                    return blob;
                case "getClob":
                    if (v == null) {
                        return null;
                    }
                    Clob clob = db.createClob();
                    clob.setString(1, v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString());
                    return clob;
                default:
                    return v;
            }
        }
    }
}
