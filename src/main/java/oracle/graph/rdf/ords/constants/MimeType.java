/*
 * Maps each constant to the media type string it stands for, which getValue returns.
 */
package oracle.graph.rdf.ords.constants;

public enum MimeType {
  /**
   * The wildcard type, which matches every media type.
   */
  ANY("*/*"),
  JSON("application/json"),
  TEXT("text/plain"),
  NT("application/n-triples"),
  TURTLE("text/turtle"),
  TRIG("application/trig"),
  SPARQL_JSON("application/sparql-results+json"),
  SPARQL_XML("application/sparql-results+xml");

  private final String value;

  MimeType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
