package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * A candidate primary key column of a dimension table: a column whose distinct values are (nearly) as many as the
 * table's rows.
 */
public class PK {
	public String PKTableName;
	public String PKColumnName;
	public String PKColumnType;
	public boolean PKColumnNullAble;
	/** for a table exported from Essbase (AV_ESSBASE_ prefix, MBR ... TOP columns): the dimension's top member */
	public String PKessbaseTopDimensionMemberName;
	public boolean idByPLSQL;
	public boolean idByBloom;
	public boolean idByConstraint;

	public PK(String tableName, String columnName, String essbaseTopDimensionMemberName, SchemaBrowseData data) {
		PKTableName = tableName;
		PKColumnName = columnName;
		PKessbaseTopDimensionMemberName = essbaseTopDimensionMemberName;
		String[] names = data.getTableColumnNames(tableName);
		String[] types = data.getTableColumnTypes(tableName);
		boolean[] nullAbles = data.getTableColumnNullAbles(tableName);
		// Index 0 is not a column, so only ids above 0 are used. A column that is not found, or
		// arrays that are too short, leave the type null and nullability false.
		int columnId = names == null ? -1 : Arrays.asList(names).indexOf(columnName);
		if (columnId > 0 && types != null && columnId < types.length)
			PKColumnType = types[columnId];
		if (columnId > 0 && nullAbles != null && columnId < nullAbles.length)
			PKColumnNullAble = nullAbles[columnId];
		data.getCD(columnName, tableName); // counts the table's columns once, for the grading that follows
		// The top member is looked up only when it was not given and the table is an Essbase
		// export.
		if (PKessbaseTopDimensionMemberName == null && data.isEssbaseToAVExportTable(tableName))
			PKessbaseTopDimensionMemberName = topMember(data);
	}

	private String topMember(SchemaBrowseData data) {
		// This uses a connection of its own, which goes back in finally. An error is logged and
		// gives null.
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		// The table name is quoted, while schemaStringName is inserted as it stands.
		try (ResultSet rs = p.getValue().executeQuery("select max(\"TOP\") from "
				+ data.schemaStringName + "." + SQLOperations.addDoubleQuoteForOracle(PKTableName))) {
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
			return null;
		} finally {
			data.returnExclusiveConnection(p);
		}
	}
}
