package in.dortavel.otex;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows a dialog asking the user to grant permission and finishes once it is dismissed.
 */
public class PermissionActivity extends FragmentActivity {

    private AlertDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Finishes the activity as well as closing the dialog, so pressing OK leaves this screen.
     */
    private void dismissAndFinish(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            finish();
    }

    /**
     * onStart runs each time the activity becomes visible again, so a new dialog is shown each
     * time unless the earlier one is still open.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(this)
                .setMessage("Please grant permission to Diagnose your device")
                .setPositiveButton("OK", (dialog, which) -> dismissAndFinish(dialog, which))
                .show();
    }
}
