package in.dortavel.otex.diagnose.semi.flash;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import in.dortavel.otex.exception.PrimaryCameraUnavailableException;
import in.dortavel.otex.exception.PrimaryFlashUnavailableException;
import in.dortavel.otex.exception.SecondaryCameraUnavailableException;
import in.dortavel.otex.exception.SecondaryFlashUnavailableException;

/**
 * Blinks a flash through CameraManager.setTorchMode. blink sleeps, so it is run off the UI thread.
 */
public class CameraTorch {
    public final CameraManager cameraManager;
    public String cameraId;
    public volatile boolean stopRequested;
    public volatile boolean running;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraTorch(Context context, CameraFacing facing) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            throw new NullPointerException("Camera Manager is null");
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            // For back, any lens that is not front-facing qualifies and the last one in the id
            // list wins. Only a back-facing lens is checked for a flash. A lens with no
            // LENS_FACING aborts the whole search, and so does finding no lens that qualifies.
            if (facing == CameraFacing.CAMERA_BACK) {
                if (cameraIds.length == 0) {
                    throw new PrimaryCameraUnavailableException("Primary Camera is not available in this device");
                }
                for (String id : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    Integer face = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (face == null) {
                        throw new PrimaryCameraUnavailableException("Primary Camera is not available in this device");
                    }
                    if (face != CameraCharacteristics.LENS_FACING_FRONT) {
                        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (face == CameraCharacteristics.LENS_FACING_BACK && (flashAvailable == null || !flashAvailable)) {
                            throw new PrimaryFlashUnavailableException("Primary Camera flash is not available in this device");
                        }
                        cameraId = id;
                    }
                }
                if (cameraId == null) {
                    throw new PrimaryCameraUnavailableException("Primary Camera is not available in this device");
                }
            } else {
                // Front needs at least two camera ids. Any lens that is not back-facing qualifies
                // and the last one wins. If none matches, the search fails.
                if (facing == CameraFacing.CAMERA_FRONT && cameraIds.length < 2) {
                    throw new SecondaryCameraUnavailableException("Secondary Camera is not available in this device");
                }
                for (String id : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    Integer face = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (face == null) {
                        throw new SecondaryCameraUnavailableException("Secondary Camera is not available in this device");
                    }

                    if (face != CameraCharacteristics.LENS_FACING_BACK) {
                        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (face == CameraCharacteristics.LENS_FACING_FRONT && (flashAvailable == null || !flashAvailable)) {
                            throw new SecondaryFlashUnavailableException("Secondary Camera flash is not available in this device");
                        }
                        cameraId = id;
                    }
                }
                if (cameraId == null) {
                    throw new SecondaryCameraUnavailableException("Secondary Camera is not available in this device");
                }
            }
        } catch (Exception e) {
            // Checked exceptions, such as CameraAccessException and the unavailable exceptions,
            // leave the constructor without being declared. Callers must catch Exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * Zero times returns at once without setting running. The stop flag is checked only between
     * cycles, so a stop can take up to onTime + offTime ms; for example, 500 and 500 gives up to
     * one second. An interrupt turns the torch off and ends the run; the thread stays interrupted.
     */
    public void blink(int times, long onTime, long offTime) {
        stopRequested = false;
        if (times == 0) {
            return;
        }
        int i = 0;
        while (i++ < times) {
            if (stopRequested) {
                break;
            }
            try {
                running = true;
                setTorch(true);
                Thread.sleep(onTime);
                setTorch(false);
                Thread.sleep(offTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                setTorch(false);
                Thread.currentThread().interrupt();
                break;
            }
        }
        running = false;
    }

    /**
     * Turn light on/off
     *
     * @param on turn on or off
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void setTorch(boolean on) {
        // A CameraAccessException is printed and that toggle is skipped.
        try {
            cameraManager.setTorchMode(cameraId, on);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    // Rethrows a checked exception without declaring it on the constructor.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
