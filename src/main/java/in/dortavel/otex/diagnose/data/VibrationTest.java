/*
 * Data for the vibration motor test. The JSON constructor also sets its icon, and the Parcel
 * constructor rebuilds it after it has passed through fragment arguments.
 */
package in.dortavel.otex.diagnose.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vibration motor test. No screen of its own, so the base DiagnoseFragment shows it.
 */
public class VibrationTest extends DiagnoseTest {

    /**
     * Icon and thumbnail are set only on this JSON path; the Parcel path relies on
     * DiagnoseTest(Parcel).
     */
    public VibrationTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_vibration);
        setThumbRes(R.drawable.ic_vibration);
    }

    public VibrationTest(Parcel parcel) {
        super(parcel);
    }

    /**
     * Its own CREATOR keeps the VibrationTest type after unparcelling.
     */
    public static final Parcelable.Creator<VibrationTest> CREATOR = new Parcelable.Creator<VibrationTest>() {
        public VibrationTest createFromParcel(Parcel in) {
            return new VibrationTest(in);
        }

        public VibrationTest[] newArray(int size) {
            return new VibrationTest[size];
        }
    };
}
