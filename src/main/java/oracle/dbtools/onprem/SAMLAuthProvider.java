package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

class SAMLAuthProvider extends BAASAuthProvider {
    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    /**
     * Tolerance applied to both ends of the Conditions window. With NotBefore at 10:00:00 the
     * assertion is accepted from 09:57:00. With NotOnOrAfter at 10:05:00 it is rejected from
     * 10:08:00 on.
     */
    private static final long CLOCK_SKEW_SECONDS = 180;

    /**
     * Entries must be lower case, because they are compared with the lower-cased Name (last path
     * part) or FriendlyName of an Attribute.
     */
    private static final List<String> EMAIL_ATTRIBUTES = List.of("email", "mail", "emailaddress");
    private static final List<String> FIRST_NAME_ATTRIBUTES = List.of("first_name", "firstname", "givenname", "given_name");
    private static final List<String> LAST_NAME_ATTRIBUTES = List.of("last_name", "lastname", "surname", "sn", "family_name");

    SAMLAuthProvider(SAMLCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * The SAML response (HTTP-POST binding) the IdP sent back to the callback for the AuthnRequest of this session.
     * <pre>
     * sessionMap: samlRequestId (ID of the AuthnRequest), audience (the project), destination (path of the callback)
     * </pre>
     */
    static class SAMLAssertion implements AuthProtocol {
        private final String samlResponse;
        private final Map<String, String> sessionMap;
        private final Protocol protocol;
        private final Log log;

        SAMLAssertion(String samlResponse, Map<String, String> sessionMap, Log log) {
            this.samlResponse = samlResponse;
            this.sessionMap = sessionMap;
            this.protocol = Protocol.SAML_ASSERTION;
            this.log = log;
        }

        @Override
        public String getToken() {
            return this.samlResponse;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            // The handler passed in must be SAMLCredentials; any other kind fails here with a
            // ClassCastException.
            SAMLCredentials credentials = (SAMLCredentials) secrets;
            Element response = parse();
            if (!PROTOCOL_NS.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_REQUEST, "Not a SAML response", protocol);
            }
            // A response with neither the Response nor its Assertion signed is rejected here,
            // before status, InResponseTo, Destination or Conditions are read.
            Element assertion = verifiedAssertion(response, publicKey(credentials));

            // child() returns null for a null parent, so a missing Status and a missing StatusCode
            // both end in the same rejection.
            Element statusCode = child(child(response, PROTOCOL_NS, "Status"), PROTOCOL_NS, "StatusCode");
            if (statusCode == null || !STATUS_SUCCESS.equals(statusCode.getAttribute("Value"))) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_UNAUTHORIZED, "SAML sign-in was not successful", protocol);
            }
            // A missing InResponseTo reads as an empty string. A session without samlRequestId
            // never matches, since equals(null) is false.
            if (!response.getAttribute("InResponseTo").equals(sessionMap.get("samlRequestId"))) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML response is not for this request", protocol);
            }
            String destination = response.getAttribute("Destination");
            // Only the path of Destination is compared with the callback path stored in the
            // session; scheme, host and query are not part of the match.
            if (destination.isEmpty() || !URI.create(destination).getPath().equals(sessionMap.get("destination"))) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML response destination mismatch", protocol);
            }
            checkConditions(child(assertion, ASSERTION_NS, "Conditions"), credentials);
            return generateUserObject(credentials.getIdpName(), assertion);
        }

        private Element parse() throws AuthProtocolException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Any DOCTYPE makes parsing fail, so no entity can be declared, expanded or
                // fetched from outside.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                // The MIME decoder skips line breaks inside the form value; bad base64 throws and
                // ends as 400 below.
                byte[] xml = Base64.getMimeDecoder().decode(this.samlResponse);
                return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            } catch (Exception e) {
                // The parser's message goes only to the fine log; the client always gets the same
                // generic text.
                log.fine("Unreadable SAML response: " + e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid SAML response", protocol);
            }
        }

        private PublicKey publicKey(SAMLCredentials credentials) throws AuthProtocolException {
            try {
                // The configured certificate is base64 of DER. A decoding or certificate error is
                // a setup problem, hence 500 rather than 400.
                byte[] der = Base64.getMimeDecoder().decode(credentials.getCertificate());
                return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
            } catch (Exception e) {
                log.warning("Invalid IdP certificate for " + credentials.getIdpName() + ": " + e.getMessage());
                throw new AuthProtocolException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Invalid IdP certificate", protocol);
            }
        }

        /**
         * The one assertion of the response, once the signature of the response or of the assertion itself is
         * checked with the IdP's key. A signature must cover the element it sits in, so that no other element of
         * the document can be passed off as signed.
         */
        private Element verifiedAssertion(Element response, PublicKey key) throws AuthProtocolException {
            // Only direct children count, and exactly one is required. This way the assertion
            // returned is the one covered by the checked signature; an assertion added beside a
            // signed one is refused.
            List<Element> assertions = children(response, ASSERTION_NS, "Assertion");
            if (assertions.size() != 1) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML response must hold one assertion", protocol);
            }
            Element assertion = assertions.get(0);
            // Both checks always run: a signature present on either element that fails to verify
            // throws, even when the other one verifies.
            boolean responseSigned = verifySignature(response, key);
            boolean assertionSigned = verifySignature(assertion, key);
            if (!responseSigned && !assertionSigned) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML response is not signed", protocol);
            }
            return assertion;
        }

        /** False when the element holds no signature; an exception when its signature does not verify. */
        private boolean verifySignature(Element signed, PublicKey key) throws AuthProtocolException {
            Element signature = child(signed, XMLSignature.XMLNS, "Signature");
            if (signature == null) {
                return false;
            }
            // getAttribute gives an empty string when ID is absent; such an element cannot be
            // named by a reference.
            String id = signed.getAttribute("ID");
            try {
                if (id.isEmpty()) {
                    throw new IllegalArgumentException("signed element has no ID");
                }
                // A parser without a schema does not know that ID is an ID attribute. Without
                // this, the "#ID" reference would not resolve to the element.
                signed.setIdAttributeNS(null, "ID", true);
                DOMValidateContext context = new DOMValidateContext(key, signature);
                // The JDK's secure validation mode refuses weak algorithms and bounds the number
                // of references and transforms.
                context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
                XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                List<?> references = xmlSignature.getSignedInfo().getReferences();
                // Exactly one reference, naming this element's own ID. For ID="_a1" the reference
                // URI must be "#_a1"; a signature over some other element of the document is
                // refused.
                if (references.size() != 1 || !("#" + id).equals(((Reference) references.get(0)).getURI())) {
                    throw new IllegalArgumentException("signature does not cover its element");
                }
                // A signature that parses but does not verify falls through to the same 403 as one
                // that throws.
                if (xmlSignature.validate(context)) {
                    return true;
                }
            } catch (Exception e) {
                log.fine("SAML signature check failed: " + e.getMessage());
            }
            throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "Invalid SAML signature", protocol);
        }

        /** The assertion's validity window and its audience: the project, or the entity the request was issued as. */
        private void checkConditions(Element conditions, SAMLCredentials credentials) throws AuthProtocolException {
            if (conditions == null) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML assertion has no conditions", protocol);
            }
            Instant now = Instant.now();
            Instant notBefore = instant(conditions, "NotBefore");
            Instant notOnOrAfter = instant(conditions, "NotOnOrAfter");
            // An absent NotBefore or NotOnOrAfter leaves that side of the window open; an
            // unparseable one gives 400 in instant().
            if ((notBefore != null && now.plusSeconds(CLOCK_SKEW_SECONDS).isBefore(notBefore))
                    || (notOnOrAfter != null && !now.minusSeconds(CLOCK_SKEW_SECONDS).isBefore(notOnOrAfter))) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML assertion has expired or is not yet valid", protocol);
            }
            // At least one AudienceRestriction is required. Each one must hold an Audience
            // matching the session's audience or the entity ID, so restrictions combine with AND
            // and the audiences inside one with OR.
            List<Element> restrictions = children(conditions, ASSERTION_NS, "AudienceRestriction");
            if (restrictions.isEmpty()) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML assertion has no audience", protocol);
            }
            for (Element restriction : restrictions) {
                boolean matched = false;
                for (Element audience : children(restriction, ASSERTION_NS, "Audience")) {
                    // Whitespace around the audience text, common in pretty-printed XML, is
                    // ignored.
                    String value = audience.getTextContent().trim();
                    matched |= value.equals(sessionMap.get("audience")) || value.equals(credentials.getEntityID());
                }
                if (!matched) {
                    throw new AuthProtocolException(HttpURLConnection.HTTP_FORBIDDEN, "SAML assertion audience mismatch", protocol);
                }
            }
        }

        private Instant instant(Element element, String name) throws AuthProtocolException {
            String value = element.getAttribute(name);
            try {
                return value.isEmpty() ? null : Instant.parse(value);
            } catch (DateTimeParseException e) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid SAML response", protocol);
            }
        }

        private JsonObject generateUserObject(String idpName, Element assertion) throws AuthProtocolException {
            Element nameId = child(child(assertion, ASSERTION_NS, "Subject"), ASSERTION_NS, "NameID");
            // The email attribute wins. Only when none is present is the trimmed Subject NameID
            // used, and an empty result is refused with 404.
            String email = attribute(assertion, EMAIL_ATTRIBUTES, nameId == null ? null : nameId.getTextContent().trim());
            if (email == null || email.isEmpty()) {
                throw new AuthProtocolException(HttpURLConnection.HTTP_NOT_FOUND, "User email not found", protocol);
            }
            // Missing first and last names become "-" rather than failing the sign-in.
            return Json.createObjectBuilder()
                    .add("first_name", attribute(assertion, FIRST_NAME_ATTRIBUTES, "-"))
                    .add("last_name", attribute(assertion, LAST_NAME_ATTRIBUTES, "-"))
                    .add("email", email)
                    .add("password", generatePassword())
                    .add("iss", idpName)
                    .build();
        }

        /** The first value of the first attribute whose Name (or its last path part) or FriendlyName is one of names. */
        private static String attribute(Element assertion, List<String> names, String otherwise) {
            // Document order decides: the first matching Attribute in any statement is taken,
            // whatever the order of names. A "mail" attribute placed before "email" gives the mail
            // value.
            for (Element statement : children(assertion, ASSERTION_NS, "AttributeStatement")) {
                for (Element attribute : children(statement, ASSERTION_NS, "Attribute")) {
                    String name = attribute.getAttribute("Name");
                    // Name "a/b/emailaddress" becomes "emailaddress"; a Name without '/' is used
                    // whole, since lastIndexOf gives -1.
                    name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                    String friendlyName = attribute.getAttribute("FriendlyName").toLowerCase(Locale.ROOT);
                    Element value = child(attribute, ASSERTION_NS, "AttributeValue");
                    // An Attribute without an AttributeValue is skipped and the search goes on.
                    if (value != null && (names.contains(name) || names.contains(friendlyName))) {
                        return value.getTextContent().trim();
                    }
                }
            }
            return otherwise;
        }
    }

    /**
     * Accepts a null parent and returns null, so lookups can be chained through missing elements.
     */
    private static Element child(Element parent, String namespace, String localName) {
        List<Element> found = parent == null ? List.of() : children(parent, namespace, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String namespace, String localName) {
        List<Element> found = new ArrayList<>();
        // Direct children only; an element nested deeper, such as inside another element of the
        // assertion, is not found.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                found.add((Element) node);
            }
        }
        return found;
    }
}
