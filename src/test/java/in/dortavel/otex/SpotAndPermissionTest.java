/*
 * Robolectric tests for the dead-pixel spot dialog launched through OTEx.launchSpotActivity, and
 * for the permission activity's dialog. The spot tests build one-test lists with three colours and
 * step the main looper's clock to see each colour in turn, the closing, and the wait for a tap.
 * The permission test checks the manifest theme and that OK closes both the dialog and the
 * activity.
 */
package in.dortavel.otex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import in.dortavel.otex.widget.SpotDialogFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpotAndPermissionTest {

    /**
     * The dialog is added under its class name, so it is looked up by that.
     */
    private static final String TAG = SpotDialogFragment.class.getName();

    /**
     * One dead_pixel entry with red, green and blue at 500 ms each. A tapToBegin of 1 makes the
     * dialog wait for a tap, and 0 starts the colours at once.
     */
    private FragmentManager showSpots(int tapToBegin) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OTEx.launchSpotActivity(activity.getSupportFragmentManager(), "{\"tl\":[{\"tid\":\"dead_pixel\","
                + "\"ed\":{\"vr\":[],\"bdm\":500,\"bca\":[-65536,-16711936,-16776961],\"ttb\":" + tapToBegin + "}}]}");
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager();
    }

    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void spotDialogShowsEachColourInTurnThenCloses() {
        FragmentManager fm = showSpots(0);
        DialogFragment spot = (DialogFragment) fm.findFragmentByTag(TAG);
        assertFalse(spot.isCancelable());
        // Each 500 ms step moves to the next colour. The step after blue closes the dialog, so the
        // lookup after the loop finds nothing.
        for (int expected : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            assertEquals(expected, colour(spot.getView()));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertNull(fm.findFragmentByTag(TAG));
    }

    @Test
    public void spotDialogWaitsForTapWhenAsked() {
        View view = showSpots(1).findFragmentByTag(TAG).getView();
        // Five seconds with no tap leave the view with no background colour at all.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(view.getBackground());
        view.performClick();
        assertEquals(Color.RED, colour(view));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.GREEN, colour(view));
    }

    @Test
    public void permissionActivityClosesOnOk() throws Exception {
        // The manifest declares it with an AppCompat theme, which its dialog needs.
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(R.style.Theme_AppCompat_Light_NoActionBar, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, PermissionActivity.class), 0).theme);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button must both finish the activity and dismiss its dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }
}
