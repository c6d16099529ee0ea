/*
 * Holds a table name and a column name in public fields, with a case-insensitive check against a
 * given pair.
 */
package oracle.analysis.oav;

public class TableCol {
    public String table;
    public String column;

    public TableCol(String table, String column) {
        this.table = table;
        this.column = column;
    }

    public TableCol() {
    }

    /**
     * An overload, not Object.equals. It lowercases both sides with the default locale, so
     * ("SALES", "Id") matches t = "sales", c = "ID"; both fields and both arguments must be
     * non-null.
     */
    public boolean equals(String t, String c) {
        return this.table.toLowerCase().equals(t.toLowerCase()) &&
                this.column.toLowerCase().equals(c.toLowerCase());
    }
}
