/*
 * Model for a Bluetooth check whose only extra value is an expected state, read from key "mi" of
 * the extra JSON. isOn turns that state into a boolean. The state is appended after the base
 * fields in a Parcel, and createScreen builds a BluetoothResultBuilder screen.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.BluetoothResultBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothTest extends DiagnoseTest {
    public int state;
    
    public static final Parcelable.Creator<BluetoothTest> CREATOR = new Parcelable.Creator<BluetoothTest>() {
        @Override
        public BluetoothTest createFromParcel(Parcel parcel) {
            return new BluetoothTest(parcel);
        }

        @Override
        public BluetoothTest[] newArray(int size) {
            return new BluetoothTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseExtra(String extra) {
        try {
            JSONObject object = new JSONObject(extra);
            // optInt gives 0 when the key is absent, and isOn reads 0 as off. A malformed extra
            // also leaves state at 0.
            state = object.optInt("mi");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isOn() {
        // Only exactly 1 counts as on, so values such as 2 or -1 report off.
        return state == 1;
    }

    @Override
    public DiagnoseFragment createScreen() {
        return BluetoothResultBuilder.newInstance(this);
    }

    public BluetoothTest(Parcel parcel) {
        super(parcel);
        // This is read after all base fields, matching the order in writeToParcel.
        state = parcel.readInt();
    }

    public BluetoothTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_bluetooth);
        setThumbRes(R.drawable.ic_bluetooth_thumb);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(state);
    }
}
