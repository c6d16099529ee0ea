/*
 * Copies the output of an automatic cube analysis into a Schema object graph of tables, columns,
 * joins, hierarchies, aliases and attributes. analyzeStructures is the entry point: it registers
 * the fact table, adds the tables and columns named by each saved join, then fills each dimension
 * and fact table from its matching analysis data through populateTableDetailes and four helpers.
 * The same table or column name can end up as several objects, so a repair pass then rebinds
 * columns to their tables and replaces stray objects in hierarchy, alias, attribute and join lists
 * with the table's own instance of that name. Every step mutates the one schema held by the
 * instance.
 */
package oracle.analysis.jdbc;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.SQLOperations;

public class JDBCCopyToSchemaObject {
	/**
	 * Target of every copy; set once by the constructor and returned, after mutation, by
	 * analyzeStructures.
	 */
	Schema schema;
	
	public JDBCCopyToSchemaObject(Schema s, String schemaName) {
		// A null schema is replaced by a new empty one named schemaName, so later steps can use
		// the field without a null check.
		schema = s==null ? new Schema(schemaName) : s;
	}
	
	
	/**
	 * add the analysis to the schema
	 * @param autoCubeBuild analysis result to copy from
	 * @param savedMatchedList join strings to add to the schema
	 * @return the schema
	 */
	public Schema analyzeStructures(AutoCubeBuild autoCubeBuild, ArrayList<String> savedMatchedList){
		
		// With no analysis data nothing is copied and the schema is returned as it is;
		// savedMatchedList is not read in that case.
		if (autoCubeBuild==null || autoCubeBuild.autoCubeData==null) return schema;
		
		AutoCubeData autoCubeData = autoCubeBuild.autoCubeData;
		
		String factTableName = autoCubeData.getTableName();
		Table factTable = null;
		// The fact table is created and flagged as fact only when the schema lacks it; the object
		// is fetched back from the schema after construction instead of keeping the new instance.
		if((factTable = schema.getTable(factTableName))==null){
					factTable = new Table(factTableName, schema);
					factTable = schema.getTable(factTableName);
					schema.addFactTable(factTable);
		}

		// savedMatchedList must be non-null. Each entry is parsed at join index 0 into two
		// table.column ends. Missing tables and columns are created, a table whose name equals the
		// fact table name is flagged as fact, and the two columns are linked to each other in both
		// directions.
		for(String join: savedMatchedList){

			String table1Name = JoinString.getTable1(join, 0);
			Table table1 = null;
			if((table1 = schema.getTable(table1Name))==null){
						new Table(table1Name, schema);
						table1 = schema.getTable(table1Name);
			}
			String column1Name = JoinString.getColumn1(join, 0);
			Column column1  = null;
			if((column1 = table1.getColumn(column1Name))==null){
				column1 = new Column(column1Name, table1, false);
			}
			
			String table2Name = JoinString.getTable2(join, 0);
			Table table2 = null;
			if((table2 = schema.getTable(table2Name))==null){
				new Table(table2Name, schema);
				table2 = schema.getTable(table2Name);
			}
			String column2Name = JoinString.getColumn2(join, 0);
			Column column2 = null;
			if((column2 = table2.getColumn(column2Name))==null){
				column2 = new Column(column2Name, table2, false);
			}
			schema.addTableIfNeeded(table1); 
			if (table1Name.equals(factTableName)) schema.addFactTable(table1);
			schema.addTableIfNeeded(table2); 
			if (table2Name.equals(factTableName)) schema.addFactTable(table2);
			table1.addColumnIfNeeded(column1); 
			table2.addColumnIfNeeded(column2);
			column1.addJoinIfNeeded(column2);
			column2.addJoinIfNeeded(column1);
		}
			
			
		// Dimension tables are filled before fact tables; populateTableDetailes itself skips a
		// table that has neither dimension data nor the fact table name.
		for(Table table: schema.getDimTables()){
			populateTableDetailes(table, autoCubeData);
		}
			
		for(Table table: schema.getFactTables()){
				populateTableDetailes(table, autoCubeData);
		}
		
		// Column types are set only after every table is populated, and the repair pass runs after
		// that, so it sees every object created above.
		schema.setAllColumnsType();
		
		// fix duplicate tableJoins, alaises and atrributes and table to column
		schema = fixSchemaDuplicateObjects(schema);
		removeNonCompositeJoinAttributes(schema);
		
		return schema;
	}

		

		
	private void removeNonCompositeJoinAttributes(Schema schema) {
		for (Table t:schema.getTables())
			removeNonCompositeJoinAttributes(t);
	}

	/**
	 * A join column whose join is not composite is taken out of every attribute list in the same
	 * table; composite join columns keep their attribute links. Removing from att does not disturb
	 * iteration because the loops run over the join list and the column list, not over att.
	 */
	private void removeNonCompositeJoinAttributes(Table table) {
		for (Column jc : table.getJoinColumnList()){
			if (!jc.isCompositJoin()){
				for (Column c : table.getColumns()){
					ArrayList<Column> att = c.getAttributeColumns();
					if (att!=null && att.contains(jc)){
						att.remove(jc);
						System.out.println("join column "+jc.getName()+" was removed from attribute list of column "+c.getName());
					}
				}
			}
		}
		
	}


	/**
	 * Table back-references are corrected first; the per-table fixes then swap list entries for
	 * the table's own columns by name, and the join fix reads each joined column's table
	 * reference.
	 */
	private Schema fixSchemaDuplicateObjects(Schema schema) {
		fixSchemaTablesColumns(schema);
		for (Table t: schema.getTables()){
			fixTableHierarchies(t);
			fixTableColumnAliases(t);
			fixTableColumnAttributes(t);
			fixTableDuplicateJoinObjects(t);
		}
		return schema;
	}

	/**
	 * An attribute entry that is not one of the table's own column objects is replaced in place by
	 * the table column with the same name; entries with no such column stay as they are.
	 * ArrayList.set is not a structural change, so replacing during the for-each loop does not
	 * break iteration.
	 */
	private void fixTableColumnAttributes(Table t) {
		for (Column c : t.getColumns()){
			ArrayList<Column> attributeColumns = c.getAttributeColumns();
			if (attributeColumns!=null)
				for (Column ac :  attributeColumns)
					if (!t.getColumns().contains(ac)){
						Column correctColumn = t.getColumn(ac.getName());
						if (correctColumn!=null)
							attributeColumns.set(attributeColumns.indexOf(ac), correctColumn);
					}
		}
		
	}

	/**
	 * Same by-name replacement as fixTableColumnAttributes, applied to each column's alias list.
	 */
	private void fixTableColumnAliases(Table t) {
		for (Column c : t.getColumns()){
			ArrayList<Column> aliasColumns = c.getAliasColumns();
			if (aliasColumns!=null)
				for (Column ac :  aliasColumns)
					if (!t.getColumns().contains(ac)){
						Column correctColumn = t.getColumn(ac.getName());
						if (correctColumn!=null)
							aliasColumns.set(aliasColumns.indexOf(ac), correctColumn);
					}
		}
	}

	/**
	 * Each joined column is resolved to the column of the same name in the schema table named by
	 * the joined column's own table reference. When that is a different object, the stray one is
	 * merged into it and the list slot is switched to it, so both sides of a join point at
	 * registered objects. The schema table and column found by those names must exist.
	 */
	private void fixTableDuplicateJoinObjects(Table table) {
		Schema schema = table.getSchema();
		for (Column c : table.getColumns()){
			if (c.isJoin()){
				ArrayList<Column> joinList = c.getJoinColumn();
				for (int ndx=0; ndx<joinList.size();ndx++){
					Column jc = joinList.get(ndx);
					String columnName = jc.getName();
					String tableName = jc.getTable().getName();
					Table tbl = schema.getTable(tableName);
					if (jc.getTable()!=tbl) System.out.println("TODO fix table objact (duplicate)");
					Column clm = tbl.getColumn(columnName);
					if (clm!=jc) {
						System.out.println("TODO fix column objact (duplicate)");
						clm.merge(jc);
						joinList.set(ndx, clm);
					}
				}
			}
		}		
	}

	/**
	 * Same by-name replacement for every hierarchy list of the table.
	 */
	private void fixTableHierarchies(Table t) {
		for (ArrayList<Column> h: t.getHierarchies()){
			for (Column c : h){
				if(!t.getColumns().contains(c)){
					Column correctColumn = t.getColumn(c.getName());
					if (correctColumn!=null)
						h.set(h.indexOf(c), correctColumn);
				}
			}
		}
	}

	private void fixSchemaTablesColumns(Schema schema) {
		for (Table t: schema.getTables()){
			fixTableColumns(t);
		}
		
	}

	/**
	 * Points each listed column's table back-reference at the table that lists it; null entries
	 * are skipped.
	 */
	private void fixTableColumns(Table t) {
		for (Column c : t.getColumns()){
			if (c!=null && c.getTable()!=t)
				c.setTable(t);
		}
	}

	
	/**
	 * The dimension data is looked up by the table's double-quoted name. Without it, or when it
	 * has no generation columns, the table is handled as the fact table only if its name equals
	 * the analysed table name; otherwise it is left untouched. A table that has dimension data is
	 * read as a dimension even when it is also the fact table.
	 */
	private void populateTableDetailes(Table table, AutoCubeData autoCubeData){
		AutoCubeDim autoCubeDim = autoCubeData
				.findExternalDim(SQLOperations.addDoubleQuoteForOracle(table.getName()));
		boolean isFact = false;
		if (autoCubeDim==null || autoCubeDim.getDimGenColumns()==null){
			if (!autoCubeData.getTableName().equals(table.getName()))
				return;
			else isFact = true;
		}
		// Every array below comes from the same source as headerText, so index i names the same
		// column in all of them; measures exists only in the fact case and join only in the
		// dimension case.
		ArrayList<String> headerText = isFact ? autoCubeData.headerText : autoCubeDim.headerText;
		int[] attribute = isFact ? autoCubeData.attribute : autoCubeDim.attribute;
		int[] wasAlias = isFact ? autoCubeData.wasAlias : autoCubeDim.wasAlias;
		long[] nullCount = isFact ? autoCubeData.nulCount : autoCubeDim.nulCount;
		String join = isFact ? null : autoCubeDim.getDimJoin();
		boolean[] measures = isFact ? autoCubeData.measure : null;
		long nr = isFact ? autoCubeData.nr : autoCubeDim.nr;
		
		// A time dimension needs date data and at least two generations, because generation 1 is
		// read below.
		boolean isTimeDim = !isFact && (autoCubeDim.getAutoCubeDateDim()!=null) && autoCubeDim.dimGenColumns.size()>1; 
		
		
		ArrayList<ArrayList<Integer>> gens = isFact ? autoCubeData.dimGenColumns : autoCubeDim.getDimGenColumns();
		ArrayList<ArrayList<Integer>> newGens = new ArrayList<>();
		// Empty generations are dropped; one holding only indexes of 0 or less is kept but later
		// yields no hierarchy.
		for (int i=0; i<gens.size(); i++){
			ArrayList<Integer> gen = gens.get(i);
			if (gen.size()>=1) newGens.add(gen);
		}
		
		HashMap<String, String> dimGenColNameToColType = isTimeDim ? 
				new HashMap<String, String>() : null;
		// For a time dimension, each column in generation 1 is mapped by header name to its date
		// type string, which populateTableDetailesGenerations applies as a semantic type.
		if (isTimeDim)
			for (int genId : autoCubeDim.dimGenColumns.get(1))
				dimGenColNameToColType.put(headerText.get(genId), autoCubeDim.getStringOAVTypeOfDateDimColumn(genId));
		
		gens = newGens;
		table.setIsTimeDim(isTimeDim);
		
		populateTableDetailes(table, gens, headerText, attribute, wasAlias, nullCount, join, measures, nr, dimGenColNameToColType);
		table.toString();
	}
	
	
	
	/**
	 * Generations run first because populateTableDetailesAttributes skips base columns that are
	 * not yet in a hierarchy.
	 */
	private void populateTableDetailes(Table table, ArrayList<ArrayList<Integer>> gens,
			ArrayList<String> headerText, int[] attribute, int[] wasAlias, long[] nullCount, String join, boolean[] measures,
			long nr, HashMap<String, String> dimGenColNameToColType) {
		populateTableDetailesGenerations(table, gens, headerText, measures, dimGenColNameToColType);
		populateTableDetailesAttributes(table, headerText, attribute, wasAlias);
		populateTableDetailesAliases(table, headerText, wasAlias);
		populateTableDetailesJoins(table, join);
	    double accuracy = GlobalEnv.getDouble("Accuracy", 0.95);
		// Index 0 of headerText is not treated as a column here, as in the other steps. A column
		// is flagged as containing nulls when its null count exceeds the tolerated share of rows:
		// with nr 1000 and accuracy 0.95 the limit is 1000 * 0.05 = 50, so 51 nulls sets the flag
		// and 50 does not; an accuracy of 0 or less never sets it.
		for (int i=1;i<headerText.size(); i++){
			Column c = table.getColumn(headerText.get(i));
			if (c!=null){
				c.setContainsNulls(accuracy>0.0 && nullCount[i] > nr * (1.0-accuracy));
				if (measures!=null && measures[i]) c.setMeasure(true);
			}
				else System.out.println("error cant find column number "+i+" ("+headerText.get(i)+")");
		}
		
		for (Column column : table.getColumns())
			for (String joinString : column.getJoins())
				System.out.println("TODO:"+joinString);
		int nd=0;
		// Every non-empty header name, index 0 included, ends up with a column in the table; a
		// missing one is reported with its position and created.
		for (String columnName : headerText){
			Column column = table.getColumn(columnName);
			if (column==null && !columnName.isEmpty()){
				System.out.println("Error in generating table "+table.getName()+", missing column("+nd+"):"+columnName);
				table.addColumnIfNeeded(new Column(columnName, table, false));
				column = table.getColumn(columnName);
				}
			nd++;
		}
			
	}

	/**
	 * A composite join string holds two column pairs, read at join indexes 0 and 1; otherwise only
	 * pair 0 is read. For each pair, missing tables and columns are created, the values returned
	 * by the addIfNeeded calls are kept, and the two columns are linked in both directions.
	 */
	private void populateTableDetailesJoins(Table table, String join) {
		if (join!=null){
			for (int  joinNum = 0; joinNum<(JoinString.isCompositeJoin(join)?2:1); joinNum++){
				String lefTableName = JoinString.getTable1(join, joinNum);
				String leftColumnName = JoinString.getColumn1(join, joinNum);
				Table leftJoinTable = schema.getTable(lefTableName);
				if (leftJoinTable==null){
					leftJoinTable = new Table(lefTableName, schema);
					leftJoinTable = schema.addTableIfNeeded(leftJoinTable);
				}
				Column leftJoinColumn = leftJoinTable.getColumn(leftColumnName);
				if(leftJoinColumn==null){
					leftJoinColumn = new Column(leftColumnName, leftJoinTable, false);
					leftJoinColumn = leftJoinTable.addColumnIfNeeded(leftJoinColumn);
				}
				

				String rightTableName = JoinString.getTable2(join, joinNum);
				String rightColumnName = JoinString.getColumn2(join, joinNum);
				
				
				Table rightJoinTable = schema.getTable(rightTableName);
				if (rightJoinTable==null){
					rightJoinTable = new Table(rightTableName, schema);
					rightJoinTable = schema.addTableIfNeeded(rightJoinTable);
				}
				Column rightJoinColumn = rightJoinTable.getColumn(rightColumnName);
				if(rightJoinColumn==null){
					rightJoinColumn = new Column(rightColumnName, rightJoinTable, false);
					rightJoinColumn = rightJoinTable.addColumnIfNeeded(rightJoinColumn);
				}

				leftJoinColumn.addJoinIfNeeded(rightJoinColumn);
				rightJoinColumn.addJoinIfNeeded(leftJoinColumn); 
					
			}
			
		}
		
	}

	/**
	 * wasAlias[i] >= 1 means column i is an alias of column wasAlias[i]. Aliases are grouped by
	 * target, each member is linked to the target both ways, then every pair inside a group is
	 * linked too. Example: wasAlias {0, 0, 1, 1} gives the group 1 -> [2, 3] and the links 1-2,
	 * 1-3 and 2-3. Missing columns on either side are created.
	 */
	private void populateTableDetailesAliases(Table table, ArrayList<String> headerText, int[] wasAlias) {


		
		HashMap<Column, ArrayList<Column>> aliasAdded = new HashMap<>();
		for (int alias=1; alias<wasAlias.length; alias++){
			if (wasAlias[alias]>=1){
				
				Column column = table.getColumn(headerText.get(alias));
				Column aliasColumn = table.getColumn(headerText.get(wasAlias[alias]));
				
				if (column==null){
					table.addColumnIfNeeded(new Column(headerText.get(alias), table, false));
					column = table.getColumn(headerText.get(alias));
				}
				if (aliasColumn==null){
					table.addColumnIfNeeded(new Column(headerText.get(wasAlias[alias]), table, false));
					aliasColumn = table.getColumn(headerText.get(wasAlias[alias]));
				}
				
				ArrayList<Column> list = aliasAdded.get(aliasColumn);
				if (list==null) list = new ArrayList<Column>();
				list.add(column);
				aliasAdded.put(aliasColumn, list);
			}
		}
			
		for (Column aliasKey : aliasAdded.keySet()){			
			for (Column column2 : (aliasAdded.get(aliasKey))){				
				aliasKey.addAlias(column2);
				column2.addAlias(aliasKey);
			}
		}

		for (Column aliasKey : aliasAdded.keySet()){			
			for (Column column2 : (aliasAdded.get(aliasKey))){
				for (Column column1 : aliasAdded.get(aliasKey)){
					if (column1 != column2){
						column1.addAlias(column2);
						column2.addAlias(column1);
					}
				}
			}
		}
			
	}

	/**
	 * For each column with attribute[att] >= 1, the attribute chain is followed to its base
	 * column, which receives the column as an attribute. With attribute {0, 0, 0, 1, 3, 4}, column
	 * 4 follows 4 -> 3 -> 1 and is attached to column 1. It is skipped when the base equals
	 * wasAlias[att] or the base column is in no hierarchy. wasAlias must be at least as long as
	 * attribute.
	 */
	private void populateTableDetailesAttributes(Table table, ArrayList<String> headerText, int[] attribute, int[] wasAlias) {
		for (int att=1; att<attribute.length; att++){
			if (attribute[att]>=1){
				int baseAttribute = getfirstColumnInChain(attribute, att, table.getName());
				if (baseAttribute == wasAlias[att]) continue; //skip aliases
				Column column = table.getColumn(headerText.get(att));
				Column attributeColumn = table.getColumn(headerText.get(baseAttribute));
				if (!table.isInHierarchies(attributeColumn)) continue;
				if (column==null){
					table.addColumnIfNeeded(new Column(headerText.get(att), table, false));
					column = table.getColumn(headerText.get(att));
				}
				if (attributeColumn==null){
					table.addColumnIfNeeded(new Column(headerText.get(baseAttribute), table, false));
					attributeColumn = table.getColumn(headerText.get(baseAttribute));
				}
				attributeColumn.addAttribute(column);
			}
		}
		
	}

	/**
	 * Each non-empty generation becomes one hierarchy, creating missing columns by header name and
	 * skipping indexes of 0 or less. Only the first generation of a table already flagged as fact
	 * is checked for measures, and measures must then be non-null; a measure column there gets a
	 * sum aggregate and stays out of the hierarchy. A hierarchy of a single join column is not
	 * added. With a type map, each column gets its semantic type from it, null when its name is
	 * not mapped.
	 */
	private void populateTableDetailesGenerations(Table table, ArrayList<ArrayList<Integer>> gens,
			ArrayList<String> headerText, boolean[] measures, HashMap<String, String> dimGenColNameToColType) {
		boolean firstFact = table.isFact();
		for (ArrayList<Integer> gen : gens){
			ArrayList<Column> hier = null;
			if(gen!=null && gen.size()>0){
				hier = new ArrayList<Column>();
				for (int l : gen){
					if (l<=0) continue;
					String columnName = headerText.get(l);
					Column column = table.getColumn(columnName);
					if (column==null){
						table.addColumnIfNeeded(new Column(columnName, table, false));
						column = table.getColumn(columnName);
					}
					if (firstFact && measures[l]){
						table.setFact(true);
						column.addAggregateIfNeeded("sum");
					}
					else{
						hier.add(column);
					}
					if (dimGenColNameToColType!=null){						
						String sType = dimGenColNameToColType.get(columnName);
						column.setSemanticType(sType);
					}
				}
			}
			if (hier!=null && hier.size()>0 && !(hier.size()==1 && hier.get(0).isJoin())) table.addHier(hier);
			firstFact = false;
		}
	}

	///////////////////////////////////////////////////////////////////////
	
	/**
	 * get the first column in chain of generation, this is follow the attribute path to the
	 * first column in that path
	 * @param attribute list of column that has direct attribution. teh first column will have
	 * attribution of zero
	 * i.e. {0, 0, 0, 1, 3, 4}. for column #1 the first columns is #0, buy this is a pass, and there 
	 * for the atribution path ends at column zero. for column #2 its attribute route ends at the first 
	 * column (#0). for column #3 the first column is #1, and for column #4 the attribute path goes 
	 * from 4 to 3 to 1.
	 * @param index index of column we wish to find the first column for it
	 * @return the first column in the generation
	 */
	private int getfirstColumnInChain(int attribute[], int index, String tableName) {
		// Follows attribute links until an entry of 0 or less is reached and returns that index; a
		// direct value of 0 returns 0 rather than index. The counter allows attribute.length + 1
		// steps, so a cycle such as {0, 2, 1} from index 1 is logged after four steps and answered
		// with 0.
		int value = index;
		int nonFailCounter = attribute.length;
		if (attribute[value]==0)
			return 0;
		while(attribute[value]>0 ) {
			value = attribute[value];
			if (--nonFailCounter < 0){
				AnalysisLogger.log("problem detecting attributes of generation for AVJson. checking column index "
						+index+" on dim "+tableName);
				return 0;
			}
		}
		return value;

	}




}
