package oracle.analysis.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import oracle.analysis.relational.BestCandidateForPKInTable;
import oracle.analysis.relational.SchemaBrowseData;
import oracle.schema.analysis.util.GlobalEnv;
import standin.Database;
import standin.DefaultConnection;
import standin.Ords;

/** The rules the design rests on, over the star schema of sales-seed.sql changed a little for each. */
class DesignRulesTest {

    /**
     * Gives each test a distinct in-memory database, so changes made by one test never reach
     * another.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /** The seeded star schema with the statements run after the seed, as the default connection. */
    static Connection star(String... statements) throws Exception {
        // Each call gets its own in-memory database name, e.g. mem:rules2.
        String url = Ords.settings(null).getProperty("db.url").replace("mem:standin", "mem:rules" + DATABASES.incrementAndGet());
        // The seed runs when the database opens, and the statements below run after it.
        DefaultConnection.register(Database.open(url, Path.of("src/test/resources/sales-seed.sql")));
        Connection conn = DriverManager.getConnection("jdbc:default:connection:");
        try (Statement s = conn.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
        return conn;
    }

    /** the analysis as OjvmTest runs it; the joins found and the analytic view JSON */
    static JDBCAnalyzer analyze(Connection conn, String fact, String... dims) throws Exception {
        // Java-only analysis without composite keys. reGetUsePLSQL comes after the put so that the
        // new usePLSQL is the one read.
        GlobalEnv.put("usePLSQL", false);
        GlobalEnv.put("findCompositeKeys", false);
        GlobalEnv.reGetUsePLSQL();
        JDBCAnalyzer analyzer = new JDBCAnalyzer(conn, fact, dims, "P_PROJECT", OjvmTest.createConf());
        analyzer.analyze();
        return analyzer;
    }

    static JsonObject json(JDBCAnalyzer analyzer) throws Exception {
        String json = OjvmTest.getAV_JSON_String(analyzer, "P_PROJECT", "P", "P", "P_PROJECT");
        return Json.createReader(new StringReader(json)).readObject();
    }

    /**
     * Expected text of one expanded time level, e.g. for DAY: TIME_ID_DAY TIME_ID_DAY_ATTR
     * P_PROJECT_EXPAND.TIME_ID_DAY, with CAPTION and DESCRIPTION both set to the attribute name.
     */
    private static String level(String name) {
        String attr = "TIME_ID_" + name + "_ATTR";
        return "TIME_ID_" + name + " " + attr + " P_PROJECT_EXPAND.TIME_ID_" + name + " [{\"name\":\"CAPTION\",\"value\":\"" + attr
            + "\"},{\"name\":\"DESCRIPTION\",\"value\":\"" + attr + "\"}]";
    }

    @AfterEach
    void defaults() {
        // GlobalEnv is shared by all tests. The time-expansion tests switch this on, so it is
        // switched off again after each test.
        GlobalEnv.put("USE_TIME_EXPANSION", false);
    }

    /* PK candidates: columns of a dimension whose distinct values are (nearly) as many as its rows; facts and tables
     * too large for a dimension of the fact are not scanned. */
    @Test
    void primaryKeyCandidatesAreTheNearlyUniqueColumnsOfDimensionTables() throws Exception {
        // Two products now share a name, so PROD_NAME is no longer unique and is missing from the
        // expected candidates.
        Connection conn = star("UPDATE products SET prod_name = 'Product 1' WHERE prod_id IN (2, 3)");
        SchemaBrowseData data = new SchemaBrowseData(null, null, null, "PUBLIC", "P", 1);
        data.conn = conn;
        data.initConnection();
        data.factTableName = new ArrayList<>(List.of("SALES"));
        // The fact is skipped by name, yet all four queued tables are counted as scanned below.
        data.skipNames = new ArrayList<>(List.of("SALES"));
        data.rowCounts.put("SALES", 600L);
        data.setFactDimRatio(0.1f);
        data.setDimAlwaysAllowedRows(100);
        data.tableQueue.addAll(List.of("SALES", "PRODUCTS", "STORES", "TIMES"));
        new BestCandidateForPKInTable(0, data).run();

        List<String> pks = new ArrayList<>();
        // Only the first PKColumnCount entries of pk are read.
        for (int i = 0; i < data.PKColumnCount; i++) {
            pks.add(data.pk[i].PKTableName + "." + data.pk[i].PKColumnName + " " + data.pk[i].PKColumnType);
        }
        assertEquals(List.of("PRODUCTS.PROD_ID NUMBER", "PRODUCTS.PROD_LIST_PRICE NUMBER", "STORES.STORE_ID NUMBER",
            "STORES.STORE_NAME VARCHAR2"), pks);
        assertEquals(List.of("TIMES"), data.excludedDimTableList);
        assertEquals(4, data.scannedTables.get());
    }

    /* FK: a fact column joins a dimension only when the bloom filter of the dimension's key holds (nearly) all the
     * column's distinct values; a key column under another name is found by its values. */
    @Test
    void factKeysJoinOnlyDimensionsHoldingTheirValues() throws Exception {
        // Store 99 is not in STORES, so STORE_ID gets no join. The rename checks that the product
        // key is still found by its values under another name.
        Connection conn = star("INSERT INTO sales VALUES (1, 99, DATE '2024-01-01', 1, 10.99)",
            "ALTER TABLE sales RENAME COLUMN prod_id TO product");
        JDBCAnalyzer analyzer = analyze(conn, "SALES", "PRODUCTS", "STORES", "TIMES");
        // Arrays.asList is fixed-size but can be sorted in place. Sorting removes the order in
        // which joins were found.
        List<String> joins = Arrays.asList(analyzer.getFactDimJoins());
        joins.sort(null);
        assertEquals(List.of("SALES.PRODUCT=PRODUCTS.PROD_ID", "SALES.TIME_ID=TIMES.TIME_ID"), joins);
    }

    /* A fact with keys only: its measure counts rows. */
    @Test
    void factWithoutMeasuresCountsRows() throws Exception {
        Connection conn = star("CREATE TABLE sales_keys AS SELECT prod_id, store_id, time_id FROM sales");
        // A fact that holds only key columns yields one COUNT measure with expression 1 and no
        // source column.
        JsonObject av = json(analyze(conn, "SALES_KEYS", "PRODUCTS", "STORES", "TIMES")).getJsonObject("analyticViews");
        JsonObject measure = av.getJsonArray("measures").getJsonObject(0);
        assertEquals(1, av.getJsonArray("measures").size());
        assertEquals("MEASURE_CALC COUNT 1", measure.getString("measureName") + " " + measure.getString("aggregateBy")
            + " " + measure.getString("expression"));
        assertEquals(JsonValue.NULL, measure.get("sourceColumn"));
    }

    /* USE_TIME_EXPANSION: a date column of the fact designed alone becomes a time hierarchy whose levels come from a
     * view over the fact, the column expanded to each level's format. */
    @Test
    void timeExpansionReadsTheLevelsFromAnExpandedView() throws Exception {
        Connection conn = star();
        // Set after star() and reset by the AfterEach method.
        GlobalEnv.put("USE_TIME_EXPANSION", true);
        // No dimensions are given, so the fact is designed alone.
        JsonObject apex = json(analyze(conn, "SALES"));
        List<String> views = new ArrayList<>();
        for (JsonValue source : apex.getJsonArray("sources")) {
            // Only sources that carry a view are collected. The expanded view lists each level's
            // format and column name.
            if (source.asJsonObject().containsKey("view")) {
                views.add(source.asJsonObject().getString("source") + " " + source.asJsonObject().getJsonObject("view"));
            }
        }
        assertEquals(List.of("SALES {\"viewOwner\":\"PUBLIC\",\"viewName\":\"P_PROJECT_EXPAND\",\"columns\":[{\"sourceColumn\":"
            + "\"TIME_ID\",\"expansion\":[{\"format\":\"DD-MON-YYYY\",\"name\":\"TIME_ID_DAY\"},{\"format\":\"MON-YYYY\","
            + "\"name\":\"TIME_ID_MONTH\"},{\"format\":\"YYYY\",\"name\":\"TIME_ID_YEAR\"}]}]}"), views);
        // each level (copied from the date's one) has an attribute and captions of its own
        List<String> levels = new ArrayList<>();
        for (JsonValue h : apex.getJsonObject("analyticViews").getJsonArray("hierarchies")) {
            if (h.asJsonObject().getString("hierName").equals("TIME_ID")) {
                for (JsonValue l : h.asJsonObject().getJsonObject("levelsDetails").getJsonArray("hierLevels")) {
                    JsonObject attr = l.asJsonObject().getJsonObject("levelAttrsDetails").getJsonArray("hierLevelAttributes").getJsonObject(0);
                    levels.add(l.asJsonObject().getString("levelName") + " " + attr.getString("attrName") + " "
                        + attr.getString("source") + "." + attr.getString("sourceColumn") + " " + attr.getJsonArray("classifications"));
                }
            }
        }
        assertEquals(List.of(level("DAY"), level("MONTH"), level("YEAR")), levels);
    }

    /* Two date columns expanded: the levels of each read from the one expanded view. */
    @Test
    void eachExpandedDateReadsTheExpandedView() throws Exception {
        Connection conn = star("ALTER TABLE sales ADD COLUMN ship_date DATE",
            "UPDATE sales SET ship_date = DATEADD(DAY, MOD(CAST(amount_sold * 100 AS INT) + store_id * 7, 300), DATE '2023-01-01')");
        GlobalEnv.put("USE_TIME_EXPANSION", true);
        List<String> sources = new ArrayList<>();
        for (JsonValue h : json(analyze(conn, "SALES")).getJsonObject("analyticViews").getJsonArray("hierarchies")) {
            if (h.asJsonObject().getString("hierName").matches("TIME_ID|SHIP_DATE")) {
                for (JsonValue l : h.asJsonObject().getJsonObject("levelsDetails").getJsonArray("hierLevels")) {
                    sources.add(l.asJsonObject().getJsonObject("levelAttrsDetails").getJsonArray("hierLevelAttributes")
                        .getJsonObject(0).getString("source"));
                }
            }
        }
        // Three levels for each of the two dates, all read from the one P_PROJECT_EXPAND view.
        assertEquals(Collections.nCopies(6, "P_PROJECT_EXPAND"), sources);
    }
}
