/*
 * Holds one request's method, URI, headers and body so a signer can read and extend them before
 * build turns them into a java.net.http HttpRequest. Headers live in a HashMap, so setting a key
 * again overwrites its value.
 */
package oracle.dbtools.oci;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;

class OCIRequestBuilder {
    private final URI uri;
    public final String method;
    private final HashMap<String, String> headers;
    public byte[] body;

    OCIRequestBuilder(String uri, String method) {
        this.uri = URI.create(uri);
        this.method = method;
        headers = new HashMap<>();
    }

    public OCIRequestBuilder header(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public OCIRequestBuilder setContentType(String contentType) {
        // Stored under the lowercase key "content-type"; getContentType finds only that exact key.
        return this.header("content-type", contentType);
    }

    public String getContentType() {
        return this.headers.get("content-type");
    }

    public OCIRequestBuilder addBody(byte[] payload) {
        this.body = payload;
        return this;
    }

    public OCIRequestBuilder addBody(byte[] payload, String contentType) {
        this.body = payload;
        this.setContentType(contentType);
        return this;
    }

    public String getHost() {
        return this.uri.getHost();
    }

    public String getPath() {
        String uriPath = this.uri.getRawPath();
        String uriQuery = this.uri.getRawQuery();
        // Keeps the raw, still-encoded path and query, for example "/n/ns/b/bk/o?prefix=a%2F".
        return uriQuery == null ? uriPath : uriPath + ("?" + uriQuery);
    }

    public String getPath(boolean queryParam) {
        // With false, returns the decoded path without the query.
        return queryParam ? this.getPath() : this.uri.getPath();
    }

    public HttpRequest build() {
        HttpRequest.Builder request = HttpRequest.newBuilder().uri(uri);
        for (Map.Entry<String, String> set : headers.entrySet()) {
            request = request.header(set.getKey(), set.getValue());
        }
        // A null body sends no body; otherwise the byte array is sent as the request body.
        request = request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        return request.build();
    }
}
