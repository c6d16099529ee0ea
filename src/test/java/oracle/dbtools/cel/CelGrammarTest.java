/*
 * Feeds rules text through CelMain's parser and tree visitors, mostly by way of RulesCompiler, and
 * compares the output with exact expected strings. The compiled result maps a translated path to a
 * second map. In that path each {var} segment becomes _docId and each {name=**} segment becomes
 * .*. The second map goes from an action key such as read_baas to a JSON string in the shape built
 * by rule. Inside that JSON every field reference becomes a numbered bind :1, :2 and so on, in
 * order of appearance across the whole condition, with its type and field listed at the same
 * positions. Tests that need storage type 2 or a failure status call runParser and runVisitors
 * directly.
 */
package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.HashMap;

import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;

class CelGrammarTest {

    /**
     * Builds the expected JSON by plain concatenation: conditions goes between double quotes as
     * given, while types and fields are inserted as is, so callers pass items that are already
     * quoted and joined by commas, like twoFields.
     */
    static String rule(String conditions, String types, String fields) {
        return "{\"conditions\": \"" + conditions + "\", \"type\": [" + types + "], \"field\": [" + fields + "]}";
    }

    /* Comments, the service header, nested and wildcard matches, several actions in one allow, both
     * string quotes, negation, member functions, list literals, index and slice access. */
    @Test
    void compilesTheRulesLanguage() throws Exception {
        HashMap<String, HashMap<String, String>> compiled = RulesCompiler.compile("""
                rules_version = '2';
                /* block
                   comment */
                service cloud.firestore {
                  match /databases/{database}/documents {
                    match /a/{id} {
                      // line comment
                      allow read, list: if resource.data.name == "bob" && resource.data.nick != 'al';
                      match /b/{bid} {
                        allow write: if !(resource.data.locked == true);
                      }
                    }
                    match /c/{docs=**} {
                      allow get: if resource.data.tags.hasAny(['x', 'y']) && resource.data.title.size() < 100;
                      allow create: if resource.data.a + 1 > 2 && resource.data.tag in ['p', "q"];
                      allow update: if resource.data.n[0] == 1 && resource.data.s[1:3] == 'ab';
                    }
                  }
                }""");
        // The outer match contributes its {database} variable as _docId, and a nested match
        // appends its own segments to the outer path.
        String a = "/databases/_docId/documents/a/_docId";
        // {docs=**} ends the key as .* instead of a variable.
        String c = "/databases/_docId/documents/c/.*";
        // Most conditions here bind two resource.data fields, so the type list repeats it once per
        // bind.
        String twoFields = "\"resource.data\",\"resource.data\"";
        // == becomes =, && becomes AND, and the double-quoted literal comes out single-quoted like
        // the other; name and nick become binds 1 and 2.
        assertEquals(rule(":1 = 'bob' AND :2 != 'al'", twoFields, "\"name\",\"nick\""), compiled.get(a).get("read_baas"));
        // One allow naming two actions stores identical JSON under each action key.
        assertEquals(compiled.get(a).get("read_baas"), compiled.get(a).get("list_baas"));
        // ! on a parenthesised comparison gives NOT with three nested parentheses around the
        // single bind.
        assertEquals(rule("NOT (((:1 = true)))", "\"resource.data\"", "\"locked\""),
                compiled.get(a + "/b/_docId").get("write_baas"));
        // Member calls become package functions taking the bind; a list literal turns into one SQL
        // string with each inner quote doubled, and hasAny also passes its own name.
        assertEquals(rule("BAASSYS.DBMS_BAAS.has_obaas(:1,'[''x'',''y'']','hasAny') AND BAASSYS.DBMS_BAAS.size_obaas(:2) < 100",
                twoFields, "\"tags\",\"title\""), compiled.get(c).get("get_baas"));
        // + goes through add_obaas and in through in_obaas, with the list in the same quoted form
        // whichever quote each item used.
        assertEquals(rule("BAASSYS.DBMS_BAAS.add_obaas(:1, 1) > 2 AND BAASSYS.DBMS_BAAS.in_obaas(:2, '[''p'',''q'']')",
                twoFields, "\"a\",\"tag\""), compiled.get(c).get("create_baas"));
        // A single index [0] passes -1 as the end, while the slice [1:3] passes both bounds, 1 and
        // 3.
        assertEquals(rule("BAASSYS.DBMS_BAAS.index_obaas(:1, 0, -1) = 1 AND BAASSYS.DBMS_BAAS.index_obaas(:2, 1, 3) = 'ab'",
                twoFields, "\"n\",\"s\""), compiled.get(c).get("update_baas"));
        // Rules exist for a, its nested b and c; the databases match has no allow of its own, so
        // it adds no key.
        assertEquals(3, compiled.size());
    }

    /* A function's parameters are replaced as whole names (not the uid in request.auth.uid) in its
     * body as written, blanks kept (uid in members). */
    @Test
    void expandsUserFunctions() throws Exception {
        HashMap<String, HashMap<String, String>> compiled = RulesCompiler.compile("""
                match /rooms/{roomId} {
                  function isOwner(uid) { return request.auth.uid == uid; }
                  function isMember(uid) { return uid in resource.data.members; }
                  function twice(n) { return n * 2; }
                  allow read: if isOwner(resource.data.owner) || isMember(request.auth.uid);
                  allow write: if twice(resource.data.a + 1) > 4;
                }""");
        // Both calls expand into one condition, so numbering runs on: the first call takes binds 1
        // and 2, the second 3 and 4, and request.auth.uid splits into type request and field
        // auth.uid each time.
        assertEquals(rule(":1 = :2 OR BAASSYS.DBMS_BAAS.in_obaas(:3, :4)",
                "\"request\",\"resource.data\",\"request\",\"resource.data\"",
                "\"auth.uid\",\"owner\",\"auth.uid\",\"members\""), compiled.get("/rooms/_docId").get("read_baas"));
        // The argument replaces n wrapped in parentheses and the expanded body is wrapped once
        // more, which gives the double parentheses before * 2.
        assertEquals(rule("((BAASSYS.DBMS_BAAS.add_obaas(:1, 1)) * 2) > 4", "\"resource.data\"", "\"a\""),
                compiled.get("/rooms/_docId").get("write_baas"));
    }

    /* rules_version '1' compares resource values as text. */
    @Test
    void versionOneRules() throws Exception {
        HashMap<String, HashMap<String, String>> compiled = RulesCompiler.compile("""
                rules_version = '1';
                match /c/{id} { allow create: if resource.data.tag in ['p']; }""");
        // Under version 1 the bind inside in_obaas is wrapped in to_char; the list argument keeps
        // the same form as in version 2.
        assertEquals(rule("BAASSYS.DBMS_BAAS.in_obaas(to_char(:1), '[''p'']')", "\"resource.data\"", "\"tag\""),
                compiled.get("/c/_docId").get("create_baas"));
    }

    /* A path variable is bound as a whole word only, wildcard segments and built-in functions are kept,
     * for database (1) and object storage (2) rules. */
    @Test
    void bindsPathVariables() throws Exception {
        // The bucket variable becomes _docId like any other, and {allPaths=**} yields the .* key.
        String rules = """
                match /b/{bucket}/o {
                  match /{allPaths=**} { allow read: if math.abs(resource.data.n) < 3 && resource.data.name.size() > 1; }
                  match /img/{id} { allow write: if resource.data.kind == 'valid' && id != 'x'; }
                }""";
        CelMain cel = new CelMain();
        // runParser returns a map whose tree entry is passed to runVisitors with the storage type,
        // here 1.
        HashMap<String, Object> db = cel.runVisitors((ParseTree) cel.runParser(rules).get("tree"), 1, false, false, new NoLog());
        HashMap<String, HashMap<String, String>> dbRules = (HashMap<String, HashMap<String, String>>) db.get("path2actionObj");
        // The literal 'valid' contains id but stays intact; the bare id becomes bind 2, typed by
        // the literal segment img before it, with field _docId.
        assertEquals(rule(":1 = 'valid' AND :2 != 'x'", "\"resource.data\",\"img\"", "\"kind\",\"_docId\""),
                dbRules.get("/b/_docId/o/img/_docId").get("write_baas"));
        // math.abs maps to ABS and size() to size_obaas, without any service header.
        assertEquals(rule("ABS(:1) < 3 AND BAASSYS.DBMS_BAAS.size_obaas(:2) > 1", "\"resource.data\",\"resource.data\"",
                "\"n\",\"name\""), dbRules.get("/b/_docId/o/.*").get("read_baas"));

        // The same tree run as storage type 2 must also succeed; msg is shown only if the status
        // check fails.
        HashMap<String, Object> obj = cel.runVisitors((ParseTree) cel.runParser(rules).get("tree"), 2, false, false, new NoLog());
        assertEquals(200, obj.get("status"), (String) obj.get("msg"));
        HashMap<String, HashMap<String, String>> objRules = (HashMap<String, HashMap<String, String>>) obj.get("path2actionObj");
        // Under type 2 the reference splits after resource, giving type resource and field
        // data.kind, and the path variable's type is "4" instead of img.
        assertEquals(rule(":1 = 'valid' AND :2 != 'x'", "\"resource\",\"4\"", "\"data.kind\",\"_docId\""),
                objRules.get("/b/_docId/o/img/_docId").get("write_baas"));
    }

    /* Syntax and lexer errors and unknown actions come back as 401 with the message; the error
     * stream is given back afterwards. */
    @Test
    void reportsErrors() throws Exception {
        CelMain cel = new CelMain();
        // Taken before any parse, so assertSame proves the calls below leave the very same
        // System.err object in place.
        PrintStream err = System.err;
        // A syntax error stops at runParser with 401; the message gives the line and column where
        // if was expected, followed by a newline.
        HashMap<String, Object> parsed = cel.runParser("match /c/{id} {\n  allow read: resource.data.x == 1;\n}");
        assertEquals(401, parsed.get("status"));
        assertEquals("line 2:14 missing 'if' at 'resource'\n", parsed.get("msg"));
        // A character the lexer cannot match is also a 401; the message is checked by substring
        // only.
        parsed = cel.runParser("match /c/{id} { allow read: if resource.data.x == #1; }");
        assertEquals(401, parsed.get("status"));
        assertTrue(((String) parsed.get("msg")).contains("token recognition error at: '#'"), (String) parsed.get("msg"));

        // An unknown action name is valid syntax, so parsing gives 200 and the action is rejected
        // only in runVisitors.
        parsed = cel.runParser("match /c/{id} { allow fetch: if true; }");
        assertEquals(200, parsed.get("status"));
        HashMap<String, Object> result = cel.runVisitors((ParseTree) parsed.get("tree"), 1, false, false, new NoLog());
        assertEquals(401, result.get("status"));
        assertEquals("invalid action: fetch\n", result.get("msg"));
        assertSame(err, System.err);
    }
}
