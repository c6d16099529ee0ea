package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ObjectStorage;
import standin.Served;
import standin.TestTls;

/** The object storage jobs of a project set up with an OCI bucket, against a stand-in of OCI Object Storage. */
class StorageJobsTest {

    private static final String HOST = "baasdemo.objectstorage.us-ashburn-1.oci.customer-oci.com";
    private static final String API_KEY = "?apiKey=5f2b9c0e4d7a41b3a8e6c1d09f3b7a62";
    private static final String SETUP = "/_/baas-panel/project/objs/demo";
    private static final String SERVICES = "/_/baas-services/oci-objs/demo/";
    private static final String RULES = "service firebase.storage { match /b/{bucket}/o {"
        + " match /users/{userId}/{allPaths=**} { allow read, delete: if request.auth.uid == userId;"
        + "   allow create: if request.auth.uid == userId && request.resource.size < 64; }"
        + " match /public/{allPaths=**} { allow read: if true; }"
        + " match /docs/{file} { allow get: if resource.contentType == 'text/plain' && resource.size < 10; } } }";

    private static Served served;
    private static HttpsServer https;
    private static ObjectStorage storage;
    private static String u1;
    private static String u2;

    @BeforeAll
    static void start() throws Exception {
        https = TestTls.server(HOST);
        storage = new ObjectStorage(https, "baasdemo", "photos");
        https.start();
        served = Served.start("baas-seed.sql");
        HttpResponse<String> setup = served.send("POST", SETUP, "alice", storage.setupRequest("photos", "us-ashburn-1", true));
        assertEquals(200, setup.statusCode(), setup.body());
        assertEquals(200, served.send("POST", "/_/baas-panel/project/cel/demo?storage=2", "alice", RULES).statusCode());
        u1 = token("u1");
        u2 = token("u2");
    }

    @AfterAll
    static void stop() throws Exception {
        served.close();
        https.stop(0);
    }

    private static String token(String uid) throws Exception {
        return token("demo", "default", uid);
    }

    private static String token(String project, String scope, String uid) throws Exception {
        HttpResponse<String> resp = served.send("POST", "/_/baas-panel/idm/" + project + "/token", "alice",
            "{\"scope\":\"" + scope + "\",\"auth\":{\"uid\":\"" + uid + "\"}}");
        return json(resp.body()).getString("access_token");
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    private static void put(String name, String data) {
        storage.buckets.get("photos").put(name, new ObjectStorage.StoredObject(data.getBytes(StandardCharsets.UTF_8), "text/plain"));
    }

    private static Map<String, ObjectStorage.StoredObject> objects() {
        return storage.buckets.get("photos");
    }

    private static HttpResponse<String> service(String method, String path, String token, String body, String... headers) throws Exception {
        String[] all = new String[headers.length + (token == null ? 0 : 2)];
        System.arraycopy(headers, 0, all, 0, headers.length);
        if (token != null) {
            all[headers.length] = "Authorization";
            all[headers.length + 1] = "Bearer " + token;
        }
        return served.send(method, SERVICES + path + API_KEY, null, body, all);
    }

    private static String objectPath(String path) {
        return "{\"path\":\"" + path + "\",\"bucket\":\"photos\"}";
    }

    @Test
    void setupKeepsTheSettingsAndTheCredentialEncryptedAfterTheBucketAnswered() throws Exception {
        JsonObject settings = json(served.send("GET", SETUP, "bob", null).body());
        assertEquals("oci", settings.getString("objs_type"));
        assertEquals("photos", settings.getString("bucket_name"));
        assertEquals("us-ashburn-1", settings.getString("region"));
        try (Connection c = served.db(); ResultSet rs = c.createStatement().executeQuery(
                "select data from baas_key_store where project_id = 'demo' and key_type = 'oci'")) {
            assertTrue(rs.next());
            String stored = new String(rs.getBytes(1), StandardCharsets.UTF_8);
            assertFalse(stored.contains("PRIVATE KEY") || stored.contains("ocid1.user"), stored);
        }
        assertEquals(401, served.send("GET", SETUP, null, null).statusCode());
        assertEquals(403, served.send("GET", SETUP, "reader", null).statusCode());

        HttpResponse<String> refused = served.send("POST", SETUP, "alice", storage.setupRequest("photos", "us-ashburn-1", false));
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Failed to get Bucket details"), refused.body());
        assertEquals(400, served.send("POST", SETUP, "alice", "{\"objs_type\":\"oci\",\"bucket_name\":\"photos\"}").statusCode());
        String body = served.send("GET", SETUP, "alice", null).body();
        assertEquals(401, served.send("POST", SETUP, null, "{\"objs_type\":\"dbfs\"}").statusCode());
        assertEquals(body, served.send("GET", SETUP, "alice", null).body());
    }

    @Test
    void objectsAreUploadedDownloadedAndDeletedAsTheRulesAllow() throws Exception {
        String path = objectPath("users/u1/a.txt");
        HttpResponse<String> up = service("POST", "o/operation", u1, "hello", "x-object-path", path, "Content-Type", "text/plain");
        assertEquals(200, up.statusCode(), up.body());
        assertEquals("users/u1/a.txt", json(up.body()).getString("name"));
        assertEquals("hello", new String(objects().get("users/u1/a.txt").data, StandardCharsets.UTF_8));
        assertEquals(403, service("POST", "o/operation", u2, "hello", "x-object-path", path).statusCode());
        assertEquals(403, service("POST", "o/operation", u1, "x".repeat(64), "x-object-path", objectPath("users/u1/big.txt")).statusCode());
        assertEquals(401, service("POST", "o/operation", null, "hello", "x-object-path", path).statusCode());
        String other = token("shop", "baas-database baas-auth baas-storage", "u1");
        assertEquals(401, service("POST", "o/operation", other, "hello", "x-object-path", objectPath("users/u1/b.txt")).statusCode());
        assertNull(objects().get("users/u1/big.txt"));

        HttpResponse<String> down = service("GET", "o/operation", u1, null, "x-object-path", path);
        assertEquals(200, down.statusCode());
        assertEquals("hello", down.body());
        assertEquals("text/plain", down.headers().firstValue("Content-Type").orElse(""));
        assertEquals(403, service("GET", "o/operation", u2, null, "x-object-path", path).statusCode());
        assertEquals(404, service("GET", "o/operation", u1, null, "x-object-path", objectPath("users/u1/none.txt")).statusCode());

        assertEquals(403, service("DELETE", "o/operation", u2, null, "x-object-path", path).statusCode());
        assertEquals(200, service("DELETE", "o/operation", u1, null, "x-object-path", path).statusCode());
        assertNull(objects().get("users/u1/a.txt"));
    }

    @Test
    void foldersAreListedAsTheRulesAllow() throws Exception {
        put("users/u1/dir/l1.txt", "1");
        put("users/u1/dir/sub/l2.txt", "2");
        put("public/p.txt", "p");
        String opts = "{\"path\":\"users/u1/dir\",\"recurse\":false}";
        HttpResponse<String> listed = service("GET", "listallobj/b/photos", u1, null, "x-dbfs-list-opts", opts);
        assertEquals(200, listed.statusCode(), listed.body());
        JsonObject page = json(listed.body());
        assertEquals("users/u1/dir/l1.txt", page.getJsonArray("items").getJsonObject(0).getString("name"));
        assertEquals(1, page.getJsonArray("items").size());
        assertEquals("users/u1/dir/sub/", page.getJsonArray("prefixes").getString(0));
        assertEquals(403, service("GET", "listallobj/b/photos", u2, null, "x-dbfs-list-opts", opts).statusCode());
        assertEquals(403, service("GET", "listallobj/b/photos", u1, null, "x-dbfs-list-opts", "{\"path\":\"\",\"recurse\":true}").statusCode());
        assertEquals(200, service("GET", "listallobj/b/photos", u2, null, "x-dbfs-list-opts", "{\"path\":\"public\",\"recurse\":true}").statusCode());
    }

    @Test
    void metadataIsGivenAsTheRulesAllowForTheStoredObject() throws Exception {
        put("users/u1/m.txt", "meta");
        HttpResponse<String> meta = service("GET", "getmetadata/b/photos", u1, null, "x-object-path", objectPath("users/u1/m.txt"));
        assertEquals(200, meta.statusCode(), meta.body());
        assertEquals(4, json(meta.body()).getInt("size"));
        assertEquals("text/plain", json(meta.body()).getString("contentType"));
        assertEquals(403, service("GET", "getmetadata/b/photos", u2, null, "x-object-path", objectPath("users/u1/m.txt")).statusCode());
        assertEquals(401, service("GET", "getmetadata/b/photos", "not-a-token", null, "x-object-path", objectPath("users/u1/m.txt")).statusCode());

        put("docs/small.txt", "small");
        put("docs/large.txt", "larger than ten");
        objects().put("docs/small.bin", new ObjectStorage.StoredObject(new byte[1], "application/octet-stream"));
        assertEquals(200, service("GET", "getmetadata/b/photos", u2, null, "x-object-path", objectPath("docs/small.txt")).statusCode());
        assertEquals(403, service("GET", "getmetadata/b/photos", u2, null, "x-object-path", objectPath("docs/large.txt")).statusCode());
        assertEquals(403, service("GET", "getmetadata/b/photos", u2, null, "x-object-path", objectPath("docs/small.bin")).statusCode());
    }

    @Test
    void preauthenticatedRequestsReadTheObjectAndStartMultipartUploads() throws Exception {
        put("users/u1/par.txt", "shared");
        String read = "{\"bucket\":\"photos\",\"path\":\"users/u1/par.txt\",\"access_type\":\"ObjectRead\"}";
        HttpResponse<String> par = service("POST", "genpreauth", u1, read);
        assertEquals(200, par.statusCode(), par.body());
        String url = json(par.body()).getString("URL");
        assertTrue(url.startsWith("https://" + HOST + "/p/"), url);
        assertEquals("shared", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
            HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(403, service("POST", "genpreauth", u2, read).statusCode());

        String write = "{\"bucket\":\"photos\",\"path\":\"users/u1/big.bin\",\"access_type\":\"ObjectWrite\",\"metadata\":{\"size\":10}}";
        HttpResponse<String> upload = service("POST", "genpreauth", u1, write);
        assertEquals(200, upload.statusCode(), upload.body());
        assertTrue(json(upload.body()).getString("accessUri").startsWith("https://" + HOST + "/p/"), upload.body());
        assertTrue(json(upload.body()).containsKey("uploadId"));
        assertEquals(403, service("POST", "genpreauth", u2, write).statusCode());
    }

    @Test
    void consoleListsOneLevelOfTheBucket() throws Exception {
        put("top.txt", "t");
        put("shelf/d.txt", "d");
        JsonObject root = json(served.send("GET", "/_/baas-panel/storage/demo/dir/_", "alice", null).body());
        assertTrue(root.getJsonArray("items").stream().anyMatch(i -> i.asJsonObject().getString("name").equals("top.txt")), root.toString());
        assertTrue(root.getJsonArray("prefixes").toString().contains("\"shelf/\""), root.toString());
        JsonObject shelf = json(served.send("GET", "/_/baas-panel/storage/demo/dir/shelf", "alice", null).body());
        assertEquals("shelf/d.txt", shelf.getJsonArray("items").getJsonObject(0).getString("name"));
        assertEquals(1, shelf.getJsonArray("items").size());
        for (String user : new String[] { null, "reader" }) {
            int status = user == null ? 401 : 403;
            assertEquals(status, served.send("GET", "/_/baas-panel/storage/demo/dir/_", user, null).statusCode());
            assertEquals(status, served.send("POST", "/_/baas-panel/storage/demo/o/x.txt", user, "x", "Content-Type", "text/plain").statusCode());
            assertEquals(status, served.send("DELETE", "/_/baas-panel/storage/demo/o/top.txt", user, null).statusCode());
        }
        assertTrue(objects().containsKey("top.txt"));
        assertFalse(objects().containsKey("x.txt"));
    }

    @Test
    void consoleUploadsDownloadsRenamesAndDeletesObjects() throws Exception {
        String object = "/_/baas-panel/storage/demo/o/notes%2F";
        assertEquals(200, served.send("POST", object + "c.txt", "alice", "console", "Content-Type", "text/plain").statusCode());
        assertEquals("console", new String(objects().get("notes/c.txt").data, StandardCharsets.UTF_8));
        assertEquals("console", served.send("GET", object + "c.txt", "alice", null).body());
        assertEquals(7, json(served.send("GET", object + "c.txt?metadata_only=true", "alice", null).body()).getInt("size"));
        assertEquals(200, served.send("PUT", object + "c.txt", "alice", "{\"NEWPATH\":\"notes/renamed.txt\"}").statusCode());
        assertTrue(objects().containsKey("notes/renamed.txt"));
        assertFalse(objects().containsKey("notes/c.txt"));
        assertEquals(404, served.send("PUT", object + "c.txt", "alice", "{\"NEWPATH\":\"notes/again.txt\"}").statusCode());
        assertEquals(200, served.send("DELETE", object + "renamed.txt", "alice", null).statusCode());
        assertFalse(objects().containsKey("notes/renamed.txt"));
    }
}
