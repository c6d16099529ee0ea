package oracle.analysis.relational;

import oracle.schema.analysis.util.SQLOperations;

/** A composite key: two fact columns that together join two columns of a dimension table. */
public class CK {
	public String factTable;
	public String fk1;
	public String fk2;
	public String dimTable;
	public String pk1;
	public String pk2;

	public CK(String factTable, String fk1, String fk2, String dimTable, String pk1, String pk2) {
		this.factTable = factTable;
		this.fk1 = fk1;
		this.fk2 = fk2;
		this.dimTable = dimTable;
		this.pk1 = pk1;
		this.pk2 = pk2;
	}

	/** The composite join, FACT.FK1=DIM.PK1 and FACT.FK2=DIM.PK2. */
	@Override
	public String toString() {
		// Example: fact F (A, B) and dim D (X, Y) give F.A=D.X and F.B=D.Y, each name as
		// addDoubleQuoteForOracle returns it.
		return join(fk1, pk1) + " and " + join(fk2, pk2);
	}

	private String join(String fk, String pk) {
		return SQLOperations.addDoubleQuoteForOracle(factTable) + "." + SQLOperations.addDoubleQuoteForOracle(fk) + "="
				+ SQLOperations.addDoubleQuoteForOracle(dimTable) + "." + SQLOperations.addDoubleQuoteForOracle(pk);
	}
}
