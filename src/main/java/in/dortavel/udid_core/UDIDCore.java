package in.dortavel.udid_core;

import android.content.Context;

import androidx.annotation.RequiresPermission;

import in.dortavel.udid_core.device.DeviceInfoCollector;
import in.dortavel.udid_core.model.DeviceInfo;
import in.dortavel.udid_core.otp.OTPManager;
import in.dortavel.udid_core.otp.OtpGeneratorActivity;
import in.dortavel.udid_core.otp.TimeSyncRequestListener;
import in.dortavel.udid_core.otp.OtpCodeGenerator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Process-wide singleton. Each setter or entry point overwrites the shared context, listener and
 * OTP manager, so the last caller wins.
 */
public class UDIDCore {

    public static UDIDCore instance;
    public Context context;
    public TimeSyncRequestListener listener;
    public OTPManager otpManager;

    /**
     * Synchronized so that concurrent first calls create only one instance. Reads and writes of
     * the public fields are not guarded.
     */
    public synchronized static UDIDCore getInstance() {
        if (instance == null) {
            instance = new UDIDCore();
        }
        return instance;
    }

    public UDIDCore setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * @param context                : Context is needed
     * @param secret                 : shared secret
     * @param timeDifference         : timeDifference is server time minus device time, in seconds.
     *                               Ex. 0
     * @param refreshTime            : refreshTime is time for which an OTP is valid, in seconds. Ex. 30
     * @param otpManagerCallback     : callback handed to the created OTPManager
     */
    public OTPManager addOtpObserver(Context context, String secret, long timeDifference,
                                     int refreshTime, OTPManager.OtpManagerCallback otpManagerCallback, TimeSyncRequestListener timeSyncRequestListener) {
        this.context = context;
        this.listener = timeSyncRequestListener;
        // Replaces any earlier manager. getOtpManager returns only the one from the latest call.
        otpManager = new OTPManager(context, secret, timeDifference, refreshTime, otpManagerCallback, timeSyncRequestListener);
        return otpManager;
    }

    public Context getContext() {
        return context;
    }

    /* This method is used to get device info of current device */
    @RequiresPermission(allOf = {"android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA"})
    public DeviceInfo getDeviceInfo(Context context) {
        // Stores the passed context as a side effect, replacing whatever was set before.
        this.context = context;
        return new DeviceInfoCollector().getDeviceInfo(context);
    }

    public TimeSyncRequestListener getListener() {
        return listener;
    }

    public int getOtp(String secret, long timeDifference, int refreshTime)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // A new generator is built per call, so the code depends only on secret, timeDifference
        // and refreshTime.
        OtpCodeGenerator otpCodeGenerator = new OtpCodeGenerator(refreshTime);
        return otpCodeGenerator.generateOneTimePassCode(secret, timeDifference);
    }

    public OTPManager getOtpManager() {
        return otpManager;
    }

    /**
     * @param context            : Android context (Application/ Activity)
     * @param secret             : shared secret
     * @param otpValidityTimeSec : duration of otp
     * @param otpDigitLength     : length of otp
     */
    public void presentOtp(Context context, String secret, long otpValidityTimeSec,
                           int otpDigitLength, TimeSyncRequestListener timeSyncRequestListener) {
        this.context = context;
        // The listener is stored before the activity starts, so getListener already returns it
        // once the activity is running.
        this.listener = timeSyncRequestListener;
        OtpGeneratorActivity.startActivity(context, secret, otpValidityTimeSec, otpDigitLength);
    }

    public boolean validateOtp(int otp, String secret, long timeDifference, int refreshTime)
            throws InvalidKeyException, NoSuchAlgorithmException {
        OtpCodeGenerator otpCodeGenerator = new OtpCodeGenerator(refreshTime);
        // Compared as an int, so leading zeros do not matter: an entered 12345 matches a generated
        // 012345. Only the step at the given timeDifference is checked, with no neighbouring steps.
        return otp == otpCodeGenerator.generateOneTimePassCode(secret, timeDifference);
    }

}
