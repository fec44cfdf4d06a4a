/*
 * Builds the dead-pixel screen from a DeadPixelTest kept under its own argument key, not the base
 * ARG_DIAGNOSE_TEST. The test is read in onCreate and returned by getDiagnoseContext for the base
 * class. onViewCreated fills in title, help, the two buttons and one radio button per answer, then
 * opens the colour dialog. The first answer checked submits right away; next submits 4001, and
 * prev goes back.
 */
package in.dortavel.otex.diagnose.manual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.OTEx;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DeadPixelTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.QuestionTest;

import java.util.List;

/**
 * Shows the test's colours in a SpotDialogFragment over the screen, then asks the test's question
 * under it; the chosen answer is the result.
 */
public class DeadPixelResultBuilder extends DiagnoseFragment {

    /**
     * Set from the arguments in onCreate; onViewCreated and the click handlers read it.
     */
    public DeadPixelTest deadPixelTest;

    public static DeadPixelResultBuilder newInstance(DeadPixelTest test) {
        DeadPixelResultBuilder fragment = new DeadPixelResultBuilder();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_dead_pixel_diagnose", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Overridden because the test sits under "arg_dead_pixel_diagnose", so the base class would
     * not find it under its own key.
     */
    @Override
    public DiagnoseTest getDiagnoseContext() {
        return deadPixelTest;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deadPixelTest = getArguments().getParcelable("arg_dead_pixel_diagnose");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.testTitle_single_choice)).setText(deadPixelTest.getTitle());
        ((TextView) view.findViewById(R.id.testHelp_single_choice)).setText(deadPixelTest.getHelpText());
        Button nextButton = view.findViewById(R.id.nextButton);
        // Each button shows only when the test enables it, and its label comes from the test.
        nextButton.setVisibility(deadPixelTest.isPrimaryEnabled() ? View.VISIBLE : View.GONE);
        nextButton.setText(deadPixelTest.getPositiveText());
        nextButton.setOnClickListener(this);
        Button prevButton = view.findViewById(R.id.prevButton);
        prevButton.setVisibility(deadPixelTest.isSecondaryEnabled() ? View.VISIBLE : View.GONE);
        prevButton.setText(deadPixelTest.getNegativeText());
        prevButton.setOnClickListener(this);

        RadioGroup radioGroup = view.findViewById(R.id.radio_group_single_choice);
        // "lom" lays the answers out as in the other questions: 0 in a row, else in a column.
        radioGroup.setOrientation(deadPixelTest.getLineCount() == 0 ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
        final List<QuestionTest.Answer> answers = deadPixelTest.getAnswers();
        // A null answer list gives an empty group; answers is final because the lambda below reads
        // it.
        for (int i = 0; answers != null && i < answers.size(); i++) {
            RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.view_radio_button, radioGroup, false);
            button.setText(answers.get(i).getLabel());
            // The view id is the answer's index, so checkedId in the listener indexes answers
            // directly; e.g. checking the third button gives id 2 and sends
            // answers.get(2).getValue().
            button.setId(i);
            radioGroup.addView(button);
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> submitResult(
                new KeyValuePair(deadPixelTest.getQuestionId(), answers.get(checkedId).getValue(), true)));
        // The colour dialog lies over the question until every colour was shown.
        if (savedInstanceState == null) {
            // Shown only on a first creation: after a re-creation the child fragment manager
            // restores the dialog itself, so showing it again would stack a second one.
            OTEx.showDialog(getChildFragmentManager(), deadPixelTest);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            // Next skips the question and submits 4001 with the four-argument KeyValuePair under
            // the question id, not the test key.
            submitResult(new KeyValuePair(deadPixelTest.getQuestionId(), 4001, false, true));
        } else if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }
}
