/*
 * Contract for deriving an element URL from a base URL and one row's key column values.
 */
package oracle.graph.rdf.ords;

public interface ElemUrlProvider
{
  public String elemUrl(String baseUrl, String[] keyColVals);
}
