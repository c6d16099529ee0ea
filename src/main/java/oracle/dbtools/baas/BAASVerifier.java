/*
 * Defines the contract the servlet base runs before dispatch: verify() returns normally to let a
 * request through, or throws BAASVerifier.Exception, whose status code and either message or JSON
 * error object become the error response.
 */
package oracle.dbtools.baas;

import jakarta.json.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * A check that runs before a BaaS servlet handles a request (see {@link oracle.dbtools.baas.annotations.Verifiers}).
 */
public interface BAASVerifier {

    void verify(HttpServletRequest req) throws BAASVerifier.Exception;

    class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public final int statusCode;
        private final JsonObject error;

        public Exception(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
            this.error = null;
        }

        public Exception(int statusCode, JsonObject error) {
            // The object's JSON text becomes the message, so getMessage() still has content.
            super(error.toString());
            this.statusCode = statusCode;
            this.error = error;
        }

        public boolean hasErrorObject() {
            return error != null;
        }

        public JsonObject getErrorObject() {
            return error;
        }
    }
}
