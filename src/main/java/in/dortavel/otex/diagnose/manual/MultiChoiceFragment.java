/*
 * Shows a CheckBoxTest as a set of checkboxes and keeps the chosen answer values in selected.
 * Checkbox changes update that list, which is saved and restored across recreation and used to
 * check the boxes when the view is rebuilt. Next submits the joined selection directly, or, when
 * the test has ranges and something is chosen, first requests an image through proceed; the image
 * button always goes through proceed while ranges exist. onImageUploaded then submits the stored
 * result after a successful upload.
 */
package in.dortavel.otex.diagnose.manual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.ViewUtils;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.CheckBoxTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.QuestionTest;
import in.dortavel.otex.listener.OnImageUploaded;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceFragment extends DiagnoseFragment implements CompoundButton.OnCheckedChangeListener, OnImageUploaded {

    public CheckBoxTest test;
    /**
     * Answer values in the order they were checked, with no duplicates; it is the only record of
     * the selection.
     */
    public List<String> selected = new ArrayList<>();
    /**
     * Last result built by a Next or image button tap, kept for onImageUploaded to submit.
     */
    public KeyValuePair result;

    public static MultiChoiceFragment newInstance(CheckBoxTest checkBoxTest) {
        MultiChoiceFragment fragment = new MultiChoiceFragment();
        Bundle args = new Bundle();
        args.putParcelable("multi_choice", checkBoxTest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            test = getArguments().getParcelable("multi_choice");
        }
        if (savedInstanceState != null) {
            // Restored here, before onViewCreated builds the checkboxes, so addCheckBox can check
            // the boxes that were chosen.
            selected = savedInstanceState.getStringArrayList("key_result");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.testTitle_multi_choice)).setText(test.getTitle());
        ((TextView) view.findViewById(R.id.testHelp_multi_choice)).setText(test.getMessage());
        LinearLayout layout = view.findViewById(R.id.layout_multi_choice);
        layout.setWeightSum(test.getAnswers().size());
        // A lom value of 0 lays the answers side by side; any other value stacks them.
        layout.setOrientation(test.getLomValue() == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (QuestionTest.Answer answer : test.getAnswers()) {
            this.addCheckBox(LayoutInflater.from(getActivity()), answer, layout, this);
        }

        Button next = view.findViewById(R.id.nextButton);
        if (next != null) {
            next.setVisibility(test.isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            next.setText(test.getPositiveText());
            next.setOnClickListener(this);
        }
        if (test.getRanges() != null && !test.getRanges().isEmpty()) {
            TextView clickImage = view.findViewById(R.id.diagnoseActionButton);
            if (clickImage != null) {
                clickImage.setVisibility(View.VISIBLE);
                clickImage.setOnClickListener(this);
                clickImage.setText(R.string.click_image);
            }
        }

        Button prev = view.findViewById(R.id.prevButton);
        if (prev != null) {
            prev.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prev.setText(getDiagnoseContext().getNegativeText());
            prev.setOnClickListener(this);
        }
        // Registers this fragment as the OnImageUploaded listener so onImageUploaded can submit
        // after an upload.
        setImageUploadListener(this);
    }

    /**
     * Rows use the container only for layout params and are attached by addView; the checkbox tag
     * carries the answer value that onCheckedChanged reads back.
     */
    public final void addCheckBox(LayoutInflater inflater, QuestionTest.Answer answer, ViewGroup container, final CompoundButton.OnCheckedChangeListener listener) {
        View parent = inflater.inflate(R.layout.view_checkbox, container, false);
        final CheckBox checkBox = parent.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(listener);
        // Every inflated row carries the same R.id.checkBox. Clearing the id stops the framework
        // from saving and restoring checkbox state by that shared id, so the selection lives only
        // in `selected`, and a recreated view checks its boxes from it.
        checkBox.setId(View.NO_ID);
        checkBox.setText(answer.getLabel());
        checkBox.setTag(answer.getValue());
        checkBox.setChecked(selected.contains(answer.getValue()));
        container.addView(parent);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        String value = (String) compoundButton.getTag();
        // Changes are ignored when the tag is missing or the question id is null or blank, so for
        // such a test selected stays empty.
        if (value != null && test.getQuestionId() != null && test.getQuestionId().trim().length() != 0) {
            if (checked) {
                if (!selected.contains(value)) {
                    selected.add(value);
                }
            } else {
                selected.remove(value);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Copied into an ArrayList because the bundle only accepts that type and selected is
        // declared as a List.
        outState.putStringArrayList("key_result", new ArrayList<>(selected));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read again here after the view is built; the checkboxes were already checked from
            // the copy read in onCreate.
            selected = savedInstanceState.getStringArrayList("key_result");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onImageUploaded(boolean uploaded) {
        // A failed upload submits nothing and leaves the selection as it is, so the user can try
        // again.
        if (uploaded) {
            submitResult(result);
        }
    }

    public final void proceed() {
        ArrayList<QuestionTest.Range> ranges = test.getRanges();
        if (selected.isEmpty()) {
            // `result` is whatever the last Next or image button tap built.
            requestImage(test.rangesToJson(ranges), result);
            return;
        }
        // only the ranges matching the selected answers, or all of them when none match
        ArrayList<QuestionTest.Range> selectedRanges = new ArrayList<>();
        // For each selected value the first range with an equal key is taken: selected [a, c] over
        // range keys [a, b] gives [a], while selected [c] matches none, so all ranges are sent.
        for (String key : selected) {
            for (QuestionTest.Range range : ranges) {
                if (range.getKey() != null && range.getKey().equals(key)) {
                    selectedRanges.add(range);
                    break;
                }
            }
        }
        requestImage(!selectedRanges.isEmpty() ? test.rangesToJson(selectedRanges) : test.rangesToJson(ranges), result);
    }

    @Override
    public void onClick(View v) {
        ArrayList<QuestionTest.Range> ranges = test.getRanges();
        if (v.getId() == R.id.nextButton) {
            // With ranges and at least one answer chosen, the result is marked true and an image
            // is requested before submitting; otherwise the selection, possibly empty, is
            // submitted at once with flags derived from whether it is empty.
            if (ranges != null && !ranges.isEmpty() && !selected.isEmpty()) {
                result = new KeyValuePair(test.getQuestionId(), ViewUtils.joinCollection(selected), true);
                proceed();
                return;
            }
            result = new KeyValuePair(test.getQuestionId(), ViewUtils.joinCollection(selected), !selected.isEmpty(), selected.isEmpty());
            submitResult(result);
            return;
        }

        // The image button acts only while the test has ranges. It builds the result from the
        // current selection as Next does, for onImageUploaded to submit.
        if (v.getId() == R.id.diagnoseActionButton && test.getRanges() != null && !test.getRanges().isEmpty()) {
            result = new KeyValuePair(test.getQuestionId(), ViewUtils.joinCollection(selected), !selected.isEmpty(), selected.isEmpty());
            proceed();
            return;
        }
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        // Supplies the test whose texts and flags the previous button uses.
        return test;
    }
}
