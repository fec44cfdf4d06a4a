/*
 * A diagnostic test built around a question. parseExtra turns the extra JSON into a question id
 * appended to the key, a list of value/label answers from "vr", and optional numeric ranges from
 * "ei", and it also keeps the raw string. Answer and Range are parcelable holders written as typed
 * lists, so the whole test survives a Parcel round trip. rangesToJson writes ranges back in the
 * same "ei" shape that parseExtra reads. The subclasses shown add one field each and choose their
 * own screen.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionTest extends DiagnoseTest {

    /**
     * Replaced with a new empty list at the start of each parseExtra, before the JSON is parsed,
     * so a malformed extra leaves it empty instead of holding older answers.
     */
    public List<Answer> answers;
    public String questionId;
    /**
     * Stays null unless the extra contains "ei"; a later parse without "ei" keeps the previous
     * list.
     */
    public ArrayList<Range> ranges;
    /**
     * The unparsed extra string, stored before parsing begins so that it is kept even when parsing
     * fails.
     */
    public String json;

    public QuestionTest(JSONObject json) throws JSONException {
        super(json);
    }

    public QuestionTest(Parcel parcel) {
        super(parcel);

        answers = parcel.createTypedArrayList(Answer.CREATOR);
        questionId = parcel.readString();
        ranges = parcel.createTypedArrayList(Range.CREATOR);
        this.json = parcel.readString();
    }

    public String getQuestionId() {
        return questionId;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public ArrayList<Range> getRanges() {
        return ranges;
    }

    /**
     * Builds an object whose "ei" array has one entry per range with min, max, key, head and
     * label, the keys parseExtra reads back. For example, a range (0, 10, "a", "H", "L") becomes
     * one entry with min 0, max 10, key "a", head "H" and label "L". A null list gives an empty
     * "ei" array, and any exception gives an empty string.
     */
    public String rangesToJson(ArrayList<Range> rangeList) {
        String result = "";
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; rangeList != null && i < rangeList.size(); i++) {
                JSONObject payLoad = new JSONObject();
                Range range = rangeList.get(i);
                payLoad.put("min", range.getMin());
                payLoad.put("max", range.getMax());
                payLoad.put("key", range.getKey());
                payLoad.put("head", range.getHead());
                payLoad.put("label", range.getLabel());
                jsonArray.put(i, payLoad);
            }
            jsonObject.put("ei", jsonArray);
            result = jsonObject.toString();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void parseExtra(String extra) {
        // Base parsing runs first; the question-specific keys are then read from the same string.
        super.parseExtra(extra);
        json = extra;
        try {
            answers = new ArrayList<>();
            JSONObject json = new JSONObject(extra);
            questionId = json.optString("qid");
            // When "qid" is non-empty, the key becomes key_qid; for example, key "screen" with qid
            // "3" becomes "screen_3".
            if (!TextUtils.isEmpty(questionId) && !TextUtils.isEmpty(getQuestionId())) {
                setKey(getKey().concat("_").concat(questionId));
            }
            JSONArray variants = json.optJSONArray("vr");
            for (int i = 0, l = variants != null ? variants.length() : 0; i < l; i++) {
                // Each variant is "value|label", and only strings that split into exactly two
                // parts are kept. "1|Yes" gives value "1" and label "Yes". "1|Yes|x" and "1" are
                // dropped, and so is "1|", because split discards the trailing empty part.
                String[] answer = variants.optString(i).split("\\|");
                if (answer.length == 2) {
                    Answer vr = new Answer();
                    vr.setValue(answer[0]);
                    vr.setLabel(answer[1]);
                    answers.add(vr);
                }
            }
            // Missing min or max values default to 0 and missing strings default to empty; the
            // Range constructor then normalises the pair.
            if (json.has("ei")) {
                JSONArray timeRanges = json.optJSONArray("ei");
                ranges = new ArrayList<>();
                for (int i = 0; i < timeRanges.length(); i++) {
                    JSONObject t = timeRanges.optJSONObject(i);
                    int min = t.optInt("min");
                    int max = t.optInt("max");
                    String key = t.optString("key");
                    String head = t.optString("head");
                    String label = t.optString("label");
                    ranges.add(new Range(min, max, key, head, label));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Range implements Parcelable {

        public int min, max;
        public String key;
        public String label;
        public String head;

        /**
         * A max of 0 means the same value as min, and min is then lowered to max if it is larger.
         * So (5, 0) gives 5..5, (8, 3) gives 3..3, and (2, 9) stays 2..9.
         */
        public Range(int min, int max, String key, String head, String label) {
            this.min = min;
            this.key = key;
            this.max = max != 0 ? max : min;
            this.head = head;
            this.label = label;
            if (this.min > this.max) this.min = this.max;
        }

        /**
         * Skips the normalisation above and reads min, max, head, key, label in writeToParcel's
         * order, which differs from the constructor's argument order.
         */
        public Range(Parcel parcel) {
            min = parcel.readInt();
            max = parcel.readInt();
            head = parcel.readString();
            key = parcel.readString();
            label = parcel.readString();
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public String getHead() {
            return head;
        }

        public String getKey() {
            return key;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(min);
            dest.writeInt(max);
            dest.writeString(head);
            dest.writeString(key);
            dest.writeString(label);
        }

        public static final Creator<Range> CREATOR = new Creator<Range>() {
            public Range createFromParcel(Parcel in) {
                return new Range(in);
            }

            public Range[] newArray(int size) {
                return new Range[size];
            }
        };
    }

    /**
     * A selectable choice whose value identifies it; toString returns the label.
     */
    public static class Answer implements Parcelable {
        public String value;
        public String label;

        public Answer() {
            super();
        }

        public Answer(Parcel parcel) {
            value = parcel.readString();
            label = parcel.readString();
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Only value is compared, so two answers with the same value and different labels are
            // equal.
            return o instanceof Answer && ((Answer) o).getValue().equals(this.value);
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeString(label);
        }

        public static final Creator<Answer> CREATOR = new Creator<Answer>() {
            public Answer createFromParcel(Parcel in) {
                return new Answer(in);
            }

            public Answer[] newArray(int size) {
                return new Answer[size];
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is what the Parcel constructor reads back; subclasses append their own
        // fields after these.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(answers);
        dest.writeString(questionId);
        dest.writeTypedList(ranges);
        dest.writeString(json);
    }

    public static final Parcelable.Creator<QuestionTest> CREATOR = new Parcelable.Creator<QuestionTest>() {
        public QuestionTest createFromParcel(Parcel in) {
            return new QuestionTest(in);
        }

        public QuestionTest[] newArray(int size) {
            return new QuestionTest[size];
        }
    };

}
