/*
 * Model for the ear-speaker test. It shares the loudspeaker icons, keeps only the base test's
 * fields and hands itself to SpeakerDiagnoseFragment3.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.SpeakerDiagnoseFragment3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ear-speaker (receiver) test. It adds no fields, so it parcels exactly like the base class.
 */
public class SpeakerReceiverData extends DiagnoseTest {

    public SpeakerReceiverData(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_speaker);
        setThumbRes(R.drawable.ic_speaker_thumb);
    }

    /**
     * Reads nothing beyond the parent's fields, matching the inherited writeToParcel.
     */
    public SpeakerReceiverData(Parcel parcel) {
        super(parcel);
    }

    @Override
    public DiagnoseFragment createScreen() {
        return SpeakerDiagnoseFragment3.newInstance(this);
    }

    /**
     * Rebuilds the object through the Parcel constructor, which reads only what the base class
     * wrote.
     */
    public static final Parcelable.Creator<SpeakerReceiverData> CREATOR = new Parcelable.Creator<SpeakerReceiverData>() {
        public SpeakerReceiverData createFromParcel(Parcel in) {
            return new SpeakerReceiverData(in);
        }

        public SpeakerReceiverData[] newArray(int size) {
            return new SpeakerReceiverData[size];
        }
    };
}
