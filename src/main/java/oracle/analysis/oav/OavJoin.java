/*
 * Pairs two table-column references, both created empty so that callers can set their public
 * fields directly.
 */
package oracle.analysis.oav;

public class OavJoin {
    public TableCol tc1 = new TableCol();
    public TableCol tc2 = new TableCol();
}
