/*
 * Callback for a dialog's two buttons, each receiving the DialogInterface.
 */
package in.dortavel.otexlogistics.utils;

import android.content.DialogInterface;

public interface OnDialogClickListener {
    void onNegativeClick(DialogInterface dialogInterface);
    void onPositiveClick(DialogInterface dialogInterface);
}
