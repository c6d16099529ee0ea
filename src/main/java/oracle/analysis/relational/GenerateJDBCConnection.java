/*
 * Opens read-only JDBC connections with a 60-second login timeout and a bounded retry, throwing
 * the last failure if no open connection results. With null properties it tries the driver's
 * default connection instead, and after one failure it remembers this so later such calls return
 * null at once.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;
import oracle.schema.analysis.log.AnalysisLogger;

public class GenerateJDBCConnection {
	private static Boolean noDefaultConnection = false;

	public static Connection generateJDBCConnection(String jStr,
			Properties props) throws Exception {
		java.sql.Connection conn = null;
		int retries = 0;
		Exception ex = null;

		// A default connection that opens skips the retry loop below, so it is returned without
		// setReadOnly.
		if (props == null) {
			if (noDefaultConnection)
				return null;
			OracleDriver ora = new OracleDriver();
			try {
				conn = ora.defaultConnection();
			} catch (Exception e2) {
				synchronized (noDefaultConnection) {
					if (noDefaultConnection == false)
						AnalysisLogger
								.log("can't get default connection (probably no local DBS)");
					noDefaultConnection = true;
				}
				return null;
			}
		}

		DriverManager.setLoginTimeout(60);

		// The post-increment permits at most six attempts (retries 0 through 5); error code 17002
		// ends them early.
		while ((conn == null || conn.isClosed()) && retries++ <= 5) {
			try {

				conn = DriverManager.getConnection(jStr, props);

				conn.setReadOnly(true);
			} catch (Exception e2) {
				AnalysisLogger.log(e2.getMessage());
				ex = e2;
				conn = null;

				// Stop retrying on error 17002
				int errorCode = ((SQLException) e2).getErrorCode();
				if (errorCode == 17002)
					break;

			}
		}
		if (conn == null || conn.isClosed())
			throw ex;
		return conn;
	}

	public static Connection generateJDBCConnection(String jStr)
			throws Exception {
		java.sql.Connection conn = null;
		int retries = 0;
		Exception ex = null;

		DriverManager.setLoginTimeout(60);

		while ((conn == null || conn.isClosed()) && retries++ <= 5) {
			try {

				conn = DriverManager.getConnection(jStr);

				conn.setReadOnly(true);
			} catch (Exception e2) {
				AnalysisLogger.log(e2.getMessage());
				ex = e2;
				conn = null;

				// Stop retrying on error 17002
				int errorCode = ((SQLException) e2).getErrorCode();
				if (errorCode == 17002)
					break;

			}
		}
		if (conn == null || conn.isClosed())
			throw ex;
		return conn;
	}

}
