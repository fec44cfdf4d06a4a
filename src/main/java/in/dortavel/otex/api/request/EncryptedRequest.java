/*
 * Collects setup, device info, diagnostic results and extras through a fluent builder and encrypts
 * them as one JSON string. build nests setup and device info under di, diagnostic values and
 * extras under dr, and a millisecond timestamp under ts; any exception is printed and build
 * returns null.
 */
package in.dortavel.otex.api.request;

import android.content.Context;

import in.dortavel.otex.DeviceInfo;
import in.dortavel.otex.ExchangeSetup;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.api.CipherHolder;

import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class EncryptedRequest extends CipherHolder {

    private EncryptedRequest(Context context, String data) throws Exception {
        super(context, data);
    }

    public static class Builder {
        public Context context;
        public ExchangeSetup setup;
        public DeviceInfo info;
        public Map<String, KeyValuePair> diagnostics;
        public Map<String, String> extras;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSetup(ExchangeSetup setup) {
            this.setup = setup;
            return this;
        }

        public Builder setInfo(DeviceInfo info) {
            this.info = info;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * A null context makes the key resource lookup fail, so build returns null; the setters
         * may be called in any order before this.
         */
        public EncryptedRequest build() {
            try {
                JSONObject payload = new JSONObject();
                JSONObject deviceInfo = new JSONObject();
                if (setup != null) {
                    setup.toJson(deviceInfo);
                }
                if (info != null) {
                    info.toJson(deviceInfo);
                }
                payload.put("di", deviceInfo);

                // Without diagnostics the dr object is left out entirely, and extras are ignored
                // too.
                if (diagnostics != null) {
                    JSONObject diagnostics = new JSONObject();
                    for (String diagnoseId : this.diagnostics.keySet()) {
                        KeyValuePair pair = this.diagnostics.get(diagnoseId);
                        // Null ids and null pairs are skipped; only each pair's value is sent,
                        // keyed by the map's id.
                        if (diagnoseId != null && pair != null) {
                            diagnostics.put(diagnoseId, pair.getValue());
                        }
                    }
                    if (this.extras != null) {
                        for (String key : this.extras.keySet()) {
                            // Extras are written after the diagnostic values, so an extra with the
                            // same key replaces that value.
                            diagnostics.put(key, this.extras.get(key));
                        }
                    }
                    payload.put("dr", diagnostics);
                }
                // The timestamp is taken at build time, so two builds from the same builder differ
                // in ts.
                payload.put("ts", System.currentTimeMillis());
                return new EncryptedRequest(context, payload.toString());
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        public Builder setDiagnostics(Map<String, KeyValuePair> diagnostics) {
            this.diagnostics = diagnostics;
            return this;
        }
    }
}
