/* Stand-in for Oracle RDF Graph's server library: a syntax error found by its TTL parser. */
package oracle.spatial.rdf.server.parser.ttl;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
