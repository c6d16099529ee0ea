/* Stand-in for ORDS's JSON streams service (the JSONStreams the host injects): writers and readers over parsson. */
package standin;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.NoSuchElementException;

import oracle.dbtools.json.JSONParserEOFException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

final class JsonStreams implements JSONStreams {

    @Override
    public JSONWriter jsonWriter(Writer writer) {
        // ORDS buffers the response: a flush must not commit it, so that the servlet can set the status afterwards
        JsonGenerator out = Json.createGenerator(new FilterWriter(writer) {
            @Override
            public void flush() {
            }
        });
        return new JSONWriter() {
            private String name;

            @Override
            public JSONWriter startObject() {
                if (name != null) {
                    out.writeStartObject(name);
                } else {
                    out.writeStartObject();
                }
                name = null;
                return this;
            }

            @Override
            public JSONWriter endObject() {
                out.writeEnd();
                return this;
            }

            @Override
            public JSONWriter startArray() {
                if (name != null) {
                    out.writeStartArray(name);
                } else {
                    out.writeStartArray();
                }
                name = null;
                return this;
            }

            @Override
            public JSONWriter endArray() {
                out.writeEnd();
                return this;
            }

            @Override
            public JSONWriter propertyName(String propertyName) {
                name = propertyName;
                return this;
            }

            @Override
            public JSONWriter property(String propertyName, String value) {
                if (value == null) {
                    out.writeNull(propertyName);
                } else {
                    out.write(propertyName, value);
                }
                return this;
            }

            @Override
            public void close() {
                out.flush();
            }
        };
    }

    @Override
    public JSONReader jsonReader(Reader reader) {
        JsonParser in = Json.createParser(reader);
        return new JSONReader() {
            @Override
            public boolean hasNext() throws IOException {
                try {
                    return in.hasNext();
                } catch (JsonParsingException e) {
                    throw new JSONParserEOFException(e.getMessage(), e);
                }
            }

            @Override
            public JSONToken next() throws IOException {
                try {
                    return token(in.next(), in);
                } catch (JsonParsingException | NoSuchElementException e) {
                    throw new JSONParserEOFException(e.getMessage(), e);
                }
            }
        };
    }

    private static JSONToken token(JsonParser.Event event, JsonParser in) {
        JSONToken.Type type;
        String text = null;
        Number number = null;
        switch (event) {
            case START_OBJECT: type = JSONToken.Type.START_OBJECT; break;
            case END_OBJECT: type = JSONToken.Type.END_OBJECT; break;
            case START_ARRAY: type = JSONToken.Type.START_ARRAY; break;
            case END_ARRAY: type = JSONToken.Type.END_ARRAY; break;
            case KEY_NAME: type = JSONToken.Type.PROPERTY_NAME; text = in.getString(); break;
            case VALUE_STRING: type = JSONToken.Type.STRING_VALUE; text = in.getString(); break;
            case VALUE_NUMBER: type = JSONToken.Type.NUMERIC_VALUE; number = in.getBigDecimal(); break;
            case VALUE_TRUE: case VALUE_FALSE: type = JSONToken.Type.BOOLEAN_VALUE; break;
            default: type = JSONToken.Type.NULL_VALUE; break;
        }
        String value = text;
        Number num = number;
        return new JSONToken() {
            @Override
            public Type type() {
                return type;
            }

            @Override
            public String propertyName() {
                return value;
            }

            @Override
            public String stringValue() {
                return value;
            }

            @Override
            public Number numberValue() {
                return num;
            }

            @Override
            public boolean booleanValue() {
                return event == JsonParser.Event.VALUE_TRUE;
            }
        };
    }
}
