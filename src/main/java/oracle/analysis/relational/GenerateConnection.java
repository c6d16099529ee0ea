/*
 * Adds one connection to the shared pool on its own thread through generateAndAddConnectionToPool,
 * logging any failure instead of propagating it.
 */
package oracle.analysis.relational;

import java.sql.SQLException;

import oracle.schema.analysis.log.AnalysisLogger;

public class GenerateConnection extends Thread {
	SchemaBrowseData data;

	public GenerateConnection(SchemaBrowseData schemaBrowseData) 
	{
		data = schemaBrowseData;
	}
	
	@Override
	public void run() 
	{
		try {
			data.generateAndAddConnectionToPool();
		} catch (SQLException e) {
			AnalysisLogger.logError(e.getMessage());
		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
		}
	}
}
