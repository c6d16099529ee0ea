/*
 * Immutable holder for the inputs an authorization check reads: a JSON auth value, the request
 * time and an optional JSON query, each returned unchanged by its accessor.
 */
package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

public final class AuthContext {
  private final JsonNode auth;
  private final Instant requestTime;
  private final JsonNode query; // optional; may be null

  public AuthContext(JsonNode auth, Instant requestTime, JsonNode query) {
    this.auth = auth;
    this.requestTime = requestTime;
    this.query = query;
  }

  /**
   * Leaves query null, so callers of query() must handle null.
   */
  public AuthContext(JsonNode auth, Instant requestTime) {
    this(auth, requestTime, null);
  }

  public JsonNode auth() {
    return auth;
  }

  public Instant requestTime() {
    return requestTime;
  }

  public JsonNode query() {
    return query;
  }
}
