/*
 * Adds nothing to RadioTest. It parses, parcels and displays exactly like it, as its own type for
 * the dropdown question.
 */
package in.dortavel.otex.diagnose.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.diagnose.model.RadioTest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual dropdown question: one answer out of "vr", shown by RadioTest's single-choice
 * screen.
 */
public class DropdownTest extends RadioTest {

    public DropdownTest(JSONObject json) throws JSONException {
        super(json);
    }

    public DropdownTest(Parcel parcel) {
        super(parcel);
    }

    /**
     * Its own CREATOR keeps the DropdownTest type when the test passes through a Bundle.
     */
    public static final Parcelable.Creator<DropdownTest> CREATOR = new Parcelable.Creator<DropdownTest>() {
        public DropdownTest createFromParcel(Parcel in) {
            return new DropdownTest(in);
        }

        public DropdownTest[] newArray(int size) {
            return new DropdownTest[size];
        }
    };
}
