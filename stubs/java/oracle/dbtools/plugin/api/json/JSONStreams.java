/* Stand-in for the ORDS plug-in API: makes JSON writers and readers over character streams (standin.JsonStreams). */
package oracle.dbtools.plugin.api.json;

import java.io.Reader;
import java.io.Writer;

public interface JSONStreams {
    JSONWriter jsonWriter(Writer writer);
    JSONReader jsonReader(Reader reader);
}
