/* Stand-in for an ORDS resource: something that can be read. */
package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    InputStream inputStream() throws IOException;
}
