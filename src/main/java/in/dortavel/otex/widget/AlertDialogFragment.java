/*
 * Builds a plain alert dialog from texts stored in the fragment arguments, so the texts survive
 * the fragment being re-created. onCreateDialog adds only the parts that have text. onStart then
 * replaces the button handlers so that the positive button closes the dialog only when the
 * listener agrees. The negative button always closes it after telling the listener.
 */
package in.dortavel.otex.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and up to two buttons; the listener hears which button was pressed. An empty
 * button text leaves that button out.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Not kept in the arguments, so after the fragment is re-created it stays null until set
     * again. With no listener, the positive button just closes the dialog.
     */
    public AlertDialogListener listener;

    public static AlertDialogFragment newInstance(String title, String message, String positiveText,
                                                  String negativeText, boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_title", title);
        args.putString("arg_message", message);
        args.putString("arg_positive", positiveText);
        args.putString("arg_negative", negativeText);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("arg_title"));
        if (!TextUtils.isEmpty(args.getString("arg_message"))) {
            builder.setMessage(args.getString("arg_message"));
        }
        if (!TextUtils.isEmpty(args.getString("arg_positive"))) {
            // The null listener only makes the button exist; onStart gives it the real handler.
            builder.setPositiveButton(args.getString("arg_positive"), null);
        }
        if (!TextUtils.isEmpty(args.getString("arg_negative"))) {
            builder.setNegativeButton(args.getString("arg_negative"), null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here, after show(), so a positive click that returns false keeps the dialog open.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            // Replacing the button's own click listener bypasses AlertDialog's automatic dismiss,
            // which is why dismissal is called by hand here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (listener == null || listener.onPositiveClick()) {
                    // dismissAllowingStateLoss lets a click that lands after the state is saved
                    // still close the dialog without an exception.
                    dismissAllowingStateLoss();
                }
            });
        }
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                if (listener != null) {
                    listener.onNegativeClick();
                }
                dismissAllowingStateLoss();
            });
        }
    }

    /**
     * Told which button was pressed. onPositiveClick returns true to close the dialog.
     */
    public interface AlertDialogListener {
        boolean onPositiveClick();

        void onNegativeClick();
    }
}
