/*
 * Data for the fingerprint test. The JSON constructor sets the fingerprint icon, the Parcel
 * constructor rebuilds the test from fragment arguments, and createScreen hands it to
 * FingerprintDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.FingerprintDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fingerprint sensor test (tid "fingerprint"). It adds no fields, so it parcels exactly like the
 * base class.
 */
public class BatteryDiagnoseContext extends DiagnoseTest {

    public BatteryDiagnoseContext(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_fingerprint);
        setThumbRes(R.drawable.ic_fingerprint);
    }

    public BatteryDiagnoseContext(Parcel parcel) {
        super(parcel);
    }

    /**
     * This override is what puts the fingerprint screen on this test; the class name plays no part
     * in it.
     */
    @Override
    public DiagnoseFragment createScreen() {
        return FingerprintDiagnoseFragment.newInstance(this);
    }

    /**
     * Keeps the BatteryDiagnoseContext type through a Bundle, so createScreen still leads to the
     * fingerprint fragment after unparcelling.
     */
    public static final Parcelable.Creator<BatteryDiagnoseContext> CREATOR = new Parcelable.Creator<BatteryDiagnoseContext>() {
        public BatteryDiagnoseContext createFromParcel(Parcel in) {
            return new BatteryDiagnoseContext(in);
        }

        public BatteryDiagnoseContext[] newArray(int size) {
            return new BatteryDiagnoseContext[size];
        }
    };
}
