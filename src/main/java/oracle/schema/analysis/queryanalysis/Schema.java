/*
 * Keeps the in-memory model of one database schema: its tables, the parsed queries that reference
 * it, and which tables are facts. Queries are fed through addQueryIfNeeded, which creates or
 * updates a Table for each referenced name that resolves to this schema. Join strings stored on
 * those tables then drive the join listings and the star and snowflake table walks. An optional
 * DBInfo, set through setdbInfo, normalises names; addTableIfNeeded works without it, but
 * validTableName, validName and addJoinIfNeededs call it directly. Fact tables can be picked by
 * size over a live connection, and whole schemas can be diffed or merged.
 */
package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

public class Schema {
	/**
	 * Both flags are read once, when the class loads, and default to false.
	 */
	private static final boolean generateDebugData = GlobalEnv.getBoolean("generateDebugData", false);
	private static final boolean generateDotData = GlobalEnv.getBoolean("generateDotData", false);
	/* The name of the schema. */
	private String name;
	/**
	 * Quoted names lose their quotes and keep their case; unquoted names are upper-cased. For
	 * example, "MySchema" in quotes gives MySchema, and sales gives SALES.
	 */
	private String validName;
	
	/** The fact tables and all tables under this schema. */
    ArrayList<Table> factTables = new ArrayList<Table>();
	ArrayList<Table> tables = new ArrayList<Table>();
	
	/** The list of queries associated with this schema. */
	ArrayList<ParseSql> query = new ArrayList<ParseSql>();
	
	/* The index of the start of last query. */
	int lastQueryStartId = 0;
	
	public DBInfo dbInfo;
	
	private String constructionString;
	
	public Schema(String name){
		if (dbInfo == null || dbInfo.isValid(name)) {
			this.name = name;
			if (name != null) {
				this.validName = name.contains("\"") ? name.replace("\"", "") : name.toUpperCase();
			}
		}
	}
	
	public Schema(String name, ParseSql sql){
		this(name);
		if (dbInfo == null || dbInfo.isValid(name)) {
			addQueryIfNeeded(sql, false, null);
		}
	}
	public Schema(String name, String sql){
		this(name, new ParseSql(sql, name));
	}
	/**
	 * Returns true only when startQuery was passed in as true and none of the query's tables
	 * belonged to this schema. A caller can therefore keep the start flag open until some schema
	 * claims the query.
	 */
	public boolean addQueryIfNeeded(ParseSql sql, boolean startQuery, HashMap<String, ParseSql> ql){
		boolean match = false;
		if(startQuery){
			this.lastQueryStartId = query.size();
		}
		ParseSql virtualTable = null;
		for(Iterator iterator = sql.getTable().iterator(); iterator.hasNext();) {
			String field = (String)iterator.next();
			// A table field without a dot is credited to the query's default schema.
			if(field == null || !MiscUtil.oracleEqual(getSchemaName(field, sql.getDefaultSchema()),name)){
				continue;
			}
			match = true;
			// The default is null, so the part after the dot is always used here.
			String tableName = getTableName(field, null);
			Table t = addTableIfNeeded(tableName, sql);
			if(t == null){  //virtual table in qry
				virtualTable = oracleEquelVirtualTable(getSchemaName(field, sql.getDefaultSchema()), tableName, ql);
			}
		}
		if(match){
			// The query is stored once, however many of its tables matched.
			query.add(sql);
			startQuery = false;
		}
		return startQuery;
	}
	
	private ParseSql oracleEquelVirtualTable(String schemaName, String tableName, HashMap<String, ParseSql> ql) {
		return ql.get(tableName);
	}
	
	public String validTableName(String tableName){
		return dbInfo.getValidTableName(name, tableName);
	}

	public Table addTableIfNeeded(String name, ParseSql sql) {
		// Where DBInfo knows the stored spelling of the name, that spelling replaces the given
		// one.
		String validName = dbInfo == null ? null : dbInfo.getValidTableName(this.name, name);
		if (validName != null && !validName.isEmpty()) {
			name = validName;
		}
		Table table = getTable(name);
		Table interTable = null;
	    if(table == null && (dbInfo == null || dbInfo.isValid(this.name.replace("\"", ""), name.replace("\"", "")))) {
	        table = new Table(name, this, sql);
	        
	        // A second lookup follows construction. If a table with this name is now listed, the
	        // new object is folded into it and the listed one is returned, so the list never gains
	        // a duplicate.
	        if ((interTable = getTable(name)) == null) {
	        	tables.add(table);
	        }else {
	        	interTable.updateTable(table);
	        	table = interTable;
	        }
        } else {
            if(table == null) {
            	AnalysisLogger.logDebug("Skipped " + name);
            }else {
            	table.updateTable(name, this, sql);
            }
        }
        
        // Returns null when the name was skipped.
        return table;
	}
	
	/**
	 * A new Table is built from the given one rather than listing it directly. An existing table
	 * absorbs it through updateTable.
	 */
	public Table addTableIfNeeded(Table newTable) {
		if (newTable == null) {
			return null;
		}
		Table table = getTable(newTable.getName());
		if (table == null) {
			table = new Table(newTable);
        	tables.add(table);
        } else {
        	table.updateTable(newTable);
        }
		return table;
	}
	
	/**
	 * The first table whose name is oracleEqual to the given name wins.
	 */
	public Table getTable(String name) {
		for(Table table : tables) {
			if(table != null && MiscUtil.oracleEqual(table.getName(), name)) {
				return table;
			}
		}
		return null;
	}
	
	public String[] getJoins() {
		return getJoins(this.tables);
	}
	
	/**
	 * Flattens the join strings of every table into one array. Tables with null or empty join
	 * lists add nothing.
	 */
	public String[] getJoins(ArrayList<Table> tables) {
		ArrayList<String> joins = new ArrayList<String>();
		for (Table table : tables) {
			if (table != null && table.getJoinStrings() != null && table.getJoinStrings().length > 0) {
				joins.addAll(Arrays.asList(table.getJoinStrings()));
			}
		}
		String[] res = new String[joins.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = joins.get(i);
		}
		return res;
	}
	public String[] getStarJoins(String tableName) {
		ArrayList<String> joins = new ArrayList<String>();
		Table table = getTable(tableName);
		if (table != null && table.getJoinStrings() != null && table.getJoinStrings().length > 0) {
			joins.addAll(Arrays.asList(table.getJoinStrings()));
		}
		String[] res = new String[joins.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = joins.get(i);
		}
		return res;
	}
	public String[] getSnowJoins(String tableName) {
		ArrayList<String> joins = new ArrayList<String>();
		ArrayList<Table> tables = getSnowTables(tableName);
		for (Table table : tables) {
			if (table != null && table.getJoinStrings() != null && table.getJoinStrings().length > 0) {
				joins.addAll(Arrays.asList(table.getJoinStrings()));
			}
		}
		String[] res = new String[joins.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = joins.get(i);
		}
		return res;
	}
	public String[] getJoins(String tableName) {
		ArrayList<String> joins = new ArrayList<String>();
		Table table = getTable(tableName);
		if (table != null && table.getJoinStrings() != null && table.getJoinStrings().length > 0) {
			joins.addAll(Arrays.asList(table.getJoinStrings()));
		}
		String[] res = new String[joins.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = joins.get(i);
		}
		return res;
	}
	/**
	 * Collects, without repeats, the owner table of each column that the base table's join columns
	 * point to.
	 */
	public ArrayList<Table> getStarTables(String baseTable) {
		ArrayList<Table> starTables = new ArrayList<>();
		Table base = getTable(baseTable);
		for (Column column : base.getJoinColumnList()) {
			for (Column jc : column.getJoinColumn()) {
				Table table = jc.getTable();
				if (!starTables.contains(table)) {
					starTables.add(table);
				}
			}
		}
		
		return starTables;
	}
	
	public ArrayList<Table> getSnowTables(String baseTable) {
		ArrayList<Table> snowTables = new ArrayList<>();
		return getSnowTables(baseTable, snowTables);
	}
	
	/**
	 * Depth-first walk along the second table named in each join string. The visited list stops
	 * cycles: with joins A to B, B to C and C to A, starting at A gives [A, B, C]. The base table
	 * is always first, and a base name that is unknown returns the list as it stands.
	 */
	public ArrayList<Table> getSnowTables(String baseTable, ArrayList<Table> snowTables) {
		Table base = getTable(baseTable);
		if (base == null || snowTables.contains(base)) {
			return snowTables;
		}
		snowTables.add(base);
		for (String join : base.getJoinStrings()) {
			String tableName = JoinString.getTable2(join);
			Table table = getTable(tableName);
			if (table != null && !snowTables.contains(table)) {
				getSnowTables(tableName, snowTables);
			}
		}
		return snowTables;
	}
	
	/**
	 * A field with no dot falls back to defaultName; otherwise the text before the first dot is
	 * returned.
	 */
	private String getSchemaName(String field, String defaultName){
		StringBuilder f = new StringBuilder(field);
		if(MiscUtil.indexOf(0, f, ".") <0){
			return defaultName;
		}
		return MiscUtil.getFirstNameFromField(field);
	}
	
	/**
	 * The default is used only when the field has no dot and a default was given.
	 */
	private String getTableName(String field, String defaultName){
		StringBuilder f = new StringBuilder(field);
		if(MiscUtil.indexOf(0, f, ".") <0 && defaultName != null){
			return defaultName;
		}
		return MiscUtil.getSecondNameFromField(field);
	}
	public String getName() {
		return name;
	}
	public String getValidName(){
		return validName;
	}
	
	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(this.name);
	}
	
	public ArrayList<Table> getTables() {
		return tables;
	}
	
	public ArrayList<ParseSql> getQuery() {
		return query;
	}
	public void setdbInfo(DBInfo dbInfo){
		this.dbInfo = dbInfo;
	}
	
	public void addViews(Connection conn) {
		ArrayList<String[]> viewAndSqls;
		try {
			// Quotes are removed from the schema name before it is handed to the view lookup. If
			// the lookup fails, the error is logged and no views are added.
			viewAndSqls = SQLOperations.getViewsOfSchema(conn, SQLOperations.removeDoubleQuoteForPrepareStatement(name));
		} catch (Exception e) {
			AnalysisLogger.logError("ERROR while fetching views: " + e.getMessage());
			return;
		}
		
		for (String[] viewAndSql : viewAndSqls) {
			// Each row holds the view name at index 0 and its SQL at index 1. Views are appended
			// without a duplicate check.
			Table view = new Table(viewAndSql[0], this); 
			view.setViewSql(viewAndSql[1]);
			this.tables.add(view);
		}
	}
	
	public void setTables(ArrayList<Table> tables) {
		this.tables = tables;
	}
	
	/**
	 * Candidates are tables flagged as fact or aggregate, minus QRY_ANALYSIS. With more than one
	 * candidate, the one with the largest row count times column count moves to the front. For
	 * example, 1000 rows times 10 columns (10000) beats 5000 rows times 1 column (5000). A table
	 * whose counts fail is skipped. If no product exceeds zero, the first candidate stays in
	 * front.
	 */
	public ArrayList<Table> getSuggestedFact(Connection conn){
		ArrayList<Table> facts = new ArrayList<Table>();
		for(Table t : tables) {
			if(t.isFact() || t.isAggregate()) {
				if (t.getName().equals("QRY_ANALYSIS")) {
					//exclude QRY_ANALYSIS table
					continue;
				}
				facts.add(t);
			}
		}
		
		if (facts.size() > 1) {
			//get the biggest one
			long top = 0;
			Table best = facts.get(0);
			for(Table t : facts) {
				try {
					String tableName = t.getSchema().getName() + "." + t.getName();
					long rc = SQLOperations.getRowCount(conn, tableName);
					int cc = SQLOperations.getTableColumnsCount(conn, tableName); 
					if (top < rc * cc) {
						top = rc * cc;
						best = t;
					}
				}catch(Exception e) {
					continue;
				}
			}
			facts.remove(best);
			facts.add(0, best);
		}
		
		return facts;
	}
	
	public void fillSuggestedFact(Connection conn) {
		// The suggestion replaces the whole fact list, and each entry is marked as a fact.
		factTables = getSuggestedFact(conn);
		if(factTables != null) {
			for(Table fact : factTables) {
				if(fact != null) {
					fact.setFact(true);
				}
			}	
		}
		
	}
	
	public ArrayList<Table> getDimTables(){
		ArrayList<Table> dimList = new ArrayList<Table>();
		dimList.addAll(this.tables);
		// Dimensions are all tables minus the current fact list.
		dimList.removeAll(factTables);
		return dimList;
	}
	public ArrayList<Table> getFactTables(){
		return this.factTables;
	}
	public void setFactTables(ArrayList<Table> factTables) {
		this.factTables = factTables;
	}
	
	/**
	 * Copies or merges the given table into this schema, then lists it as a fact once.
	 */
	public Table addFactTable(Table factTable) {
		Table table = null;
		if (factTable != null) {
			table = getTable(factTable.getName());
			if (table == null) {
				table = new Table(factTable);
				this.tables.add(table);
			} else {
				table.updateTable(factTable);
			}

			if (table != null && !this.factTables.contains(table)) {
				table.setFact(true);
				this.factTables.add(table);
			}
		}
		return table;
	}
	
	public String getColumnNameCSV(String tableName) {
		Table table = getTable(tableName);
		if(table != null) {
			return table.getColumnNameCSV();
		}
		return null;
	}
	public void removeTable(String tableNameToBeRemoved) {
		for(Iterator iterator = tables.iterator(); iterator.hasNext();)
        {
            Table table = (Table)iterator.next();
            // Names are compared case-insensitively. The loop stops at the first match, because a
            // further iterator step after removing from the list would throw
            // ConcurrentModificationException.
            if(table.getName().toLowerCase().equals(tableNameToBeRemoved.toLowerCase())){
            	tables.remove(table);
            	break;
            }
        }
	}

	public String validName(String name) {
		// The name is upper-cased when DBInfo accepts its unquoted upper-case form and the name is
		// not wrapped in quotes. Otherwise it is returned as given.
		if(dbInfo.isValid(getValidName(), this.validName, name.toUpperCase().replace("\"", "")) && !(name.startsWith("\"") && name.endsWith("\""))) {
			name = name.toUpperCase();
		}
		return name;
	}
	/**
	 * Column lists at the same index form pairs. For a join A.X = B.Y, table A records X pointing
	 * to SCHEMA.B.Y and table B records Y pointing to SCHEMA.A.X. Both tables must already exist
	 * under their resolved names.
	 */
	public void addJoinIfNeededs(String join) {
		String[] column1 = JoinString.getColumn1s(join);
        String[] column2 = JoinString.getColumn2s(join);
        String tableName1 = dbInfo.getValidTableName(name, JoinString.getTable1(join));
        String tableName2 = dbInfo.getValidTableName(name, JoinString.getTable2(join));
        for(int i = 0; i < column1.length; i++) {
        	column1[i] = dbInfo.getValidColumnName(name, tableName1, column1[i]);
        	column2[i] = dbInfo.getValidColumnName(name, tableName2, column2[i]);
        }
        Table table1 = getTable(tableName1);
        Table table2 = getTable(tableName2);
        for(int i = 0; i < column1.length; i++) {
        	table1.addJoinIfNeeded(column1[i], name + "." + tableName2 + "." + column2[i], null);
        	table2.addJoinIfNeeded(column2[i], name + "." + tableName1 + "." + column1[i], null);
        }
	}
	/**
	 * A dotted field must name this schema exactly, with a case-sensitive match, or null is
	 * returned. The column name is what remains after the schema and table prefixes are stripped.
	 */
	public Column getColumnFromField(String columnField) {
		String schemaName = getSchemaName(columnField, this.name);
		if(!this.name.equals(schemaName)) {
			return null;
		}
		String tableName = getTableName(columnField, this.name);
		Table table = this.getTable(tableName);
		if(table == null) {
			return null;
		}
		String columnName = columnField.replace(schemaName + ".", "").replace(tableName + ".", "");
		return table.getColumn(columnName);
	}
	public void convertJoinStringToJoinColumn() {
		for(Table table : tables) {
			table.convertJoinStringToJoinColumn();
		}
	}
	@Override
	public String toString() {
		return "\nSchema [name=" + name + ", table=" + tables
				+ (generateDebugData ? (",\n query=" + query) : "") + "]\n";
	}
	
	public String toDot() {
		return SchemaToDot.toDot(this);
	}
	
	public ArrayList<String> getTableNameList(){
		ArrayList<String> res = new ArrayList<>();
		for(Table t:tables) {
			if(t!=null) {
				res.add(t.getName());
			}
		}
		return res;
	}

	/**
	 * With matching names, the result is a new schema that holds the diff of each table in the
	 * given schema against this schema's table of the same name. Null diffs are dropped by
	 * addTableIfNeeded. With different names, the given schema itself is returned, and a null
	 * argument gives null.
	 */
	public Schema diff(Schema schema) {
		Schema sDiff = null;
		if (schema != null) {
			if (schema.name.equals(this.name)) {
				sDiff = new Schema(this.name);
				
				for (Table table : schema.getTables()) {
					Table origin = this.getTable(table.getName());
					Table tDiff = table.diff(origin);
					sDiff.addTableIfNeeded(tDiff);
				}
			} else {
				// no correlative
				sDiff = schema;
			}
		}
		return sDiff;
	}
	/**
	 * Tables that are missing here are moved in as the same objects and re-pointed at this schema.
	 * Existing tables merge the incoming one. This schema adopts the other's DBInfo only if it has
	 * none of its own.
	 */
	public void merge(Schema schema) {
		for (Table newTable : schema.getTables()) {
			if (newTable == null) {
				continue;
			}
			Table table = getTable(newTable.getName());
			if (table == null) {
				// add
				newTable.setSchema(this);
				this.tables.add(newTable);
			} else {
				table.merge(newTable);
			}
		}
		if(this.dbInfo == null) {
			this.dbInfo = schema.dbInfo;
		}
	}

	public void setAllColumnsType() {
		for(Table table : getTables()) {
			table.setAllColumnsType();
		}
	}

	public String getConstructionString() {
		return this.constructionString;
	}
	public void setConstructionString(String constructionString) {
		this.constructionString = constructionString;
	}

}
