/*
 * Maps REST URL templates to operation kinds, path-parameter names, request-parameter lists and
 * metadata SQL, and runs RDF operations in the database through SEM_APIS PL/SQL calls on a
 * caller-supplied JDBC connection. The routing methods are plain switches on the template string.
 * The DDL methods build anonymous PL/SQL blocks whose bind order must follow the layout of the
 * args array. SPARQL text is parsed by Jena, gets its dataset graphs, and is translated by
 * SPARQL_TO_SQL; the rows are then mapped back to Jena nodes and serialized. Protocol updates and
 * graph-store writes all go through updateGraph, which first refuses virtual models, while text
 * search wraps translated SQL in a ranking query and returns the prepared statement inside a
 * QueryExecution.
 */
package oracle.graph.rdf.ords;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.riot.RiotException;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.riot.system.StreamRDFBase;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.engine.ResultSetStream;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.engine.binding.BindingBuilder;
import org.apache.jena.sparql.modify.request.UpdateWithUsing;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;

import oracle.graph.rdf.ords.constants.ErrorMessages;
import oracle.graph.rdf.ords.constants.MimeType;
import oracle.graph.rdf.ords.constants.UrlTemplates;
import oracle.graph.rdf.ords.exception.UnsupportedMediaTypeException;
import oracle.graph.rdf.ords.util.SecurityUtils;
import oracle.spatial.rdf.client.InvalidResourceException;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * Handlers behind RdfDispatch: the routing tables of its URL templates, the metadata queries of an RDF network, and
 * the RDF work itself done in the database through SEM_APIS (DDL, SPARQL_TO_SQL, UPDATE_RDF_GRAPH) on the request's
 * connection. SPARQL and RDF documents are parsed and results written with Apache Jena.
 *
 * Op types: 1 collection, 2 single resource, 3 SEM_APIS DDL, 4 SPARQL protocol, 5 SPARQL to SQL, 6 graph store,
 * 7 text search; 0 for a pattern the method does not serve.
 */
public class RdfRestHandler {

    /**
     * N-Triples is the one RDF output format that doSparqlProtocol accepts for CONSTRUCT and
     * DESCRIBE results.
     */
    public static final String DEFAULT_RDF_MIME = MimeType.NT.getValue();
    /**
     * SELECT and ASK results may be SPARQL JSON or SPARQL XML; the JSON form is exposed as the
     * default.
     */
    public static final String DEFAULT_SPARQL_MIME = MimeType.SPARQL_JSON.getValue();

    /**
     * Length bound passed to QueryUtils.simpleSQLName for every model, entailment, virtual model
     * and network name checked in this class.
     */
    private static final int MAX_NAME_LENGTH = 25;
    /**
     * Namespace bound to the orardf prefix in the generated text-search query, which gives access
     * to textContains and textScore.
     */
    private static final String ORARDF = "http://xmlns.oracle.com/rdf/";

    /**
     * The order of each list fixes the argument positions that the DDL methods read. For
     * entailments, args is [name, models, rulebases, inf_components, options, owner, network]. For
     * networks there is no leading name, so args is [tablespace_name, options, owner, network].
     */
    private static final String[] NETWORK_PARAMS = { "tablespace_name", "options" };
    private static final String[] MODEL_PARAMS = { "tablespace_name", "options" };
    private static final String[] ENTAILMENT_PARAMS = { "models", "rulebases", "inf_components", "options" };
    private static final String[] VMODEL_PARAMS = { "models", "rulebases", "options" };
    private static final String[] TEXT_PARAMS = { "search_string", "index_scan_limit", "max_objs_per_search_string",
        "max_results_per_pred_obj", "max_results_per_sub" };

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private RdfRestHandler() {
    }

    /*******************************************************************/
    /* Routing tables
    /*******************************************************************/

    public static int getOpTypeForGET(String pattern) {
        // Template strings must equal the UrlTemplates constants exactly. A null pattern makes the
        // String switch throw NullPointerException.
        switch (pattern) {
            case UrlTemplates.NETWORKS_TEMPLATE:
            case UrlTemplates.MODELS_TEMPLATE:
            case UrlTemplates.ENTAILMENTS_TEMPLATE:
            case UrlTemplates.VMODELS_TEMPLATE:
                return 1;
            case UrlTemplates.NETWORK_TEMPLATE:
            case UrlTemplates.MODEL_TEMPLATE:
            case UrlTemplates.ENTAILMENT_TEMPLATE:
            case UrlTemplates.VMODEL_TEMPLATE:
                return 2;
            case UrlTemplates.SPARQL_TEMPLATE:
                return 4;
            case UrlTemplates.SPARQL2SQL_TEMPLATE:
                return 5;
            case UrlTemplates.GRAPH_TEMPLATE:
                return 6;
            case UrlTemplates.TEXT_TEMPLATE:
                return 7;
            default:
                return 0;
        }
    }

    public static int getOpTypeForPOST(String pattern) {
        // POST reuses the GET table but keeps only 4 to 6 (SPARQL protocol, SPARQL to SQL, graph
        // store). For example, MODELS_TEMPLATE gives 1 under GET and 0 under POST.
        int opType = getOpTypeForGET(pattern);
        return opType >= 4 && opType <= 6 ? opType : 0;
    }

    public static int getOpTypeForPUT(String pattern) {
        // PUT and DELETE serve the same templates: DDL on a single resource (create or drop) and
        // graph-store writes.
        return getOpTypeForDELETE(pattern);
    }

    public static int getOpTypeForDELETE(String pattern) {
        // NETWORK_TEMPLATE maps to DDL here, yet getGETTemplateParam has no path parameter for it,
        // so a network is addressed only by the trailing owner and network-name arguments.
        switch (pattern) {
            case UrlTemplates.NETWORK_TEMPLATE:
            case UrlTemplates.MODEL_TEMPLATE:
            case UrlTemplates.ENTAILMENT_TEMPLATE:
            case UrlTemplates.VMODEL_TEMPLATE:
                return 3;
            case UrlTemplates.GRAPH_TEMPLATE:
                return 6;
            default:
                return 0;
        }
    }

    public static String getGETTemplateParam(String pattern) {
        // Names the path variable that carries the resource name. The SPARQL, SPARQL-to-SQL,
        // graph-store and text templates all act on one model, so they share model_name. Both
        // network templates return null.
        switch (pattern) {
            case UrlTemplates.MODEL_TEMPLATE:
            case UrlTemplates.SPARQL_TEMPLATE:
            case UrlTemplates.SPARQL2SQL_TEMPLATE:
            case UrlTemplates.GRAPH_TEMPLATE:
            case UrlTemplates.TEXT_TEMPLATE:
                return "model_name";
            case UrlTemplates.ENTAILMENT_TEMPLATE:
                return "entailment_name";
            case UrlTemplates.VMODEL_TEMPLATE:
                return "virtual_model_name";
            default:
                return null;
        }
    }

    public static String getPOSTTemplateParam(String pattern) {
        return getGETTemplateParam(pattern);
    }

    public static String getPUTTemplateParam(String pattern) {
        return getGETTemplateParam(pattern);
    }

    public static String getDELETETemplateParam(String pattern) {
        return getGETTemplateParam(pattern);
    }

    public static String[] getGETParameters(String pattern) {
        // Only text search declares GET request parameters. Their order matches the args layout
        // that doTextSearch reads after the model name.
        return pattern.equals(UrlTemplates.TEXT_TEMPLATE) ? TEXT_PARAMS : null;
    }

    public static String[] getPOSTParameters(String pattern) {
        // POST declares no named request parameters for any template.
        return null;
    }

    public static String[] getPUTParameters(String pattern) {
        // Parameter lists for PUT on a single resource. Their positions become args[1...] after
        // the resource name, except for networks, which have no name.
        switch (pattern) {
            case UrlTemplates.NETWORK_TEMPLATE:
                return NETWORK_PARAMS;
            case UrlTemplates.MODEL_TEMPLATE:
                return MODEL_PARAMS;
            case UrlTemplates.ENTAILMENT_TEMPLATE:
                return ENTAILMENT_PARAMS;
            case UrlTemplates.VMODEL_TEMPLATE:
                return VMODEL_PARAMS;
            default:
                return null;
        }
    }

    public static String[] getDELETEParameters(String pattern) {
        return null;
    }

    /** The metadata query of a collection (binds: row window start, end) or of one resource (bind: its name). */
    public static String getGETQuery(String pattern) {
        switch (pattern) {
            case UrlTemplates.NETWORKS_TEMPLATE:
                // the MDSYS network has no name: its link names it mdsys,mdsys
                return page("owner, NVL(network_name,owner) network_name", "MDSYS.RDF_NETWORK$", "owner, network_name");
            case UrlTemplates.NETWORK_TEMPLATE:
                // Returns the parameter rows of one network; unlike the collection queries, it
                // takes no row-window binds.
                return "SELECT namespace, attribute, value, description FROM $pfxForRdfObjName$RDF_PARAMETER"
                    + " ORDER BY namespace, attribute";
            case UrlTemplates.MODELS_TEMPLATE:
                return page(MODEL_COLUMNS, "$pfxForRdfObjName$SEM_MODEL$", "model_name");
            case UrlTemplates.MODEL_TEMPLATE:
                // UPPER(?) lets a name given in lower case in the URL match the stored upper-case
                // name; for example, mymodel matches MYMODEL.
                return "SELECT " + MODEL_COLUMNS + " FROM $pfxForRdfObjName$SEM_MODEL$ WHERE model_name = UPPER(?)";
            case UrlTemplates.ENTAILMENTS_TEMPLATE:
                return page(ENTAILMENT_COLUMNS, "$pfxForRdfObjName$SEM_RULES_INDEX_INFO", "entailment_name");
            case UrlTemplates.ENTAILMENT_TEMPLATE:
                // Filters on index_name rather than on the entailment_name alias, because a column
                // alias cannot be referenced in the WHERE clause of the same SQL query block.
                return "SELECT " + ENTAILMENT_COLUMNS + " FROM $pfxForRdfObjName$SEM_RULES_INDEX_INFO WHERE index_name = UPPER(?)";
            case UrlTemplates.VMODELS_TEMPLATE:
                return page(VMODEL_COLUMNS, "$pfxForRdfObjName$SEM_VMODEL_INFO", "virtual_model_name");
            case UrlTemplates.VMODEL_TEMPLATE:
                return "SELECT " + VMODEL_COLUMNS + " FROM $pfxForRdfObjName$SEM_VMODEL_INFO WHERE virtual_model_name = UPPER(?)";
            default:
                return null;
        }
    }

    /**
     * One column list serves both the collection query and the single-resource query, so both
     * return rows of the same shape.
     */
    private static final String MODEL_COLUMNS =
        "model_name, owner, model_id, table_name, column_name, model_tablespace_name";
    /**
     * The "index_name entailment_name" entry is a column with an alias; page() keeps only the last
     * word as the outer column name.
     */
    private static final String ENTAILMENT_COLUMNS = "index_name entailment_name, owner, status, modify_date";
    private static final String VMODEL_COLUMNS =
        "virtual_model_name, owner, status, model_count, rulebase_count, rules_index_count";

    /** The rows of a view in the window (?1, ?2] of its order; columns may carry an alias ("column alias"). */
    private static String page(String columns, String from, String order) {
        // Entries are split only on ", " and each keeps the text after its last space. For
        // example, "owner, NVL(network_name,owner) network_name" gives owner and network_name,
        // because the comma inside NVL has no following space and is not split. Likewise,
        // "index_name entailment_name, owner" gives entailment_name and owner.
        String names = Arrays.stream(columns.split(", ")).map(c -> c.substring(c.lastIndexOf(' ') + 1))
            .collect(Collectors.joining(", "));
        // Binds are (start, end]. Binding 0 and 25 returns row numbers 1 to 25, and the next
        // window is 25 and 50. The outer ORDER BY rn keeps the numbered order in the result.
        return "SELECT " + names + " FROM (SELECT t.*, ROW_NUMBER() OVER (ORDER BY " + order + ") rn FROM (SELECT "
            + columns + " FROM " + from + ") t) WHERE rn > ? AND rn <= ? ORDER BY rn";
    }

    /**
     * Columns whose values identify each collection row for its element link. A network needs two
     * columns (owner and network_name) together. Text search keys on the sub column that its
     * ranking SQL outputs.
     */
    public static String[] getGETElemKey(String pattern) {
        switch (pattern) {
            case UrlTemplates.NETWORKS_TEMPLATE:
                return new String[] { "owner", "network_name" };
            case UrlTemplates.MODELS_TEMPLATE:
                return new String[] { "model_name" };
            case UrlTemplates.ENTAILMENTS_TEMPLATE:
                return new String[] { "entailment_name" };
            case UrlTemplates.VMODELS_TEMPLATE:
                return new String[] { "virtual_model_name" };
            case UrlTemplates.TEXT_TEMPLATE:
                return new String[] { "sub" };
            default:
                return null;
        }
    }

    /** The request parameters kept in the prev/next links of a collection. */
    public static String[] getNavParameters(String pattern) {
        // Reusing TEXT_PARAMS means that prev and next links repeat the search string and all
        // limits, so the next page is ranked the same way.
        return pattern.equals(UrlTemplates.TEXT_TEMPLATE) ? TEXT_PARAMS : null;
    }

    public static ElemUrlProvider getElemUrlProvider(String pattern) {
        // Text search gets its own link provider; every other pattern, collection or not, gets the
        // default one.
        return pattern.equals(UrlTemplates.TEXT_TEMPLATE) ? new TextSearchElemUrlProvider() : new DefaultElemUrlProvider();
    }

    /*******************************************************************/
    /* SEM_APIS DDL; args are [name?, request parameters..., owner, network name]
    /*******************************************************************/

    public static void createNetwork(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        // The four binds are taken straight from args in order, because a network has no leading
        // name.
        semApi(conn, "CREATE_RDF_NETWORK(tablespace_name => ?, options => ?, network_owner => ?, network_name => ?)",
            logger, args);
    }

    public static void dropRDFNetwork(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        // DELETE declares no request parameters, so args holds only owner and network name.
        semApi(conn, "DROP_RDF_NETWORK(network_owner => ?, network_name => ?)", logger, args);
    }

    public static void createModel(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        // The model name is upper-cased and checked by name(); table_name and column_name are
        // passed as NULL literals, so they take no bind.
        semApi(conn, "CREATE_RDF_GRAPH(rdf_graph_name => ?, table_name => NULL, column_name => NULL,"
            + " rdf_graph_tablespace => ?, options => ?, network_owner => ?, network_name => ?)", logger, name(args[0]),
            args[1], args[2], args[3], args[4]);
    }

    public static void dropModel(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        semApi(conn, "DROP_RDF_GRAPH(rdf_graph_name => ?, network_owner => ?, network_name => ?)", logger,
            name(args[0]), args[1], args[2]);
    }

    public static void createEntailment(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        // Binds must follow the order of the placeholders in the block: the model names, then the
        // rulebase names, then index name, inf_components, options, owner and network. For
        // example, models "a, b" and rulebase "r" give SEM_MODELS(?, ?) and SEM_RULEBASES(?) with
        // binds [A, B, R, NAME, inf, options, owner, network].
        List<String> models = names(args[1]);
        List<String> rulebases = names(args[2]);
        List<String> binds = new ArrayList<>(models);
        binds.addAll(rulebases);
        binds.addAll(List.of(name(args[0])));
        binds.add(args[3]);
        binds.add(args[4]);
        binds.add(args[5]);
        binds.add(args[6]);
        semApi(conn, "CREATE_INFERRED_GRAPH(rdf_graphs_in => " + collection("SEM_MODELS", models)
            + ", rulebases_in => " + collection("SEM_RULEBASES", rulebases) + ", idx_name_in => ?,"
            + " inf_components_in => ?, options => ?, network_owner => ?, network_name => ?)", logger,
            binds.toArray(new String[0]));
    }

    public static void dropEntailment(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        semApi(conn, "DROP_INFERRED_GRAPH(idx_name_in => ?, network_owner => ?, network_name => ?)", logger,
            name(args[0]), args[1], args[2]);
    }

    public static void createVirtualModel(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        List<String> models = names(args[1]);
        List<String> rulebases = names(args[2]);
        // The virtual model name comes first here because the vm_name placeholder precedes the two
        // collection constructors.
        List<String> binds = new ArrayList<>(List.of(name(args[0])));
        binds.addAll(models);
        binds.addAll(rulebases);
        binds.add(args[3]);
        binds.add(args[4]);
        binds.add(args[5]);
        semApi(conn, "CREATE_RDF_GRAPH_COLLECTION(vm_name => ?, models => " + collection("SEM_MODELS", models)
            + ", rulebases => " + collection("SEM_RULEBASES", rulebases)
            + ", options => ?, network_owner => ?, network_name => ?)", logger, binds.toArray(new String[0]));
    }

    public static void dropVirtualModel(Connection conn, String[] args, RDFLogger logger) throws SQLException {
        semApi(conn, "DROP_RDF_GRAPH_COLLECTION(vm_name => ?, network_owner => ?, network_name => ?)", logger,
            name(args[0]), args[1], args[2]);
    }

    /**
     * Wraps one SEM_APIS call in an anonymous PL/SQL block and binds every value as a string by
     * position. The call text's placeholder count must equal binds.length. The statement is closed
     * by try-with-resources, and any SQLException from execute propagates to the caller.
     */
    private static void semApi(Connection conn, String call, RDFLogger logger, String... binds) throws SQLException {
        String block = "BEGIN SEM_APIS." + call + "; END;";
        // The trace shows the block with its placeholders, not the bound values.
        logger.trace("oracle.graph.rdf.ords.RdfRestHandler " + block);
        try (CallableStatement cs = conn.prepareCall(block)) {
            for (int i = 0; i < binds.length; i++) {
                cs.setString(i + 1, binds[i]);
            }
            cs.execute();
        }
    }

    /** A model, entailment or virtual model name, checked as a simple SQL name. */
    private static String name(String name) throws SQLException {
        // Upper-cases before the check, so "mymodel" is validated and passed as MYMODEL. A null
        // name throws NullPointerException from toUpperCase.
        return QueryUtils.simpleSQLName(name.toUpperCase(), MAX_NAME_LENGTH);
    }

    /** The names of a comma-separated list. */
    private static List<String> names(String list) throws SQLException {
        List<String> names = new ArrayList<>();
        if (list != null) {
            // Blank entries are skipped and the rest are trimmed and checked. For example, " a, ,b
            // " gives [A, B]. A null list gives an empty list, which collection() turns into NULL.
            for (String n : list.split(",")) {
                if (!n.isBlank()) {
                    names.add(name(n.trim()));
                }
            }
        }
        return names;
    }

    private static String collection(String type, List<String> items) {
        // Emits one placeholder per item. For example, two models give "SEM_MODELS(?, ?)", while
        // an empty list gives the literal NULL and adds no bind.
        return items.isEmpty() ? "NULL" : type + "(" + String.join(", ", items.stream().map(i -> "?").toList()) + ")";
    }

    /*******************************************************************/
    /* SPARQL
    /*******************************************************************/

    public static boolean isConstructQuery(String query, RDFLogger logger) throws ParseException {
        // CONSTRUCT and DESCRIBE produce triples; every other query form produces a variable
        // result set.
        Query q = parseQuery(query);
        return q.isConstructType() || q.isDescribeType();
    }

    public static boolean isAbsoluteUri(String uri) {
        try {
            // A relative reference such as "g1" gives false, and so does text that java.net.URI
            // cannot parse; no exception escapes.
            return new URI(uri).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static void doSparqlProtocol(Connection conn, String model, String query, String update, String accept,
            String[] defaultUris, String[] ngUris, String[] usingUris, String[] usingNamedUris, String matchModel,
            String matchOptions, String options, String owner, String netName, Writer out, RDFLogger logger)
            throws ParseException, InvalidResourceException, RDFException, SQLException, UnsupportedMediaTypeException,
            IOException {
        // When an update is given, it is run and any query argument is ignored.
        if (update != null) {
            UpdateRequest request;
            try {
                request = UpdateFactory.create(update);
            } catch (QueryParseException e) {
                throw new ParseException(e.getMessage());
            }
            // Protocol USING and USING NAMED graphs are attached only to operations that implement
            // UpdateWithUsing; other operations such as INSERT DATA are left as they are. An
            // invalid URI makes validateUriValueName throw InvalidResourceException out of this
            // method.
            for (var op : request.getOperations()) {
                if (op instanceof UpdateWithUsing) {
                    for (String uri : usingUris == null ? new String[0] : usingUris) {
                        ((UpdateWithUsing) op).addUsing(NodeFactory.createURI(SecurityUtils.validateUriValueName(uri)));
                    }
                    for (String uri : usingNamedUris == null ? new String[0] : usingNamedUris) {
                        ((UpdateWithUsing) op).addUsingNamed(NodeFactory.createURI(SecurityUtils.validateUriValueName(uri)));
                    }
                }
            }
            // request.toString() re-serializes the update, so the added USING clauses reach the
            // database.
            updateGraph(conn, model, request.toString(), matchModel, matchOptions, options, owner, netName, logger);
            return;
        }
        Query q = parseQuery(query);
        boolean rdf = q.isConstructType() || q.isDescribeType();
        // Accept must equal one of the MIME strings exactly; no content negotiation is done.
        if (rdf && !accept.equals(MimeType.NT.getValue())) {
            throw new UnsupportedMediaTypeException(ErrorMessages.UNSUPPORTED_RDF_RETURN_FORMAT_MSG);
        }
        if (!rdf && !accept.equals(MimeType.SPARQL_JSON.getValue()) && !accept.equals(MimeType.SPARQL_XML.getValue())) {
            throw new UnsupportedMediaTypeException(ErrorMessages.UNSUPPORTED_SPARQL_RESULT_FORMAT_MSG);
        }
        // Passes the original text; sparqlToSql parses it again and adds the default and named
        // graphs before translation.
        String sql = sparqlToSql(conn, model, query, defaultUris, ngUris, options, owner, netName, logger);
        // SELECT and ASK output is formatted into this byte buffer and decoded as UTF-8 onto the
        // Writer at the end; CONSTRUCT output goes directly to the Writer.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (rdf) {
                writeTriples(rs, out);
                return;
            }
            boolean json = accept.equals(MimeType.SPARQL_JSON.getValue());
            if (q.isAskType()) {
                // With no row the answer is false; otherwise the answer is the ASK column parsed
                // by Boolean.parseBoolean, which is true only for "true" in any case.
                boolean answer = rs.next() && Boolean.parseBoolean(rs.getString("ASK"));
                if (json) {
                    ResultSetFormatter.outputAsJSON(result, answer);
                } else {
                    ResultSetFormatter.outputAsXML(result, answer);
                }
            } else {
                // Each projected variable is read from the column of the same name. A null value
                // leaves that variable unbound in the row rather than adding a null node.
                List<Var> vars = q.getProjectVars();
                List<Binding> rows = new ArrayList<>();
                while (rs.next()) {
                    BindingBuilder row = BindingBuilder.create();
                    for (Var v : vars) {
                        Node n = node(rs, v.getVarName());
                        if (n != null) {
                            row.add(v, n);
                        }
                    }
                    rows.add(row.build());
                }
                if (json) {
                    // All rows are collected in memory before the formatter writes anything.
                    ResultSetFormatter.outputAsJSON(result, ResultSetStream.create(vars, rows.iterator()));
                } else {
                    ResultSetFormatter.outputAsXML(result, ResultSetStream.create(vars, rows.iterator()));
                }
            }
        }
        out.write(result.toString(StandardCharsets.UTF_8));
    }

    /** The SQL that SEM_APIS.SPARQL_TO_SQL gives for the query on the model, with the protocol's dataset graphs. */
    public static String sparqlToSql(Connection conn, String model, String query, String[] defaultUris, String[] ngUris,
            String options, String owner, String netName, RDFLogger logger) throws ParseException, RDFException, SQLException {
        // A request with no query is rejected with a message naming the model.
        if (query == null) {
            throw new RDFException(String.format(ErrorMessages.NO_QUERY_FOUND_IN_SPARQL_REQUEST_MSG, model));
        }
        Query q = parseQuery(query);
        try {
            // Dataset graphs become FROM and FROM NAMED clauses of the parsed query; q.toString()
            // below carries them into the SQL translation.
            for (String uri : defaultUris == null ? new String[0] : defaultUris) {
                q.addGraphURI(SecurityUtils.validateUriValueName(uri));
            }
            for (String uri : ngUris == null ? new String[0] : ngUris) {
                q.addNamedGraphURI(SecurityUtils.validateUriValueName(uri));
            }
        } catch (InvalidResourceException e) {
            throw new RDFException(e.getMessage());
        }
        // The function result is bind 1, registered as a CLOB and read back with getString. Only
        // one model is passed in SEM_MODELS.
        String block = "BEGIN ? := SEM_APIS.SPARQL_TO_SQL(sparql_query => ?, models => SEM_MODELS(?), options => ?,"
            + " network_owner => ?, network_name => ?); END;";
        logger.trace("oracle.graph.rdf.ords.RdfRestHandler " + block);
        try (CallableStatement cs = conn.prepareCall(block)) {
            cs.registerOutParameter(1, Types.CLOB);
            cs.setString(2, q.toString());
            cs.setString(3, name(model));
            cs.setString(4, options);
            cs.setString(5, owner);
            cs.setString(6, netName);
            cs.execute();
            return cs.getString(1);
        }
    }

    /** Runs a SPARQL update on the model through SEM_APIS.UPDATE_RDF_GRAPH; virtual models take no updates. */
    private static void updateGraph(Connection conn, String model, String update, String matchModel, String matchOptions,
            String options, String owner, String netName, RDFLogger logger) throws RDFException, SQLException {
        // Looks up the name in the network's virtual model view; any matching row rejects the
        // update before anything is changed.
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + prefix(owner, netName)
                + "SEM_VMODEL_INFO WHERE virtual_model_name = UPPER(?)")) {
            ps.setString(1, model);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new RDFException(ErrorMessages.CANNOT_UPDATE_VM_MSG);
                }
            }
        }
        // The match_models clause decides the bind count: six binds without a match model and
        // seven with one, the match model name checked like the model name.
        semApi(conn, "UPDATE_RDF_GRAPH(rdf_graph_name => ?, update_stmt => ?, match_models => "
            + (matchModel == null ? "NULL" : "SEM_MODELS(?)") + ", match_options => ?, options => ?,"
            + " network_owner => ?, network_name => ?)", logger, matchModel == null
                ? new String[] { name(model), update, matchOptions, options, owner, netName }
                : new String[] { name(model), update, name(matchModel), matchOptions, options, owner, netName });
    }

    private static String prefix(String owner, String netName) throws SQLException {
        // Builds the schema prefix for network views: owner O with network N1 gives O (quoted by
        // enquoteNameSQLName), then ".", then N1#. A null or empty network name gives just the
        // quoted owner and ".".
        return QueryUtils.enquoteNameSQLName(owner) + "."
            + (netName == null || netName.isEmpty() ? "" : QueryUtils.simpleSQLName(netName, MAX_NAME_LENGTH) + "#");
    }

    private static Query parseQuery(String query) throws ParseException {
        try {
            // Jena's parse error is rethrown as the server ParseException, keeping its message.
            return QueryFactory.create(query);
        } catch (QueryParseException e) {
            throw new ParseException(e.getMessage());
        }
    }

    /** The RDF term of a result column (V, V$RDFVTYP, V$RDFLTYP, V$RDFLANG), or null when unbound. */
    private static Node node(ResultSet rs, String var) throws SQLException {
        // Reads the value column and its companions: a URI type gives an IRI, BLN gives a blank
        // node, and anything else gives a literal.
        String value = rs.getString(var);
        if (value == null) {
            return null;
        }
        String type = rs.getString(var + "$RDFVTYP");
        if ("URI".equals(type)) {
            return NodeFactory.createURI(value);
        } else if ("BLN".equals(type)) {
            // A leading "_:" is removed, so "_:b1" becomes the blank node label b1.
            return NodeFactory.createBlankNode(value.startsWith("_:") ? value.substring(2) : value);
        }
        String lang = rs.getString(var + "$RDFLANG");
        String datatype = rs.getString(var + "$RDFLTYP");
        // A language tag takes precedence over any datatype column; with neither, a plain string
        // literal is made.
        if (lang != null) {
            return NodeFactory.createLiteralLang(value, lang);
        }
        return datatype == null ? NodeFactory.createLiteralString(value)
            : NodeFactory.createLiteralDT(value, TypeMapper.getInstance().getSafeTypeByName(datatype));
    }

    /** Writes the SUBJ, PRED, OBJ rows as N-Triples; false when there are none. */
    private static boolean writeTriples(ResultSet rs, Writer out) throws SQLException, IOException {
        boolean any = false;
        while (rs.next()) {
            // Each row becomes one N-Triples line ending in " .".
            out.write(nt(node(rs, "SUBJ"), node(rs, "PRED"), node(rs, "OBJ")) + " .\n");
            any = true;
        }
        return any;
    }

    private static String nt(Node s, Node p, Node o) {
        // Terms are separated by single spaces with no terminator, so callers append " ." or wrap
        // the result in a GRAPH block.
        return NodeFmtLib.strNT(s) + " " + NodeFmtLib.strNT(p) + " " + NodeFmtLib.strNT(o);
    }

    /*******************************************************************/
    /* Graph Store Protocol
    /*******************************************************************/

    public static boolean getRestGraph(Connection conn, String model, String graph, String accept, String owner,
            String netName, Writer out, RDFLogger logger)
            throws ParseException, InvalidResourceException, RDFException, SQLException, IOException {
        // A null graph means the default graph. A graph IRI G is validated and becomes "{ GRAPH
        // <G> { ?s ?p ?o } }".
        String where = graph == null ? "{ ?s ?p ?o }" : "{ GRAPH " + iri(graph) + " { ?s ?p ?o } }";
        String sql = sparqlToSql(conn, model, "CONSTRUCT { ?s ?p ?o } WHERE " + where, null, null, null, owner, netName, logger);
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // Returns true once at least one triple has been written, and false for an empty
            // graph.
            return writeTriples(rs, out);
        }
    }

    public static void loadGraph(Connection conn, String model, String graph, String contentType, InputStream in,
            String owner, String netName, RDFLogger logger) throws oracle.spatial.rdf.server.parser.ttl.ParseException,
            InvalidResourceException, RDFException, SQLException, UnsupportedMediaTypeException {
        // All parsed statements go into a single INSERT DATA. Statements aimed at a named graph
        // already carry their own GRAPH block.
        updateGraph(conn, model, "INSERT DATA {\n" + data(graph, contentType, in) + "}", null, null, null, owner, netName, logger);
    }

    public static void replaceGraph(Connection conn, String model, String graph, String contentType, InputStream in,
            String owner, String netName, RDFLogger logger) throws oracle.spatial.rdf.server.parser.ttl.ParseException,
            InvalidResourceException, RDFException, SQLException, UnsupportedMediaTypeException {
        // The document is parsed before anything is dropped, so an unsupported type or a syntax
        // error fails before the existing graph is touched.
        String data = data(graph, contentType, in);
        // DROP SILENT lets the replace succeed when the graph does not exist yet; the drop and the
        // insert travel as one update request separated by " ;".
        updateGraph(conn, model, "DROP SILENT " + (graph == null ? "DEFAULT" : "GRAPH " + iri(graph))
            + " ;\nINSERT DATA {\n" + data + "}", null, null, null, owner, netName, logger);
    }

    /** Drops the graph (or empties the default graph); false when it holds no triples. */
    public static boolean dropGraph(Connection conn, String model, String graph, String owner, String netName,
            RDFLogger logger) throws ParseException, InvalidResourceException, RDFException, SQLException {
        String where = graph == null ? "{ ?s ?p ?o }" : "{ GRAPH " + iri(graph) + " { ?s ?p ?o } }";
        // The ASK runs first so that an absent or empty graph is reported as false without issuing
        // any update.
        String sql = sparqlToSql(conn, model, "ASK " + where, null, null, null, owner, netName, logger);
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (!rs.next() || !Boolean.parseBoolean(rs.getString("ASK"))) {
                return false;
            }
        }
        // DROP DEFAULT empties the default graph, because it cannot be removed.
        updateGraph(conn, model, graph == null ? "DROP DEFAULT" : "DROP GRAPH " + iri(graph), null, null, null, owner,
            netName, logger);
        return true;
    }

    private static String iri(String uri) throws InvalidResourceException {
        // Every IRI put into generated SPARQL here passes validateUriValueName; a rejected value
        // throws InvalidResourceException.
        return "<" + SecurityUtils.validateUriValueName(uri) + ">";
    }

    /** The statements of an N-Triples, Turtle or TriG document as INSERT DATA lines; triples go to the graph if given. */
    private static String data(String graph, String contentType, InputStream in)
            throws oracle.spatial.rdf.server.parser.ttl.ParseException, InvalidResourceException,
            UnsupportedMediaTypeException {
        // Media-type parameters are cut off, so "text/turtle; charset=utf-8" is looked up as
        // "text/turtle". A null content type ends up rejected just below.
        Lang lang = contentType == null ? null : RDFLanguages.contentTypeToLang(contentType.split(";")[0].trim());
        if (lang != Lang.NTRIPLES && lang != Lang.TURTLE && lang != Lang.TRIG) {
            throw new UnsupportedMediaTypeException(ErrorMessages.UNSUPPORTED_RDF_INPUT_FORMAT_MSG);
        }
        // The target graph is validated once, before parsing. Triples, and TriG quads in the
        // default graph, go to this graph; named quads keep their own graph.
        String target = graph == null ? null : iri(graph);
        StringBuilder data = new StringBuilder();
        try {
            RDFParser.source(in).forceLang(lang).parse(new StreamRDFBase() {
                @Override
                public void triple(Triple t) {
                    statement(target, nt(t.getSubject(), t.getPredicate(), t.getObject()));
                }

                @Override
                public void quad(Quad q) {
                    statement(q.isDefaultGraph() ? target : NodeFmtLib.strNT(q.getGraph()),
                        nt(q.getSubject(), q.getPredicate(), q.getObject()));
                }

                private void statement(String g, String triple) {
                    // For graph G the output line is "GRAPH <G> { s p o }"; with no graph it is "s
                    // p o .". INSERT DATA accepts both forms mixed.
                    data.append(g == null ? triple + " .\n" : "GRAPH " + g + " { " + triple + " }\n");
                }
            });
        } catch (RiotException e) {
            // Jena syntax errors are rethrown as the Turtle parser's ParseException, keeping the
            // message.
            throw new oracle.spatial.rdf.server.parser.ttl.ParseException(e.getMessage());
        }
        return data.toString();
    }

    /*******************************************************************/
    /* Text search; args are [model, search_string, index_scan_limit,
    /* max_objs_per_search_string, max_results_per_pred_obj, max_results_per_sub]
    /*******************************************************************/

    /**
     * The subjects whose literals match the Oracle Text search string (orardf:textContains), best score first, with
     * the matching values; at most index_scan_limit matches are read, of them the max_objs_per_search_string best
     * objects are taken, max_results_per_pred_obj subjects kept per predicate and object, max_results_per_sub values
     * per subject.
     */
    public static QueryExecution doTextSearch(Connection conn, String[] args, int offset, int limit, String owner,
            String netName, RDFLogger logger) throws SQLException, RDFException {
        // A missing search string becomes an empty literal rather than failing.
        String search = args[1] == null ? "" : args[1];
        Integer scanLimit = number(args[2]);
        int[] limits = new int[3];
        // args[3], args[4] and args[5] give max_objs_per_search_string, max_results_per_pred_obj
        // and max_results_per_sub, and an absent value means Integer.MAX_VALUE. For example,
        // args[3]="10" with the others null gives [10, MAX, MAX].
        for (int i = 0; i < 3; i++) {
            limits[i] = Objects.requireNonNullElse(number(args[i + 3]), Integer.MAX_VALUE);
        }
        // strNT escapes the search string as a SPARQL literal, so a quote inside it cannot end the
        // literal early. The scan limit, when given, becomes a SPARQL LIMIT.
        String query = "PREFIX orardf: <" + ORARDF + ">\n"
            + "SELECT ?sub ?p ?o (orardf:textScore(1) AS ?sc)\n"
            + "WHERE { ?sub ?p ?o FILTER (orardf:textContains(?o, "
            + NodeFmtLib.strNT(NodeFactory.createLiteralString(search)) + ", 1)) }"
            + (scanLimit == null ? "" : " LIMIT " + scanLimit);
        String sql;
        try {
            sql = sparqlToSql(conn, args[0], query, null, null, null, owner, netName, logger);
        } catch (ParseException e) {
            throw new RDFException(e.getMessage());
        }
        // The innermost level writes URI subjects as <...> and casts the score to an integer.
        // obj_n ranks by score and then object, so limit 2 over x(90), y(90), z(50) gives ranks 1,
        // 2, 3 and drops z. per_pred_obj keeps the first subjects of each predicate and object,
        // and per_sub keeps the best values of each subject. Finally the rows are grouped per
        // subject, ordered by best score and paged.
        PreparedStatement ps = conn.prepareStatement("SELECT sub, MAX(sc) score,"
            + " LISTAGG(o, ', ') WITHIN GROUP (ORDER BY sc DESC, o) vals FROM (SELECT t.*,"
            + " ROW_NUMBER() OVER (PARTITION BY sub ORDER BY sc DESC, o) per_sub FROM (SELECT"
            + " CASE sub$rdfvtyp WHEN 'URI' THEN '<' || sub || '>' ELSE sub END sub, o, CAST(sc AS INTEGER) sc,"
            + " DENSE_RANK() OVER (ORDER BY CAST(sc AS INTEGER) DESC, o) obj_n,"
            + " ROW_NUMBER() OVER (PARTITION BY p, o ORDER BY sub) per_pred_obj FROM (" + sql + ")) t"
            + " WHERE obj_n <= ? AND per_pred_obj <= ?) WHERE per_sub <= ?"
            + " GROUP BY sub ORDER BY score DESC, sub OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
        // Binds 1 to 3 follow the limits array: the obj_n, per_pred_obj and per_sub bounds, in
        // that order.
        for (int i = 0; i < 3; i++) {
            ps.setInt(i + 1, limits[i]);
        }
        ps.setInt(4, offset);
        ps.setInt(5, limit);
        // The statement is not closed here; it is handed to QueryExecution together with the
        // logger.
        return new QueryExecution(ps, logger);
    }

    private static Integer number(String value) throws RDFException {
        try {
            // The value is trimmed before parsing, so " 50 " gives 50. Text such as "5x", or a
            // number outside the int range, becomes an RDFException naming the value.
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new RDFException("Not a number: " + value);
        }
    }
}
