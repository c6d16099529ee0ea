/*
 * Stand-in for the PL/SQL the analytic view designer runs (oracle.analysis.db.GenerateAV): the block that creates the
 * log table LOG_AVJSON_OUTPUT, and DBMS_AV_DESIGNER, which here records the business model it is asked to create
 * (av_designer_models, seen as ALL_LINEAGE_ENTITIES) and, for generate_av, the analytic view the model names.
 */
package standin;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnalysisProcedures {

    private static final Pattern LITERAL = Pattern.compile("'([^']*+(?:''[^']*+)*+)'");

    private AnalysisProcedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("LOG_AVJSON_OUTPUT", AnalysisProcedures::createLogTable);
        procedures.put("CREATE_MODEL", AnalysisProcedures::createModel);
    }

    /** BEGIN EXECUTE IMMEDIATE 'CREATE TABLE LOG_AVJSON_OUTPUT ...'; EXCEPTION (but name already used) RAISE; END; */
    private static void createLogTable(Database.Call c) throws SQLException {
        try (Statement s = c.db().createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + literals(c.block().substring(c.block().indexOf("IMMEDIATE")), 1)
                .replaceFirst("(?i)^CREATE TABLE ", ""));
        }
    }

    /**
     * The designer's block: the JSON put into the CLOB c (literals, or DBMS_LOB.append of pieces), objOwner,
     * projectName and the REPLACE of the owner's prefix; then dbms_av_designer.create_model and generate_av.
     */
    private static void createModel(Database.Call c) throws SQLException {
        String block = c.block();
        // Only the block's string literals are read; variables or expressions in it are ignored,
        // unlike PL/SQL.
        String json = literals(between(block, "createtemporary(c,true);", "avjson := c;"), Integer.MAX_VALUE);
        String owner = literals(between(block, "objOwner :=", ";"), 1);
        String project = literals(between(block, "projectName :=", ";"), 1);
        Matcher replace = Pattern.compile("REPLACE \\(avjson, " + LITERAL + ", " + LITERAL + "\\)").matcher(block);
        if (replace.find()) {
            json = json.replace(replace.group(1).replace("''", "'"), replace.group(2).replace("''", "'"));
        }
        JsonObject model = Json.createReader(new StringReader(json)).readObject();
        String av = model.getJsonObject("analyticViews").getString("analyticViewName");
        Procedures.update(c, "DELETE FROM av_designer_models WHERE owner = ? AND model_name = ?", owner, project);
        Procedures.update(c, "INSERT INTO av_designer_models (owner, model_name, model_json, av_name) VALUES (?, ?, ?, ?)",
            owner, project, json, av);
    }

    private static String between(String block, String from, String to) throws SQLException {
        int start = block.indexOf(from);
        int end = start < 0 ? -1 : block.indexOf(to, start + from.length());
        if (end < 0) {
            throw new SQLException("ORA-06550: block not understood by the stand-in DBMS_AV_DESIGNER: " + from);
        }
        return block.substring(start + from.length(), end);
    }

    /** The first n string literals of the text, joined, with their quotes undone. */
    private static String literals(String text, int n) {
        StringBuilder sb = new StringBuilder();
        Matcher m = LITERAL.matcher(text);
        for (int i = 0; i < n && m.find(); i++) {
            sb.append(m.group(1).replace("''", "'"));
        }
        return sb.toString();
    }
}
