/*
 * Stand-in for Oracle RDF Graph in the database: the SEM_APIS procedures the project calls, the RDF network
 * metadata tables and SEM_MATCH. Oracle's RDF engine cannot be had, so Apache Jena does its work: a network is a set
 * of tables in the owner's schema ("OWNER"."NET#SEM_MODEL$", NET#RDF_PARAMETER, NET#SEM_RULES_INDEX_INFO,
 * NET#SEM_VMODEL_INFO, listed in MDSYS.RDF_NETWORK$); the quads of models and entailments are rows of NET#RDF_QUAD$
 * (terms in N-Triples syntax). SPARQL_TO_SQL gives SQL over the table function SEM_MATCH, which runs the SPARQL with
 * Jena on the quads of the models named. Errors carry the ORA- numbers Oracle gives for them.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.DatasetFactory;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.reasoner.Reasoner;
import org.apache.jena.reasoner.ReasonerRegistry;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.expr.ExprList;
import org.apache.jena.sparql.expr.NodeValue;
import org.apache.jena.sparql.function.Function;
import org.apache.jena.sparql.function.FunctionBase3;
import org.apache.jena.sparql.function.FunctionEnv;
import org.apache.jena.sparql.function.FunctionRegistry;
import org.apache.jena.sparql.graph.GraphFactory;
import org.apache.jena.sparql.util.Context;
import org.apache.jena.sparql.util.NodeFactoryExtra;
import org.apache.jena.sparql.util.Symbol;
import org.apache.jena.update.UpdateAction;
import org.h2.tools.SimpleResultSet;

public final class RdfProcedures {

    private static final String ORARDF = "http://xmlns.oracle.com/rdf/";
    /** The textContains calls of the running query: label to {variable, search string}. */
    private static final Symbol TEXT_SEARCHES = Symbol.create("standin.textSearches");

    static {
        // No text index is consulted or needed: each value is matched afresh through score. Oracle
        // evaluates textContains through an Oracle Text index on the network's literals.
        FunctionRegistry.get().put(ORARDF + "textContains", uri -> new FunctionBase3() {
            @Override
            public NodeValue exec(NodeValue value, NodeValue search, NodeValue label) {
                return NodeValue.makeBoolean(score(value.asNode(), search.getString()) > 0);
            }
        });
        FunctionRegistry.get().put(ORARDF + "textScore", uri -> new Function() {
            @Override
            public void build(String name, ExprList args, Context context) {
            }

            @Override
            public NodeValue exec(Binding binding, ExprList args, String name, FunctionEnv env) {
                Map<String, String[]> searches = env.getContext().get(TEXT_SEARCHES);
                String[] search = searches.get(args.get(0).eval(binding, env).asUnquotedString());
                Node value = null;
                for (Iterator<Var> vars = binding.vars(); search != null && vars.hasNext(); ) {
                    Var v = vars.next();
                    // a subquery's variables are renamed ?/name
                    if (v.getVarName().replaceFirst("^/+", "").equals(search[0])) {
                        value = binding.get(v);
                    }
                }
                return NodeValue.makeInteger(search == null ? 0 : score(value, search[1]));
            }
        });
    }

    private RdfProcedures() {
    }

    static void register(Map<String, Database.Procedure> procedures) {
        procedures.put("CREATE_RDF_NETWORK", RdfProcedures::createNetwork);
        procedures.put("DROP_RDF_NETWORK", RdfProcedures::dropNetwork);
        procedures.put("CREATE_RDF_GRAPH", RdfProcedures::createGraph);
        procedures.put("DROP_RDF_GRAPH", c -> drop(c, "rdf_graph_name", "SEM_MODEL$", "model_name",
            "ORA-55300: model %s does not exist", 55300));
        procedures.put("CREATE_INFERRED_GRAPH", RdfProcedures::createInferredGraph);
        procedures.put("DROP_INFERRED_GRAPH", c -> drop(c, "idx_name_in", "SEM_RULES_INDEX_INFO", "index_name",
            "RDF Rules Index %s does not exist", 55338));
        procedures.put("CREATE_RDF_GRAPH_COLLECTION", RdfProcedures::createCollection);
        procedures.put("DROP_RDF_GRAPH_COLLECTION", c -> drop(c, "vm_name", "SEM_VMODEL_INFO", "virtual_model_name",
            "ORA-55401: virtual model %s does not exist", 55401));
        procedures.put("UPDATE_RDF_GRAPH", RdfProcedures::updateGraph);
        procedures.put("SPARQL_TO_SQL", RdfProcedures::sparqlToSql);
    }

    /** An RDF network: its owner's schema and its name (null: the owner's network without a name). */
    private static final class Network {
        final String owner;
        final String name;

        Network(String owner, String name) {
            this.owner = owner == null ? "MDSYS" : owner;
            this.name = name;
        }

        Network(Database.Call c) {
            this(arg(c, "network_owner"), arg(c, "network_name"));
        }

        String table(String base) {
            return '"' + owner + "\".\"" + (name == null ? "" : name + "#") + base + '"';
        }
    }

    /** SEM_APIS.CREATE_RDF_NETWORK(tablespace_name, options, network_owner, network_name) */
    private static void createNetwork(Database.Call c) throws SQLException {
        Network net = new Network(c);
        if (net.name == null && !net.owner.equals("MDSYS")) {
            throw new SQLException("ORA-13199: a schema-private RDF network needs a network name", "42000", 13199);
        }
        if (exists(c.db(), net)) {
            throw new SQLException("ORA-55321: RDF network already exists", "42000", 55321);
        }
        // Only these five tables are created, and tablespace_name and options are merely recorded
        // as RDF_PARAMETER rows below; Oracle instead places the network's objects in the named
        // tablespace.
        try (Statement s = c.db().createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS \"" + net.owner + '"');
            s.execute("CREATE TABLE " + net.table("SEM_MODEL$") + " (owner VARCHAR(128), model_id NUMBER,"
                + " model_name VARCHAR(128) PRIMARY KEY, table_name VARCHAR(128), column_name VARCHAR(128),"
                + " model_tablespace_name VARCHAR(128))");
            s.execute("CREATE TABLE " + net.table("RDF_PARAMETER") + " (namespace VARCHAR(30), attribute VARCHAR(30),"
                + " value VARCHAR(4000), description VARCHAR(4000))");
            s.execute("CREATE TABLE " + net.table("SEM_RULES_INDEX_INFO") + " (owner VARCHAR(128),"
                + " index_name VARCHAR(128) PRIMARY KEY, status VARCHAR(30), modify_date TIMESTAMP,"
                + " models VARCHAR(4000), rulebases VARCHAR(4000))");
            s.execute("CREATE TABLE " + net.table("SEM_VMODEL_INFO") + " (owner VARCHAR(128),"
                + " virtual_model_name VARCHAR(128) PRIMARY KEY, status VARCHAR(30), model_count NUMBER,"
                + " rulebase_count NUMBER, rules_index_count NUMBER, models VARCHAR(4000), rulebases VARCHAR(4000))");
            s.execute("CREATE TABLE " + net.table("RDF_QUAD$") + " (model_name VARCHAR(128), g VARCHAR(4000),"
                + " s VARCHAR(4000), p VARCHAR(4000), o VARCHAR(100000))");
        }
        String insert = "INSERT INTO " + net.table("RDF_PARAMETER") + " VALUES ('MDSYS', ?, ?, ?)";
        Procedures.update(c, insert, "TABLESPACE", arg(c, "tablespace_name"), "Tablespace of the RDF network");
        Procedures.update(c, insert, "OPTIONS", arg(c, "options"), "Options the RDF network was created with");
        Procedures.update(c, "INSERT INTO mdsys.rdf_network$ (owner, network_name) VALUES (?, ?)", net.owner, net.name);
    }

    /** SEM_APIS.DROP_RDF_NETWORK(network_owner, network_name): only an empty network */
    private static void dropNetwork(Database.Call c) throws SQLException {
        Network net = new Network(c);
        requireNetwork(c.db(), net);
        // No cascade argument is read, so a network that still has models is always refused here.
        // Oracle's DROP_RDF_NETWORK drops such a network together with its contents when cascade
        // is TRUE.
        if (!names(c.db(), net, "SEM_MODEL$", "model_name").isEmpty()) {
            throw new SQLException("ORA-55322: cannot drop non-empty RDF network", "42000", 55322);
        }
        try (Statement s = c.db().createStatement()) {
            for (String table : new String[] { "SEM_MODEL$", "RDF_PARAMETER", "SEM_RULES_INDEX_INFO", "SEM_VMODEL_INFO", "RDF_QUAD$" }) {
                s.execute("DROP TABLE " + net.table(table));
            }
        }
        Procedures.update(c, "DELETE FROM mdsys.rdf_network$ WHERE owner = ? AND network_name IS NOT DISTINCT FROM ?",
            net.owner, net.name);
    }

    /** SEM_APIS.CREATE_RDF_GRAPH(rdf_graph_name, table_name, column_name, rdf_graph_tablespace, options, owner, name) */
    private static void createGraph(Database.Call c) throws SQLException {
        Network net = new Network(c);
        requireNetwork(c.db(), net);
        String model = arg(c, "rdf_graph_name");
        if (kind(c.db(), net, model) != null) {
            throw new SQLException("ORA-55317: model " + model + " already exists", "42000", 55317);
        }
        Procedures.update(c, "INSERT INTO " + net.table("SEM_MODEL$") + " VALUES (?, (SELECT COALESCE(MAX(model_id), 0) + 1"
            + " FROM " + net.table("SEM_MODEL$") + "), ?, ?, ?, ?)", net.owner, model, arg(c, "table_name"), arg(c, "column_name"),
            arg(c, "rdf_graph_tablespace"));
    }

    /**
     * SEM_APIS.CREATE_INFERRED_GRAPH(rdf_graphs_in, rulebases_in, idx_name_in, inf_components_in, options, owner, name):
     * stores the triples the rulebases (RDFS, RDFS++: RDFS rules; OWLPRIME, OWL2RL: OWL rules) entail from the models.
     */
    private static void createInferredGraph(Database.Call c) throws SQLException {
        Network net = new Network(c);
        requireNetwork(c.db(), net);
        String index = arg(c, "idx_name_in");
        String existing = kind(c.db(), net, index);
        if ("SEM_RULES_INDEX_INFO".equals(existing)) {
            throw new SQLException("ORA-55372: entailment " + index + " already exists with a VALID status", "42000", 55372);
        } else if (existing != null) {
            throw new SQLException("ORA-55337: a virtual model or entailment named " + index + " already exists", "42000", 55337);
        }
        // inf_components_in and options are never read. Inference components that Oracle would
        // switch on or off through them have no effect on the entailment computed here.
        List<String> models = list(c, "SEM_MODELS");
        List<String> rulebases = list(c, "SEM_RULEBASES");
        Graph base = GraphFactory.createDefaultGraph();
        for (String model : models) {
            requireModel(c.db(), net, model);
            load(c.db(), net, model).find().forEachRemaining(q -> base.add(q.asTriple()));
        }
        if (rulebases.isEmpty()) {
            throw new SQLException("ORA-55301: rulebase does not exist", "42000", 55301);
        }
        List<Triple> inferred = new ArrayList<>();
        for (String rulebase : rulebases) {
            Reasoner reasoner;
            // RDFS and RDFS++ share Jena's simple RDFS reasoner, so the owl:sameAs and
            // owl:InverseFunctionalProperty rules that Oracle's RDFS++ adds are not applied.
            // OWLPRIME and OWL2RL, which are distinct rule sets in Oracle, both get Jena's OWL
            // Micro rules.
            switch (rulebase.toUpperCase(Locale.ROOT)) {
                case "RDFS": case "RDFS++": reasoner = ReasonerRegistry.getRDFSSimpleReasoner(); break;
                case "OWLPRIME": case "OWL2RL": reasoner = ReasonerRegistry.getOWLMicroReasoner(); break;
                default: throw new SQLException("ORA-55301: rulebase " + rulebase + " does not exist", "42000", 55301);
            }
            reasoner.bind(base).find().forEachRemaining(t -> {
                if (!base.contains(t) && !inferred.contains(t)) {
                    inferred.add(t);
                }
            });
        }
        store(c.db(), net, index, inferred.stream().map(t -> Quad.create(Quad.defaultGraphIRI, t)).iterator());
        Procedures.update(c, "INSERT INTO " + net.table("SEM_RULES_INDEX_INFO") + " VALUES (?, ?, 'VALID', CURRENT_TIMESTAMP, ?, ?)",
            net.owner, index, String.join(",", models), String.join(",", rulebases));
    }

    /** SEM_APIS.CREATE_RDF_GRAPH_COLLECTION(vm_name, models, rulebases, options, network_owner, network_name) */
    private static void createCollection(Database.Call c) throws SQLException {
        Network net = new Network(c);
        requireNetwork(c.db(), net);
        String vm = arg(c, "vm_name");
        if (kind(c.db(), net, vm) != null) {
            throw new SQLException("ORA-55337: a virtual model or entailment named " + vm + " already exists", "42000", 55337);
        }
        List<String> models = list(c, "SEM_MODELS");
        List<String> rulebases = list(c, "SEM_RULEBASES");
        for (String model : models) {
            requireModel(c.db(), net, model);
        }
        int indexes = rulebases.isEmpty() ? 0 : 1;
        if (indexes > 0 && entailment(c.db(), net, String.join(",", models), String.join(",", rulebases)) == null) {
            throw new SQLException("ORA-55340: no entailment exists for the model-rulebase combination", "42000", 55340);
        }
        Procedures.update(c, "INSERT INTO " + net.table("SEM_VMODEL_INFO") + " VALUES (?, ?, 'VALID', ?, ?, ?, ?, ?)",
            net.owner, vm, models.size(), rulebases.size(), indexes, String.join(",", models), String.join(",", rulebases));
    }

    /**
     * SEM_APIS.DROP_RDF_GRAPH(rdf_graph_name, ...), DROP_INFERRED_GRAPH(idx_name_in, ...),
     * DROP_RDF_GRAPH_COLLECTION(vm_name, ...): deletes the metadata row of the model, entailment or virtual model and
     * its quads; the error (message format, code) when the name is not one of that kind.
     */
    private static void drop(Database.Call c, String param, String table, String column, String missing, int code)
            throws SQLException {
        Network net = new Network(c);
        requireNetwork(c.db(), net);
        String name = arg(c, param);
        if (!table.equals(kind(c.db(), net, name))) {
            throw new SQLException(String.format(missing, name), "42000", code);
        }
        Procedures.update(c, "DELETE FROM " + net.table(table) + " WHERE " + column + " = ?", name);
        Procedures.update(c, "DELETE FROM " + net.table("RDF_QUAD$") + " WHERE model_name = ?", name);
    }

    /** SEM_APIS.UPDATE_RDF_GRAPH(rdf_graph_name, update_stmt, match_models, match_options, options, owner, name) */
    private static void updateGraph(Database.Call c) throws SQLException {
        Network net = new Network(c);
        // match_models, match_options and options are not read, so the update's WHERE clause sees
        // only this model's own quads. Oracle matches the WHERE clause against the graphs listed
        // in match_models when they are given.
        String model = arg(c, "rdf_graph_name");
        requireModel(c.db(), net, model);
        DatasetGraph data = load(c.db(), net, model);
        try {
            UpdateAction.parseExecute(arg(c, "update_stmt"), data);
        } catch (RuntimeException e) {
            throw new SQLException("ORA-55378: update failed: " + e.getMessage(), "42000", 55378, e);
        }
        Procedures.update(c, "DELETE FROM " + net.table("RDF_QUAD$") + " WHERE model_name = ?", model);
        store(c.db(), net, model, data.find());
    }

    /** ? := SEM_APIS.SPARQL_TO_SQL(sparql_query, models, options, network_owner, network_name): SQL over SEM_MATCH */
    private static void sparqlToSql(Database.Call c) throws SQLException {
        Network net = new Network(c);
        requireNetwork(c.db(), net);
        List<String> models = list(c, "SEM_MODELS");
        for (String model : models) {
            if (kind(c.db(), net, model) == null) {
                throw new SQLException("ORA-55300: Unable to retrieve model " + model, "42000", 55300);
            }
        }
        c.out(1, "SELECT * FROM SEM_MATCH(" + literal(arg(c, "sparql_query")) + ", " + literal(String.join(",", models))
            + ", " + literal(net.owner) + ", " + literal(net.name) + ")");
    }

    /**
     * SEM_MATCH(query, models, owner, network): the SPARQL's result on the models' quads. SELECT gives for each
     * variable V the columns V, V$RDFVTYP (URI, BLN, LIT), V$RDFLTYP, V$RDFLANG and SEM$ROWNUM; ASK the column ASK;
     * CONSTRUCT and DESCRIBE the triples as SUBJ, PRED, OBJ.
     */
    public static ResultSet semMatch(Connection conn, String sparql, String models, String owner, String network)
            throws SQLException {
        Network net = new Network(owner, network);
        DatasetGraph data = DatasetGraphFactory.create();
        for (String model : models.split(",")) {
            List<String> parts = new ArrayList<>(List.of(model));
            if ("SEM_VMODEL_INFO".equals(kind(conn, net, model))) {
                parts = members(conn, net, model);
            }
            for (String part : parts) {
                load(conn, net, part).find().forEachRemaining(data::add);
            }
        }
        Map<String, String[]> searches = new HashMap<>();
        Matcher m = Pattern.compile("textContains\\s*\\(\\s*\\?(\\w+)\\s*,\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*(\\d+)").matcher(sparql);
        while (m.find()) {
            if (m.group(2).replaceAll("(?i)\\b(and|or)\\b|[&|]", "").isBlank()) {
                throw new SQLException("ORA-30600: Oracle Text error: DRG-50901: text query parser syntax error", "42000", 30600);
            }
            searches.put(m.group(3), new String[] { m.group(1), m.group(2) });
        }
        Query query = QueryFactory.create(sparql);
        SimpleResultSet rs = new SimpleResultSet();
        try (QueryExecution exec = QueryExecution.dataset(DatasetFactory.wrap(data)).query(query)
                .set(TEXT_SEARCHES, searches).build()) {
            if (query.isAskType()) {
                rs.addColumn("ASK", Types.VARCHAR, 5, 0);
                rs.addRow(Boolean.toString(exec.execAsk()));
            } else if (query.isSelectType()) {
                List<String> vars = query.getResultVars();
                for (String v : vars) {
                    columns(rs, v);
                }
                rs.addColumn("SEM$ROWNUM", Types.INTEGER, 10, 0);
                org.apache.jena.query.ResultSet rows = exec.execSelect();
                for (int n = 1; rows.hasNext(); n++) {
                    QuerySolution row = rows.next();
                    List<Object> values = new ArrayList<>();
                    for (String v : vars) {
                        values.addAll(values(row.get(v) == null ? null : row.get(v).asNode()));
                    }
                    values.add(n);
                    rs.addRow(values.toArray());
                }
            } else {
                columns(rs, "SUBJ");
                columns(rs, "PRED");
                columns(rs, "OBJ");
                Iterator<Triple> triples = query.isConstructType() ? exec.execConstructTriples() : exec.execDescribeTriples();
                triples.forEachRemaining(t -> {
                    List<Object> values = new ArrayList<>(values(t.getSubject()));
                    values.addAll(values(t.getPredicate()));
                    values.addAll(values(t.getObject()));
                    rs.addRow(values.toArray());
                });
            }
        }
        return rs;
    }

    /**
     * Only four columns per variable are added here. For each variable, Oracle's SEM_MATCH also
     * returns V$RDFVID, V$_PREFIX, V$_SUFFIX and V$RDFCLOB.
     */
    private static void columns(SimpleResultSet rs, String variable) {
        String var = variable.toUpperCase(Locale.ROOT);
        rs.addColumn(var, Types.VARCHAR, 100000, 0);
        rs.addColumn(var + "$RDFVTYP", Types.VARCHAR, 3, 0);
        rs.addColumn(var + "$RDFLTYP", Types.VARCHAR, 4000, 0);
        rs.addColumn(var + "$RDFLANG", Types.VARCHAR, 30, 0);
    }

    private static List<Object> values(Node n) {
        if (n == null) {
            return Arrays.asList(null, null, null, null);
        } else if (n.isURI()) {
            return Arrays.asList(n.getURI(), "URI", null, null);
        } else if (n.isBlank()) {
            return Arrays.asList("_:" + n.getBlankNodeLabel(), "BLN", null, null);
        }
        String lang = n.getLiteralLanguage().isEmpty() ? null : n.getLiteralLanguage();
        return Arrays.asList(n.getLiteralLexicalForm(), "LIT", lang == null ? n.getLiteralDatatypeURI() : null, lang);
    }

    /** The text score of a literal for the search string: terms joined by or (|) give the better score of them. */
    private static int score(Node value, String search) {
        int best = 0;
        for (String terms : search.split("(?i)\\bor\\b|\\|")) {
            best = Math.max(best, andScore(value, terms));
        }
        return best;
    }

    /** The text score of a literal: 10 per word of the search string found in it (Oracle Text's % and _ wildcards), at most 100; 0 when one is missing. */
    private static int andScore(Node value, String search) {
        if (value == null || !value.isLiteral()) {
            return 0;
        }
        int score = 0;
        for (String word : search.replaceAll("(?i)\\b(and)\\b|&", " ").trim().split("\\s+")) {
            String regex = "(?iU)\\b" + Pattern.quote(word).replace("%", "\\E\\w*\\Q").replace("_", "\\E\\w\\Q") + "\\b";
            Matcher m = Pattern.compile(regex).matcher(value.getLiteralLexicalForm());
            int found = 0;
            while (m.find()) {
                found++;
            }
            if (found == 0) {
                return 0;
            }
            // Each occurrence of each and-joined word adds a flat 10, and the sum is capped at
            // 100. Oracle Text instead gives AND the lower of its operands' scores, and derives
            // scores from how often terms occur across the indexed documents.
            score += 10 * found;
        }
        return Math.min(score, 100);
    }

    /*******************************************************************/
    /* Network tables and quads
    /*******************************************************************/

    private static boolean exists(Connection db, Network net) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(
                "SELECT 1 FROM mdsys.rdf_network$ WHERE owner = ? AND network_name IS NOT DISTINCT FROM ?")) {
            s.setString(1, net.owner);
            s.setString(2, net.name);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void requireNetwork(Connection db, Network net) throws SQLException {
        if (!exists(db, net)) {
            throw new SQLException("ORA-00942: table or view does not exist: " + net.table("SEM_MODEL$"), "42000", 942);
        }
    }

    private static void requireModel(Connection db, Network net, String model) throws SQLException {
        requireNetwork(db, net);
        if (!"SEM_MODEL$".equals(kind(db, net, model))) {
            throw new SQLException("ORA-55300: model " + model + " does not exist", "42000", 55300);
        }
    }

    /** The metadata table naming the model, entailment or virtual model; null when none does. */
    private static String kind(Connection db, Network net, String name) throws SQLException {
        String[][] tables = { { "SEM_MODEL$", "model_name" }, { "SEM_RULES_INDEX_INFO", "index_name" },
            { "SEM_VMODEL_INFO", "virtual_model_name" } };
        for (String[] table : tables) {
            if (names(db, net, table[0], table[1]).contains(name)) {
                return table[0];
            }
        }
        return null;
    }

    private static List<String> names(Connection db, Network net, String table, String column) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT " + column + " FROM " + net.table(table))) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    /** The models of a virtual model, and the entailment of its model-rulebase combination when it has rulebases. */
    private static List<String> members(Connection db, Network net, String vm) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT models, rulebases FROM " + net.table("SEM_VMODEL_INFO")
                + " WHERE virtual_model_name = ?")) {
            s.setString(1, vm);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                List<String> members = new ArrayList<>(Arrays.asList(rs.getString(1).split(",")));
                if (rs.getString(2) != null && !rs.getString(2).isEmpty()) {
                    String index = entailment(db, net, rs.getString(1), rs.getString(2));
                    if (index == null) {
                        throw new SQLException("ORA-55340: no entailment exists for the model-rulebase combination", "42000", 55340);
                    }
                    members.add(index);
                }
                return members;
            }
        }
    }

    private static String entailment(Connection db, Network net, String models, String rulebases) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT index_name FROM " + net.table("SEM_RULES_INDEX_INFO")
                + " WHERE models = ? AND rulebases = ?")) {
            s.setString(1, models);
            s.setString(2, rulebases);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The quads of one model or entailment. */
    private static DatasetGraph load(Connection db, Network net, String model) throws SQLException {
        DatasetGraph data = DatasetGraphFactory.create();
        try (PreparedStatement s = db.prepareStatement("SELECT g, s, p, o FROM " + net.table("RDF_QUAD$") + " WHERE model_name = ?")) {
            s.setString(1, model);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    Node g = rs.getString(1) == null ? Quad.defaultGraphIRI : NodeFactoryExtra.parseNode(rs.getString(1));
                    data.add(g, NodeFactoryExtra.parseNode(rs.getString(2)), NodeFactoryExtra.parseNode(rs.getString(3)),
                        NodeFactoryExtra.parseNode(rs.getString(4)));
                }
            }
        }
        return data;
    }

    private static void store(Connection db, Network net, String model, Iterator<Quad> quads) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("INSERT INTO " + net.table("RDF_QUAD$") + " VALUES (?, ?, ?, ?, ?)")) {
            while (quads.hasNext()) {
                Quad q = quads.next();
                s.setString(1, model);
                s.setString(2, q.isDefaultGraph() ? null : term(q.getGraph()));
                s.setString(3, term(q.getSubject()));
                s.setString(4, term(q.getPredicate()));
                s.setString(5, term(q.getObject()));
                s.addBatch();
            }
            s.executeBatch();
        }
    }

    /** A term in N-Triples syntax; a blank node keeps the letters and digits of its label. */
    private static String term(Node n) {
        return n.isBlank() ? "_:" + n.getBlankNodeLabel().replaceAll("[^A-Za-z0-9]", "") : NodeFmtLib.strNT(n);
    }

    private static String literal(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /*******************************************************************/
    /* The binds of the caller's block, by parameter name
    /*******************************************************************/

    /** The value bound to 'param => ?' in the block; null when the block passes no bind for it. */
    private static String arg(Database.Call c, String param) {
        Matcher m = Pattern.compile("\\b" + param + "\\s*=>\\s*\\?").matcher(c.block());
        return m.find() ? c.string(bindsBefore(c.block(), m.end())) : null;
    }

    /** The values bound in the collection constructor TYPE(?, ...) of the block. */
    private static List<String> list(Database.Call c, String type) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("\\b" + type + "\\s*\\(([^)]*)\\)").matcher(c.block());
        if (m.find()) {
            int first = bindsBefore(c.block(), m.start(1)) + 1;
            for (int i = 0; i < m.group(1).chars().filter(ch -> ch == '?').count(); i++) {
                values.add(c.string(first + i));
            }
        }
        return values;
    }

    private static int bindsBefore(String block, int end) {
        return (int) block.substring(0, end).chars().filter(ch -> ch == '?').count();
    }
}
