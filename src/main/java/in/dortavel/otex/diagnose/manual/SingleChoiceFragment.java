/*
 * Keeps the picked answer in selectedOption and the value to submit in result, saving result
 * across recreation. A pick on the radio group goes through onOptionChecked to selectResult, which
 * submits at once when there are no ranges and otherwise hands over to submitSelection to choose
 * between an image request and a direct submit. After a failed upload, and while state is saved,
 * the group is cleared with its listener detached.
 */
package in.dortavel.otex.diagnose.manual;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.QuestionTest;
import in.dortavel.otex.diagnose.model.RadioTest;
import in.dortavel.otex.listener.OnImageUploaded;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the answers of a RadioTest as radio buttons. Picking one builds the result and
 * either submits it directly or, when ranges exist, goes through an image request first.
 */
public class SingleChoiceFragment extends DiagnoseFragment implements OnImageUploaded {

    public RadioTest singleChoice;
    public QuestionTest.Answer selectedOption;
    public RadioGroup radioGroup;
    public RadioGroup.OnCheckedChangeListener checkedListener;

    /**
     * Built on each pick and sent by submitResult now or by onImageUploaded after an upload; null
     * until the first pick or restore.
     */
    public KeyValuePair result;

    public static SingleChoiceFragment newInstance(RadioTest singleChoiceData) {
        SingleChoiceFragment fragment = new SingleChoiceFragment();
        Bundle args = new Bundle();
        args.putParcelable("single_choice", singleChoiceData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.singleChoice = getArguments().getParcelable("single_choice");
        }
        if (savedInstanceState != null) {
            this.result = savedInstanceState.getParcelable("key_result");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.testTitle_single_choice)).setText(singleChoice.getTitle());
        ((TextView) view.findViewById(R.id.testHelp_single_choice)).setText(singleChoice.getHelpText());

        Button next = view.findViewById(R.id.nextButton);
        if (next != null) {
            next.setVisibility(singleChoice.isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            next.setText(singleChoice.getPositiveText());
            next.setOnClickListener(this);
        }

        Button prev = view.findViewById(R.id.prevButton);
        if (prev != null) {
            prev.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prev.setText(getDiagnoseContext().getNegativeText());
            prev.setOnClickListener(this);
        }

        // The image button is shown only when the question has ranges.
        View action = view.findViewById(R.id.diagnoseActionButton);
        action.setVisibility(singleChoice.getRanges() == null || singleChoice.getRanges().isEmpty() ? View.GONE : View.VISIBLE);
        action.setOnClickListener(this);

        this.radioGroup = view.findViewById(R.id.radio_group_single_choice);
        // A lom value of 0 lays buttons side by side; 1 stacks them and aligns them to the start;
        // other values stack them with the layout's own gravity.
        int orientation = singleChoice.getLomValue() == 0 ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL;
        this.radioGroup.setOrientation(orientation);
        if (singleChoice.getLomValue() == 1) {
            this.radioGroup.setGravity(Gravity.START);
        }

        final List<QuestionTest.Answer> answers = singleChoice.getAnswers();
        RadioButton[] radioButtons = new RadioButton[answers.size()];

        // each button's id is its answer's index
        for (int i = 0; i < answers.size(); i++) {
            radioButtons[i] = (RadioButton) LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_radio_button, this.radioGroup, false);
            radioButtons[i].setText(answers.get(i).getLabel());
            radioButtons[i].setId(i);
            this.radioGroup.addView(radioButtons[i]);
        }

         // The lambda captures answers so a checked id can be mapped back to its answer.
         checkedListener = (group, checkedId) -> onOptionChecked(answers, group, checkedId);

        this.radioGroup.setOnCheckedChangeListener(checkedListener);
        // Registers this fragment so upload outcomes reach onImageUploaded.
        setImageUploadListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable("key_result", result);
        // Clearing with the listener detached removes the check without calling onOptionChecked,
        // then the listener is put back; the pick survives only as result.
        if (this.radioGroup != null) {
            this.radioGroup.setOnCheckedChangeListener(null);
            this.radioGroup.clearCheck();
            this.radioGroup.setOnCheckedChangeListener(checkedListener);
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.result = savedInstanceState.getParcelable("key_result");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onImageUploaded(boolean uploaded) {
        if (uploaded) {
            System.out.println(this);
            submitResult(result);
        } else {
            // On failure the pick is dropped and the group cleared quietly; RadioGroup reports a
            // change only when the checked id changes, so without this the same answer could not
            // be picked again.
            if (this.radioGroup != null) {
                this.selectedOption = null;
                this.radioGroup.setOnCheckedChangeListener(null);
                this.radioGroup.clearCheck();
                this.radioGroup.setOnCheckedChangeListener(checkedListener);
            }
        }
    }

    private void onOptionChecked(List<QuestionTest.Answer> answers, RadioGroup group, int checkedId) {
        // Looks for the child whose id equals the group's checked id; as ids are indexes, that id
        // indexes answers directly. A cleared group reports -1, matches no child and changes
        // nothing.
        int count = group.getChildCount();
        int checkedButtonId = group.getCheckedRadioButtonId();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            if (view instanceof RadioButton) {
                RadioButton button = (RadioButton) view;
                int id = button.getId();

                if (id == checkedButtonId) {
                    selectedOption = answers.get(id);
                    selectResult(selectedOption.getValue());
                    return;
                }
            }
        }

    }

    public void selectResult(String value) {
        // A pick always yields a true result; with no ranges no image is requested and it is
        // submitted at once.
        this.result = new KeyValuePair(singleChoice.getQuestionId(), value, true);
        if (singleChoice.getRanges() == null || singleChoice.getRanges().isEmpty()) {
            submitResult(result);
        } else {
            submitSelection();
        }
    }

    public final void submitSelection() {
        ArrayList<QuestionTest.Range> ranges = singleChoice.getRanges();
        String rangesJson;
        // With a picked value, the first range whose key equals it decides: a min above 0 requests
        // an image for that range alone, otherwise the result is submitted without one. Example:
        // ranges ok (min 0) and bad (min 2); picking bad requests an image with only the bad
        // range, picking ok submits directly.
        if (selectedOption != null && selectedOption.getValue() != null) {
            ArrayList<QuestionTest.Range> notSelectedRanges = new ArrayList<>();
            for (QuestionTest.Range range : ranges) {
                if (range.getKey() != null && range.getKey().equals(selectedOption.getValue())) {
                    ArrayList<QuestionTest.Range> selectedRange = new ArrayList<>();
                    if (range.getMin() > 0) {
                        selectedRange.add(range);
                        requestImage(singleChoice.rangesToJson(selectedRange), result);
                    } else {
                        submitResult(result);
                    }
                    return;
                } else {
                    notSelectedRanges.add(range);
                }
            }
            // Reached only when no key matched, so every range was gathered and all are sent.
            rangesJson = singleChoice.rangesToJson(notSelectedRanges);
        } else {
            // Without a pick, for example from the image button, all ranges are sent with the
            // current result.
            rangesJson = singleChoice.rangesToJson(ranges);
        }
        requestImage(rangesJson, result);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.diagnoseActionButton) {
            submitSelection();
        }
        if (v.getId() == R.id.nextButton) {
            // Next bypasses the radio group and submits the literal value with flags false and
            // true instead of a chosen answer.
            submitResult(new KeyValuePair(singleChoice.getQuestionId(), 4001, false, true));
        }
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return singleChoice;
    }
}
