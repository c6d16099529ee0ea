/*
 * Carries the outcome of one attestation check, created only through the allow and block
 * factories. Allow results keep the given score and action; block results always carry score 0.0,
 * no action and an error message. Metadata is copied on the way in and on each full read, so
 * neither the caller's map nor the returned map can change the stored one.
 */
package oracle.dbtools.baas.appcheck;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the result of an attestation verification.
 * 
 * Successful verification = App Check would grant token
 * Failed verification = App Check would deny token
 */
public class AttestationResult {
    
    public enum Decision {
        ALLOW,  // App Check = GRANTED
        BLOCK   // App Check = DENIED
    }
    
    private final Decision decision;
    private final double score;           // Standardized score (0.0-1.0)
    private final String action;          // Action that was verified
    private final Map<String, Object> metadata;  // Provider-specific details
    private final String errorMessage;
    
    private AttestationResult(Decision decision, double score, String action, 
                                 Map<String, Object> metadata, String errorMessage) {
        this.decision = decision;
        this.score = score;
        this.action = action;
        // A null map becomes an empty one, so getMetadata never returns null and a key lookup
        // never runs on a missing map.
        this.metadata = metadata != null ? new HashMap<>(metadata) : new HashMap<>();
        this.errorMessage = errorMessage;
    }

    public static AttestationResult allow(double score, String action) {
        return new AttestationResult(Decision.ALLOW, score, action, null, null);
    }

    public static AttestationResult allow(double score, String action, Map<String, Object> metadata) {
        return new AttestationResult(Decision.ALLOW, score, action, metadata, null);
    }

    public static AttestationResult block(String errorMessage) {
        return new AttestationResult(Decision.BLOCK, 0.0, null, null, errorMessage);
    }

    public static AttestationResult block(String errorMessage, Map<String, Object> metadata) {
        return new AttestationResult(Decision.BLOCK, 0.0, null, metadata, errorMessage);
    }
    
    public Decision getDecision() { return decision; }
    public double getScore() { return score; }
    public String getAction() { return action; }
    public Map<String, Object> getMetadata() { return new HashMap<>(metadata); }
    public String getErrorMessage() { return errorMessage; }
    
    /**
     * Reads the stored map without copying; returns null when the key is absent.
     */
    public Object getMetadata(String key) { return metadata.get(key); }

    public boolean isAllow() { return decision == Decision.ALLOW; }
    public boolean isBlock() { return decision == Decision.BLOCK; }
}
