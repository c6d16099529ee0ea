/*
 * Builds dimension hierarchies for a table by following join columns into neighbouring tables,
 * then prints them to standard output. The one-argument entry point handles a table with no stored
 * hierarchies by seeding a path from each join, where the joined column is included only when the
 * start table is not a fact table. For a table with stored hierarchies it delegates to the
 * two-argument form with an empty base path. That form prefixes each stored hierarchy with the
 * base path and recurses through joins into unvisited non-fact tables, then appends the
 * hierarchy's own columns. Results are deduplicated by list equality.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;

public class TraverseHierarchies {
	public static ArrayList<ArrayList<Column>> traverseTableAndGetHierarchies(Table table) { // omit baseHier 
		ArrayList<ArrayList<Column>> res = new ArrayList<ArrayList<Column>>();
		
		if (table == null) return res;
		
		ArrayList<Column> newHier = new ArrayList<Column>();
		
		if (table.getHierarchies() == null || table.getHierarchies().isEmpty()) {
			
			ArrayList<Table> tables = new ArrayList<Table>(); // to prevent cycle
			// Only the start table is marked, so in this branch only joins back to itself are
			// skipped.
			tables.add(table);  // added current table
			
			for (Column col : table.getJoinColumnList()) {
				ArrayList<Column> nextHier = new ArrayList<Column>();  // for joins

				if (!tables.contains(col.getNextDimColumnIfJoin().getTable()) ) {
					
					Column nextCol = col.getNextDimColumnIfJoin();
					if(!table.isFact()) {  // for non fact tables add join columns in hierarchies
						nextHier.add(nextCol);
					}
					
					Table nextTable = nextCol.getTable();
					
					ArrayList<ArrayList<Column>> inter = traverseTableAndGetHierarchies(nextTable, nextHier);
					for (ArrayList<Column> h : inter) {
						if (h.size() > 0 && !res.contains(h)) res.add(h);
					}
				}
			}
			
			if (newHier.size() > 0 && (newHier.size() > 1 || !newHier.get(0).isJoin())) {
				res.add(newHier);
			}
			
		} else {
			res = traverseTableAndGetHierarchies(table, newHier);
		}
		
		printHiers(res);
			
		return res;
	}
	
	/**
	 * Prints each hierarchy's distinct table names joined by "_", then "_AD: " and the column
	 * names joined by "-->". For example, [T.A, T.B, U.C] prints T_U_AD: A-->B-->C.
	 */
	private static void printHiers(ArrayList<ArrayList<Column>> res) {
		System.out.println();
		
		for (ArrayList<Column> hier : res) {
			ArrayList<String> tableNameList = new ArrayList<String>();
			String underscore = "";
			
			for (Column col : hier) {
				if (!tableNameList.contains(col.getTable().getName())) {
					tableNameList.add(col.getTable().getName());
					System.out.print(underscore + col.getTable().getName());
					underscore = "_";
				}
			}
			
			System.out.print("_AD: ");
			String arrow = "";
			
			for (Column col  : hier) {
				System.out.print(arrow + col.getName());
				arrow = "-->";
			}
			
			System.out.println();
		}
	}

	// builds hierarchies prefixed by baseHier, carrying intermediate nodes
	public static ArrayList<ArrayList<Column>> traverseTableAndGetHierarchies(Table table, ArrayList<Column> baseHier) {
		ArrayList<ArrayList<Column>> res = new ArrayList<ArrayList<Column>>();
		// Visited tables are rebuilt from the current path, so cycles are detected only along that
		// path, not across the whole walk.
		ArrayList<Table> tables = new ArrayList<Table>();  // prevents cyclic access to already visited tables
		
		// if the table is already part of the base hierarchy then return an empty list
		for (Column col : baseHier) {
			if (!tables.contains(col.getTable())) tables.add(col.getTable());
		}
		
		if (!tables.contains(table)) {
			tables.add(table);  // added current table
			
			for (ArrayList<Column> hier : table.getHierarchies()) {
				if (hier.size() == 0) continue;
				ArrayList<Column> newHier = new ArrayList<Column>();  // for joins
				newHier.addAll(baseHier);
				
				// For a non-fact table the hierarchy's first column joins the path, which also
				// marks this table as visited in deeper calls.
				if (hier.size() > 0 && !table.isFact()) {
					newHier.add(hier.get(0));
				}
			
				// Every join is followed again for each stored hierarchy, each time with that
				// hierarchy's prefix.
				for (Column col : table.getJoinColumnList()) {
					Table nextTable = null;
					
					if (
							col.isJoin()
							&& !tables.contains(nextTable = col.getNextDimColumnIfJoin().getTable()) // if not visited
							&& !nextTable.isFact()
					) {
						ArrayList<ArrayList<Column>> inter = traverseTableAndGetHierarchies(nextTable, newHier);
						for (ArrayList<Column> h : inter) {
							if (h.size() > 0 && !res.contains(h)) res.add(h);
						}
					}
				}
				
				// A single-column hierarchy made of one join column adds nothing more. Otherwise
				// its columns are appended, skipping those already on the path, so base [X] with
				// hierarchy [A, B] gives [X, A, B].
				if (hier.size() > 1 || !hier.get(0).isJoin()) {
					for (Column c : hier) {
						if (!newHier.contains(c)) newHier.add(c);
					}
				}
	
				// The path is added after the deeper results, so longer chains come before it.
				if(newHier.size() > 0 && !res.contains(newHier)) res.add(newHier);
			}
				
			return res;
		}
		
		return res;
	}
}
