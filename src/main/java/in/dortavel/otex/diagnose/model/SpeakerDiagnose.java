/*
 * Holds the loudspeaker test's settings. parseExtra turns the extra text into the pass value,
 * digit count, replay delay and two dialog messages, and createScreen hands the object to
 * SpeakerDiagnoseFragment2. The Parcel constructor and writeToParcel list the same five fields in
 * the same order after the parent's, so the object crosses a Bundle intact.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.semi.SpeakerDiagnoseFragment2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loudspeaker test (tid "speaker"), shown by SpeakerDiagnoseFragment2. The extra JSON holds the
 * pass value "sc", the count of spoken digits "snc", the replay delay "pbd" in ms and the two
 * dialog messages "npm" (notification policy access) and "asm" (audio settings).
 */
public class SpeakerDiagnose extends DiagnoseTest {
    public int successCode;
    public int soundCount;
    public long playbackDelay;
    public String notificationPolicyMessage;
    public String audioSettingsMessage;

    public SpeakerDiagnose(JSONObject json) throws JSONException {
        super(json);
        setIconRes(R.drawable.ic_speaker);
        setThumbRes(R.drawable.ic_speaker_thumb);
    }

    public SpeakerDiagnose(Parcel parcel) {
        super(parcel);
        successCode = parcel.readInt();
        soundCount = parcel.readInt();
        playbackDelay = parcel.readLong();
        notificationPolicyMessage = parcel.readString();
        audioSettingsMessage = parcel.readString();
    }

    /**
     * Missing keys or a malformed extra give pass value 1, three digits, a 1 s delay and the
     * default messages.
     */
    @Override
    public void parseExtra(String extra) {
        // Starting from an empty object means a parse failure still reaches the opt calls below,
        // so every field gets its default. For example, the extra {"snc":5} gives 5 digits, pass
        // value 1 and a 1000 ms delay.
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(extra);
        } catch (JSONException e) {
            // malformed extras are ignored
        }
        successCode = object.optInt("sc", 1);
        soundCount = object.optInt("snc", 3);
        // The delay is a long to match writeLong and readLong. Changing its type here means
        // changing both parcel methods too.
        playbackDelay = object.optLong("pbd", 1000);
        notificationPolicyMessage = object.optString("npm", "Allow Do Not Disturb access so the test can turn the volume up");
        audioSettingsMessage = object.optString("asm", "Turn off Do Not Disturb and turn the volume up, then replay");
    }

    @Override
    public DiagnoseFragment createScreen() {
        return SpeakerDiagnoseFragment2.newInstance(this);
    }

    public int getSuccessCode() {
        return successCode;
    }

    public int getSoundCount() {
        return soundCount;
    }

    public long getPlaybackDelay() {
        return playbackDelay;
    }

    public String getNotificationPolicyMessage() {
        return notificationPolicyMessage;
    }

    public String getAudioSettingsMessage() {
        return audioSettingsMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: int, int, long, string, string after the
        // parent. One mismatch misreads every field after it.
        super.writeToParcel(dest, flags);
        dest.writeInt(successCode);
        dest.writeInt(soundCount);
        dest.writeLong(playbackDelay);
        dest.writeString(notificationPolicyMessage);
        dest.writeString(audioSettingsMessage);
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
