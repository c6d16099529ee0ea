/*
 * Models one column as seen across analysed queries, collecting the aggregate functions applied to
 * it, GROUP BY use, joins to other columns (first as text, later resolved to Column objects),
 * alias and attribute links, and the queries that produced it. Copies of the same column from
 * several queries are folded together with merge or updateColumnIfNeeded, which union the lists
 * and combine the flags. A three-state join-only flag records whether the column was seen only as
 * the target of a join. The type comes from the schema's DBInfo metadata, either at construction
 * or through setType, and isAggregate depends on it.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.util.SQLOperations;

public class Column {

	private Table			table;
	private String			name;
	/**
	 * Name used for metadata lookups: quotes stripped with case kept when the stored name is
	 * quoted, otherwise upper-cased.
	 */
	private String			validName;
	private String			type;
	private boolean			isGroupBy;
	private boolean			isMeasure		= false;
	private boolean			containsNulls;

	/**
	 * Aggregate function names seen on this column, kept free of duplicates by
	 * addAggregateIfNeeded and the union steps in merge.
	 */
	private ArrayList<String>	aggragate		= new ArrayList<String>();
	/**
	 * Joined columns in text form, later resolved into joinColumn by
	 * convertJoinStringToJoinColumn.
	 */
	private ArrayList<String>	joinString		= new ArrayList<String>();
	private ArrayList<Column>	joinColumn			= new ArrayList<>();
	private ArrayList<Column>	attributeColumns;
	private ArrayList<Column>	aliasColumns;
	/**
	 * -1 means undecided, 1 means seen only as a join target, 0 means used some other way.
	 */
	private int				 joinOnly			= -1;

	public Boolean getContainsNulls() {
		return containsNulls;
	}

	public void setContainsNulls(Boolean containsNulls) {
		this.containsNulls = containsNulls;
	}

	/**
	 * Key is a query hash (-1 when no query was given). Value is the order in which that query was
	 * first recorded for this column.
	 */
	private HashMap<Integer, Integer> generatedByQuery = new HashMap<>();

	private String				semanticType;

	public boolean isJoinOnly() {
		if (joinOnly == 1)
			return true;
		else
			return false;

	}

	/**
	 * Moves only from undecided to join-only, so a prior notJoinOnly call is never overwritten by
	 * a later join.
	 */
	public void setJoinOnly() {
		if (this.joinOnly == -1)
			this.joinOnly = 1;
	}

	public void notJoinOnly() {
		this.joinOnly = 0;
	}

	public ArrayList<Column> getAttributeColumns() {
		return attributeColumns;
	}

	public ArrayList<Column> getAliasColumns() {
		return aliasColumns;
	}

	/**
	 * Requires a table whose schema has DBInfo loaded, because the type is looked up right away
	 * and the query is registered as a producer.
	 */
	public Column(String name, Table table, ParseSql query) {
		super();
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		if (name != null)
			this.validName = this.name.contains("\"") ? this.name.replace("\"", "") : this.name.toUpperCase();
		setTable(table);

		// Must follow setTable, since getFullValidName reads the table and schema names. The
		// result is null when metadata has no match.
		this.type = table.getSchema().dbInfo.getColumnType(getFullValidName());
		addGeneratedByQuery(query);
	}

	/**
	 * Lighter form that leaves validName, type and query registration unset.
	 */
	public Column(String name, Table table, boolean noSchema) {
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		setTable(table);
	}

	/**
	 * Shares the same list and map objects as newCol rather than copying them, so later additions
	 * through either column show in both.
	 */
	public Column(Column newCol) {
		super();
		this.aggragate = newCol.aggragate;
		setTable(newCol.table);
		this.name = newCol.name;
		this.validName = newCol.validName;
		this.type = newCol.type;
		this.isGroupBy = newCol.isGroupBy;
		this.generatedByQuery = newCol.generatedByQuery;
		this.joinOnly = newCol.joinOnly;
		this.joinString = newCol.joinString;
		this.joinColumn = newCol.joinColumn;
	}

	/**
	 * Folds another copy of this column into this one and returns this for chaining.
	 */
	public Column updateColumnIfNeeded(Column newCol) {
		// Removing then adding keeps each value once and moves newCol's values to the end.
		this.aggragate.removeAll(newCol.aggragate);
		this.aggragate.addAll(newCol.aggragate);
		// Equivalent to an OR of the two flags.
		if (this.isGroupBy != newCol.isGroupBy)
			this.isGroupBy = true;
		// Replaces rather than merges the producer map, unlike merge, which combines both maps.
		this.generatedByQuery=newCol.generatedByQuery;
		// Disagreeing copies fall back to undecided.
		if (this.joinOnly != newCol.joinOnly) {
			this.joinOnly = -1;
		}
		this.joinString.removeAll(newCol.joinString);
		this.joinString.addAll(newCol.joinString);
		this.joinColumn.removeAll(newCol.joinColumn);
		this.joinColumn.addAll(newCol.joinColumn);

		// When only newCol has the list, that same list object is adopted.
		if (this.aliasColumns != null && newCol.aliasColumns != null) {
			this.aliasColumns.removeAll(newCol.aliasColumns);
			this.aliasColumns.addAll(newCol.aliasColumns);
		} else if (newCol.aliasColumns != null)
			this.aliasColumns = newCol.aliasColumns;
		if (this.attributeColumns != null && newCol.attributeColumns != null) {
			this.attributeColumns.removeAll(newCol.attributeColumns);
			this.attributeColumns.addAll(newCol.attributeColumns);
		} else if (newCol.attributeColumns != null)
			this.attributeColumns = newCol.attributeColumns;
		return this;
	}

	public Table getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public String getValidName() {
		return validName;
	}

	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(name);
	}

	public String getType() {
		return type;
	}

	public ArrayList<String> getAggragate() {
		return aggragate;
	}

	public ArrayList<String> getJoins() {
		return joinString;
	}

	public ArrayList<Column> getJoinColumn() {
		return joinColumn;
	}

	public boolean isGroupBy() {
		return isGroupBy;
	}

	public void setGroupBy(boolean isGroupBy) {
		this.isGroupBy = isGroupBy;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Looks up the type by separate schema, table and column parts with quotes removed, instead of
	 * the validName form used by the constructor.
	 */
	public void setType() {
		Schema sch = table.getSchema();
		type = sch.dbInfo.getColumnType(SQLOperations.removeDoubleQuoteForPrepareStatement(sch.getName()),
				SQLOperations.removeDoubleQuoteForPrepareStatement(table.getName()),
				SQLOperations.removeDoubleQuoteForPrepareStatement(name));
	}

	// a numeric column with at least one aggregate function applied
	public boolean isAggregate() {
		// Requires both at least one aggregate and a type string exactly equal to NUMERIC.
		if (aggragate == null || aggragate.isEmpty() || type == null || !type.equals("NUMERIC"))
			return false;
		return true;
	}

	/**
	 * True when any aggregate other than min or max is present. Example: [max, sum] gives true,
	 * while [min, max] gives false.
	 */
	public boolean isRealAggregate() {
		if (!isAggregate())
			return false;
		for (String agg : aggragate) {
			if (agg.toLowerCase().equals("min"))
				continue;
			if (agg.toLowerCase().equals("max"))
				continue;
			return true;
		}
		return false;
	}

	public void addAggregateIfNeeded(String aggregate) {
		if (!this.aggragate.contains(aggregate))
			this.aggragate.add(aggregate);
	}

	public void addJoinIfNeeded(String join) {
		if (!this.joinString.contains(join)) {

			this.joinString.add(join);

		}
	}

	/**
	 * Skips self-joins. The target is marked join-only unless it was already decided.
	 */
	public void addJoinIfNeeded(Column join) {
		if (!this.joinColumn.contains(join) && join != this) {
			this.joinColumn.add(join);
			join.setJoinOnly();
		}
	}

	/**
	 * Falls back to table.column or just the name when the table or schema is absent.
	 */
	private String getColumnField() {
		if (table == null)
			return getName();
		Schema schema = table.getSchema();
		if (schema == null)
			return table.getName() + "." + getName();
		else
			return schema.getName() + "." + table.getName() + "." + getName();
	}

	/**
	 * Resolves each text join through the schema and links both columns to each other. Unlike
	 * addJoinIfNeeded, it does not touch the join-only flag.
	 */
	public void convertJoinStringToJoinColumn() {
		for (String cString : joinString) {
			Column col = table.getSchema().getColumnFromField(cString);
			if (!joinColumn.contains(col))
				joinColumn.add(col);
			if (!col.joinColumn.contains(this))
				col.joinColumn.add(this);
		}
	}

	public String getFullName() {
		return table.getSchema().getName() + "." + table.getName() + "." + name;
	}

	private String getFullValidName() {
		return table.getSchema().getName() + "." + table.getName() + "." + validName;
	}

	@Override
	public String toString() {
		String alias = (aliasColumns!=null && aliasColumns.size()>0)?", aliasColumns="+getColumnStrings(aliasColumns):"";
		String attribute = (attributeColumns!=null&& attributeColumns.size()>0)?", attributeColumns="+getColumnStrings(attributeColumns):"";

		return "\n    Column [name=" + name
				+ ((type == null) ? "" : ", type=" + type)
				+ (isGroupBy ? ", isGroupBy" : "")
				+ (isMeasure ? ", isMeasure" : "")
				+ ((joinOnly == 1) ? ", joinOnly" : "")
				+ ((semanticType == null) ? "" : ", semanticType=" + semanticType)
				+ ((aggragate.isEmpty()) ? "" : ", aggragate=" + aggragate)
				+ ((joinColumn.isEmpty()) ? "" : ", joinColumn=" + joinColumnFields())
				+ alias
				+ attribute
				+ ", generatedByQuery:" + generatedByQuery.keySet().toString()
				+"]";
	}

	private String joinColumnFields() {

		String res = "[ ";
		String comma = "";
		for (Column c : joinColumn) {
			if (c == null)
				continue;
			res += comma + c.getColumnField();
			comma = ", ";
		}
		return res + " ]";
	}

	/**
	 * Builds one "this=other" string per joined column, each side as schema.table.column.
	 */
	public String[] getJoinStrings() {
		ArrayList<String> res = new ArrayList<>();
		for (Column c : joinColumn) {
			if (c.joinColumn != null)
				res.add(getColumnField() + "=" + c.getColumnField());
		}

		return res.toArray(new String[res.size()]);
	}

	// column names list from column list
	public ArrayList<String> getColumnStrings(ArrayList<Column> columns) {
		ArrayList<String> res = new ArrayList<String>();
		if (columns == null || columns.size() == 0)
			return res;
		for (Column column : columns) {
			res.add(column.getName());
		}
		return res;
	}

	public boolean isJoin() {
		if (joinColumn != null && !joinColumn.isEmpty()) {
			return true;
		} else
			return false;

	}

//check if this column is join and another join column of its table joins the same table.

	public boolean isCompositJoin() {
		// Only the first joined column is considered, both here and for the other join columns of
		// this table.
		if (joinColumn == null || joinColumn.isEmpty()) {
			return false;
		}
		Column jCol1 = joinColumn.get(0);
		if (jCol1 == this)
			return false;
		Table jTable = jCol1.getTable();
		Column jCol2;
		// Example: if this column joins to a DATE table and another join column of the same table
		// also joins first to DATE, the result is true.
		for (Column c : table.getJoinColumnList()) {
			if (c == this)
				continue;
			jCol2 = c.joinColumn.get(0);
			if (jCol2.getTable() == jTable)
				return true;
		}
		return false;
	}

	public HashMap<Integer, Integer> getGeneratedByQuery() {
		return generatedByQuery;
	}

	public boolean isGeneratedByQuery(int queryHash) {
		if (generatedByQuery.get(queryHash) != null)
			return true;
		else
			return false;
	}

	/**
	 * Example: hashes 42 then 7 give {42:0, 7:1}, and recording 42 again changes nothing.
	 */
	public void addGeneratedByQuery(ParseSql query) {
		int lastQueryStartId = (query != null) ? query.getQueryHash() : -1;
		if (generatedByQuery.get(lastQueryStartId) == null)
			generatedByQuery.put(lastQueryStartId, generatedByQuery.size());
	}

	public String toDot() {
		return SchemaToDot.toDot(this);

	}

	/**
	 * Returns the given column only when its name differs from this one, and null otherwise,
	 * including for a null argument.
	 */
	public Column diff(Column column) {
		Column cDiff = null;
		if (column != null && !column.name.equals(this.name))
			return column;
		return cDiff;
	}

	/**
	 * From a fact-table join column, steps to the first joined column. Every other column returns
	 * itself.
	 */
	public Column getDimColumnIfJoin() {
		if (this.table.isFact() && this.isJoin())
			return this.getJoinColumn().get(0);
		return this;
	}

	/**
	 * Follows the first join only when its target table is not a fact table.
	 */
	public Column getNextDimColumnIfJoin() {
		if (this.isJoin() && !this.getJoinColumn().get(0).table.isFact())
			return this.getJoinColumn().get(0);
		return this;
	}

	public void addAttribute(Column attributeColumn) {
		if (this.attributeColumns == null)
			attributeColumns = new ArrayList<Column>();
		if (!attributeColumns.contains(attributeColumn))
			attributeColumns.add(attributeColumn);
	}

	public void removeAttribute(Column attributeColumn) {
		if (this.attributeColumns == null)
			attributeColumns = new ArrayList<Column>();
		if (attributeColumns.contains(attributeColumn))
			attributeColumns.remove(attributeColumn);
	}

	public void addAlias(Column aliasColumn) {
		if (this.aliasColumns == null)
			aliasColumns = new ArrayList<Column>();
		if (!aliasColumns.contains(aliasColumn))
			aliasColumns.add(aliasColumn);
	}
	
	public void setTable(Table table) {
		this.table = table;
	}
	
	/**
	 * Unlike updateColumnIfNeeded, this fills the type only when it is missing, ORs the flags, and
	 * adds newCol's producer entries to this column's map.
	 */
	public void merge(Column newCol) {
		if ((type == null) || type.isEmpty())
			type = newCol.getType();
		isGroupBy=isGroupBy ||newCol.isGroupBy();
		containsNulls=containsNulls || newCol.getContainsNulls();
		aggragate.removeAll(newCol.getAggragate());
		aggragate.addAll(newCol.getAggragate());
		
		joinString.removeAll(newCol.getJoins());
		joinString.addAll(newCol.getJoins());
		joinColumn.removeAll(newCol.getJoinColumn());
		joinColumn.addAll(newCol.getJoinColumn());
		if (newCol.getAttributeColumns()!=null) {
			if(attributeColumns!=null) {
				this.attributeColumns.removeAll(newCol.getAttributeColumns());
				this.attributeColumns.addAll(newCol.getAttributeColumns());

			}else
				this.attributeColumns=newCol.getAttributeColumns();
		}
		if (newCol.getAliasColumns()!=null) {
		if(this.aliasColumns!=null) {
			this.aliasColumns.removeAll(newCol.getAliasColumns());
			this.aliasColumns.addAll(newCol.getAliasColumns());
		}else
			this.aliasColumns=newCol.getAliasColumns();
		}
		// Max over -1/0/1: undecided with 0 gives 0, while 0 with 1 gives join-only 1.
		joinOnly=Math.max(joinOnly, newCol.joinOnly);
		generatedByQuery.putAll(newCol.getGeneratedByQuery());

	}

	public boolean isMeasure() {
		return isMeasure;
	}

	public void setMeasure(boolean isMeasure) {
		this.isMeasure = isMeasure;
	}

	public void setSemanticType(String sType) {
		this.semanticType=sType;
		
	}
	public String getSemanticType() {
		return this.semanticType;
	}

}
