/*
 * Data for the Wi-Fi test. The JSON constructor sets its icon, and the Parcel constructor rebuilds
 * it after it has passed through fragment arguments.
 */
package in.dortavel.otex.diagnose.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi test. No screen of its own, so the base DiagnoseFragment shows it.
 */
public class WifiTest extends DiagnoseTest {

    /**
     * Only the JSON path sets the icon and thumbnail; the Parcel constructor relies on
     * DiagnoseTest(Parcel).
     */
    public WifiTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_wifi);
        setThumbRes(R.drawable.ic_wifi);
    }

    public WifiTest(Parcel parcel) {
        super(parcel);
    }

    /**
     * Lets a Bundle give back a WifiTest and not a plain DiagnoseTest.
     */
    public static final Parcelable.Creator<WifiTest> CREATOR = new Parcelable.Creator<WifiTest>() {
        public WifiTest createFromParcel(Parcel in) {
            return new WifiTest(in);
        }

        public WifiTest[] newArray(int size) {
            return new WifiTest[size];
        }
    };
}
