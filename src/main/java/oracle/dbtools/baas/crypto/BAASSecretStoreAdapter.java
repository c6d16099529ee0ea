package oracle.dbtools.baas.crypto;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

/**
 * Turns a credential's JSON into its key-store form and back: the confidential fields are kept encrypted.
 */
public abstract class BAASSecretStoreAdapter {

    private final CryptoAgent crypto;

    protected BAASSecretStoreAdapter(CryptoAgent crypto) {
        this.crypto = crypto;
    }

    protected abstract String[] returnConfidentialFields();

    public String convertToKeyStore(byte[] plaintext) {
        JsonObject object = Json.createReader(new ByteArrayInputStream(plaintext)).readObject();
        JsonObjectBuilder builder = Json.createObjectBuilder(object);
        for (String field : returnConfidentialFields()) {
            JsonValue value = object.get(field);
            if (value != null && value != JsonValue.NULL) {
                builder.add(field, crypto.encrypt(value.toString()));
            }
        }
        return builder.build().toString();
    }

    public String convertFromKeyStore(byte[] stored) {
        JsonObject object = Json.createReader(new ByteArrayInputStream(stored)).readObject();
        JsonObjectBuilder builder = Json.createObjectBuilder(object);
        for (String field : returnConfidentialFields()) {
            JsonValue value = object.get(field);
            if (value instanceof JsonString) {
                String plain = crypto.decrypt(((JsonString) value).getString());
                builder.add(field, Json.createReader(new StringReader(plain)).readValue());
            }
        }
        return builder.build().toString();
    }
}
