/*
 * Captures SIM state for up to two slots once, at construction, and exposes it through getters. It
 * first takes the platform's single getSimState value for slot one. It then tries to overwrite
 * both slots by calling per-slot TelephonyManager methods through reflection, trying one method
 * name and falling back to another if anything in the first attempt throws. Any slot that no
 * attempt manages to set keeps its earlier value, and a second slot still at SIM_STATE_UNKNOWN
 * makes isDualSIM false.
 */
package in.dortavel.otexlogistics.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class TelephonyInfo {

    public static final int SIM_STATE_ABSENT = 1;
    public static final int SIM_STATE_CARD_IO_ERROR = 8;
    public static final int SIM_STATE_CARD_RESTRICTED = 9;
    public static final int SIM_STATE_LOADED = 10;
    public static final int SIM_STATE_NETWORK_LOCKED = 4;
    public static final int SIM_STATE_NOT_READY = 6;

    public static final int SIM_STATE_PERM_DISABLED = 7;
    public static final int SIM_STATE_PIN_REQUIRED = 2;
    public static final int SIM_STATE_PRESENT = 11;
    public static final int SIM_STATE_PUK_REQUIRED = 3;
    public static final int SIM_STATE_READY = 5;
    public static final int SIM_STATE_UNKNOWN = 0;
    public int simState1;
    public int simState2;

    public TelephonyInfo(Context context) {
        TelephonyManager telephonyManager =
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            simState1 = telephonyManager.getSimState();
            // Slot two starts as unknown, so isDualSIM reports false unless a reflective call
            // later sets it.
            simState2 = SIM_STATE_UNKNOWN;
        }
        // Any throw here, including a missing method or a non-numeric result from parseInt,
        // abandons this attempt. A slot set before the throw keeps that value into the fallback,
        // which then retries both slots.
        try {
            String simState1Str = callTelephonyMethod(context, "getSimStateGemini", 0);
            if (!TextUtils.isEmpty(simState1Str)) {
                simState1 = Integer.parseInt(simState1Str);
            }
            String simState2Str = callTelephonyMethod(context, "getSimStateGemini", 1);
            if (!TextUtils.isEmpty(simState2Str)) {
                simState2 = Integer.parseInt(simState2Str);
            }

        } catch (Exception e) {
            try {
                String simState1Str = callTelephonyMethod(context, "getSimState", 0);
                if (!TextUtils.isEmpty(simState1Str)) {
                    simState1 = Integer.parseInt(simState1Str);
                }
                String simState2Str = callTelephonyMethod(context, "getSimState", 1);
                if (!TextUtils.isEmpty(simState2Str)) {
                    simState2 = Integer.parseInt(simState2Str);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Invokes a per-SIM TelephonyManager method by reflection and returns its result as text.
    public final String callTelephonyMethod(Context context, String methodName, final int simID)
            throws Exception {
        TelephonyManager telephonyManager =
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) return "";
        // Looks up the runtime class of the service, so getMethod finds public methods that class
        // declares as well as inherited ones. A method absent there throws NoSuchMethodException.
        Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
        Method method = telephonyClass.getMethod(methodName, int.class);
        Object object = method.invoke(telephonyManager, simID);
        return object == null ? "" : object.toString();
    }

    public int getSimState1() {
        return simState1;
    }

    public int getSimState2() {
        return simState2;
    }

    public boolean isDualSIM() {
        // Any non-zero state counts, so a second slot reporting SIM_STATE_ABSENT (1) still makes
        // this true.
        return simState2 != SIM_STATE_UNKNOWN;
    }
}
