// Stands in for the server state of Oracle Database API for MongoDB (ORDS's oracle.ml.MongoServer): the cursors and
// transactions a tenant keeps open between requests, checked by the listener's monitors. The stand-in engine
// (MongoContext) answers every command in one reply and opens neither, so the checks find nothing to end.
package oracle.ml;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;

public class MongoServer {

  public static String renderException(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /**
   * Ends the cursors of the tenant idle for longer than the cursor timeout.
   */
  public void cursorCheck(MongoSharedServices services, long timeout) {
  }

  /**
   * Aborts the transactions of the tenant open for longer than the transaction timeout.
   */
  public void checkTransactions(MongoSharedServices services, Executor executor, long timeout) {
  }
}
