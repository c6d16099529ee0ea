/*
 * Stand-in for ORDS's SRP-6a server side: from the stored verifier {i, n, g, k, s, v} (decimal numbers, s as stored)
 * and the client's public key A, the server's public key B = k*v + g^b mod N and the session key K = H(S) with
 * S = (A * v^u)^b mod N, u = H(A | B), H = SHA-256.
 */
package oracle.dbtools.srp;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import oracle.dbtools.plugin.api.logging.Log;

public class SrpKeyComputation {
    private final BigInteger n;
    private final BigInteger g;
    private final BigInteger k;
    private final BigInteger v;
    private final BigInteger a;
    private final String salt;
    private final BigInteger b;
    private final BigInteger bPublic;
    private final Log log;
    private String sessionKey;

    public SrpKeyComputation(JsonObject stored, SecureRandom random, Log log) {
        this.n = new BigInteger(stored.getString("n"));
        this.g = new BigInteger(stored.getString("g"));
        this.k = new BigInteger(stored.getString("k"));
        this.v = new BigInteger(stored.getString("v"));
        this.a = new BigInteger(stored.getString("A"));
        this.salt = stored.getString("s");
        this.log = log;
        if (a.mod(n).signum() == 0) {
            throw new IllegalArgumentException("A mod N is 0");
        }
        this.b = new BigInteger(256, random);
        this.bPublic = k.multiply(v).add(g.modPow(b, n)).mod(n);
    }

    public void computeSessionKey() throws NoSuchAlgorithmException {
        BigInteger u = new BigInteger(1, hash(a.toString() + bPublic.toString()));
        BigInteger s = a.multiply(v.modPow(u, n)).modPow(b, n);
        sessionKey = HexFormat.of().formatHex(hash(s.toString()));
        log.finest("SRP session key computed");
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public JsonObject getPublicKeys() {
        return Json.createObjectBuilder().add("B", bPublic.toString()).add("s", salt).build();
    }

    private static byte[] hash(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
