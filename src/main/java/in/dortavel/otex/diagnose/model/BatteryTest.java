/*
 * Model for a battery check that adds no state of its own to DiagnoseTest. It is built from JSON
 * or restored from a Parcel, uses the battery drawable as both icon and thumbnail, and opens a
 * BatteryDiagnoseFragment bound to itself.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.BatteryDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryTest extends DiagnoseTest {
    public static final Parcelable.Creator<BatteryTest> CREATOR = new Parcelable.Creator<BatteryTest>() {
        @Override
        public BatteryTest createFromParcel(Parcel parcel) {
            return new BatteryTest(parcel);
        }

        @Override
        public BatteryTest[] newArray(int size) {
            return new BatteryTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public DiagnoseFragment createScreen() {
        return BatteryDiagnoseFragment.newInstance(this);
    }

    public BatteryTest(Parcel parcel) {
        super(parcel);
    }

    public BatteryTest(JSONObject json) throws JSONException {
        super(json);
        // The icon and thumbnail are set after super(json) returns, so parseExtra has already run
        // by then. The Parcel constructor skips this step because both ids are restored with the
        // base fields.
        setIconRes(R.drawable.ic_battery);
        setThumbRes(R.drawable.ic_battery);
    }
}
