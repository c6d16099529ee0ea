/*
 * Stand-in for BAAS_CEL_METADATA in each project's own schema of Oracle Database: the stand-in keeps all projects'
 * rules history in baas_cel_history, and BAAS_CEL_METADATA is the view of the rows of the project in the session's
 * context (standin-schema.sql). This trigger writes the view's inserts and updates through to the table.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

public final class CelMetadata implements Trigger {

    /** Rows are (project_id, stype, rule, ctime, publish); an updated row is found by its project, type and time. */
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement(oldRow == null
                ? "INSERT INTO baas_cel_history (project_id, stype, rule, ctime, publish) VALUES (?, ?, ?, ?, ?)"
                : "UPDATE baas_cel_history SET project_id = ?, stype = ?, rule = ?, ctime = ?, publish = ?"
                    + " WHERE project_id = ? AND stype = ? AND ctime = ?")) {
            for (int i = 0; i < newRow.length; i++) {
                s.setObject(i + 1, newRow[i]);
            }
            if (oldRow != null) {
                s.setObject(6, oldRow[0]);
                s.setObject(7, oldRow[1]);
                s.setObject(8, oldRow[3]);
            }
            s.executeUpdate();
        }
    }
}
