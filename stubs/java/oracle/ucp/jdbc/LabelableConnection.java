// Stands in for Oracle UCP's oracle.ucp.jdbc.LabelableConnection: a pooled connection that carries labels.
package oracle.ucp.jdbc;

import java.sql.SQLException;

public interface LabelableConnection {
  void removeConnectionLabel(String key) throws SQLException;
}
