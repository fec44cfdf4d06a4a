/*
 * Model for the SIM card test. It keeps only the base test's fields, sets the SIM icon and
 * thumbnail, and hands itself to SimDiagnoseFragment through createScreen.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.SimDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIM card test. It adds no fields, so it parcels exactly like the base class.
 */
public class SimDiagnoseData extends DiagnoseTest {

    public SimDiagnoseData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_sim);
        setThumbRes(R.drawable.ic_sim);
    }

    public SimDiagnoseData(Parcel parcel) {
        super(parcel);
    }

    @Override
    public DiagnoseFragment createScreen() {
        return SimDiagnoseFragment.newInstance(this);
    }

    /**
     * Rebuilds the object through the Parcel constructor, which reads only the base fields because
     * this class writes nothing extra.
     */
    public static final Parcelable.Creator<SimDiagnoseData> CREATOR = new Parcelable.Creator<SimDiagnoseData>() {
        public SimDiagnoseData createFromParcel(Parcel in) {
            return new SimDiagnoseData(in);
        }

        public SimDiagnoseData[] newArray(int size) {
            return new SimDiagnoseData[size];
        }
    };
}
