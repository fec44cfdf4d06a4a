/*
 * Chooses one of two torch back ends by API level, then blinks the flash a set number of times on
 * a new thread. On API 23 and above a CameraTorch is built, and below it a LegacyCameraTorch. The
 * other field stays null, and every method repeats the same level check, so the unused one is
 * never touched. The constructor must succeed before any other call. A call to startBlinking while
 * a run is active stops that run instead of starting another.
 */
package in.dortavel.otex.diagnose.semi.flash;

import android.content.Context;
import android.os.Build;

import in.dortavel.otex.exception.PrimaryCameraUnavailableException;
import in.dortavel.otex.exception.PrimaryFlashUnavailableException;
import in.dortavel.otex.exception.SecondaryCameraUnavailableException;
import in.dortavel.otex.exception.SecondaryFlashUnavailableException;

public class FlashDiagnoser {
    public final long onTime;
    public final long offTime;
    public CameraTorch cameraTorch;
    public LegacyCameraTorch legacyTorch;
    public int blinkCount;
    public Context context;

    public FlashDiagnoser(Context context, CameraFacing facing, long onTime, long offTime) throws PrimaryFlashUnavailableException, PrimaryCameraUnavailableException, SecondaryFlashUnavailableException, SecondaryCameraUnavailableException {
        this.context = context;
        this.onTime = onTime;
        this.offTime = offTime;
        initTorch(facing);
    }

    public void stopTorch() {
        if (isMarshmallowDevice()) {
            cameraTorch.requestStop();
        } else {
            legacyTorch.requestStop();
        }
    }

    public boolean isRunning() {
        if (isMarshmallowDevice()) {
            return cameraTorch.isRunning();
        }
        return legacyTorch.isRunning();
    }


    /**
     * blinkCount is set before the thread starts because torchRunnable reads the field, not an
     * argument. The field is written even when the call only stops a running blink.
     */
    public void startBlinking(int blinkCount) {
        this.blinkCount = blinkCount;
        if (isMarshmallowDevice()) {
            if (cameraTorch.isRunning()) {
                cameraTorch.requestStop();
                return;
            }
        } else {
            if (legacyTorch.isRunning()) {
                legacyTorch.requestStop();
                return;
            }
        }
        new Thread(torchRunnable).start();
    }

    /**
     * Runs on the thread started by startBlinking, and blink blocks that thread for the whole run.
     */
    public Runnable torchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isMarshmallowDevice()) {
                cameraTorch.blink(blinkCount, onTime, offTime);
            } else {
                legacyTorch.blink(blinkCount, onTime, offTime);
            }
        }
    };

    public final void initTorch(CameraFacing facing) throws PrimaryFlashUnavailableException, PrimaryCameraUnavailableException, SecondaryFlashUnavailableException, SecondaryCameraUnavailableException {
        if (isMarshmallowDevice()) {
            createCameraTorch(facing);
        } else {
            createLegacyTorch(facing);
        }
    }

    /**
     * The torch is built only once, so a second initTorch keeps the existing one.
     */
    public final void createCameraTorch(CameraFacing facing) {
        if (cameraTorch == null) {
            cameraTorch = new CameraTorch(context, facing);
        }
    }

    public final boolean isMarshmallowDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public final void createLegacyTorch(CameraFacing facing) throws PrimaryFlashUnavailableException, PrimaryCameraUnavailableException, SecondaryFlashUnavailableException, SecondaryCameraUnavailableException {
        if (legacyTorch == null) {
            legacyTorch = new LegacyCameraTorch(facing);
        }
    }
}
