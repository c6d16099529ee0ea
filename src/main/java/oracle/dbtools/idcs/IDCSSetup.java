/*
 * Provisions an identity domain over its SCIM admin REST API using a caller-supplied bearer token.
 * setupIDCSApps first removes apps and self-registration profiles whose names match the ones this
 * class creates for the project name. It then creates an admin app and a client app, grants each
 * of them app roles looked up by display name, registers a GitHub social identity provider, and
 * creates and activates a self-registration profile. Every request URL is built on the domain URL,
 * which the constructor validates and reduces to a bare https origin. Each helper builds its own
 * HttpClient and sends one request; most throw an Exception on an unexpected status, using the
 * body's detail field when present, while the two search helpers return null instead.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds only the normalized domain URL, the bearer token and a log, all final and set once in the
 * constructor; nothing here changes after construction, so the public methods need no setup call
 * beyond the constructor.
 */
public class IDCSSetup {
    /**
     * Sent as the Bearer value of the Authorization header on every request and stored exactly as
     * passed in.
     */
    private final String accessToken;
    /**
     * Always a bare https origin with a lowercase host and no trailing slash, as produced by
     * validateAndNormalizeDomainURL, so request paths such as /admin/v1/Apps are appended directly
     * after it.
     */
    private final String domainURL;
    /**
     * Only passed on to the ConsoleIDCSHelper built in setupIDCSApps.
     */
    private final Log log;

    /**
     * Validation runs before any field is assigned, so a rejected URL makes construction throw the
     * exception from validateAndNormalizeDomainURL; the token and log are not checked.
     */
    public IDCSSetup(String domainURL, String accessToken, Log log)
            throws Exception {
        this.domainURL = validateAndNormalizeDomainURL(domainURL);
        this.accessToken = accessToken;
        this.log = log;
    }

    static String validateAndNormalizeDomainURL(String url)
            throws Exception {
        // Null and blank input are rejected before parsing; a malformed trimmed string fails in
        // the URI constructor with URISyntaxException instead of IllegalArgumentException.
        if (url == null ||
                url.trim().isEmpty())
            throw new IllegalArgumentException("IDCS domain URL is required");
        URI    uri    = new URI(url.trim());
        String scheme = uri.getScheme();
        String host   = uri.getHost();
        String path   = uri.getPath();
        // Because the constant is the receiver, a URL with no scheme gives a null scheme here and
        // is rejected rather than throwing NullPointerException.
        if (!"https".equalsIgnoreCase(scheme))
            throw new IllegalArgumentException("IDCS domain URL must use HTTPS");
        // getHost returns null when the authority cannot be parsed as a server host, and the null
        // test must come first so isAllowedIDCSHost never receives null.
        if (host == null ||
                !isAllowedIDCSHost(host))
            throw new IllegalArgumentException("IDCS domain host is not permitted");
        // The rebuild below keeps only scheme and host, so credentials, a query or a fragment
        // would be silently lost; rejecting them makes the caller see that the input was not a
        // plain origin.
        if (uri.getRawUserInfo() != null ||
                uri.getRawQuery() != null ||
                uri.getRawFragment() != null)
            throw new IllegalArgumentException("IDCS domain URL must not include credentials, query, or fragment");
        if (path != null &&
                !path.isEmpty() &&
                !"/".equals(path))
            throw new IllegalArgumentException("IDCS domain URL must not include a path");
        return new URI("https", null, host.toLowerCase(Locale.ROOT), -1, null,
                       null, null).toString();
    }

    /**
     * The leading dot in the suffix means a host must have at least one label before
     * identity.oraclecloud.com: xidentity.oraclecloud.com and identity.oraclecloud.com itself both
     * fail, while abc.identity.oraclecloud.com passes.
     */
    private static boolean isAllowedIDCSHost(String host) {
        return host.toLowerCase(Locale.ROOT)
                   .endsWith(".identity.oraclecloud.com");
    }


    /**
     * Grants one app role to the given app: roleName is resolved to a role id by scanning the
     * Resources array of a listAppRoles response, then a SCIM Grant with mechanism
     * ADMINISTRATOR_TO_APP is POSTed naming the app as grantee. Callers fetch the role listing
     * once and pass the same object for several roles, so granting six roles costs one listing and
     * six POSTs.
     */
    private void addAppRole(String appID, String roleName, JsonObject listAppRolesResponse)
            throws Exception {
        JsonArray rolesList = listAppRolesResponse.getJsonArray("Resources");
        String roleID = null;

        // Matching on displayName is exact and case-sensitive, and the loop stops at the first
        // hit, so if two roles share a display name the earlier one in the array is granted.
        for (int i = 0; i < rolesList.size(); i++) {
            JsonValue role = rolesList.get(i);
            String name = role.asJsonObject().getString("displayName");

            if (name.equals(roleName)) {
                roleID = role.asJsonObject().getString("id");
                break;
            }
        }

        // The Grants endpoint takes the SCIM Grant schema and media type, set in the body and
        // headers below.
        String reqURL = domainURL + "/admin/v1/Grants";
        String[] schemas = new String[] {"urn:ietf:params:scim:schemas:oracle:idcs:Grant"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject app = Json.createObjectBuilder()
                .add("value", "IDCSAppId")
                .build();
        JsonObject grantee = Json.createObjectBuilder()
                .add("type", "App")
                .add("value", appID)
                .build();
        JsonObject entitlement = Json.createObjectBuilder()
                .add("attributeName", "appRoles")
                .add("attributeValue", roleID)
                .build();

        // The body ties three references together: the fixed app reference, the target app by id
        // as grantee, and the resolved role id under the appRoles entitlement attribute.
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("grantMechanism", "ADMINISTRATOR_TO_APP")
                .add("app", app)
                .add("grantee", grantee)
                .add("entitlement", entitlement)
                .build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(),
                        StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            // The body is parsed as one JSON object whatever the status, so an error body that is
            // not a JSON object makes readObject throw a parsing exception instead of the status
            // message below.
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            // Only 201 Created counts as success; any other status throws, with the server's
            // detail text replacing the fixed message when the body has one.
            if (statusCode != 201) {
                String message = "Unable to add role to the app!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fetches the domain's app roles with a single unfiltered GET and returns the whole parsed
     * response; addAppRole searches its Resources array by display name, and any status other than
     * 200 throws.
     */
    private JsonObject listAppRoles()
            throws Exception {
        String reqURL = domainURL + "/admin/v1/AppRoles";

        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + accessToken)
                .GET()
                .build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            if (statusCode != 200) {
                String message = "Unable to list all the roles available!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
            // Returned whole rather than as a role map, so each addAppRole call repeats its own
            // linear search over the same array.
            return jwtObj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates the project's admin app, a confidential OAuth client allowed just the JWT-bearer and
     * client_credentials grants, then grants it the Identity Domain Administrator role. The
     * returned object is the create response, whose name and clientSecret fields setupIDCSApps
     * reads as the admin client id and secret.
     */
    private JsonObject createAdminApp(String projectName)
            throws Exception {
        String[] schemas = new String[] {"urn:ietf:params:scim:schemas:oracle:idcs:App"};
        String[] grants = new String[] {"urn:ietf:params:oauth:grant-type:jwt-bearer", "client_credentials"};

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArray jsonGrants = Json.createArrayBuilder(Arrays.asList(grants)).build();
        JsonObject template = Json.createObjectBuilder()
                .add("value", "CustomWebAppTemplateId")
                .build();

        // The ADMIN suffix must stay in step with the names getProjectApps matches: for project
        // shop the display name is shopADMIN, and if the two drift apart cleanDomain will no
        // longer find this app.
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("displayName", projectName + "ADMIN")
                .add("description", projectName + " domain administrator app")
                .add("schemas", jsonSchemas)
                .add("isOAuthClient", true)
                .add("clientType", "confidential")
                .add("allowedGrants", jsonGrants)
                .add("isOAuthResource", false)
                .add("isLoginTarget", false)
                .add("loginMechanism", "OIDC")
                .add("trustScope", "Account")
                .add("basedOnTemplate", template)
                .add("active", true)
                .add("BypassConsent", false)
                .add("isWebTierPolicy", false)
                .add("allowOffline", true)
                .add("isMobileTarget", false)
                .add("showInMyApps", false)
                .add("clientIPChecking", "anywhere")
                .build();

        // The role grant refers to the id in this response, so the app must be created before
        // roles can be listed and granted; a failure in either later step leaves the app created.
        JsonObject jwtObj = createApp(jsonBody);
        String adminAppID = jwtObj.getString("id");
        JsonObject listAppRolesResponse = listAppRoles();
        addAppRole(adminAppID, "Identity Domain Administrator", listAppRolesResponse);
        return jwtObj;
    }
    
    /**
     * Creates the project's client app as a confidential OAuth client that is also an OAuth
     * resource with audience projectName, trustScope Explicit rather than Account, and
     * refresh_token, password and authorization_code grants on top of the admin app's two. It then
     * grants the app six app roles from a single role listing and returns the create response,
     * whose name and clientSecret become the sdk credentials.
     */
    private JsonObject createClientApp(String projectName, String redirectURI, String errorURI)
            throws Exception {
        String[] schemas = new String[] {"urn:ietf:params:scim:schemas:oracle:idcs:App"};
        String[] grants = new String[] {"urn:ietf:params:oauth:grant-type:jwt-bearer",
                                        "client_credentials",
                                        "refresh_token",
                                        "password",
                                        "authorization_code"};
        // The single redirect URI is wrapped in a one-element array because redirectUris is a list
        // field.
        String[] redirectUri = new String[] {redirectURI};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArray jsonGrants = Json.createArrayBuilder(Arrays.asList(grants)).build();
        JsonArray jsonRedirectUri = Json.createArrayBuilder(Arrays.asList(redirectUri)).build();
        // The app publishes a single custom scope, baas-snapshot, as a one-element array of value
        // and description objects.
        JsonArray jsonBaasScope = Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("value", "baas-snapshot")
                        .add("description", "BAAS Snapshot token"))
                .build();
        // The normalized domain URL from the constructor is the only secondary audience entry.
        JsonArray jsonSecondaryAudience = Json.createArrayBuilder().add(domainURL).build();
        JsonObject template = Json.createObjectBuilder()
                .add("value", "CustomWebAppTemplateId")
                .build();

        // The CLIENT suffix pairs with the name getProjectApps matches during cleanup; for project
        // shop the display name is shopCLIENT.
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("displayName", projectName + "CLIENT")
                .add("description", projectName + " client app")
                .add("schemas", jsonSchemas)
                .add("isOAuthClient", true)
                .add("clientType", "confidential")
                .add("allowedGrants", jsonGrants)
                .add("isOAuthResource", true)
                .add("isLoginTarget", false)
                .add("loginMechanism", "OIDC")
                .add("trustScope", "Explicit")
                .add("basedOnTemplate", template)
                .add("active", true)
                .add("bypassConsent", false)
                .add("isWebTierPolicy", false)
                .add("isMobileTarget", false)
                .add("showInMyApps", false)
                .add("clientIPChecking", "anywhere")
                .add("allowOffline", true)
                .add("accessTokenExpiry", 60)
                .add("refreshTokenExpiry", 604800)
                .add("redirectUris", jsonRedirectUri)
                .add("audience", projectName)
                .add("scopes", jsonBaasScope)
                .add("secondaryAudiences", jsonSecondaryAudience)
                .add("allUrlSchemesAllowed", true)
                .build();

        // Same order as the admin app: create, list roles once, then grant each role from that one
        // listing.
        JsonObject jwtObj = createApp(jsonBody);
        String clientAppID = jwtObj.getString("id");
        JsonObject listAppRolesResponse = listAppRoles();
        // Each name must equal a role's displayName exactly. The first failing grant throws out of
        // the loop below, leaving the app and any roles already granted in place.
        String[] rolesToAdd = new String[] {"Signin", 
                "Reset Password",
                "Self Registration",
                "Forgot Password",
                "Me",
                "Verify Email"};

        for (int i = 0; i < rolesToAdd.length; i++)
            addAppRole(clientAppID, rolesToAdd[i], listAppRolesResponse);

        return jwtObj;
    }


    /**
     * POSTs an app body to the Apps endpoint and returns the parsed created resource, from which
     * callers read id, name and clientSecret. A status other than 201 throws the fixed message
     * after the body has been parsed.
     */
    private JsonObject createApp(JsonObject jsonBody)
            throws Exception {
        String reqURL = domainURL + "/admin/v1/Apps";
        
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(),
                        StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();

            reader.close();

            if (statusCode != 201) {
                String message = "Unable to create app!";
                throw new Exception(message);
            }

            return jwtObj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates a self-registration profile posted as inactive, then activates it with a separate
     * PATCH through changeRegistrationProfileStatus once the server has assigned an id. The
     * profile allows any email domain, shows on the login page and uses the domain's /ui/v1/verify
     * page as its redirect, with numberOfDaysRedirectUrlIsValid set to 7.
     */
    private JsonObject createSelfRegistrationProfile(String projectName)
            throws Exception {
        String[] schemas = new String[] {"urn:ietf:params:scim:schemas:oracle:idcs:SelfRegistrationProfile"};
        String[] allowedDomains = new String[] {"all"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArray jsonAllowedDomains = Json.createArrayBuilder(Arrays.asList(allowedDomains)).build();
        JsonObject displayNameJson = Json.createObjectBuilder()
                .add("default", true)
                .add("locale", "en-US")
                .add("value", projectName + "BaaS profile")
                .build();
        // The consent text is a fixed HTML snippet in a single en-US entry marked default,
        // matching the shape of the display name entry above.
        JsonObject consentTextJson = Json.createObjectBuilder()
                .add("default", true)
                .add("locale", "en-US")
                .add("value", "<p>Example Vendor Inc.</p>")
                .build();
        JsonArray displayName = Json.createArrayBuilder().add(displayNameJson).build();
        JsonArray consentText = Json.createArrayBuilder().add(consentTextJson).build();
        JsonObject emailTemplate = Json.createObjectBuilder()
                .add("value", "MeRegisterVerifyEmail")
                .build();

        // The name suffix must stay in step with getProjectSelfRegistrationProfile: project shop
        // gives shopprofile, the exact name cleanup looks for.
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("active", false)
                .add("activationEmailRequired", false)
                .add("allowedEmailDomains", jsonAllowedDomains)
                .add("consentTextPresent", true)
                .add("displayName", displayName)
                .add("name", projectName + "profile")
                .add("numberOfDaysRedirectUrlIsValid", 7)
                .add("redirectUrl", domainURL + "/ui/v1/verify")
                .add("schemas", jsonSchemas)
                .add("consentText", consentText)
                .add("emailTemplate", emailTemplate)
                .add("showOnLoginPage", true)
                .build();

        String reqURL = domainURL + "/admin/v1/SelfRegistrationProfiles";
        
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(),
                        StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            // If creation fails the server's detail text is preferred; if the later activation
            // fails its exception propagates and the created profile stays inactive.
            if (statusCode != 201) {
                String message = "Unable to create self registration profile!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }

            String profileID = jwtObj.getString("id");
            // Activation needs the id from the create response, so it can only follow a 201.
            changeRegistrationProfileStatus(profileID, true);
            return jwtObj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Searches apps whose displayName starts with projectID, using the SCIM sw operator. It
     * returns the parsed body on 200 and null on any other status or on any exception, so callers
     * must treat null as a failed search rather than an empty result.
     */
    private JsonObject getApps(String projectID) {
        // For project shop the filter is displayName sw "shop", which URLEncoder turns into
        // displayName+sw+%22shop%22 for the query string.
        String filterValue = "displayName sw \"" + projectID + "\"";
        String encodedFilter = URLEncoder.encode(filterValue, StandardCharsets.UTF_8);
        String reqURL = domainURL + "/admin/v1/Apps" + "?filter=" + encodedFilter;

        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/scim+json")
                .GET()
                .build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            // The body is parsed only on 200; for other statuses it is left unread and null is
            // returned.
            if(statusCode == 200){
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
            }
            return jwtObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern as getApps, but filters self-registration profiles on name sw the project id,
     * with the same null-on-failure contract.
     */
    private JsonObject getSelfRegistrationProfiles(String projectID) {
        String filterValue = "name sw \"" + projectID + "\"";
        String encodedFilter = URLEncoder.encode(filterValue, StandardCharsets.UTF_8);
        String reqURL = domainURL + "/admin/v1/SelfRegistrationProfiles" + "?filter=" + encodedFilter;

        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/scim+json")
                .GET()
                .build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            if(statusCode == 200){
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
            }
            return jwtObj;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Narrows the prefix search to exact matches: of the profiles whose name starts with the
     * project name, only those named exactly name plus profile are kept. For cleanup of shop, a
     * profile named shop2profile is returned by the search but fails the equality test and is left
     * alone. A null search result becomes an exception; the list may be empty.
     */
    private ArrayList<String> getProjectSelfRegistrationProfile(String name)
            throws Exception {
        JsonObject res = getSelfRegistrationProfiles(name);
        if (res == null)
            throw new Exception("Unable to fetch self registration profiles.");
        JsonArray appArr = res.getJsonArray("Resources");
        String[] nameArray = new String[] {name + "profile"};
        ArrayList<String> iDArray = new ArrayList<String>();

        for (int i = 0; i < appArr.size(); i++) {
            JsonObject socialIdp = appArr.getJsonObject(i);

            for (String expectedName : nameArray) {
                if (socialIdp.getString("name").equals(expectedName))
                    iDArray.add(socialIdp.getString("id"));
            }
        }
        return iDArray;
    }

    /**
     * Keeps only apps whose display name is exactly name plus ADMIN or name plus CLIENT among
     * those the prefix filter returned. For shop, shopADMIN and shopCLIENT match while shopADMIN2
     * and shop2CLIENT do not. A null search result becomes an exception.
     */
    private ArrayList<String> getProjectApps(String name)
            throws Exception {
        JsonObject res = getApps(name);
        if (res == null)
            throw new Exception("Unable to fetch apps from the domain.");
        JsonArray appArr = res.getJsonArray("Resources");
        String[] nameArray = new String[] {name + "ADMIN", name + "CLIENT"};
        ArrayList<String> appIDArray = new ArrayList<String>();

        for (int i = 0; i < appArr.size(); i++) {
            JsonObject socialIdp = appArr.getJsonObject(i);

            // Both expected names are checked against each app, and since the two names differ an
            // app's id is added at most once.
            for (String expectedName : nameArray) {
                if (socialIdp.getString("displayName").equals(expectedName))
                    appIDArray.add(socialIdp.getString("id"));
            }
        }
        return appIDArray;
    }

    /**
     * Sets an app's active flag by PUTting an AppStatusChanger resource at the app's id, sent as
     * application/json rather than the SCIM media type. The body is parsed only when the status is
     * not 200, to take its detail text for the thrown exception.
     */
    private void changeAppStatus(String id, boolean active)
            throws Exception {
        String reqURL = domainURL + "/admin/v1/AppStatusChanger/" + id;
        String[] schemas = new String[] {"urn:ietf:params:scim:schemas:oracle:idcs:AppStatusChanger"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("id", id)
                .add("active", active)
                .add("schemas", jsonSchemas)
                .build();
        
        Map<String, String> headers = Map.of("Content-Type", "application/json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            InputStream responseBody = response.body();
            if (statusCode != 200) {
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                String message = "Internal server error!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sets a profile's active flag with a SCIM PatchOp that replaces the active attribute. It is
     * used both to activate a new profile and, during cleanup, to deactivate one before deletion.
     * Only 200 counts as success, and the body is parsed for every status.
     */
    private void changeRegistrationProfileStatus(String id, boolean active)
            throws Exception {
        String[] schemas = new String[] {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject operationJson = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "active")
                .add("value", active)
                .build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();

        String reqURL = domainURL + "/admin/v1/SelfRegistrationProfiles/" + id;
        
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .method("PATCH",HttpRequest.BodyPublishers.ofString(jsonBody.toString(),
                        StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 200) {
                String message = "Unable to activate self registration profile!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * DELETEs an app by id and expects 204 No Content; any other status throws, with the detail
     * text when the body has one.
     */
    private void deleteApp(String id)
            throws Exception {
        String reqURL = domainURL + "/admin/v1/Apps/" + id;

        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + accessToken)
                .DELETE()
                .build();

        try {
            JsonObject jwtObj = null;

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            // A 204 response has no body, so the body is read and parsed only on the error path.
            if (statusCode != 204) {
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                String message = "Unable to delete app!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same as deleteApp for a self-registration profile, also expecting 204 and parsing the body
     * only on failure.
     */
    private void deleteProfile(String id)
            throws Exception {
        String reqURL = domainURL + "/admin/v1/SelfRegistrationProfiles/" + id;

        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/scim+json")
                .DELETE()
                .build();

        try {
            JsonObject jwtObj = null;

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            if (statusCode != 204) {
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                String message = "Unable to delete self registration profile!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Runs deactivation then deletion, ignoring failures of each step separately, so a failed
     * deactivation still lets the delete be tried and nothing is reported to the caller.
     */
    private void deactivateAndDeleteApp(String id) {
        try {
            changeAppStatus(id, false);
        } catch (Exception e) {
        }

        try {
            deleteApp(id);
        } catch (Exception e) {
        }
    }

    /**
     * Profile counterpart of deactivateAndDeleteApp: deactivate through the PATCH helper, then
     * delete, with both failures ignored.
     */
    private void deactivateAndDeleteProfile(String id) {
        try {
            changeRegistrationProfileStatus(id, false);
        } catch (Exception e) {
        }

        try {
            deleteProfile(id);
        } catch (Exception e) {
        }
    }

    /**
     * Throws only if the app search fails; each deletion is best-effort through
     * deactivateAndDeleteApp.
     */
    private void deleteProjectApps(String name)
            throws Exception {
        ArrayList<String> apps = getProjectApps(name);
        for (String id : apps) {
            deactivateAndDeleteApp(id);
        }
    }

    /**
     * Throws only if the profile search fails; each deletion is best-effort through
     * deactivateAndDeleteProfile.
     */
    private void deleteProjectProfiles(String name)
            throws Exception {
        ArrayList<String> profiles = getProjectSelfRegistrationProfile(name);
        for (String id : profiles) {
            deactivateAndDeleteProfile(id);
        }
    }

    /**
     * Best-effort removal of the project's apps and then its profiles. A failed app pass does not
     * stop the profile pass, and no error reaches the caller, so setup goes on even if old entries
     * remain.
     */
    private void cleanDomain(String projectName) {
        try {
            deleteProjectApps(projectName);
        } catch (Exception e) {
        }

        try {
            deleteProjectProfiles(projectName);
        } catch (Exception e) {
        }
    }

    /**
     * POSTs the given metadata object unchanged to the SocialIdentityProviderMetadata endpoint and
     * expects 201; the body is parsed only on failure, to pick up the detail text.
     */
    private void addCustomSocialIDP(JsonObject metadata)
            throws Exception {
        String reqURL = domainURL + "/admin/v1/SocialIdentityProviderMetadata";

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(metadata.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            if (statusCode != 201) {
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                String message = "Unable to add custom socail IDP!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Describes a GitHub login provider as a three-phase OAuth flow (authorize, token, user info),
     * each phase with its URL, headers and parameters. It takes the user's id from the email
     * attribute and maps the provider's name attribute to given_name. Java does not expand the
     * ${...} strings; they are sent literally as part of the metadata. cleanDomain removes apps
     * and profiles only, so each setup run posts this provider again.
     */
    private void addGithubIDP() {
        JsonObject jsonObject = Json.createObjectBuilder()
                .add("type", "GitHub")
                .add("status", "enabled")
                .add("idAttribute", "email")
                .add("capabilities", Json.createArrayBuilder()
                        .add("login"))
                .add("authorizePhase", Json.createObjectBuilder()
                        .add("loginScopes", "read:user user:email")
                        .add("url", "http://github.com/login/oauth/authorize"))
                .add("authorizePhaseParameters", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "${socialIdentityProvider.consumerKey}")
                                .add("name", "client_id"))
                        .add(Json.createObjectBuilder()
                                .add("value", "code")
                                .add("name", "response_type"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${scope}")
                                .add("name", "scope"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${state}")
                                .add("name", "state"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${redirectUri}")
                                .add("name", "redirect_uri")))
                .add("tokenPhase", Json.createObjectBuilder()
                        .add("url", "https://github.com/login/oauth/access_token")
                        .add("method", "post"))
                .add("tokenPhaseHeaders", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "application/json")
                                .add("name", "Accept"))
                        .add(Json.createObjectBuilder()
                                .add("value", "Basic ${clientCredentials}")
                                .add("name", "Authorization")))
                .add("tokenPhaseParameters", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "${socialIdentityProvider.consumerKey}")
                                .add("name", "client_id"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${socialIdentityProvider.consumerSecret}")
                                .add("name", "client_secret"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${redirectUri}")
                                .add("name", "redirect_uri"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${authorizationCode}")
                                .add("name", "code"))
                        .add(Json.createObjectBuilder()
                                .add("value", "authorization_code")
                                .add("name", "grant_type")))
                .add("userInfoPhase", Json.createObjectBuilder()
                        .add("url", "https://api.github.com/user")
                        .add("method", "get"))
                .add("userInfoPhaseHeaders", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "*/*")
                                .add("name", "Accept"))
                        .add(Json.createObjectBuilder()
                                .add("value", "Bearer ${accessToken}")
                                .add("name", "Authorization")))
                .add("userInfoPhaseParameters", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("name", "access_token")
                                .add("value", "${accessToken}")))
                .add("userInfoAttributeMappings", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("idpAttribute", "name")
                                .add("idcsAttribute", "given_name")))
                .add("schemas", Json.createArrayBuilder()
                        .add("urn:ietf:params:scim:schemas:oracle:idcs:SocialIdentityProviderMetadata"))
                .build();

        // Any failure is swallowed, so setupIDCSApps cannot tell whether the provider was
        // registered.
        try {
            addCustomSocialIDP(jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Runs provisioning in a fixed order: cleanup, admin app, client app, setDefaultIDPPolicy on a
     * helper built from the admin credentials, GitHub provider, then the self-registration
     * profile. An exception from app creation, the helper call or profile creation stops the
     * sequence and leaves earlier results in the domain; the next run's cleanDomain tries to
     * delete apps and profiles with these names. The result bundles both client ids and secrets,
     * the profile id, auth_type idcs and the domain URL.
     */
    public JsonObject setupIDCSApps(String projectName, String redirectURI, String errorURI)
            throws Exception {
        // Cleanup never throws, so creation below proceeds even if old apps or profiles could not
        // be removed.
        cleanDomain(projectName);
        JsonObject adminResponse = createAdminApp(projectName);
        // The created app's name field serves as its client id, and the secret is read from the
        // same create response.
        String adminClientID = adminResponse.getString("name");
        String adminClientSecret = adminResponse.getString("clientSecret");
        JsonObject clientResponse = createClientApp(projectName, redirectURI, errorURI);
        String clientClientID = clientResponse.getString("name");
        String clientClientSecret = clientResponse.getString("clientSecret");
        // The helper gets the admin app's client id and secret plus the normalized domain URL, so
        // it can only be built after createAdminApp has returned.
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(adminClientID, adminClientSecret, domainURL, this.log);
        helper.setDefaultIDPPolicy();

        // Unlike the surrounding steps, a failure here cannot stop setup, because addGithubIDP
        // catches it.
        addGithubIDP();
        // Created last, after the provider step; createSelfRegistrationProfile also activates the
        // profile before returning.
        JsonObject profileResponse = createSelfRegistrationProfile(projectName);
        String profileID = profileResponse.getString("id");

        // These key spellings form the method's output, mixing camelCase with auth_type and
        // domain_url, with the client app's credentials nested under sdk.
        return Json.createObjectBuilder()
                .add("adminClientId", adminClientID)
                .add("adminClientSecret", adminClientSecret)
                .add("sdk", Json.createObjectBuilder()
                        .add("clientId", clientClientID)
                        .add("clientSecret", clientClientSecret)
                        .build())
                .add("auth_type", "idcs")
                .add("selfRegistrationProfile", profileID)
                .add("domain_url", domainURL)
                .build();

    }

    /**
     * PATCHes the domain Settings resource to replace signingCertPublicAccess with true and
     * requires a 200 response, throwing with the server's detail text when present. setupIDCSApps
     * does not call it, so callers invoke it on its own.
     */
    public void makeSigningKeyPublic()
            throws Exception {
        String reqURL = domainURL + "/admin/v1/Settings/Settings";
        String[] schemas = new String[] {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("op", "replace")
                                .add("path", "signingCertPublicAccess")
                                .add("value", true)))
                .build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .method("PATCH",HttpRequest.BodyPublishers.ofString(jsonBody.toString(),StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 200) {
                String message = "Unable to add CustomClaim to the Token(s)!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates a custom claim and returns the id of the created resource. The expression flag is
     * derived from the value: $user.email starts with $user. and is sent with expression true,
     * while a plain value such as gold is sent with expression false. Only 201 counts as success.
     */
    public String addCustomClaim(String claimName, String claimValue, CustomClaimTokenType tokenType)
            throws Exception {
        String reqURL = domainURL + "/admin/v1/CustomClaims";
        String[] schemas = new String[] {"urn:ietf:params:scim:schemas:oracle:idcs:CustomClaim"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        // mode and allScopes are fixed; only name, value and tokenType come from the caller, and
        // tokenType.toString() on this enum gives the constant's name, so BOTH is sent as the
        // string BOTH.
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("name", claimName)
                .add("value", claimValue)
                .add("mode", "always")
                .add("allScopes", true)
                .add("expression", claimValue.startsWith("$user."))
                .add("tokenType", tokenType.toString())
                .build();

        Map<String, String> headers = Map.of("Content-Type", "application/json",
                                             "Authorization", "Bearer " + accessToken);

        HttpClient httpClient = HttpClient.newBuilder()
                .build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 201) {
                String message = "Unable to add CustomClaim to the Token(s)!";
                if ((jwtObj != null) && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            }
            // Only the id is returned; the rest of the parsed response is discarded.
            return jwtObj.getString("id");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The constant names are sent verbatim as the tokenType field by addCustomClaim, so renaming
     * one changes the request body.
     */
    public enum CustomClaimTokenType {
        IT, AT, BOTH
    }
}
