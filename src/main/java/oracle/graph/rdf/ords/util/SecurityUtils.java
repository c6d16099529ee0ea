package oracle.graph.rdf.ords.util;

import java.util.Locale;

import oracle.graph.rdf.ords.constants.MimeType;
import oracle.spatial.rdf.client.InvalidResourceException;
import oracle.spatial.rdf.client.SPARQLAssert;

/**
 * Utility functions to clean and otherwise sanitize sensitive input,
 * so as to prevent vulnerability to injection attacks.
 */
public class SecurityUtils {

  /**
   * Cleans a string containing valid SPARQL syntax for an IRI, literal,
   * or blank node.  An exception is thrown for invalid SPARQL input.
   * @param rdfTerm RDF term to clean
   * @return cleaned-up version of the RDF term
   * @throws InvalidResourceException malformed RDF term
   */
  public static String validateRdfTerm(String rdfTerm)
    throws InvalidResourceException {
    // Null passes through as null in this and the other validators.
    if (rdfTerm == null) {
      return null;
    }
    String clnTerm = rdfTerm.trim();
    // The first non-blank character picks the term kind: '<' IRI, '_' blank node, '"' literal.
    switch (clnTerm.charAt(0)) {
    case '<':
      return SPARQLAssert.iri(clnTerm);
    case '_':
      return SPARQLAssert.bNode(clnTerm);
    case '"':
      return SPARQLAssert.rdfLiteral(clnTerm);
    default:
      throw new InvalidResourceException(
        String.format("Unexpected leading character for RDF term: %s", rdfTerm)
      );
    }
  }

  /**
   * Cleans a string containing a valid SPARQL language tag.
   * An exception is thrown for invalid SPARQL input.
   * @param langTag Language tag without leading '@'
   * @return cleaned-up version of the language tag
   * @throws InvalidResourceException malformed language tag
   */
  public static String validateLangTag(String langTag)
    throws InvalidResourceException {
    if (langTag == null) {
      return null;
    }
    // Wraps the tag in an empty literal so the literal check validates it, e.g. "en" becomes
    // ""@en.
    String cleanLangTag = "\"\"@" + langTag.trim();
    // Drops the three-character ""@ prefix added above, e.g. ""@en gives "en".
    cleanLangTag = SecurityUtils.validateRdfTerm(cleanLangTag).substring(3);
    return cleanLangTag;
  }

  /**
   * Cleans a string containing a valid SPARQL URI value name.  The
   * valid SPARQL input is checked for invalid input characters.  An
   * exception is thrown for invalid SPARQL input.
   * @param uriValueName IRI without '<' or '>' characters
   * @return cleaned-up version of the IRI
   * @throws InvalidResourceException malformed IRI
   */
  public static String validateUriValueName(String uriValueName)
    throws InvalidResourceException {
    if (uriValueName == null) {
      return null;
    }
    // Wrapped in angle brackets so validateRdfTerm treats it as an IRI.
    String cleanUri = "<" + uriValueName.trim() + ">";
    // The end index uses the wrapped length, e.g. "a:b" becomes "<a:b>" (5 chars), then
    // substring(1, 4) gives "a:b".
    cleanUri = SecurityUtils.validateRdfTerm(cleanUri)
      .substring(1, cleanUri.length() - 1);
    return cleanUri;
  }

  /**
   * Cleans a string containing a valid SPARQL literal value name.  The
   * valid SPARQL input is checked for invalid input characters.  An
   * exception is thrown for invalid SPARQL input.
   * @param litValueName literal without leading and trailing '"'
   * @return cleaned-up version of the literal
   * @throws InvalidResourceException malformed literal
   */
  public static String validateLiteralValueName(String litValueName)
    throws InvalidResourceException {
    if (litValueName == null) {
      return null;
    }
    // Quoted so validateRdfTerm treats it as a literal.
    String cleanLit = "\"" + litValueName.trim() + "\"";
    cleanLit = SecurityUtils.validateRdfTerm(cleanLit)
      .substring(1, cleanLit.length() - 1);
    return cleanLit;
  }

  /**
   * Cleans a string containing a valid SPARQL blank node value name.
   * The valid SPARQL input is checked for invalid input characters.
   * An exception is thrown for invalid SPARQL input.
   * @param bnodeValueName blank node identifier without leading '_:'
   * @return cleaned-up version of the blank node identifier
   * @throws InvalidResourceException malformed blank node identifier
   */
  public static String validateBnodeValueName(String bnodeValueName)
    throws InvalidResourceException {
    if (bnodeValueName == null) {
      return null;
    }
    // Prefixed with "_:" so validateRdfTerm treats it as a blank node.
    String cleanBnode = "_:" + bnodeValueName.trim();
    // Removes the two-character "_:" prefix added above.
    cleanBnode = SecurityUtils.validateRdfTerm(cleanBnode).substring(2);
    return cleanBnode;
  }

  /**
   * Returns the string "true" if the input string equals "true"
   * (case-insensitive).  Returns the string "false" otherwise.
   * Returns null if the input string is null.
   * @param boolStr string to validate
   * @return string "true" if input string equals "true" and
   *         string "false" otherwise
   */
  public static String validateBoolean(String boolStr) {
    if (boolStr == null)
      return null;
    String clnBool = boolStr.trim();
    // Locale.ENGLISH keeps case folding independent of the default locale. Any value other than
    // "true", including empty, gives "false".
    return clnBool.toLowerCase(Locale.ENGLISH).equals("true") ? "true" : "false";
  }

  /**
   * Returns the value of a RDF MediaType.  Otherwise, returns "*​/*".
   * @param mimeType String containing suspected RDF MediaType.
   * @return The parameter mimeType if on the list of allowed RDF MediaTypes.
   *         Otherwise, "*​/*".
   */
  public static String validateRdfMimeType(String mimeType) {
    if (mimeType == null) {
      return null;
    }
    for (MimeType validMimeType : MimeType.values()) {
      // Exact, case-sensitive match; a parameter such as a charset suffix makes it fall through to
      // ANY.
      if (validMimeType.getValue().equals(mimeType)) {
        return validMimeType.getValue();
      }
    }
    return MimeType.ANY.getValue();
  }

  /**
   * Performs sanitization on the exception message generated when the
   * user supplies the HTTP Content-Type header with an unsupported
   * MIME type value.
   * @param message reflected user input from the Content-Type header
   * @return sanitized message containing only the supported RDF content
   *         type strings
   */
  public static String sanitizeUnsupportedMediaTypeMessage(String message) {
    // Only known messages pass through, so no user-reflected
    // text can reach the response
    if ((message != null) &&
        (message.equals("Unsupported RDF serialization format. Supported formats: application/n-triples, text/turtle, application/trig") ||
         message.equals("Unsupported RDF serialization format. Supported formats: application/n-triples") ||
         message.equals("Unsupported SPARQL query result format. Supported formats: application/sparql-results+xml, application/sparql-results+json"))) {
      return message;
    }
    else {
      // Null and every other message collapse to this fixed text.
      return "Unsupported media type";
    }
  }

}
