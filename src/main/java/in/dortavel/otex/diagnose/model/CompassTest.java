/*
 * Model for a compass check carrying one target heading, read from key "caz" of the extra JSON.
 * The heading is appended after the base fields in a Parcel, and the test is handed to
 * CompassDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.CompassDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CompassTest extends DiagnoseTest implements Parcelable {
    public int heading;
    
    public static final Parcelable.Creator<CompassTest> CREATOR = new Parcelable.Creator<CompassTest>() {
        @Override
        public CompassTest createFromParcel(Parcel parcel) {
            return new CompassTest(parcel);
        }

        @Override
        public CompassTest[] newArray(int size) {
            return new CompassTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseExtra(String extra) {
        try {
            JSONObject object = new JSONObject(extra);
            // An absent key or a malformed extra leaves heading at 0. The field has no
            // initialiser, so the value set here during super(json) survives.
            heading = object.optInt("caz");
        } catch (Exception e) {
            // malformed extras are ignored
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return CompassDiagnoseFragment.newInstance(this);
    }

    public int getHeading() {
        return heading;
    }

    public CompassTest(Parcel parcel) {
        super(parcel);
        // This is read after all base fields, matching the order in writeToParcel.
        heading = parcel.readInt();
    }

    public CompassTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_compass);
        setThumbRes(R.drawable.ic_compass);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(heading);
    }
}
