/*
 * Contract for reading a JSON value at a JSON path string, or for testing whether one is there.
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;

public interface DataSource {
  JsonNode get(String jsonPath);
  boolean exists(String jsonPath);
}
