/*
 * Passes when a phone call arrives from the number the user entered. onAttach registers a
 * PhoneCallReceiver for phone state broadcasts on the application context, and onDetach
 * unregisters it there. The action button presets mobileNumber and opens a dialog. The dialog's OK
 * button requires at least ten characters of raw input before it stores the number. The receiver
 * compares each broadcast's incoming number with mobileNumber, and on a match it stores the pass
 * and unregisters itself. The progress is stopped in onPause, and its end, like the next button,
 * submits result.
 */
package in.dortavel.otex.diagnose.semi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.ViewUtils;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.LiveCallDiagnoseData;
import in.dortavel.otex.widget.CircleRoadProgress;
import in.dortavel.otex.widget.mask_edit_text.MaskedEditText;

/**
 * Live call test. result holds the "lc" default (4005, false) until PhoneCallReceiver sees an
 * incoming number equal to mobileNumber, and then holds ("lc", 1, true). onProgressFinished and the
 * next button submit whatever result holds at that moment.
 */
public class LiveCallDiagnoseFragment extends DiagnoseFragment
        implements CircleRoadProgress.ProgressListener {

    public LiveCallDiagnoseData diagnoseData;
    public KeyValuePair result;
    public CircleRoadProgress progress;

    /**
     * An inner (non-static) class, so it reads mobileNumber and writes result and resetResult of
     * this fragment directly.
     */
    public PhoneCallReceiver callReceiver;

    /**
     * Replaced by useTestNumber and submitNumber. The receiver compares each incoming number with
     * whatever this holds when the broadcast arrives.
     */
    public String mobileNumber = "";

    public static LiveCallDiagnoseFragment newInstance(LiveCallDiagnoseData data) {
        LiveCallDiagnoseFragment fragment = new LiveCallDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_live_call_diagnose", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onProgressFinished() {
        if(result == null) {
            result = new KeyValuePair("lc", 4005, false);
        }
        submitResult(result);
    }

    /**
     * Unlike onProgressFinished, this always overwrites an earlier pass with the default and submits it
     * at once.
     */
    public final void resetResult() {
        result = new KeyValuePair("lc", 4005, false);
        submitResult(result);
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnoseData;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Created before the activity check, so callReceiver is non-null even when registration is
        // skipped. onDetach may then unregister a receiver that was never registered.
        callReceiver = new PhoneCallReceiver();
        final Activity activity = getActivity();
        if (activity == null) return;
        // Registered on the application context. onDetach unregisters through the same context,
        // since a receiver is tracked by the context it was registered with.
        callReceiver.register(activity.getApplicationContext());
    }

    @Override
    public void onDetach() {
        if (callReceiver != null) {
            final Activity activity = getActivity();
            if (activity == null) return;
            // The receiver may already have unregistered itself after a match; unregister absorbs
            // the repeat.
            callReceiver.unregister(activity.getApplicationContext());
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        stopProgress(progress);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.circleProgress);
        TextView textTitle = view.findViewById(R.id.diagnoseTitle);
        if (textTitle != null) {
            textTitle.setText(getDiagnoseContext().getTitle());
        }

        TextView textMessage = view.findViewById(R.id.diagnoseMessage);
        if (textMessage != null) {
            textMessage.setText(getDiagnoseContext().getMessage());
        }

        ImageView image = view.findViewById(R.id.image);
        if (image != null) {
            image.setImageResource(getDiagnoseContext().getIconRes());
        }

        // Used without a null check, so the layout must contain diagnoseActionButton.
        TextView actionButton = view.findViewById(R.id.diagnoseActionButton);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(this);
        actionButton.setText(R.string.mob_num);

        Button nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        Button previousButton = view.findViewById(R.id.prevButton);
        if (previousButton != null) {
            previousButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            previousButton.setText(getDiagnoseContext().getNegativeText());
            previousButton.setOnClickListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnoseData = getArguments().getParcelable("arg_live_call_diagnose");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            if(result == null) {
                result = new KeyValuePair("lc", 4005, false);
            }
            submitResult(result);
        } else if (v.getId() == R.id.diagnoseActionButton) {
            useTestNumber();
        }
    }

    public final void useTestNumber() {
        // If the dialog is cancelled, this preset stays in mobileNumber; a valid number confirmed
        // in the dialog replaces it.
        mobileNumber = "234567890";
        showNumberDialog();
    }

    public final void showNumberDialog() {
        if(getActivity() == null || getContext() == null) {
            return;
        }

        // Inflated with no parent because setView below makes it the dialog's content, not part of
        // the fragment's layout.
        View promptsView = getLayoutInflater().inflate(R.layout.alert_dialouge_mob_num, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.mob_num);
        alertDialogBuilder.setMessage(R.string.enter_mobile_number);

        final TextInputLayout textInputLayout = promptsView.findViewById(R.id.text_input_mob_num);

        final MaskedEditText userInputMobNum = promptsView.findViewById(R.id.et_mob_num_again);
        userInputMobNum.setKeepHint(true);
        final String hint = getString(R.string.num_hint);
        userInputMobNum.setHint(hint);
        // One mask digit per hint character
        String mask = "";
        // Example: a hint of 10 characters gives the mask "##########".
        for (int i = 0; i < hint.length(); i++) {
            mask += "#";
        }
        userInputMobNum.setMask(mask);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.drawable.icon_cancel);

        // Null listeners here; the real handlers are attached in onShow. Builder buttons dismiss
        // the dialog on every click, while a listener set on the button itself lets OK keep the
        // dialog open when validation fails.
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.setNegativeButton("CANCEL", null);

        final AlertDialog dialog = alertDialogBuilder.create();
        // The dialog's buttons exist only once it is shown, so they are looked up here rather than
        // right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Opens the soft keyboard for the number field; both button paths hide it again.
                ViewUtils.toggleKeyboard(getActivity());

                Button dialogPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                dialogPositiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateAndSubmit(userInputMobNum, textInputLayout, dialogInterface, view);
                    }
                });

                Button dialogNegativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                dialogNegativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog(dialogInterface, view);
                    }
                });
            }
        });

        userInputMobNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the IME done action clicks OK, so typed input goes through the same
                // validation. Returning false lets the editor's default handling run as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Only stores the number. No result is submitted until a matching call arrives or the next
     * button or the progress end submits result.
     */
    public final void submitNumber(String mobNumber) {
        mobileNumber = mobNumber;
    }

    private void validateAndSubmit(MaskedEditText userInputMobNum, TextInputLayout textInputLayout, DialogInterface dialogInterface, View view) {
        // The check counts the characters of getRawText. With 9 the error is set and the dialog
        // stays open; with 10 or more the keyboard is hidden, the dialog is cancelled and the
        // number is stored.
        String mobNumber = userInputMobNum.getRawText();
        if (mobNumber.length() < 10) {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.please_enter_10_digit_mob_number));
        } else {
            ViewUtils.hideKeyboard(getActivity());
            dialogInterface.cancel();
            submitNumber(mobNumber);
        }
    }

    private void dismissDialog(DialogInterface dialogInterface, View view) {
        // Hides the keyboard opened in onShow before the dialog closes.
        ViewUtils.hideKeyboard(getActivity());
        dialogInterface.cancel();
    }

    public class PhoneCallReceiver extends BroadcastReceiver {

        public void register(Context context) {
            // Each phone state change delivers an ACTION_PHONE_STATE_CHANGED broadcast to
            // onReceive until unregister runs.
            context.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        public void unregister(Context context) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it lets both the self-unregister after a match and a later
            // unregister from onDetach run without failing.
            try {
                context.unregisterReceiver(this);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action makes resetResult overwrite result with the default and
            // submit it immediately, replacing any earlier pass.
            if (intent == null || intent.getAction() == null) {
                resetResult();
                return;
            }

            final Bundle extras = intent.getExtras();
            // Same handling when the broadcast carries no extras.
            if (extras == null) {
                resetResult();
                return;
            }

            final String number = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Broadcasts without an incoming number leave result unchanged, so only a matching
            // number can change it.
            if (number != null) {
                // The comparison is on the whole string, so the incoming number must be written
                // exactly as mobileNumber. A number reported with extra leading digits or
                // separators does not match.
                if (number.equalsIgnoreCase(mobileNumber)) {
                    // Stops listening after the first match, so later calls cannot overwrite the
                    // pass. The result is stored here and submitted later by next or
                    // onProgressFinished.
                    this.unregister(context);
                    result = new KeyValuePair("lc", 1, true);
                }
            }
        }
    }
}
