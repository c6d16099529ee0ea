// Stands in for Oracle JDBC's oracle.sql.json.OracleJsonObject: a JSON object read by OracleJsonFactory.
package oracle.sql.json;

public interface OracleJsonObject extends OracleJsonValue {
  /** The value of the key, or null when the object has no such key. */
  OracleJsonValue get(String key);
}
