/*
 * Base type for provider-specific attestation checks: subclasses supply verify, getProviderType
 * and validateConfiguration, and read settings from the shared AppCheckProvider through the config
 * helpers here. Activity, platform and id come straight from that provider.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.JsonObject;

import oracle.dbtools.plugin.api.logging.Log;

public abstract class AttestationProvider {
    
    protected final AppCheckProvider providerConfig;
    protected final Log log;
    
    public AttestationProvider(AppCheckProvider providerConfig, Log log) {
        this.providerConfig = providerConfig;
        this.log = log;
    }
    
    public abstract AttestationResult verify(String token, String action, JsonObject attestationRequestPayload) throws Exception;
    
    public abstract AppCheckProvider.ProviderType getProviderType();
    
    public abstract void validateConfiguration() throws Exception;
    
    protected String getConfigString(String key) {
        JsonObject config = providerConfig.getConfig();
        // Returns null when the key is absent; a present value is read with getString.
        return config.containsKey(key) ? config.getString(key) : null;
    }
    
    protected String getConfigString(String key, String defaultValue) {
        // Only an absent key falls back to the default; a present value is always kept.
        String value = getConfigString(key);
        return value != null ? value : defaultValue;
    }
    
    public boolean isActive() {
        return providerConfig.isActive();
    }
    
    public AppCheckProvider.Platform getPlatform() {
        return providerConfig.getPlatform();
    }
    
    public String getProviderId() {
        return providerConfig.getProviderId();
    }
}
