/*
 * Tests the cube analysis over in-memory CSV rows: each table goes through RowsReader and
 * UnifiedReader into TableFormatScanner, AutoCubeData is built from the scanned column types,
 * Analyze finds extremes, aliases and one-to-many relations, and generateCubeData then designates
 * dimensions, levels, attributes and measures under a DimDesignationMode. sales, products and
 * times generate a fact table and two dimension tables from fixed modular patterns, so counts and
 * hierarchies can be asserted exactly. Column ids in the assertions start at 1, and slot 0 of
 * dimGenColumns holds the measures. The analysis mode is a global setting switched once before all
 * tests.
 */
package oracle.schema.analysis.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.schema.analysis.core.AutoCubeData.DimDesignationMode;
import oracle.schema.analysis.core.AutoCubeData.NamingPriority;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.upload.ParallelFactAnalysis;
import oracle.schema.analysis.util.GlobalEnv;

class AutoCubeDataTest {

	/**
	 * GlobalEnv is process-wide, so the Java mode also stays in force for any test that runs later
	 * in the same JVM.
	 */
	@BeforeAll
	static void javaAnalysis() {
		// without the database package the one-to-many matrix is computed here
		GlobalEnv.put("usePLSQL", false);
		GlobalEnv.reGetUsePLSQL();
	}

	/**
	 * 80 rows with PROD_ID 1..20, CUST_ID 100..110 (11 values), seven days, CHANNEL_ID 2..4 and
	 * QUANTITY_SOLD 1..4.
	 */
	static List<String> sales() {
		List<String> l = new ArrayList<>();
		l.add("PROD_ID,CUST_ID,TIME_ID,CHANNEL_ID,QUANTITY_SOLD,AMOUNT_SOLD");
		String[] days = { "2023-01-05", "2023-01-20", "2023-02-03", "2023-03-15", "2023-04-02", "2023-05-09", "2023-06-11" };
		for (int i = 0; i < 80; i++) {
			// AMOUNT_SOLD is (i*13%97) "." (i%10) "5", e.g. i=3 gives 39 and 3, so "39.35".
			l.add((i % 20 + 1) + "," + (100 + i % 11) + "," + days[i % 7] + "," + (i % 3 + 2) + "," + (i % 4 + 1) + "," + (i * 13 % 97) + "." + (i % 10) + "5");
		}
		return l;
	}

	/**
	 * 20 products: the subcategory is sub[i%5], so product 1 is Pants and product 5 is Shirts, and
	 * each subcategory has one category, which makes the chain PROD_ID < PROD_SUBCATEGORY <
	 * PROD_CATEGORY.
	 */
	static List<String> products() {
		List<String> l = new ArrayList<>();
		l.add("PROD_ID,PROD_NAME,PROD_CODE,PROD_SUBCATEGORY,PROD_CATEGORY,PROD_LIST_PRICE");
		String[][] sub = { { "Shirts", "Clothes" }, { "Pants", "Clothes" }, { "Tents", "Camping" }, { "Stoves", "Camping" }, { "Bikes", "Sport" } };
		for (int i = 1; i <= 20; i++) {
			String[] s = sub[i % 5];
			// PROD_CODE is "C-" plus the subcategory, so it is one-to-one with it; PROD_NAME uses
			// i%17, so products 1 and 18 share Name1; the list price i*3.5 differs for each
			// product.
			l.add(i + ",Name" + (i % 17) + ",C-" + s[0] + "," + s[0] + "," + s[1] + "," + (i * 3.5));
		}
		return l;
	}

	/**
	 * One row per day of 2023 and 2024; the quarter is (month+2)/3, e.g. May gives 7/3 = 2, so
	 * "2023-Q2", and the month description is the first seven characters, e.g. "2023-05".
	 */
	static List<String> times() {
		List<String> l = new ArrayList<>();
		l.add("TIME_ID,DAY_NAME,CALENDAR_MONTH_DESC,CALENDAR_QUARTER_DESC,CALENDAR_YEAR");
		for (LocalDate d = LocalDate.of(2023, 1, 1); d.getYear() < 2025; d = d.plusDays(1)) {
			l.add(d + "," + d.getDayOfWeek() + "," + d.toString().substring(0, 7) + "," + d.getYear() + "-Q" + ((d.getMonthValue() + 2) / 3) + "," + d.getYear());
		}
		return l;
	}

	static TableFormatScanner scan(String table, List<String> rows) throws Exception {
		UnifiedReader reader = new UnifiedReader(new RowsReader(table, rows));
		TableFormatScanner tfs = new TableFormatScanner(reader);
		tfs.loadExcel(reader);
		return tfs;
	}

	/**
	 * Order matters: the key is set before Analyze runs and the mode after it, just before
	 * generateCubeData; the same column serves as PK and FK, and pk null leaves the table without
	 * a key.
	 */
	static AutoCubeData designate(String table, List<String> rows, DimDesignationMode mode, String pk) throws Exception {
		TableFormatScanner tfs = scan(table, rows);
		AutoCubeData acd = new AutoCubeData(tfs, tfs.setAndRetrieveColumnsType(), "mem:" + table, table);
		acd.setTableName(table);
		if (pk != null) {
			acd.setPKColumn(new String[] { pk });
			acd.setFKColumn(pk);
		}
		new Analyze(acd).prepareAnalyzeTabularData();
		acd.dimDesignationMode = mode;
		acd.generateCubeData(null, null, false);
		return acd;
	}

	/**
	 * join("PROD_ID", "PRODUCTS", "PROD_ID") gives "SALES.PROD_ID=PRODUCTS.PROD_ID", the text the
	 * printed cube shows after "With join :".
	 */
	static String join(String fk, String dim, String pk) {
		return "SALES." + fk + "=" + dim + "." + pk;
	}

	// the fact analysis as the JDBC analyzer drives it: the fact in OAV mode, each joined table as a dimension,
	// then the fact again with its FK columns as the dimensions, printed with the external dimensions
	@Test
	void factWithDimensionTablesBecomesACube() throws Exception {
		UnifiedReader reader = new UnifiedReader(new RowsReader("SALES", sales()));
		TableFormatScanner scan = new TableFormatScanner(reader);
		ParallelFactAnalysis f = new ParallelFactAnalysis(reader, scan, "SALES", "discoverDimensionTables", false, null);
		f.run();
		// An empty err means the fact analysis finished without error, and the
		// discoverDimensionTables mode leaves the fact in OAV mode.
		assertEquals("", f.err);
		AutoCubeData fact = f.autoCubeData;
		assertEquals(DimDesignationMode.DIM_DESIGNATION_MODE_OAV, fact.dimDesignationMode);
		assertEquals(80, fact.nr);

		AutoCubeData products = designate("PRODUCTS", products(), DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM, "PROD_ID");
		AutoCubeData times = designate("TIMES", times(), DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM, "TIME_ID");
		ArrayList<String> joins = new ArrayList<>(Arrays.asList(join("PROD_ID", "PRODUCTS", "PROD_ID"), join("TIME_ID", "TIMES", "TIME_ID")));
		// The int arrays are fact column ids: 1 is PROD_ID and 3 is TIME_ID, the FK columns joined
		// to PRODUCTS and TIMES.
		fact.autoCubeDimList = new ArrayList<>();
		fact.autoCubeDimList.add(new AutoCubeDim(products, joins.get(0), new int[] { 1 }, null));
		fact.autoCubeDimList.add(new AutoCubeDim(times, joins.get(1), new int[] { 3 }, null));

		// Only PROD_ID and TIME_ID are passed as dimensions, so CUST_ID and CHANNEL_ID end up not
		// assigned; the mode is then set back to OAV before the query is generated.
		fact.dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
		fact.generateCubeData(new ArrayList<>(Arrays.asList("PROD_ID", "TIME_ID")));
		fact.dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
		fact.generateQuery();
		fact.resturcturEFKCWithNonFKC();
		fact.fixDuplicateNames();

		assertEquals(2, fact.dimcnt);
		// Slot 0 holds the measures, columns 5 and 6; dimbase[1], the base column of the first
		// dimension, maps to the external PRODUCTS dimension.
		assertEquals(Arrays.asList(5, 6), fact.dimGenColumns.get(0));
		assertTrue(fact.measure[5] && fact.measure[6], "QUANTITY_SOLD and AMOUNT_SOLD are measures");
		assertEquals("PRODUCTS", fact.findExternalDim(fact.dimbase[1]).getTableName());
		String cube = f.autoCubeBuild.printCube(false, joins);
		// The bracketed count after each column matches its number of distinct values: n5[4] for
		// quantities 1..4, n2[11] for customers 100..110, n4[3] for channels 2..4, t4[5] for the
		// subcategories and n5[2] for the two years.
		assertTrue(cube.startsWith("[com.oracle.analysis.analysiscore.version = 1.0-SNAPSHOT]\nCube {\n"), cube);
		assertTrue(cube.contains("ExternalDimension (PRODUCTS) Using Query: PRODUCTS  \n With join :SALES.PROD_ID=PRODUCTS.PROD_ID {"), cube);
		assertTrue(cube.contains("generation1(PROD_SUBCATEGORY) Column t4[5](PROD_SUBCATEGORY)"), cube);
		assertTrue(cube.contains("generation0(CALENDAR_YEAR) Column n5[2](CALENDAR_YEAR)"), cube);
		assertTrue(cube.contains(" Measure (Measures) {\n  Measure n5[4](QUANTITY_SOLD)\n  Measure f6[80](AMOUNT_SOLD)\n }"), cube);
		assertTrue(cube.endsWith("NRH=1\nNR =80\nn2[11](CUST_ID) not Assigned\nn4[3](CHANNEL_ID) not Assigned\n"), cube);
		assertEquals("select PROD_ID,CUST_ID,TIME_ID,CHANNEL_ID,QUANTITY_SOLD,AMOUNT_SOLD from SALES", fact.getQuery());
	}

	// header hints: reference, object, bracket type and flags; a dot between digits is no reference
	@Test
	void headerHintsAreReadFromTheHeader() {
		// Element 0 is empty so that list positions match the 1-based column ids; hint[0] answers
		// for all columns, while hint[n] carries column n's formula and vocabulary hint.
		ArrayList<String> h = new ArrayList<>(Arrays.asList("", "Finance.Revenue[measure]", "Margin[=Revenue-Cost,recurring]", "Version 1.5",
				"Market.Region", "Region_Desc[attribute]", "Order Date[ymd]", "Unit_Price", "CUSTOMER_ID", "Price[USD]",
				"Ratio[=MAX(Revenue,Cost),recurring]"));
		HeaderHint[] hint = HeaderHint.parse(h);
		HeaderHint all = hint[0];
		assertEquals("Finance", all.getReferenceObjectName(1));
		assertEquals("Revenue", all.getObjectName(1));
		assertEquals("[measure]", all.getName(1));
		assertEquals(HintType.MEASURE, all.getType(1));
		assertTrue(all.isHardFormulaHint(2));
		assertEquals("Revenue-Cost", hint[2].getFormula());
		assertTrue(all.isRecurring(2));
		assertEquals("", all.getReferenceObjectName(3));
		assertEquals("Version 1.5", all.getObjectName(3));
		assertFalse(all.isHardHint(4));
		assertTrue(all.isHardAttributeHint(5));
		assertTrue(all.isHardTimeHint(6));
		assertEquals(HintType.TIME_EXPAND, all.getType(6));
		assertTrue(all.isIntrinsicHints());
		assertFalse(all.areAllHardHints());
		// Without brackets the type comes from the name: Unit_Price is read as a measure and
		// CUSTOMER_ID as a base.
		assertEquals(HintType.MEASURE, hint[7].getTypeVocabularyHint(7));
		assertEquals(HintType.BASE, hint[8].getTypeVocabularyHint(8));
		assertFalse(all.isHardHint(9), "a unit in brackets is no designation");
		assertEquals("Price", all.getObjectName(9));
		assertEquals("MAX(Revenue,Cost)", hint[10].getFormula());
		assertTrue(all.isRecurring(10));
		// The lookup matches "region" to Market.Region's object name at column 4 regardless of
		// case and not to Region_Desc; "Finance", which is only a reference, gives 0.
		assertEquals(4, all.findObjectCIdByName("region"));
		assertEquals(0, all.findObjectCIdByName("Finance"));
	}

	// the header row is found under a title, the types are read from the values, blanks counted as empty
	@Test
	void columnsAreTypedFromTheirValues() throws Exception {
		// The title row puts the header at row 2; each date is "2024-0" (i%9+1) "-1" (i%9), e.g.
		// i=1 gives 2024-02-11; NOTE is always blank and ACTIVE alternates false and true.
		List<String> rows = new ArrayList<>(Arrays.asList("Quarterly report", "ID,NAME,PRICE,SOLD_ON,NOTE,ACTIVE"));
		for (int i = 1; i <= 12; i++) {
			rows.add(i + ",n" + i + "," + i + ".25," + "2024-0" + (i % 9 + 1) + "-1" + (i % 9) + ",," + (i % 2 == 0));
		}
		TableFormatScanner tfs = scan("T", rows);
		ColumnType[] types = tfs.setAndRetrieveColumnsType();
		assertEquals(6, tfs.getColumns());
		assertEquals(2, tfs.nrh);
		assertEquals(13, tfs.nr);
		assertEquals("SOLD_ON", tfs.getHeaderText(4));
		assertEquals(Arrays.asList(ColumnType.INTEGER, ColumnType.TEXT, ColumnType.FLOAT, ColumnType.DATE, ColumnType.EMPTY, ColumnType.BOOLEAN),
				Arrays.asList(types).subList(1, 7));
		assertEquals(12, tfs.getNulCount(5));
		AutoCubeData acd = new AutoCubeData(tfs, types, "mem", "T");
		// SOLD_ON is column 4 and becomes the date column; PRICE's FLOAT type is reported as
		// NUMBER.
		assertEquals(4, acd.dateColumnId);
		assertEquals("DATE", acd.getColumnType(4));
		assertEquals("NUMBER", acd.getColumnType(3));
	}

	// extremes: a value per row (HEMV), one value (HESV), a rare second value (SESV); two common values are no extreme;
	// a text one to one with an integer key is its alias
	@Test
	void extremeAndOneToOneColumns() throws Exception {
		// In the 40 rows ROW_ID differs on each row, CONST is always x, FLAG is y only on row 7,
		// GENDER is F on the 14 rows where i%3 is 0, and CITY uses i%8, so each city has one
		// region and each region two cities.
		List<String> rows = new ArrayList<>(Arrays.asList("ROW_ID,REGION_ID,REGION_NAME,CONST,FLAG,GENDER,CITY"));
		for (int i = 0; i < 40; i++) {
			rows.add(i + "," + (i % 4) + ",R" + (i % 4) + ",x," + (i == 7 ? "y" : "n") + "," + (i % 3 == 0 ? "F" : "M") + ",city" + (i % 8));
		}
		TableFormatScanner tfs = scan("T", rows);
		AutoCubeData acd = new AutoCubeData(tfs, tfs.setAndRetrieveColumnsType(), "mem", "T");
		Analyze a = new Analyze(acd);
		a.prepareAnalyzeTabularData();
		assertTrue(acd.isHardExtremeMultiValue(1));
		assertTrue(acd.isHardExtremeSingleValue(4));
		assertTrue(acd.isSoftExtremeSingleValue(5));
		assertFalse(acd.extreme[6], "two values of 14 and 26 rows");
		assertFalse(acd.extreme[2]);
		// alias[3] = 2 makes column 3 the alias of column 2, since R0..R3 pair one to one with
		// 0..3; 0 means no alias.
		assertEquals(2, acd.alias[3], "REGION_NAME names REGION_ID");
		assertEquals(0, acd.alias[2]);
		acd.dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
		AutoCubeBuild b = acd.generateCubeData(a, tfs, false);
		String rel = a.allRelationships(b);
		assertTrue(rel.contains("ROW_ID\tHEMV\n") && rel.contains("CONST\tHESV\n") && rel.contains("FLAG\tSESV\n"), rel);
		assertTrue(rel.contains("REGION_ID\tO2M\tCITY\n"), rel);
		String cube = b.printCube(false);
		assertTrue(cube.contains("generation0(REGION_ID_1) Column n2[4](REGION_ID_1) Alias t3[4](REGION_NAME_1)"), cube);
		assertTrue(cube.contains("n1[40](ROW_ID) not Assigned"), cube);
	}

	// a dimension table: the key is the leaf, the longest chain of parents the levels, the rest attributes of the
	// highest level that determines them; the modes of a fact choose multilevel, flat or attribute designations
	@Test
	void dimensionsAndGenerationsAreChosen() throws Exception {
		// In the products table PROD_NAME repeats (Name1 twice), so it stays an attribute of
		// PROD_ID; PROD_CODE attaches to subcategory column 4, which it names one to one, and the
		// unique list price attaches to column 1.
		AutoCubeData p = designate("PRODUCTS", products(), DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM, "PROD_ID");
		assertEquals(1, p.dimcnt);
		assertEquals(Arrays.asList(1, 4, 5), p.dimGenColumns.get(1), "PROD_ID < PROD_SUBCATEGORY < PROD_CATEGORY");
		assertEquals(1, p.attribute[2], "PROD_NAME describes a product");
		assertEquals(4, p.attribute[3], "PROD_CODE names a subcategory");
		assertEquals(1, p.attribute[6]);
		assertFalse(p.measure[6], "no measures in a dimension table");
		assertNull(p.getAutoCubeDateDim());

		// Stores s1..s6 each lie in one city and cities c1..c4 each in one state, giving STORE <
		// CITY < STATE, while PRODUCT p0..p4 is independent and SALES is the measure.
		List<String> rows = new ArrayList<>(Arrays.asList("STORE,CITY,STATE,PRODUCT,SALES"));
		String[][] geo = { { "s1", "c1", "st1" }, { "s2", "c1", "st1" }, { "s3", "c2", "st1" }, { "s4", "c3", "st2" }, { "s5", "c4", "st2" },
				{ "s6", "c4", "st2" } };
		for (int i = 0; i < 36; i++) {
			String[] g = geo[i % 6];
			rows.add(g[0] + "," + g[1] + "," + g[2] + ",p" + (i % 5) + "," + (i * 7 % 31) + ".5");
		}
		AutoCubeData multi = designate("F", rows, DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS, null);
		assertEquals(Arrays.asList(1, 2, 3), multi.dimGenColumns.get(1));
		assertEquals(Arrays.asList(4), multi.dimGenColumns.get(2));
		assertEquals(Arrays.asList(5), multi.dimGenColumns.get(0));
		// As attributes, CITY and STATE hang off STORE, so the dimension keeps only column 1; the
		// flat mode makes four dimensions, one each for STORE, CITY, STATE and PRODUCT.
		AutoCubeData attribs = designate("F", rows, DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS, null);
		assertEquals(Arrays.asList(1), attribs.dimGenColumns.get(1));
		assertEquals(1, attribs.attribute[2]);
		assertEquals(Arrays.asList(2, 3), attribs.attr.get(1));
		AutoCubeData flat = designate("F", rows, DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS, null);
		assertEquals(4, flat.dimcnt);
	}

	// a date keyed table with day, month, quarter and year columns is a time dimension with typed levels
	@Test
	void dateDimensionIsRecognized() throws Exception {
		// Day, month, quarter and year (columns 1, 3, 4, 5) form the levels, and DAY_NAME, column
		// 2, is an attribute of the day and typed DAYS_IN_WEEK.
		AutoCubeData t = designate("TIMES", times(), DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM, "TIME_ID");
		AutoCubeDateDim dd = t.getAutoCubeDateDim();
		assertNotNull(dd);
		assertTrue(t.isTimeDimension(1));
		assertEquals(Arrays.asList(1, 3, 4, 5), t.dimGenColumns.get(1));
		assertEquals(1, t.attribute[2]);
		String[] expected = { null, "DAYS", "DAYS_IN_WEEK", "MONTHS", "QUARTERS", "YEARS" };
		for (int c = 1; c <= 5; c++) {
			assertEquals(expected[c], dd.getStringOAVTypeOfDateDimColumn(c), "column " + c);
		}
		assertTrue(t.autoCubeBuild.printCube(false).contains(" TimeDimension (TIMES) {"));
	}

	// names: a dimension after its top (or leaf) column, measures after their common reference, duplicates numbered
	@Test
	void dimensionsAndColumnsAreNamed() throws Exception {
		// Sales and Cost share the reference Finance, so the measure dimension is named Finance,
		// and the [skip] column is marked for removal.
		List<String> rows = new ArrayList<>(Arrays.asList("City,State,Finance.Sales[measure],Finance.Cost[measure],Measures[skip]"));
		String[][] geo = { { "c1", "st1" }, { "c2", "st1" }, { "c3", "st2" } };
		for (int i = 0; i < 12; i++) {
			rows.add(geo[i % 3][0] + "," + geo[i % 3][1] + "," + (i * 3) + "," + (i * 2) + ",x" + i);
		}
		AutoCubeData acd = designate("F", rows, DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS, null);
		assertEquals("State", acd.getDimensionName(1));
		assertEquals("Finance", acd.getDimensionName(0));
		assertEquals("Sales", acd.getDimensionColName(3));
		assertTrue(acd.remove[5]);
		// With GENERATIONS naming and a fresh generateCubeData, the geography dimension takes its
		// leaf name City instead of its top name State.
		acd.setNamingPriority(NamingPriority.GENERATIONS);
		acd.generateCubeData(null, null, false);
		assertEquals("City", acd.getDimensionName(1));

		// Both columns have the reference Region, so the flat dimensions named after it become
		// Region and Region_1, after the default Measures.
		List<String> dup = new ArrayList<>(Arrays.asList("Region.City,Region.Store,AMOUNT"));
		for (int i = 0; i < 12; i++) {
			dup.add("s" + (i % 6) + ",r" + (i % 2) + "," + (i * 5 % 7) + ".5");
		}
		AutoCubeData d = designate("F", dup, DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS, null);
		assertEquals(Arrays.asList("Measures", "Region", "Region_1"), d.dimNames.subList(0, 3));
	}
}
