// Stands in for Oracle JDBC's oracle.sql.json.OracleJsonNumber: a JSON number read by OracleJsonFactory.
package oracle.sql.json;

public interface OracleJsonNumber extends OracleJsonValue {
  long longValue();
}
