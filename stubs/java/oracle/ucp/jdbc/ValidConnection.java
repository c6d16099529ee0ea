// Stands in for Oracle UCP's oracle.ucp.jdbc.ValidConnection: a pooled connection that can be marked invalid.
package oracle.ucp.jdbc;

import java.sql.SQLException;

public interface ValidConnection {
  void setInvalid() throws SQLException;
}
