/*
 * Static helpers for Android views: reading a color resource across API levels, joining strings
 * with '|', and hiding or toggling the soft keyboard for an activity. The collection join converts
 * its input to an array and reuses the array join. Each helper returns early on null input instead
 * of throwing.
 */
package in.dortavel.otex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorRes;

import java.util.Collection;

/**
 * Utility class for operations on View component.
 */
public final class ViewUtils {

    /**
     * A null context yields 0, the same value as a fully transparent color. On API 23 and newer,
     * the overload with a theme is called, passing null.
     */
    public static int getColorCompat(Context context, @ColorRes int colorId) {
        if (context == null) {
            return 0;
        }

        Resources resources = context.getResources();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? resources.getColor(colorId, null)
                : resources.getColor(colorId);
    }

    /**
     * Convenient method to join the given set of strings by '|' sign.
     */
    public static String joinCollection(Collection<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return "";
        }
        // Element order follows the collection's iterator, so a HashSet gives no fixed order.
        return joinArray(strings.toArray(new String[strings.size()]));
    }

    /**
     * Convenient method to join the given set of strings by '|' sign.
     */
    public static String joinArray(String[] strings) {
        if (strings == null || strings.length == 0) {
            return "";
        }

        // The first element is written without a separator and each later one is prefixed with
        // '|': {"a","b","c"} gives "a|b|c", and a single element comes back unchanged.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[0]);

        for (int i = 1; i < strings.length; i++) {
            builder.append("|");
            builder.append(strings[i]);
        }
        return builder.toString();
    }

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Focus is required here too, though the toggle call itself uses no view.
     */
    public static void toggleKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
