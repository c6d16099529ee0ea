/*
 * Stand-in for the PL/SQL packages of Oracle Database that the project calls (ORDS_METADATA.ORDS, BAASSYS.DBMS_BAAS):
 * each procedure does its plain work over the stand-in database's tables. The binds are those of the caller's block,
 * in order.
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

final class Procedures {

    private Procedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("SET_PROPERTY", Procedures::setProperty);
        procedures.put("UNSET_PROPERTY", Procedures::unsetProperty);
        procedures.put("OBAAS_SET_PROJECT_CTX", c -> c.setContext("BAAS_PROJECT_CTX", "project_id", c.string(1)));
        procedures.put("OBAAS_CONSOLE_GETPROJECT", Procedures::getProject);
        RdfProcedures.register(procedures);
    }

    /** ORDS.SET_PROPERTY(p_key => ?, p_value => ?) */
    private static void setProperty(Database.Call c) throws SQLException {
        update(c, "MERGE INTO ords_metadata.user_ords_properties (key, value) KEY (key) VALUES (?, ?)", c.string(1), c.string(2));
    }

    /** ORDS.UNSET_PROPERTY(p_key => ?) */
    private static void unsetProperty(Database.Call c) throws SQLException {
        update(c, "DELETE FROM ords_metadata.user_ords_properties WHERE key = ?", c.string(1));
    }

    /** OBAAS_CONSOLE_GETPROJECT(project_id ?, response, status): ? := status; ? := response */
    private static void getProject(Database.Call c) throws SQLException {
        String user = c.context("USERENV", "SESSION_USER");
        try (PreparedStatement s = c.db().prepareStatement(
                "SELECT p.name, p.auth_type, m.role FROM baas_projects p"
                    + " LEFT JOIN baas_project_members m ON m.project_id = p.project_id AND m.user_name = ?"
                    + " WHERE p.project_id = ?")) {
            s.setString(1, user);
            s.setString(2, c.string(1));
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    status(c, 2, 404, Json.createObjectBuilder().add("error", "Project not found"));
                } else if (rs.getString(3) == null) {
                    status(c, 2, 403, Json.createObjectBuilder().add("error", "Not a member of the project"));
                } else {
                    status(c, 2, 200, Json.createObjectBuilder().add("project_id", c.string(1)).add("name", rs.getString(1))
                        .add("auth_type", rs.getString(2)).add("current_role", rs.getString(3)));
                }
            }
        }
    }

    /** Writes the status to bind i and the response's JSON text to bind i + 1. */
    static void status(Database.Call c, int i, int status, JsonObjectBuilder response) {
        c.out(i, status);
        c.out(i + 1, response.build().toString());
    }

    static int update(Database.Call c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            return s.executeUpdate();
        }
    }
}
