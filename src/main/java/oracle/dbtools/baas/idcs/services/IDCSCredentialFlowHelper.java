/*
 * Registers a new user in the project's identity domain using the client credentials stored in the
 * project's IDCS app configuration. The constructor reads four required settings and fails at once
 * if any is absent or blank. createUser first gets a service bearer token through a
 * client-credentials token request. It then posts a SCIM self-registration user document to the
 * domain's Me endpoint with that token. Both HTTP exchanges go through sendRequestForJson, which
 * turns send failures, unexpected statuses and unparseable bodies into a FlowException carrying a
 * status code for the caller to relay.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.plugin.api.logging.Log;

public final class IDCSCredentialFlowHelper {

    /**
     * Checked failure carrying the status the caller should report. This class picks 500 for bad
     * configuration, 502 for a bad upstream reply and 503 for an unreachable endpoint, while error
     * statuses from the identity domain are passed through unchanged.
     */
    public static final class FlowException extends Exception {
        public final int statusCode;

        public FlowException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private final Log log;
    private final HttpClient httpClient;
    private final String domainURL;
    private final String clientID;
    private final String clientSecret;
    private final String selfRegistrationProfile;

    public IDCSCredentialFlowHelper(BAAS.Project project, Log log) throws FlowException {
        this.log = log;
        // One client per helper, reused for both the token call and the registration call.
        this.httpClient = HttpClient.newBuilder().build();

        JsonObject idcsConfig = project.getIDCSApp();
        // A project without an IDCS app cannot register anyone whatever the request holds, so this
        // is reported as 500.
        if (idcsConfig == null) {
            throw new FlowException(500, "IDCS configuration not found");
        }

        // Each value must be non-blank after trimming, or construction fails with 500. The domain
        // URL also loses its trailing slashes so endpoint paths starting with "/" can be appended
        // directly.
        this.domainURL = normalizeDomainUrl(getRequiredConfigValue(idcsConfig, "domainURL"));
        this.clientID = getRequiredConfigValue(idcsConfig, "clientID");
        this.clientSecret = getRequiredConfigValue(idcsConfig, "clientSecret");
        this.selfRegistrationProfile = getRequiredConfigValue(idcsConfig, "selfRegistrationProfile");
    }

    /**
     * Returns a fixed confirmation; the registration reply is parsed only to check it and is then
     * discarded. Errors from either the token or the registration step propagate as FlowException.
     */
    public JsonObject createUser(String email, String password, String firstName, String lastName) throws FlowException {
        registerUser(email, password, firstName, lastName);
        return Json.createObjectBuilder().add("message", "User Registered").build();
    }

    private void registerUser(String email, String password, String firstName, String lastName) throws FlowException {
        // A new service token is requested for every registration; none is kept between calls.
        String bearerToken = getServiceBearerToken();
        String reqURL = domainURL + "/admin/v1/Me";

        // SCIM user with the core schema plus the self-registration extension. The email serves
        // both as userName and as the single primary work address, and the extension names the
        // configured profile and records consent as granted.
        JsonObject reqBodyJSON = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder()
                        .add("urn:ietf:params:scim:schemas:core:2.0:User")
                        .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User")
                        .build())
                .add("userName", email)
                .add("name", Json.createObjectBuilder()
                        .add("givenName", firstName)
                        .add("familyName", lastName)
                        .build())
                .add("password", password)
                .add("emails", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", email)
                                .add("type", "work")
                                .add("primary", true)
                                .build())
                        .build())
                .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User",
                        Json.createObjectBuilder()
                                .add("selfRegistrationProfile", Json.createObjectBuilder().add("value", selfRegistrationProfile).build())
                                .add("consentGranted", true)
                                .build())
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + bearerToken)
                .header("Content-Type", "application/scim+json")
                .POST(HttpRequest.BodyPublishers.ofString(reqBodyJSON.toString(), StandardCharsets.UTF_8))
                .build();

        // Both 200 and 201 count as success; any other status throws with the domain's error text
        // as the message.
        sendRequestForJson(request, 200, 201);
    }

    private String getServiceBearerToken() throws FlowException {
        String reqURL = domainURL + "/oauth2/v1/token";
        String requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
        // HTTP Basic credentials: Base64 of "clientID:clientSecret" encoded as UTF-8.
        String encodedCredentials = Base64.getEncoder()
                .encodeToString((clientID + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .header("Authorization", "Basic " + encodedCredentials)
                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();

        JsonObject response = sendRequestForJson(request, 200);
        String token = response.getString("access_token", "");
        // A 200 reply without a non-empty access_token is treated as a bad upstream reply (502),
        // so an empty token is never returned.
        if (token.isEmpty()) {
            throw new FlowException(502, "IDCS token response missing access_token");
        }
        return token;
    }

    /**
     * The status is checked before parsing, so error bodies go to parseErrorMessage and not to the
     * object reader. An accepted status with a blank body yields an empty object rather than an
     * error.
     */
    private JsonObject sendRequestForJson(HttpRequest request, int... expectedStatusCodes) throws FlowException {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            log.warning("IDCS endpoint call failed");
            throw new FlowException(503, "IDCS service unavailable");
        }

        int status = response.statusCode();
        // A null body is normalised to "" so the checks below need no null handling.
        String responseBody = response.body() == null ? "" : response.body();
        boolean expected = isExpectedStatus(status, expectedStatusCodes);
        if (!expected) {
            // The upstream status is kept as is; for example, a 409 from the domain surfaces as
            // FlowException(409, its detail text).
            throw new FlowException(status, parseErrorMessage(responseBody));
        }

        if (responseBody.isBlank()) {
            return Json.createObjectBuilder().build();
        }

        try {
            return Json.createReader(new StringReader(responseBody)).readObject();
        } catch (Exception e) {
            throw new FlowException(502, "Invalid JSON response from IDCS");
        }
    }

    /**
     * Linear scan; an empty list accepts no status.
     */
    private static boolean isExpectedStatus(int status, int... expectedStatusCodes) {
        for (int expected : expectedStatusCodes) {
            if (status == expected) {
                return true;
            }
        }
        return false;
    }

    private static String getRequiredConfigValue(JsonObject idcsConfig, String key) throws FlowException {
        // getString with a default returns "" both for an absent key and for a non-string value,
        // so both are rejected like a blank value.
        String value = idcsConfig.getString(key, "").trim();
        if (value.isEmpty()) {
            throw new FlowException(500, "Missing IDCS configuration: " + key);
        }
        return value;
    }

    private static String normalizeDomainUrl(String domainUrl) throws FlowException {
        String normalized = domainUrl;
        // Removes every trailing slash. Because the input is already trimmed and non-empty, the
        // empty check fires only for a value made entirely of slashes, such as "///".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isEmpty()) {
            throw new FlowException(500, "Invalid IDCS configuration: domainURL");
        }
        return normalized;
    }

    /**
     * Prefers detail, then error, then message. If none is present, or the body is not a JSON
     * object, the raw body becomes the message. A matching key whose value is not a string throws
     * inside the try and also falls back to the raw body.
     */
    private static String parseErrorMessage(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return "IDCS request failed";
        }
        try {
            JsonObject errorObj = Json.createReader(new StringReader(responseBody)).readObject();
            if (errorObj.containsKey("detail")) {
                return errorObj.getString("detail");
            }
            if (errorObj.containsKey("error")) {
                return errorObj.getString("error");
            }
            if (errorObj.containsKey("message")) {
                return errorObj.getString("message");
            }
        } catch (Exception ignored) {
            return responseBody;
        }
        return responseBody;
    }
}
