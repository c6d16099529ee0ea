/*
 * Stand-in for the BAASSYS.DBMS_BAAS procedure behind the BaaS console's object storage setup: a project's object
 * storage settings (baas_object_stores) and, for OCI, the storage credential in its key store (baas_key_store, key
 * type 'oci', as OBAAS_CONSOLE_ORDS_CRED reads it).
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

final class StorageProcedures {

    private StorageProcedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("OBAAS_CONSOLE_SETUP_OBJS", StorageProcedures::setupObjectStore);
    }

    /** OBAAS_CONSOLE_SETUP_OBJS(project ?, console user ?, settings ?, status ?, message ?) */
    private static void setupObjectStore(Database.Call c) throws SQLException {
        String project = c.string(1);
        try (PreparedStatement s = c.db().prepareStatement(
                "SELECT 1 FROM baas_project_members WHERE project_id = ? AND user_name = ?")) {
            s.setString(1, project);
            s.setString(2, c.string(2));
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) {
                    c.out(4, 403);
                    c.out(5, "Not a member of the project");
                    return;
                }
            }
        }
        JsonObject settings = Json.createReader(new StringReader(c.string(3))).readObject();
        String type = settings.getString("objs_type", null);
        if (type == null) {
            c.out(4, 400);
            c.out(5, "objs_type is missing");
            return;
        }
        Procedures.update(c, "MERGE INTO baas_object_stores (project_id, objs_type, bucket_name, namespace, region)"
            + " KEY (project_id) VALUES (?, ?, ?, ?, ?)", project, type, settings.getString("bucket_name", null),
            settings.getString("namespace", null), settings.getString("region", null));
        if (type.equals("oci")) {
            Procedures.update(c, "MERGE INTO baas_key_store (project_id, key_type, data) KEY (project_id, key_type)"
                + " VALUES (?, 'oci', ?)", project, c.string(3).getBytes(StandardCharsets.UTF_8));
        }
        c.out(4, 200);
        c.out(5, "Object storage set up");
    }
}
