/*
 * Rejects a request with 401 unless its apiKey parameter is present and BAAS.Request.validApiKey
 * accepts it against the injected connection.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASApiKeyVerifier implements BAASVerifier {

  private final Connection conn;
  private final Log log;
  private static final String _param = "apiKey";

  @Inject
  public BAASApiKeyVerifier(Connection conn, Log log) {
    this.conn = conn;
    this.log = log;
  }

  @Override
  public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
    // getParameter reads both the query string and a form-encoded body, so the key may arrive
    // either way.
    String apiKey = req.getParameter(_param);
    if (apiKey == null || !BAAS.Request.validApiKey(conn, log, apiKey)) {
      throw new BAASVerifier.Exception(401, "Incorrect API key");
    }
  }
}
