package oracle.dbtools.baas.crypto;

import jakarta.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypts the confidential fields of the credentials kept in a project's key store (AES-256-GCM, base64 of
 * iv, cipher text and tag) and hands out the server's secure entropy. The key is the instance's,
 * its configuration's {@code crypto.key} (base64 of a 256-bit AES key).
 */
@Provides
public class CryptoAgent {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecureEntropy entropy;
    private final SecretKey key;

    @Inject
    public CryptoAgent(SecureEntropy entropy, SecureConfiguration configuration) {
        this.entropy = entropy;
        this.key = new SecretKeySpec(Base64.getDecoder().decode(configuration.toMap().get("crypto.key").getText()), "AES");
    }

    public SecureEntropy getEntropyInstance() {
        return entropy;
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_BYTES];
            entropy.secureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String token) {
        try {
            byte[] data = Base64.getDecoder().decode(token);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not a value this server encrypted", e);
        }
    }
}
