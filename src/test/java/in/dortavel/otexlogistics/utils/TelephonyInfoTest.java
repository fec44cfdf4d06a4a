/*
 * Checks that TelephonyInfo reads the SIM state of slots 0 and 1 from the TelephonyManager shadow
 * and maps them to its own constants. A second slot needing a PIN counts as dual SIM, while an
 * unknown one does not.
 */
package in.dortavel.otexlogistics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TelephonyManager manager = context.getSystemService(TelephonyManager.class);

    @Test
    public void readsTheStateOfEachSlot() {
        // The states are set before construction, the point at which the test expects them to be
        // read.
        shadowOf(manager).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(manager).setSimState(1, TelephonyManager.SIM_STATE_PIN_REQUIRED);
        TelephonyInfo info = new TelephonyInfo(context);
        assertEquals(TelephonyInfo.SIM_STATE_READY, info.getSimState1());
        assertEquals(TelephonyInfo.SIM_STATE_PIN_REQUIRED, info.getSimState2());
        // A second slot that needs a PIN still counts as a SIM present, so the device is dual.
        assertTrue(info.isDualSIM());
    }

    @Test
    public void anUnknownSecondSlotIsNotDual() {
        shadowOf(manager).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(manager).setSimState(1, TelephonyManager.SIM_STATE_UNKNOWN);
        TelephonyInfo info = new TelephonyInfo(context);
        // An absent first SIM is reported as absent, and with the second slot unknown the device
        // is not dual.
        assertEquals(TelephonyInfo.SIM_STATE_ABSENT, info.getSimState1());
        assertFalse(info.isDualSIM());
    }
}
