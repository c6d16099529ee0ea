/*
 * Holds one App Check provider's settings: its key, verification type, platform, JSON config,
 * active flag and the scopes where the check is enforced. Instances are immutable; the with
 * methods return new objects built through the main constructor, which also cleans the enforced
 * list. toJson and fromJson convert to and from a JSON object with the keys providerId, provider,
 * platform, config, active and enforced. The enums are written and read by their string values.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents an App Check provider configuration.
 * This class encapsulates all configuration data needed for App Check verification.
 */
public class AppCheckProvider {
    /**
     * Scope names that callers can place in the enforced list and pass to isEnforcedFor.
     */
    public static final String SCOPE_BAAS_AUTH = "baas-auth";
    public static final String SCOPE_BAAS_DATABASE = "baas-database";
    public static final String SCOPE_BAAS_STORAGE = "baas-storage";

    public enum ProviderType {
        RECAPTCHA_V3("recaptchaV3"),
        TURNSTILE("turnstile"),
        HCAPTCHA("hcaptcha"),
        RECAPTCHA_ENTERPRISE("recaptchaEnterprise"),
        PLAY_INTEGRITY("play_integrity"),
        DEVICE_CHECK("device_check"),
        APP_ATTEST("app_attest");

        private final String value;

        ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the trimmed input against each wire value case-sensitively: " turnstile " yields
         * TURNSTILE, but "Turnstile" throws.
         */
        public static ProviderType fromString(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Unknown provider type: null");
            }
            String candidate = value.trim();
            for (ProviderType type : values()) {
                if (type.value.equals(candidate)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown provider type: " + value);
        }
    }

    public enum Platform {
        WEB("web"),
        ANDROID("android"),
        IOS("ios"),
        FLUTTER("flutter");

        private final String value;

        Platform(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Case-insensitive and untrimmed, with dart as an alias of FLUTTER; a null input matches
         * nothing and throws Unknown platform: null. These values (android, flutter) differ from
         * the and/flt tokens in AppCheckKeyUtils.
         */
        public static Platform fromString(String value) {
            if ("dart".equalsIgnoreCase(value)) {
                return FLUTTER;
            }
            for (Platform platform : values()) {
                if (platform.value.equalsIgnoreCase(value)) {
                    return platform;
                }
            }
            throw new IllegalArgumentException("Unknown platform: " + value);
        }
    }

    private final String providerId;
    private final ProviderType providerType;
    private final Platform platform;
    private final JsonObject config;
    private final boolean active;
    private final List<String> enforced;

    public AppCheckProvider(String providerId, ProviderType providerType, Platform platform, JsonObject config, boolean active, List<String> enforced) {
        this.providerId = providerId;
        this.providerType = providerType;
        this.platform = platform;
        this.config = config;
        this.active = active;
        // Null or blank entries are dropped and duplicates merged through a HashSet, so
        // [baas-auth, "", baas-auth] becomes [baas-auth]. The input order is not kept, and the
        // stored list is unmodifiable.
        if (enforced == null || enforced.isEmpty()) {
            this.enforced = List.of();
        } else {
            Set<String> unique = new HashSet<>();
            for (String s : enforced) {
                if (s == null || s.isBlank()) {
                    continue;
                }
                unique.add(s);
            }
            this.enforced = Collections.unmodifiableList(new ArrayList<>(unique));
        }
    }

    public AppCheckProvider(String providerId, ProviderType providerType, Platform platform, JsonObject config, boolean active) {
        this(providerId, providerType, platform, config, active, List.of());
    }

    // ========== Getters ==========

    public String getProviderId() {
        return providerId;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public Platform getPlatform() {
        return platform;
    }

    public JsonObject getConfig() {
        return config;
    }

    public boolean isActive() {
        return active;
    }

    public List<String> getEnforced() {
        return enforced;
    }

    /**
     * Returns true if the given scope is in the enforced list.
     * Empty list means no enforcement in any scope.
     */
    public boolean isEnforcedFor(String requiredScope) {
        // A null or blank scope is never enforced; otherwise the match is exact and
        // case-sensitive.
        return requiredScope != null && !requiredScope.isBlank() && enforced.contains(requiredScope);
    }

    // ========== JSON Serialization ==========

    public JsonObject toJson() {
        JsonArrayBuilder enforcedArr = Json.createArrayBuilder();
        for (String s : enforced) {
            if (s == null || s.isBlank()) {
                continue;
            }
            enforcedArr.add(s);
        }

        // The enums are written by their wire values, so fromJson can read them back with
        // fromString.
        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add("providerId", providerId)
                .add("provider", providerType.getValue())
                .add("platform", platform.getValue())
                .add("config", config)
                .add("active", active)
                .add("enforced", enforcedArr);

        return builder.build();
    }

    /**
     * Parsing of enforced is lenient: non-string entries are skipped, and a non-array value is
     * swallowed, leaving an empty list. The other fields are strict: a missing providerId,
     * provider or platform throws from getString, an unknown type or platform throws from
     * fromString, and active defaults to false when absent.
     */
    public static AppCheckProvider fromJson(JsonObject json) {
        List<String> enforced = new ArrayList<>();
        if (json != null && json.containsKey("enforced") && !json.isNull("enforced")) {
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

        return new AppCheckProvider(
                json.getString("providerId"),
                ProviderType.fromString(json.getString("provider")),
                Platform.fromString(json.getString("platform")),
                json.getJsonObject("config"),
                json.getBoolean("active", false),
                enforced
        );
    }

    // ========== Builder Pattern Helpers ==========

    public AppCheckProvider withUpdatedConfig(JsonObject newConfig) {
        // Each with method copies the other fields into a new instance and leaves the original
        // unchanged. The enforced list passes through the constructor's filtering again.
        return new AppCheckProvider(providerId, providerType, platform, newConfig, active, enforced);
    }

    public AppCheckProvider withActive(boolean active) {
        return new AppCheckProvider(providerId, providerType, platform, config, active, enforced);
    }

    public AppCheckProvider withEnforced(Set<String> enforced) {
        // A null set stays null, which the constructor turns into an empty list.
        return withEnforced(enforced == null ? null : new ArrayList<>(enforced));
    }

    public AppCheckProvider withEnforced(List<String> enforced) {
        return new AppCheckProvider(providerId, providerType, platform, config, active, enforced);
    }

}
