/*
 * Model for a charger check that adds no state of its own to DiagnoseTest. It is built from JSON
 * or restored from a Parcel, uses charger drawables for its icon and thumbnail, and opens a
 * ChargerDiagnoseFragment bound to itself.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.ChargerDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargerTest extends DiagnoseTest {
    public static final Parcelable.Creator<ChargerTest> CREATOR = new Parcelable.Creator<ChargerTest>() {
        @Override
        public ChargerTest createFromParcel(Parcel parcel) {
            return new ChargerTest(parcel);
        }

        @Override
        public ChargerTest[] newArray(int size) {
            return new ChargerTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public DiagnoseFragment createScreen() {
        return ChargerDiagnoseFragment.newInstance(this);
    }

    public ChargerTest(Parcel parcel) {
        super(parcel);
    }

    public ChargerTest(JSONObject json) throws JSONException {
        super(json);
        // The icon and thumbnail are set only on the JSON path, after parseExtra has run. A
        // parcelled copy restores both ids from the base fields.
        setIconRes(R.drawable.ic_charger);
        setThumbRes(R.drawable.ic_charger_thumb);
    }
}
