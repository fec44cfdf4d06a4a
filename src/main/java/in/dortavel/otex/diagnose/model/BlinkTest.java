/*
 * Model for a timed blink check. When the inherited JSON constructor calls parseExtra, it reads
 * the on time, off time and repeat count from the extra JSON. These three values are written after
 * the base fields in a Parcel, and createScreen hands the test to VibrationDiagnoseFragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.flash.VibrationDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class BlinkTest extends DiagnoseTest {
    /**
     * These fields have no initialisers, so the values parseExtra sets during super(json) are kept
     * once the subclass constructor continues.
     */
    public int blinkCount;
    public long onDurationMs;
    public long offDurationMs;
    
    public static final Creator<BlinkTest> CREATOR = new Creator<BlinkTest>() {
        @Override
        public BlinkTest createFromParcel(Parcel parcel) {
            return new BlinkTest(parcel);
        }

        @Override
        public BlinkTest[] newArray(int size) {
            return new BlinkTest[size];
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
            // Missing keys fall back to 500 ms on, 250 ms off and 3 blinks, so one cycle lasts 750
            // ms and all three take 2250 ms. If the extra is not valid JSON, the catch leaves all
            // three values at 0.
            onDurationMs = extraObject.optLong("fot", 500);
            offDurationMs = extraObject.optLong("foft", 250);
            blinkCount = extraObject.optInt("bc", 3);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return VibrationDiagnoseFragment.newInstance(this);
    }

    /**
     * @return the blinkCount
     */
    public int getBlinkCount() {
        return blinkCount;
    }

    /**
     * @return the onDurationMs
     */
    public long getOnDurationMs() {
        return onDurationMs;
    }

    /**
     * @return the offDurationMs
     */
    public long getOffDurationMs() {
        return offDurationMs;
    }

    public BlinkTest(Parcel parcel) {
        super(parcel);
        // Reads must follow the order writeToParcel uses: on time, off time, then count, all after
        // the base fields.
        this.onDurationMs = parcel.readLong();
        this.offDurationMs = parcel.readLong();
        this.blinkCount = parcel.readInt();
    }

    public BlinkTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_radio_button);
        setThumbRes(R.drawable.ic_radio_button);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.onDurationMs);
        dest.writeLong(this.offDurationMs);
        dest.writeInt(this.blinkCount);
    }
}
