package in.dortavel.otex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class to hold key value pairs.
 */
public class KeyValuePair implements Parcelable {


    /**
     * Never null when built from the Object constructors, because String.valueOf turns a null
     * value into the text "null".
     */
    public final String key;
    public final String value;

    public final boolean isEnabled;
    public final boolean isHidden;

    public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {

        @Override
        public KeyValuePair createFromParcel(Parcel in) {
            return new KeyValuePair(in);
        }

        @Override
        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };
    /**
     * Fields must be read in the same order writeToParcel writes them: key, value, enabled,
     * hidden.
     */
    public KeyValuePair(Parcel in) {
        key = in.readString();
        value = in.readString();
        // Each flag is one byte, and any nonzero byte counts as true.
        isEnabled = in.readByte() != 0;
        isHidden = in.readByte() != 0;
    }

    /**
     * The pair is visible by default (isHidden false).
     */
    public KeyValuePair(String key, Object value, boolean isEnabled) {
        this(key, value, isEnabled, false);
    }

    public KeyValuePair(String key, Object value, boolean isEnabled, boolean isHidden) {
        this.key = key;
        // Any object is stored as its string form, so the original type is lost.
        this.value = String.valueOf(value);
        this.isEnabled = isEnabled;
        this.isHidden = isHidden;
    }

    /**
     * Returns key.
     *
     * @return String
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns value.
     *
     * @return String
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns whether this pair is enabled or not.
     *
     * @return boolean
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Returns whether this pair is hidden from the user or not.
     *
     * @return boolean
     */
    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Returns value in string form.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Only the value is returned, without the key. Lists that render items with toString show
        // just the value.
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire format read by KeyValuePair(Parcel). Changing one side breaks
        // unparcelling.
        parcel.writeString(key);
        parcel.writeString(value);
        parcel.writeByte((byte) (isEnabled ? 1 : 0));
        parcel.writeByte((byte) (isHidden ? 1 : 0));
    }
}
