/*
 * Defines the route patterns for the RDF endpoints by joining the networks base path with further
 * segments; segments that start with a colon mark path parameters.
 */
package oracle.graph.rdf.ords.constants;

public class UrlTemplates {
  public static final String RDF_BASE_TEMPLATE = "/database/rdf/networks/";

  /**
   * Spelled out literally, yet equal in value to NETWORK_TEMPLATE.
   */
  public static final String RDF_TEMPLATE = "/database/rdf/networks/" +
      ":network_owner,network_name";

  public static final String NETWORKS_TEMPLATE = RDF_BASE_TEMPLATE;

  public static final String NETWORK_TEMPLATE = RDF_BASE_TEMPLATE +
      ":network_owner,network_name";

  public static final String MODELS_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/models/";

  public static final String MODEL_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/models/" +
      ":model_name";

  public static final String TEXT_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/models/" +
      ":model_name/search";

  public static final String SPARQL2SQL_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/models/" +
      ":model_name/sparql2sql/1.1";

  /**
   * Also appended by TextSearchElemUrlProvider to build DESCRIBE links, so changing it moves both
   * that link and SPARQL_TEMPLATE.
   */
  public static final String SPARQL_1_1_TEMPLATE_ELEM = "/sparql/1.1";

  /**
   * Expands to "/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql/1.1",
   * which is TEXT_TEMPLATE with its last segment "/search" replaced by this element.
   */
  public static final String SPARQL_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/models/" +
      ":model_name" +
      SPARQL_1_1_TEMPLATE_ELEM;

  public static final String GRAPH_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/models/" +
      ":model_name" +
      "/graph_store/1.1";

  public static final String VMODELS_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name" +
      "/virtual_models/";

  public static final String VMODEL_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/virtual_models/" +
      ":virtual_model_name";

  public static final String ENTAILMENTS_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name" +
      "/entailments/";

  public static final String ENTAILMENT_TEMPLATE = NETWORKS_TEMPLATE +
      ":network_owner,network_name/entailments/" +
      ":entailment_name";
}
