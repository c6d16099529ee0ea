/*
 * Stand-in for OCI Object Storage, an outside server: used by the tests, and started by hand with
 * -Dexec.mainClass=standin.ObjectStorage (see README, Object storage).
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in of OCI Object Storage, on the server it is given: checks each request's signature (OCI request signing,
 * version 1) with the public key registered for its key id, keeps the objects of one namespace's buckets in memory,
 * and serves pre-authenticated requests (read, and the start of a multipart upload).
 */
public final class ObjectStorage {

    /** Public keys by key id (tenancy/user/fingerprint). */
    public final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    /** Objects by bucket, then by name. */
    public final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pars = new ConcurrentHashMap<>();
    private final String namespace;

    public static final class StoredObject {
        public final byte[] data;
        public final String contentType;
        final Instant created = Instant.now();

        public StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }

        String md5() throws Exception {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        }
    }

    public ObjectStorage(HttpServer server, String namespace, String... bucketNames) {
        this.namespace = namespace;
        for (String bucket : bucketNames) {
            buckets.put(bucket, new TreeMap<>());
        }
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error("InternalServerError", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * The BaaS console's setup request for a bucket of this stand-in, with a new API key (in PEM, as the OCI console
     * hands it out) of user u1 in tenancy t1; the stand-in knows the key when it is registered.
     */
    public String setupRequest(String bucket, String region, boolean registered) throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair key = rsa.generateKeyPair();
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(key.getPublic().getEncoded())) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        if (registered) {
            keys.put("ocid1.tenancy.oc1..t1/ocid1.user.oc1..u1/" + fingerprint, key.getPublic());
        }
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\nOCI_API_KEY\n";
        return Json.createObjectBuilder().add("objs_type", "oci").add("bucket_name", bucket).add("namespace", namespace)
            .add("region", region).add("user_ocid", "ocid1.user.oc1..u1").add("tenancy_ocid", "ocid1.tenancy.oc1..t1")
            .add("fingerprint", fingerprint.toString()).add("private_key", pem).build().toString();
    }

    /**
     * By hand: serves the stand-in for namespace baasdemo of region us-ashburn-1 (bucket photos) until stopped, and
     * prints a setup request with a registered key.
     */
    public static void main(String[] args) throws Exception {
        HttpsServer server = TestTls.server("baasdemo.objectstorage.us-ashburn-1.oci.customer-oci.com");
        ObjectStorage storage = new ObjectStorage(server, "baasdemo", "photos");
        server.start();
        System.out.println(storage.setupRequest("photos", "us-ashburn-1", true));
    }

    private void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher par = Pattern.compile("/p/([^/]+)/n/[^/]+/b/([^/]+)/o/(.+)").matcher(path);
        if (par.matches()) {
            preauthenticated(ex, par.group(1), par.group(2), decode(par.group(3)));
            return;
        }
        String refused = signatureRefusal(ex, body);
        if (refused != null) {
            reply(ex, 401, error("NotAuthenticated", refused));
            return;
        }
        Matcher m = Pattern.compile("/n/([^/]+)/b/([^/]+)(/o|/o/(.+)|/p|/actions/renameObject)?").matcher(path);
        Map<String, StoredObject> objects = m.matches() && m.group(1).equals(namespace) ? buckets.get(m.group(2)) : null;
        if (objects == null) {
            reply(ex, 404, error("BucketNotFound", "No bucket " + path));
            return;
        }
        String bucket = m.group(2);
        String part = m.group(3) == null ? "" : m.group(3);
        String name = m.group(4) == null ? null : decode(m.group(4));
        JsonObject in = !method.equals("POST") ? null : Json.createReader(new ByteArrayInputStream(body)).readObject();
        if (part.isEmpty() && method.equals("GET")) {
            reply(ex, 200, Json.createObjectBuilder().add("namespace", namespace).add("name", bucket).add("storageTier", "Standard").build());
        } else if (part.equals("/o") && method.equals("GET")) {
            reply(ex, 200, list(objects, query(ex)));
        } else if (name != null && method.equals("PUT")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            StoredObject object = new StoredObject(body, type == null ? "application/octet-stream" : type);
            objects.put(name, object);
            ex.getResponseHeaders().set("opc-content-md5", object.md5());
            ex.getResponseHeaders().set("last-modified", httpDate(object.created));
            ex.sendResponseHeaders(200, -1);
        } else if (name != null && !objects.containsKey(name)) {
            reply(ex, 404, error("ObjectNotFound", "No object " + name));
        } else if (name != null && (method.equals("GET") || method.equals("HEAD"))) {
            StoredObject object = objects.get(name);
            Headers headers = ex.getResponseHeaders();
            headers.set("Content-Type", object.contentType);
            headers.set("Content-MD5", object.md5());
            headers.set("Last-Modified", httpDate(object.created));
            headers.set("storage-tier", "Standard");
            if (method.equals("HEAD")) {
                headers.set("Content-Length", String.valueOf(object.data.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, object.data.length);
                ex.getResponseBody().write(object.data);
            }
        } else if (name != null && method.equals("DELETE")) {
            objects.remove(name);
            ex.sendResponseHeaders(204, -1);
        } else if (part.equals("/p") && method.equals("POST")) {
            String token = UUID.randomUUID().toString();
            pars.put(token, Json.createObjectBuilder(in).add("bucket", bucket).build());
            reply(ex, 200, Json.createObjectBuilder().add("id", UUID.randomUUID().toString()).add("name", in.getString("name"))
                .add("accessType", in.getString("accessType")).add("objectName", in.getString("objectName"))
                .add("timeExpires", in.getString("timeExpires"))
                .add("accessUri", "/p/" + token + "/n/" + namespace + "/b/" + bucket + "/o/" + encode(in.getString("objectName"))).build());
        } else if (part.equals("/actions/renameObject") && method.equals("POST")) {
            StoredObject object = objects.remove(in.getString("sourceName"));
            if (object == null) {
                reply(ex, 404, error("ObjectNotFound", "No object " + in.getString("sourceName")));
                return;
            }
            objects.put(in.getString("newName"), object);
            ex.sendResponseHeaders(200, -1);
        } else {
            reply(ex, 405, error("MethodNotAllowed", method + " " + path));
        }
    }

    /** Why the request's signature does not hold, or null when it does. */
    private String signatureRefusal(HttpExchange ex, byte[] body) throws Exception {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Signature ")) {
            return "The request is not signed";
        }
        Map<String, String> params = new HashMap<>();
        Matcher p = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (p.find()) {
            params.put(p.group(1), p.group(2));
        }
        PublicKey key = keys.get(String.valueOf(params.get("keyId")));
        if (key == null || !"1".equals(params.get("version")) || !"rsa-sha256".equals(params.get("algorithm"))) {
            return "Unknown key or signature version";
        }
        List<String> signed = List.of(params.getOrDefault("headers", "").split(" "));
        boolean withBody = ex.getRequestMethod().equals("POST");
        if (!signed.containsAll(List.of("date", "(request-target)", "host"))
                || withBody && !signed.containsAll(List.of("x-content-sha256", "content-type", "content-length"))) {
            return "Required headers are not signed";
        }
        if (withBody && !Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body))
                .equals(ex.getRequestHeaders().getFirst("x-content-sha256"))) {
            return "x-content-sha256 does not match the body";
        }
        StringBuilder text = new StringBuilder();
        for (String header : signed) {
            String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            text.append(text.length() == 0 ? "" : "\n").append(header).append(": ")
                .append(header.equals("(request-target)") ? ex.getRequestMethod().toLowerCase() + " " + uri : ex.getRequestHeaders().getFirst(header));
        }
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(key);
        rsa.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return rsa.verify(Base64.getDecoder().decode(params.get("signature"))) ? null : "The signature does not verify";
    }

    private void preauthenticated(HttpExchange ex, String token, String bucket, String name) throws Exception {
        JsonObject request = pars.get(token);
        if (request == null || !request.getString("bucket").equals(bucket) || !request.getString("objectName").equals(name)) {
            reply(ex, 404, error("NotFound", "No such pre-authenticated request"));
        } else if (request.getString("accessType").equals("ObjectRead") && ex.getRequestMethod().equals("GET")
                && buckets.get(bucket).containsKey(name)) {
            StoredObject object = buckets.get(bucket).get(name);
            ex.getResponseHeaders().set("Content-Type", object.contentType);
            ex.sendResponseHeaders(200, object.data.length);
            ex.getResponseBody().write(object.data);
        } else if (request.getString("accessType").equals("ObjectWrite") && ex.getRequestMethod().equals("PUT")
                && "true".equals(ex.getRequestHeaders().getFirst("opc-multipart"))) {
            String upload = UUID.randomUUID().toString();
            reply(ex, 200, Json.createObjectBuilder().add("namespace", namespace).add("bucket", bucket).add("object", name)
                .add("uploadId", upload).add("accessUri", "/p/" + token + "/n/" + namespace + "/b/" + bucket + "/u/" + encode(name) + "/id/" + upload + "/").build());
        } else {
            reply(ex, 403, error("NotAllowed", "Not allowed by the pre-authenticated request"));
        }
    }

    private static JsonObject list(Map<String, StoredObject> objects, Map<String, String> query) throws Exception {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        JsonArrayBuilder items = Json.createArrayBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        String next = null;
        int count = 0;
        for (Map.Entry<String, StoredObject> e : new TreeMap<>(objects).tailMap(query.getOrDefault("start", "")).entrySet()) {
            String name = e.getKey();
            if (!name.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                prefixes.add(name.substring(0, cut + 1));
            } else if (count++ == limit) {
                next = name;
                break;
            } else {
                String time = e.getValue().created.toString();
                items.add(Json.createObjectBuilder().add("name", name).add("size", e.getValue().data.length)
                    .add("md5", e.getValue().md5()).add("timeCreated", time).add("timeModified", time));
            }
        }
        JsonObjectBuilder result = Json.createObjectBuilder().add("objects", items).add("prefixes", Json.createArrayBuilder(prefixes));
        return (next == null ? result : result.add("nextStartWith", next)).build();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(decode(kv[0]), kv.length < 2 ? "" : decode(kv[1]));
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("%2F", "/");
    }

    private static String httpDate(Instant time) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(time.atOffset(ZoneOffset.UTC));
    }

    private static JsonObject error(String code, String message) {
        return Json.createObjectBuilder().add("code", code).add("message", message).build();
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(head ? new byte[0] : bytes);
        }
    }
}
