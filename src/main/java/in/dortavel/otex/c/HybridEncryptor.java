/*
 * Encrypts a text so that only the holder of the matching RSA private key can read it. The
 * constructor parses the public key once. Each encrypt call draws a new AES key and IV, seals the
 * UTF-8 text with them, and wraps the AES key with RSA.
 */
package in.dortavel.otex.c;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts text for the server: a fresh AES-256 key encrypts the text (AES/GCM), and the server's
 * RSA public key (X.509 DER) wraps that key (PKCS#1 padding).
 */
public class HybridEncryptor {
    public final PublicKey publicKey;

    public HybridEncryptor(InputStream derPublicKey) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads the stream to its end without closing it, so the caller keeps ownership of the
        // stream.
        for (int n; (n = derPublicKey.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // Throws if the bytes are not an X.509 RSA public key.
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes.toByteArray()));
    }

    public EncryptedPayload encrypt(String text) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey aesKey = generator.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        // GCM with a 128-bit tag appends 16 bytes: e.g. a 5-byte text seals to 21 bytes, so data
        // becomes 33 bytes, or 44 Base64 characters.
        byte[] sealed = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The IV goes in front of the ciphertext, so the server reads it from the first 12 bytes.
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // The wrapped key is as long as the RSA modulus, e.g. 256 bytes for a 2048-bit key;
        // NO_WRAP keeps both strings on one line.
        return new EncryptedPayload(Base64.encodeToString(rsa.doFinal(aesKey.getEncoded()), Base64.NO_WRAP),
                Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
