/*
 * Owns one prepared statement, running its query on demand and closing it when used in
 * try-with-resources; a failure while closing is traced and then rethrown to the caller.
 */
package oracle.graph.rdf.ords;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.rdf.server.RDFLogger;

public class QueryExecution implements AutoCloseable
{
  private PreparedStatement ps;
  private RDFLogger logger;

  /**
   * Package-private; the statement passed in is closed by close.
   */
  QueryExecution(PreparedStatement ps, RDFLogger logger)
  {
    this.ps = ps;
    this.logger = logger;
  }

  public ResultSet execute() throws SQLException
  {
    return ps.executeQuery();
  }

  @Override
  public void close() throws Exception
  {
    if (ps != null) {
      try {
        ps.close();
      }
      catch (SQLException e) {
        logger.trace("Exception closing PreparedStatement: " + e.getMessage());
        throw e;
      }
    }
  }
}
