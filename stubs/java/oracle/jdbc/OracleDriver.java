// Stands in for Oracle JDBC's (ojdbc) oracle.jdbc.OracleDriver, of which the analysis calls defaultConnection() only:
// the server-side connection of the session that runs the Java stored procedure. Outside the database's JVM there
// is no such session, so it fails as ojdbc does there, and the callers go on with their own JDBC connections.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDriver {

    public Connection defaultConnection() throws SQLException {
        throw new SQLException("No default connection: not running inside the database's Java VM");
    }
}
