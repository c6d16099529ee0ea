/*
 * Stand-in for the AppCheck procedure of BAASSYS.DBMS_BAAS: OBAAS_CONSOLE_APPCHECK keeps a project's provider record
 * (as the caller encrypted it) in the key store table that OBAAS_CONSOLE_ORDS_CRED reads.
 */
package standin;

import jakarta.json.Json;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

final class AppCheckProcedures {

    private AppCheckProcedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("OBAAS_CONSOLE_APPCHECK", AppCheckProcedures::storeProvider);
    }

    /** OBAAS_CONSOLE_APPCHECK(project_id ?, key_type ?, data blob ?, response, status): ? := status; ? := response */
    private static void storeProvider(Database.Call c) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement("SELECT m.role FROM baas_projects p LEFT JOIN baas_project_members m"
                + " ON m.project_id = p.project_id AND m.user_name = ? WHERE p.project_id = ?")) {
            s.setString(1, c.context("USERENV", "SESSION_USER"));
            s.setString(2, c.string(1));
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    Procedures.status(c, 4, 404, Json.createObjectBuilder().add("error", "Project not found"));
                    return;
                }
                if (rs.getString(1) == null) {
                    Procedures.status(c, 4, 403, Json.createObjectBuilder().add("error", "Not a member of the project"));
                    return;
                }
            }
        }
        Procedures.update(c, "MERGE INTO baas_key_store (project_id, key_type, data) KEY (project_id, key_type) VALUES (?, ?, ?)",
            c.string(1), c.string(2), c.in(3));
        Procedures.status(c, 4, 200, Json.createObjectBuilder().add("key_type", c.string(2)));
    }
}
