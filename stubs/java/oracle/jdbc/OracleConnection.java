// Stands in for Oracle JDBC's (ojdbc) oracle.jdbc.OracleConnection: the connection type the Mongo tenant
// managers take from a pool (see oracle.ucp.jdbc.PoolDataSourceImpl).
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
