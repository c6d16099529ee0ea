/*
 * Links a text search hit to a SPARQL DESCRIBE of its subject: the last path segment of the base
 * URL is replaced by the SPARQL 1.1 element, and the subject is URL-encoded into the query
 * parameter.
 */
package oracle.graph.rdf.ords;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.graph.rdf.ords.constants.UrlTemplates;

public class TextSearchElemUrlProvider implements ElemUrlProvider
{
  @Override
  public String elemUrl(
      String baseUrl,
      String[] keyColVals)
  {
    String elemUrl = extractSparqlUrl(baseUrl);
    // Only the first key value is read, so the array must hold at least one element.
    String subjectRes = keyColVals[0];

    // Add angle brackets around bnodes
    if(subjectRes.startsWith("_:")){
      subjectRes = '<' + subjectRes + '>';
    }

    try{
      elemUrl += "?query=" +
        URLEncoder.encode("DESCRIBE " + subjectRes, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    return elemUrl;
  }

  private static String extractSparqlUrl(String baseUrl)
  {
    // For ".../models/m/search" the cut keeps ".../models/m" and then "/sparql/1.1" is appended; a
    // base with no slash gives -1 and substring throws.
    int modelUrlEnd = baseUrl.lastIndexOf("/");
    String sparqlUrl = baseUrl.substring(0, modelUrlEnd) + UrlTemplates.SPARQL_1_1_TEMPLATE_ELEM;

    return sparqlUrl;
  }
}
