/*
 * Adds nothing to DeadPixelTest. It is a type of its own, so code that parses tests can tell the
 * two sources apart while both use the same fields and screen.
 */
package in.dortavel.otex.diagnose.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.diagnose.model.DeadPixelTest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dead-pixel test as the QC screen parses it (a CategorizedReport); the same data and
 * screen as DeadPixelTest.
 */
public class CategorizedDeadPixelTest extends DeadPixelTest {

    public CategorizedDeadPixelTest(JSONObject json) throws JSONException {
        super(json);
    }

    public CategorizedDeadPixelTest(Parcel parcel) {
        super(parcel);
    }

    /**
     * Needed so a parcelled CategorizedDeadPixelTest comes back as this class; without it the
     * DeadPixelTest creator would be used and the subclass lost.
     */
    public static final Parcelable.Creator<CategorizedDeadPixelTest> CREATOR = new Parcelable.Creator<CategorizedDeadPixelTest>() {
        public CategorizedDeadPixelTest createFromParcel(Parcel in) {
            return new CategorizedDeadPixelTest(in);
        }

        public CategorizedDeadPixelTest[] newArray(int size) {
            return new CategorizedDeadPixelTest[size];
        }
    };
}
