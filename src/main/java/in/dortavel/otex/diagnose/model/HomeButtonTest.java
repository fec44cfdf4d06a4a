/*
 * Model for a home button check that adds no state of its own to DiagnoseTest. It is built from
 * JSON or restored from a Parcel, uses home drawables for its icon and thumbnail, and opens a
 * HomeButtonDiagnoseFragment bound to itself.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.HomeButtonDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeButtonTest extends DiagnoseTest {
    public static final Parcelable.Creator<HomeButtonTest> CREATOR = new Parcelable.Creator<HomeButtonTest>() {
        @Override
        public HomeButtonTest createFromParcel(Parcel parcel) {
            return new HomeButtonTest(parcel);
        }

        @Override
        public HomeButtonTest[] newArray(int size) {
            return new HomeButtonTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public DiagnoseFragment createScreen() {
        return HomeButtonDiagnoseFragment.newInstance(this);
    }

    public HomeButtonTest(Parcel parcel) {
        super(parcel);
    }

    public HomeButtonTest(JSONObject json) throws JSONException {
        super(json);
        // The icon and thumbnail are set only on the JSON path, after parseExtra has run. A
        // parcelled copy restores both ids from the base fields.
        setIconRes(R.drawable.ic_home);
        setThumbRes(R.drawable.ic_home_thumb);
    }
}
