/*
 * Data for the audio jack test. Parsed from the test list's JSON with its icon, or rebuilt from a
 * Parcel when a fragment gets it through its arguments.
 */
package in.dortavel.otex.diagnose.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio jack test. No screen of its own, so the base DiagnoseFragment shows it.
 */
public class AudioJackTest extends DiagnoseTest {

    /**
     * Only the JSON path sets the icon and thumbnail; the Parcel path leaves them to
     * DiagnoseTest(Parcel).
     */
    public AudioJackTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_audio_jack);
        setThumbRes(R.drawable.ic_audio_jack);
    }

    public AudioJackTest(Parcel parcel) {
        super(parcel);
    }

    /**
     * Its own CREATOR makes unparcelling give back an AudioJackTest and not a plain DiagnoseTest.
     */
    public static final Parcelable.Creator<AudioJackTest> CREATOR = new Parcelable.Creator<AudioJackTest>() {
        public AudioJackTest createFromParcel(Parcel in) {
            return new AudioJackTest(in);
        }

        public AudioJackTest[] newArray(int size) {
            return new AudioJackTest[size];
        }
    };
}
