/*
 * Data for the live call test. The JSON constructor sets its icon, the Parcel constructor rebuilds
 * it after it has passed through fragment arguments, and createScreen hands the test to
 * LiveCallDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.LiveCallDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live call test (tid "live_call"). It adds no fields, so it parcels exactly like the base class.
 */
public class LiveCallDiagnoseData extends DiagnoseTest {

    public LiveCallDiagnoseData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_live_call);
        setThumbRes(R.drawable.ic_live_call);
    }

    public LiveCallDiagnoseData(Parcel parcel) {
        super(parcel);
    }

    /**
     * Picks the screen for this test; the fragment gets the test itself, so it reads the same
     * fields.
     */
    @Override
    public DiagnoseFragment createScreen() {
        return LiveCallDiagnoseFragment.newInstance(this);
    }

    /**
     * Its own CREATOR makes unparcelling give back a LiveCallDiagnoseData, so createScreen still
     * picks the live call fragment.
     */
    public static final Parcelable.Creator<LiveCallDiagnoseData> CREATOR = new Parcelable.Creator<LiveCallDiagnoseData>() {
        public LiveCallDiagnoseData createFromParcel(Parcel in) {
            return new LiveCallDiagnoseData(in);
        }

        public LiveCallDiagnoseData[] newArray(int size) {
            return new LiveCallDiagnoseData[size];
        }
    };
}
