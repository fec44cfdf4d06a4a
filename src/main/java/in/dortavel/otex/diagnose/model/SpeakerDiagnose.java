package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.SpeakerDiagnoseFragment2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loudspeaker test (tid "speaker"). Same "ed" data as SpeakerTest (the ear-phone test), shown
 * by SpeakerDiagnoseFragment2.
 */
public class SpeakerDiagnose extends SpeakerTest {

    public SpeakerDiagnose(JSONObject json) throws JSONException {
        super(json);
    }

    public SpeakerDiagnose(Parcel parcel) {
        super(parcel);
    }

    @Override
    public DiagnoseFragment createResult() {
        return SpeakerDiagnoseFragment2.newInstance(this);
    }

    public static final Parcelable.Creator<SpeakerDiagnose> CREATOR = new Parcelable.Creator<SpeakerDiagnose>() {
        public SpeakerDiagnose createFromParcel(Parcel in) {
            return new SpeakerDiagnose(in);
        }

        public SpeakerDiagnose[] newArray(int size) {
            return new SpeakerDiagnose[size];
        }
    };
}
