/*
 * Turns SQL text whose SELECT JSON {...} objects nest further parenthesised selects into three
 * sorted lists: table names, "table.column" values and "table.column=table.column" join
 * conditions. listInTopLevel splits one bracket level at top-level commas and groups, and the
 * getListFromNestSqlJsonList overloads apply it recursively to flatten the text into tokens with
 * single-character bracket markers. setListFromNestSqlJsonString walks those tokens and tags each
 * one with a path of per-depth brace counters. It records FROM aliases, key:value columns and
 * WHERE equalities, then resolves each alias to a table by choosing the declaration whose path
 * best fits. When the constructor received a connection, toSchema then merges the lists into the
 * Schema loaded from it.
 */
package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Nothing clears the instance lists, so a second call to setListFromNestSqlJsonString adds to the
 * results of the first.
 */
public class NestedSqlJson {
  /**
   * Join strings after alias resolution, each distinct string stored once and sorted after every
   * parse.
   */
  private ArrayList<String> joinList = new ArrayList<String>();
  /**
   * Resolved "table.column" strings for JSON values; a value without a dot is kept as written.
   */
  private ArrayList<String> tableDotColumnList = new ArrayList<String>();
  /**
   * Table names from FROM tokens, in first-seen order until the parse sorts them.
   */
  private ArrayList<String> tableList = new ArrayList<String>();
  private String schemaName = "";
  /**
   * Null unless the constructor loaded it from a connection; whether it is null decides if a parse
   * also updates a schema.
   */
  private Schema schema;
  /**
   * Last entry of tableList before sorting, which for text like t4 is the outermost FROM table
   * unless that name was already listed.
   */
  private String lastTableAdded;

  
  public String getLastTableAdded() {
  	return lastTableAdded;
  }

  /**
   * With a null connection nothing is loaded and schemaName stays empty. If load throws, the trace
   * is printed and schema stays null, so the instance then behaves as if it had no connection.
   */
  public NestedSqlJson(Connection conn) {
	  if (conn != null)
	    try {
	      this.schemaName = conn.getSchema();
			DBInfo dbInfo = new DBInfo();
			dbInfo.load(conn, schemaName);
			this.schema = new Schema(schemaName);
			schema.setdbInfo(dbInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
  }
  
  /**
   * Splits one level of the input. If the whole string is wrapped in a matching () or {}, the
   * wrapper is stripped and returned as the first and last single-character entries. Inside,
   * commas outside quotes and brackets end an entry, and each top-level bracket group becomes its
   * own entry. Text between the previous cut and a group's opening bracket is dropped, so "SELECT
   * JSON {a, b} FROM t x" yields "{a, b}" and "FROM t x".
   */
  private static ArrayList<String> listInTopLevel(String tmp) {
	  
	    boolean inDoubleQuote = false;
	    boolean inSingleQuote = false;
	    int nest = 0;
	    int lastComa = 0;
	    char lastChar = 0;
		ArrayList<String> list = new ArrayList<String>();
	
	    // Empty or one-character input gives an empty list, so the recursive callers drop such
	    // pieces.
	    if (tmp.length() <= 1)
			  return list;
	    char openChar = tmp.charAt(0);
	    char closeChar = tmp.charAt(tmp.length() - 1);

	    int startPrentesis = 0;
	    // Only a matching pair counts as a wrapper; "(a}" is split without stripping.
	    boolean wrap = ((openChar == '(' && closeChar == ')') || (openChar == '{' && closeChar == '}'));
	    if (wrap) {
	      tmp = tmp.substring(1, tmp.length()-1);
	      list.add("" + openChar);
	    }
	    
	    for (int i = 0; i < tmp.length(); i++) {
	      char c = tmp.charAt(i);
	      
	      switch (c) {
	        case '{':
	        case '(':
	          if ((!inDoubleQuote) && (!inSingleQuote)) {
		          // Only the outermost bracket sets the group start; inner brackets only deepen
		          // nest.
		          if (nest == 0)
		            startPrentesis = i;
	            nest++;
	          }
	          break;
	        case ')':
	        case '}':
	          if ((!inDoubleQuote) && (!inSingleQuote)) {
	            nest--;
	            // A closer without an opener pushes nest below zero and adds nothing; a group is
	            // emitted only when nest returns exactly to zero.
	            if (nest <= 0) {
	              if ((nest == 0)) {
	                list.add(tmp.substring(startPrentesis, i + 1).trim().toString());
	                // Both cut points move past the group, so the text after it starts a fresh
	                // entry.
	                startPrentesis = i+1;
	                lastComa = i + 1;
	              }
	            }
	          }
	          break;
	        case ',':
	          // A top-level comma ends the entry begun at the last cut; right after a group this
	          // is only the text between the group and the comma.
	          if (! (nest > 0 || (inDoubleQuote || inSingleQuote))) {
	            list.add(tmp.substring(lastComa, i).trim().toString());
	            lastComa = i+1;
	            startPrentesis = i+1;
	          }
	          // falls through so quote tracking also sees the comma
	        default:
	          // A quote flips state unless the previous character is a backslash, so in t1 the
	          // comma inside "5,\"6" does not split.
	          if ((c == '"') && (!inSingleQuote) && (lastChar != '\\'))
	            inDoubleQuote = !inDoubleQuote;
	          if ((c == '\'') && (!inDoubleQuote) && (lastChar != '\\')) 
	            inSingleQuote = !inSingleQuote;
	          break;
	      }
	      lastChar = c;
	    }
	    // The tail after the last cut becomes the final entry. If a group is still open at the
	    // end, startPrentesis points at its bracket and the tail starts there.
	    if ((lastComa < (tmp.length()-1))) {
	      String obj = tmp.substring(Math.max(lastComa,startPrentesis), tmp.length()).trim().toString();
	      if (obj.length() > 0) {
		      list.add(obj);
	      }
	    }
	    if (wrap) {
	      list.add(closeChar+"");
	    }
	    return list;
	} 
  
	/**
	 * Bracket markers pass through unchanged, and every other entry is split again until it stops
	 * changing.
	 */
	private static ArrayList<String> getListFromNestSqlJsonList(ArrayList<String> inList) {
		ArrayList<String> outList = new ArrayList<String>();
		for(String str: inList) {
			// { } ( )
			if ((str.length() == 1) && ("{}()".contains(str)))
				outList.add(str);
			else
				outList.addAll(getListFromNestSqlJsonList(str));
		}
		return outList;
	}
	
	/**
	 * Recursion stops when a split returns the input as its only entry, meaning a piece with no
	 * top-level comma, wrapper or group. A piece with surrounding spaces takes one extra pass,
	 * because entries are trimmed.
	 */
	private static ArrayList<String> getListFromNestSqlJsonList(String str) {
		ArrayList<String> inList = listInTopLevel(str);
		if (inList.size() == 1 && inList.get(0).equals(str))  // found the end 
			return inList;
		
		return getListFromNestSqlJsonList(inList);
	}

  /**
   * Runs in three phases: a token walk that collects aliases, JSON values and WHERE equalities,
   * each tagged with a path, then one pass that resolves columns and one that resolves joins. The
   * text must yield at least one token and one FROM table with an alias, otherwise get(size() - 1)
   * on an empty list throws IndexOutOfBoundsException.
   */
  public void setListFromNestSqlJsonString(String str) {
		ArrayList<String> tokenList = getListFromNestSqlJsonList(str);
    boolean inJson = false;
    int nestJson = 0;
    // nestJsonCount[d] counts the '{' markers opened at depth d, and its first nestJson entries
    // form the current object's path. The counters only grow, so paths stay distinct: in t4 the
    // outer object is [1], time is [1,1], channel_hier is [1,2], and product_hier's children are
    // [1,3,1] and [1,3,2]. Nesting deeper than 64 braces overruns the array.
    int[] nestJsonCount = new int[64];
    // Marks the outermost FROM token, whose table name may have no WITH or WHERE after it.
    String lastTokenInToTokenList = tokenList.get(tokenList.size() - 1);
    ArrayList<int[]> tokenListLevel = new ArrayList<int[]>();
    HashMap<String,String> tableColumnAlias = new HashMap<String,String>(); 
    ArrayList<String> colAliasTableAliasColList = new ArrayList<String>(); 
    ArrayList<int[]> colAliasTableAliasColListLevel = new ArrayList<int[]>(); 
    ArrayList<String> joinWithTableAliasList = new ArrayList<String>();  
    ArrayList<int[]> joinWithTableAliasListLevel = new ArrayList<int[]>();  
		// Maps alias to (path to table). int[] keys compare by identity, so each FROM adds its own
		// entry, and an alias reused in sibling selects keeps all of its tables.
		HashMap<String, HashMap<int[], String>> tableAliasMap = new HashMap<String, HashMap<int[], String>>();

    for (String vrb: tokenList) {
			// The path is recorded before a marker changes the depth.
			tokenListLevel.add(Arrays.copyOfRange(nestJsonCount, 0, nestJson));

    	if (vrb.equals("{")) {
    		// inJson reflects only the latest brace marker. After a nested object's '}' it stays
    		// false until the next '{', so key:value pairs are read only between an opening brace
    		// and the next brace marker.
    		inJson = true;
    		nestJsonCount[nestJson++]++;
    	} else if (vrb.equals("}")) {
    		inJson = false;
    		nestJson--;
    	} else {
    		if (inJson) {
    			// The token is split at its first colon: "'sales': s.sales" gives alias 'sales'
    			// (quotes kept) and value s.sales, stored with the object's path.
    			if ((!vrb.contains("{")) && (vrb.contains(":"))) {
    				int loc = vrb.indexOf(":");
        		String colAlias = vrb.substring(0,loc).trim();
        		String colTableAliasDotcolName = vrb.substring(loc+1).trim();
        		String nvrb = colAlias + ":" + colTableAliasDotcolName;
        		
        		colAliasTableAliasColListLevel.add(Arrays.copyOfRange(nestJsonCount, 0, nestJson));
        		colAliasTableAliasColList.add(nvrb);
    			}
    		} else {
    			// Each whitespace character becomes one space, so keywords separated by tabs or
    			// newlines still match and positions stay aligned with vrb.
    			String lcvrb = vrb.toLowerCase().replaceAll("\\s", " ");

    			int withLoc = lcvrb.indexOf(" with ");
    			int whereLoc = lcvrb.indexOf(" where ");
    			// The table name ends at WITH if present, otherwise at WHERE; for the final token
    			// it may run to the end.
    			int ndx = withLoc;
    			if (ndx < 0) 
    				ndx = whereLoc;
    			if (ndx < 0 && vrb.equals(lastTokenInToTokenList))
    				ndx = vrb.length();

    			// ndx > 5 requires text after "from ". For "FROM time_dim t with update WHERE
    			// s.day_id = t.day_id" the slice is "time_dim t", giving table time_dim and alias
    			// t. This token follows its object's closing brace, so t is filed under the
    			// enclosing path [1], while t's columns carry [1,1].
    			if (lcvrb.startsWith("from ") && (ndx > 5)) {
    				String tableNameAlias = vrb.substring(5, ndx).trim();
    				int loc = tableNameAlias.indexOf(" ");
    				// A table with no alias after its name is not recorded.
    				if (loc > 0) {
    					String tableName = tableNameAlias.substring(0, loc).trim();
    					String alias = tableNameAlias.substring(loc+1).trim();
    					
    					HashMap<int[],String> tableLevelsList = tableAliasMap.get(alias);
    					if (tableLevelsList == null)
    						tableLevelsList = new HashMap<int[],String>();
    					tableLevelsList.put(Arrays.copyOfRange(nestJsonCount, 0, nestJson), tableName);
    					tableAliasMap.put(alias, tableLevelsList);
    					if (!tableList.contains(tableName)) {
    						tableList.add(tableName);
    					}
    				}
    			}
					// WHERE equalities are read from any non-JSON token, whether or not it starts
					// with FROM. Splitting on '=' and cutting each middle piece at " and " chains
					// the conditions: "a.x = b.y and c.z = d.w" gives a.x=b.y and c.z=d.w, both
					// tagged with the current path.
					if (whereLoc > 0) {
						String whereStr = vrb.substring(whereLoc+6).trim();
						String [] whereArray = whereStr.split("=");
						String rightOp = null;
						String leftOp = whereArray[0].trim();
						for (int i = 1; i < whereArray.length; i++) {
							rightOp = whereArray[i].trim();
							String tmp = rightOp;
							int nextLoc = tmp.toLowerCase().indexOf(" and ");
							joinWithTableAliasListLevel.add(Arrays.copyOfRange(nestJsonCount, 0, nestJson));
							if (nextLoc > 0) {
								joinWithTableAliasList.add(leftOp+"="+tmp.substring(0,nextLoc).trim());
								leftOp = tmp.substring(nextLoc+5).trim();
							} else
								joinWithTableAliasList.add(leftOp+"="+rightOp);
						}
					}
    		}
    	}
    }

    // Resolves each column alias to table.column. An alias already bound to a different column
    // only prints a message and leaves the new column unlisted, yet the map is then rebound to the
    // new column.
    for (int i = 0; i < colAliasTableAliasColList.size(); i++) {
    	String vrb = colAliasTableAliasColList.get(i);
    	int[] levels = colAliasTableAliasColListLevel.get(i);

			int loc = vrb.indexOf(":");
      String colAlias = vrb.substring(0,loc).trim();
      String colTableAliasDotcolName = vrb.substring(loc+1).trim();
			String tableDotColumn = translateAliasToTableInColumn(tableAliasMap, colTableAliasDotcolName, levels);
			if (tableColumnAlias.containsKey(colAlias) && (!tableColumnAlias.get(colAlias).equals(tableDotColumn))) {
				System.out.println("alias("+colAlias+") already in use "+tableColumnAlias.get(colAlias));
			} else if (! tableDotColumnList.contains(tableDotColumn)) {
				tableDotColumnList.add(tableDotColumn);
			}
			tableColumnAlias.put(colAlias, tableDotColumn);
    }

    // Both sides of a join are resolved with the path of their WHERE token, then the join is
    // listed once.
    for (int i = 0; i < joinWithTableAliasList.size(); i++) {
    	String vrb = joinWithTableAliasList.get(i);
    	int[] levels = joinWithTableAliasListLevel.get(i);
			int loc = vrb.indexOf("=");
      String leftOp = vrb.substring(0,loc).trim();
      String rightOp = vrb.substring(loc+1).trim();
      leftOp = translateAliasToTableInColumn(tableAliasMap,leftOp,levels);
      rightOp = translateAliasToTableInColumn(tableAliasMap,rightOp,levels);
      
      String join = leftOp+"="+rightOp;
			if (! joinList.contains(join)) {
				joinList.add(join);
			}
    }

		// Taken before sorting so that it reflects insertion order.
		lastTableAdded = tableList.get(tableList.size() - 1);
  
		Collections.sort(tableList);
		Collections.sort(tableDotColumnList);
		Collections.sort(joinList);

    // Without a connection only the lists are filled; otherwise they are merged into the loaded
    // schema and lastTableAdded goes through its validTableName.
    if (this.schema != null) { // no connection: the lists only
    this.schema = this.toSchema(this.schemaName);
		lastTableAdded = this.schema.validTableName(lastTableAdded);
    }
 
    System.out.println("NestedSqlJson:" + this.schema);

	}

	/**
	 * Prints lable, then one line per entry with the path joined by '-', so path [1,3] with
	 * p.vendor_id=v.vendor_id prints "1-3-->p.vendor_id=v.vendor_id".
	 */
	private void printArrayListLevel(String lable, ArrayList<String> joinWithTableAliasList,
			ArrayList<int[]> joinWithTableAliasListLevel) {
		System.out.println(lable);
		for (int i = 0; i < joinWithTableAliasListLevel.size(); i++) {
			for(int j:joinWithTableAliasListLevel.get(i))
				System.out.print(""+j+"-");
			System.out.println("->"+joinWithTableAliasList.get(i));
		}
	}

	/**
	 * Replaces the alias before the first dot with its table and keeps the dot and column, so with
	 * t bound to time_dim "t.day_id" becomes "time_dim.day_id". Text without a dot is returned
	 * unchanged. The alias must have appeared in a FROM token, otherwise the lookup is null and
	 * the loop throws NullPointerException. When several declarations exist, the first one in
	 * HashMap order is challenged by each of the others through isBetter.
	 */
	private static String translateAliasToTableInColumn(HashMap<String, HashMap<int[], String>> tableAliasMap,
			String tableAliasDotColumnName, int[] levels2) {
		int dotLoc = tableAliasDotColumnName.indexOf(".");
		if (dotLoc < 0)
			return tableAliasDotColumnName;
		String tableAlias = tableAliasDotColumnName.substring(0, dotLoc).trim();
		HashMap<int[], String> tableLevelsList = tableAliasMap.get(tableAlias);

		Map.Entry<int[], String> bestEntry = null;
		for (Map.Entry<int[], String> entry : tableLevelsList.entrySet()) {
			if (bestEntry == null)
				bestEntry = entry;
			else {
				if (isBetter(entry, bestEntry, levels2))
					bestEntry = entry;
			}
		}

		// Shows the chosen path, the requested path and the rewrite on standard output.
		System.out.print(Arrays.toString(bestEntry.getKey()) + " vs " + Arrays.toString(levels2) + " ");
		System.out.println(
				"translateAliasToTableInColumn: " + tableAliasDotColumnName + " ==> " + bestEntry.getValue()+tableAliasDotColumnName.substring(dotLoc).trim());
		return bestEntry.getValue() + tableAliasDotColumnName.substring(dotLoc).trim();
	}

	/**
	 * Decides whether the candidate's path should replace the current best for the requested path
	 * lev, going index by index. At the first index where only one of the two matches lev, that
	 * one wins, and when neither matches the candidate wins. Once one path has ended, the other is
	 * judged alone. Example: lev [1,1], best [], candidate [1]: index 0 exists only in the
	 * candidate and matches, so it returns true.
	 */
	private static boolean isBetter(Map.Entry<int[], String> cEntry, Map.Entry<int[], String> bestEntry, int[] lev) {
		int[] bLev = bestEntry.getKey();
		int[] cLev = cEntry.getKey();
		for (int i = 0; i < lev.length; i++) {
			if ((i < bLev.length) && (i < cLev.length)) {
				if (lev[i] == cLev[i]) {
					if (lev[i] == bLev[i])
						continue;
					else
						return true; // only the candidate matches this level
				} else {
					if (lev[i] != bLev[i])
						return true; // neither matches this level
					else
						return false; // only the current best matches this level
				}
			}
			if ((i < bLev.length)) {
				if (lev[i] != bLev[i])
					return true;
				else
					return false;
			}
			if ((i < cLev.length)) {
				if (lev[i] == cLev[i])
					return true;
				else
					return false;
			}
		}

		// Every index was equal for both paths or absent from both, so the candidate wins only
		// when its length equals lev's.
		if (cLev.length == lev.length)
			return true;
		else
			return false;
	}

	/**
	 * Adds every table, every column under its table and every join string to the schema loaded by
	 * the constructor, then has the schema turn join strings into join columns. It needs an
	 * instance built with a connection.
	 */
	public Schema toSchema(String schemaName) { 

	    for (String tableName: tableList) {
	    	schema.addTableIfNeeded(tableName,null);
	    }
	    for (String tableDotColumn: tableDotColumnList) {
	    		String tableName = getTableNameFromTableDotColumn(tableDotColumn);
	    		String columnName = getColumnNameFromTableDotColumn(tableDotColumn);
	    		// If the schema has no table under that name, the column is reported and skipped.
	    		Table table = schema.getTable(tableName);
	    		if (table == null) {
	    			System.out.println("ERROR: Cant find table "+tableName +" from "+tableDotColumn);
	    			continue;
	    		}
	    		table.addColumnIfNeeded(columnName, null);
	    }
	    for (String join: joinList) {
      schema.addJoinIfNeededs(join);
	    }
	    schema.convertJoinStringToJoinColumn();
	    return schema;
	}

	/**
	 * Returns the text before the first dot, so "a.b.c" gives "a"; null input or no dot gives
	 * null.
	 */
	private String getTableNameFromTableDotColumn(String tableDotColumn) {
		int ndx = (tableDotColumn != null?tableDotColumn.indexOf("."):-2);
		return (ndx < 0)?null:tableDotColumn.substring(0, ndx);
	}

	/**
	 * Returns the text after the first dot, so "a.b.c" gives "b.c"; null in the same cases as
	 * above.
	 */
	private String getColumnNameFromTableDotColumn(String tableDotColumn) {
		int ndx = (tableDotColumn != null?tableDotColumn.indexOf("."):-2);
		return (ndx < 0)?null:tableDotColumn.substring(ndx+1);
	}
	
	/**
	 * Returns the live field rather than a copy, and later parses keep adding to it.
	 */
	public ArrayList<String> getJoinList() {
		return joinList;
	}

	public ArrayList<String> getTableDotColumList() {
		return tableDotColumnList;
	}

	public ArrayList<String> getTableList() {
		return tableList;
	}

	public Schema getSchema() {
		return this.schema;
	}
	
  /**
   * Parses t4 with no connection and prints the table, column and join lists.
   */
  public static void main(String[] args) {
		String t1 = "(1,{2,3},(4,\"5,\\\"6\"),7)";
		String t2 = "select a from b";
		

		String t3 = "(SELECT JSON {'buyer_name': b.buyer_name, 'buyer_id': b.buyer_id} FROM buyer_dim b with update WHERE p.buyer = b.buyer_name)";

		String t4 = "CREATE OR REPLACE JSON RELATIONAL DUALITY VIEW SPSNOWFLAKE_DV AS \n"
			+ "SELECT JSON {'sales':           s.sales, \n"
			+ "             'units':    \ts.units, \n"
			+ "             'date':            s.day_id, \n"
			+ "             'time': \n"
			+ "               (SELECT JSON {'day_id':                  \tt.day_id, \n"
			+ "                             'month':\t\t        \tt.month_id, \n"
			+ "\t\t\t     'month_time_span':\t\t\tt.month_time_span, \n"
			+ "\t\t\t     'month_end_date':\t\t\tt.month_end_date, \n"
			+ "                             'calendar_quarter':\t\tt.calendar_quarter_id, \n"
			+ "\t\t\t     'calendar_quarter_time_span':      t.calendar_quarter_time_span, \n"
			+ "                             'calendar_quarter_end_date':       t.calendar_quarter_end_date, \n"
			+ "                             'calendar_year':           \tt.calendar_year_id, \n"
			+ "\t\t\t     'calendar_year_time_span':\t\tt.calendar_year_time_span, \n"
			+ "\t\t\t     'calendar_year_end_date':\t\tt.calendar_year_end_date} \n"
			+ "                FROM time_dim t with update \n"
			+ "                WHERE s.day_id = t.day_id), \n"
			+ "\t     'channel':\t\ts.channel_id, \n"
			+ "\t     'channel_hier': \n"
			+ "\t        (SELECT JSON {'channel_id':                      ch.channel_id, \n"
			+ "                              'channel_name':                    ch.channel_name, \n"
			+ "\t\t\t      'channel_type':\t\t\t ch.channel_type, \n"
			+ "                              'class': \t\t                 ch.class_name, \n"
			+ "\t\t\t      'class_type':\t\t\t ch.class_type} \n"
			+ "                FROM channel_dim ch with update \n"
			+ "                WHERE s.channel_id = ch.channel_id), \n"
			+ "\t     'product':\t\ts.item_id, \n"
			+ "\t     'product_hier': \n"
			+ "\t        (SELECT JSON {'item_id':    p.item_id, \n"
			+ "             \t\t      'item':       p.item_name, \n"
			+ "\t\t\t      'subtype':    p.subtype_name, \n"
			+ "\t\t\t      'type':\t    p.type_name, \n"
			+ "             \t\t      'category':   p.category_name, \n"
			+ "             \t\t      'department': p.department_name, \n"
			+ "             \t\t      'vendor': \n"
			+ "               \t\t\t(SELECT JSON {'vendor_id':       v.vendor_id, \n"
			+ "                                              'vendor_name':     v.vendor_name, \n"
			+ "                                              'category_name':   v.vendor_category_name} \n"
			+ "                \t\tFROM vendor_dim v with update \n"
			+ "                \t\tWHERE p.vendor_id = v.vendor_id), \n"
			+ "              \t\t      'buyer': \n"
			+ "               \t\t\t(SELECT JSON {'buyer_name':     b.buyer_name, \n"
			+ "                             \t\t      'buyer_id':       b.buyer_id} \n"
			+ "                \t\tFROM buyer_dim b with update \n"
			+ "                \t\tWHERE p.buyer = b.buyer_name)} \n"
			+ "\t\tFROM product_dim p with update \n"
			+ "\t\tWHERE s.item_id = p.item_id), \n"
			+ "\t     'customer':\ts.customer_id, \n"
			+ "\t     'customer_hier': \n"
			+ "                (SELECT JSON {'customer_id':\t\tcu.customer_id, \n"
			+ "                              'customer_name':\t\tcu.customer_name, \n"
			+ "                              'city':\t\t\tcu.city_name, \n"
			+ "                              'state_province':\t\tcu.state_province_name, \n"
			+ "                              'country':\t\tcu.country_name, \n"
			+ "                              'region':\t\t\tcu.region_name, \n"
			+ "                              'customer_src': \n"
			+ "                                (SELECT JSON {'customer_src_id':     \tcs.customer_src_id, \n"
			+ "                                              'customer_src_name':   \tcs.customer_src_name, \n"
			+ "                                              'customer_src_country':\tcs.customer_src_country_name} \n"
			+ "                                FROM customer_src_dim cs with update \n"
			+ "                                WHERE cu.customer_src_id = cs.customer_src_id), \n"
			+ "                              'age': \n"
			+ "                                (SELECT JSON {'age_id':    a.age_id, \n"
			+ "                                              'age_name':  a.age_name} \n"
			+ "                                FROM age_dim a with update \n"
			+ "                                WHERE cu.age_id = a.age_id), \n"
			+ "                              'years_customer': \n"
			+ "                                (SELECT JSON {'years_customer_id':    yc.years_customer_id, \n"
			+ "                                              'years_customer_name':  yc.years_customer_name} \n"
			+ "                                FROM years_customer_dim yc with update \n"
			+ "                                WHERE cu.years_customer_id = yc.years_customer_id), \n"
			+ "                              'household_size': \n"
			+ "                                (SELECT JSON {'household_size_id':    h.household_size_id, \n"
			+ "                                              'household_size_name':  h.household_size_name} \n"
			+ "                                FROM household_size_dim h with update \n"
			+ "                                WHERE cu.household_size_id = h.household_size_id), \n"
			+ "                              'marital_status': \n"
			+ "                                (SELECT JSON {'marital_status_id':    m.marital_status_id, \n"
			+ "                                              'marital_status_name':  m.marital_status_name} \n"
			+ "                                FROM marital_status_dim m with update \n"
			+ "                                WHERE cu.marital_status_id = m.marital_status_id), \n"
			+ "                              'occupation': \n"
			+ "                                (SELECT JSON {'occupation_id':    o.occupation_id, \n"
			+ "                                              'occupation_name':  o.occupation_name} \n"
			+ "                                FROM occupation_dim o with update \n"
			+ "                                WHERE cu.occupation_id = o.occupation_id), \n"
			+ "                              'income': \n"
			+ "                                (SELECT JSON {'income_id':    i.income_id, \n"
			+ "                                              'income_name':  i.income_name} \n"
			+ "                                FROM income_dim i with update \n"
			+ "                                WHERE cu.income_id = i.income_id) \n"
			+ "\t\t\t     } \n"
			+ "                FROM customer_dim cu with update \n"
			+ "                WHERE s.customer_id = cu.customer_id), \n"
			+ "\t     'sales_category':\ts.sales_category_id, \n"
			+ "             'sales_category_name': \n"
			+ "                (SELECT JSON {'sales_category_id':                      sc.sales_category_id, \n"
			+ "                              'sales_category_name':                    sc.sales_category_name} \n"
			+ "                FROM sales_category_dim sc with update \n"
			+ "                WHERE s.sales_category_id = sc.sales_category_id), \n"
			+ "\t     'shipper':\t\ts.shipper_id, \n"
			+ "\t     'shipper_info': \n"
			+ "                (SELECT JSON {'shipper_id':                      sh.shipper_id, \n"
			+ "                              'shipper_name':                    sh.shipper_name, \n"
			+ "\t\t\t      'shipper_phone':\t\t\t sh.shipper_phone} \n"
			+ "                FROM shipper_dim sh with update \n"
			+ "                WHERE s.shipper_id = sh.shipper_id), \n"
			+ "\t     'payment_type':\ts.payment_type_id, \n"
			+ "\t     'payment_type_name': \n"
			+ "                (SELECT JSON {'payment_type_id':              \t pt.payment_type_id, \n"
			+ "                              'payment_type_name':               pt.payment_type_name} \n"
			+ "                FROM payment_type_dim pt with update \n"
			+ "                WHERE s.payment_type_id = pt.payment_type_id) \n"
			+ "\t    } \n"
			+ "FROM units_fact_50k s with insert update delete; \n";

		System.out.println("setListFromNestSqlJsonList:" + t4 + "->");
		NestedSqlJson c = new NestedSqlJson(null);
		
		c.setListFromNestSqlJsonString(t4);
		System.out.println("\ntableList:\n");
		for (String s: c.tableList) {
			System.out.println(s);
		}
		System.out.println("\ntableColumnAlias:\n");
		for (String s: c.tableDotColumnList) {
			System.out.println(s);
		}
		System.out.println("\njoinList:");
		for (String s: c.joinList) {
			System.out.println(s);
		}
		
	}


}
