/*
 * Encrypts a string once at construction and exposes the resulting key and data. The public key is
 * read from a raw resource chosen by the configured key file name and passed to HybridEncryptor,
 * and the stream is closed after encryption. Subclasses build the string and rely on this
 * constructor to fill payload.
 */
package in.dortavel.otex.api;

import android.content.Context;

import in.dortavel.otex.OTEx;
import in.dortavel.otex.R;
import in.dortavel.otex.c.EncryptedPayload;
import in.dortavel.otex.c.HybridEncryptor;

import java.io.InputStream;

public class CipherHolder {
    /**
     * Set once by the constructor; getKey and getData read from it.
     */
    public final EncryptedPayload payload;
    /*
     * Load the public key from raw resources and use it to
     * encrypt the given data.
     */
    public CipherHolder(Context context, String data) throws Exception {
        payload = encrypt(context, data);
    }

    public final EncryptedPayload encrypt(Context context, String data) throws Exception {
        final InputStream keyIS = openKeyStream(context, OTEx.getInstance().getDerFileName());
        if (keyIS == null) {
            throw new Exception("Key Input Stream is null");
        }

        final EncryptedPayload cipher = (new HybridEncryptor(keyIS)).encrypt(data);
        keyIS.close();

        return cipher;
    }

    /**
     * RSA selects sm_public; every other value falls through to otex_public.
     */
    public final InputStream openKeyStream(Context context, OTEx.DERFileName derFileName) {
        int resId;
        switch (derFileName) {
            case RSA:
                resId = R.raw.sm_public;
                break;
            default:
                resId = R.raw.otex_public;
        }
        return resId != -1 ? context.getResources().openRawResource(resId) : null;
    }

    public String getKey() {
        return payload.getKey();
    }

    public String getData() {
        return payload.getData();
    }
}
