/*
 * Data for the accelerometer test. Besides the base fields it carries shakeThreshold, which
 * parseExtra reads from the extra JSON, and which is parcelled after the base fields so
 * AccelerometerDiagnoseFragment gets it through its arguments. createScreen picks that fragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.AccelerometerDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accelerometer (shake) test. "sth" in the extra JSON is the shake threshold in g squared.
 */
public class AccelerometerDiagnoseData extends DiagnoseTest {
    /**
     * Compared as a squared magnitude; e.g. "sth": 4 means 2 g.
     */
    public float shakeThreshold;

    public AccelerometerDiagnoseData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_accelerometer);
        setThumbRes(R.drawable.ic_accelerometer);
    }

    public AccelerometerDiagnoseData(Parcel parcel) {
        super(parcel);
        // Read after super(parcel), in the same order writeToParcel writes it; changing either
        // order would shift every value read after it.
        shakeThreshold = parcel.readFloat();
    }

    /**
     * A missing or unparsable extra, or a missing "sth", gives 2.7 (about 1.6 g).
     */
    @Override
    public void parseExtra(String extra) {
        // Set before the try, so if new JSONObject throws, the value is still 2.7 and not the old
        // one or 0.
        shakeThreshold = 2.7f;
        try {
            // optDouble falls back to the value above when "sth" is missing or is not a number.
            shakeThreshold = (float) new JSONObject(extra).optDouble("sth", shakeThreshold);
        } catch (Exception e) {
            // malformed extras are ignored
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return AccelerometerDiagnoseFragment.newInstance(this);
    }

    public float getShakeThreshold() {
        return shakeThreshold;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after the base fields, to match the order of the Parcel constructor.
        dest.writeFloat(shakeThreshold);
    }

    public static final Parcelable.Creator<AccelerometerDiagnoseData> CREATOR = new Parcelable.Creator<AccelerometerDiagnoseData>() {
        public AccelerometerDiagnoseData createFromParcel(Parcel in) {
            return new AccelerometerDiagnoseData(in);
        }

        public AccelerometerDiagnoseData[] newArray(int size) {
            return new AccelerometerDiagnoseData[size];
        }
    };
}
