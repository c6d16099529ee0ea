/*
 * A java.util.logging FileHandler whose formatter returns each record's message unchanged, with no
 * level, timestamp or line break added, so callers must supply complete newline-terminated lines;
 * both constructors install this formatter once the superclass has opened its files.
 */
package oracle.ml.jetty;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class MongoAccessLogFileHandler extends FileHandler {

    public MongoAccessLogFileHandler() throws IOException, SecurityException {
        super();
        initFormatter();
    }

    public MongoAccessLogFileHandler(String pattern, int limit, int count) throws SecurityException, IOException {
        super(pattern, limit, count);
        initFormatter();
    }
    
    private void initFormatter () {
        this.setFormatter(new SimpleFormatter() {
            @Override
            public String format(LogRecord arg) {
                return arg.getMessage();
            }});
    }
}
