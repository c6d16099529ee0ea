/*
 * Stand-in for Oracle Database's part in the Java stored procedure OjvmTest.analyze (published with CREATE FUNCTION
 * ... LANGUAGE JAVA): the stand-in database with the seed loaded is the calling session, served to the procedure as
 * 'jdbc:default:connection:' (DefaultConnection); the procedure is called with its two arguments and the CLOB it
 * returns is printed.
 *   analyze FACT [DIM1,DIM2,...|factonly|degenerate] [--seed FILE.sql] [--settings FILE]
 */
package standin;

import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Clob;
import java.util.List;
import java.util.Properties;

import oracle.analysis.jdbc.OjvmTest;

public final class AnalyzeCommand {

    private AnalyzeCommand() {
    }

    /** Runs the procedure; 0 when it returned its CLOB, 1 when it returned none. */
    public static int run(String seed, List<String> args, Properties settings, PrintStream out) throws Exception {
        if (args.isEmpty()) {
            out.println("usage: analyze FACT [DIM1,DIM2,...|factonly|degenerate] [--seed FILE.sql]");
            return 2;
        }
        DefaultConnection.register(Database.open(settings.getProperty("db.url"), seed == null ? null : Path.of(seed)));
        Clob clob = OjvmTest.analyze(args.get(0), args.size() > 1 ? args.get(1) : null);
        if (clob == null) {
            return 1;
        }
        out.println(clob.getSubString(1, (int) clob.length()));
        return 0;
    }
}
