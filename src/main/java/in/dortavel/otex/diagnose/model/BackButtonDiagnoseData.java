/*
 * Data for the back-button test. The JSON constructor sets its icon, the Parcel constructor
 * rebuilds it after it has passed through fragment arguments, and createScreen hands the test to
 * BackButtonDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.BackButtonDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back-button test. It adds no fields, so it parcels exactly like the base class.
 */
public class BackButtonDiagnoseData extends DiagnoseTest {

    public BackButtonDiagnoseData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_back_button);
        setThumbRes(R.drawable.ic_back_button);
    }

    public BackButtonDiagnoseData(Parcel parcel) {
        super(parcel);
    }

    /**
     * Tells the flow which fragment shows this test; the test itself is passed in so the fragment
     * gets its fields.
     */
    @Override
    public DiagnoseFragment createScreen() {
        return BackButtonDiagnoseFragment.newInstance(this);
    }

    /**
     * Its own CREATOR makes unparcelling give back a BackButtonDiagnoseData, so createScreen still
     * picks the back-button fragment.
     */
    public static final Parcelable.Creator<BackButtonDiagnoseData> CREATOR = new Parcelable.Creator<BackButtonDiagnoseData>() {
        public BackButtonDiagnoseData createFromParcel(Parcel in) {
            return new BackButtonDiagnoseData(in);
        }

        public BackButtonDiagnoseData[] newArray(int size) {
            return new BackButtonDiagnoseData[size];
        }
    };
}
