/*
 * Wraps the SCIM admin REST endpoints of an identity domain for a console: users, account status,
 * search, password-reset mail, identity providers, the default identity-provider rule and password
 * policies. Each public call gets a bearer token through getAuthorization, builds a jakarta.json
 * body, sends it with a new java.net.http client, then either reshapes the JSON reply into the
 * caller's flat format or throws IDCSException with the server's detail text and HTTP status. The
 * token, provider list and default rule are cached in fields once fetched. Provider updates chain
 * calls: list providers, patch or add one, then edit its membership in the rule.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

public class ConsoleIDCSHelper {

    /**
     * Supplies both the domain base URL that prefixes every request path and the access token used
     * in every Authorization header.
     */
    private final IDCSSecretHandler handler;
    /**
     * Stays null until getAuthorization first gets a non-null token from the handler. After that
     * every request made by this instance reuses the same value, because nothing in this class
     * clears or refreshes it.
     */
    private String accessToken;
    private Log log;
    /**
     * Holds the last reply of listRules that came back with status 200. searchInIdpRule reads it
     * instead of making a request. It is replaced only when listRules runs again, so the PATCH
     * calls that change the rule leave it holding the earlier state.
     */
    private JsonObject IdpRule;
    /**
     * Set by the first listIdentityProviders call that gets status 200. After that, every call
     * returns this object without a request, so providers added later through this instance are
     * not in it.
     */
    private JsonObject IdpList;
    /**
     * Every method that needs a token throws this with status 503 when none can be obtained. The
     * one exception is listIdentityProviders, which returns null instead.
     */
    private static final String NO_AUTH_TOKEN = "Could not retrieve authentication token!";

    /**
     * Constructor with an IDCS  secrets handler
     *
     * @param handler IDCS static-client handler
     * @param log logger used to report failures
     */
    public ConsoleIDCSHelper(IDCSSecretHandler handler, Log log) {
        this.handler = handler;
        // The token is fetched lazily on the first request, not here, so building the helper never
        // contacts the server.
        accessToken = null;
        this.log = log;
    }

    /**
     * The parameter order differs from the handler's: the domain URL comes first in the handler
     * constructor but last here, so the arguments are reordered when passed on.
     */
    protected ConsoleIDCSHelper(String clientId, String clientSecret, String domainURL, Log log) {
        this(new IDCSSecretHandler(domainURL, clientId, clientSecret), log);
    }

    /**
     * Get the current JWT Bearer token issued by the Access server
     *
     * @return string represeting the JWT Bearer Token
     */
    private String getAuthorization() {
        // Lazy cache. A null result from the handler is stored as null, so the next call asks the
        // handler again instead of failing for good. For example, if the first attempt returns
        // null and the second returns a token, the second call's token is kept.
        if (accessToken != null) {
            return accessToken;
        }
        accessToken = handler.getAccessToken();
        return accessToken;
    }

    /**
     * Convert JSON object returned from IDCS with formatting expected by the
     * application caller
     *
     * @param data of the entry
     * @return JSON Object of user information expecte by application caller
     */
    private JsonObject convertIDCSUserData(JsonObject data) {
        if (data == null) {
            return null;
        }
        // The empty string means "no phone". updateUser tests PHONENUMBER for emptiness to choose
        // between a SCIM "add" and a "replace" operation, so this default must stay empty rather
        // than null or absent.
        String phoneNumber = "";
        if (data.containsKey("phoneNumbers")) {
            // Only the first phone entry is read; any further numbers the user has are dropped
            // from the result.
            phoneNumber = data.getJsonArray("phoneNumbers").getJsonObject(0).getString("value");
        }
        // PROVIDER becomes "SOCIAL" whenever the social-account extension key is present on the
        // user, whatever it contains; otherwise it is "EPW".
        String provider = "EPW";
        if (data.containsKey("urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User")) {
            provider = "SOCIAL";
        }

        // Flattens the SCIM user into string fields. ocid, name.givenName, name.familyName, the
        // first email, meta.created and active must all be present, because the jakarta.json
        // getters throw on missing keys. Booleans become the strings "true"/"false". DISABLE is
        // the inverse of active, so active true gives DISABLE "false". Only the first email
        // supplies EMAIL and VERIFIED.
        return Json.createObjectBuilder().add("UUID", data.getString("ocid"))
                .add("FIRST_NAME", data.getJsonObject("name").getString("givenName"))
                .add("LAST_NAME", data.getJsonObject("name").getString("familyName"))
                .add("EMAIL", data.getJsonArray("emails").getJsonObject(0).getString("value"))
                .add("VERIFIED", data.getJsonArray("emails").getJsonObject(0).getBoolean("verified") ? "true" : "false")
                .add("PHONENUMBER", phoneNumber).add("DISABLE", data.getBoolean("active") ? "false" : "true")
                .add("CREATED", data.getJsonObject("meta").getString("created")).add("PROVIDER", provider).build();
    }

    /**
     * Format a list of IDCS user entries as expected by caller
     *
     * @param data JSON list of all entries from IDCS
     * @return JSON list of all entries formatted as expeced by caller
     */
    private JsonArray convertAllUsersData(JsonArray data) {
        // Converts element by element, keeping the server's order. An empty input array gives an
        // empty result, and a non-object element makes getJsonObject throw.
        JsonArrayBuilder builder = Json.createArrayBuilder();

        for (int i = 0; i < data.size(); i++) {
            builder.add(convertIDCSUserData(data.getJsonObject(i)));
        }
        return builder.build();
    }

    /**
     * Create a new user using the provided information
     * 
     * @param data input data each key represents a user information
     * @return JSON object represeting the created user's information
     * @throws IDCSException if fail to create user, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject createUser(JsonObject data) throws IDCSException, IOException, InterruptedException {
        // The token check comes before any input is read, so a missing token reports 503 even when
        // the input data is also incomplete.
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Users";
        String[] schemas = { "urn:ietf:params:scim:schemas:core:2.0:User" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        // The caller's email is used twice: as the SCIM userName and as the only email, marked
        // primary with type "work".
        JsonObject emails = Json.createObjectBuilder().add("value", data.getString("email")).add("type", "work")
                .add("primary", true).build();

        JsonObject name = Json.createObjectBuilder().add("familyName", data.getString("last_name"))
                .add("givenName", data.getString("first_name")).build();

        // The input uses lowercase keys (email, first_name, last_name, password), unlike the
        // uppercase keys this class returns. If any of them is missing, getString throws before a
        // request is sent.
        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder().add("userName", data.getString("email"))
                .add("name", name).add("emails", Json.createArrayBuilder(Arrays.asList(emails)).build())
                .add("password", data.getString("password")).add("schemas", jsonArray);
        // The optional "phonenumber" key becomes a one-element phoneNumbers array of type "home";
        // without it no phone attribute is sent.
        if (data.containsKey("phonenumber")) {
            JsonObject phoneNumber = Json.createObjectBuilder().add("value", data.getString("phonenumber"))
                    .add("type", "home").build();
            jsonBuilder.add("phoneNumbers", Json.createArrayBuilder(Arrays.asList(phoneNumber)).build());
        }

        // Map.of builds an immutable map, and forEach copies each pair onto the request builder as
        // a header. To add a header, add it to this map.
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization",
                "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .POST(HttpRequest.BodyPublishers.ofString(jsonBuilder.build().toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject jwtObj = null;
        // Blocks until the whole response has arrived. Connection failures and thread interrupts
        // surface to the caller as IOException and InterruptedException, not as IDCSException.
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            // The body is parsed before the status is checked, so every reply, including error
            // replies, must be a JSON object for the method to reach its own error handling.
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

        // Only 201 Created counts as success. The created resource returned by the server goes
        // through the same conversion as getUser.
        if (statusCode == 201) {
            return convertIDCSUserData(jwtObj);
        }

        // The fallback text is used when the error body has no "detail" field. The method name is
        // prefixed, so a server detail "X" is thrown as "createUser::X" with the server's status
        // code.
        String message = "Internal server error!";
        if (jwtObj != null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("createUser::" + message, statusCode);
    }

    /**
     * Fetch user information from IDCS
     * 
     * @param id unique identifier of the user to fetch
     * @return JSON object represeting the user information
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject getUser(String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        // The id is appended to the path as given, so it must already be a valid path segment.
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + id;
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth).GET().build();

        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

        // Only 200 is success; any other status, such as 404 for an unknown id, becomes an
        // IDCSException carrying the server's detail.
        if (statusCode == 200) {
            return convertIDCSUserData(jwtObj);
        }

        String message = "Internal server error!";
        if (jwtObj != null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("getUser::" + message, statusCode);
    }

    /**
     * Delete user from IDCS
     *
     * @param id unique identifier of the user to delete
     * @return JSON object with status code
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject deleteUser(String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + id;
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth).DELETE().build();

        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            // A 204 reply has no body, so it returns a fixed {status:204, success:1} object before
            // any parsing. The body is read only on the error path.
            if (statusCode == 204) {
                return Json.createObjectBuilder().add("status",204).add("success",1).build();
            }

            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

        String message = "Internal server error!";
        if (jwtObj != null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("deleteUser::" + message, statusCode);
    }

    /**
     * Send password reset email to user
     * @param username name of the user
     * @return JSON object with status code
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject sendPasswordResetEmail(String username) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        String[] parts = username.split("@");
    
        String reqURL = handler.getDomainURL() + "/admin/v1/MePasswordResetRequestor";
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:MePasswordResetRequestor" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("userName", username)
                .add("notificationType", "email")
                .add("notificationEmailAddress", "****@" + parts[1])
                .add("schemas", jsonArray)
                .build();
    
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);

        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
    
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            // Success is reported from the status alone; the body is not read on this path.
            if (statusCode == 201) {
                return Json.createObjectBuilder().add("status", 201).add("success", 1).build();
            }

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

        String message = "Internal server error!";
        if (jwtObj!=null && jwtObj.containsKey("detail")) message = jwtObj.getString("detail");
        throw new IDCSException("sendPasswordResetEmail::" + message, statusCode);
    }

    /**
     * Update user details
     * @param id unique identifier of the user
     * @param newData new user information
     * @return JSON object of the updated user information
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject updateUser(String id,JsonObject newData) throws IDCSException, IOException, InterruptedException{
        // Fetches the current user first, which costs an extra GET; any getUser failure, such as a
        // 404, propagates unchanged. The old PHONENUMBER value is used below to pick the phone
        // operation.
        JsonObject oldData = getUser(id);
        if (oldData == null) {
            throw new IDCSException("Error retrieving user data!", 500);
        }
        // getUser has already filled the token cache, so this call returns the cached value
        // without contacting the handler.
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        // Create the operations
        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();

        // Input keys are the uppercase names this class returns, so a caller can send back fields
        // taken from getUser. Absent keys add no operation, and an input with none of the three
        // sends an empty Operations array.
        if (newData.containsKey("FIRST_NAME")){
            JsonObject op1 = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "name.givenName")
                    .add("value", newData.getString("FIRST_NAME"))
                    .build();
            operationBuilder.add(op1);
        }
        if (newData.containsKey("LAST_NAME")){
            JsonObject op2 = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "name.familyName")
                    .add("value", newData.getString("LAST_NAME"))
                    .build();
            operationBuilder.add(op2);
        }

        // The operation depends on the stored phone. If getUser returned PHONENUMBER "" the op is
        // "add"; any non-empty value gives "replace". Either way the value is a one-element
        // phoneNumbers array of type "home", which replaces the whole list.
        if (newData.containsKey("PHONENUMBER")) {
            String phoneOperation = "replace";
            if (oldData.getString("PHONENUMBER").isEmpty()) {
                phoneOperation = "add";
            }
            JsonObject phoneOperationJson = Json.createObjectBuilder()
                    .add("op", phoneOperation)
                    .add("path", "phoneNumbers")
                    .add("value", Json.createArrayBuilder()
                    .add(Json.createObjectBuilder().add("value",newData.getString("PHONENUMBER")).add("type", "home").build()).build())
                    .build();
            operationBuilder.add(phoneOperationJson);
        }
        JsonArray operation = operationBuilder.build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();

        String reqURL = handler.getDomainURL() + "/admin/v1/Users/"+id;
        Map<String, String> headers =  Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();
        // HttpRequest.Builder has no PATCH shortcut, so the generic method() call carries the SCIM
        // PatchOp body.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
        // The PATCH reply is the updated user resource, so it goes through the same conversion as
        // getUser.
        if (statusCode == 200) {
            return convertIDCSUserData(jwtObj);
        }

        String message = "Unable to update user details!";
        if (jwtObj!= null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("updateUser::" + message, statusCode);

    }

    /**
     * Update user status (enable/disable)
     * @param newStatus boolean type flag (true to enable, false to disable)
     * @param id unique identifier of the user to disable
     * @return JSON object representing the status update
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject changeAccountStatus(boolean newStatus,String id) throws IDCSException, IOException, InterruptedException{
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        
        // Enabling and disabling go through a separate status-changer resource with PUT, not
        // through a PATCH of the user. newStatus true is sent as active true.
        String reqURL = handler.getDomainURL() + "/admin/v1/UserStatusChanger/"+id;
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:UserStatusChanger" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("active", newStatus)
                .add("schemas", jsonArray)
                .build();
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization",
                "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            // On 200 a fixed {status:200, success:1} object is returned and the body is never
            // parsed; the reader is created only on the error path.
            if (statusCode == 200) {
                return Json.createObjectBuilder().add("status", 200).add("success", 1).build();
            }

        String message = "Internal server error!";
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            if (jwtObj != null && jwtObj.containsKey("detail")) {
                message = jwtObj.getString("detail");
            }
            throw new IDCSException("changeAccountStatus::" + message, statusCode);
        
    }

    /**
     * Search users
     * @param startIndex the first result index
     * @param count the number of results to fetch
     * @param value the filter value for the search
     * @return Json response of search results that matches the filter
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject searchUsers(int startIndex, int count, String value) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if(auth == null){
            throw new IDCSException(NO_AUTH_TOKEN,503);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/.search";

        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:SearchRequest" };
        // These attributes are exactly the ones convertIDCSUserData reads. Dropping one, such as
        // meta or name, makes the conversion of each result throw.
        String[] attributes = { "urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User", "ocid", "emails", "phoneNumbers", "name", "active", "meta" };
        JsonObjectBuilder jsonBodyBuilder = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder(Arrays.asList(schemas)).build())
                .add("attributes", Json.createArrayBuilder(Arrays.asList(attributes)).build());
        // Paging is sent only when both values are set; -1 in either one leaves both out. For
        // example, (1, -1) sends no startIndex or count, and the server's default page applies.
        if (count!=-1 && startIndex!=-1){
            jsonBodyBuilder.add("startIndex",startIndex)
            .add("count",count);
        }
        
        // "*" means no filter, so every user is listed. value must not be null, because equals is
        // called on it.
        if (!value.equals("*")){
            // escape backslashes and quotes so the value stays a single filter string literal
            String filterValue = value.replace("\\", "\\\\").replace("\"", "\\\"");
            // For value jo the filter reads: userName sw "jo" or ocid sw "jo" or displayName sw
            // "jo" or phoneNumbers sw "jo", a SCIM starts-with match on any of the four
            // attributes.
            jsonBodyBuilder.add("filter","userName sw \"" + filterValue + "\" or ocid sw \"" + filterValue
                    + "\" or displayName sw \"" + filterValue + "\" or phoneNumbers sw \"" + filterValue+"\"");
        }
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization",
                "Bearer " + auth);

        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .POST(HttpRequest.BodyPublishers.ofString(jsonBodyBuilder.build().toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            if (statusCode == 200) {
                // The reply must contain Resources, totalResults, startIndex and itemsPerPage; the
                // paging numbers are copied as given and each resource is converted.
                return Json.createObjectBuilder().add("users", convertAllUsersData(jwtObj.getJsonArray("Resources"))).add("totalResults", jwtObj.getInt("totalResults")).add("startIndex",jwtObj.getInt("startIndex")).add("itemsPerPage", jwtObj.getInt("itemsPerPage")).build();
            }
            else {
                String message = "Unable to fetch users!";
                if (jwtObj != null && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new IDCSException("searchUsers::" + message, statusCode);
            }
    }

    /**
     * List available identity providers
     * @return Json object representing all the identity providers
     */
    private JsonObject listIdentityProviders() {
        // The token is checked before the cache, so without a token this returns null even when a
        // listing is already cached.
        String auth = getAuthorization();
        if (auth == null) {
            return null;
        }
        if (IdpList != null) {
            return IdpList;
        }

        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders";
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth).GET().build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            // A non-200 status leaves jwtObj null, so null is returned and nothing is cached. Any
            // exception, including a parse failure, also becomes null. getIdentityProvider turns
            // null into a 500 IDCSException.
            if (statusCode == 200) {
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                IdpList = jwtObj;
            } 
            return jwtObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetch identity provider rules
     * @return Jso object representing identity provider rules
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    private JsonObject listRules() throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }

        // The rule is fetched by its fixed name; setDefaultIDPPolicy and changeIdpPolicy patch the
        // same resource.
        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth).GET().build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

        // Each successful fetch refreshes IdpRule, including the fetch that changeIdpPolicy makes
        // before it patches.
        if (statusCode == 200) {
            IdpRule = jwtObj;
            return jwtObj;
        }
        String message = "Unable to fetch rules!";
        if (jwtObj != null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("listRules::" + message, statusCode);
    }

    /**
     * Tells whether a provider id is listed in the rule entry for its type. The rule's "return"
     * array holds {name, value} entries whose value is a string that encodes a JSON array of ids.
     */
    private boolean searchInIdpRule(String type, String name) throws IDCSException, IOException, InterruptedException {

        // The cached rule is preferred, so membership changes made by changeIdpPolicy show up here
        // only after listRules runs again.
        JsonObject rules = IdpRule == null ? listRules() : IdpRule;

        // Maps the provider type to the rule entry name, for example "SOCIAL" to "SocialIDPs". An
        // unmapped type gives null, which matches no entry name.
        String IDPType = SUPPORTED_LOGIN_TYPES.get(type);
        JsonArray value = rules.getJsonArray("return");
        int j = 0;

        for (int i = 0; i < value.size(); i++) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(IDPType)) {
                j = i;
                break;
            }
        }
        // The value is a string, so it is parsed a second time as a JSON array. With value
        // ["id1","id2"] and name "id2" the loop below returns true; with "id3" it returns false.
        String socialIdpValueString = value.getJsonObject(j).getString("value");
        JsonReader jsonReader = Json.createReader(new StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();
        boolean found = false;
        for (int i = 0; i < socialIdpValue.size(); i++) {
            String v = socialIdpValue.getString(i);
            if (v.equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Fetch identity provider (all or by name)
     * @param sMethod partner provider name
     * @param type type of identity provider
     * @return JSON object representing extracted provider details 
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     */
    public JsonObject getIdentityProvider(String sMethod,String type) throws IDCSException {

        // Results are keyed by display name, with one nested object per provider that passes the
        // filters below.
        JsonObjectBuilder respBuilder = Json.createObjectBuilder();
        // May return the cached listing, so the data can predate providers added through this
        // instance.
        JsonObject allIp = listIdentityProviders();

        if (allIp == null) {
            throw new IDCSException("Could not fetch identity providers!", 500);
        }
        JsonArray arr = allIp.getJsonArray("Resources");
        
        for (JsonValue idpValue: arr) {
            JsonObject idp = idpValue.asJsonObject();
            JsonObjectBuilder idpDetailBuilder = Json.createObjectBuilder();
            String partnerName = idp.getString("partnerName");
            String idpType = idp.getString("type");
       
            // "ALL" keeps every provider. Any other sMethod keeps an exact partnerName match, and
            // a saml_ or oidc_ prefix also matches every provider with the same prefix. So sMethod
            // "saml_x" returns every SAML provider whose partner name starts with saml_.
            if(!sMethod.equals("ALL")){
                if (!(partnerName.equals(sMethod) || (sMethod.startsWith("saml_") && partnerName.startsWith("saml_")) || (sMethod.startsWith("oidc_") && partnerName.startsWith("oidc_")))){
                    continue;
                }
            }

            // Inside this switch, continue moves on to the next provider in the for loop, so
            // entries of other types, or with unexpected names, are left out of the result.
            switch(idpType) {
                case "SOCIAL":
                    // SOCIAL entries are kept only for oidc_ names or names ending in -idcs. ci
                    // and cs come from the social extension's consumerKey and consumerSecret;
                    // issuerURL is added only when a discoveryUrl is set.
                    if (partnerName.startsWith("oidc_") || partnerName.endsWith("-idcs")) {
                        idpDetailBuilder.add("id", idp.getString("id"))
                            .add("ci", idp.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerKey"))
                            .add("cs", idp.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerSecret"));
                        
                        if (idp.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").containsKey("discoveryUrl")) {
                            idpDetailBuilder.add("issuerURL", idp.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("discoveryUrl"));
                        }
                        
                    } else continue;
                    break;
                    case "SAML":
                        if (partnerName.startsWith("saml_")){
                            // SAML entries expose the SSO URL, the entity id and the signing
                            // certificate, converted to PEM by toPemFormat, so a bare base64
                            // certificate comes back wrapped in BEGIN/END lines.
                            idpDetailBuilder.add("id",idp.getString("id"))
                            .add("SSOurl", idp.getString("idpSsoUrl"))
                            .add("certificate", toPemFormat(idp.getString("signingCertificate")))
                            .add("entityID", idp.getString("partnerProviderId"))
                            .add("name",idp.getString("partnerName"));
                        }
                        else continue;
                        break;
                    case "LOCAL":
                        // Only the "Username-Password" local provider is kept; it gets empty ci
                        // and cs values.
                        if (partnerName.equals("Username-Password")){
                            idpDetailBuilder.add("id", idp.getString("id"))
                            .add("ci","").add("cs","");
                        }
                        else continue;
                        break;
                    default:
                        continue;
            }
            
            boolean found;
            // Every failure of the rule lookup, including I/O errors and interrupts, is rethrown
            // as a 500 IDCSException that keeps only the original message.
            try {
                found = searchInIdpRule(idpType, idp.getString("id"));
            } catch (Exception e) {
                throw new IDCSException(e.getMessage(), 500);
            }
            // active is 1 when this provider's id is listed in the rule entry for its type,
            // otherwise 0.
            idpDetailBuilder.add("active", found ? 1 : 0);

            // saml_ and oidc_ names are used as keys unchanged; the others are mapped through
            // IDP_STANDARD_NAME, so "google-idcs" becomes "google" and "Username-Password" becomes
            // "epw".
            partnerName = (partnerName.startsWith("saml_") || partnerName.startsWith("oidc_") ) ? partnerName : IDP_STANDARD_NAME.get(partnerName);
            respBuilder.add(partnerName,idpDetailBuilder.build());
        }
        return respBuilder.build();
    }

    /**
     * Update identity provider details
     * @param id unique identifier of the identity provider
     * @param type identity provider type
     * @param newData updated identity provider details
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    private void updateIdentityProviderDetails(String id,String type,JsonObject newData) throws IDCSException, IOException, InterruptedException{
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        // The first operation always sets partnerName from newData's "name", so every caller must
        // supply that key whatever the type.
        String partnerName = "partnerName";
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();

        operationBuilder.add(
                Json.createObjectBuilder().add("op", "add").add("path", partnerName).add("value", newData.getString("name")).build()
            );

        switch (type) {
            case "SOCIAL":
                // SOCIAL replaces consumerKey and consumerSecret from clientId and clientSecret,
                // and discoveryUrl only when newData carries one; a key left out keeps the stored
                // value.
                operationBuilder.add(Json.createObjectBuilder().add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerKey").add("op", "replace").add("value", newData.getString("clientId")).build());
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path","urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerSecret").add("value", newData.getString("clientSecret")).build());
                if (newData.containsKey("discoveryUrl")) {
                    operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path","urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:discoveryUrl").add("value", newData.getString("discoveryUrl")).build());
                }
                break;
            case "LOCAL":
                // LOCAL maps the integer active flag to the boolean enabled attribute: 1 gives
                // true, any other number gives false.
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path", "enabled").add("value", newData.getInt("active")==1).build());
                break;
            case "SAML":
                // The SAML keys ssoUrl, entityId and signingCertificate are the names
                // updateIdentityProvider writes into finalData. Passing an unbuilt object builder
                // to the array builder is allowed; it is built when added. The case then falls
                // into default, which only breaks.
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path","idpSsoUrl").add("value", newData.getString("ssoUrl")));
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path","partnerProviderId").add("value", newData.getString("entityId")));
                operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path","signingCertificate").add("value", newData.getString("signingCertificate")).build());
            default:
                break;
        }

        JsonObject jsonBody = Json.createObjectBuilder()
            .add("schemas", jsonSchemas)
            .add("Operations", operationBuilder.build())
            .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders/"+id;
        Map<String, String> headers =  Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            // Success returns nothing; the reply body is parsed only so the error path can read
            // "detail".
            if (statusCode == 200) {
                return;
            }
            String message = "Unable to update identity provider!";
            if (jwtObj != null && jwtObj.containsKey("detail")) {
                message = jwtObj.getString("detail");
            }
            throw new IDCSException("updateIDP::" + message, statusCode);
        
    }

    /**
     * Add a new identity provider to IDCS
     * @param IdpDetails new identity provider detail
     * @param provider identity provider server name i.e (google, facebook, github)
     * @param name identity provider name (google, facebook, github, or custom for oidc and saml)
     * @return JSON object representing the new provider details
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    private  JsonObject addIdentityProvider(JsonObject IdpDetails, String provider, String name) throws IDCSException, IOException, InterruptedException{
        String auth = getAuthorization();
        if(auth == null){
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        // Both labels are checked before any body is built; a missing one is reported as 400.
        if (provider == null) {
            throw new IDCSException("Identity provider is missing Provider Name detail",400);
        }
        if (name == null){
            throw new IDCSException("Identity provider is missing Name detail",400);
        }
        JsonObject jsonBody;
        // The provider's shape is chosen by name prefix: saml_ builds a SAML provider, oidc_ a
        // generic OIDC social provider, and any other name a built-in social provider identified
        // by the provider label.
        if (name.startsWith("saml_")) {
            // The certificate is reduced to bare base64 before sending, so both PEM and raw input
            // are accepted.
            String cleanCertificate = cleanPEMCertificate(IdpDetails.getString("certificate"));
            JsonArrayBuilder schemas = Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider");
            // The new SAML provider is enabled at once, matches users by email-address NameID,
            // creates users just in time, and leaves attribute and group provisioning off.
            jsonBody = Json.createObjectBuilder()
                    .add("schemas", schemas).add("partnerName", name).add("enabled",true).add("type", "SAML")
                    .add("partnerProviderId", IdpDetails.getString("entityID"))
                    .add("idpSsoUrl", IdpDetails.getString("SSOurl"))
                    .add("signingCertificate", cleanCertificate)
                    .add("nameIdFormat","urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress")
                    .add("authnRequestBinding", "Post")
                    .add("jitUserProvEnabled", true)
                    .add("jitUserProvCreateUserEnabled", true)
                    .add("jitUserProvAttributeUpdateEnabled", false)
                    .add("jitUserProvGroupStaticListEnabled", false)
                    .add("jitUserProvGroupAssertionAttributeEnabled", false)
                    .add("jitUserProvGroupAssignmentMethod", "Merge")
                    .add("signatureHashAlgorithm", "SHA-256")
                    .build();
        }

        else if (name.startsWith("oidc_")) {
            String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider" };
            JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
            String clientId = IdpDetails.getString("clientId");
            String clientSecret = IdpDetails.getString("clientSecret");
            String discoveryUrl = IdpDetails.getString("discoveryUrl");

            if (clientId==null) throw new IDCSException("OIDC Identity provider is missing clientId",400);
            if (clientSecret==null) throw new IDCSException("OIDC Identity provider is missing clientSecret",400);
            if (discoveryUrl==null) throw new IDCSException("OIDC Identity provider is missing discoveryUrl",400);

            // Scopes are fixed to openid, email and profile, and account linking is off; only the
            // two credentials and the discovery URL come from the caller.
            JsonObject oidcExtension = Json.createObjectBuilder()
                .add("consumerKey", clientId)
                .add("consumerSecret", clientSecret)
                .add("discoveryUrl", discoveryUrl)
                .add("serviceProviderName", "OpenID Connect")
                .add("scopes", "openid email profile")
                .add("accountLinkingEnabled", false)
                .add("registrationEnabled", true)
                .add("jitUserProvEnabled", true)
                .add("jitUserProvCreateUserEnabled", true)
                .add("socialJitProvisioningEnabled", true)
                .build();


            jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("enabled", true)
                .add("partnerName", name)
                .add("type", "SOCIAL")
                .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider", oidcExtension).build();
        }

        else {
            // Built-in social providers are recognised by serviceProviderName, which is the
            // provider label, such as "Google", that updateIdentityProvider passes in.
            String clientId = IdpDetails.getString("clientId");
            String clientSecret = IdpDetails.getString("clientSecret");

            if (clientId==null) throw new IDCSException("OIDC Identity provider is missing clientId",400);
            if (clientSecret==null) throw new IDCSException("OIDC Identity provider is missing clientSecret",400);

            String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider" };
            JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
            JsonObject operationJson = Json.createObjectBuilder()
                .add("accountLinkingEnabled", false)
                .add("consumerKey", clientId)
                .add("consumerSecret", clientSecret)
                .add("registrationEnabled", true)
                .add("relayIdpParamMappings", Json.createArrayBuilder().build())
                .add("serviceProviderName",provider).build();

            jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("enabled", true)
                .add("partnerName", name)
                .add("type", "SOCIAL")
                .add("jitUserProvEnabled", true)
                .add("jitUserProvCreateUserEnabled", true)
                .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider", operationJson)
                .build();
        }

        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders";
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization",
                "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonObject jwtObj = null;
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            // On 201 the reply is reshaped per branch. Social and OIDC results report active 0,
            // because a new provider is not yet in the rule; updateIdentityProvider then calls
            // changeIdpPolicy with the returned id.
            if (statusCode==201){
                JsonObjectBuilder idpResponseBuilder = Json.createObjectBuilder();
                // The SAML result uses different key names (idpSsoUrl, providerId) from
                // getIdentityProvider's SSOurl and entityID, and it has no active flag.
                if (name.startsWith("saml_")) {
                    idpResponseBuilder.add("id", jwtObj.getString("id"))
                        .add("idpSsoUrl", jwtObj.getString("idpSsoUrl"))
                        .add("signingCertificate", jwtObj.getString("signingCertificate"))
                        .add("providerId", jwtObj.getString("partnerProviderId"))
                        .add("name", jwtObj.getString("partnerName"));
                } else if (name.startsWith("oidc_")) {
                    idpResponseBuilder.add("id", jwtObj.getString("id"))
                        .add("clientId", jwtObj.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerKey"))
                        .add("clientSecret", jwtObj.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerSecret"))
                        .add("discoveryUrl", jwtObj.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("discoveryUrl"))
                        .add("active", 0)
                        .add("name", name);
                } else {
                    idpResponseBuilder.add("id", jwtObj.getString("id")).
                    add("clientId", jwtObj.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerKey")).
                    add("clientSecret", jwtObj.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerSecret")).
                    add("active",0).
                    add("name",name);
                }
                return idpResponseBuilder.build();
            }
            String message = "Unable to add Identity provider!";
            if (jwtObj != null && jwtObj.containsKey("detail")) {
                message = jwtObj.getString("detail");
            }
            throw new IDCSException("addIDP::" + message, statusCode);
        
    }

    /**
     * Set the default policy of the identity providers
     * @return JSON object representing the default policy
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject setDefaultIDPPolicy() throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }

        // Each rule entry's value is a string that encodes a JSON array, the same form that
        // searchInIdpRule and changeIdpPolicy parse back.
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        JsonObject userChoice = Json.createObjectBuilder()
                .add("name", "userChoice")
                .add("value", "false")
                .build();
        jsonArrayBuilder.add(userChoice);
        JsonObject localIDPs = Json.createObjectBuilder()
                .add("name", "LocalIDPs")
                .add("value", "[\"UserNamePassword\"]")
                .build();
        jsonArrayBuilder.add(localIDPs);
        // The social, SAML and X509 lists are emptied, so after this call only the local
        // "UserNamePassword" provider stays in the rule, and userChoice is "false".
        String[] idpsArray = { "SocialIDPs", "SamlIDPs", "X509IDPs" };
        for (String idp : idpsArray) {
            JsonObject objIDPs = Json.createObjectBuilder()
                    .add("name", idp)
                    .add("value", "[]")
                    .build();
            jsonArrayBuilder.add(objIDPs);
        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        // A single replace on "return" overwrites the whole rule array. IdpRule is not updated
        // here, so searchInIdpRule keeps the cached rule until listRules runs.
        JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "return")
                .add("value", updatedJsonArray).build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation)
                .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization",
                "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

        if (statusCode == 200) {
            return Json.createObjectBuilder().add("status", 200).add("success", 1).build();
        }

        String message = "Could not set default IDP policy!";
        if (jwtObj != null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("defaultPolicy::" + message, statusCode);
    }

    /**
     * Change the policy of a single identity provider
     * @param id identifier of the identity provider in the rule
     * @param active flag to activate the identity provider
     * @param idpToChange identity provider type (SAML, SOCIAL or LOCAL)
     * @return JSON object representing the policy of a single identity provider
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    private JsonObject changeIdpPolicy(String id, boolean active, String idpToChange) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        
        // Maps the provider type to the rule entry name. The same type string selects the list
        // that is edited, so passing the wrong type edits another provider list.
        String IDPType = SUPPORTED_LOGIN_TYPES.get(idpToChange);
        // Always fetches a fresh rule rather than the cache, so the edit starts from the server's
        // current lists; this fetch also refreshes IdpRule with the state before the change.
        JsonObject res = listRules();
        JsonArray value = res.getJsonArray("return");
        int idx = -1;

        for (int i=0; i<value.size();i++){
            JsonObject socialIdp = value.getJsonObject(i);

            if (socialIdp.getString("name").equals(IDPType)){
                idx = i;
                break;
            }
        }
        JsonObject socialIdp = value.getJsonObject(idx);
        String socialIdpValueString = socialIdp.getString("value");
        JsonReader jsonReader = Json.createReader(new StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();
        JsonArrayBuilder newValueBuilder = Json.createArrayBuilder();
        boolean found = false;
        // Copies every id except the target into a new list and records whether the target was
        // present, so removing is simply not copying it back.
        for (int i=0; i<socialIdpValue.size(); i++){
            String v = socialIdpValue.getString(i);
            if(v.equals(id)) {
                found = true;
            }
            else newValueBuilder.add(Json.createValue(socialIdpValue.getString(i)));
        }
        // Four cases: absent and inactive, or present and active, return success without a
        // request. Absent and active appends the id. Present and inactive sends the list without
        // it. With ["a","b"], id "b" and active false, the new list is ["a"].
        if (!found){
            if(!active){
                return Json.createObjectBuilder().add("success", 1).build();
            }
            newValueBuilder.add(Json.createValue(id));
        }
        if (found && active){
            return Json.createObjectBuilder().add("success", 1).build();
        }
        
        JsonArray newValue = newValueBuilder.build();
        // The matching entry is copied with its value replaced by the string encoding of the new
        // list, for example ["a"] becomes the string "[\"a\"]", the same form the server returned.
        JsonObject updatedJsonObject =  Json.createObjectBuilder(socialIdp)
            .remove("value")
            .add("value", Json.createValue(newValue.toString()))
            .build();
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        // Rebuilds the whole "return" array in the original order, swapping in only the changed
        // entry, because the PATCH below replaces the array as a whole.
        for (int i=0; i<value.size();i++){
            if (i==idx) jsonArrayBuilder.add(updatedJsonObject);
            else jsonArrayBuilder.add(value.getJsonObject(i));
        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();
        String[] schemas  = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "return").add("value", updatedJsonArray).build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();

        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);

        HttpClient httpClient = HttpClient.newBuilder().build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
            .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
                
        // After success IdpRule still holds the rule read before this change, so searchInIdpRule
        // reports the old membership until listRules runs again.
        if (statusCode == 200) {
            return Json.createObjectBuilder().add("success", 1).build();
        }
        String message = "Could not change IDP policy!";
        if (jwtObj != null && jwtObj.containsKey("detail")) {
            message = jwtObj.getString("detail");
        }
        throw new IDCSException("changePolicy::" + message, statusCode);
    }

    /**
     * Update an identity provider, adding it when it does not exist yet
     * @param sMethod partner provider name
     * @param type identity provider type (SAML, SOCIAL or LOCAL)
     * @param newData new identity provider details
     * @return JSON object representing the identity provider
     * @throws IDCSException if the request fails, an IDCSException will be thrown with status code and error message
     * @throws IOException 
     * @throws InterruptedException 
     */
    public JsonObject updateIdentityProvider(String sMethod,String type, JsonObject newData) throws IDCSException, IOException, InterruptedException{
        JsonObject data = null;
        // The local provider takes a shortcut: no provider record is patched; only its fixed rule
        // id "UserNamePassword", the one setDefaultIDPPolicy places in LocalIDPs, is added to or
        // removed from the rule.
        if (sMethod.equals("Username-Password")) {
            return changeIdpPolicy("UserNamePassword", newData.getInt("active") == 1, type);
        } else {
            try {
                data = getIdentityProvider(sMethod, type);
                // Built-in names are reduced to the response key getIdentityProvider uses, so
                // "google-idcs" looks up "google", while saml_ and oidc_ names are looked up as
                // given.
                String idpKey = sMethod.endsWith("-idcs") ? sMethod.split("-")[0] : sMethod;
                data = data.getJsonObject(idpKey);
                // a missing provider is handled below by adding it
                if (data == null) {
                    throw new IDCSException(sMethod + "IDP doesn't exist", 404);
                }
                JsonObjectBuilder finalDataBuilder = Json.createObjectBuilder();
                // SOCIAL needs clientId, clientSecret and active in newData, and copies
                // discoveryUrl only when present; the provider id comes from the listing.
                if (type.equals("SOCIAL")) {
                    finalDataBuilder.add("id", data.getString("id"))
                        .add("clientId", newData.getString("clientId"))
                        .add("clientSecret", newData.getString("clientSecret"))
                        .add("name", sMethod)
                        .add("active", newData.getInt("active"));
                    if (newData.containsKey("discoveryUrl")) {
                        finalDataBuilder.add("discoveryUrl", newData.getString("discoveryUrl"));
                    }
                } else if (type.equals("SAML")) {
                    // SAML input uses the same names as getIdentityProvider's output (entityID,
                    // SSOurl, certificate), renamed here to the keys updateIdentityProviderDetails
                    // reads, with the certificate stripped to bare base64.
                    String cleanCertificate = cleanPEMCertificate(newData.getString("certificate"));
                    finalDataBuilder.add("id", data.getString("id"))
                        .add("entityId", newData.getString("entityID"))
                        .add("ssoUrl", newData.getString("SSOurl"))
                        .add("signingCertificate", cleanCertificate)
                        .add("name", sMethod)
                        .add("active", newData.getInt("active"));
                }
                JsonObject finalData = finalDataBuilder.build();
                updateIdentityProviderDetails(data.getString("id"), type, finalData);
            } catch (IDCSException e) {
                // A non-null data means the provider was found and the failure came later, so it
                // is rethrown. Otherwise the listing failed or had no such key, and the provider
                // is created instead.
                if (data != null) {
                    throw e;
                }
                String provider = "";
                // The provider label passed to addIdentityProvider becomes serviceProviderName for
                // built-in social providers. Names that are neither built-in nor prefixed fall
                // back to "Username-Password".
                switch (sMethod) {
                    case "google-idcs":
                        provider = "Google";
                        break;
                    case "facebook-idcs":
                        provider = "Facebook";
                        break;
                    case "github-idcs":
                        provider = "GitHub";
                        break;
                    default:
                        if (sMethod.startsWith("saml_")) {
                            provider = "SAML";
                        } else if (sMethod.startsWith("oidc_")) {
                            provider = "OIDC";
                        } else {
                            provider = "Username-Password";
                        }
                }

                // Exceptions thrown here leave the method directly, because the sibling catch
                // below does not cover code inside this catch block.
                data = addIdentityProvider(newData, provider,sMethod);
                

            } catch (Exception e) {
                // Any other failure, for example a missing input key, is logged as severe and
                // rethrown unchanged.
                log.severe(e);
                throw e;
            }
            // Both paths leave an object with "id" in data: the listing entry after an update, or
            // the creation result after an add. That id is then added to or removed from the rule
            // according to active.
            return changeIdpPolicy(data.getString("id"), newData.getInt("active") == 1, type);
        }

    }

    /**
     * Fetch password policy
     * @param id unique identifier of the password policy
     * @return JSON object of the password policy
     */
    public JsonObject getPasswordPolicy(String id) throws Exception{
        String auth = getAuthorization();
        if(auth == null){
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }

        // The policy id is appended to the path as given; the token check happens before, so a
        // missing token gives 503 before any request is made.
        String reqURL = handler.getDomainURL() + "/admin/v1/PasswordPolicies/"+id;
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
        .header("Authorization", "Bearer " + auth).GET().build();
        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();

            // Success returns the policy in the caller's key format from formatPwdPolicy.
            if (statusCode == 200) {
                return formatPwdPolicy(jwtObj);
            }

            String message = "Unable to list get the password policy!";
            if (jwtObj != null && jwtObj.containsKey("detail")) {
                message = jwtObj.getString("detail");
            }
            // Failures are thrown as a plain Exception that carries only the detail text, without
            // the HTTP status, unlike the IDCSException used elsewhere; the catch below rethrows
            // it unchanged.
            throw new Exception(message);
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Update password policy
     * @param policyData new password policy
     * @param id unique identifier of the password policy
     * @return JSON object representing the updated password policy
     */
    public JsonObject updatePasswordPolicy(JsonObject policyData,String id) throws Exception{
        String auth = getAuthorization();
        if(auth == null){
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        }
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();


        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();

        // Lengths must be JSON numbers, because getInt throws on strings; each key that is present
        // yields one replace operation, and absent keys are left unchanged on the server.
        if(policyData.containsKey("min_pwd_len")){
            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "minLength").add("value", policyData.getInt("min_pwd_len")).build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("max_pwd_len")){
            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path","maxLength").add("value",policyData.getInt("max_pwd_len")).build();
            operationBuilder.add(operationJson);
        }
        // Only the exact string "yes" sets the minimum to 1; any other value, such as "Yes" or
        // "no", writes 0 through a replace.
        if (policyData.containsKey("upper_case")) {
            int value = 0;
            if (policyData.getString("upper_case").equals("yes")){
                value = 1;
            }
            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "minUpperCase").add("value", value).build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("lower_case")) {
            int value = 0;
            if (policyData.getString("lower_case").equals("yes")) {
                value = 1;
            }
            JsonObject operationJson = Json.createObjectBuilder().add("op", "replace").add("path", "minLowerCase").add("value", value).build();
            operationBuilder.add(operationJson);
        }
        // Numerals and special characters are switched differently: "yes" adds a minimum of 1, and
        // anything else removes the attribute entirely instead of writing 0.
        if (policyData.containsKey("num_char")) {
            JsonObject operationJson;
            if (policyData.getString("num_char").equals("yes")) {
               operationJson = Json.createObjectBuilder().add("op", "add").add("path", "minNumerals").add("value", 1).build();
            }
            else {
               operationJson = Json.createObjectBuilder().add("op", "remove").add("path", "minNumerals").build();
            }
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("special_num")) {
            JsonObject operationJson;
            if (policyData.getString("special_num").equals("yes")) {
               operationJson = Json.createObjectBuilder().add("op", "add").add("path", "minSpecialChars").add("value", 1).build();
            }
            else {
               operationJson = Json.createObjectBuilder().add("op", "remove").add("path", "minSpecialChars").build();
            }
            operationBuilder.add(operationJson);
        }
        // This operation is always added, so the Operations array is never empty even when
        // policyData has none of the known keys.
        operationBuilder.add(Json.createObjectBuilder().add("op", "replace").add("path", "forcePasswordReset").add("value", false).build());

        JsonArray operation = operationBuilder.build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();

            String reqURL = handler.getDomainURL() + "/admin/v1/PasswordPolicies/"+id;
            Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
            HttpClient httpClient = HttpClient.newBuilder().build();
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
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
                if (statusCode == 200) {
                    return formatPwdPolicy(jwtObj);
                }
                String message = "Unable to update password policy!";
                if (jwtObj != null && jwtObj.containsKey("detail")) {
                    message = jwtObj.getString("detail");
                }
                throw new Exception(message);
            } catch (Exception e) {
                throw e;
            }


    }

    /**
     * Format IDCS password policy respose to be compatible with application caller expectation
     * @param data password policy from IDCS
     * @return JSON object formated to expected password policy format
     */
    private JsonObject formatPwdPolicy(JsonObject data){
        JsonObjectBuilder response = Json.createObjectBuilder();
        // A missing length is reported as an empty string, so min_pwd_len and max_pwd_len can be
        // either a number or "".
        if (data.containsKey("minLength")) {
            response.add("min_pwd_len", data.getInt("minLength"));
        } else response.add("min_pwd_len", "");

        if (data.containsKey("maxLength")) {
            response.add("max_pwd_len", data.getInt("maxLength"));
        } else response.add("max_pwd_len", "");

        // Any minimum of 1 or more reads as "yes", so a stored minUpperCase of 2 shows "yes" and,
        // if saved back through updatePasswordPolicy, becomes 1.
        if (data.containsKey("minUpperCase") &&( data.getInt("minUpperCase") >= 1)) {
            response.add("upper_case", "yes");
        } else response.add("upper_case", "no");

        if (data.containsKey("minLowerCase") && (data.getInt("minLowerCase")>=1)) {
            response.add("lower_case", "yes");
        } else response.add("lower_case", "no");
        
        if (data.containsKey("minNumerals") && (data.getInt("minNumerals") >= 1)) {
            response.add("num_char", "yes");
        } else response.add("num_char", "no");

        if (data.containsKey("minSpecialChars") && (data.getInt("minSpecialChars") >= 1)) {
            response.add("special_num", "yes");
        } else response.add("special_num", "no");


        return response.build();
    }

    /**
     * Fomrat raw certificate to PEM format
     * @param inputCert input raw certificate
     * @return string represeting Converted PEM certificate
     */
    public static String toPemFormat(String inputCert) {
        // Input that already starts with the BEGIN marker is returned trimmed and otherwise
        // unchanged; its line breaks are not normalised.
        if (inputCert.trim().startsWith("-----BEGIN CERTIFICATE-----")){
            return inputCert.trim();
        }

        // Remove all spaces and newlines
        String base64Cert = inputCert.replaceAll("\\s+", "");

        // Insert newlines every 64 characters
        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE-----\n");
        // Splits the base64 text into lines of at most 64 characters, so a 100-character body
        // becomes one 64-character line and one 36-character line. Empty input gives just the
        // BEGIN and END lines.
        for (int i = 0; i < base64Cert.length(); i += 64) {
            int endIndex = Math.min(i + 64, base64Cert.length());
            pem.append(base64Cert, i, endIndex).append("\n");
        }
        pem.append("-----END CERTIFICATE-----");

        return pem.toString();
    }

    /**
     * Remove PEM certificate headers
     * @param rCertificate input certificate
     * @return string represeting cleaned certificate
     */
    private static String cleanPEMCertificate(String rCertificate) {
        // The reverse of toPemFormat: both marker lines and all whitespace are removed, so a PEM
        // block becomes one unbroken base64 string, and raw base64 with line breaks is simply
        // joined.
        return rCertificate
                .replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "")
                .replaceAll("\\s+", "");
    }

    /**
     * Turns built-in partner names into the keys getIdentityProvider returns, and
     * updateIdentityProvider relies on the same keys when it looks a provider up by name.
     */
    private static final Map<String,String> IDP_STANDARD_NAME = Map.ofEntries(
        Map.entry("google-idcs","google"),
        Map.entry("facebook-idcs","facebook"),
        Map.entry("github-idcs","github"),
        Map.entry("Username-Password","epw")
    );

    /**
     * Maps the provider type to the name of its entry in the default rule's "return" array; both
     * searchInIdpRule and changeIdpPolicy use it to find the list to read or edit.
     */
    private static final Map<String,String> SUPPORTED_LOGIN_TYPES = Map.ofEntries(
        Map.entry("SAML","SamlIDPs"),
        Map.entry("SOCIAL","SocialIDPs"),
        Map.entry("LOCAL","LocalIDPs")
    );

}
