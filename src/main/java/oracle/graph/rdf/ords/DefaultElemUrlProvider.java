/*
 * Builds an element URL by appending the key column values, lowercased and comma-separated, to the
 * base URL; a null array returns the base unchanged, and for base "u/" with {"A","B"} the result
 * is "u/a,b".
 */
package oracle.graph.rdf.ords;

public class DefaultElemUrlProvider implements ElemUrlProvider
{
  @Override
  public String elemUrl(String baseUrl, String[] keyColVals)
  {
    String elemUrl = baseUrl;

    if(keyColVals != null){
      for(int i = 0; i < keyColVals.length; i++){
        elemUrl += (i > 0 ? "," : "") + keyColVals[i].toLowerCase();
      }
    }

    return elemUrl;
  }
}
