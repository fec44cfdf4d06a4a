/*
 * Model for a sensor check carrying one integer value, read from key "sgd" of the extra JSON. The
 * value is appended after the base fields in a Parcel, and the test is handed to
 * GyroscopeDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.GyroscopeDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorTest extends DiagnoseTest implements Parcelable {
    public int sensorValue;
    
    public static final Creator<SensorTest> CREATOR = new Creator<SensorTest>() {
        @Override
        public SensorTest createFromParcel(Parcel parcel) {
            return new SensorTest(parcel);
        }

        @Override
        public SensorTest[] newArray(int size) {
            return new SensorTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseExtra(String extra) {
        try {
            // An absent key or a malformed extra leaves sensorValue at 0. The field has no
            // initialiser, so the value set here during super(json) survives.
            sensorValue = new JSONObject(extra).optInt("sgd");
        } catch (Exception e) {
            // malformed extras are ignored
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return GyroscopeDiagnoseFragment.newInstance(this);
    }

    public int getSensorValue() {
        return sensorValue;
    }

    public SensorTest(Parcel parcel) {
        super(parcel);
        // This is read after all base fields, matching the order in writeToParcel.
        sensorValue = parcel.readInt();
    }

    public SensorTest(JSONObject json) throws JSONException {
        super(json);
        // The same compass drawable serves as both icon and thumbnail.
        setIconRes(R.drawable.ic_compass);
        setThumbRes(R.drawable.ic_compass);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(sensorValue);
    }
}
