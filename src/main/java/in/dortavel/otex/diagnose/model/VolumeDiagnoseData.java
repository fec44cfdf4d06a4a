/*
 * Model for the volume-key test. It keeps only the base test's fields, sets the volume-key icon
 * and thumbnail, and hands itself to VolumeDiagnoseFragment through createScreen.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.VolumeDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volume-key test. It adds no fields, so it parcels exactly like the base class.
 */
public class VolumeDiagnoseData extends DiagnoseTest {

    public VolumeDiagnoseData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_volume_key);
        setThumbRes(R.drawable.ic_volume_key);
    }

    public VolumeDiagnoseData(Parcel parcel) {
        super(parcel);
    }

    @Override
    public DiagnoseFragment createScreen() {
        return VolumeDiagnoseFragment.newInstance(this);
    }

    /**
     * Rebuilds the object through the Parcel constructor. No field is added, so the base class
     * alone decides what the Parcel carries.
     */
    public static final Parcelable.Creator<VolumeDiagnoseData> CREATOR = new Parcelable.Creator<VolumeDiagnoseData>() {
        public VolumeDiagnoseData createFromParcel(Parcel in) {
            return new VolumeDiagnoseData(in);
        }

        public VolumeDiagnoseData[] newArray(int size) {
            return new VolumeDiagnoseData[size];
        }
    };
}
