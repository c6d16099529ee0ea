// Stands in for Oracle JDBC's oracle.sql.json.OracleJsonFactory: reads JSON text (with jakarta.json) into
// OracleJsonValue objects; JSON numbers are of type DECIMAL.
package oracle.sql.json;

import java.io.Reader;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

public class OracleJsonFactory {

  public OracleJsonValue createJsonTextValue(Reader in) {
    try (JsonReader reader = Json.createReader(in)) {
      return new Value(reader.readValue());
    }
  }

  /**
   * Every value is both an object and a number here, so asJsonObject() and asJsonNumber() never
   * fail, unlike Oracle JDBC, which throws ClassCastException.
   */
  private static final class Value implements OracleJsonObject, OracleJsonNumber {
    private final JsonValue value;

    Value(JsonValue value) {
      this.value = value;
    }

    @Override
    public OracleJsonType getOracleJsonType() {
      switch (value.getValueType()) {
        case OBJECT: return OracleJsonType.OBJECT;
        case ARRAY: return OracleJsonType.ARRAY;
        case STRING: return OracleJsonType.STRING;
        case NUMBER: return OracleJsonType.DECIMAL;
        case TRUE: return OracleJsonType.TRUE;
        case FALSE: return OracleJsonType.FALSE;
        default: return OracleJsonType.NULL;
      }
    }

    @Override
    public OracleJsonValue get(String key) {
      JsonValue v = value.asJsonObject().get(key);
      return v == null ? null : new Value(v);
    }

    @Override
    public long longValue() {
      return ((JsonNumber) value).longValueExact();
    }

    @Override
    public String toString() {
      return value.toString();
    }
  }
}
