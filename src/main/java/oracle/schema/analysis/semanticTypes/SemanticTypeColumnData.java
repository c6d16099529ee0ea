/*
 * Ties a semantic type name to a profiled column. The connection-based constructors read the
 * column's values through SQLColumnCharDistribution and build a ColumnDataAttribute from them.
 * They then run the date/time analyzer over that attribute and store its format back with setCDDF.
 * The analyzer is handed the attribute only after the values have been counted, so this order
 * matters. The map-only constructor skips the database and the date/time step, leaving names, type
 * and format unset.
 */
package oracle.schema.analysis.semanticTypes;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;
import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistributionDateTime;
import oracle.schema.analysis.charDistribution.SQLColumnCharDistribution;
import oracle.schema.analysis.util.SQLOperations;

public class SemanticTypeColumnData implements Serializable
{


	private  String semanticTypeName; 
	private ColumnDataAttribute cda;
	private  String columnName;
	private  String columnType;
	private  String tableName;
	private  String connString;
	/**
	 * Set from the clock in init; the constructor that looks up the column type leaves it at 0.
	 */
	private  long createTimeMS = 0;

	@Override
	public String toString()
	{
		return "{ semanticTypeName="+semanticTypeName+", columnName="+columnName+", tableName="+tableName+", connString="+connString+
		", cda="+cda+
		", createTimeMS="+createTimeMS+"}";
	}

	public String getSemanticTypeName() {
		return semanticTypeName;
	}

	public void setSemanticTypeName(String semanticTypeName) {
		this.semanticTypeName = semanticTypeName;
	}

	public ColumnDataAttribute getCda() {
		return cda;
	}

	public void setCda(ColumnDataAttribute cda) {
		this.cda = cda;
	}
	
	public AnalyzeColumnCharDistribution getAcd() {
		return cda.getCharDistr();
	}
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getConnString() {
		return connString;
	}
	public void setConnString(String connString) {
		this.connString = connString;
	}

	public SemanticTypeColumnData(Connection conn, String columnName, String columnType, String tableName, String semanticTypeName,int cId) {
		init(conn,columnName,columnType,tableName,semanticTypeName,cId);
	}
	private void init(Connection conn, String columnName, String columnType, String tableName, String semanticTypeName,int cId) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.columnType = columnType;
		this.semanticTypeName = semanticTypeName;
		createTimeMS = System.currentTimeMillis();
		HashMap<String, Integer> columnValues = SQLColumnCharDistribution.getColumnValues(conn,tableName,columnName);
		cda = new ColumnDataAttribute(tableName, columnName,columnType, columnValues,cId);
		AnalyzeColumnCharDistributionDateTime cdtd = new AnalyzeColumnCharDistributionDateTime(cda);
		StringBuilder  tdf = cdtd.getTimeDateFormat();
		cda.setCDDF( tdf );
	}
	/**
	 * Reads the column type from the database instead of taking it as a parameter; otherwise
	 * repeats init's steps except the timestamp.
	 */
	public SemanticTypeColumnData(Connection conn, String columnName, String tableName, String semanticTypeName,int cId) {
		this.tableName = tableName;
		this.columnName = columnName;
		columnType = SQLOperations.getTableColumnType(conn,tableName,columnName);
		this.semanticTypeName = semanticTypeName;
		HashMap<String, Integer> columnValues = SQLColumnCharDistribution.getColumnValues(conn,tableName,columnName);
		cda = new ColumnDataAttribute(tableName, columnName,columnType, columnValues,cId);
		AnalyzeColumnCharDistributionDateTime cdtd = new AnalyzeColumnCharDistributionDateTime(cda);
		StringBuilder  tdf = cdtd.getTimeDateFormat();
		cda.setCDDF( tdf );
	}
	/**
	 * Opens its own connection and closes it in finally even if init throws, ignoring close
	 * errors; connString is not stored in the field.
	 */
	public SemanticTypeColumnData(String connString,String columnName, String columnType,String tableName,String semanticTypeName,int cId) {
		Connection conn = AnalyzeColumnCharDistribution.generateConnection(connString);
		try {
			init(conn,columnName,columnType,tableName,semanticTypeName,cId);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					// ignore close failure
				}
			}
		}
	}
	/**
	 * The resulting cda has no character distribution, so getAcd returns null.
	 */
	public SemanticTypeColumnData(HashMap<String, Integer> columnValues) {
		cda = new ColumnDataAttribute(columnValues );
	}
	public String getColumnType() {
		return columnType;
	}
}
