/* Stand-in for Oracle RDF Graph's server library: the logger its request handlers write to. */
package oracle.spatial.rdf.server;

public interface RDFLogger {
    void debug(String msg);
    void info(String msg);
    void trace(String msg);
    void warn(String msg);
}
