package oracle.dbtools.baas.crypto;

/**
 * A credential read from a project's key store.
 */
public interface BAASSecretHandler {

    default String getAccessToken() {
        return null;
    }

    default String getClientId() {
        return null;
    }

    default String getDomainURL() {
        return null;
    }
}
