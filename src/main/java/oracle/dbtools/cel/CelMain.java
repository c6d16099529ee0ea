/*
 * Turns rule source text into per-path action objects and writes them to the database, reporting
 * each step as a map with "status" (200 or 401) and "msg". Callers run runParser first, pass its
 * "tree" to runVisitors, then pass the resulting "path2actionObj" to execDMLs. The two parsing
 * methods take a shared lock and redirect System.err into a buffer for as long as the lexer,
 * parser or visitors run. Any text that lands on stderr in that window counts as an error message.
 */
package oracle.dbtools.cel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import oracle.dbtools.plugin.api.logging.Log;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class CelMain {
    /**
     * Both runParser and runVisitors hold this lock so that only one of them redirects System.err
     * at a time; because setErr is JVM-wide, stderr output from other threads during that window
     * also lands in the buffer.
     */
    private static final Object ERR_LOCK = new Object();

    /**
     * Returns "status" 200, an empty "msg" and the parse tree when nothing was written to stderr;
     * otherwise it returns 401, the captured text and a null "tree".
     */
    public HashMap<String, Object> runParser(String celStr) throws IOException {
        synchronized (ERR_LOCK) {
        // syntax errors are reported on stderr, so capture it while parsing
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        PrintStream originalErr = System.err;
        System.setErr(printStream);

        CelLexer lexer = new CelLexer(CharStreams.fromString(celStr));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        CelParser parser = new CelParser(tokens);

        ParseTree tree = parser.rulesFile();
        // Any stderr text counts as failure, not only syntax errors, so a single warning line
        // turns the result into 401.
        String errMsg = outputStream.toString();
        System.setErr(originalErr);

        HashMap<String, Object> retMap = new HashMap<>();
        if (errMsg.length() == 0) {
            retMap.put("status", 200);
            retMap.put("msg", "");
            retMap.put("tree", tree);
        } else {
            retMap.put("status", 401);
            retMap.put("msg", errMsg);
            retMap.put("tree", null);
        }
        return retMap;
        }
    }

    /**
     * Two passes: ExtractVisitor collects conditions and user functions, then Utility expands and
     * rewrites them. The buffer is checked after each pass, and CelActionObjGen builds the final
     * path-to-action map only when both checks find it empty.
     */
    public HashMap<String, Object> runVisitors(ParseTree tree, int stype, boolean dml_via_sqlstmt, boolean validate_request_resource, Log logger) throws IOException {
        synchronized (ERR_LOCK) {
        // visitors report errors on stderr, so capture it while they run
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        PrintStream originalErr = System.err;
        System.setErr(printStream);

        HashMap<String, HashMap<String, String>> path2actionObj;
        HashMap<String, Object> retMap = new HashMap<>();
        try {
            ExtractVisitor visitor1 = new ExtractVisitor();
            visitor1.visit(tree);
            String errMsg = outputStream.toString();
            // Picks up messages ExtractVisitor prints, such as "invalid action: foo".
            if (errMsg.length() > 0) {
                retMap.put("status", 401);
                retMap.put("msg", errMsg);
                retMap.put("path2actionObj", null);
                return retMap;
            }

            Utility util = new Utility(visitor1.path2Action2Condition, visitor1.usrFuncDict, visitor1.cel_version, stype, dml_via_sqlstmt, validate_request_resource);
            // Expansion is skipped when the rules define no user functions.
            if(!visitor1.usrFuncDict.isEmpty())
                util.expandUsrFunc();
            util.runFuncReplaceVisitor();
            // The buffer accumulates, but this point is reached only when it was empty after
            // extraction, so any text here came from the Utility steps.
            errMsg = outputStream.toString();
            if (errMsg.length() > 0) {
                retMap.put("status", 401);
                retMap.put("msg", errMsg);
                retMap.put("path2actionObj", null);
                return retMap;
            }
            // Restored before generation, so anything CelActionObjGen prints goes to the real
            // stderr and does not turn the result into a 401.
            System.setErr(originalErr);

            CelActionObjGen gen = new CelActionObjGen(util, logger);
            path2actionObj = gen.genPath2ActionObj(logger);
        }
        catch(Exception e) {
            retMap.put("status", 401);
            // The exception's message becomes "msg" as is, which may be null.
            retMap.put("msg", e.getMessage());
            retMap.put("path2actionObj", null);
            return retMap;
        }
        finally {
            // Runs on every exit, including the early returns inside the try, so stderr is
            // restored after each call.
            System.setErr(originalErr);
        }
        retMap.put("status", 200);
        retMap.put("msg", "");
        retMap.put("path2actionObj", path2actionObj);
        
        return retMap;
        }
    }

    /**
     * Deletes the project's existing rules for this stype, inserts the new path2actionObj, and for
     * stype 1 or 2 also stores ruleStr. It stops at the first non-200 status, and for stype above
     * 2 it returns the insert result.
     */
    public HashMap<String, Object> execDMLs(Connection con, String projectId, int stype,
            HashMap<String, HashMap<String, String>> path2actionObj, String ruleStr, Log logger) throws IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        try {
            CelDAO dao = new CelDAO(logger);
            retMap = dao.execSecRuleDel(con, projectId, stype);
            // The status cast throws if a DAO result lacks "status"; the catch below then reports
            // it as 401.
            if ((int)retMap.get("status") != 200) return retMap;


            retMap = dao.execSecRuleIns(con, projectId, stype, path2actionObj);
            if ((int)retMap.get("status") != 200) return retMap;


            if (stype <= 2) {
                retMap = dao.execConsoleCel(con, projectId, stype, 1, ruleStr);
                return retMap;
            }
        }
        catch(Exception e) {
            retMap.put("status", 401);
            retMap.put("msg", e.getMessage());
            return retMap;
        }
        return retMap;
    }
}
