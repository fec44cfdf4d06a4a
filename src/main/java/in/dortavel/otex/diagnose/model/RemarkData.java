/*
 * Describes a free-text remark test. The base constructor reads the server JSON, parseExtra fills
 * the hint, line mode and height from the extra text, and createScreen passes the object to
 * RemarkFragment. The Parcel constructor and writeToParcel must keep the same field order, parent
 * fields first, so the object survives being carried in a Bundle.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.manual.RemarkFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free-text remark. The extra JSON gives the input's hint ("rh"), single-line flag ("rsl") and
 * height in px ("rht", 0 lets the screen pick).
 */
public class RemarkData extends DiagnoseTest {
    public String hint;
    /**
     * Kept as an int rather than a boolean. A missing "rsl" gives 0, which means multi-line.
     */
    public int singleLine;
    public int height;

    public RemarkData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_remark);
        setThumbRes(R.drawable.ic_remark);
    }

    /**
     * Reads hint, singleLine, height after the parent's fields, as writeToParcel writes them.
     */
    public RemarkData(Parcel parcel) {
        super(parcel);
        hint = parcel.readString();
        singleLine = parcel.readInt();
        height = parcel.readInt();
    }

    /**
     * Missing keys give an empty hint, a multi-line input and height 0. Unparsable extras leave
     * the fields unset.
     */
    @Override
    public void parseExtra(String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            // optString returns an empty string for a missing key, so after a successful parse the
            // hint is not null.
            hint = json.optString("rh");
            singleLine = json.optInt("rsl");
            height = json.optInt("rht");
        } catch (Exception e) {
            // malformed extras are ignored
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return RemarkFragment.newInstance(this);
    }

    public String getHint() {
        return hint;
    }

    public int getSingleLine() {
        return singleLine;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields are written first. The Parcel constructor reads in this exact order, so a
        // new field must go at the same place in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(hint);
        dest.writeInt(singleLine);
        dest.writeInt(height);
    }

    /**
     * Required by Parcelable. It rebuilds a RemarkData through the Parcel constructor.
     */
    public static final Parcelable.Creator<RemarkData> CREATOR = new Parcelable.Creator<RemarkData>() {
        public RemarkData createFromParcel(Parcel in) {
            return new RemarkData(in);
        }

        public RemarkData[] newArray(int size) {
            return new RemarkData[size];
        }
    };
}
