/*
 * Builds one flat JSON object from the exchange setup and device info and encrypts it through the
 * parent constructor. Null arguments are skipped, and any failure, including in encryption, is
 * printed and turns into a null result, so callers must check for null.
 */
package in.dortavel.otex.api.report;

import android.content.Context;

import androidx.annotation.Nullable;

import in.dortavel.otex.DeviceInfo;
import in.dortavel.otex.ExchangeSetup;
import in.dortavel.otex.api.CipherHolder;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ReportRequest extends CipherHolder {

    /**
     * Private so instances come only from Builder.
     */
    private ReportRequest(Context context, String data) throws Exception {
        super(context, data);
    }

    public static class Builder {
        public final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        @Nullable
        public ReportRequest build(ExchangeSetup setup, DeviceInfo info) {
            try {
                JSONObject payload = new JSONObject();
                if (setup != null) {
                    setup.toJson(payload);
                }
                if (info != null) {
                    info.toJson(payload);
                }
                return new ReportRequest(context, payload.toString());
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
    }
}
