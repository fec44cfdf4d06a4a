/*
 * Computes six-digit time-based one-time codes. The Base32 secret is decoded into an HMAC-SHA1
 * key. The device clock is shifted by the given offset and divided into steps of
 * expirationDuration seconds, and the step number is signed and then truncated. expirationDuration
 * is shared mutable state: the constructor or updateExpirationDuration sets it, and every
 * generated code reads it.
 */
package in.dortavel.udid_core.otp;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time based one time password (RFC 6238, HMAC-SHA1, 6 digits) over a Base32 secret. The time
 * step is the expiration duration in seconds.
 */
public class OtpCodeGenerator {

    public static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    public long expirationDuration;

    public OtpCodeGenerator(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    public void updateExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    /**
     * Code for the device time plus timeDifference seconds.
     */
    public int generateOneTimePassCode(String secret, long timeDifference)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Integer division keeps a code stable within a step: with a duration of 30, shifted times
        // 60 through 89 all give counter 2. A duration of zero makes this throw
        // ArithmeticException.
        long counter = (System.currentTimeMillis() / 1000 + timeDifference) / expirationDuration;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(decodeBase32(secret), "HmacSHA1"));
        // The counter is signed as 8 bytes in big-endian order, which is ByteBuffer's default.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // Dynamic truncation: 31 bits read at the offset named by the last nibble.
        int offset = hash[hash.length - 1] & 0xf;
        // The mask clears the sign bit, so the remainder is 0 to 999999. Leading zeros are not
        // kept in the int.
        return (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
    }

    /**
     * Base32 (RFC 4648) to bytes; padding, spaces and case are ignored.
     */
    public static byte[] decodeBase32(String secret) throws InvalidKeyException {
        String text = secret.replaceAll("[=\\s]", "").toUpperCase();
        // Each character carries 5 bits and leftover bits are dropped, so 16 characters give 80
        // bits, or 10 bytes.
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : text.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0)
                throw new InvalidKeyException("Not a Base32 secret");
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // Emits the 8 bits above the pending remainder. The cast keeps only those, so
                // higher bits shifted out of the int never matter.
                out.put((byte) (buffer >> bits));
            }
        }
        return out.array();
    }
}
