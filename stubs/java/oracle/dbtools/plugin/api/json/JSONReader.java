/* Stand-in for the ORDS plug-in API: a streaming JSON reader giving one token at a time. */
package oracle.dbtools.plugin.api.json;

import java.io.IOException;

public interface JSONReader {
    boolean hasNext() throws IOException;
    JSONToken next() throws IOException;
}
