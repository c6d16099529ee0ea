/*
 * Drives the onprem identity routes of project demo through sign-up, code mails, code checks and
 * password reset, with one server for the whole class. Mails are read back from baas_sent_emails,
 * and the code is taken from the link in carol's newest mail, so each test that needs a code asks
 * for a fresh mail first. Password reset works on carol's row, which sign-up never creates, so it
 * must already exist in the seed. Rate limiting is checked on project shop.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Served;

class EmailJobsTest {

    private static final String ONPREM = "/_/baas-services/idm/onprem/demo";
    /**
     * Opened once in start and closed in stop; mails and codes from earlier tests stay in its
     * database.
     */
    private static Served served;

    @BeforeAll
    static void start() throws Exception {
        served = Served.start("baas-seed.sql");
    }

    @AfterAll
    static void stop() throws Exception {
        served.close();
    }

    /** Asks for a code mail to carol and gives back the code its link holds. */
    private static String mailedCode(String requestType) throws Exception {
        // No user is sent; the route is reached with only the address and the request type.
        HttpResponse<String> sent = served.send("GET", ONPREM + "/sendemail?email=carol@example.com&requesttype=" + requestType, null, null);
        assertEquals(200, sent.statusCode(), sent.body());
        try (Connection c = served.db(); PreparedStatement s = c.prepareStatement(
                "select html from baas_sent_emails where email_to = 'carol@example.com' order by sent desc fetch first 1 rows only")) {
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                // Group 2 is the code, which must be word characters; group 3 must equal the
                // requested type, and the link text must match that type.
                Matcher link = Pattern.compile("/(verifycode|resetpwd)\\?code=(\\w+)&requesttype=(\\w+)").matcher(rs.getString(1));
                assertTrue(link.find(), rs.getString(1));
                assertEquals(requestType, link.group(3));
                assertTrue(rs.getString(1).contains(requestType.equals("resetpwd") ? "Reset Password</a>" : "Verify Email</a>"));
                return link.group(2);
            }
        }
    }

    /**
     * Returns carol's stored hash; the reset test only checks that it changes.
     */
    private static String password() throws Exception {
        try (Connection c = served.db(); ResultSet rs = c.createStatement().executeQuery(
                "select password_hash from baas_users where email = 'carol@example.com'")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void signUpStoresTheUserOnce() throws Exception {
        String useradd = ONPREM + "/useradd?apiKey=5fb938e9457a52783965040661323bdc";
        String dave = "{\"email\":\"Dave@example.com\",\"password\":\"s3cret\"}";
        HttpResponse<String> added = served.send("POST", useradd, null, dave);
        assertEquals(200, added.statusCode(), added.body());
        assertEquals(409, served.send("POST", useradd, null, dave).statusCode());
        // A body without a password gives 400, and a wrong apiKey gives 401.
        assertEquals(400, served.send("POST", useradd, null, "{\"email\":\"erin@example.com\"}").statusCode());
        assertEquals(401, served.send("POST", ONPREM + "/useradd?apiKey=nope", null, dave).statusCode());
        try (Connection c = served.db(); ResultSet rs = c.createStatement().executeQuery(
                "select password_hash from baas_users where project_id = 'demo' and email = 'dave@example.com'")) {
            assertTrue(rs.next());
            // The stored value starts with "pbkdf2$" and is not the plain password.
            assertTrue(rs.getString(1).startsWith("pbkdf2$"));
        }
    }

    @Test
    void sendCodeMailsALinkWithTheStoredCode() throws Exception {
        String code = mailedCode("verifyemail");
        try (Connection c = served.db(); ResultSet rs = c.createStatement().executeQuery(
                "select email from baas_email_codes where code = '" + code + "'")) {
            assertTrue(rs.next());
        }
        // An address without "@" and an unknown request type are both refused with 400.
        assertEquals(400, served.send("GET", ONPREM + "/sendemail?email=carol.example.com&requesttype=verifyemail", null, null).statusCode());
        assertEquals(400, served.send("GET", ONPREM + "/sendemail?email=carol@example.com&requesttype=other", null, null).statusCode());

        String other = "/_/baas-services/idm/onprem/shop/sendemail?email=carol@example.com&requesttype=verifyemail";
        int status = 0;
        // At most MAX_REQUESTS + 1 mails are requested, stopping at the first 429; with a limit of
        // 5, the sixth request at the latest must be refused.
        for (int i = 0; i <= BAASRateLimitVerifier.MAX_REQUESTS && status != 429; i++) {
            status = served.send("GET", other, null, null).statusCode();
        }
        assertEquals(429, status);
    }

    @Test
    void verifyCodePassesOnce() throws Exception {
        String code = mailedCode("verifyemail");
        String verify = ONPREM + "/verifycode?requesttype=verifyemail&code=";
        HttpResponse<String> first = served.send("GET", verify + code, null, null);
        assertEquals(200, first.statusCode(), first.body());
        // A verifyemail code passes only once; reuse, an unknown code and a missing code all give
        // 400.
        assertEquals(400, served.send("GET", verify + code, null, null).statusCode());
        assertEquals(400, served.send("GET", verify + "0123abcd", null, null).statusCode());
        assertEquals(400, served.send("GET", ONPREM + "/verifycode?requesttype=verifyemail", null, null).statusCode());
    }

    @Test
    void resetPasswordServesTheFormAndChangesThePasswordOnce() throws Exception {
        String code = mailedCode("resetpwd");
        HttpResponse<String> form = served.send("GET", ONPREM + "/resetpwd?code=" + code, null, null);
        assertEquals(200, form.statusCode());
        // The form embeds absolute URLs built from served.base: one to check the code as resetpwd
        // and one to post the new password.
        assertTrue(form.body().contains("const url = '" + served.base + ONPREM + "/verifycode?code=" + code + "&requesttype=resetpwd';"), form.body());
        assertTrue(form.body().contains("const url = '" + served.base + ONPREM + "/resetpwd';"));
        // Checking a resetpwd code does not spend it, since the POST below still succeeds with the
        // same code.
        assertEquals(200, served.send("GET", ONPREM + "/verifycode?requesttype=resetpwd&code=" + code, null, null).statusCode());

        String before = password();
        String body = "{\"code\":\"" + code + "\",\"password\":\"n3w-Secret\"}";
        HttpResponse<String> reset = served.send("POST", ONPREM + "/resetpwd", null, body);
        assertEquals("{\"success\":true}", reset.body());
        assertNotEquals(before, password());
        // Replaying the same body gives 400, so a successful reset spends the code.
        assertEquals(400, served.send("POST", ONPREM + "/resetpwd", null, body).statusCode());
    }
}
