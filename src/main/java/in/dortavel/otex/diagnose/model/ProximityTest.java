/*
 * A proximity diagnostic test with no fields of its own. It sets separate icon and thumbnail
 * drawables, opens ProximityDiagnoseFragment as its screen, and leaves parsing and parceling to
 * DiagnoseTest.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.ProximityDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityTest extends DiagnoseTest {

    public ProximityTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_proximity);
        // Unlike the other tests shown, the thumbnail here uses a different drawable from the
        // icon.
        setThumbRes(R.drawable.ic_proximity_thumb);
    }

    public ProximityTest(Parcel parcel) {
        super(parcel);
    }

    @Override
    public DiagnoseFragment createScreen() {
        return ProximityDiagnoseFragment.newInstance(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates entirely, so the Parcel constructor only has to call super(parcel) to read the
        // same layout back.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ProximityTest> CREATOR = new Parcelable.Creator<ProximityTest>() {
        public ProximityTest createFromParcel(Parcel in) {
            return new ProximityTest(in);
        }

        public ProximityTest[] newArray(int size) {
            return new ProximityTest[size];
        }
    };
}
