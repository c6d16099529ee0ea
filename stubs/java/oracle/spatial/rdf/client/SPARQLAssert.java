/* Stand-in for Oracle RDF Graph's client library: checks the SPARQL syntax of one RDF term (parsed by Apache Jena). */
package oracle.spatial.rdf.client;

import java.util.function.Predicate;

import org.apache.jena.graph.Node;
import org.apache.jena.sparql.util.NodeFactoryExtra;

public final class SPARQLAssert {

    private SPARQLAssert() {
    }

    /** The term when it is an IRI in angle brackets. */
    public static String iri(String term) throws InvalidResourceException {
        return check(term, Node::isURI);
    }

    /** The term when it is a blank node label (_:label). */
    public static String bNode(String term) throws InvalidResourceException {
        return check(term, Node::isBlank);
    }

    /** The term when it is a literal, with an optional language tag or datatype IRI. */
    public static String rdfLiteral(String term) throws InvalidResourceException {
        return check(term, Node::isLiteral);
    }

    private static String check(String term, Predicate<Node> kind) throws InvalidResourceException {
        String t = term.trim();
        try {
            if (kind.test(NodeFactoryExtra.parseNode(t))) {
                return t;
            }
        } catch (RuntimeException e) {
            // not one term of N-Triples syntax
        }
        throw new InvalidResourceException("Invalid RDF term: " + term);
    }
}
