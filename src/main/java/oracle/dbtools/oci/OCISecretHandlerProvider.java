/*
 * Builds the OCI request signer from a stored credential. getHandler fetches the "oci" secret
 * through the base provider and parses it as a JSON object. It then passes the tenancy, user,
 * fingerprint and private key strings to OCISignerV1. The log is kept only to hand on to the
 * signer.
 */
package oracle.dbtools.oci;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.plugin.api.logging.Log;

public class OCISecretHandlerProvider extends BAASSecretHandlerProvider {

  private final Log log;

  public OCISecretHandlerProvider(Connection conn, OCISecretStoreAdapter adapter, Log log) {
    super(conn, adapter);
    this.log = log;
  }

  @Override
  public BAASSecretHandler getHandler() throws GetException, IllegalStateException {
    String config = fetchCredential("oci");
    JsonReader reader = Json.createReader(new StringReader(config));
    JsonObject ociConfig = reader.readObject();

    // JsonObject.getString throws if a key is absent or not a string, so the stored JSON must hold
    // all four keys.
    String userId = ociConfig.getString("user_ocid");
    String tenancyId = ociConfig.getString("tenancy_ocid");
    String fingerprint = ociConfig.getString("fingerprint");

    try {
      // Key parsing failures raised by the signer's constructor are reported as
      // IllegalArgumentException.
      return new OCISignerV1(tenancyId, userId, fingerprint, ociConfig.getString("private_key"), log);
    } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("Invalid .pem key used!");
    }

  }
}
