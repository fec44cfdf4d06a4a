/*
 * A question test presented as a multiple-choice screen. QuestionTest parses and parcels the
 * answers and ranges; this class adds one integer taken from the "lom" key of the extra JSON, and
 * createScreen passes the test itself to MultiChoiceFragment. The parcel holds the superclass
 * fields first and lomValue last, so the Parcel constructor and writeToParcel must be changed
 * together.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.manual.MultiChoiceFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxTest extends QuestionTest {

    /**
     * Set to 0 by optInt when "lom" is missing, and left unchanged when the extra is not valid
     * JSON.
     */
    public int lomValue;

    public CheckBoxTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_check_box_black);
        setThumbRes(R.drawable.ic_check_box_black);
    }

    public CheckBoxTest(Parcel parcel) {
        super(parcel);
        // Read after super(parcel) has consumed the inherited fields, in the same position
        // writeToParcel writes it.
        lomValue = parcel.readInt();
    }

    @Override
    public void parseExtra(String extra) {
        super.parseExtra(extra);
        try {
            // The extra is parsed a second time here; a malformed string is only logged.
            JSONObject json = new JSONObject(extra);
            lomValue = json.optInt("lom");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return MultiChoiceFragment.newInstance(this);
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

    public static final Parcelable.Creator<CheckBoxTest> CREATOR = new Parcelable.Creator<CheckBoxTest>() {
        public CheckBoxTest createFromParcel(Parcel in) {
            return new CheckBoxTest(in);
        }

        public CheckBoxTest[] newArray(int size) {
            return new CheckBoxTest[size];
        }
    };
}
