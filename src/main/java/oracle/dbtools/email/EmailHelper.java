/*
 * Sends verification and password-reset emails and checks or redeems their codes by running
 * anonymous PL/SQL blocks against BAASSYS.DBMS_BAAS procedures on the project's connection. Each
 * public method builds its block with a private builder, binds the project ID and its inputs by
 * position, registers OUT parameters, executes, and reads back a status or code plus a response.
 * The requestType fixed at construction picks the link path in getUrl, the email wording in
 * sendEmail and the type passed to verifyCode. The usual flow is getUrl to create a coded link,
 * sendEmail to deliver it, then verifyCode or resetPassword with the code. Database errors are
 * logged and turned into "", 0 or null, while non-200 statuses become EmailOpException.
 */
package oracle.dbtools.email;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A helper class to use Email Service of Oracle Database such as Sending Email , Generating verification code , Verifying code , Resetting password .
 */
public class EmailHelper {
    /**
     * Supplies both the connection and the project ID bound as the first parameter of every block.
     */
    private final BAAS.Project project;
    /**
     * Expected to be "verifyemail" or "resetpwd"; any other value still reaches the database but
     * gets no link path in getUrl and the default verification wording in sendEmail.
     */
    private final String requestType;

    public EmailHelper(BAAS.Project project, String requestType, Log log) {
        this.project = project;
        this.requestType = requestType;
        this.log = log;
    }

    /**
     *  Calls the BAASSYS.DBMS_BAAS.OBAAS_CREATE_CODE API to create the URL link for Email Verification.
     * @param requestURL- the request url
     * @param email- email address
     * @return URL, or an empty string on failure
     */
    public String getUrl(String requestURL, String email) {
        // Only the CallableStatement is closed by the try block; the connection is left open for
        // the project.
        Connection conn = project.getConnection();
        String plsqlBlock = getCodeConnectionStatement();
        try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
            String projectId = project.getProjectId();
            // Stays "" when requestType matches neither branch below, so an unknown type returns
            // an empty URL even after a code was created.
            String url = "";
            stmt.setString(1, projectId);
            stmt.setString(2, email);
            stmt.setString(3, requestType);
            // Index 4 receives res and index 5 receives code, in the same order as the two
            // trailing "? :=" assignments in getCodeConnectionStatement.
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.registerOutParameter(5, Types.CHAR);
            log.fine("requesttype " + requestType);
            stmt.execute();
            String response = stmt.getString(4);
            String code = stmt.getString(5);
            // A null or empty code counts as failure; the database response becomes the exception
            // message, which the catch below logs before "" is returned.
            if (code == null || code.equals("")) {
                throw new IllegalArgumentException(response);
            } else {
                if (requestType.equals("verifyemail")) {
                    url = requestURL + "/verifycode?code=" + code + "&requesttype=" + requestType;
                } else if (requestType.equals("resetpwd")) {
                    url = requestURL + "/resetpwd?code=" + code + "&requesttype=" + requestType;
                }
                log.fine("verify url created for " + requestType);
                return url;
            }
        } catch (SQLException | IllegalArgumentException e) {
            log.warning("Failed to create URL for Email Template");
            log.warning(e.getMessage());
        }
        return "";
    }

    /**
     * Send email
     * @param url- generated as take care of verification of email
     * @param email- email address
     * @return 1 if the email was sent, 0 on database failure
     * @throws EmailOpException- error thrown
     */
    public int sendEmail(String url, String email) throws EmailOpException {
        Connection conn = project.getConnection();
        String plsqlBlock = sendEmailConnectionStatement();
        try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
            String projectId = project.getProjectId();
            // The reset wording is produced by exact substring replacement, so any edit to those
            // phrases in EMAIL_TEMPLATE silently leaves the verification text in place.
            String baseTemplate = EMAIL_TEMPLATE;
            if (requestType.equals("resetpwd")) {
                baseTemplate = EMAIL_TEMPLATE.replace("Email Verification", "Password Reset")
                        .replace("Thank you for registering with us. Please click the button below to verify your email address:",
                                "We received a request to reset your password. Please click the button below to reset it:")
                        .replace("Verify Email</a>", "Reset Password</a>");
            }
            // The search text must match the template exactly, "<a href={{verification_url}}>"
            // with no quotes, or the link is never inserted.
            String emailTemplate = baseTemplate.replace("<a href={{verification_url}}>", "<a href=\"" + url + "\">");
            // getBytes() uses the platform default charset, not an explicit UTF-8.
            byte[] blobData = emailTemplate.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(blobData);
            stmt.setString(1, projectId);
            stmt.setString(2, email);
            // The subject is the same fixed string for both verification and reset emails.
            stmt.setString(3, "VERIFY PASSWORD");
            stmt.setBlob(4, bais);
            log.fine("email template: " + EMAIL_TEMPLATE);
            stmt.registerOutParameter(5, Types.NUMERIC);
            stmt.registerOutParameter(6, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(5);
            String response = stmt.getString(6);
            log.fine("Status " + status);
                // Any status other than 200 is reported as 500 with the raw response string, not
                // as the status the database returned.
                if (status != 200) {
                    throw new EmailOpException(500, response);
                }
                return 1;
            } catch (SQLException e){
            log.warning("Failed to send email for " + requestType);
            log.warning(e.getMessage());
            return 0;
            }
    }

    /**
     * Verify the code sent to email
     * @param code- the code sent to email
     * @return JSON object
     * @throws EmailOpException- error thrown
     */
    public JsonObject verifyCode(String code) throws EmailOpException {
        Connection conn = project.getConnection();
        String plsqlBlock = verifyCodeConnectionStatement();
        try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
            String projectId = project.getProjectId();
            stmt.setString(1, projectId);
            stmt.setString(2, requestType);
            stmt.setString(3, code);
            stmt.registerOutParameter(4, Types.NUMERIC);
            stmt.registerOutParameter(5, Types.CHAR);
            log .fine("Verify code");
            log.fine(requestType);
            stmt.execute();
            int status = stmt.getInt(4);
            String response = stmt.getString(5);
            log.fine("Verify Response: " + response);
            // The response is parsed before the status check so an error payload can travel in the
            // exception; a response that is not a JSON object raises a parsing exception that the
            // SQLException catch does not handle.
            JsonObject jObject = Json.createReader(new StringReader(response)).readObject();
            if (status != 200) {
                // Unlike sendEmail, the database status is passed through unchanged.
                throw new EmailOpException(status, jObject);
            }
            return jObject;
        }  catch (SQLException e){
            log.warning("Failed to verify code");
            log.warning(e.getMessage());
        }
        // Reached only after a SQLException, so callers must check for null.
        return null;
    }

    /**
     * Reset user password if required
     * @param code- the code sent to email
     * @param password- the user password
     * @return 1 if the password was reset, 0 on database failure
     * @throws EmailOpException- error thrown
     */
    public int resetPassword(String code, String password) throws EmailOpException {
        Connection conn = project.getConnection();
        String plsqlBlock = resetPwdConnectionStatement();
        try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
            String projectId = project.getProjectId();
            stmt.setString(1, projectId);
            stmt.setString(2, code);
            stmt.setString(3, password);
            // Here index 4 is the response and index 5 the status, the reverse of verifyCode,
            // matching the assignment order in resetPwdConnectionStatement.
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.registerOutParameter(5, Types.NUMERIC);
            stmt.execute();
            String response = stmt.getString(4);
            int status = stmt.getInt(5);
            log.fine("resetPassword Status " + status );
            log.fine("resetPassword Response "  + response);
                if (status != 200) {
                    throw new EmailOpException(status, response);
                } else {
                    return 1;
                }
            } catch (SQLException e){
                log.warning("Failed to reset password");
                log.warning(e.getMessage());
                return 0;
            }
    }

    /**
     * Binds three inputs (project ID, email, request type) and then two outputs in order: res,
     * which starts as 'noerror', and the generated code.
     */
    private static String getCodeConnectionStatement() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("    project_id  varchar2(100) := ?; ");
        plsqlBlock.append("    email  varchar2(100) := ?; ");
        plsqlBlock.append("   reqtype  varchar2(100) := ?;");
        plsqlBlock.append("   code varchar2(1000); ");
        plsqlBlock.append("   res varchar2(2000) := 'noerror'; ");
        plsqlBlock.append("   p_res json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_CREATE_CODE(project_id,email,reqtype,code,p_res); ");
        plsqlBlock.append(" if code = NULL then ");
        plsqlBlock.append(" res := p_res.stringify;");
        plsqlBlock.append("  end if; ");
        plsqlBlock.append("   ? := res; ");
        plsqlBlock.append("   ? := code; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Binds project ID, request type and code as inputs, then outputs the status followed by the
     * stringified p_res.
     */
    private static String verifyCodeConnectionStatement() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   project_id  varchar2(100) := ?;");
        plsqlBlock.append("   reqtype  varchar2(100) := ?;");
        plsqlBlock.append("   code varchar2(1000):= ?;");
        plsqlBlock.append("   status number; ");
        plsqlBlock.append("   p_res json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_VERIFY_CODE(project_id, reqtype,code,status,p_res); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_res.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Inputs are project ID, code and password; the outputs come back as the stringified p_res
     * first and the status second.
     */
    private static String resetPwdConnectionStatement() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   project_id varchar2(1000) := ?;");
        plsqlBlock.append("   code varchar2(1000) := ?; ");
        plsqlBlock.append("   password  varchar2(100) := ?;");
        plsqlBlock.append("   status number; ");
        plsqlBlock.append("   p_res json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("  BAASSYS.DBMS_BAAS.OBAAS_RESET_PWD(project_id,code,password,p_res,status); ");
        plsqlBlock.append("   ? := p_res.stringify; ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Binds project ID, recipient, subject and the HTML body as a BLOB; the auth method is fixed
     * to STARTTLS inside the block, and the outputs are the status then the stringified p_res.
     */
    private String sendEmailConnectionStatement() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("  project_id  varchar2(100) := ?; ");
        plsqlBlock.append("  email_to  varchar2(100) := ?; ");
        plsqlBlock.append("  subject  varchar2(100) := ?;");
        plsqlBlock.append("  html  blob := ?;");
        plsqlBlock.append("  auth_method  varchar2(100) := 'STARTTLS';");
        plsqlBlock.append("   status number; ");
        plsqlBlock.append("   p_res json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("  BAASSYS.DBMS_BAAS.OBAAS_SEND_EMAIL(project_id,email_to,subject,html,auth_method,status,p_res); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_res.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * The {{verification_url}} placeholder and the verification phrases are the exact substrings
     * sendEmail replaces, so they must be kept verbatim.
     */
    private final String EMAIL_TEMPLATE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Email Verification</title><style>body " +
            "{font-family: Arial, sans-serif;background-color: #f4f4f4;margin: 0; padding: 0;}.container {width: 100%;max-width: 600px;margin: " +
            "0 auto;background-color: #ffffff;adding: 20px;border-radius: 5px;box-shadow: 0 0 10px rgba(0, 0, 0, 0.1); } .header {text-align: " +
            "center;padding: 10px 0;border-bottom: 1px solid #e0e0e0;} .header h1 {margin: 0;font-size: 24px;color: #333333;} .content {padding: " +
            "20px;text-align: enter;} .content p {font-size: 16px;color: #666666;line-height: 1.5;} .content a {display: inline-block;margin-top:" +
            " 20px;padding: 10px 20px;background-color: #007bff;color: #ffffff;text-decoration: none;border-radius: 5px;}.content a:hover" +
            " {ackground-color: #0056b3;} .footer {text-align: center;padding: 10px 0;border-top: 1px solid #e0e0e0;font-size: 12px;color: #999999;}" +
            "</style></head><body><div class=\"container\"><div class=\"header\"><h1>Email Verification</h1></div><div class=\"content\">" +
            "<p>Hello,</p><p>Thank you for registering with us. Please click the button below to verify your email address:</p><a " +
            "href={{verification_url}}>Verify Email</a><p>If you did not request this email, please ignore it.</p></div><div class=\"footer\">" +
            "<p>&copy; 2024 Your Company. All rights reserved.</p></div></div></body></html>";

    /**
     * Shared by every method for fine-level tracing and warning-level failure messages.
     */
    private final Log log;
}
