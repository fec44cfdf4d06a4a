/*
 * Adds nothing to BatteryTest. It parses, parcels and shows its screen exactly like it, and exists
 * as a type of its own for the long battery entry.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long battery test (tid "long_battery"): the battery logger runs for its "td" seconds
 * once the test list is parsed. Its screen is the battery screen of BatteryTest.
 */
public class BatteryTest2 extends BatteryTest {

    public BatteryTest2(JSONObject json) throws JSONException {
        super(json);
    }

    public BatteryTest2(Parcel parcel) {
        super(parcel);
    }

    /**
     * Its own CREATOR lets a Bundle give back a BatteryTest2 and not a BatteryTest.
     */
    public static final Parcelable.Creator<BatteryTest2> CREATOR = new Parcelable.Creator<BatteryTest2>() {
        public BatteryTest2 createFromParcel(Parcel in) {
            return new BatteryTest2(in);
        }

        public BatteryTest2[] newArray(int size) {
            return new BatteryTest2[size];
        }
    };
}
