/*
 * Runs the JDBC analysis inside the database over the default server-side connection and turns its
 * result into a JSON string. analyze and test both build a JDBCAnalyzer with the settings from
 * createConf, run it, then pass it to getAV_JSON_String; only analyze returns the JSON, wrapped in
 * a Clob. Exceptions in either are printed and not rethrown.
 */
package oracle.analysis.jdbc;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.analysis.oav.OavCreator;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.PropEnv;

/**
 * Performs analysis from within an Oracle database.
 * The analysis is performed from within JAVA across a JDBC connection to the local database.
 */

public class OjvmTest {

    /**
     * Returns null when the analysis leaves the connection closed or a step fails before the Clob
     * is made. A dimension argument of degenerate or factonly in any letter case gives an empty
     * dimension list, null is passed on as null, and any other value is split on commas without
     * trimming.
     */
    public static Clob analyze(String fact, String dimTableListWithCommas) {
	System.out.println("analysis begins");

	Clob clob = null;
	Connection conn = null;

	try {
	    long startTime = System.currentTimeMillis();
	    String[] dimTableList = null;
	    if (dimTableListWithCommas != null) {
		if (dimTableListWithCommas.toLowerCase().equals("degenerate")
			|| dimTableListWithCommas.toLowerCase().equals("factonly")) {
		    dimTableList = new String[0];
		} else {
		    dimTableList = dimTableListWithCommas.split(",");
		}
	    }

	    conn = DriverManager.getConnection("jdbc:default:connection:");
	    String projectName = "MyProject_PROJECT";
	    String projectCaption = "MyProject PROJECT";
	    String projectDescription = "MyProject project";
	    String projectCode = projectName;

	    // Both flags are stored before reGetUsePLSQL so it picks up the new usePLSQL value, and
	    // before the analyzer is constructed.
	    GlobalEnv.put("usePLSQL", false);
	    GlobalEnv.put("findCompositeKeys", false);
	    GlobalEnv.reGetUsePLSQL();

	    JDBCAnalyzerConfig conf = createConf();
	    JDBCAnalyzer jdbcAnalyzer = new JDBCAnalyzer(conn, fact, dimTableList, projectName, conf);


	    System.out.println("[ " +JDBCAnalyzer.getVersion(true)+ " ]");
	    System.out.println(conf+" "+fact);

	    String analysisRes = jdbcAnalyzer.analyze();
	    System.out.println("Analysis result:\n" + analysisRes);
	    // No Clob can be created on a closed connection, so the still-null clob is returned.
	    if (conn.isClosed())
		return clob;
	    String jsonStr = getAV_JSON_String(jdbcAnalyzer, projectName, projectCaption,projectDescription,
		    projectCode);
	    System.out.println(jsonStr);
	    System.out.println("Execution Time[sec]: " + ((double)(System.currentTimeMillis()-startTime))/1000.0);
	    clob = conn.createClob();
	    // Clob positions start at 1, so the JSON is written from its first character.
	    clob.setString(1, jsonStr);
	    jdbcAnalyzer = null;
	    // The connection is closed only on this success path, after a four-second pause.
	    Thread.sleep(4000);
	    conn.close();

	}
	catch (Exception x) {
	    System.out.println("OjvmTest() ERROR:");
	    System.out.println(x.getMessage());
	    x.printStackTrace();
	}

	return clob;

    }

    /**
     * Same flow as analyze for the SALES table with a null dimension list, but it leaves the
     * GlobalEnv flags unchanged and returns nothing.
     */
    public static void test() {
	System.out.println("test begins");
	Connection conn = null;

	try {
	    long startTime = System.currentTimeMillis();
	    String[] dimTableList = null;
	    String fact = "";
	    String user = "";
	    String pass = "";

	    conn = DriverManager.getConnection("jdbc:default:connection:");
	    String projectName = "MyProject_PROJECT";
	    String projectCaption = "MyProject PROJECT";
	    String projectDescription = "MyProject project";
	    String projectCode = projectName;

	    JDBCAnalyzerConfig conf = createConf();

	    fact = "SALES";


	    JDBCAnalyzer jdbcAnalyzer = new JDBCAnalyzer(conn, fact, dimTableList, projectName, conf);


	    System.out.println("[ " +JDBCAnalyzer.getVersion(true)+ " ]");
	    System.out.println(conf+" "+fact);

	    String analysisRes = jdbcAnalyzer.analyze();
	    System.out.println("Analysis result:\n" + analysisRes);
	    if (conn.isClosed())
		return;
	    String jsonStr = getAV_JSON_String(jdbcAnalyzer, projectName, projectCaption,projectDescription,
		    projectCode);
	    System.out.println(jsonStr);
	    System.out.println("Execution Time[sec]: " + ((double)(System.currentTimeMillis()-startTime))/1000.0);
	    jdbcAnalyzer = null;
	    Thread.sleep(4000);
	    conn.close();

	}
	catch (Exception x) {
	    System.out.println("OjvmTest() ERROR:");
	    System.out.println(x.getMessage());
	    x.printStackTrace();
	}

    }



    /**
     * Reads the settings from properties with defaults of accuracy 0.95, 10,000,000 always-allowed
     * dimension rows and a fact-to-dimension ratio of 0.1, narrowing them to float or int for the
     * setters; duplicate dimensions are always enabled.
     */
    protected static JDBCAnalyzerConfig createConf() {
	JDBCAnalyzerConfig conf = new JDBCAnalyzerConfig();

	double accuracy = PropEnv.getPropEnv("Accuracy", 0.95);
	conf.setAccuracy((float)accuracy);
	conf.setDuplicateDimensions(true);

	long dimAlwaysAllowedRows = PropEnv.getPropEnv("DimAlwaysAllowedRows", 10000000);
	conf.setDimAlwaysAllowedRows((int)dimAlwaysAllowedRows);

	double factDimRatio = PropEnv.getPropEnv("FactDimRatio", 0.1);
	conf.setFactDimRatio((float) factDimRatio);

	return conf;
    }


    /**
     * Both callers pass an analyzer whose analyze has already run.
     */
    public static String getAV_JSON_String(JDBCAnalyzer jdbcAnalyzer, String projectName,
	    String projectCaption, String projectDescription, String projectCode) throws Exception {
	OavCreator oavCreator = new OavCreator(jdbcAnalyzer);
	return  oavCreator.getJson(projectName, projectCaption,projectDescription,projectCode);
    }


}
