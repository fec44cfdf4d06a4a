/*
 * A microphone diagnostic test that reads an amplitude threshold and a second level from its extra
 * JSON and opens MicDiagnoseFragment as its screen. Both values travel through a Parcel after the
 * base DiagnoseTest fields, in an order that the Parcel constructor and writeToParcel must share.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.MicDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MicTest extends DiagnoseTest {

    /**
     * maxAmplitude falls back to 65 when "ma" is missing, and sdabLevel falls back to 0 when
     * "sdab" is missing.
     */
    public int maxAmplitude, sdabLevel;

    public MicTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_mic_thumb);
        setThumbRes(R.drawable.ic_mic_thumb);
    }

    public MicTest(Parcel parcel) {
        super(parcel);
        // Reads mirror writeToParcel: the inherited fields, then maxAmplitude, then sdabLevel.
        maxAmplitude = parcel.readInt();
        sdabLevel = parcel.readInt();
    }

    @Override
    public void parseExtra(String extra) {
        // This method does not call super.parseExtra, so only these two keys are read. On
        // malformed JSON both fields keep their earlier values, which on a fresh object are 0
        // rather than 65.
        try {
            JSONObject json = new JSONObject(extra);
            maxAmplitude = json.optInt("ma", 65);
            sdabLevel = json.optInt("sdab");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return MicDiagnoseFragment.newInstance(this);
    }

    public int getMaxAmplitude() {
        return maxAmplitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(maxAmplitude);
        dest.writeInt(sdabLevel);
    }

    public static final Parcelable.Creator<MicTest> CREATOR = new Parcelable.Creator<MicTest>() {
        public MicTest createFromParcel(Parcel in) {
            return new MicTest(in);
        }

        public MicTest[] newArray(int size) {
            return new MicTest[size];
        }
    };
}
