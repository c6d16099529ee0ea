/*
 * Runs the two CelMain stages in order, parsing the text and then walking the tree, and asserts
 * status 200 after each, so a bad rule fails the calling test with that stage's message.
 */
package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.antlr.v4.runtime.tree.ParseTree;

/** Compiles a rules file (storage type 1) the way the console does before it stores the rules. */
public final class RulesCompiler {
    private RulesCompiler() {}

    /**
     * The cast is unchecked because runVisitors hands back a map of Object values; the entry maps
     * each path to its action keys.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, HashMap<String, String>> compile(String rules) throws Exception {
        CelMain cel = new CelMain();
        HashMap<String, Object> parsed = cel.runParser(rules);
        assertEquals(200, parsed.get("status"), (String) parsed.get("msg"));
        HashMap<String, Object> result = cel.runVisitors((ParseTree) parsed.get("tree"), 1, false, false, new NoLog());
        assertEquals(200, result.get("status"), (String) result.get("msg"));
        return (HashMap<String, HashMap<String, String>>) result.get("path2actionObj");
    }
}
