/* Stand-in for Oracle RDF Graph's client library: an RDF term of invalid syntax. */
package oracle.spatial.rdf.client;

public class InvalidResourceException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidResourceException(String message) {
        super(message);
    }
}
