/*
 * A question test presented as a single-choice screen. QuestionTest handles answers, ranges and
 * the shared parcel fields; this class adds one integer from the "lom" key of the extra and
 * returns a SingleChoiceFragment for itself. The parcel carries the superclass fields first and
 * lomValue last, so the Parcel constructor and writeToParcel must stay in step.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.manual.SingleChoiceFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTest extends QuestionTest {

    /**
     * optInt gives 0 when "lom" is absent; the value stays as it was when the extra cannot be
     * parsed.
     */
    public int lomValue;

    public RadioTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_radio_button);
        setThumbRes(R.drawable.ic_radio_button);

    }

    public RadioTest(Parcel parcel) {
        super(parcel);
        lomValue = parcel.readInt();
    }

    @Override
    public void parseExtra(String extra) {
        // Superclass parsing fills answers and ranges first, and the string is then parsed again
        // only to read "lom".
        super.parseExtra(extra);
        try {
            JSONObject json = new JSONObject(extra);
            lomValue = json.optInt("lom");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return SingleChoiceFragment.newInstance(this);
    }

    public int getLomValue() {
        return lomValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(lomValue);
    }

    public static final Parcelable.Creator<RadioTest> CREATOR = new Parcelable.Creator<RadioTest>() {
        public RadioTest createFromParcel(Parcel in) {
            return new RadioTest(in);
        }

        public RadioTest[] newArray(int size) {
            return new RadioTest[size];
        }
    };
}
