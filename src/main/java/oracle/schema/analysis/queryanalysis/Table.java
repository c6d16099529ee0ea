/*
 * Models one table of a schema as it is inferred from parsed SQL queries: its columns, join links,
 * aggregates, group-by flags, the queries that produced it and any stored hierarchies. The two
 * name-based constructors hand the table to its schema, and updateTable then folds each ParseSql
 * result in. It does so by matching every referenced field to this schema and table, then creating
 * or enriching columns; a new column is admitted only if schema.dbInfo accepts it.
 * updateTable(Table) and merge combine two descriptions of the same table. getSnowFlakeHierarchies
 * walks join columns depth-first across tables, sharing one visited list to stop cycles.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

public class Table {
    private Schema schema;
    private String name;
    /**
     * Unquoted form of the name, used for column validity checks. A quoted input has its quotes
     * stripped and keeps its case, and anything else is upper-cased, so sales gives SALES. It
     * stays null when the name is null, and validName() then falls back to name.
     */
    private String validName;
    private String viewSql;
	private ArrayList<Column> columns = new ArrayList<Column>() ;
	/**
	 * Maps a query hash to the order in which that query was first seen (0, 1, 2, ...); the keys
	 * alone answer isGeneratedByQuery.
	 */
	private HashMap<Integer, Integer> generatedByQuery =  new HashMap<Integer, Integer>();
	private boolean isFact = false;
	private ArrayList<ArrayList<Column>> hierarchies = new ArrayList<ArrayList<Column>>();
	private String constructionString;
	private boolean isTimeDim = false;

	public Table(String name,Schema schema){
		// name holds the form returned by addDoubleQuoteForOracle, while validName is derived from
		// the raw argument.
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		if(name != null) {
			this.validName = name.contains("\"") ? name.replace("\"", "") : name.toUpperCase();
		}
		this.schema = schema;
		// The table is handed to the schema before any column exists.
		schema.addTableIfNeeded(this);
	}
	
	public Table(String name,Schema schema,ParseSql query){
		this(name, schema);
		updateTable(name, schema, query);
	}
	
	/**
	 * This constructor neither registers with the schema nor sets validName, and it adopts the
	 * other table's Column objects rather than building new ones.
	 */
	public Table(Table newTable) {
		this.name = newTable.getName();
		this.schema = newTable.getSchema();
		updateTable(newTable);
	}

	/**
	 * Steps run in this order: selected columns, group-by columns, joins, output columns,
	 * aggregates, then the query is recorded. The output-column step only looks columns up and
	 * never creates them, so it must follow the creating steps. Its notJoinOnly calls also come
	 * after the setJoinOnly calls made for join columns.
	 */
	public void updateTable(String name,Schema schema,ParseSql query){
		if(query == null)return;

		String fc = null;
		for(String field : query.getColumn()){

			// A null or blank result means the field belongs to another table or schema and is
			// skipped.
			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if (fc != null && !fc.trim().isEmpty()) {
				addColumnIfNeeded(fc, query);
			}
		}
		
		for(String field : query.getGroupBy()){

			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if (fc != null && !fc.trim().isEmpty()) {
				Column c = addColumnIfNeeded(fc, query);
				if (c != null) {
					c.setGroupBy(true);
					c.notJoinOnly();
				}
			}
		}
		
		addJoinIfNeededs(name,schema.getName(),query);
		
		for(String field : query.getOutCols()){

			Column column = getColumn(field);
			if(column != null){
				column.notJoinOnly();
			}
		}
		
		addAggregateIfNeededs(query.getSum(),"sum",query);
		addAggregateIfNeededs(query.getCount(),"cnt",query);
		addAggregateIfNeededs(query.getAverage(),"avg",query);
		addAggregateIfNeededs(query.getMin(),"min", query);
		addAggregateIfNeededs(query.getMax(),"max", query);

		addGeneratedByQuery(query);
	}

	/**
	 * Columns missing here are adopted as the same objects, and existing ones are updated from the
	 * incoming column. viewSql is taken from the incoming table when it is non-empty, but an
	 * existing non-empty constructionString is kept. Unlike merge, generatedByQuery is not
	 * combined here.
	 */
	public void updateTable(Table newTable){
		for(Column newCol:newTable.getColumns()){
			addColumnIfNeeded(newCol);
			Column existingCol = getColumn(newCol.getName());
			// After adoption getColumn returns newCol itself, and this check stops a column from
			// being updated from itself.
			if (existingCol != null && existingCol != newCol) {
				existingCol.updateColumnIfNeeded(newCol);
			}
		}
		this.isFact = newTable.isFact || this.isFact;
		this.viewSql = (newTable.viewSql != null && !newTable.viewSql.isEmpty()) ? newTable.viewSql : this.viewSql;

		this.constructionString = (this.constructionString != null && !this.constructionString.isEmpty()) ?
				this.constructionString : newTable.getConstructionString();
		
		// Removing then re-adding lets incoming hierarchies replace equal ones without duplicates;
		// they end up at the end of the list.
		hierarchies.removeAll(newTable.hierarchies);
		hierarchies.addAll(newTable.hierarchies);
	}

	private void addAggregateIfNeededs(ArrayList<String> list, String agg, ParseSql query) {
		for(String column:list){
			String fc = MiscUtil.getColumnIfMatchedSchemaAndTable(column, schema.getName(), name);
			if (fc != null && !fc.isEmpty()) {
				Column cl = addColumnIfNeeded(fc, query);
				if(cl != null)
					cl.addAggregateIfNeeded(agg);
				else
					AnalysisLogger.logDebug("DBG:addAggregateIfNeededs - Skipped "+fc+" with " +agg);
			}
		}
	}

	/**
	 * Each join string is split around the "=" found by MiscUtil.indexOf, and both sides are
	 * tested against this table. For "x=y", a column x of this table gets y as its partner, and a
	 * column y gets x, so a self-join records the link on both columns.
	 */
	public void addJoinIfNeededs(String table,String schema,ParseSql query){
		for(String join : query.getJoin()){
			int eq = MiscUtil.indexOf(0, join, "=");
			final String field1 = join.substring(0, eq);
			final String field2 = join.substring(eq + 1);

			String fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field1, schema, table);
			if(fc != null && !fc.isEmpty()){
				addJoinIfNeeded(fc, field2, query);
			}
			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field2, schema, table);
			if(fc != null && !fc.isEmpty()){
				addJoinIfNeeded(fc, field1, query);
			}
		}
	}

	/**
	 * An existing column only records the query. A new name is first normalised by validName, and
	 * null is returned when the schema rejects it. The lookup uses the name as given, relying on
	 * oracleEqual for matching.
	 */
	public Column addColumnIfNeeded(String name, ParseSql query){
		Column column = getColumn(name);
		if (column == null) {
			name = validName(name);
			if (name == null) return null;
			column = new Column(name, this, query);
			columns.add(column);
		} else if (column != null) {
			column.addGeneratedByQuery(query);
		}
		return column;
	}
	
	public Column addColumnIfNeeded(Column newCol){
		if (newCol == null) return null;

		Column column = getColumn(newCol.getName());
		if(column == null){
			column = newCol;
			columns.add(column);
		}
		return column;
	}

	/**
	 * The check uses the schema's valid name, this table's valid name (or name when that is null)
	 * and the column upper-cased without quotes. An accepted unquoted name is upper-cased, so
	 * emp_id becomes EMP_ID, while an accepted quoted name keeps its quotes and case. A rejected
	 * name yields null.
	 */
	public String validName(String name) {
		String tableName = validName != null ? validName : this.name;
		if (schema.dbInfo.isValid(schema.getValidName(), tableName, name.toUpperCase().replace("\"", ""))) {
			if (name.startsWith("\"") && name.endsWith("\"")) {
				// quoted names keep their case
			} else name = name.toUpperCase();
		} else {
			name = null;
		}
		return name;
	}

	/**
	 * Skips the dbInfo check and case normalisation and builds the column through the boolean
	 * Column constructor.
	 */
	public void addColumnIfNeededWithoutCheckingSchema(String colName){
		
		Column column = getColumn(colName);
		if (column == null) {
			Column col = new Column(colName, this, true);
			columns.add(col);
		}
	}
	
	/**
	 * Linear scan that returns the first match under oracleEqual, skipping null entries; it
	 * returns null when nothing matches.
	 */
	public Column getColumn(String name){
		for(Column column : columns) {
			if (column != null && MiscUtil.oracleEqual(column.getName(), name)) return column;
		}
		return null;
	}
	
	public boolean isAggregate(){
		for(Column column : columns){
			if(column != null && column.isAggregate())
				return true;
		}
		return false;
	}
	
	/**
	 * Creates or finds the column under the same validation as addColumnIfNeeded, then records the
	 * partner field and marks the column join-only. It returns null when the name is rejected.
	 */
	public Column addJoinIfNeeded(String name, String field, ParseSql query){
		Column column = addColumnIfNeeded(name, query);
		if (column != null) {
			column.addJoinIfNeeded(field);
			column.setJoinOnly();
		} else {
			AnalysisLogger.logDebug("null colum " + name);
		}
		return column;
	}

	public String getName() {
		return this.name;
	}

	public String getValidName() {
		return validName;
	}

	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(this.name);
	}
	
	public ArrayList<Column> getColumns() {
		return columns;
	}

	public Schema getSchema() {
		return schema;
	}
	
	public ArrayList<ArrayList<Column>> getSnowFlakeHierarchies(){
		// A fresh visited list for each top-level walk.
		ArrayList<Table> tables = new ArrayList<Table>(); // visited tables, avoids cyclic references
		return getSnowFlakeHierarchies(tables);
	}
	
	/*
	 * snow flake means multi level hierarchy. where each level may contain one
	 * column to N columns. Each level aka table linked by previous level with a
	 * join. Here last column of join should not be included in the hierarchy. 
	 */
	public ArrayList<ArrayList<Column>> getSnowFlakeHierarchies(ArrayList<Table> tables) {
		// Results come from two sources. In each stored hierarchy, a join column is replaced by
		// the chain reached through it. Then each join column whose first partner's table is
		// unvisited and not a fact table yields a hierarchy of its own. The visited list is shared
		// by all recursion and never trimmed, so a table reached by one branch is skipped by later
		// ones; a table already visited gets an empty list.
		ArrayList<ArrayList<Column>> newHierarchies = new ArrayList<ArrayList<Column>>();
		if (!tables.contains(this) ) {  // prevents cyclic access to an already visited table;
			// if a cyclic reference is found an empty list is returned
			tables.add(this);
			for (ArrayList<Column> hier : hierarchies) {
				ArrayList<Column> newHierarchy = new ArrayList<Column>();
				
				for(Column col : hier){  // iterate on each column of the normal aka 2D hierarchies
					if (col.isJoin()) {
						getSnowFlakeHierarchiesFromColumn(tables, newHierarchy, col); // using DFS approach build snowflake aka multi-level hierarchies if needed
					} else newHierarchy.add(col);
				}
				
				newHierarchies.add(newHierarchy);
			}
			
			for (Column col : getJoinColumnList()) { // iterate through each join column
				if (col != null) {
					// Only the first join partner is considered.
					if (!tables.contains(col.getJoinColumn().get(0).getTable()) 
							&& !col.getJoinColumn().get(0).getTable().isFact()) {
						
						ArrayList<Column> newHierarchy = new ArrayList<Column>();
						getSnowFlakeHierarchiesFromColumn(tables, newHierarchy, col); // using DFS approach build snowflake aka multi-level hierarchies
						newHierarchies.add(newHierarchy);
					}
				}
			}
			
			return newHierarchies;
		}
		return newHierarchies;
	}

	/**
	 * If getNextDimColumnIfJoin returns the column itself, that column ends the chain. Otherwise
	 * only the first hierarchy of the next table is appended, preceded by nextCol unless nextCol
	 * is that hierarchy's first column or one of its aliases. Example: A in T joins B in U, and
	 * U's first hierarchy is [C, D]; the result is B, C, D. If the next table yields nothing,
	 * nextCol alone is added.
	 */
	private void getSnowFlakeHierarchiesFromColumn(ArrayList<Table> tables, ArrayList<Column> newHierarchy, Column col) {
		Column nextCol = col.getNextDimColumnIfJoin();
		
		if (nextCol == col) newHierarchy.add(col);
		else {
			ArrayList<ArrayList<Column>> midHierarchy = nextCol.getTable().getSnowFlakeHierarchies(tables);
			if (midHierarchy.size() > 0) {
				Column firstColInNewHier = midHierarchy.get(0).get(0);
				if(firstColInNewHier != nextCol 
						&& nextCol.getAliasColumns() != null && !nextCol.getAliasColumns().contains(firstColInNewHier)) {
					newHierarchy.add(nextCol);
				}
				
				newHierarchy.addAll(midHierarchy.get(0));
			} else newHierarchy.add(nextCol);
		}
	}

	/**
	 * Printing runs a full snowflake walk over joined tables.
	 */
	@Override
	public String toString() {
		return "\n  Table [name=" + name + ", schema=" + schema.getName() 
			+", columns="+ columns 
			+",\n    SnowFlakehierarchies()=" + getSnowFlakeHierarchies() 
			+(isView() ? ",\n    isView=true":"")
			+ (isFact()? ",\n    isFact=true" : "") + (isTimeDim() ? ", isTimeDim" : "")
			+ ", generatedByQuery:" + generatedByQuery.keySet().toString()
			+"]";
	}
	
	public String getViewSql() {
		return viewSql;
	}
	
	public void setViewSql(String viewSql) {
		this.viewSql = viewSql;
	}

	/**
	 * Any non-null viewSql counts, even an empty one.
	 */
	public boolean isView(){
		if(viewSql==null)	return false;
		return true;
	}

	public HashMap<Integer, Integer> getGeneratedByQuery() {
		return generatedByQuery;
	}

	public boolean isGeneratedByQuery(int queryHash) {
		if (generatedByQuery.get(queryHash) != null) return true;

		return false;
	}

	public void addGeneratedByQuery(ParseSql query) {
		int lastQueryStartId = query.getQueryHash();
		if (this.generatedByQuery.get(lastQueryStartId) == null) {
			// The value is the map size at first insertion, so the first query gets 0 and the
			// second 1. A repeated hash keeps its original value.
			this.generatedByQuery.put(lastQueryStartId, this.generatedByQuery.size());
		}
	}
	
	/**
	 * returns the columnList of this table which are used to join with another table
	 * @return
	 */
	public ArrayList<Column> getJoinColumnList() {
		ArrayList<Column> joinColumnList = new ArrayList<Column>();
		
		// Columns are kept in insertion order.
		for (Column column : columns) {
			if (column.isJoin()) joinColumnList.add(column);
		}
		
		return joinColumnList;
	}
	
	public boolean isFact() {
		return isFact;
	}
	
	public void setFact(boolean isFact) {
		this.isFact = isFact;
	}
	
	public String toDot() {
		return SchemaToDot.toDot(this);
	}
	
	/**
	 * this table is the origin, the given table is compared against it
	 * @param table
	 * @return
	 */
	public Table diff(Table table) {
		// For the same name, builds a new table in this schema (the constructor registers it)
		// holding each column of the given table diffed against this table's same-named column.
		// That column may be null, and a null diff is dropped by addColumnIfNeeded. A different
		// name returns the given table unchanged, and a null argument returns null.
		Table tDiff = null;
		
		if (table != null) {
			if (table.name.equals(this.name)) {
				tDiff = new Table(this .name, this.schema);
				
				for (Column column : table.getColumns()) {
					Column origin = this.getColumn(column.getName());
					Column cDiff = column.diff(origin);
					tDiff.addColumnIfNeeded(cDiff);
				}
			} else {
				return table;
			}
		}
		
		return tDiff;
	}
	
	public void convertJoinStringToJoinColumn() {
		for (Column column : this.columns) column.convertJoinStringToJoinColumn();
	}

	public String[] getJoinStrings() {
		ArrayList<String> res = new ArrayList<String>();
		
		for (Column column : this.columns) {
			res.addAll(Arrays.asList(column.getJoinStrings()));
		}
		return res.toArray(String[]::new);
	}

	public void addHier(ArrayList<Column> hier) {
		hierarchies.add(hier);
	}

	public boolean isInHierarchies(Column column) {
		if (hierarchies != null) {
			for (ArrayList<Column> hierarchy : hierarchies) {
				if (hierarchy != null && hierarchy.contains(column)) {
					return true;
				}
			}
		}
		
		return false;
	}

	public String getColumnNameCSV() {
		// Names are joined with commas and no spaces, for example A,B; an empty table gives an
		// empty string.
		String csv = "", comma = "";
		
		for (Column column : columns) {
			csv += comma + column.getName();
			comma = ",";
		}
		
		return csv;
	}
	
	/**
	 * merges the new table with the present one.
	 * @param newTable
	 */
	public void merge(Table newTable) {
		// Unlike updateTable(Table), adopted columns are re-pointed to this table and matching
		// columns are combined with Column.merge. An existing non-empty viewSql is kept here, and
		// constructionString is left unchanged.
		for (Column newCol : newTable.getColumns()) {
			if (newCol == null) continue;
			Column column = this.getColumn(newCol.getName());
			
			if (column == null) {
				newCol.setTable(this);
				this.columns.add(newCol);
			} else {
				column.merge(newCol);
			}
		}
		
		this.isFact = this.isFact || newTable.isFact();
		if(this.viewSql==null || this.viewSql.isEmpty()){
			this.viewSql=newTable.getViewSql();
		}
		
		// For a hash known to both tables, the incoming order value overwrites this one.
		this.generatedByQuery.putAll(newTable.getGeneratedByQuery());

		this.hierarchies.removeAll(newTable.getHierarchies());
		this.hierarchies.addAll(newTable.getHierarchies());
	}

	/**
	 * for all columns of this table sets type
	 */
	public void setAllColumnsType() {
		for (Column column : this.columns) {
			column.setType();
		}
	}

	public void setSchema(Schema newSchema) {
		this.schema = newSchema;
	}
	
	public ArrayList<ArrayList<Column>> getHierarchies() {
		return hierarchies;
	}

	public String getConstructionString() {
		return constructionString;
	}

	public void setConstructionString(String constructionString) {
		this.constructionString = constructionString;
	}

	public boolean isTimeDim() {
		return isTimeDim;
	}

	public void setIsTimeDim(boolean isTimeDim) {
		this.isTimeDim = isTimeDim;
	}
}
