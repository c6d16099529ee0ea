/* Stand-in for the ORDS plug-in API: a streaming JSON writer; a null property value is written as null. */
package oracle.dbtools.plugin.api.json;

import java.io.IOException;

public interface JSONWriter extends AutoCloseable {
    JSONWriter startObject();
    JSONWriter endObject();
    JSONWriter startArray();
    JSONWriter endArray();
    JSONWriter propertyName(String name);
    JSONWriter property(String name, String value);

    @Override
    void close() throws IOException;
}
