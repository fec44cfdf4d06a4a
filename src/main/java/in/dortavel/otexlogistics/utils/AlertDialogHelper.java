/*
 * Three shorter overloads fill in default button texts and cancelable true, and all of them end in
 * the eight-argument method that builds and shows the dialog. Button taps call the listener when
 * one is given. A null listener just lets the buttons dismiss the dialog, and a null context shows
 * nothing.
 */
package in.dortavel.otexlogistics.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows simple alert dialogs whose buttons report to an OnDialogClickListener.
 */
public class AlertDialogHelper {

    /**
     * One OK button that only closes the dialog.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        // The empty negative text never shows because showNegative is false, and with a null
        // listener OK only dismisses.
        showAlertDialog(context, title, message, "OK", false, "", null);
    }

    /**
     * Yes, and No when showNegative is set.
     */
    public static void showAlertDialog(Context context, String title, String message, boolean showNegative, OnDialogClickListener listener) {
        // Cancelable stays true, so the dialog can also close without either listener method being
        // called.
        showAlertDialog(context, title, message, "Yes", showNegative, "No", listener);
    }

    public static void showAlertDialog(Context context, String title, String message, String positiveText, boolean showNegative, String negativeText, OnDialogClickListener listener) {
        showAlertDialog(context, title, message, positiveText, showNegative, negativeText, listener, true);
    }

    public static void showAlertDialog(Context context, String title, String message, String positiveText, boolean showNegative, String negativeText, OnDialogClickListener listener, boolean cancelable) {
        // A null context returns without showing anything, instead of throwing.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositiveClick(dialog);
                    }
                });
        // The negative button is added only when requested; otherwise negativeText is ignored.
        if (showNegative) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (listener != null) {
                    listener.onNegativeClick(dialog);
                }
            });
        }
        // Creates and shows the dialog at once; like any dialog, it must be called on the main
        // thread.
        builder.show();
    }
}
