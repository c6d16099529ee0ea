/* Stand-in for ORDS's error reason type (only passed through). */
package oracle.dbtools.http.errors;

public interface Reason {
}
