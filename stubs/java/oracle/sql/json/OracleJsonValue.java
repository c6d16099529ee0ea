// Stands in for Oracle JDBC's oracle.sql.json.OracleJsonValue: a JSON value read by OracleJsonFactory.
package oracle.sql.json;

public interface OracleJsonValue {
  /**
   * Oracle's enum has more types.
   */
  enum OracleJsonType { OBJECT, ARRAY, STRING, DECIMAL, TRUE, FALSE, NULL }

  OracleJsonType getOracleJsonType();

  default OracleJsonObject asJsonObject() {
    return (OracleJsonObject) this;
  }

  default OracleJsonNumber asJsonNumber() {
    return (OracleJsonNumber) this;
  }
}
