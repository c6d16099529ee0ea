/*
 * Validates and canonicalizes the pipe-separated identifiers used for App Check: provider keys of
 * the form platform|appId or flt|runtime|appId, and instance ids of the form runtime|appId|token.
 * Each public accessor first canonicalizes its input and then slices the canonical string, so
 * malformed input makes the accessors throw IllegalArgumentException. The isValid methods turn
 * that exception into false. Platform tokens are trimmed and lowercased with aliases folded, and
 * app ids must be 32 hex characters and are lowercased.
 */
package oracle.dbtools.baas.appcheck;

import java.util.Locale;

/**
 * Shared key helpers for App Check provider and instance ids.
 *
 * providerId format: <platform>|<appId> or flt|<runtime>|<appId>
 * platform tokens: web | ios | and | flt
 */
public final class AppCheckKeyUtils {
    /**
     * Private so the static helpers are never instantiated.
     */
    private AppCheckKeyUtils() {
    }

    /**
     * Maps friendly names onto the four provider tokens: " Android " becomes "and", "Dart" becomes
     * "flt", and anything outside the allowed set throws.
     */
    public static String normalizePlatform(String platform) {
        if (platform == null || platform.isBlank()) {
            throw new IllegalArgumentException("platform is required");
        }
        String p = platform.trim().toLowerCase(Locale.ROOT);
        switch (p) {
            case "web":
            case "ios":
            case "and":
            case "flt":
                return p;
            case "android":
                return "and";
            case "flutter":
            case "dart":
                return "flt";
            default:
                throw new IllegalArgumentException("Unsupported platform token: " + platform + ". Allowed: web, ios, and, flt");
        }
    }

    public static String providerKeyFor(String platform, String appId) {
        return normalizePlatform(platform) + "|" + canonicalizeAppId(appId);
    }

    public static String providerKeyForFlutterRuntime(String runtimePlatform, String appId) {
        return "flt|" + normalizeFlutterRuntimePlatform(runtimePlatform) + "|" + canonicalizeAppId(appId);
    }

    public static boolean isValidProviderKey(String providerId) {
        try {
            canonicalizeProviderKey(providerId);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String canonicalizeProviderKey(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId is required");
        }

        // The limit -1 keeps trailing empty fields, so "web|" splits into two parts and fails on
        // the empty appId instead of collapsing to a single part.
        String[] parts = providerId.trim().split("\\|", -1);

        if (parts.length == 2) {
            String platform = normalizePlatform(parts[0]);
            String appId = canonicalizeAppId(parts[1]);
            return platform + "|" + appId;
        }

        // Three parts are accepted only under flt. The middle runtime must be web, ios or
        // and/android, so flt|flt|appId is rejected.
        if (parts.length == 3) {
            String outerPlatform = normalizePlatform(parts[0]);
            if (!"flt".equals(outerPlatform)) {
                throw new IllegalArgumentException("3-part providerId is only supported for flutter keys: flt|<runtime>|<appId>");
            }
            String runtimePlatform = normalizeFlutterRuntimePlatform(parts[1]);
            String appId = canonicalizeAppId(parts[2]);
            return "flt|" + runtimePlatform + "|" + appId;
        }

        throw new IllegalArgumentException("providerId must be <platform>|<appId> or flt|<runtime>|<appId>, where appId is 32 hex chars");
    }

    public static boolean isFlutterCompositeProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        // After canonicalization only the three-part form has a second separator; for flt|appId
        // the second indexOf returns -1, giving false. Invalid keys throw rather than returning
        // false.
        return key.startsWith("flt|") && key.indexOf('|', key.indexOf('|') + 1) > 0;
    }

    public static String flutterRuntimePlatformFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        String[] parts = key.split("\\|", -1);
        if (parts.length == 3 && "flt".equals(parts[0])) {
            return parts[1];
        }
        throw new IllegalArgumentException("providerId is not a flutter composite key: expected flt|<runtime>|<appId>");
    }

    public static String platformFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        int firstSep = key.indexOf('|');
        return firstSep > 0 ? key.substring(0, firstSep) : key;
    }

    public static String appIdFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        String[] parts = key.split("\\|", -1);
        // The app id is the last field in both the two- and three-part forms.
        return parts[parts.length - 1];
    }

    // instanceId format: <runtimePlatform>|<appId>|<instanceToken>
    public static String canonicalizeInstanceId(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            throw new IllegalArgumentException("instanceId is required");
        }
        // Exactly three fields are required, so a token that contains a pipe is rejected rather
        // than split.
        String[] parts = instanceId.trim().split("\\|", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("instanceId must be in format <runtime>|<appId>|<instanceToken>");
        }

        String runtime = normalizeFlutterRuntimePlatform(parts[0]);
        String appId = canonicalizeAppId(parts[1]);
        // The token is only trimmed, not lowercased, unlike the runtime and app id.
        String instanceToken = parts[2] == null ? "" : parts[2].trim();
        if (instanceToken.isBlank()) {
            throw new IllegalArgumentException("instanceId instance token is required");
        }

        return runtime + "|" + appId + "|" + instanceToken;
    }

    public static boolean isValidInstanceId(String instanceId) {
        try {
            canonicalizeInstanceId(instanceId);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String runtimePlatformFromInstanceId(String instanceId) {
        String canonical = canonicalizeInstanceId(instanceId);
        return canonical.substring(0, canonical.indexOf('|'));
    }

    public static String appIdFromInstanceId(String instanceId) {
        String canonical = canonicalizeInstanceId(instanceId);
        int firstSep = canonical.indexOf('|');
        int secondSep = canonical.indexOf('|', firstSep + 1);
        return canonical.substring(firstSep + 1, secondSep);
    }

    public static String instanceTokenFromInstanceId(String instanceId) {
        String canonical = canonicalizeInstanceId(instanceId);
        // Takes everything after the second separator; for and|<32 hex>|tok1 this yields tok1.
        return canonical.substring(canonical.indexOf('|', canonical.indexOf('|') + 1) + 1);
    }

    /**
     * ANDROID|<32 hex>|tok becomes flt|and|<lowercased hex>, so the token is dropped and only
     * runtime and app id reach the provider key.
     */
    public static String providerKeyForFlutterInstanceId(String instanceId) {
        String canonicalInstance = canonicalizeInstanceId(instanceId);
        String runtime = runtimePlatformFromInstanceId(canonicalInstance);
        String appId = appIdFromInstanceId(canonicalInstance);
        return providerKeyForFlutterRuntime(runtime, appId);
    }

    private static String canonicalizeAppId(String appId) {
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("appId is required");
        }
        String normalizedAppId = appId.trim();
        // matches tests the whole string, so 31 or 33 hex characters, or any non-hex character,
        // fail.
        if (!normalizedAppId.matches("[A-Fa-f0-9]{32}")) {
            throw new IllegalArgumentException("appId must be 32 hex characters");
        }
        // Lowercasing makes app ids that differ only in letter case produce the same key.
        return normalizedAppId.toLowerCase(Locale.ROOT);
    }

    // Accept friendly runtime names and canonicalize to provider platform tokens.
    private static String normalizeFlutterRuntimePlatform(String runtimePlatform) {
        if (runtimePlatform == null || runtimePlatform.isBlank()) {
            throw new IllegalArgumentException("flutter runtime platform is required");
        }
        String normalized = runtimePlatform.trim().toLowerCase(Locale.ROOT);
        // Unlike normalizePlatform, this accepts no flt, flutter or dart, so a runtime can never
        // itself be flutter.
        switch (normalized) {
            case "web":
                return "web";
            case "ios":
                return "ios";
            case "and":
            case "android":
                return "and";
            default:
                throw new IllegalArgumentException(
                        "Unsupported flutter runtime platform: " + runtimePlatform + ". Allowed: web, ios, and/android");
        }
    }
}
