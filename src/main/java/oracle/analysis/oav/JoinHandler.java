/*
 * Splits a composite join condition on " and " into one OavJoin per piece, each holding two
 * table-column pairs read by JoinString, and answers whether any of them mentions a given table
 * and column.
 */
package oracle.analysis.oav;

import java.util.ArrayList;

import oracle.schema.analysis.util.JoinString;

public class JoinHandler {
	public ArrayList<OavJoin> joins;

	public JoinHandler(String compositeJoinString) throws Exception {
		joins = new ArrayList<>();
		// A string without " and " is rejected, so a single join never reaches this class.
		if (!compositeJoinString.contains(" and ")) {
			throw new Exception("Join Handler expected compsite join and received single join");
		}
		String[] compositeJoins = compositeJoinString.split(" and ");
		for (String internalJoin : compositeJoins) {
			OavJoin join = new OavJoin();
			join.tc1.table = JoinString.getTable1(internalJoin);
			join.tc1.column = JoinString.getColumn1(internalJoin);
			join.tc2.table = JoinString.getTable2(internalJoin);
			join.tc2.column = JoinString.getColumn2(internalJoin);
			joins.add(join);
		}

	}

	public boolean containsTableColumn(String table, String column) {
		for (OavJoin join : joins) {
			if (join.tc1.equals(table, column) || (join.tc2.equals(table, column)))
				return true;
		}
		return false;
	}
}
