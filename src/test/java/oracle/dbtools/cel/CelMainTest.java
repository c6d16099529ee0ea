/*
 * Checks publishing against an in-memory H2 database holding the two tables that CelMain.execDMLs
 * writes. The rules text is compiled with RulesCompiler and two of its outputs are checked
 * exactly. execDMLs then stores one BAAS_SEC_RULES row per path, with a column per action, and
 * appends the text to BAAS_CEL_METADATA. A second publish for the same project and storage type
 * shows what is left in both tables.
 */
package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class CelMainTest {
    /**
     * The rules table is keyed by project, storage type and path and holds a CLOB per action; in
     * the history table CTIME orders the entries and PUBLISH marks the current one.
     */
    static final String SCHEMA = """
        create table BAAS_SEC_RULES (PROJECT_ID varchar2(128) not null, STYPE number(1) not null,
          PATH varchar2(1024) not null, READ_BAAS clob, WRITE_BAAS clob, GET_BAAS clob, LIST_BAAS clob,
          CREATE_BAAS clob, UPDATE_BAAS clob, DELETE_BAAS clob, primary key (PROJECT_ID, STYPE, PATH));
        create table BAAS_CEL_METADATA (PROJECT_ID varchar2(128) not null, STYPE number(1) not null,
          RULE clob, CTIME timestamp not null, PUBLISH number(1) not null);
        """;

    /**
     * The function declared in the outer match is used in a nested one, and posts uses exists and
     * get with $(...) path segments.
     */
    static final String RULES = """
        rules_version = '2';
        service cloud.firestore {
          match /databases/{database}/documents {
            function isOwner(userId) { return request.auth.uid == userId; }
            match /users/{userId} {
              allow read, update: if isOwner(userId);
            }
            match /posts/{postId} {
              allow get: if exists(/users/$(request.auth.uid)) && get(/users/$(request.auth.uid)).data.admin == true;
              allow list: if resource.data.published == true;
            }
          }
        }
        """;

    static final String USERS = "/databases/_docId/documents/users/_docId";
    static final String POSTS = "/databases/_docId/documents/posts/_docId";

    /* The console's publish: parse, compile to per-path rule JSON, replace the stored rules and
     * keep the rules file in the history, which the console lists by storage type. */
    @Test
    void publishesCompiledRules() throws Exception {
        // A fresh named in-memory database, in the compatibility mode given in the URL.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:celmain;MODE=Oracle")) {
            try (Statement st = conn.createStatement()) {
                st.execute(SCHEMA);
            }
            HashMap<String, HashMap<String, String>> compiled = RulesCompiler.compile(RULES);
            // userId is the path variable here, so it binds with the literal segment users as its
            // type and _docId as its field.
            assertEquals("{\"conditions\": \":1 = :2\", \"type\": [\"request\",\"users\"], "
                    + "\"field\": [\"auth.uid\",\"_docId\"]}", compiled.get(USERS).get("read_baas"));
            // Each path argument becomes one bind whose type and field are single-quoted JSON
            // arrays, one entry per segment: users has an empty type, while request.auth.uid has
            // type request. Each member read after get() wraps another get_obj with its own bind
            // of empty type, first data and then admin.
            assertEquals("{\"conditions\": \"BAASSYS.DBMS_BAAS.exists_obaas(:1) AND BAASSYS.DBMS_BAAS.get_obj("
                    + "BAASSYS.DBMS_BAAS.get_obj(BAASSYS.DBMS_BAAS.get_obaas(:2), :3), :4) = true\", "
                    + "\"type\": ['[\"\",\"request\"]','[\"\",\"request\"]',\"\",\"\"], "
                    + "\"field\": ['[\"users\",\"auth.uid\"]','[\"users\",\"auth.uid\"]',\"data\",\"admin\"]}",
                    compiled.get(POSTS).get("get_baas"));

            CelMain cel = new CelMain();
            // Project p1, storage type 1; status 200 means the rule rows and the history entry
            // were written.
            assertEquals(200, cel.execDMLs(conn, "p1", 1, compiled, RULES, new NoLog()).get("status"));
            try (ResultSet rs = conn.createStatement().executeQuery(
                    "select READ_BAAS, UPDATE_BAAS, WRITE_BAAS from BAAS_SEC_RULES where PATH = '" + USERS + "'")) {
                assertTrue(rs.next());
                assertEquals(compiled.get(USERS).get("read_baas"), rs.getString(1));
                assertEquals(compiled.get(USERS).get("update_baas"), rs.getString(2));
                // No write rule exists for users, so that column stays null.
                assertNull(rs.getString(3));
            }

            // publishing again replaces the rules of the storage type and unpublishes the older file
            Thread.sleep(5);
            String usersOnly = "match /users/{userId} { allow read: if request.auth != null; }";
            assertEquals(200, cel.execDMLs(conn, "p1", 1, RulesCompiler.compile(usersOnly), usersOnly, new NoLog()).get("status"));
            try (ResultSet rs = conn.createStatement().executeQuery("select PATH from BAAS_SEC_RULES")) {
                // Only the new file's path remains, although the first publish stored two paths.
                assertTrue(rs.next());
                assertEquals("/users/_docId", rs.getString(1));
                assertFalse(rs.next());
            }
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select RULE, CTIME, PUBLISH from BAAS_CEL_METADATA where STYPE = ? order by CTIME")) {
                stmt.setInt(1, 1);
                try (ResultSet rs = stmt.executeQuery()) {
                    // The earlier file is kept with PUBLISH 0, and the new one is the only entry
                    // with 1.
                    assertTrue(rs.next());
                    assertEquals(RULES, rs.getString("RULE"));
                    assertEquals(0, rs.getInt("PUBLISH"));
                    assertTrue(rs.next());
                    assertEquals(usersOnly, rs.getString("RULE"));
                    assertEquals(1, rs.getInt("PUBLISH"));
                    assertFalse(rs.next());
                }
            }
        }
    }
}
