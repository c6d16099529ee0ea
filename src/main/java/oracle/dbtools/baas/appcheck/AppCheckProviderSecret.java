/*
 * Holds one AppCheckProvider for use as a BAASSecretHandler, built from an existing provider or
 * from its parts, and renders it as the provider's JSON text through toString.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * Wrapper class to store AppCheck provider as a BAAS secret
 */
public class AppCheckProviderSecret implements BAASSecretHandler {
    
    private final AppCheckProvider provider;
    
    public AppCheckProviderSecret(AppCheckProvider provider) {
        this.provider = provider;
    }
    
    /**
     * Uses the AppCheckProvider constructor that takes no enforced list.
     */
    public AppCheckProviderSecret(String providerId, AppCheckProvider.ProviderType providerType,
                                AppCheckProvider.Platform platform, JsonObject config, boolean active) {
        this.provider = new AppCheckProvider(providerId, providerType, platform, config, active);
    }
    
    public AppCheckProvider getProvider() {
        return provider;
    }
    
    @Override
    public String toString() {
        return provider.toJson().toString();
    }
}
