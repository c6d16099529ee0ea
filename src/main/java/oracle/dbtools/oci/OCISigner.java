package oracle.dbtools.oci;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The OCI API key of a user: signs OCI requests with the user's RSA private key (a PEM "PRIVATE KEY", as the OCI
 * console hands it out), identified to OCI by tenancy, user and key fingerprint.
 */
abstract class OCISigner implements BAASSecretHandler {

    private static final String PEM_BEGIN = "-----BEGIN PRIVATE KEY-----";
    private static final String PEM_END = "-----END PRIVATE KEY-----";
    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    protected final String TENANCY_ID;
    protected final String USER_ID;
    protected final String FINGERPRINT;
    private final PrivateKey privateKey;

    OCISigner(String tenancy, String userId, String fingerprint, String pemContent)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        this.TENANCY_ID = tenancy;
        this.USER_ID = userId;
        this.FINGERPRINT = fingerprint;
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodePem(pemContent)));
    }

    /** The DER bytes between the PEM markers; text outside them (such as the OCI_API_KEY line) is left aside. */
    private static byte[] decodePem(String pemContent) throws InvalidKeySpecException {
        int begin = pemContent == null ? -1 : pemContent.indexOf(PEM_BEGIN);
        int end = begin < 0 ? -1 : pemContent.indexOf(PEM_END, begin);
        if (end < 0) {
            throw new InvalidKeySpecException("No PEM private key");
        }
        try {
            return Base64.getMimeDecoder().decode(pemContent.substring(begin + PEM_BEGIN.length(), end));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    /** Base64 of the signature (algorithm alg) of the UTF-8 message. */
    String generateSignature(String message, String alg)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance(alg);
        signature.initSign(privateKey);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Base64 of the digest (algorithm alg) of the body; an absent body is empty. */
    String generateContentHash(byte[] body, String alg) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(alg).digest(body == null ? new byte[0] : body));
    }

    /** The current time as an HTTP date. */
    String dateTimeInGMT() {
        return GMT.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /** Adds the date and the Authorization header (and the headers it covers) to the request. */
    public abstract void sign(OCIRequestBuilder request)
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException;
}
