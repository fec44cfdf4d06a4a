/*
 * Base model for one diagnostic step, shared by every test type in this package. The JSON
 * constructor reads the common fields from short keys, then passes the "ed" string to parseExtra,
 * which subclasses override to read their own settings. Because that call happens inside the base
 * constructor, subclasses already hold their parsed values when super(json) returns. writeToParcel
 * and the Parcel constructor must keep the same field order, and subclasses append their own
 * fields after calling super. createScreen is the factory each subclass overrides to return its
 * own fragment.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;

import in.dortavel.otex.diagnose.DiagnoseFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnoseTest implements Parcelable {
    /**
     * Stored as an int flag, and isPrimaryEnabled treats only 1 as enabled; secondaryEnabled works
     * the same way.
     */
    public int primaryEnabled;
    /**
     * Seconds, read from "td" with a default of 3. getDurationMillis scales it by 1000.
     */
    public int durationSec;
    public String testId;
    public String title;
    public boolean completed;
    public String message;
    public String description;
    public String helpText;
    public String positiveText;
    public int secondaryEnabled;
    @DrawableRes
    public int iconRes;
    @DrawableRes
    public int thumbRes;
    /**
     * Identity used by equals. The JSON constructor copies testId into it, and setKey can replace
     * it.
     */
    public String key;
    public String negativeText;
    public int resultCode;
    /**
     * Seconds, read from "trd" with a default of 2. getReminderMillis scales it by 1000.
     */
    public int reminderSec;
    public boolean passed;
    public boolean settled;
    /**
     * Initialised here so the Parcel constructor can add to it. The JSON constructor replaces it
     * with a fresh list.
     */
    public ArrayList<TestCategory> categories = new ArrayList<>();
    public int type;

    public static final Parcelable.Creator<DiagnoseTest> CREATOR = new Parcelable.Creator<DiagnoseTest>() {
        @Override
        public DiagnoseTest createFromParcel(Parcel parcel) {
            return new DiagnoseTest(parcel);
        }

        @Override
        public DiagnoseTest[] newArray(int size) {
            return new DiagnoseTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Hook called at the end of the JSON constructor with the "ed" string. It runs before any
     * subclass constructor body or field initialiser, so overrides must not rely on either.
     */
    public void parseExtra(String extra) {
    }

    /**
     * Subclasses override this to return their own screen bound to the test; the base version
     * returns a plain DiagnoseFragment.
     */
    public DiagnoseFragment createScreen() {
        return new DiagnoseFragment();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DiagnoseTest)) {
            return false;
        }
        DiagnoseTest test = (DiagnoseTest) obj;
        // With no key, two tests match when their test ids are equal and their titles match
        // ignoring case. Otherwise only the keys are compared, ignoring case, so keys "A1" and
        // "a1" count as equal.
        if (TextUtils.isEmpty(this.key)) {
            return test.testId.equals(this.testId) && test.title.equalsIgnoreCase(this.title);
        }
        return test.key.equalsIgnoreCase(this.key);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Moving one line in either
     * method shifts every later value, including the fields subclasses append.
     */
    public DiagnoseTest(Parcel parcel) {
        this.key = parcel.readString();
        this.type = parcel.readInt();
        this.durationSec = parcel.readInt();
        this.reminderSec = parcel.readInt();
        this.primaryEnabled = parcel.readInt();
        this.secondaryEnabled = parcel.readInt();
        this.resultCode = parcel.readInt();
        this.testId = parcel.readString();
        this.title = parcel.readString();
        this.message = parcel.readString();
        this.helpText = parcel.readString();
        this.negativeText = parcel.readString();
        this.positiveText = parcel.readString();
        this.description = parcel.readString();
        this.completed = parcel.readByte() != 0;
        this.settled = parcel.readByte() != 0;
        this.passed = parcel.readByte() != 0;
        this.iconRes = parcel.readInt();
        this.thumbRes = parcel.readInt();
        // Categories travel as their string values and are converted back with
        // TestCategory.fromValue.
        ArrayList<String> data = new ArrayList<>();
        parcel.readList(data, null);
        for (String d : data) {
            categories.add(TestCategory.fromValue(d));
        }
    }

    public DiagnoseTest(JSONObject json) throws JSONException {
        // getString makes "tid" mandatory: a missing key throws a JSONException out of every
        // subclass constructor. The other keys are optional.
        testId = json.getString("tid");
        // key starts equal to testId, so equals compares keys for JSON-built tests unless setKey
        // changes it.
        key = this.testId;
        title = json.optString("tt");
        message = json.optString("tm");
        helpText = json.optString("ht");
        type = json.optInt("tp");
        primaryEnabled = json.optInt("epb");
        positiveText = json.optString("pbt");
        secondaryEnabled = json.optInt("enb");
        negativeText = json.optString("nbt");
        
        // An absent "td" gives 3 s and an absent "trd" gives 2 s, so the millis getters return
        // 3000 and 2000.
        durationSec = json.optInt("td", 3);
        reminderSec = json.optInt("trd", 2);
        
        ArrayList<TestCategory> cats = new ArrayList<>();
        JSONArray array = json.optJSONArray("tcg");
        
        // "tcg" may be either an array of categories or a single value
        if (array != null && array.length() > 0) {
            // An array such as ["x","y"] yields two categories. Any other form of the value, such
            // as a plain string, is passed whole to fromValue as a single category.
            for (int i = 0; i < array.length(); i++) {
                cats.add(TestCategory.fromValue(array.optString(i)));
            }
        } else cats.add(TestCategory.fromValue(json.optString("tcg")));
        if (cats.size() == 0) cats.add(TestCategory.NONE);
        this.categories = cats;
        
        description = json.optString("ed");
        
        // This runs last, after every common field is set, so overrides may read those fields.
        parseExtra(description);
    }

    /**
     * @param iconRes the iconRes to set
     */
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    /**
     * @param completed the completed to set
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @param passed the passed to set
     */
    public void setPassed(boolean passed) {
        this.passed = passed;
    }
    
    /**
     * @param thumbRes the thumbRes to set
     */
    public void setThumbRes(int thumbRes) {
        this.thumbRes = thumbRes;
    }

    /**
     * @param settled the settled to set
     */
    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    /**
     * @return the iconRes
     */
    public int getIconRes() {
        return iconRes;
    }

    public boolean hasTestId() {
        return !TextUtils.isEmpty(getTestId());
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the testId
     */
    public String getTestId() {
        return testId;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the duration
     */
    public long getDurationMillis() {
        // With the default durationSec of 3, this returns 3000.
        return this.durationSec * 1000;
    }

    /**
     * @return the reminderMillis
     */
    public long getReminderMillis() {
        return this.reminderSec * 1000;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the helpText
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the positiveText
     */
    public String getPositiveText() {
        return positiveText;
    }

    /**
     * @return the negativeText
     */
    public String getNegativeText() {
        return negativeText;
    }

    /**
     * @return the secondaryEnabled
     */
    public boolean isSecondaryEnabled() {
        return secondaryEnabled == 1;
    }

    /**
     * @return the primaryEnabled
     */
    public boolean isPrimaryEnabled() {
        return primaryEnabled == 1;
    }

    /**
     * @return the resultCode
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return the thumbRes
     */
    public int getThumbRes() {
        return thumbRes;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * @return the passed
     */
    public boolean isPassed() {
        return passed;
    }

    /**
     * @return the categories
     */
    public ArrayList<TestCategory> getCategories() {
        return categories;
    }

    /**
     * @return the settled
     */
    public boolean isSettled() {
        return settled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeInt(this.type);
        dest.writeInt(this.durationSec);
        dest.writeInt(this.reminderSec);
        dest.writeInt(this.primaryEnabled);
        dest.writeInt(this.secondaryEnabled);
        dest.writeInt(this.resultCode);
        dest.writeString(this.testId);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.helpText);
        dest.writeString(this.negativeText);
        dest.writeString(this.positiveText);
        dest.writeString(this.description);
        // Booleans are written as single bytes of 1 or 0, and the reader treats any non-zero byte
        // as true.
        dest.writeByte((byte) (this.completed ? 1 : 0));
        dest.writeByte((byte) (this.settled ? 1 : 0));
        dest.writeByte((byte) (this.passed ? 1 : 0));
        dest.writeInt(this.iconRes);
        dest.writeInt(this.thumbRes);
        // Categories are flattened to their string values so the parcel holds only strings.
        ArrayList<String> data = new ArrayList<>();
        for (TestCategory category : categories) {
            data.add(category.getValue());
        }
        dest.writeList(data);
    }
}
