/*
 * Model for a GPS check whose only extra value is an expected state, read from key "mi" of the
 * extra JSON. isOn turns that state into a boolean. The state is appended after the base fields in
 * a Parcel, and createScreen builds a GpsResultBuilder screen.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.GpsResultBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsTest extends DiagnoseTest {
    public int state;
    
    public static final Parcelable.Creator<GpsTest> CREATOR = new Parcelable.Creator<GpsTest>() {
        @Override
        public GpsTest createFromParcel(Parcel parcel) {
            return new GpsTest(parcel);
        }

        @Override
        public GpsTest[] newArray(int size) {
            return new GpsTest[size];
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
            // optInt gives 0 when the key is absent, and a malformed extra leaves state at 0 as
            // well; either way isOn reports off.
            state = object.optInt("mi");
        } catch (Exception e) {
            // malformed extras are ignored
        }
    }

    public boolean isOn() {
        // Only exactly 1 counts as on.
        return state == 1;
    }

    @Override
    public DiagnoseFragment createScreen() {
        return GpsResultBuilder.newInstance(this);
    }

    public GpsTest(Parcel parcel) {
        super(parcel);
        // This is read after all base fields, matching the order in writeToParcel.
        state = parcel.readInt();
    }

    public GpsTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_gps);
        setThumbRes(R.drawable.ic_gps);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(state);
    }
}
