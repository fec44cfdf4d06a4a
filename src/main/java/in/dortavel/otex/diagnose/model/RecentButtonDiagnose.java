/*
 * Data for the recent-apps button test. The JSON constructor sets its icon, the Parcel constructor
 * rebuilds it after it has passed through fragment arguments, and createScreen hands the test to
 * RecentButtonDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.RecentButtonDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recent-apps button test. It adds no fields, so it parcels exactly like the base class.
 */
public class RecentButtonDiagnose extends DiagnoseTest {

    public RecentButtonDiagnose(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_recent_button);
        setThumbRes(R.drawable.ic_recent_button);
    }

    public RecentButtonDiagnose(Parcel parcel) {
        super(parcel);
    }

    /**
     * Picks the screen for this test; the fragment gets the test itself, so it reads the same
     * fields.
     */
    @Override
    public DiagnoseFragment createScreen() {
        return RecentButtonDiagnoseFragment.newInstance(this);
    }

    /**
     * Its own CREATOR makes unparcelling give back a RecentButtonDiagnose, so createScreen still
     * picks the recent-button fragment.
     */
    public static final Parcelable.Creator<RecentButtonDiagnose> CREATOR = new Parcelable.Creator<RecentButtonDiagnose>() {
        public RecentButtonDiagnose createFromParcel(Parcel in) {
            return new RecentButtonDiagnose(in);
        }

        public RecentButtonDiagnose[] newArray(int size) {
            return new RecentButtonDiagnose[size];
        }
    };
}
