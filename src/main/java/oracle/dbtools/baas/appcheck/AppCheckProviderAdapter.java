package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * App Check Provider Adapter for encrypted provider storage.
 *
 * Extends BAASSecretStoreAdapter to store encrypted provider configurations.
 *
 * Stored fields (confidential, encrypted):
 * - config
 *
 * Policy metadata (non-confidential):
 * - enforced
 */
public class AppCheckProviderAdapter extends BAASSecretStoreAdapter {

    /**
     * Only "config" is returned by returnConfidentialFields; "enforced" is not listed.
     */
    private static final String CRED_FIELD = "config";

    public AppCheckProviderAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return new String[] { CRED_FIELD };
    }

    /**
     * Create an AppCheckProvider from provider data.
     *
     * @param providerId   Provider ID (e.g., "web|<app-id>")
     * @param providerType Type of provider
     * @param platform     Platform (web/android/ios/flutter)
     * @param config       Provider configuration
     * @return AppCheckProvider instance (inactive by default)
     */
    public AppCheckProvider createProvider(String providerId, AppCheckProvider.ProviderType providerType,
                                          AppCheckProvider.Platform platform, JsonObject config) {
        // This is routed through AppCheckProvider.fromJson so new providers are parsed like stored
        // ones; config must be non-null for JsonObjectBuilder.add.
        JsonObject providerJson = Json.createObjectBuilder()
                .add("providerId", providerId)
                .add("provider", providerType.getValue())
                .add("platform", platform.getValue())
                .add("config", config)
                .add("active", false)
                .add("enforced", Json.createArrayBuilder())
                .build();

        return AppCheckProvider.fromJson(providerJson);
    }

    /**
     * Parse a provider from its stored JSON.
     *
     * @param storedJson Stored JSON string
     * @param providerId Provider ID, used when the JSON has none
     * @return AppCheckProvider instance
     */
    public AppCheckProvider parseProvider(String storedJson, String providerId) {
        // Any failure here is wrapped in a RuntimeException: unparseable or null JSON, or a
        // missing or unknown provider or platform. A malformed "enforced" alone is not a failure.
        try {
            JsonReader reader = Json.createReader(new StringReader(storedJson));
            JsonObject json = reader.readObject();

            // The providerId argument is used only when the stored JSON has none.
            String storedProviderId = json.getString("providerId", providerId);
            AppCheckProvider.ProviderType providerType = AppCheckProvider.ProviderType.fromString(json.getString("provider"));
            AppCheckProvider.Platform platform = AppCheckProvider.Platform.fromString(json.getString("platform"));

            JsonObject config = json.getJsonObject("config");
            boolean active = json.getBoolean("active", false);

            // This reads the same tolerant way as AppCheckProvider.fromJson: non-string and blank
            // entries are skipped, and the constructor then removes duplicates.
            List<String> enforced = new ArrayList<>();
            if (json.containsKey("enforced") && !json.isNull("enforced")) {
                try {
                    JsonArray arr = json.getJsonArray("enforced");
                    if (arr != null) {
                        for (JsonValue v : arr) {
                            if (v == null || v.getValueType() != JsonValue.ValueType.STRING) {
                                continue;
                            }
                            String s = ((JsonString) v).getString();
                            if (s != null && !s.isBlank()) {
                                enforced.add(s);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // malformed "enforced" is ignored
                }
            }

            return new AppCheckProvider(storedProviderId, providerType, platform, config, active, enforced);

        } catch (Exception e) {
            throw new RuntimeException("Failed to parse provider configuration", e);
        }
    }

}
