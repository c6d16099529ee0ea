/* Stand-in for ORDS's configuration map: configuration values by key, in the order added; a later value of a key wins. */
package oracle.dbtools.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;

public final class ConfigurationMap implements SecureConfiguration {
    private final Map<String, TextOrTextSecret> values;

    private ConfigurationMap(Map<String, ? extends TextOrTextSecret> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public static Builder builder() {
        return new Builder(Map.of());
    }

    public static ConfigurationMap from(Map<String, ? extends TextOrTextSecret> values) {
        return new ConfigurationMap(values);
    }

    public Builder modify() {
        return new Builder(values);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        return values;
    }

    public static final class Builder {
        private final Map<String, TextOrTextSecret> values;

        private Builder(Map<String, TextOrTextSecret> values) {
            this.values = new LinkedHashMap<>(values);
        }

        /** Adds a plain value; a null value adds nothing. */
        public Builder add(String key, String value) {
            return add(key, value == null ? null : new TextImpl(value));
        }

        public Builder add(String key, TextOrTextSecret value) {
            if (value != null) {
                values.put(key, value);
            }
            return this;
        }

        public Builder add(SecureConfiguration configuration) {
            values.putAll(configuration.toMap());
            return this;
        }

        public ConfigurationMap build() {
            return new ConfigurationMap(values);
        }
    }
}
