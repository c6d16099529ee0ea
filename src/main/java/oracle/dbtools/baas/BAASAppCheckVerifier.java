/*
 * Enforces AppCheck attestation on BAAS routes after a basic apiKey presence check. verify maps
 * the URI to a required scope, takes the project id from the path, looks up the app's platform and
 * resolves which AppCheck provider governs the request; token checks run only when that provider
 * is active and its configured scope includes the required one. The X-BAAS-AppCheck token must
 * then validate, name the project as audience, carry the same canonical provider key, match the
 * Flutter instance id when one was bound, and list the required scope. Every rejection is a
 * BAASVerifier.Exception carrying an HTTP status.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.baas.appcheck.AppCheckKeyUtils;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.appcheck.AttestationTokenService;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASAppCheckVerifier implements BAASVerifier {

  private static final String APP_CHECK_HEADER = "X-BAAS-AppCheck";
  private static final String API_KEY_PARAM = "apiKey";
  private static final String INSTANCE_ID_PARAM = "instanceId";
  private static final String INSTANCE_ID_HEADER = "X-BAAS-Instance-Id";
  private static final String INSTANCE_ID_HEADER_ALT = "X-BAAS-InstanceId";
  private static final String SCOPE_CLAIM = "scope";
  private static final String SUBJECT_CLAIM = "sub";
  private static final String FLUTTER_PLATFORM = "flt";
  /**
   * Runtime suffixes probed by hasConfiguredCompositeFlutterProvider when neither an
   * instance-bound nor a legacy Flutter provider exists.
   */
  private static final String[] FLUTTER_RUNTIME_PLATFORMS = {"web", "and", "ios"};
  /**
   * These prefixes are matched anywhere in the URI with contains, not startsWith, by
   * requiredScopeForRequest.
   */
  private static final String ROUTE_IDM = "/_/baas-services/idm/";
  private static final String ROUTE_APPCHECK = "/_/baas-services/appcheck/";
  private static final String ROUTE_DATABASE = "/_/baas-services/database/";
  private static final String ROUTE_DBFS = "/_/baas-services/dbfs/";
  private static final String ROUTE_OCI = "/_/baas-services/oci/";
  private static final String ROUTE_STORAGE = "/_/baas-services/storage/";

  private final Connection conn;
  private final CryptoAgent crypto;
  private final Log log;
  private final AttestationTokenService tokenService;
  private final AppCheckProviderManager providerManager;

  @Inject
  public BAASAppCheckVerifier(Connection conn, Log log, CryptoAgent crypto) {
    this.conn = conn;
    this.log = log;
    this.crypto = crypto;
    this.tokenService = new AttestationTokenService(conn, log);
    this.providerManager = new AppCheckProviderManager(conn, crypto, log);
  }

  @Override
  public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
    String apiKey = req.getParameter(API_KEY_PARAM);
    // Only presence is checked here; whether the key belongs to an active app of the project is
    // checked by fetchPlatformForApp, which runs only for routes that need a scope.
    if (apiKey == null || apiKey.isBlank()) {
      throw new BAASVerifier.Exception(401, "Incorrect API key");
    }
    String requiredScope = requiredScopeForRequest(req);
    if (requiredScope == null || requiredScope.isBlank()) {
      return;
    }
    String projectId = projectIdFromRequestUri(req.getRequestURI());
    if (projectId == null || projectId.isBlank()) {
      throw new BAASVerifier.Exception(400, "Invalid project_id in request path");
    }
    String appPlatform = fetchPlatformForApp(projectId, apiKey);
    ProviderResolution resolution =
        resolveProviderForRequest(projectId, apiKey, appPlatform, requiredScope, req);
    String expectedProviderKey = resolution.providerKey;
    AppCheckProvider provider = resolution.provider;
    // With no provider, or an inactive one, the request passes without any token.
    if (provider == null || !provider.isActive()) {
      return;
    }
    // A provider whose scope config omits the required scope also lets the request through; for
    // example a provider scoped only to baas-storage does not guard idm routes, which need
    // baas-auth.
    if (!providerEnforcesScope(provider, requiredScope)) {
      return;
    }
    String appCheckToken = req.getHeader(APP_CHECK_HEADER);
    if (appCheckToken == null || appCheckToken.isBlank()) {
      throw new BAASVerifier.Exception(401, "Missing X-BAAS-AppCheck");
    }

    JsonObject payload;
    try {
      // Any runtime failure from token validation becomes a 401 with a fixed message.
      payload = tokenService.validateToken(appCheckToken);
    } catch (RuntimeException e) {
      throw new BAASVerifier.Exception(401, "Invalid X-BAAS-AppCheck");
    }
    String aud = payload.getString("aud", null);
    // The aud claim must equal the project id from the path, so a token issued for one project is
    // refused on another.
    if (aud == null || !aud.equals(projectId)) {
      throw new BAASVerifier.Exception(403, "AppCheck audience mismatch");
    }
    String tokenProviderKey = payload.getString("provider", "");
    String canonicalTokenProviderKey;
    try {
      // The token's provider claim is canonicalized before the comparison so it is in the same
      // form as the key built by AppCheckKeyUtils during resolution.
      canonicalTokenProviderKey = AppCheckKeyUtils.canonicalizeProviderKey(tokenProviderKey);
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(403, "Invalid AppCheck token key");
    }
    if (!expectedProviderKey.equals(canonicalTokenProviderKey)) {
      throw new BAASVerifier.Exception(403, "AppCheck key mismatch");
    }
    // expectedSubject is set only when an instance-bound Flutter provider was resolved; then the
    // token's sub must equal the canonical instance id.
    if (resolution.expectedSubject != null && !resolution.expectedSubject.isBlank()) {
      String tokenSubject = payload.getString(SUBJECT_CLAIM, null);
      if (tokenSubject == null || !resolution.expectedSubject.equals(tokenSubject)) {
        throw new BAASVerifier.Exception(403, "AppCheck instance mismatch");
      }
    }
    if (!hasScope(payload, requiredScope)) {
      throw new BAASVerifier.Exception(403, "AppCheck scope missing");
    }
  }

  /**
   * Non-Flutter apps get one key built from platform and apiKey. Flutter apps try, in order, an
   * instance-bound key from the supplied instanceId, then the legacy key tied only to the apiKey.
   * If neither has a provider, a missing or unknown instanceId is rejected only when an active
   * web, and or ios runtime provider enforces the scope; otherwise a null provider is returned and
   * verify lets the request pass.
   */
  private ProviderResolution resolveProviderForRequest(
      String projectId, String apiKey, String appPlatform, String requiredScope, HttpServletRequest req)
      throws BAASVerifier.Exception {
    if (!FLUTTER_PLATFORM.equals(appPlatform)) {
      String providerKey = AppCheckKeyUtils.providerKeyFor(appPlatform, apiKey);
      AppCheckProvider provider = fetchProvider(projectId, providerKey);
      return new ProviderResolution(providerKey, provider, null);
    }

    String rawInstanceId = readInstanceId(req);
    String canonicalInstanceId = null;
    if (rawInstanceId != null && !rawInstanceId.isBlank()) {
      try {
        canonicalInstanceId = AppCheckKeyUtils.canonicalizeInstanceId(rawInstanceId);
      } catch (IllegalArgumentException e) {
        throw new BAASVerifier.Exception(400, "Invalid instanceId: " + e.getMessage());
      }
      String instanceAppId = AppCheckKeyUtils.appIdFromInstanceId(canonicalInstanceId);
      // The app id embedded in the instance id must match the apiKey, ignoring case, so an
      // instance id cannot be reused under another app.
      if (!apiKey.equalsIgnoreCase(instanceAppId)) {
        throw new BAASVerifier.Exception(403, "instanceId appId mismatch");
      }

      String flutterKey = AppCheckKeyUtils.providerKeyForFlutterInstanceId(canonicalInstanceId);
      AppCheckProvider flutterProvider = fetchProvider(projectId, flutterKey);
      if (flutterProvider != null) {
        return new ProviderResolution(flutterKey, flutterProvider, canonicalInstanceId);
      }
    }

    // Fall back to the legacy flutter key that is not bound to an instance.
    String legacyFlutterKey = AppCheckKeyUtils.providerKeyFor(FLUTTER_PLATFORM, apiKey);
    AppCheckProvider legacyProvider = fetchProvider(projectId, legacyFlutterKey);
    if (legacyProvider != null) {
      return new ProviderResolution(legacyFlutterKey, legacyProvider, null);
    }

    // A registered instanceId is only demanded when an active composite
    // flutter provider (web/and/ios) enforces the required scope.
    if (!hasConfiguredCompositeFlutterProvider(projectId, apiKey, requiredScope)) {
      return new ProviderResolution(legacyFlutterKey, null, null);
    }

    // Tells apart an instanceId that was sent but matched no provider from one never sent; both
    // give 401.
    if (rawInstanceId != null && !rawInstanceId.isBlank()) {
      throw new BAASVerifier.Exception(401, "Unknown instanceId");
    }
    throw new BAASVerifier.Exception(401, "Missing instanceId");
  }

  /**
   * True as soon as any of the web, and or ios runtime providers is active and enforces the scope;
   * false when none qualifies.
   */
  private boolean hasConfiguredCompositeFlutterProvider(
      String projectId, String apiKey, String requiredScope) throws BAASVerifier.Exception {
    for (String runtime : FLUTTER_RUNTIME_PLATFORMS) {
      String providerKey = AppCheckKeyUtils.providerKeyForFlutterRuntime(runtime, apiKey);
      AppCheckProvider provider = fetchProvider(projectId, providerKey);
      if (provider != null
          && provider.isActive()
          && providerEnforcesScope(provider, requiredScope)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps lookup failures to statuses: unavailable key store 503, malformed identifier 400,
   * anything else logged and 500. IllegalArgumentException has to be caught before the general
   * RuntimeException branch, as the language requires for a subclass. Callers treat a null result
   * as no provider.
   */
  private AppCheckProvider fetchProvider(String projectId, String providerKey)
      throws BAASVerifier.Exception {
    try {
      return providerManager.getProvider(projectId, providerKey);
    } catch (AppCheckProviderManager.KeyStoreUnavailableException e) {
      throw new BAASVerifier.Exception(503, "Provider configuration store is temporarily unavailable");
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(400, "Invalid provider identifier");
    } catch (RuntimeException e) {
      log.warning(
          "Failed to fetch AppCheck provider. projectId="
              + projectId
              + " provider="
              + providerKey
              + " error="
              + e.getMessage());
      throw new BAASVerifier.Exception(500, "Failed to fetch AppCheck provider");
    }
  }

  private String fetchPlatformForApp(String projectId, String apiKey)
      throws BAASVerifier.Exception {
    // Only active rows count; no matching row means the apiKey is not an active app of this
    // project and is answered with 401.
    final String sql =
        "select app_type from baas_application_metadata where project_id = ? and app_id = ? and active = 1";
    try (PreparedStatement statement = conn.prepareStatement(sql)) {
      statement.setString(1, projectId);
      statement.setString(2, apiKey);
      try (ResultSet resultSet = statement.executeQuery()) {
        if (!resultSet.next()) {
          throw new BAASVerifier.Exception(401, "Incorrect API key");
        }
        // The stored app_type is normalized by AppCheckKeyUtils; an IllegalArgumentException from
        // it becomes a 400 carrying its message.
        return AppCheckKeyUtils.normalizePlatform(resultSet.getString(1));
      }
    } catch (SQLException e) {
      log.warning("Failed to resolve app platform for apiKey=" + apiKey + ": " + e.getMessage());
      throw new BAASVerifier.Exception(500, "Failed to resolve app platform");
    } catch (IllegalArgumentException e) {
      throw new BAASVerifier.Exception(400, e.getMessage());
    }
  }

  /**
   * Checks run in this order, so a URI containing both the idm and the storage prefix gets
   * baas-auth. Null means no scope applies and verify skips AppCheck.
   */
  static String requiredScopeForRequest(HttpServletRequest req) {
    String uri = req.getRequestURI();
    if (uri == null) {
      return null;
    }
    if (uri.contains(ROUTE_IDM) || uri.contains(ROUTE_APPCHECK)) {
      return "baas-auth";
    }
    if (uri.contains(ROUTE_DATABASE)) {
      return "baas-database";
    }
    if (uri.contains(ROUTE_DBFS)
        || uri.contains(ROUTE_OCI)
        || uri.contains(ROUTE_STORAGE)) {
      return "baas-storage";
    }
    return null;
  }

  /**
   * Splits from the /_/baas-services/ marker. For /_/baas-services/idm/idcs/p1/useradd the parts
   * are "", "_", "baas-services", "idm", "idcs", "p1", "useradd", so idm routes take parts[5], p1,
   * skipping the provider segment; /_/baas-services/database/p2/rows yields parts[4], p2. Fewer
   * than five parts, as in /_/baas-services/database, gives null.
   */
  static String projectIdFromRequestUri(String uri) {
    if (uri == null) {
      return null;
    }
    int idx = uri.indexOf("/_/baas-services/");
    if (idx < 0) {
      return null;
    }
    String[] parts = uri.substring(idx).split("/");
    if (parts.length < 5) {
      return null;
    }
    if ("idm".equals(parts[3])) {
      return parts.length > 5 ? parts[5] : null;
    }
    return parts[4];
  }

  /**
   * Accepts the config scope either as a whitespace-separated string or as an array whose string
   * elements are compared; non-string items and other value types never match. For example
   * "baas-auth baas-storage" enforces baas-storage.
   */
  private static boolean providerEnforcesScope(AppCheckProvider provider, String requiredScope) {
    if (provider == null || provider.getConfig() == null || requiredScope == null || requiredScope.isBlank()) {
      return false;
    }
    JsonObject config = provider.getConfig();
    if (!config.containsKey(SCOPE_CLAIM) || config.isNull(SCOPE_CLAIM)) {
      return false;
    }
    JsonValue value = config.get(SCOPE_CLAIM);
    switch (value.getValueType()) {
      case STRING:
        String scopeStr = config.getString(SCOPE_CLAIM, "");
        for (String part : scopeStr.split("\\s+")) {
          if (requiredScope.equals(part)) {
            return true;
          }
        }
        return false;
      case ARRAY:
        for (JsonValue item : config.getJsonArray(SCOPE_CLAIM)) {
          if (item != null
              && item.getValueType() == JsonValue.ValueType.STRING
              && requiredScope.equals(((JsonString) item).getString())) {
            return true;
          }
        }
        return false;
      default:
        return false;
    }
  }

  /**
   * Unlike providerEnforcesScope, the token's scope claim must be a string; an array scope in the
   * token never satisfies the check.
   */
  private static boolean hasScope(JsonObject payload, String requiredScope) {
    if (payload == null || requiredScope == null || requiredScope.isBlank()) {
      return false;
    }
    if (!payload.containsKey(SCOPE_CLAIM) || payload.isNull(SCOPE_CLAIM)) {
      return false;
    }
    JsonValue v = payload.get(SCOPE_CLAIM);
    if (v.getValueType() != JsonValue.ValueType.STRING) {
      return false;
    }
    String scopeStr = payload.getString(SCOPE_CLAIM, "");
    for (String part : scopeStr.split("\\s+")) {
      if (requiredScope.equals(part)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first non-blank of the instanceId parameter, the X-BAAS-Instance-Id header and the
   * X-BAAS-InstanceId header.
   */
  private static String readInstanceId(HttpServletRequest req) {
    if (req == null) {
      return null;
    }
    String byParam = req.getParameter(INSTANCE_ID_PARAM);
    if (byParam != null && !byParam.isBlank()) {
      return byParam;
    }
    String byHeader = getHeaderIgnoreCase(req, INSTANCE_ID_HEADER);
    if (byHeader != null && !byHeader.isBlank()) {
      return byHeader;
    }
    String byAltHeader = getHeaderIgnoreCase(req, INSTANCE_ID_HEADER_ALT);
    if (byAltHeader != null && !byAltHeader.isBlank()) {
      return byAltHeader;
    }
    return null;
  }

  /**
   * Tries a direct lookup first, then scans header names ignoring case; a runtime exception while
   * enumerating is treated as the header being absent.
   */
  private static String getHeaderIgnoreCase(HttpServletRequest req, String headerName) {
    if (req == null || headerName == null || headerName.isBlank()) {
      return null;
    }
    String direct = req.getHeader(headerName);
    if (direct != null) {
      return direct;
    }
    try {
      Enumeration<String> names = req.getHeaderNames();
      while (names != null && names.hasMoreElements()) {
        String candidate = names.nextElement();
        if (candidate != null && candidate.equalsIgnoreCase(headerName)) {
          return req.getHeader(candidate);
        }
      }
    } catch (RuntimeException e) {
      return null;
    }
    return null;
  }

  /**
   * Result of resolveProviderForRequest: the key the token's provider claim must match, the
   * provider, null to skip enforcement, and the instance id that sub must equal, null when none is
   * bound.
   */
  private static final class ProviderResolution {
    private final String providerKey;
    private final AppCheckProvider provider;
    private final String expectedSubject;

    private ProviderResolution(String providerKey, AppCheckProvider provider, String expectedSubject) {
      this.providerKey = providerKey;
      this.provider = provider;
      this.expectedSubject = expectedSubject;
    }
  }
}
