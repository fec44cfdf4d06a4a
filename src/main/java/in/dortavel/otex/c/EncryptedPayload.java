/*
 * Holds the two Base64 strings produced by one HybridEncryptor.encrypt call, read back through
 * getKey and getData.
 */
package in.dortavel.otex.c;

/**
 * One encrypted request: the wrapped AES key and the AES-GCM encrypted text, both Base64.
 */
public class EncryptedPayload {
    /**
     * Both values are fixed at construction.
     */
    public final String key;
    public final String data;

    public EncryptedPayload(String key, String data) {
        this.key = key;
        this.data = data;
    }

    /**
     * @return the AES key encrypted with the RSA public key, sent as "_k"
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the 12-byte IV followed by the ciphertext and its tag, sent as "_d"
     */
    public String getData() {
        return data;
    }
}
