/*
 * Keeps short-lived sign-in state in the baas_social_states table, keyed by session id, through an
 * injected JDBC connection. get, put and remove each run one SQL statement with positional binds.
 * An entry counts as live only within five minutes of when its row was first created. SQL errors
 * are logged, not thrown.
 */
package oracle.dbtools.onprem;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASAuthCredentialsMap {
  private final Connection conn;
  private final Log log;

  /**
   * On a match only data is updated, so putting a key again keeps its original created time and
   * does not extend its five-minute life.
   */
  private static final String PUT_SQL_STATEMENT = "MERGE INTO baas_social_states mt USING (SELECT :id AS id, CURRENT_TIMESTAMP AS created, :sessionData AS data FROM DUAL) src ON (mt.session_id = src.id) WHEN MATCHED THEN UPDATE SET mt.data = src.data WHEN NOT MATCHED THEN INSERT (session_id, created, data) VALUES (src.id, src.created, src.data)";

  private static final String GET_SQL_STATEMENT = "SELECT data from baas_social_states mt where mt.session_id = :id and CURRENT_TIMESTAMP < mt.created + interval '5' minute";

  /**
   * Besides the given key, every row older than five minutes is deleted, so each remove also
   * purges expired state.
   */
  private static final String REMOVE_SQL_STATEMENT = "DELETE FROM baas_social_states mt where mt.session_id = :id or CURRENT_TIMESTAMP > mt.created + interval '5' minute";

  @Inject
  BAASAuthCredentialsMap(Connection conn, Log log) {
    this.conn = conn;
    this.log = log;
    log.fine("Baas Credentials Map initialized");
  }


  /**
   * Returns null both when no live row exists and when the query fails.
   */
  public String get(String key) {
    log.fine("BAASAuthCredentialsMap get called");
    return executeQuerySQLStatement(GET_SQL_STATEMENT, key);
  }

  public void put(String key, String value) {
    log.fine("BAASAuthCredentialsMap put called");
    executeUpdateSQLStatement(PUT_SQL_STATEMENT, key, value);
  }

  public void remove(String key) {
    log.fine("BAASAuthCredentialsMap remove called");
    executeUpdateSQLStatement(REMOVE_SQL_STATEMENT, key);
  }


  private String executeQuerySQLStatement(final String plsqlBlock, String sessionId) {

    log.finer("Executing SQL block");

    try (PreparedStatement stmt = conn.prepareCall(plsqlBlock)) {
      // The named :id marker is bound by position; the statement has a single marker.
      stmt.setString(1, sessionId);

      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          String data = rs.getString("DATA");
          return data;
        }
      } catch (Exception e) {
        log.severe("Exception occurred while processing the query. " + e.getMessage());
      }
    } catch (SQLException e) {
      log.severe("SQL exception failed " + e.getMessage());

    }
    return null;
  }


  /**
   * Executes an SQL block.
   *
   * @param plsqlBlock The SQL statement to execute.
   */
  private void executeUpdateSQLStatement(final String plsqlBlock, final String... values) {
    log.fine("Executing SQL block");

    try (PreparedStatement stmt = conn.prepareCall(plsqlBlock)) {
      // Bind the values in order
      for (int i = 0; i < values.length; i++) {
        stmt.setString(i + 1, values[i]);
      }

      int affectedRows = stmt.executeUpdate();
      log.fine(
        "executeUpdateSQLStatement executed with affected rows " + affectedRows);

    } catch (SQLException e) {
      log.severe(
        "Exception occurred while preparing the statement " + e.getMessage());
    }
  }


}
