package oracle.schema.analysis.queryanalysis;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.util.GlobalEnv;

public class SchemaToDot {

	private static final String                trtdbgcolor = "  <tr><td bgcolor=\"";
	private static final String                prefix = "digraph {\n    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n    node [shape=plain]\n    rankdir=LR;\n";
	/**
	 * Maps the far column of an emitted edge to its near column; nothing here clears it, so
	 * suppression carries over between calls.
	 */
	private static HashMap<Column, Column>     joins = new HashMap<Column, Column>();
	/**
	 * These flags are read from GlobalEnv once, when the class loads.
	 */
	private static boolean                     dotSchemaCluster = GlobalEnv.getBoolean("dotSchemaCluster", true);
	private static boolean                     dotPerSchema = GlobalEnv.getBoolean("dotPerSchema", true);

	private static String                      user = GlobalEnv.getString("USER", "NA");
	/**
	 * toUserFile uses only the directory part of this path, up to the last slash, so the trailing
	 * "g" never reaches a file name.
	 */
	private static final String                gFileName = GlobalEnv.getString("GRAPHVIZ_HOME", "/scratch/"+user+"/GraphvizOnline")+"/g";
	private static final boolean               generateDotData = GlobalEnv.getBoolean("generateDotData", true);

	public static String toDot(HashMap <String, Schema> qs) {
		String dot = "digraph {\n    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n    node [shape=plain]\n    rankdir=LR;\n";
	
		for (Map.Entry<String, Schema> entry : qs.entrySet()) {
		    Schema   schema = entry.getValue();
		    String   sDot = toDot(schema);
		    
		    dot += sDot;
		}
		dot += toNiceDot(qs);
		dot += "}\n";
		if (generateDotData)
			toUserFile("g", dot);
		return dot;
	}
	
	/**
	 * For n schemas this emits 2n invisible nodes chained on one line, e.g. n=2 gives 000 -> 001
	 * -> 002 -> 003. Schema k hangs its aggregate and fact tables off even node 2k and its other
	 * tables off odd node 2k+1, which pins them to successive ranks under rankdir=LR.
	 */
	private static String toNiceDot(HashMap<String, Schema> qs) {
		// Invisible nodes and edges force an ordered layout of the schemas.
		String dot = " {\n";
		String niceDot = "";
		int    nodeId = 0;
		
		for (nodeId = 0; nodeId < qs.size()*2; nodeId++) {
			dot += String.format("  %03d [style=invis]\n", nodeId);
		}
		dot += "  ";
		for (nodeId = 0; nodeId < qs.size()*2-1; nodeId++) {
			dot += String.format("%03d -> ", nodeId);
		}
		dot += String.format("%03d [style=invis]\n", qs.size()*2-1);
		ArrayList<String>  aList = new ArrayList<String> ();
		ArrayList<String>  lList = new ArrayList<String> ();
	    nodeId = 0;
	    for (Map.Entry<String, Schema> entry : qs.entrySet()) {
	    	Schema   schema = entry.getValue();

	    	// Attach aggregate and fact tables to this schema's invisible node
	    	for (String nice : getAggregateTableList(schema)) {
	    		aList.add(nice);
	    		dot += String.format("  %03d -> %s [style=invis]\n", nodeId, nice);
	    	}
	    	// Link the previous schema's linked tables to every table of this schema
	    	if (!lList.isEmpty()) {
	    		for (String lName : lList) {
	    			for (Table table : schema.getTables()) {
	    				String   aName = table.getName();
	    				
	    				dot += String.format("  %s -> %s [style=invis]\n", lName, aName);
	    			}
	    		}
	    		// Clearing means only the immediately preceding schema's plain tables are linked
	    		// to the current schema's tables, following map iteration order.
	    		lList.clear();
	    	}
	    	for (String nice : getLinkedTableList(schema)) {
	    		lList.add(nice);
	    		dot += String.format("  %03d -> %s [style=invis]\n", nodeId+1, nice);
	    	}
	    	nodeId += 2;
	    	aList.clear();
	    }
	    
	    dot += " }\n";
	    return dot;
	}
	
	private static ArrayList<String> getLinkedTableList(Schema schema) {
		ArrayList<String>  list = new ArrayList<String> ();

		for (Table table : schema.getTables())
		    if(!table.isAggregate() && !table.isFact()) 
	    		list.add(table.getName());
		return list;
	}
	
	private static ArrayList<String> getAggregateTableList(Schema schema) {
		ArrayList<String>  list = new ArrayList<String> ();

		for (Table table : schema.getTables())
		    if(table.isAggregate() || table.isFact()) 
	    		list.add(table.getName());
		return list;
	}

	public static String toDot(Schema s) {
		String schemaName = s.getName().replace("\"", "").toUpperCase();
	    String dot = "";
	    
		if (dotSchemaCluster)	    
			dot += "  subgraph cluster_"+schemaName+" { label = \""+schemaName+"\" ";
		
		// Print tables
		for (Table table : s.getTables()) {
		    dot += toDot(table);
		}
		
		// The query node id is the schema name plus "Queries", e.g. "SALESQueries".
		dot += schemaName+"Queries"+toDot(s.query);
		
		if (dotSchemaCluster)
			dot += "}\n";
		
		if (generateDotData && dotPerSchema) {
			// The prefix and closing brace turn this fragment into a complete digraph for the
			// single-schema file.
			toUserFile(schemaName, prefix+dot+"}\n");	
		}
		
		return dot;
	}
	
	/**
	 * Each SQL text is cut into chunks of about 100 characters, and a dashed row separates
	 * queries. Only the last 15 rows, separators included, are kept, so the oldest text drops out
	 * first; the last query is drawn in red.
	 */
	private static String toDot(ArrayList<ParseSql> query) {
		int wrapSize = 100;
	    boolean   first = true;

		String dot = "[label=<\n" + "<table border=\"0\" cellborder=\"0\" cellspacing=\"0\">\n"+
			    	"  <tr><td align=\"left\"><i>"+query.size()+" Queries</i></td></tr>";
		if (query != null && !query.isEmpty()) {
			ArrayList<String> wrap = new ArrayList<String> ();
							
		    for (int j=0; j < query.size(); j++) {
		    	ParseSql   s = query.get(j);
				
				if (!first)
					wrap.add("<tr><td align=\"left\">-----------------</td></tr>\n");
				first = false;
				String sql = s.q.toString();
				String color = "<font color=\"black\">";
						
				if (j == query.size()-1) {
					color="<font color=\"red\">";
				}
				int endBreak;
				for (int lastBreak = 0; lastBreak < sql.length(); lastBreak = endBreak) {
					endBreak = Integer.min(sql.length(), lastBreak + wrapSize);
								
					// A chunk is stretched to the next space if it lies 1 to 19 characters past
					// the cut, e.g. a space at 105 makes the first chunk 0..105. At the end of the
					// string the substring is empty, indexOf gives -1, and nothing is stretched.
					int ind = sql.substring(endBreak).indexOf(" ");
					if (ind > 0 && ind < 20) {
						endBreak += ind;
					}
					wrap.add("<tr><td align=\"left\">" + color + escapeXml(sql.substring(lastBreak, endBreak)) + "</font></td></tr>\n");
				}
		    }
		    for (int i = Integer.max(0,  wrap.size()-15); i < wrap.size(); i++) {
		    	dot += wrap.get(i);
		    }
		} 
		dot += "</table>>];\n";
		return dot;		
	}

	/**
	 * Rows are ordered aggregate columns first, then join columns, then the rest; the three
	 * conditions exclude each other, so each column appears once.
	 */
	public	static String toDot(Table t) {
		String tableName = t.getName();
		String color = "black";
	    String dot = t.getName().replace("$", "")+" [color=\""+color+"\" label=<\n"+
	    		"<table border=\"0\" cellborder=\"1\" cellspacing=\"0\">\n"+
	    		"  <tr><td><i>"+tableName+"</i></td></tr>";
	    
	    for (Column column : t.getColumns())
	    	if (column.isAggregate())
	    		dot += toDot(column);
	    for (Column column : t.getColumns())
	    	if (!column.isAggregate() && column.isJoin())
	    		dot += toDot(column);
	    for (Column column : t.getColumns())
	    	if (!column.isAggregate() && !column.isJoin())
	    		dot += toDot(column);
	    dot += "</table>>];\n";
	    
	    // check columns for links
	    for (Column column : t.getColumns()) {
	    	if (column == null) continue;
	    	for (Column j : column.getJoinColumn()) {
	    		if (j == null) continue;
	    		// When A joins B, emitting A->B stores B->A, so B's later join back to A is
	    		// skipped. The check compares by identity.
	    		if (joins.containsKey(column) && joins.get(column) == j) continue;
	    		dot += toDot(column, j);
	    		joins.put(j, column);
	    	}
	    }
		return dot;
	}
	
    /**
     * The "TABLE:COLUMN" endpoint form attaches the edge to the column's port cell, not to the
     * whole table node.
     */
    private static String toDot(Column c, Column j) {
    	String    column1 = uniqueFullDotId(c);
    	String    column2 = uniqueFullDotId(j);
    	StringBuilder  sb = new StringBuilder();
    	
   		sb.append(column1+"->"+column2);
   		sb.append("[color=\"blue\",penwidth=\"2\" style=solid arrowhead=none]\n");
    	return sb.toString();
	}

	/**
	 * The background is green for aggregates and yellow for join columns, otherwise white; the
	 * text turns red when the schema's lastQueryStartId query generated the column.
	 */
	public	static String toDot(Column c) {
		String name = c.getName();
		String bgcolor = "white";
		String fgcolor = "\"black\"";

		if (c.getAggragate() != null &&  !c.getAggragate().isEmpty()) {
			bgcolor = "green";
		} else if (c.getJoinColumn() != null && !c.getJoinColumn().isEmpty())
			bgcolor = "yellow";
		if (c.getGeneratedByQuery().containsKey(c.getTable().getSchema().lastQueryStartId))
			fgcolor = "\"red\"";
		
	    String dot = trtdbgcolor+bgcolor+"\" port=\""+uniqueDotId(c)+"\"><font color=" +
	    		fgcolor+">" + escapeXml(name)+"</font></td></tr>\n";
	    return dot;
	}
	
	/**
	 * Beyond <, > and &, every character above 0x7e becomes a numeric reference, e.g. 'é' (233)
	 * becomes "&#233;".
	 */
	private static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':         sb.append("&lt;"); break;
                case '>':         sb.append("&gt;"); break;
                case '&':         sb.append("&amp;"); break;
                default:
                    if (c > 0x7e) {
                        sb.append("&#" + ((int)c) + ";");
                    } else sb.append(c);
            }
        }
        return sb.toString();
    }
	
	/**
	 * Quotes and spaces are removed and the result is upper-cased, e.g. table my tab and column x
	 * give MYTAB:X.
	 */
	private static String uniqueFullDotId(Column c) {
		Table t = c.getTable();
		return (t.getName().replace("\"",  "").replace(" ", "").toUpperCase()+":"+uniqueDotId(c));
	}

	private static String uniqueDotId(Column c) {
		return c.getName().replace("\"",  "").replace(" ", "").toUpperCase();
	}

	/**
	 * For example, GRAPHVIZ_HOME=/tmp/gv and name SALES write /tmp/gv/SALES.dot. If the file
	 * cannot be opened, the exception is swallowed and nothing is written.
	 */
	public static void toUserFile(String fileName, String dot) {
		if (!generateDotData) return;
		String fn = gFileName.substring(0, gFileName.lastIndexOf("/")+1);
		fn += fileName.replace("\"", "")+".dot";
			
		try (PrintWriter out = new PrintWriter(fn)){
			out.println(dot);
		} catch (FileNotFoundException e) {
			return;
		}

	}
}
