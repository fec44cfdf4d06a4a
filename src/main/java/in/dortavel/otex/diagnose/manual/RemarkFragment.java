/*
 * Collects a free-text remark for a diagnose step and submits it under the key rm. The field is
 * built from the RemarkData passed in the arguments, and Next asks for confirmation before
 * accepting an empty remark.
 */
package in.dortavel.otex.diagnose.manual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.RemarkData;

public class RemarkFragment extends DiagnoseFragment {

    public RemarkData remark;
    public EditText remarkInput;
    /**
     * Time in milliseconds of the last tap that showed the empty-remark warning; it is 0 before
     * any, so the first empty tap always warns.
     */
    public long lastTapTime = 0;

    public static RemarkFragment newInstance(RemarkData remark) {

        Bundle args = new Bundle();
        args.putParcelable("remark", remark);
        RemarkFragment fragment = new RemarkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            remark = getArguments().getParcelable("remark");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remark, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.test_title)).setText(remark.getTitle());
        ((TextView)view.findViewById(R.id.test_help)).setText(remark.getHelpText());
        remarkInput = view.findViewById(R.id.et_remark);
        remarkInput.setText("");
        remarkInput.setHint(remark.getHint());
        // A non-zero singleLine flag makes the field one line; otherwise its height is taken from
        // the data, falling back to 260 pixels when that is 0.
        if (remark.getSingleLine() != 0) {
            remarkInput.setSingleLine(true);
        }
        else {
            remarkInput.getLayoutParams().height = remark.getHeight() == 0 ? 260 : remark.getHeight();
        }

        Button next = view.findViewById(R.id.nextButton);
        if (next != null) {
            // Next and previous take their visibility and labels from the remark itself through
            // getDiagnoseContext.
            next.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            next.setText(getDiagnoseContext().getPositiveText());
            next.setOnClickListener(this);
        }

        Button prev = view.findViewById(R.id.prevButton);
        if (prev != null) {
            prev.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prev.setText(getDiagnoseContext().getNegativeText());
            prev.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            // Trimmed, so a remark of only spaces counts as empty.
            final String text = remarkInput.getText().toString().trim();
            if (text.length() == 0) {
                // an empty remark is only accepted on a second tap within two seconds
                if (lastTapTime + 2000 > System.currentTimeMillis()) {
                    // Submitted with the false flag and the empty text; a typed remark below uses
                    // true.
                    submitResult(new KeyValuePair("rm", text, false));
                }
                else {
                    Toast.makeText(getContext(), "Continue without remark..? Press again next button", Toast.LENGTH_SHORT).show();
                    // Example: a warning at time 10000 accepts an empty tap until 11999; a tap at
                    // 12000 or later warns again and restarts the window. An accepted empty submit
                    // does not update this time.
                    lastTapTime= System.currentTimeMillis();
                }
            }
            else {
                submitResult(new KeyValuePair("rm", text, true));
            }
        }

        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return remark;
    }
}
