/*
 * Builds, carries and merges the device data of an exchange as one JSON text.
 * ExchangeRequestBuilder.withContext gathers it from udid_core, setRegistrationData recovers it
 * from a stored registration JSON, and toJson copies its keys into a larger request object. The
 * text is the only state, so a DeviceInfo passes through a Parcel as a single string.
 */
package in.dortavel.otex;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.udid_core.UDIDCore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device data sent with the registration and the quote, kept as flat JSON text under KEYS.
 */
public class DeviceInfo implements Parcelable {
    // Every key withContext writes; setRegistrationData reads back only these.
    public static final String[] KEYS = {"imei", "androidId", "manufacturer", "brand", "model", "os",
            "ram", "storage", "rooted", "emulated", "qrData"};

    /**
     * Flat JSON object text that every reader parses again, so it must stay a valid JSON object
     * for toJson to succeed.
     */
    public final String json;

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public DeviceInfo(String json) {
        this.json = json;
    }

    public DeviceInfo(Parcel parcel) {
        json = parcel.readString();
    }

    /**
     * Adds every device key to the given JSON, next to whatever it already holds.
     */
    public void toJson(JSONObject target) throws JSONException {
        // Parses json on each call and throws JSONException if it is not an object; a key the
        // target already has is overwritten, e.g. a target holding "model" ends up with this
        // device's model.
        JSONObject device = new JSONObject(json);
        for (Iterator<String> keys = device.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, device.get(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    public static class ExchangeRequestBuilder {

        /**
         * Collects the device data through udid_core. A null value (e.g. no IMEI or advertising id)
         * leaves its key out.
         */
        public DeviceInfo withContext(Context context, String advertisingId) {
            in.dortavel.udid_core.model.DeviceInfo info = UDIDCore.getInstance().getDeviceInfo(context);
            JSONObject device = new JSONObject();
            // A failing put jumps to the catch, so the keys after it are left out and the object
            // built so far is still returned.
            try {
                device.put("imei", info.getImei());
                device.put("androidId", info.getAndroidId());
                device.put("manufacturer", info.getManufacturer());
                device.put("brand", info.getBrandName());
                device.put("model", info.getProductName());
                device.put("os", info.getOs());
                device.put("ram", info.getRam());
                device.put("storage", info.getStorage());
                device.put("rooted", info.getIsRooted());
                device.put("emulated", info.getEmulated());
                device.put("qrData", advertisingId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DeviceInfo(device.toString());
        }

        /**
         * Rebuilds the device data from the registration JSON that toJson helped write.
         */
        public DeviceInfo setRegistrationData(String registrationJson) throws JSONException {
            // Throws JSONException if registrationJson is not a JSON object.
            JSONObject registration = new JSONObject(registrationJson);
            JSONObject device = new JSONObject();
            // Only KEYS are copied, so other registration fields, such as the pin code that
            // ExchangeSetup writes, stay out; a key the registration lacks stays absent rather
            // than null.
            for (String key : KEYS) {
                if (registration.has(key)) {
                    device.put(key, registration.get(key));
                }
            }
            return new DeviceInfo(device.toString());
        }
    }
}
