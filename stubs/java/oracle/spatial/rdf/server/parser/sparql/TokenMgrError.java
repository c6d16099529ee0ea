/* Stand-in for Oracle RDF Graph's server library: a lexical error found by its SPARQL parser. */
package oracle.spatial.rdf.server.parser.sparql;

public class TokenMgrError extends Error {
    private static final long serialVersionUID = 1L;
}
