/*
 * A power-button diagnostic test with no data of its own. It uses one drawable for both icon and
 * thumbnail, opens PowerButtonDiagnoseFragment as its screen, and parcels only the inherited
 * DiagnoseTest fields.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.PowerButtonDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerTest extends DiagnoseTest {

    public PowerTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_power);
        setThumbRes(R.drawable.ic_power);
    }

    public PowerTest(Parcel parcel) {
        // Nothing is stored beyond the base fields, so the superclass reads the whole parcel.
        super(parcel);
    }

    @Override
    public DiagnoseFragment createScreen() {
        return PowerButtonDiagnoseFragment.newInstance(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing is fully delegated, so the parcel layout is DiagnoseTest's and matches what the
        // Parcel constructor reads.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<PowerTest> CREATOR = new Parcelable.Creator<PowerTest>() {
        public PowerTest createFromParcel(Parcel in) {
            return new PowerTest(in);
        }

        public PowerTest[] newArray(int size) {
            return new PowerTest[size];
        }
    };
}
