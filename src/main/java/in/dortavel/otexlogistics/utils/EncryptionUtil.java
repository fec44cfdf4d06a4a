/*
 * getInstance lazily creates one shared instance whose 32-byte key comes from SecureRandom at
 * construction. Every aesEncrypt on that instance uses this key with a fresh IV. aesDecrypt takes
 * the key as an argument, so text from aesEncrypt can only be read back with the bytes from
 * getKey.
 */
package in.dortavel.otexlogistics.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES at rest: a random 256-bit key per process, AES/GCM with a random 12-byte IV; the text is
 * Base64 of IV followed by the ciphertext and its tag.
 */
public class EncryptionUtil {
    public static EncryptionUtil instance;
    public byte[] key;

    public static EncryptionUtil getInstance() {
        if (instance == null) {
            instance = new EncryptionUtil();
        }
        return instance;
    }

    public EncryptionUtil() {
        key = new byte[32];
        new SecureRandom().nextBytes(key);
    }

    /**
     * The key aesEncrypt uses; it must be kept to decrypt later.
     */
    public byte[] getKey() {
        return key;
    }

    public String aesEncrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        // A fresh random IV each call, since GCM requires an IV never reused with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, which doFinal appends after the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Copying the IV into a longer array and then appending gives IV, ciphertext and tag; a
        // 5-byte text gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String aesDecrypt(String text, byte[] key) throws GeneralSecurityException {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are taken as the IV, matching the layout aesEncrypt writes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, 0, 12));
        // Decrypts the rest; a wrong key or an altered byte fails the tag check and throws
        // AEADBadTagException, which is a GeneralSecurityException.
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
