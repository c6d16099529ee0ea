/*
 * Wraps one object storage bucket's REST API. Instances come either from getInstance, which reads
 * credentials from the configuration JSON, or from Builder, which gets them through a secret
 * provider over the project's database connection; after construction all fields are final. Each
 * operation follows the same path: canonicalize and URL-encode any object path, build a URL from
 * baseURL, namespace and bucket, fill an OCIRequestBuilder, have the signer sign it, and send it
 * with a new HttpClient. A success status is mapped to a JsonObject, a DownloadResponse or a plain
 * return; any other status becomes an OCIException carrying the status code and the response body.
 */
package oracle.dbtools.oci;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

public class OCIBucket {
    /**
     * Obtained once from the provider in the constructor and used to sign every request this
     * instance sends.
     */
    private final OCISigner signer;
    private final String bucket, namespace, region;
    private final Log logger;

    /**
     * Scheme and host shared by every request URL; also prefixed to the relative accessUri values
     * the service returns for pre-authenticated requests.
     */
    private final String baseURL;

    // Usage: https://{namespace}.objectstorage.{region}.oci.customer-oci.com
    private static final String OBJECTSTORE_BASE_URL = "https://%s.objectstorage.%s.oci.customer-oci.com";

    /**
     * Non-static inner class, so an instance is tied to its OCIBucket. data is the still-open
     * response body stream, read by the caller; headers holds each response header with its values
     * joined into one string.
     */
    public class DownloadResponse {
        public InputStream data;
        public Map<String, String> headers;

        public DownloadResponse(InputStream data, Map<String, String> headers) {
            this.data = data;
            this.headers = headers;
        }
    }

    /**
     * Return an instance of this class only via {@link OCIBucket#getInstance(JsonObject, Log)}
     *
     * @param namespace       from Configuration file
     * @param region          from Configuration file
     * @param bucket          Name of the bucket
     * @param providerAdapter BAASSecretHandlerProvider to extract secret and construct a signer
     * @param logger          logger to use with this class
     */
    private OCIBucket(String namespace, String region, String bucket, BAASSecretHandlerProvider providerAdapter, Log logger)
            throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
        this.bucket = bucket;
        this.namespace = namespace;
        this.region = region;
        // The provider's handler must actually be an OCISigner, or the cast throws
        // ClassCastException; any GetException from getHandler propagates out of the constructor.
        this.signer = (OCISigner) providerAdapter.getHandler();
        this.logger = logger;
        this.baseURL = String.format(OBJECTSTORE_BASE_URL, this.namespace, this.region);
    }

    /**
     * To get an instance of this class
     *
     * @param objectStore Configuration file
     * @param log         logger to use with this class
     * @return an OCIBucket instance, if required parameters are correct and present
     */
    public static OCIBucket getInstance(JsonObject objectStore, Log log) throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
        // jakarta.json getString throws NullPointerException when a key is absent and
        // ClassCastException when it is not a string, so all three keys must be present string
        // values.
        String _namespace = objectStore.getString("namespace"),
                _bucketName = objectStore.getString("bucket_name"),
                _region = objectStore.getString("region");
        // Credentials are not read here; the constructor's getHandler call reads them from the
        // same objectStore JSON.
        BAASSecretHandlerProvider creator = new OCICredentialCreator(objectStore, log);
        return new OCIBucket(_namespace, _region, _bucketName, creator, log);
    }

    /**
     * Just a class that implements {@link BAASSecretHandlerProvider} for OCI
     * Used only to extract secret handler from Configuration
     */
    private static class OCICredentialCreator extends BAASSecretHandlerProvider {
        private final JsonObject objectStore;
        private final Log log;

        OCICredentialCreator(JsonObject objectStore, Log log) {
            // The getHandler override below reads only objectStore and log, not anything passed to
            // the parent constructor.
            super(null, null);
            this.objectStore = objectStore;
            this.log = log;
        }

        @Override
        public BAASSecretHandler getHandler() throws IllegalArgumentException {
            // All three identifiers plus private_key must be present strings; a missing one
            // surfaces as NullPointerException from getString, not as IllegalArgumentException.
            String userId = objectStore.getString("user_ocid"),
                    tenancyId = objectStore.getString("tenancy_ocid"),
                    fingerprint = objectStore.getString("fingerprint");
            try {
                return new OCISignerV1(tenancyId, userId, fingerprint, objectStore.getString("private_key"), log);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                // Only key-parsing failures are turned into IllegalArgumentException; other
                // runtime failures from the signer constructor pass through unchanged.
                throw new IllegalArgumentException("Invalid .pem key used!");
            }
        }
    }

    /**
     * Used to generate an instance of this class
     */
    public static class Builder {
        private final BAAS.Project project;
        private final Log log;
        private final CryptoAgent crypto;
        private String bucket, region, namespace;

        public Builder(BAAS.Project project, Log logger, CryptoAgent crypto) {
            this.project = project;
            this.log = logger;
            this.crypto = crypto;
        }

        /**
         * Build a generic instance of this class
         */
        public OCIBucket build() throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
            // The bucket coordinates come from the project's object store JSON, while the
            // credentials come from the secret store via the project connection rather than from
            // that JSON.
            JsonObject objectStore = project.getObjectStore();
            // Fails early with IllegalArgumentException when the project has no object store
            // configured.
            IllegalArgumentChecker.ifNullThrowIAE(objectStore);
            Connection conn = project.getConnection();
            OCISecretStoreAdapter adapter = new OCISecretStoreAdapter(crypto);
            BAASSecretHandlerProvider creator = new OCISecretHandlerProvider(conn, adapter, log);

            final String namespace = objectStore.getString("namespace"),
                    bucketName = objectStore.getString("bucket_name"),
                    region = objectStore.getString("region");
            return new OCIBucket(namespace, region, bucketName, creator, log);
        }

        /**
         * Build specific instance of this class for a requested bucket
         *
         * @param bucketName . name of the bucket object requested
         */
        public OCIBucket build(String bucketName) throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
            // The full instance, including signer creation, is built before the name is checked,
            // so credential errors surface even for a wrong bucket name.
            OCIBucket bucketObject = build();
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(bucketName);
            // Exact, case-sensitive match against the configured bucket_name; a project exposes
            // only its single configured bucket.
            if (!bucketObject.bucket.equals(bucketName)) throw new IllegalArgumentException("Requested bucket not found!!");
            return bucketObject;
        }

    }

    /**
     * @param timestamp time to format
     * @return a date in "yyyy-MM-dd'T'HH:mm:ssXXX" format
     */
    public static String getRFC3339String(Calendar timestamp) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. It
        // formats in the JVM default time zone, not the Calendar's; XXX renders the offset as "Z"
        // for UTC or as "+05:30" style otherwise.
        SimpleDateFormat rfc3339Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        return rfc3339Formatter.format(timestamp.getTime());
    }

    /**
     * @param inputStream containing data to be converted
     * @return the byte array representation of it
     */
    private static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        // Buffers the whole stream in memory in 1024-byte chunks; an empty stream gives a
        // zero-length array. The input stream is left open.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int bytesRead;
        byte[] data = new byte[1024];

        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * To modify and add query parameters to the URL
     *
     * @param url   to modify
     * @param param to add
     * @param value to correspond to param
     * @return a new url with the added param
     */
    private static String addQueryParam(String url, String param, String value) {
        StringBuilder result = new StringBuilder(url);
        // Chooses the separator by whether any "?" is already present, so repeated calls chain
        // parameters. For example ".../o" plus prefix "a b/" gives ".../o?prefix=a+b%2F", and a
        // following limit 10 appends "&limit=10".
        if (url.contains("?")) {
            result.append("&");
        } else {
            result.append("?");
        }
        // URLEncoder uses form encoding: spaces become "+" and "/" or "," become %2F and %2C,
        // which is what makes prefix and fields values safe inside the query.
        result.append(URLEncoder.encode(param, StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return result.toString();
    }

    /**
     * The generated URL is already encoded, however the Signing Algorithm would fail if we don't encode the file_path separately
     *
     * @param objectPath Name of the file in object store
     * @return URL encoded filePath
     */
    private static String urlEncodeObjectPath(String objectPath) {
        // Encodes each segment separately so the "/" separators survive in the URL path. For
        // example "dir/my file.txt" becomes "dir/my+file.txt". String.split drops trailing empty
        // segments, which canonical paths never have.
        String[] parts = objectPath.split("/");
        StringBuilder encoded = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            encoded.append(URLEncoder.encode(parts[i], StandardCharsets.UTF_8));
            if (i < parts.length - 1) {
                encoded.append("/");
            }
        }
        return encoded.toString();
    }

    /**
     * Object names must not end with "/", so a folder-like path is rejected here.
     */
    static String canonicalizeObjectPath(String rawPath) {
        return canonicalizePath(rawPath, false);
    }

    static String canonicalizePrefix(String rawPrefix) {
        // A missing or empty prefix means no filtering and is returned as "" without validation; a
        // whitespace-only prefix, by contrast, reaches canonicalizePath and is rejected.
        if (rawPrefix == null || rawPrefix.isEmpty()) {
            return "";
        }
        return canonicalizePath(rawPrefix, true);
    }

    /**
     * Validates a user-supplied path and reduces it to a normal form, throwing
     * IllegalArgumentException with the same message for every rejected case. Example with
     * allowTrailingSlash true: " a//./b/ " trims to "a//./b/", splits into a, ., b, keeps a and b,
     * and returns "a/b/"; with allowTrailingSlash false the same input is rejected for its
     * trailing slash.
     */
    private static String canonicalizePath(String rawPath, boolean allowTrailingSlash) {
        if (rawPath == null) {
            throw new IllegalArgumentException("Invalid object path");
        }

        // Surrounding whitespace is dropped before any check, so " x " and "x" name the same
        // object.
        String trimmed = rawPath.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Invalid object path");
        }
        // Absolute paths are refused rather than stripped, so "/a" fails while "a" succeeds.
        if (trimmed.startsWith("/")) {
            throw new IllegalArgumentException("Invalid object path");
        }
        if (!allowTrailingSlash && trimmed.endsWith("/")) {
            throw new IllegalArgumentException("Invalid object path");
        }
        // Backslashes are refused outright instead of being treated as separators.
        if (trimmed.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid object path");
        }
        // Any ISO control character, such as a newline or tab, rejects the whole path.
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                throw new IllegalArgumentException("Invalid object path");
            }
        }

        // Splitting on one or more slashes collapses runs like "a///b" into "a" and "b".
        String[] segments = trimmed.split("/+");
        List<String> normalizedSegments = new ArrayList<>();
        for (String segment : segments) {
            // Empty and "." segments are dropped, so "a/./b" becomes "a/b".
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            // Any ".." segment rejects the path, so no name can step outside its prefix.
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Invalid object path");
            }
            normalizedSegments.add(segment);
        }

        // A path made only of "." segments, such as "./.", normalizes to nothing and is rejected.
        if (normalizedSegments.isEmpty()) {
            throw new IllegalArgumentException("Invalid object path");
        }

        String canonical = String.join("/", normalizedSegments);
        // Only the prefix form keeps one trailing slash; object paths were already refused if they
        // ended with one.
        return allowTrailingSlash && trimmed.endsWith("/") ? canonical + "/" : canonical;
    }

    /**
     * Fetches the details of this bucket
     */
    public JsonObject getBucketDetails() throws SignatureException, IOException, InterruptedException, OCIException {
        // Bucket-level URL, for example baseURL + "/n/myns/b/mybucket"; no object path or query is
        // involved.
        String url = String.format(this.baseURL + "/n/%s/b/%s", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET");
        try {
            // Signing must happen on the fully prepared builder, after URL, body and content type
            // are set and before build.
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // All signing failures are reported as SignatureException with the original as cause.
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 is treated as success; the body is parsed as a JSON object and returned as-is.
        if (response.statusCode() == 200) {
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            return reader.readObject();
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * To upload a new object to the bucket
     *
     * @param filePath    name of the file
     * @param body        content of the file to be uploaded
     * @param contentType MIME type of content
     * @param headers     headers to be sent with this request
     * @return metadata of the uploaded object
     */
    public JsonObject putObject(String filePath, InputStream body, String contentType, Map<String, String> headers) throws SignatureException, IOException, InterruptedException, OCIException {
        // Canonicalizing first means the URL and the returned "name" both use the normalized path,
        // not the caller's raw string.
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket, urlEncodeObjectPath(filePath));
        // The whole upload is buffered in memory; its byte count later becomes the reported size.
        byte[] reqBody = convertInputStreamToByteArray(body);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "PUT").addBody(reqBody);
        // Without a content type no content-type header is set on the request.
        if (contentType != null) {
            reqBuilder.setContentType(contentType);
        }
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            // Both response headers are optional; the metadata keys md5sum and updated are added
            // only when present.
            Optional<String> md5sum = response.headers().firstValue("opc-content-md5");
            Optional<String> updated = response.headers().firstValue("last-modified");

            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            JsonObjectBuilder uploadMeta = Json.createObjectBuilder();
            if (md5sum.isPresent()) {
                uploadMeta.add("md5sum", md5sum.get());
            }
            if (updated.isPresent()) {
                uploadMeta.add("updated", updated.get());
            }
            if (contentType != null) {
                uploadMeta.add("contentType", contentType);
            }
            // size is the number of bytes sent, not a value returned by the service. The result
            // looks like {"name": path, "metadata": {md5sum?, updated?, contentType?, size}}.
            uploadMeta.add("size", reqBody.length);
            respBuilder.add("name", filePath);
            respBuilder.add("metadata", uploadMeta);
            return respBuilder.build();
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * To get metadata for an object
     *
     * @param filePath name of the file
     * @return JSON object of metadata
     */
    public JsonObject getMetadata(String filePath) throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket, urlEncodeObjectPath(filePath));
        // HEAD returns only headers, so all metadata below is read from response headers.
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "HEAD");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            respBuilder.add("name", filePath);
            respBuilder.add("bucket", this.bucket);
            // Optional.get throws NoSuchElementException if content-length, last-modified,
            // content-type or storage-tier is absent, so a 200 response must carry all four.
            respBuilder.add("size", Long.parseLong(response.headers().firstValue("content-length").get()));
            respBuilder.add("updated", response.headers().firstValue("last-modified").get());
            respBuilder.add("contentType", response.headers().firstValue("content-type").get());
            respBuilder.add("storageTier", response.headers().firstValue("storage-tier").get());
            // A content-md5 value is reported as md5Hash; otherwise opc-multipart-md5 is reported
            // under its own key; with neither header no hash key appears.
            Optional<String> md5 = response.headers().firstValue("content-md5");
            if (md5.isPresent()) {
                respBuilder.add("md5Hash", md5.get());
            } else {
                md5 = response.headers().firstValue("opc-multipart-md5");
                if (md5.isPresent()) {
                    respBuilder.add("opc-multipart-md5", md5.get());
                }
            }
            return respBuilder.build();
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * To list objects present in the Bucket
     *
     * @param prefix  path prefix of objects to list
     * @param recurse include objects in sub-folders
     * @param limit   number of objects to in the response
     * @param start   name of the first object to send in the response
     * @return the response of list objects
     */
    public JsonObject listObjects(String prefix, Boolean recurse, Integer limit, String start) throws SignatureException, OCIException, IOException, InterruptedException {
        String safePrefix = "";
        // A missing or empty prefix lists from the bucket root; any other prefix is canonicalized
        // and may keep one trailing slash, for example "docs//" becomes "docs/".
        if (prefix == null || prefix.isEmpty()) {
            prefix = safePrefix;
        } else {
            safePrefix = canonicalizePrefix(prefix);
            prefix = safePrefix;
        }
        String url = String.format(this.baseURL + "/n/%s/b/%s/o", this.namespace, this.bucket);
        if (prefix != null && !prefix.isEmpty()) {
            url = addQueryParam(url, "prefix", prefix);
        }
        // recurse is a Boolean, so null throws NullPointerException on unboxing. Without recursion
        // the "/" delimiter limits the listing to one level below the prefix.
        if (!recurse) {
            url = addQueryParam(url, "delimiter", "/");
        }
        // limit and start are passed through unvalidated; start names the first object to return,
        // for paging.
        if (limit != null) {
            url = addQueryParam(url, "limit", limit.toString());
        }
        if (start != null) {
            url = addQueryParam(url, "start", start);
        }
        // The field list is always requested. For example prefix "docs/", recurse false and limit
        // 10 give
        // ".../o?prefix=docs%2F&delimiter=%2F&limit=10&fields=name%2Csize%2CtimeCreated%2Cmd5%2CtimeModified".
        url = addQueryParam(url, "fields", "name,size,timeCreated,md5,timeModified");
        logger.fine("List Object URL: " + url);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonObject jsonStructure;
            try (JsonReader jsonReader = Json.createReader(new StringReader(response.body()))) {
                // The cast requires the body to be a JSON object; it is returned unchanged to the
                // caller.
                jsonStructure = (JsonObject) jsonReader.read();
            }
            return jsonStructure;
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * @param filePath name of the file as in bucket
     */
    public void deleteObject(String filePath) throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket, urlEncodeObjectPath(filePath));
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "DELETE");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 204 No Content counts as success here; any other status, including 200, raises
        // OCIException.
        if (response.statusCode() == 204) {
            logger.fine("Response: " + response.body());
            return;
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * Fetch an object from the bucket
     *
     * @param filePath path of object to be downloaded
     * @return data and headers in a DownloadResponse object
     */
    public DownloadResponse downloadObject(String filePath) throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s", this.namespace, this.bucket, urlEncodeObjectPath(filePath));
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        // The body is kept as a stream and not buffered, so large objects are not read into memory
        // here.
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any 2xx status counts as success, unlike the other operations, which require one
        // specific code.
        if (response.statusCode() >= 200 && response.statusCode() <= 299) {
            logger.fine("Response: " + response.body());
            // Multi-valued headers are flattened by joining with ", ", so values "a" and "b"
            // become "a, b".
            Map<String, String> headers = response.headers().map().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(", ", entry.getValue())));
            return new DownloadResponse(response.body(), headers);
        }
        // On failure the error body is parsed as a JSON object, so errorMsg holds a JsonObject
        // instead of the text used by the other operations.
        throw new OCIException(response.statusCode(), Json.createReader(response.body()).readObject());
    }

    /**
     * To generated PAR Request. It will be used only as an internal method.
     *
     * @param reqBody the json content of request
     * @return the response of request
     */
    public JsonObject genPreAuthenticatedRequest(JsonObject reqBody) throws SignatureException, IOException, InterruptedException, OCIException {
        // POST to the bucket's /p endpoint creates a pre-authenticated request (PAR) for one
        // object.
        String url = String.format(this.baseURL + "/n/%s/b/%s/p", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST");
        String timeExpires = null, accessType, path;
        try {
            // access_type and path are required; getString throws NullPointerException for a
            // missing key, which the outer catch turns into a 400 OCIException.
            accessType = reqBody.getString("access_type");
            path = reqBody.getString("path");
            // Only ObjectRead and ObjectWrite are accepted; any other value raises a 400
            // OCIException locally without contacting the service.
            switch (accessType) {
                case "ObjectRead":
                case "ObjectWrite":
                    try {
                        // A missing timeExpires falls back to now plus ten years in RFC 3339 form;
                        // the inner catch handles this before the outer catch can see it.
                        timeExpires = reqBody.getString("timeExpires");
                    } catch (NullPointerException e) {
                        Calendar rightNow = Calendar.getInstance();
                        rightNow.add(Calendar.YEAR, 10);
                        timeExpires = getRFC3339String(rightNow);
                    }
                    break;
                default:
                    throw new OCIException(400, "Invalid Object Access Type!");
            }
        } catch (NullPointerException e) {
            throw new OCIException(400, "Missing parameters!");
        }
        // The PAR name is the bucket, access type and a random UUID, for example
        // "photos_ObjectRead_" followed by the UUID, so repeated requests never reuse a name.
        String payload = Json.createObjectBuilder().add("accessType", accessType).add("name", this.bucket + "_" + accessType + "_" + UUID.randomUUID().toString()).add("objectName", path).add("timeExpires", timeExpires).build().toString();
        logger.fine("Request payload: " + payload);
        reqBuilder.addBody(payload.getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            JsonObject respBody = reader.readObject();
            respBuilder.add("PAR_ID", respBody.getString("id"));
            // accessUri is a path relative to the service host, so baseURL is prefixed to form an
            // absolute URL. The result holds only PAR_ID and URL.
            respBuilder.add("URL", this.baseURL + respBody.getString("accessUri"));
            return respBuilder.build();
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * To rename an object
     *
     * @param oldPath old file path of the object
     * @param newPath new file path of the object
     */
    public void renameObject(String oldPath, String newPath) throws SignatureException, IOException, InterruptedException, OCIException {
        // Both names are canonicalized, so the same path rules apply to source and target.
        oldPath = canonicalizeObjectPath(oldPath);
        newPath = canonicalizeObjectPath(newPath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/actions/renameObject", this.namespace, this.bucket);
        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST");
        // The "*" value asks the service to rename only when no object already exists under
        // newName, so an existing target is not overwritten.
        String payload = Json.createObjectBuilder().add("sourceName", oldPath).add("newName", newPath).add("newObjIfNoneMatchETag", "*").build().toString();
        reqBuilder.addBody(payload.getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");
        try {
            signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();
        logger.fine("Request Headers: \n" + request.headers());
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 is success; on other statuses the OCIException carries the service's error
        // body.
        if (response.statusCode() == 200) {
            return;
        }
        throw new OCIException(response.statusCode(), response.body());
    }

    /**
     * To get a PAR for Multi-part upload
     *
     * @param reqBody JSON containing the mandatory params "access_type", "path" and "metadata"
     * @return the response of requesting a multi part upload
     */
    public JsonObject startMultipartUpload(JsonObject reqBody) throws SignatureException, IOException, InterruptedException, OCIException {

        // Multipart PARs default to a ten-minute expiry, far shorter than the ten-year default of
        // genPreAuthenticatedRequest; a caller-supplied timeExpires is kept instead.
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.MINUTE, 10);
        String timeExpires = null;
        try {
            timeExpires = reqBody.getString("timeExpires");
        } catch (NullPointerException e) {
            timeExpires = getRFC3339String(rightNow);
        }
        // Copies the request and adds timeExpires, replacing any existing value with the same one,
        // so genPreAuthenticatedRequest always finds an expiry.
        JsonObject newReqBody = Json.createObjectBuilder(reqBody).add("timeExpires", timeExpires).build();

        // The PAR is created before metadata is checked, so a missing metadata key raises
        // OCIException only after the PAR already exists.
        JsonObject opResponse = this.genPreAuthenticatedRequest(newReqBody);
        logger.info("OCIBucket: Generated PARequest: " + opResponse.getString("PAR_ID"));
        JsonObject objectMeta = null;
        String contentType;
        try {
            // getJsonObject returns null for a missing key, and the following containsKey call
            // then throws NullPointerException, which becomes a 400 OCIException. A metadata
            // object without contentType defaults to application/octet-stream.
            objectMeta = reqBody.getJsonObject("metadata");
            contentType = objectMeta.containsKey("contentType") ? objectMeta.getString("contentType") : "application/octet-stream";
        } catch (NullPointerException e) {
            throw new OCIException(400, "Missing parameters!");
        }

        URI parURL = URI.create(opResponse.getString("URL"));
        // This request is not signed: access comes from the PAR URL itself. An empty PUT with
        // opc-multipart set to true starts a multipart upload at that URL.
        HttpRequest request = HttpRequest.newBuilder(parURL).header("opc-multipart", "true").header("Content-Type", contentType).PUT(HttpRequest.BodyPublishers.noBody()).build();
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            JsonObject respBody = reader.readObject();
            // The response is returned with its relative accessUri replaced by an absolute one
            // built from baseURL.
            return Json.createObjectBuilder(respBody).add("accessUri", this.baseURL + respBody.getString("accessUri")).build();
        }
        throw new OCIException(response.statusCode(), response.body());
    }
}
