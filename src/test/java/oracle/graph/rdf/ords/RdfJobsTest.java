/*
 * Drives the RDF REST endpoints over real HTTP against a server started once for the class,
 * checking status codes, exact message bodies and response content. start creates the network jobs
 * owned by rdfuser and its model m1, then loads DATA into the default graph of m1, which several
 * tests read. Each test that creates objects uses names of its own, such as n2, m2, e1 and vm1, m3
 * and vm3, m4 and m5. Every request goes through send, which adds Basic credentials from the
 * settings, while query builds SPARQL query strings and json reads JSON bodies.
 */
package oracle.graph.rdf.ords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Ords;
import standin.Served;

class RdfJobsTest {

    /**
     * Networks are addressed by owner and name joined with a comma, as in NET.
     */
    private static final String NETWORKS = "/_/db-api/stable/database/rdf/networks/";
    private static final String NET = NETWORKS + "rdfuser,jobs";
    private static final String M1 = NET + "/models/m1";
    /**
     * Turtle with two subjects: the first is typed ex:Person, the second has a language-tagged
     * name in which one word appears twice and a knows link to the first. ex:Person is declared a
     * subclass of ex:Agent, which only entailment turns into a type.
     */
    private static final String DATA = "@prefix ex: <http://ex.org/> .\n"
        + "ex:alice ex:name \"Alice Smith\" ; a ex:Person .\n"
        + "ex:bob ex:name \"Bob Smith Smith\"@en ; ex:knows ex:alice .\n"
        + "ex:Person <http://www.w3.org/2000/01/rdf-schema#subClassOf> ex:Agent .\n";
    /**
     * Set by start; gives the base URL for send and, through db, a JDBC connection for the SQL
     * test.
     */
    private static Served served;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        served = Served.start(null);
        // Setup must succeed step by step: the network with a tablespace body, then the model with
        // no body, then the Turtle load into its default graph.
        assertEquals(201, send("PUT", NET, "rdfuser", "application/json", null, "{\"tablespace_name\":\"USERS\"}").statusCode());
        assertEquals(201, send("PUT", M1, "rdfuser", null, null, null).statusCode());
        assertEquals(200, send("POST", M1 + "/graph_store/1.1", "rdfuser", "text/turtle", null, DATA).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the server after the last test.
        served.close();
    }

    /** A request with optional Content-Type and Accept headers. */
    private static HttpResponse<String> send(String method, String path, String user, String contentType, String accept,
            String body) throws Exception {
        // A null body is sent as noBody, so PUT and DELETE without content still use the given
        // method.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(served.base + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // With a null user no Authorization header is sent, which the last test uses to get 401.
        if (user != null) {
            // The password is read from the settings key users.<user>.password.
            String password = Ords.settings(null).getProperty("users." + user + ".password");
            // Basic scheme: base64 of user:password encoded as UTF-8.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (accept != null) {
            request.header("Accept", accept);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String query(String sparql) {
        // Returns the string with its leading ?, form-encoded so spaces become +; the form POST
        // strips the ? with substring(1).
        return "?query=" + URLEncoder.encode(sparql, StandardCharsets.UTF_8);
    }

    private static JsonObject json(HttpResponse<String> response) {
        // Expects the whole body to be one JSON object; plain-text message bodies are read with
        // body() instead.
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    @Test
    void networksAreCreatedListedInPagesShownAndDropped() throws Exception {
        assertEquals(201, send("PUT", NETWORKS + "rdfuser,n2", "rdfuser", null, null, null).statusCode());
        // Creating the same network again is a 400.
        assertEquals(400, send("PUT", NETWORKS + "rdfuser,n2", "rdfuser", null, null, null).statusCode());

        // With limit=1 only one of at least two networks, jobs and n2, comes back, and the page
        // links include next.
        JsonObject page = json(send("GET", NETWORKS + "?limit=1", "rdfuser", null, null, null));
        assertEquals(1, page.getJsonArray("items").size());
        String first = page.getJsonArray("items").getJsonObject(0).getString("network_name");
        // Names come back upper case, while the item's link uses the lower-case name.
        assertTrue(page.getJsonArray("items").getJsonObject(0).getJsonArray("links").getJsonObject(0).getString("href")
            .endsWith(NETWORKS + "rdfuser," + first.toLowerCase()));
        assertTrue(page.getJsonArray("links").toString().contains("\"next\""));
        // offset=1 skips the first item, so the second page holds a different network.
        JsonArray second = json(send("GET", NETWORKS + "?offset=1&limit=1", "rdfuser", null, null, null)).getJsonArray("items");
        assertFalse(second.getJsonObject(0).getString("network_name").equals(first));

        JsonObject info = json(send("GET", NETWORKS + "rdfuser,n2", "rdfuser", null, null, null));
        assertEquals("N2", info.getString("network_name"));
        assertEquals("RDFUSER", info.getString("owner"));

        // A drop gives 204, and a later GET gives 404 with a plain-text message.
        assertEquals(204, send("DELETE", NETWORKS + "rdfuser,n2", "rdfuser", null, null, null).statusCode());
        HttpResponse<String> gone = send("GET", NETWORKS + "rdfuser,n2", "rdfuser", null, null, null);
        assertEquals(404, gone.statusCode());
        assertEquals("Specified RDF network does not exist", gone.body());
        // jobs still holds m1, so its drop is refused; only the message is checked, not the
        // status.
        HttpResponse<String> nonEmpty = send("DELETE", NET, "rdfuser", null, null, null);
        assertEquals("Cannot drop non-empty RDF network", nonEmpty.body());
    }

    @Test
    void anInvalidNetworkNameIsRefusedAndGoesNoFurther() throws Exception {
        // The hyphen makes the network name invalid; the answer is 500, and the message repeats
        // the request path after /ords/baas.
        HttpResponse<String> bad = send("GET", NETWORKS + "rdfuser,bad-name/models/", "rdfuser", null, null, null);
        assertEquals(500, bad.statusCode());
        assertEquals("Invalid RDF Network Owner or Name in URL: /ords/baas" + NETWORKS + "rdfuser,bad-name/models/", bad.body());
    }

    @Test
    void modelsAreCreatedListedShownAndDropped() throws Exception {
        // The tablespace body is optional; the second PUT, without a body, is refused with a
        // message because m2 exists.
        assertEquals(201, send("PUT", NET + "/models/m2", "rdfuser", "application/json", null, "{\"tablespace_name\":\"USERS\"}").statusCode());
        assertEquals("Specified model already exists", send("PUT", NET + "/models/m2", "rdfuser", null, null, null).body());
        JsonArray items = json(send("GET", NET + "/models/", "rdfuser", null, null, null)).getJsonArray("items");
        assertTrue(items.toString().contains("\"model_name\":\"M2\""));
        JsonObject m2 = json(send("GET", NET + "/models/m2", "rdfuser", null, null, null));
        // The tablespace given at creation is reported back in model_tablespace_name.
        assertEquals("USERS", m2.getString("model_tablespace_name"));
        assertEquals(204, send("DELETE", NET + "/models/m2", "rdfuser", null, null, null).statusCode());
        HttpResponse<String> gone = send("GET", NET + "/models/m2", "rdfuser", null, null, null);
        assertEquals(404, gone.statusCode());
        assertEquals("Specified model does not exist", gone.body());
    }

    @Test
    void entailmentsAndVirtualModelsAreCreatedListedShownQueriedAndDropped() throws Exception {
        String body = "{\"models\":[\"m1\"],\"rulebases\":[\"RDFS\"]}";
        // Refused with 400 while no entailment exists; the very same body succeeds once e1 has
        // been created from it.
        assertEquals(400, send("PUT", NET + "/virtual_models/vm1", "rdfuser", "application/json", null, body).statusCode());
        assertEquals(201, send("PUT", NET + "/entailments/e1", "rdfuser", "application/json", null, body).statusCode());
        assertEquals(201, send("PUT", NET + "/virtual_models/vm1", "rdfuser", "application/json", null, body).statusCode());
        assertTrue(send("GET", NET + "/entailments/", "rdfuser", null, null, null).body().contains("\"entailment_name\":\"E1\""));
        assertEquals("VALID", json(send("GET", NET + "/entailments/e1", "rdfuser", null, null, null)).getString("status"));
        assertTrue(send("GET", NET + "/virtual_models/", "rdfuser", null, null, null).body().contains("\"virtual_model_name\":\"VM1\""));
        // rules_index_count comes back as a JSON string, so it is read with getString.
        assertEquals("1", json(send("GET", NET + "/virtual_models/vm1", "rdfuser", null, null, null)).getString("rules_index_count"));

        // Only the subClassOf triple links ex:Person to ex:Agent, so a subject can match only
        // through an inferred type.
        String agents = query("SELECT ?s WHERE { ?s a <http://ex.org/Agent> }");
        // The virtual model is queried through the models path under its own name and sees the
        // inferred type; m1 alone does not.
        assertTrue(send("GET", NET + "/models/vm1/sparql/1.1" + agents, "rdfuser", null, null, null).body().contains("http://ex.org/alice"));
        assertFalse(send("GET", M1 + "/sparql/1.1" + agents, "rdfuser", null, null, null).body().contains("http://ex.org/alice"));

        // The virtual model is dropped first, then the entailment, each with 204.
        assertEquals(204, send("DELETE", NET + "/virtual_models/vm1", "rdfuser", null, null, null).statusCode());
        assertEquals(204, send("DELETE", NET + "/entailments/e1", "rdfuser", null, null, null).statusCode());
        assertEquals(404, send("GET", NET + "/virtual_models/vm1", "rdfuser", null, null, null).statusCode());
        // Dropping e1 a second time gives the not-found message.
        assertEquals("Specified entailment does not exist", send("DELETE", NET + "/entailments/e1", "rdfuser", null, null, null).body());
    }

    @Test
    void sparqlQueriesAnswerByGetAndPostInJsonXmlAndNTriples() throws Exception {
        String select = "SELECT ?n WHERE { <http://ex.org/bob> <http://ex.org/name> ?n }";
        HttpResponse<String> get = send("GET", M1 + "/sparql/1.1" + query(select), "rdfuser", null, null, null);
        // Only the media type is compared: anything after ; is cut off, and a missing header gives
        // an empty string.
        assertEquals("application/sparql-results+json", get.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        // results.bindings[0].n holds the literal, whose language tag comes back under xml:lang.
        JsonObject n = json(get).getJsonObject("results").getJsonArray("bindings").getJsonObject(0).getJsonObject("n");
        assertEquals("Bob Smith Smith", n.getString("value"));
        assertEquals("en", n.getString("xml:lang"));

        // A form POST carries query=... as its body, and the Accept header asks for XML results,
        // where ASK gives a boolean element.
        HttpResponse<String> form = send("POST", M1 + "/sparql/1.1", "rdfuser", "application/x-www-form-urlencoded",
            "application/sparql-results+xml", query("ASK { ?s ?p \"Alice Smith\" }").substring(1));
        assertTrue(form.body().contains("<boolean>true</boolean>"));
        // A raw query body; the CONSTRUCT turns the knows link around into one friendOf triple,
        // returned as a single N-Triples line.
        HttpResponse<String> body = send("POST", M1 + "/sparql/1.1", "rdfuser", "application/sparql-query", null,
            "CONSTRUCT { ?s <http://ex.org/friendOf> ?o } WHERE { ?o <http://ex.org/knows> ?s }");
        assertEquals("<http://ex.org/alice> <http://ex.org/friendOf> <http://ex.org/bob> .\n", body.body());
        // DESCRIBE returns the subject's own triples in N-Triples form.
        assertTrue(send("GET", M1 + "/sparql/1.1" + query("DESCRIBE <http://ex.org/alice>"), "rdfuser", null, null, null)
            .body().contains("<http://ex.org/alice> <http://ex.org/name> \"Alice Smith\" ."));
        // A misspelled keyword gives a fixed message as the body.
        assertEquals("Invalid SPARQL syntax", send("GET", M1 + "/sparql/1.1" + query("SELEC ?s"), "rdfuser", null, null, null).body());
    }

    @Test
    void sparqlUpdatesApplyToModelsButNotToVirtualModels() throws Exception {
        // m3 starts empty, so the checks below see only what the updates leave.
        assertEquals(201, send("PUT", NET + "/models/m3", "rdfuser", null, null, null).statusCode());
        // Inserts into the named graph only.
        assertEquals(200, send("POST", NET + "/models/m3/sparql/1.1", "rdfuser", "application/sparql-update", null,
            "INSERT DATA { GRAPH <http://ex.org/g> { <http://ex.org/x> <http://ex.org/p> 1 } }").statusCode());
        // A form POST with update=...; the two operations run in order: the first empties every
        // named graph through ?g, the second inserts into the default graph.
        assertEquals(200, send("POST", NET + "/models/m3/sparql/1.1", "rdfuser", "application/x-www-form-urlencoded", null,
            "update=" + URLEncoder.encode("DELETE WHERE { GRAPH ?g { ?s ?p 1 } }; INSERT DATA { <http://ex.org/x> <http://ex.org/p> 2 }",
                StandardCharsets.UTF_8)).statusCode());
        // The default graph then holds one triple, and the plain number 2 comes back as a typed
        // integer literal.
        assertEquals("<http://ex.org/x> <http://ex.org/p> \"2\"^^<http://www.w3.org/2001/XMLSchema#integer> .\n",
            send("GET", NET + "/models/m3/sparql/1.1" + query("CONSTRUCT WHERE { ?s ?p ?o }"), "rdfuser", null, null, null).body());
        // No triple is left in any named graph, so ASK is false, matched with the exact spacing of
        // the JSON text.
        assertTrue(send("GET", NET + "/models/m3/sparql/1.1" + query("ASK { GRAPH ?g { ?s ?p ?o } }"), "rdfuser", null, null, null)
            .body().contains("\"boolean\" : false"));

        // A virtual model over m3 alone, with no rulebases, is accepted.
        assertEquals(201, send("PUT", NET + "/virtual_models/vm3", "rdfuser", "application/json", null, "{\"models\":[\"m3\"]}").statusCode());
        // An update sent to a virtual model through the models path is refused with 400 and a
        // message.
        HttpResponse<String> refused = send("POST", NET + "/models/vm3/sparql/1.1", "rdfuser", "application/sparql-update", null,
            "INSERT DATA { <http://ex.org/y> <http://ex.org/p> 3 }");
        assertEquals(400, refused.statusCode());
        assertEquals("Updates cannot be applied to virtual models", refused.body());
    }

    @Test
    void anUnsupportedResultFormatGives415() throws Exception {
        // SELECT results cannot be N-Triples; the 415 message lists the two result formats.
        HttpResponse<String> select = send("GET", M1 + "/sparql/1.1" + query("SELECT * { ?s ?p ?o }"), "rdfuser", null,
            "application/n-triples", null);
        assertEquals(415, select.statusCode());
        assertEquals("Unsupported SPARQL query result format. Supported formats: application/sparql-results+xml, application/sparql-results+json", select.body());
        // CONSTRUCT refuses the results+json type, and the message lists N-Triples as the only
        // format.
        HttpResponse<String> construct = send("GET", M1 + "/sparql/1.1" + query("CONSTRUCT WHERE { ?s ?p ?o }"), "rdfuser",
            null, "application/sparql-results+json", null);
        assertEquals(415, construct.statusCode());
        assertEquals("Unsupported RDF serialization format. Supported formats: application/n-triples", construct.body());
    }

    @Test
    void sparqlToSqlGivesSqlTheDatabaseRuns() throws Exception {
        // sparql2sql answers with SQL text instead of results.
        HttpResponse<String> sql = send("GET", M1 + "/sparql2sql/1.1" + query("SELECT ?s WHERE { ?s a <http://ex.org/Person> }"),
            "rdfuser", null, null, null);
        assertEquals(200, sql.statusCode());
        // The returned SQL runs on a connection from served.db; only one subject in DATA is typed
        // Person, so there is one row, with the IRI in S and URI in S$RDFVTYP.
        try (Connection c = served.db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql.body())) {
            assertTrue(rs.next());
            assertEquals("http://ex.org/alice", rs.getString("S"));
            assertEquals("URI", rs.getString("S$RDFVTYP"));
            assertFalse(rs.next());
        }
    }

    @Test
    void graphStoreAppendsReplacesGetsAndDeletesGraphs() throws Exception {
        // The graph IRI goes, URL-encoded, in the graph parameter; m4 is a fresh model.
        String g = NET + "/models/m4/graph_store/1.1?graph=" + URLEncoder.encode("http://ex.org/g", StandardCharsets.UTF_8);
        assertEquals(201, send("PUT", NET + "/models/m4", "rdfuser", null, null, null).statusCode());
        // A graph with no triples gives this message on GET.
        assertEquals("Specified graph does not exist", send("GET", g, "rdfuser", null, null, null).body());
        assertEquals(200, send("POST", g, "rdfuser", "application/n-triples", null, "<http://ex.org/a> <http://ex.org/p> \"1\" .\n").statusCode());
        // A second POST appends; a Content-Type with a charset parameter is accepted, and Turtle
        // and N-Triples add to the same graph.
        assertEquals(200, send("POST", g, "rdfuser", "text/turtle; charset=utf-8", null, "<http://ex.org/a> <http://ex.org/p> \"2\" .").statusCode());
        // Two lines in the N-Triples body show that both POSTs kept their triple.
        assertEquals(2, send("GET", g, "rdfuser", null, null, null).body().lines().count());
        // PUT replaces the content: the TriG default-graph block ends up in the graph named in the
        // URL.
        assertEquals(200, send("PUT", g, "rdfuser", "application/trig", null, "{ <http://ex.org/b> <http://ex.org/p> \"3\" . }").statusCode());
        HttpResponse<String> replaced = send("GET", g, "rdfuser", null, null, null);
        assertEquals("application/n-triples", replaced.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertEquals("<http://ex.org/b> <http://ex.org/p> \"3\" .\n", replaced.body());
        // Without the graph parameter the default graph of m4 is addressed, which stays empty
        // because every write above named g.
        assertEquals("Default graph is empty", send("GET", NET + "/models/m4/graph_store/1.1", "rdfuser", null, null, null).body());

        // text/csv is not accepted, giving 415, and Turtle with a triple lacking its object is a
        // 400.
        HttpResponse<String> csv = send("POST", g, "rdfuser", "text/csv", null, "a,b");
        assertEquals(415, csv.statusCode());
        assertEquals(400, send("POST", g, "rdfuser", "text/turtle", null, "<http://ex.org/a> <http://ex.org/p>").statusCode());
        // Deleting the graph gives 204 the first time and 404 once it is gone.
        assertEquals(204, send("DELETE", g, "rdfuser", null, null, null).statusCode());
        assertEquals(404, send("DELETE", g, "rdfuser", null, null, null).statusCode());
    }

    @Test
    void textSearchGivesScoredSubjectsWithLinks() throws Exception {
        // %25 is an encoded %, so the search string is smi%, which matches the repeated word in
        // the names; limit=1 keeps one item.
        JsonObject found = json(send("GET", M1 + "/search?search_string=smi%25&limit=1", "rdfuser", null, null, null));
        JsonObject best = found.getJsonArray("items").getJsonObject(0);
        // The top item is the second subject of DATA; score and vals both come back as strings.
        assertEquals("http://ex.org/bob", best.getString("sub"));
        assertEquals("20", best.getString("score"));
        assertEquals("Bob Smith Smith", best.getString("vals"));
        // Each item links to a DESCRIBE query on its subject, form-encoded the way query encodes.
        assertTrue(best.getJsonArray("links").getJsonObject(0).getString("href")
            .endsWith("/models/m1/sparql/1.1?query=DESCRIBE+%3Chttp%3A%2F%2Fex.org%2Fbob%3E"));
        // The page's next link keeps the search string encoded and adds offset=1.
        assertTrue(found.getJsonArray("links").toString().contains("search?search_string=smi%25&offset=1&limit=1"));
        assertEquals("Text search string missing or invalid", send("GET", M1 + "/search", "rdfuser", null, null, null).body());

        String m5 = NET + "/models/m5";
        assertEquals(201, send("PUT", m5, "rdfuser", null, null, null).statusCode());
        // m5 holds a with two literals, river river and river, b with river river, c with sky and
        // d with river.
        assertEquals(200, send("POST", m5 + "/graph_store/1.1", "rdfuser", "text/turtle", null, "@prefix ex: <http://ex.org/> .\n"
            + "ex:a ex:t \"river river\" ; ex:u \"river\" . ex:b ex:t \"river river\" . ex:c ex:t \"sky\" . ex:d ex:t \"river\" .").statusCode());
        // A plain search matches a, b and d, with a's two literals joined by a comma in vals; c
        // does not match.
        assertEquals("[a: river river, river, b: river river, d: river]", found(m5, "river"));
        // With max_objs_per_search_string=1 only the literal river river survives, so a keeps just
        // it, b stays, and d, whose only literal is river, drops out.
        assertEquals("[a: river river, b: river river]", found(m5, "river&max_objs_per_search_string=1"));
        // max_results_per_pred_obj=1 keeps one subject per predicate and literal: (t, river river)
        // keeps a and drops b, while (u, river) and (t, river) keep a and d.
        assertEquals("[a: river river, river, d: river]", found(m5, "river&max_results_per_pred_obj=1"));
        // max_results_per_sub=1 keeps one literal per subject, so a shows only river river.
        assertEquals("[a: river river, b: river river, d: river]", found(m5, "river&max_results_per_sub=1"));
        // The + is an encoded space; river or sky also brings in c, whose only literal is sky.
        assertEquals("[a: river river, river, b: river river, c: sky, d: river]", found(m5, "river+or+sky"));
    }

    /** The subjects a text search finds, each with its values. */
    private static String found(String model, String params) throws Exception {
        // Each item's sub loses its namespace prefix, giving strings such as a: river river, kept
        // in the order the service returns them.
        return json(send("GET", model + "/search?search_string=" + params, "rdfuser", null, null, null)).getJsonArray("items")
            .stream().map(JsonValue::asJsonObject).map(i -> i.getString("sub").replace("http://ex.org/", "") + ": " + i.getString("vals"))
            .collect(Collectors.toList()).toString();
    }

    @Test
    void readersMayOnlyReadAndOthersNothing() throws Exception {
        // reader may list networks but not create one; 403 is a refusal of an authenticated user.
        assertEquals(200, send("GET", NETWORKS, "reader", null, null, null).statusCode());
        assertEquals(403, send("PUT", NETWORKS + "rdfuser,n9", "reader", null, null, null).statusCode());
        // A third configured user is authenticated but gets 403 even for reading, while a request
        // without credentials gets 401.
        assertEquals(403, send("GET", NETWORKS, "alice", null, null, null).statusCode());
        assertEquals(401, send("GET", NETWORKS, null, null, null, null).statusCode());
    }
}
