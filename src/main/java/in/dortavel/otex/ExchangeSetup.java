/*
 * Holds the host's exchange set-up, a single pin code, and moves it through a Parcel as one int or
 * through JSON under "pinCode"; the JSON constructor reads back what toJson writes.
 */
package in.dortavel.otex;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's set-up of an exchange (its pin code). It is written into the registration JSON and
 * into "di" of the quote.
 */
public class ExchangeSetup implements Parcelable {
    public int pinCode;

    public static final Parcelable.Creator<ExchangeSetup> CREATOR = new Parcelable.Creator<ExchangeSetup>() {
        public ExchangeSetup createFromParcel(Parcel in) {
            return new ExchangeSetup(in);
        }

        public ExchangeSetup[] newArray(int size) {
            return new ExchangeSetup[size];
        }
    };

    public ExchangeSetup() {
    }

    /**
     * Reads back what toJson wrote, e.g. the stored registration JSON. Other keys are ignored.
     */
    public ExchangeSetup(String json) throws JSONException {
        // optInt gives 0 when "pinCode" is absent or not a number; invalid JSON throws.
        pinCode = new JSONObject(json).optInt("pinCode");
    }

    public ExchangeSetup(Parcel parcel) {
        pinCode = parcel.readInt();
    }

    public void setPinCode(int pinCode) {
        this.pinCode = pinCode;
    }

    public void toJson(JSONObject json) throws JSONException {
        // Overwrites any "pinCode" already in json and leaves its other keys as they are.
        json.put("pinCode", pinCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pinCode);
    }
}
