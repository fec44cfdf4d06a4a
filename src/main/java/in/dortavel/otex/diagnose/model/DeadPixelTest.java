/*
 * Model for a full-screen colour cycling check built on QuestionTest. parseExtra first lets the
 * parent read its part of the extra, then takes a switch interval, a colour list, a line count and
 * a tap-to-begin flag. When these are missing or fail to parse, it falls back to white and black
 * every 1000 ms. All four values are appended after the parent's parcel data, and
 * DeadPixelResultBuilder builds the screen.
 */
package in.dortavel.otex.diagnose.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.manual.DeadPixelResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeadPixelTest extends QuestionTest {
    public long intervalMs;
    public int[] colors;
    public int lineCount;
    public int tapToBegin;
    
    public static final Parcelable.Creator<DeadPixelTest> CREATOR = new Parcelable.Creator<DeadPixelTest>() {
        @Override
        public DeadPixelTest createFromParcel(Parcel parcel) {
            return new DeadPixelTest(parcel);
        }

        @Override
        public DeadPixelTest[] newArray(int size) {
            return new DeadPixelTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseExtra(String extra) {
        super.parseExtra(extra);
        try {
            JSONObject extraObject = new JSONObject(extra);
            // When "bdm" is absent, the interval falls back to 1000 ms.
            this.intervalMs = extraObject.optLong("bdm", 1000);
            JSONArray colorsArray = extraObject.optJSONArray("bca");
            if (colorsArray != null) {
                int[] values = new int[colorsArray.length()];
                // colors points at the array before it is filled. If getInt throws midway, the
                // catch below replaces it rather than leaving a half-filled array.
                this.colors = values;
                for (int i = 0; i < colorsArray.length(); i++) {
                    // getInt throws for a non-numeric entry, which sends control to the catch.
                    values[i] = colorsArray.getInt(i);
                }
            } else {
                this.colors = new int[]{Color.WHITE, Color.BLACK};
            }
            // Both values default to 0 when absent, and isTapToBegin treats only 1 as true.
            this.tapToBegin = extraObject.optInt("ttb");
            this.lineCount = extraObject.optInt("lom");
        } catch (Throwable th) {
            // On failure only the interval and colours are reset. tapToBegin and lineCount keep
            // whatever they held before the failure.
            this.intervalMs = 1000;
            this.colors = new int[]{Color.WHITE, Color.BLACK};
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return DeadPixelResultBuilder.newInstance(this);
    }

    public long getIntervalMs() {
        return this.intervalMs;
    }

    public int[] getColors() {
        return this.colors;
    }

    public DeadPixelTest(Parcel parcel) {
        super(parcel);
        this.intervalMs = parcel.readLong();
        // Reads mirror writeToParcel: interval, colours, line count, then the flag.
        this.colors = parcel.createIntArray();
        this.lineCount = parcel.readInt();
        this.tapToBegin = parcel.readInt();
    }

    public DeadPixelTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_dead_pixel);
        setThumbRes(R.drawable.ic_dead_pixel);
    }

    /**
     * @return the lineCount
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * @return the tapToBegin
     */
    public boolean isTapToBegin() {
        return tapToBegin == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.intervalMs);
        dest.writeIntArray(this.colors);
        dest.writeInt(this.lineCount);
        dest.writeInt(this.tapToBegin);
    }
}
