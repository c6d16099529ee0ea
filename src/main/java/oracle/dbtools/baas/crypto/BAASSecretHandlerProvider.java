package oracle.dbtools.baas.crypto;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads a credential of the request's project from its key store and gives the handler for it.
 */
public abstract class BAASSecretHandlerProvider {

    /** Reads the key-store record of a type (bind 1) of the request's project: bind 2 := data, bind 3 := status. */
    public static final String FETCH_PLSQL =
        "BEGIN BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); END;";

    private final Connection conn;
    private final BAASSecretStoreAdapter adapter;

    protected BAASSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter) {
        this.conn = conn;
        this.adapter = adapter;
    }

    public abstract BAASSecretHandler getHandler() throws GetException;

    /** The decrypted JSON of the key-store record of this type. */
    protected String fetchCredential(String keyType) throws GetException {
        try (CallableStatement stmt = conn.prepareCall(FETCH_PLSQL)) {
            stmt.setString(1, keyType);
            stmt.registerOutParameter(2, Types.BLOB);
            stmt.registerOutParameter(3, Types.INTEGER);
            stmt.execute();
            int status = stmt.getInt(3);
            if (status != 200) {
                throw new GetException(status, "No " + keyType + " credential available (status " + status + ")");
            }
            Blob blob = stmt.getBlob(2);
            return adapter.convertFromKeyStore(blob.getBytes(1, (int) blob.length()));
        } catch (SQLException e) {
            throw new GetException(500, e.getMessage());
        }
    }

    public static class GetException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int code;

        public GetException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
