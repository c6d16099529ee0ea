/*
 * Starts linking a social identity provider to the signed-in user's identity-domain account. A GET
 * carrying a Bearer token and a method parameter gets back an HTML page whose script immediately
 * posts a hidden form to the domain's MySocialAccountLinker endpoint. The form forwards the token
 * and the provider name with an "-idcs" suffix. The domain URL comes from the project's IDCS app
 * configuration, and every value placed in the page goes through escapeHtml. A DELETE only logs.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name="resources", value="/_/baas-services/idm/idcs/:project_id/socialLink"))
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
public class IDCSSocialLink extends BAASOperationServlet {

  private static final long serialVersionUID = -7147812646598104521L;

  @Inject
  public IDCSSocialLink(Connection conn, Log log, PathTemplates pathTemplates,
                        BAASAuthCredentialsMap baasAuthCredentialsMap, SecureEntropy secureEntropy) {
    super(conn, log, pathTemplates);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    log.fine("IDCSSocialLinkServlet GET");

    String projectID = null;
    try {
      // Any failure reading the project id is logged and treated like a missing id, which ends in
      // 500.
      projectID = this.project.getProjectId();
    } catch (Exception e) {
      log.severe("IDCSSocialServlet Error getting project id" + e.getMessage());
    }

    if (projectID == null) {
      BAAS.Response.onError(resp, 500, "Unable to retrieve project details!");
      return;
    }

    JsonObject info = this.project.getIDCSApp();

    if (info == null) {
      BAAS.Response.onError(resp, 500, "Unable to retrieve IDCS credentials!");
      return;
    }

    String domainURL = info.getString("domainURL");

    String authHeader = req.getHeader("Authorization");
    String accessToken = null;
    // Only the exact, case-sensitive "Bearer " prefix is accepted; anything else counts as
    // missing. An empty token after the prefix passes this check.
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      accessToken = authHeader.substring("Bearer ".length());
    }

    if (accessToken == null) {
      // These client errors use the container's sendError page, whereas the configuration failures
      // above use the BAAS error body.
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing Authorization header");
      return;
    }

    // The provider name arrives as the method parameter; for example, method=google is sent on as
    // idp_name google-idcs.
    String providerName = req.getParameter("method");

    if (providerName == null || providerName.isEmpty()) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing provider parameter");
      return;
    }

    String reqURL = domainURL + "/oauth2/v1/sdk/MySocialAccountLinker";

    // The browser submits this form to the identity domain itself, carrying the token as the
    // authorization field. The inline script submits it on load, so the hidden form never needs
    // user action.
    String html = "<html>" +
      "  <body>" +
      "    <form id='linkForm' method='POST' action='" + escapeHtml(reqURL) + "' style='display:none;'>" +
      "      <input type='hidden' name='authorization' value='Bearer " + escapeHtml(accessToken) + "' />" +
      "      <input type='hidden' name='idp_name' value='" + escapeHtml(providerName) + "-idcs' />" +
      "    </form>" +
      "    <script>" +
      "      document.getElementById('linkForm').submit();" +
      "    </script>" +
      "  </body>" +
      "</html>";

    resp.setContentType("text/html");
    resp.setCharacterEncoding("UTF-8");
    resp.getWriter().write(html);

  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    // No unlinking is performed; nothing is written, so the response keeps the container's default
    // status and an empty body.
    log.fine("IDCSSocialLinkServlet DELETE");
  }

  // Escapes a value for use inside a quoted HTML attribute
  private static String escapeHtml(String value) {
    // Replaces the five characters that can close a quoted attribute or begin markup; for example,
    // a'b becomes a&#39;b, so it cannot end the single-quoted values used above.
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&#39;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
