/* Stand-in for ORDS's JSON parser error: the input ended inside a JSON document. */
package oracle.dbtools.json;

import java.io.IOException;

public class JSONParserEOFException extends IOException {
    private static final long serialVersionUID = 1L;

    public JSONParserEOFException(String message, Throwable cause) {
        super(message, cause);
    }
}
