/*
 * Compiles one rules file whose match blocks each guard listing with a different kind of
 * condition, then asks the authorization engine about list queries given as a collection, field
 * conditions and a caller's auth. PASS means the query's conditions and the auth prove the rule
 * for every document the query can return. FAIL means they do not. UNSUPPORTED marks condition
 * shapes the engine does not decide. The rules and the document store are built once in compile,
 * and every test goes through check and where.
 */
package oracle.dbtools.baas.authz;

import static oracle.dbtools.baas.authz.AuthorizationEngineJsonTest.authorize;
import static oracle.dbtools.baas.authz.AuthorizationEngineJsonTest.documents;
import static oracle.dbtools.baas.authz.AuthorizationEngineJsonTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.Status;
import oracle.dbtools.cel.RulesCompiler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Each kind of rule condition, compiled from a rules file, against queries inside and outside it. */
class RuleBranchesTest {
    /**
     * Caller auth whose uid matches the users/u1 document in ds, so get() lookups in the admin and
     * level rules find admin true and level 5.
     */
    static final String U1 = "{\"auth\": {\"uid\": \"u1\"}}";
    /**
     * Compiled rules, read by rule() with a match path in its /collection/_docId form and the
     * list_baas method.
     */
    static HashMap<String, HashMap<String, String>> compiled;
    /**
     * Documents that get() in the rules reads: users/u1 and users/u2 exist, users/u3 does not, so
     * a lookup for u3 has no data to compare.
     */
    static DataSource ds;

    @BeforeAll
    static void compile() throws Exception {
        compiled = RulesCompiler.compile("""
                service cloud.firestore {
                  match /eq/{id} { allow list: if resource.data.status == 'open'; }
                  match /owner/{id} { allow list: if resource.data.owner == request.auth.uid; }
                  match /range/{id} { allow list: if resource.data.views >= 10; }
                  match /between/{id} { allow list: if resource.data.views >= 10 && resource.data.views < 100; }
                  match /in/{id} { allow list: if resource.data.tag in ['a', 'b']; }
                  match /members/{id} { allow list: if request.auth.uid in resource.data.members; }
                  match /signed/{id} { allow list: if request.auth != null; }
                  match /anon/{id} { allow list: if request.auth == null; }
                  match /admin/{id} { allow list: if get(/users/$(request.auth.uid)).data.admin == true; }
                  match /level/{id} { allow list: if get(/users/$(request.auth.uid)).data.level > request.auth.min; }
                  match /either/{id} { allow list: if resource.data.status == 'open' || resource.data.owner == request.auth.uid; }
                  match /sized/{id} { allow list: if request.auth.token.name.size() > 2 && resource.data.status == 'open'; }
                }""");
        // users/u2 has admin false and no level field, which gives the FAIL cases in
        // documentLookups.
        ds = documents("{\"users/u1\": {\"data\": {\"admin\": true, \"level\": 5}}, \"users/u2\": {\"data\": {\"admin\": false}}}");
    }

    /**
     * Builds the query JSON by plain concatenation, so conditions must already be comma-joined
     * JSON objects, and an empty string gives an empty conditions array. For example, check("eq",
     * where("status", "==", "\"open\""), U1) sends {"path": ["eq"], "conditions": [{"field":
     * "status", "op": "==", "value": "open"}]}.
     */
    static Status check(String coll, String conditions, String auth) throws Exception {
        return authorize(ds, rule(compiled, "/" + coll + "/_docId", "list_baas"),
                "{\"path\": [\"" + coll + "\"], \"conditions\": [" + conditions + "]}", auth);
    }

    /**
     * The value goes in unquoted, so a string value must carry its own JSON quotes and an in-list
     * must be a JSON array.
     */
    static String where(String field, String op, String value) {
        return "{\"field\": \"" + field + "\", \"op\": \"" + op + "\", \"value\": " + value + "}";
    }

    @Test
    void equality() throws Exception {
        assertEquals(Status.PASS, check("eq", where("status", "==", "\"open\""), U1));
        assertEquals(Status.FAIL, check("eq", where("status", "==", "\"closed\""), U1));
        // An in-list that also admits 'closed' does not prove status == 'open'; with no conditions
        // at all (next line) nothing does.
        assertEquals(Status.FAIL, check("eq", where("status", "in", "[\"open\", \"closed\"]"), U1));
        assertEquals(Status.FAIL, check("eq", "", U1));
        // the rule's value comes from the caller's auth
        assertEquals(Status.PASS, check("owner", where("owner", "==", "\"u1\""), U1));
        // The query pins owner to u2 but the caller's uid is u1.
        assertEquals(Status.FAIL, check("owner", where("owner", "==", "\"u2\""), U1));
        // a size check on the caller's auth keeps the rule's other clauses
        String named = "{\"auth\": {\"uid\": \"u1\", \"token\": {\"name\": \"alice\"}}}";
        // The token name has 5 characters, which passes size() > 2, so the result rests on the
        // status condition alone.
        assertEquals(Status.PASS, check("sized", where("status", "==", "\"open\""), named));
        assertEquals(Status.FAIL, check("sized", where("status", "==", "\"closed\""), named));
    }

    @Test
    void ranges() throws Exception {
        // The rule needs views >= 10. Here [20, 50) lies inside it and == 10 sits on the bound,
        // but > 5 admits 6 to 9 and < 50 has no lower bound.
        assertEquals(Status.PASS, check("range", where("views", ">=", "20") + "," + where("views", "<", "50"), U1));
        assertEquals(Status.PASS, check("range", where("views", "==", "10"), U1));
        assertEquals(Status.FAIL, check("range", where("views", ">", "5"), U1));
        assertEquals(Status.FAIL, check("range", where("views", "<", "50"), U1));
        // one constraint per field: both ends of a range on one field are not decided (never a PASS below 10)
        assertEquals(Status.UNSUPPORTED, check("between", where("views", ">=", "5") + "," + where("views", "<", "50"), U1));
    }

    @Test
    void in() throws Exception {
        // A one-element in-list inside ['a', 'b'] and an equality on 'b' both stay within the
        // allowed tags; an in-list holding 'c' does not.
        assertEquals(Status.PASS, check("in", where("tag", "in", "[\"a\"]"), U1));
        assertEquals(Status.PASS, check("in", where("tag", "==", "\"b\""), U1));
        assertEquals(Status.FAIL, check("in", where("tag", "in", "[\"a\", \"c\"]"), U1));
    }

    @Test
    void arrayContains() throws Exception {
        // array-contains on the caller's own uid proves that uid is in members; another uid, or no
        // condition, does not.
        assertEquals(Status.PASS, check("members", where("members", "array-contains", "\"u1\""), U1));
        assertEquals(Status.FAIL, check("members", where("members", "array-contains", "\"u2\""), U1));
        assertEquals(Status.FAIL, check("members", "", U1));
    }

    @Test
    void nullChecks() throws Exception {
        // U1 carries an auth object, so request.auth is non-null; "{}" has none.
        assertEquals(Status.PASS, check("signed", "", U1));
        assertEquals(Status.FAIL, check("signed", "", "{}"));
        // "is null" is not a case the engine decides
        assertEquals(Status.UNSUPPORTED, check("anon", "", "{}"));
    }

    @Test
    void documentLookups() throws Exception {
        // The rule's value is not in the query; it comes from the users document named by the
        // caller's uid, so no conditions are needed.
        assertEquals(Status.PASS, check("admin", "", U1));
        assertEquals(Status.FAIL, check("admin", "", "{\"auth\": {\"uid\": \"u2\"}}"));
        assertEquals(Status.FAIL, check("admin", "", "{\"auth\": {\"uid\": \"u3\"}}"));
        // the looked-up value is on the left of an ordered comparison
        assertEquals(Status.PASS, check("level", "", "{\"auth\": {\"uid\": \"u1\", \"min\": 3}}"));
        assertEquals(Status.FAIL, check("level", "", "{\"auth\": {\"uid\": \"u1\", \"min\": 7}}"));
    }

    @Test
    void eitherBranch() throws Exception {
        // Proving either side of the || is enough; a query that proves neither side fails.
        assertEquals(Status.PASS, check("either", where("status", "==", "\"open\""), U1));
        assertEquals(Status.PASS, check("either", where("owner", "==", "\"u1\""), U1));
        assertEquals(Status.FAIL, check("either", where("owner", "==", "\"u2\""), U1));
    }
}
