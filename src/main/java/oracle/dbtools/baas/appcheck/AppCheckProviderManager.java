/*
 * Validates, stores and loads AppCheck provider settings in the DBMS_BAAS key store through PL/SQL
 * calls on a shared JDBC connection. On create, the provider id is canonicalized and checked
 * against the platform, and the config is validated per provider type. The provider is then
 * serialized to JSON, passed through the adapter's convertToKeyStore, and written as a BLOB under
 * the project id with the canonical id as key type. On read, the canonical id is fetched for the
 * project in the session's BAAS_PROJECT_CTX context, passed through convertFromKeyStore and
 * parseProvider, and dropped unless its id matches. Database status codes become null results or
 * distinct exceptions.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.baas.appcheck.AppCheckProvider.Platform;
import oracle.dbtools.baas.appcheck.AppCheckProvider.ProviderType;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Manages AppCheck provider lifecycle through DBMS_BAAS KeyStore.
 */
public class AppCheckProviderManager {
    
    /**
     * Shared by both key store calls; each statement is closed after its call, but the connection
     * itself is never closed here, so its lifecycle stays with the caller.
     */
    private final Connection conn;
    private final Log log;
    /**
     * Converts provider JSON bytes to and from the stored form; built from the CryptoAgent passed
     * in, which is null when the two-argument constructor is used.
     */
    private final AppCheckProviderAdapter adapter;

    /**
     * Needs at least two dot-separated lowercase segments, each starting with a letter:
     * com.example.app matches, while app, Com.example and com.1app do not.
     */
    private static final Pattern ANDROID_PACKAGE_PATTERN = Pattern.compile("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$");
    /**
     * Exactly 64 hex digits, the length of a 32-byte SHA-256 digest written as hex.
     */
    private static final Pattern HEX_64_PATTERN = Pattern.compile("^[a-fA-F0-9]{64}$");
    /**
     * Each of these must be a non-blank string in a Play Integrity service account; they are
     * checked in this order, so the first missing one is the one reported.
     */
    private static final String[] REQUIRED_PLAY_SERVICE_ACCOUNT_FIELDS = new String[] {
        "type",
        "project_id",
        "private_key_id",
        "private_key",
        "client_email",
        "client_id",
        "auth_uri",
        "token_uri",
        "auth_provider_x509_cert_url",
        "client_x509_cert_url",
        "universe_domain"
    };
    
    /**
     * PLSQL block for creating new appcheck secrets
     * 
     */    
    private static final String APPCHECK_CREATE_PLSQL =
        "DECLARE "
            + "  l_response json_object_t; "
            + "  status number; "
            + "  project_id varchar2(100) := ?; "
            + "  key_type varchar2(100) := ?; "
            + "  data_blob blob := ?; "
            + "BEGIN "
            + "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_APPCHECK(project_id, key_type, data_blob, l_response, status); "
            + "  ? := status; "
            + "  ? := l_response.stringify; "
            + "END; ";
            
    /**
     * PLSQL block for fetching appcheck credentials
     * 
     */    
    private static final String SECRET_FETCH_PLSQL =
            "BEGIN\n"
                    + " BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \n"
                    + "END;";
    
    /**
     * No database work happens here; the adapter is created once and reused by every create and
     * get call.
     */
    public AppCheckProviderManager(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.log = log;
        this.adapter = new AppCheckProviderAdapter(crypto);
    }

    /**
     * Leaves the adapter without a CryptoAgent; what conversion does then is decided inside
     * AppCheckProviderAdapter.
     */
    public AppCheckProviderManager(Connection conn, Log log) {
        this(conn, null, log);
    }
    
    /**
     * Create a new AppCheck provider
     */
    public AppCheckProvider createProvider(String projectId, String providerId, 
                                         ProviderType providerType, Platform platform, 
                                         JsonObject config) throws Exception {
        // Delegates with a null enforced list, which is passed unchanged to the AppCheckProvider
        // constructor.
        return createProvider(projectId, providerId, providerType, platform, config, null);
    }

    public AppCheckProvider createProvider(String projectId, String providerId,
                                         ProviderType providerType, Platform platform,
                                         JsonObject config, List<String> enforced) throws Exception {
        // Runs before config validation, so a providerId whose platform disagrees with the
        // platform argument fails with IllegalArgumentException even when the config is also
        // wrong.
        String normalizedProviderId = canonicalProviderKey(providerId, platform);

        // Validate configuration
        try {
            validateConfig(providerType, platform, config);
        } catch (Exception e) {
            // Every validation failure is rethrown as IllegalArgumentException with the same
            // message, so callers can tell bad input apart from the storage failures thrown later
            // as plain Exception.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Create provider with canonical appcheck providerId
        AppCheckProvider provider = new AppCheckProvider(
            normalizedProviderId,
            providerType,
            platform,
            config,
            true,
            enforced
        );
        
        // Convert to encrypted format using adapter
        String encryptedJson = adapter.convertToKeyStore(provider.toJson().toString().getBytes(StandardCharsets.UTF_8));
        
        // Store in DBMS_BAAS KeyStore
        createProviderInKeyStore(projectId, normalizedProviderId, encryptedJson);
        
        // The returned object is the one built here, marked active, not one read back from the key
        // store.
        return provider;
    }
    
    /**
     * Get provider by ID
     */
    public AppCheckProvider getProvider(String projectId, String providerId) throws KeyStoreUnavailableException, IllegalArgumentException {
        // No platform is passed, so only canonicalization happens here and no platform match is
        // checked.
        String normalizedProviderId = canonicalProviderKey(providerId, null);
        // Fetch from DBMS_BAAS KeyStore
        byte[] encryptedCred;
        try {
            // The lookup key is the canonical id alone; the project comes from the
            // BAAS_PROJECT_CTX session context inside the PL/SQL block, not from the projectId
            // argument.
            encryptedCred = fetchProviderFromKeyStore(normalizedProviderId);
        } catch (KeyStoreUnavailableException kse) {
            throw kse;
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch AppCheck provider", e);
        }
        
        // A 404 status or a 200 with no blob both arrive here as null, meaning no provider is
        // stored under this key.
        if (encryptedCred == null) {
            return null;
        }
        
        // Convert from encrypted format using adapter
        AppCheckProvider provider;
        try {
            String decryptedJson = adapter.convertFromKeyStore(encryptedCred);
            provider = adapter.parseProvider(decryptedJson, normalizedProviderId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse AppCheck provider", e);
        }
        // Rejects a stored record whose embedded id differs from the requested key; the comparison
        // ignores case, so ids differing only in letter case still match.
        if (!normalizedProviderId.equalsIgnoreCase(provider.getProviderId())) {
            return null;
        }
        return provider;
    }
    

    /**
     * Throws a plain Exception with a user-facing message at the first failed rule; createProvider
     * turns it into IllegalArgumentException.
     */
    private void validateConfig(ProviderType providerType, Platform platform, JsonObject config) throws Exception {
        // A null config fails here, which also keeps the later config lookups from running on
        // null.
        boolean hasTtl = config != null
            && config.containsKey("ttlSeconds")
            && !config.isNull("ttlSeconds");
        if (!hasTtl) {
            throw new Exception("Provider config requires ttlSeconds");
        }

        try {
            // getInt casts to JsonNumber, so a string such as "60" raises ClassCastException and
            // is reported as not an integer; a fractional number is truncated, so 0.5 becomes 0
            // and fails the > 0 check.
            int ttlSeconds = config.getInt("ttlSeconds");
            if (ttlSeconds <= 0) {
                throw new Exception("ttlSeconds must be > 0");
            }
        } catch (ClassCastException | NullPointerException e) {
            throw new Exception("ttlSeconds must be an integer");
        }

        switch (providerType) {
            case RECAPTCHA_V3:
                if (!isWebPlatform(platform)) {
                    throw new Exception("reCAPTCHA v3 is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("reCAPTCHA v3 requires secretKey");
                }
                if (!config.containsKey("scoreThreshold") || config.isNull("scoreThreshold")) {
                    throw new Exception("reCAPTCHA v3 requires scoreThreshold");
                }
                try {
                    // A non-number such as the string "0.5" makes getJsonNumber throw
                    // ClassCastException, reported as not a number; a number outside 0.0 to 1.0,
                    // such as 1.5, throws IllegalArgumentException, which the catch rethrows so
                    // the range message is kept.
                    double scoreThreshold = config.getJsonNumber("scoreThreshold").doubleValue();
                    if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
                        throw new IllegalArgumentException("scoreThreshold must be between 0.0 and 1.0");
                    }
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }
                    throw new Exception("scoreThreshold must be a number");
                }
                break;

            case RECAPTCHA_ENTERPRISE:
                if (!isWebPlatform(platform)) {
                    throw new Exception("reCAPTCHA Enterprise is only supported for web platform");
                }
                if (!config.containsKey("projectId") || !config.containsKey("apiKey")) {
                    throw new Exception("reCAPTCHA Enterprise requires projectId and apiKey");
                }
                if (!config.containsKey("scoreThreshold") || config.isNull("scoreThreshold")) {
                    throw new Exception("reCAPTCHA Enterprise requires scoreThreshold");
                }
                try {
                    // Same parsing and range rule as for reCAPTCHA v3.
                    double scoreThreshold = config.getJsonNumber("scoreThreshold").doubleValue();
                    if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
                        throw new IllegalArgumentException("scoreThreshold must be between 0.0 and 1.0");
                    }
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }
                    throw new Exception("scoreThreshold must be a number");
                }
                break;

            case TURNSTILE:
                if (!isWebPlatform(platform)) {
                    throw new Exception("Turnstile is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("Turnstile requires secretKey");
                }
                // An explicit JSON null for scoreThreshold is allowed; only a present non-null
                // value is rejected.
                if (config.containsKey("scoreThreshold") && !config.isNull("scoreThreshold")) {
                    throw new Exception("Turnstile config must not include scoreThreshold");
                }
                break;

            case HCAPTCHA:
                if (!isWebPlatform(platform)) {
                    throw new Exception("hCaptcha is only supported for web platform");
                }
                if (!config.containsKey("secretKey")) {
                    throw new Exception("hCaptcha requires secretKey");
                }
                if (config.containsKey("scoreThreshold") && !config.isNull("scoreThreshold")) {
                    throw new Exception("hCaptcha config must not include scoreThreshold");
                }
                break;

            case PLAY_INTEGRITY:
                // Compares against ANDROID directly instead of using isWebPlatform, so a web
                // platform is rejected here.
                if (platform != AppCheckProvider.Platform.ANDROID) {
                    throw new Exception("Play Integrity is only supported for android platform");
                }

                // The returned value is trimmed, so " com.example.app " is checked as
                // com.example.app.
                String packageName = requireNonBlankString(config, "packageName", "Play Integrity requires packageName");
                if (!ANDROID_PACKAGE_PATTERN.matcher(packageName).matches()) {
                    throw new Exception("Play Integrity packageName must follow android format: com.org.app");
                }

                // Accepts either a nested JSON object or a string holding one; the parsed object
                // is only validated and is not written back into config.
                JsonObject serviceAccountJson = requireServiceAccountJson(config);
                validateRequiredServiceAccountFields(serviceAccountJson);

                // The first key with a non-blank string value wins, so sha256CertFingerprint takes
                // precedence over appCertSha256.
                String appCertSha256 = requireNonBlankStringAny(
                    config,
                    new String[] { "sha256CertFingerprint", "appCertSha256" },
                    "Play Integrity requires sha256CertFingerprint"
                );
                // Removes colons and whitespace so the AB:CD:... form counts: 32 colon-separated
                // byte pairs become 64 hex digits, in upper or lower case.
                String normalizedSha = appCertSha256.replace(":", "").replaceAll("\\s+", "");
                if (!HEX_64_PATTERN.matcher(normalizedSha).matches()) {
                    throw new Exception("Play Integrity sha256CertFingerprint must be a 64-hex SHA-256 digest");
                }

                // Only presence and boolean form are checked; the values themselves are not read
                // here.
                requireBoolean(config, "requirePlayRecognized", "Play Integrity requires requirePlayRecognized");
                requireBoolean(config, "requireLicensed", "Play Integrity requires requireLicensed");

                String minDeviceIntegrityLevel = requireNonBlankStringAny(
                    config,
                    new String[] { "minimumDeviceIntegrityLevel", "minDeviceIntegrityLevel" },
                    "Play Integrity requires minimumDeviceIntegrityLevel"
                );
                // Checked after the normalization in isValidPlayIntegrityLevel, so a form like
                // MEETS_DEVICE_INTEGRITY passes although the error lists only the short names.
                if (!isValidPlayIntegrityLevel(minDeviceIntegrityLevel)) {
                    throw new Exception("Play Integrity minimumDeviceIntegrityLevel must be one of: none, basic, device, strong");
                }
                break;

            // These types are rejected outright, after the ttlSeconds check but before any of
            // their own config is examined.
            case DEVICE_CHECK:
                throw new Exception("Device Check is not supported in this build (web-only AppCheck)");

            case APP_ATTEST:
                throw new Exception("App Attest is not supported in this build (web-only AppCheck)");

            // A provider type without its own case passes with only the ttlSeconds check.
            default:
                break;
        }
    }

    private static boolean isWebPlatform(Platform platform) {
        return platform == Platform.WEB;
    }

    /**
     * Rejects a null config, a missing or null key, a non-string value such as a number, and a
     * string that is empty after trimming; returns the trimmed text.
     */
    private static String requireNonBlankString(JsonObject config, String key, String errorMsg) throws Exception {
        if (config == null || !config.containsKey(key) || config.isNull(key)) {
            throw new Exception(errorMsg);
        }
        JsonValue value = config.get(key);
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new Exception(errorMsg);
        }
        String s = config.getString(key, "").trim();
        if (s.isEmpty()) {
            throw new Exception(errorMsg);
        }
        return s;
    }

    /**
     * Tries keys in order and skips blank key names and values that are absent, null, non-string
     * or blank instead of failing on them; fails with errorMsg only when no key yields text.
     * Example: with sha256CertFingerprint set to 123 and appCertSha256 set to a hex string, the
     * hex string is returned.
     */
    private static String requireNonBlankStringAny(JsonObject config, String[] keys, String errorMsg) throws Exception {
        if (config == null || keys == null || keys.length == 0) {
            throw new Exception(errorMsg);
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            if (!config.containsKey(key) || config.isNull(key)) {
                continue;
            }
            JsonValue value = config.get(key);
            if (value.getValueType() != JsonValue.ValueType.STRING) {
                continue;
            }
            String s = config.getString(key, "").trim();
            if (!s.isEmpty()) {
                return s;
            }
        }
        throw new Exception(errorMsg);
    }

    /**
     * An OBJECT value is returned as is; a STRING is trimmed and read with a JSON reader, and text
     * that is not a JSON object, such as an array, fails as invalid JSON. Any other value type
     * fails as missing.
     */
    private static JsonObject requireServiceAccountJson(JsonObject config) throws Exception {
        if (config == null || !config.containsKey("serviceAccountJson") || config.isNull("serviceAccountJson")) {
            throw new Exception("Play Integrity requires serviceAccountJson");
        }
        JsonValue value = config.get("serviceAccountJson");
        if (value.getValueType() == JsonValue.ValueType.OBJECT) {
            return config.getJsonObject("serviceAccountJson");
        }
        if (value.getValueType() == JsonValue.ValueType.STRING) {
            String s = config.getString("serviceAccountJson", "").trim();
            if (s.isEmpty()) {
                throw new Exception("Play Integrity requires serviceAccountJson");
            }
            try {
                return Json.createReader(new StringReader(s)).readObject();
            } catch (Exception e) {
                throw new Exception("Play Integrity serviceAccountJson must be valid JSON", e);
            }
        }
        throw new Exception("Play Integrity requires serviceAccountJson");
    }

    /**
     * A null serviceAccount fails on the first listed field, type; only the first failing field is
     * reported.
     */
    private static void validateRequiredServiceAccountFields(JsonObject serviceAccount) throws Exception {
        for (String field : REQUIRED_PLAY_SERVICE_ACCOUNT_FIELDS) {
            if (serviceAccount == null || !serviceAccount.containsKey(field) || serviceAccount.isNull(field)) {
                throw new Exception("Play Integrity serviceAccountJson missing field: " + field);
            }
            JsonValue value = serviceAccount.get(field);
            if (value.getValueType() != JsonValue.ValueType.STRING) {
                throw new Exception("Play Integrity serviceAccountJson field must be string: " + field);
            }
            String text = serviceAccount.getString(field, "").trim();
            if (text.isEmpty()) {
                throw new Exception("Play Integrity serviceAccountJson field is empty: " + field);
            }
        }
    }

    /**
     * Accepts JSON true or false, or a string equal to true or false after trimming and
     * lower-casing, so " TRUE " passes while "yes", 1 and "" fail.
     */
    private static void requireBoolean(JsonObject config, String key, String errorMsg) throws Exception {
        if (config == null || !config.containsKey(key) || config.isNull(key)) {
            throw new Exception(errorMsg);
        }
        JsonValue value = config.get(key);
        switch (value.getValueType()) {
            case TRUE:
            case FALSE:
                return;
            case STRING:
                String s = config.getString(key, "").trim().toLowerCase();
                if ("true".equals(s) || "false".equals(s)) {
                    return;
                }
                break;
            default:
                break;
        }
        throw new Exception(errorMsg);
    }

    /**
     * Lower-cases and strips underscores, hyphens, spaces and apostrophes before matching, so
     * MEETS_DEVICE_INTEGRITY, meets-device-integrity and "Don't check" all match; null and
     * anything outside the four levels and their spelled-out forms return false.
     */
    private static boolean isValidPlayIntegrityLevel(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase()
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "")
            .replace("'", "");
        switch (normalized) {
            case "none":
            case "dontexplicitlycheckdeviceintegritylevel":
            case "dontcheck":
            case "noexplicitcheck":
            case "nointegritycheck":
            case "basic":
            case "basicintegrity":
            case "meetsbasicintegrity":
            case "device":
            case "deviceintegrity":
            case "meetsdeviceintegrity":
            case "strong":
            case "strongintegrity":
            case "meetsstrongintegrity":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Always canonicalizes through AppCheckKeyUtils; with an expected platform, also requires the
     * platform read from the key to equal the normalized platform value. Flutter composite keys
     * are compared on their runtime platform instead of the outer one. A mismatch throws
     * IllegalArgumentException naming the expected platform.
     */
    static String canonicalProviderKey(String providerId, AppCheckProvider.Platform expectedPlatform) {
        String canonicalProviderId = AppCheckKeyUtils.canonicalizeProviderKey(providerId);
        if (expectedPlatform == null) {
            return canonicalProviderId;
        }

        String expected = AppCheckKeyUtils.normalizePlatform(expectedPlatform.getValue());
        String actualOuterPlatform = AppCheckKeyUtils.platformFromProviderKey(canonicalProviderId);

        if (AppCheckKeyUtils.isFlutterCompositeProviderKey(canonicalProviderId)) {
            String runtime = AppCheckKeyUtils.flutterRuntimePlatformFromProviderKey(canonicalProviderId);
            if (!expected.equals(runtime)) {
                throw new IllegalArgumentException("providerId runtime platform must match platform field: " + expected);
            }
        } else if (!expected.equals(actualOuterPlatform)) {
            throw new IllegalArgumentException("providerId platform must match platform field: " + expected);
        }

        return canonicalProviderId;
    }

    /**
     * Stores the encrypted provider JSON in the project's key store.
     */
    private void createProviderInKeyStore(String projectId, String keyType, String encryptedJson) throws Exception {
        // Checked before any database work, so a blank project id never reaches the PL/SQL call.
        if (projectId == null || projectId.isBlank()) {
            throw new Exception("Missing projectId for AppCheck provider storage");
        }
        try (CallableStatement stmt = conn.prepareCall(APPCHECK_CREATE_PLSQL)) {
            Blob blob = conn.createBlob();
            // Blob positions start at 1, so writing at position 1 stores the whole UTF-8 payload.
            blob.setBytes(1, encryptedJson.getBytes(StandardCharsets.UTF_8));
            
            // Bind order follows APPCHECK_CREATE_PLSQL: project id, key type and data blob in,
            // then the status and stringified response out.
            stmt.setString(1, projectId);
            stmt.setString(2, keyType);
            stmt.setBlob(3, blob);
            stmt.registerOutParameter(4, Types.NUMERIC);
            stmt.registerOutParameter(5, Types.CHAR);
            
            stmt.execute();
            
            int status = stmt.getInt(4);
            String response = stmt.getString(5);
            
            // Only status 200 counts as success; any other status is reported with the procedure's
            // response text. That exception is not a SQLException, so it skips the catch below and
            // is not logged.
            if (status != 200) {
                throw new Exception("Failed to store AppCheck provider in key store: " + response);
            }
        } catch (SQLException e) {
            // Only SQL failures are logged and wrapped; the driver message goes to the log while
            // the thrown message stays generic.
            log.warning("AppCheck provider key store write failed: " + e.getMessage());
            throw new Exception("Failed to store AppCheck provider in key store", e);
        }
    }
    
    private byte[] fetchProviderFromKeyStore(String keyType) throws Exception {
        // Parameters are key type in, blob out and status out; the project is taken from the
        // session's BAAS_PROJECT_CTX context.
        try (CallableStatement stmt = conn.prepareCall(SECRET_FETCH_PLSQL)) {
            stmt.setString(1, keyType);
            stmt.registerOutParameter(2, Types.BLOB);
            stmt.registerOutParameter(3, Types.INTEGER);

            stmt.execute();

            // Status mapping: 200 returns the blob bytes, 404 returns null, 400 and 403 throw
            // IllegalArgumentException, 503 throws KeyStoreUnavailableException, and any other
            // status throws a plain Exception carrying the code.
            int status = stmt.getInt(3);
            if (status == 200) {
                Blob blob = stmt.getBlob(2);
                if (blob == null) {
                    return null;
                }
                // Reads the whole blob from position 1; its length is narrowed to int for
                // getBytes.
                return blob.getBytes(1, (int) blob.length());
            } else if (status == 404) {            
                return null;
            } else if (status == 400) {
                throw new IllegalArgumentException("Invalid Secret Request!");
            } else if (status == 403) {
                throw new IllegalArgumentException("Invalid Project!");
            } else if (status == 503) {
                throw new KeyStoreUnavailableException("AppCheck provider key store is unavailable");
            } else {
                throw new Exception("Failed to fetch AppCheck provider. status=" + status);
            }
        } catch (SQLException e) {
            // The status exceptions above are not SQLExceptions, so they leave unchanged; only
            // driver errors are wrapped here.
            throw new Exception("Failed to fetch AppCheck provider", e);
        }
    }
    
    /**
     * Separates a key store outage (status 503) from missing providers and bad requests, so
     * callers of getProvider can handle it on its own.
     */
    public static final class KeyStoreUnavailableException extends Exception {
        public KeyStoreUnavailableException(String message) {
            super(message);
        }

        public KeyStoreUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
