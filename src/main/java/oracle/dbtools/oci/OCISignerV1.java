/*
 * Signs OCI HTTP requests with version 1 of the signature scheme. sign builds a newline-separated
 * signing string from host, date, request target and, for bodies, hash, type and length. It signs
 * that string with SHA256withRSA using the key held by the OCISigner base. It then sets an
 * Authorization header that names the signed headers and the tenancy/user/fingerprint key id.
 */
package oracle.dbtools.oci;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import oracle.dbtools.plugin.api.logging.Log;

class OCISignerV1 extends OCISigner {


    private final Log log;

    OCISignerV1(String tenancy, String userID,
                String fingerprint, String pemContent, Log log) throws InvalidKeySpecException,
            NoSuchAlgorithmException {
        super(tenancy, userID, fingerprint, pemContent);
        this.log = log;
    }

    private String generateSignatureSHA256WithRSA(String message)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return generateSignature(message, "SHA256withRSA");
    }

    private String generateContentHashSHA256(byte[] message) throws NoSuchAlgorithmException {
        return generateContentHash(message, "SHA-256");
    }

    @Override
    public void sign(OCIRequestBuilder request)
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {

        String host = request.getHost();
        String path = request.getPath();

        // Computed once so the signed date line and the date header carry the same value.
        String dateTime = dateTimeInGMT();

        StringBuilder unsignedHeader = new StringBuilder();
        // signatureHeaders lists header names in the same order as the lines of unsignedHeader.
        // The server rebuilds the string in that order, so the two must stay in step.
        StringBuilder signatureHeaders = new StringBuilder();

        unsignedHeader.append("host: " + host);
        signatureHeaders.append("host");

        unsignedHeader.append("\ndate: " + dateTime);
        signatureHeaders.append(" date");

        request.header("date", dateTime);

        unsignedHeader.append(String.format("\n(request-target): %s %s", request.method.toLowerCase(), path));
        signatureHeaders.append(" (request-target)");

        boolean isObjectStoreRequest = host.contains("objectstorage");

        String payloadHash;
        // A PUT to a host containing "objectstorage" breaks out with no body headers, while any
        // other PUT falls through into the POST case. Other methods sign only host, date and
        // request-target; for example, a GET gives headers "host date (request-target)".
        switch (request.method.toLowerCase()) {
            case "put":
                if (isObjectStoreRequest) break;
            case "post":

                payloadHash = generateContentHashSHA256(request.body);

                unsignedHeader.append("\nx-content-sha256: " + payloadHash);
                signatureHeaders.append(" x-content-sha256");

                request.header("x-content-sha256", payloadHash);

                // Content type and length are only added to the signing string. Unlike the date
                // and the hash, they are not set on the request here.
                unsignedHeader.append("\ncontent-type: " + request.getContentType());
                signatureHeaders.append(" content-type");

                int contentLength = request.body.length;

                unsignedHeader.append("\ncontent-length: " + contentLength);
                signatureHeaders.append(" content-length");
                break;

        }

        String headersToSign = unsignedHeader.toString();
        log.fine("OCISignerV1: headers unsigned= " + headersToSign);
        String signature = generateSignatureSHA256WithRSA(headersToSign);


        String authHeader = String.format("Signature version=\"1\"," +
                        "headers=\"%s\"," +
                        "keyId=\"%s/%s/%s\"," +
                        "algorithm=\"rsa-sha256\"," +
                        "signature=\"%s\"",
                signatureHeaders.toString(),
                TENANCY_ID, USER_ID, FINGERPRINT,
                signature);

        request.header("Authorization", authHeader);
    }

}
