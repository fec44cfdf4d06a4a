/*
 * Data for the touch calibration test. Built from the test list's JSON with its icon set, or
 * rebuilt from a Parcel when it reaches a fragment through its arguments.
 */
package in.dortavel.otex.diagnose.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touch calibration test. No screen of its own, so the base DiagnoseFragment shows it.
 */
public class TouchCalibrationTest extends DiagnoseTest {

    /**
     * Only this JSON constructor sets the icon and thumbnail; the Parcel constructor leaves them
     * to DiagnoseTest(Parcel).
     */
    public TouchCalibrationTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_touch_calibration);
        setThumbRes(R.drawable.ic_touch_calibration);
    }

    public TouchCalibrationTest(Parcel parcel) {
        super(parcel);
    }

    /**
     * Lets a Bundle give back a TouchCalibrationTest and not a plain DiagnoseTest.
     */
    public static final Parcelable.Creator<TouchCalibrationTest> CREATOR = new Parcelable.Creator<TouchCalibrationTest>() {
        public TouchCalibrationTest createFromParcel(Parcel in) {
            return new TouchCalibrationTest(in);
        }

        public TouchCalibrationTest[] newArray(int size) {
            return new TouchCalibrationTest[size];
        }
    };
}
