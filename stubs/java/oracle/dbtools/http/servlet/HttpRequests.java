/* Stand-in for ORDS's request factory: copies of a request with another body. */
package oracle.dbtools.http.servlet;

import java.io.InputStream;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class HttpRequests {

    public Builder modify(ServletRequest request) {
        return new Builder((HttpServletRequest) request);
    }

    public static final class Builder {
        private final HttpServletRequest request;
        private InputStream body;

        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        public Builder body(InputStream body) {
            this.body = body;
            return this;
        }

        public ImmutableHttpServletRequest build() {
            return new ImmutableHttpServletRequest(request, body);
        }
    }
}
