package oracle.dbtools.cel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Stores compiled security rules: one BAAS_SEC_RULES row per project, storage type and path,
 * with the rule JSON of each action in its *_BAAS column, and the rules source text with its
 * publish flag in BAAS_CEL_METADATA (the history the console lists).
 */
public class CelDAO {
    private static final String[] ACTIONS = {"read", "write", "get", "list", "create", "update", "delete"};

    private static final String SEC_RULE_DEL = "delete from BAAS_SEC_RULES where PROJECT_ID = ? and STYPE = ?";
    private static final String SEC_RULE_INS = "insert into BAAS_SEC_RULES (PROJECT_ID, STYPE, PATH, "
            + "READ_BAAS, WRITE_BAAS, GET_BAAS, LIST_BAAS, CREATE_BAAS, UPDATE_BAAS, DELETE_BAAS) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String CEL_UNPUBLISH = "update BAAS_CEL_METADATA set PUBLISH = 0 where PROJECT_ID = ? and STYPE = ?";
    private static final String CEL_INS = "insert into BAAS_CEL_METADATA (PROJECT_ID, STYPE, RULE, CTIME, PUBLISH) values (?, ?, ?, ?, ?)";

    private final Log logger;

    public CelDAO(Log logger) {
        this.logger = logger;
    }

    public HashMap<String, Object> execSecRuleDel(Connection con, String projectId, int stype) {
        try (PreparedStatement stmt = con.prepareStatement(SEC_RULE_DEL)) {
            stmt.setString(1, projectId);
            stmt.setInt(2, stype);
            int cnt = stmt.executeUpdate();
            logger.fine("CelDAO deleted " + cnt + " rule path(s) of storage " + stype);
            return result(200, "");
        } catch (SQLException e) {
            return error("execSecRuleDel", e);
        }
    }

    public HashMap<String, Object> execSecRuleIns(Connection con, String projectId, int stype,
            HashMap<String, HashMap<String, String>> path2actionObj) {
        try (PreparedStatement stmt = con.prepareStatement(SEC_RULE_INS)) {
            for (String path : path2actionObj.keySet()) {
                HashMap<String, String> actionObj = path2actionObj.get(path);
                stmt.setString(1, projectId);
                stmt.setInt(2, stype);
                stmt.setString(3, path);
                for (int i = 0; i < ACTIONS.length; i++) {
                    // an action the rules do not allow has no rule (NULL)
                    stmt.setString(4 + i, actionObj.get(ACTIONS[i] + "_baas"));
                }
                stmt.addBatch();
            }
            stmt.executeBatch();
            logger.fine("CelDAO inserted " + path2actionObj.size() + " rule path(s) of storage " + stype);
            return result(200, "");
        } catch (SQLException e) {
            return error("execSecRuleIns", e);
        }
    }

    public HashMap<String, Object> execConsoleCel(Connection con, String projectId, int stype, int publish, String ruleStr) {
        try {
            if (publish == 1) {
                // only the latest published rules file is marked as published
                try (PreparedStatement stmt = con.prepareStatement(CEL_UNPUBLISH)) {
                    stmt.setString(1, projectId);
                    stmt.setInt(2, stype);
                    stmt.executeUpdate();
                }
            }
            try (PreparedStatement stmt = con.prepareStatement(CEL_INS)) {
                stmt.setString(1, projectId);
                stmt.setInt(2, stype);
                stmt.setString(3, ruleStr);
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                stmt.setInt(5, publish);
                stmt.executeUpdate();
            }
            return result(200, "");
        } catch (SQLException e) {
            return error("execConsoleCel", e);
        }
    }

    private HashMap<String, Object> error(String where, SQLException e) {
        logger.severe("CelDAO " + where + ": " + e.getMessage());
        return result(500, e.getMessage());
    }

    private static HashMap<String, Object> result(int status, String msg) {
        HashMap<String, Object> retMap = new HashMap<>();
        retMap.put("status", status);
        retMap.put("msg", msg);
        return retMap;
    }
}
