package oracle.dbtools.baas;

import jakarta.json.JsonObject;

/**
 * The status and JSON response a BAASSYS.DBMS_BAAS procedure gives back.
 */
public record PLSQLResponse(int status, JsonObject response) {
}
