/*
 * Model for a speaker playback check. parseExtra reads a step length, a volume and two audio paths
 * from the extra JSON, and fixes the stream to music. These five values follow the base fields in
 * a Parcel, and SpeakerDiagnoseFragment receives the test. getStepMillis converts the step from
 * seconds to milliseconds.
 */
package in.dortavel.otex.diagnose.model;

import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.SpeakerDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerTest extends DiagnoseTest {
    public int stepSeconds;
    public int audioSource;
    public int volume;
    public String audioPath;
    public String pauseAudioPath;

    public static final Parcelable.Creator<SpeakerTest> CREATOR = new Parcelable.Creator<SpeakerTest>() {
        @Override
        public SpeakerTest createFromParcel(Parcel parcel) {
            return new SpeakerTest(parcel);
        }

        @Override
        public SpeakerTest[] newArray(int size) {
            return new SpeakerTest[size];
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
            // Defaults are a 1 s step, volume 100, and empty strings for both paths when their
            // keys are missing. Only JSONException is caught, so an unparsable extra leaves the
            // numbers at 0 and the paths null.
            stepSeconds = extraObject.optInt("ssd", 1);
            audioSource = extraObject.optInt("sas", AudioManager.STREAM_MUSIC);
            // the configured source is always replaced by the music stream
            audioSource = AudioManager.STREAM_MUSIC;

            volume = extraObject.optInt("sa", 100);
            audioPath = extraObject.optString("am", "");
            pauseAudioPath = extraObject.optString("pam", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return SpeakerDiagnoseFragment.newInstance(this);
    }

    /**
     * @return the audioPath
     */
    public String getAudioPath() {
        return audioPath;
    }

    /**
     * @return the pauseAudioPath
     */
    public String getPauseAudioPath() {
        return pauseAudioPath;
    }

    public SpeakerTest(Parcel parcel) {
        super(parcel);
        // Reads follow the write order: step, source, volume, audio path, then pause path.
        stepSeconds = parcel.readInt();
        audioSource = parcel.readInt();
        volume = parcel.readInt();
        audioPath = parcel.readString();
        pauseAudioPath = parcel.readString();
    }

    public SpeakerTest(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_speaker);
        setThumbRes(R.drawable.ic_speaker_thumb);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(stepSeconds);
        dest.writeInt(audioSource);
        dest.writeInt(volume);
        dest.writeString(audioPath);
        dest.writeString(pauseAudioPath);
    }

    /**
     * @return the volume
     */
    public int getVolume() {
        return volume;
    }

    /**
     * @return the stepMillis
     */
    public int getStepMillis() {
        // With the default stepSeconds of 1, this returns 1000, and the result stays an int.
        return stepSeconds * 1000;
    }

    /**
     * @return the audioSource
     */
    public int getAudioSource() {
        return audioSource;
    }
}
