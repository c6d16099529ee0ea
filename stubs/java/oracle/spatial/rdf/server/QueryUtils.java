/* Stand-in for Oracle RDF Graph's server library: SQL name checks done as DBMS_ASSERT does them. */
package oracle.spatial.rdf.server;

import java.sql.SQLException;

public final class QueryUtils {

    private QueryUtils() {
    }

    /** The name when it is a simple SQL name (unquoted identifier or quoted name) of at most maxLen characters. */
    public static String simpleSQLName(String name, int maxLen) throws SQLException {
        String bare = name.startsWith("\"") && name.endsWith("\"") && name.length() > 2 ? name.substring(1, name.length() - 1) : null;
        boolean valid = bare != null ? bare.indexOf('"') < 0 : name.matches("[A-Za-z][A-Za-z0-9_$#]*");
        if (!valid || (bare != null ? bare : name).length() > maxLen) {
            throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
        }
        return name;
    }

    /** The name in double quotes, as DBMS_ASSERT.ENQUOTE_NAME gives it without capitalizing. */
    public static String enquoteNameSQLName(String name) throws SQLException {
        if (name.isEmpty() || name.indexOf('"') >= 0) {
            throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
        }
        return '"' + name + '"';
    }
}
