/*
 * Stand-in for Oracle Database's server-side JDBC driver: the connection 'jdbc:default:connection:' that a Java stored
 * procedure gets to the session that called it. Here it is a connection of the stand-in database, in the same JVM.
 * As Oracle's driver does, it names the columns' types with Oracle's names (VARCHAR2, NUMBER, DATE, ...) in the
 * result sets' metadata (H2 in Oracle mode keeps a DATE as TIMESTAMP(0)), and closing it leaves the session open.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public final class DefaultConnection implements Driver {

    static final String URL = "jdbc:default:connection:";

    /** The JDBC objects a connection hands out that are wrapped in turn, down to the result sets' metadata. */
    private static final Set<String> WRAPPED = Set.of("java.sql.Statement", "java.sql.PreparedStatement",
        "java.sql.CallableStatement", "java.sql.ResultSet", "java.sql.ResultSetMetaData", "java.sql.DatabaseMetaData");

    private static Database db;

    private DefaultConnection() {
    }

    /** Serves the database as the default connection of this JVM (the last one given). */
    public static synchronized void register(Database database) throws SQLException {
        if (db == null) {
            DriverManager.registerDriver(new DefaultConnection());
        }
        db = database;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection[] root = new Connection[1];
        // Each connect opens a new H2 session with no SESSION_USER set, whereas Oracle's default
        // connection is always the calling session.
        root[0] = wrap(db.connect(null), Connection.class, root);
        return root[0];
    }

    /** Oracle's name of an H2 type (as Oracle mode declares it) */
    public static String oracleType(String h2Type, int scale) {
        switch (h2Type) {
            case "CHARACTER VARYING": case "VARCHAR_IGNORECASE":
                return "VARCHAR2";
            case "CHARACTER":
                return "CHAR";
            case "NUMERIC": case "DECIMAL": case "DECFLOAT": case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT":
                return "NUMBER";
            case "DOUBLE PRECISION":
                return "BINARY_DOUBLE";
            case "REAL":
                return "BINARY_FLOAT";
            case "TIMESTAMP":
                // A declared TIMESTAMP(0) also reads as DATE here; Oracle names it TIMESTAMP.
                return scale == 0 ? "DATE" : "TIMESTAMP";
            case "CHARACTER LARGE OBJECT":
                return "CLOB";
            case "BINARY LARGE OBJECT":
                return "BLOB";
            default:
                return h2Type;
        }
    }

    private static <T> T wrap(Object target, Class<T> type, Connection[] root) {
        return type.cast(Proxy.newProxyInstance(DefaultConnection.class.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                if (method.getName().equals("getConnection") && args == null) {
                    return root[0];
                }
                if (method.getName().equals("close") && type == Connection.class) {
                    return null; // the session's connection outlives the procedure, as in the database
                }
                if (method.getName().equals("getColumnTypeName")) {
                    ResultSetMetaData md = (ResultSetMetaData) target;
                    int column = (Integer) args[0];
                    return oracleType(md.getColumnTypeName(column), md.getScale(column));
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                Class<?> returned = method.getReturnType();
                return result != null && WRAPPED.contains(returned.getName()) ? wrap(result, returned, root) : result;
            }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.equals(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
