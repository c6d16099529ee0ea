/*
 * Runs the analyze command end to end on a database seeded from a SQL script and checks both what
 * it printed and the JSON analytic view it returned. analyze captures System.out and the command's
 * output stream for one run and gives each run a fresh in-memory database. The helpers flatten
 * JSON arrays into sorted strings or a sorted map, so assertions do not depend on element order.
 * The tests cover a fact table with three dimension tables, a fact table alone, an unknown fact
 * table, storing the model through GenerateAV.jsonToAv2, and running several classes' main
 * methods.
 */
package oracle.analysis.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import oracle.analysis.db.GenerateAV;
import standin.AnalyzeCommand;
import standin.Ords;

/** The analysis jobs as the start runs them: 'analyze FACT DIMS --seed src/test/resources/sales-seed.sql'. */
class AnalyzeJobsTest {

    /**
     * Numbers the databases so that no run sees tables seeded by another.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /** the exit status, what the start printed (the CLOB) and what the procedure printed on its way */
    private record Run(int status, String out, String printed) {
        /**
         * Parses the command output as one JSON object. An empty output, as in the missing-fact
         * case, would throw, so that test reads out() directly.
         */
        JsonObject json() {
            return Json.createReader(new StringReader(out)).readObject();
        }
    }

    /** analyze with the seed, each run on a database of its own */
    static Run analyze(String seed, String... args) throws Exception {
        Properties settings = Ords.settings(null);
        // Example: the third run replaces "mem:standin" in db.url by "mem:analysis3".
        settings.setProperty("db.url", settings.getProperty("db.url").replace("mem:standin", "mem:analysis" + DATABASES.incrementAndGet()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Anything the command prints goes to printed. The finally block restores System.out even
        // when run throws, so later tests don't print into this buffer.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The arguments are copied into an ArrayList, so the command receives a modifiable
            // list.
            int status = AnalyzeCommand.run(seed, new ArrayList<>(List.of(args)), settings,
                new PrintStream(out, true, StandardCharsets.UTF_8));
            return new Run(status, out.toString(StandardCharsets.UTF_8), printed.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(stdout);
        }
    }

    /** hierarchy name -> its type and levels (top first, with their level types) */
    static Map<String, String> hierarchies(JsonObject av) {
        // The TreeMap sorts the map by hierarchy name. factOnlyDesignsFromTheFactAlone relies on
        // this for its key order.
        Map<String, String> res = new TreeMap<>();
        for (JsonValue v : av.getJsonArray("hierarchies")) {
            JsonObject h = v.asJsonObject();
            List<String> levels = new ArrayList<>();
            for (JsonValue l : h.getJsonObject("levelsDetails").getJsonArray("hierLevels")) {
                JsonObject level = l.asJsonObject();
                // Example: "CALENDAR_YEAR:YEARS". A level without a levelType is just its name.
                levels.add(level.getString("levelName") + (level.containsKey("levelType") ? ":" + level.getString("levelType") : ""));
            }
            // The source array is appended as JSON text, which is why expected values read like
            // STANDARD ["PRODUCTS"] [...].
            res.put(h.getString("hierName"), h.getString("hierType") + " " + h.getJsonArray("source") + " " + levels);
        }
        return res;
    }

    static List<String> strings(JsonObject av, String array, String... keys) {
        List<String> res = new ArrayList<>();
        for (JsonValue v : av.getJsonArray(array)) {
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                // Joins the values of the given keys with single spaces. Example: "AMOUNT_SOLD
                // SALES SUM" for measureName, source and aggregateBy.
                sb.append(sb.length() == 0 ? "" : " ").append(v.asJsonObject().getString(key));
            }
            res.add(sb.toString());
        }
        res.sort(null);
        return res;
    }

    @Test
    void starSchemaGivesTheAnalyticView() throws Exception {
        Run run = analyze("src/test/resources/sales-seed.sql", "SALES", "PRODUCTS,STORES,TIMES");
        assertEquals(0, run.status());
        // If "Analysis result:" is missing, indexOf returns -1 and substring throws, which fails
        // the test.
        String result = run.printed().substring(run.printed().indexOf("Analysis result:"));
        assertTrue(result.contains(" [ Using Java analysis ]"), result);
        for (String line : List.of("With join :SALES.PROD_ID=PRODUCTS.PROD_ID {", "With join :SALES.STORE_ID=STORES.STORE_ID {",
                "With join :SALES.TIME_ID=TIMES.TIME_ID {", "Measure n4[50](QUANTITY_SOLD)", "Measure f5[600](AMOUNT_SOLD)")) {
            assertTrue(result.contains(line), line);
        }
        JsonObject av = run.json().getJsonObject("analyticViews");
        // The list is sorted, so it is compared in natural order whatever the JSON order was.
        assertEquals(List.of("PUBLIC.SALES PROD_ID PUBLIC.PRODUCTS PROD_ID", "PUBLIC.SALES STORE_ID PUBLIC.STORES STORE_ID",
            "PUBLIC.SALES TIME_ID PUBLIC.TIMES TIME_ID"),
            strings(av, "joins", "factSource", "factKeyColumn", "hierarchySource", "hierarchyKeyColumn"));
        assertEquals(List.of("AMOUNT_SOLD SALES SUM", "QUANTITY_SOLD SALES SUM"),
            strings(av, "measures", "measureName", "source", "aggregateBy"));
        assertEquals(Map.of(
            "PRODUCTS", "STANDARD [\"PRODUCTS\"] [PROD_CATEGORY, PROD_SUBCATEGORY, PROD_ID]",
            "STORES", "STANDARD [\"STORES\"] [COUNTRY, REGION, CITY, STORE_ID]",
            "TIMES", "TIME [\"TIMES\"] [CALENDAR_YEAR:YEARS, CALENDAR_QUARTER_DESC:QUARTERS, CALENDAR_MONTH_DESC:MONTHS, TIME_ID:DAYS]"),
            hierarchies(av));
    }

    @Test
    void factOnlyDesignsFromTheFactAlone() throws Exception {
        // "factonly" replaces the dimension list. No joins are expected, and the remaining columns
        // of SALES become hierarchies on SALES itself.
        Run run = analyze("src/test/resources/sales-seed.sql", "SALES", "factonly");
        assertEquals(0, run.status());
        JsonObject av = run.json().getJsonObject("analyticViews");
        assertTrue(av.getJsonArray("joins").isEmpty());
        assertEquals(List.of("AMOUNT_SOLD SALES SUM"), strings(av, "measures", "measureName", "source", "aggregateBy"));
        Map<String, String> hierarchies = hierarchies(av);
        assertEquals(List.of("PROD_ID", "QUANTITY_SOLD", "STORE_ID", "TIME_ID"), new ArrayList<>(hierarchies.keySet()));
        hierarchies.values().forEach(h -> assertTrue(h.startsWith("STANDARD [\"SALES\"]"), h));
    }

    @Test
    void missingFactTableGivesNoResult() throws Exception {
        Run run = analyze("src/test/resources/sales-seed.sql", "NO_SUCH_FACT", "PRODUCTS");
        // An unknown fact table exits with status 1 and writes nothing to the output stream.
        assertEquals(1, run.status());
        assertEquals("", run.out());
    }

    @Test
    void jsonToAv2RecordsTheModel() throws Exception {
        Run run = analyze("src/test/resources/sales-seed.sql", "SALES", "PRODUCTS,STORES,TIMES");
        try (Connection conn = DriverManager.getConnection("jdbc:default:connection:")) {
            // Stores the analysis JSON of the first run, then reads back the stored model joined
            // with its lineage entity.
            GenerateAV.jsonToAv2(run.out(), "PUBLIC", "SALES", conn, null, null, null, null);
            try (Statement s = conn.createStatement();
                 ResultSet rs = s.executeQuery("SELECT e.entity_type, e.application_name, m.av_name, m.model_json"
                     + " FROM all_lineage_entities e JOIN av_designer_models m ON m.model_id = e.entity_id"
                     + " WHERE e.owner = 'PUBLIC' AND e.entity_name = 'SALES_PROJECT'")) {
                assertTrue(rs.next());
                assertEquals("BUSINESSMODEL AVDESIGNER MyProject_PROJECT_AV",
                    rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                // JsonObject equality compares keys and values, so formatting and key order in the
                // stored text do not matter.
                assertEquals(run.json(), Json.createReader(new StringReader(rs.getString(4))).readObject());
            }
            // COUNT(*) always yields one row, so this passes whenever log_avjson_output exists.
            try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM log_avjson_output")) {
                assertTrue(rs.next());
            }
        }
    }

    /* the developers' self-tests in the first commit: each main runs to its end */
    @Test
    void selfTestMainsRunToTheirEnd() throws Exception {
        for (String main : List.of("oracle.schema.analysis.tests.Test", "oracle.schema.analysis.util.DoubleBloomFilter",
                "oracle.schema.analysis.util.FastBloomFilter", "oracle.schema.analysis.util.ArrayOperations",
                "oracle.schema.analysis.queryanalysis.NestedSqlJson", "oracle.schema.analysis.queryanalysis.MiscUtil",
                "oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistributionDateTime",
                "oracle.schema.analysis.semanticTypes.ColumnDataAttribute")) {
            Method m = Class.forName(main).getMethod("main", String[].class);
            // The cast to Object passes the empty array as main's single argument instead of
            // spreading it as varargs. An exception thrown by a main arrives wrapped in
            // InvocationTargetException and fails the test.
            m.invoke(null, (Object) new String[0]);
        }
    }
}
