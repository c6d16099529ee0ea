/*
 * Holds one captured SQL statement with its last active time, its elapsed microseconds as text and
 * its schema, and prints them comma-separated as time, schema, elapsed time and text.
 */
package oracle.schema.analysis.queryanalysis;

import java.sql.Timestamp;

public class CompliantSql{
	public Timestamp lastActiveTime;
	public String sqlFullText;
	public String elapsedTimeMicroSeconds;
	public String schemaName;
	

	public CompliantSql(Timestamp lastActiveTime, String sqlFullText, String elapsedTimeMicroSeconds, String schemaName) {
		super();
		this.lastActiveTime = lastActiveTime;
		this.sqlFullText = sqlFullText;
		this.elapsedTimeMicroSeconds = elapsedTimeMicroSeconds;
		this.schemaName = schemaName;
	}

	@Override
	public String toString() {

		return lastActiveTime + "," + schemaName + "," + elapsedTimeMicroSeconds + "," + sqlFullText;
	}
}
