/* Stand-in for Oracle RDF Graph's server library: an RDF error that is not an SQL error. */
package oracle.spatial.rdf.server;

public class RDFException extends Exception {
    private static final long serialVersionUID = 1L;

    public RDFException(String message) {
        super(message);
    }
}
