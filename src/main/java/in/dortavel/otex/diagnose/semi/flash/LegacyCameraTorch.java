/*
 * Drives the flash through the older android.hardware.Camera interface on devices below API 23.
 * The constructor picks the camera index, opens that camera, checks it for torch support and
 * leaves it open with the flash off. blink then turns the torch on and off in a loop on the
 * calling thread while a preview runs on a throwaway texture. At the end it releases the camera
 * and nulls the field, so a later blink reopens it by cameraId. stopRequested and running are
 * volatile because requestStop and isRunning are called from other threads during a run.
 */
package in.dortavel.otex.diagnose.semi.flash;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

import in.dortavel.otex.exception.PrimaryCameraUnavailableException;
import in.dortavel.otex.exception.PrimaryFlashUnavailableException;
import in.dortavel.otex.exception.SecondaryCameraUnavailableException;
import in.dortavel.otex.exception.SecondaryFlashUnavailableException;

public class LegacyCameraTorch {
    /**
     * Stays -1 until a lens with the wanted facing is found. With several such lenses the highest
     * index wins, since the loop keeps overwriting it.
     */
    public int cameraId = -1;
    public volatile boolean stopRequested;
    public Camera camera;
    public Camera.Parameters cameraParams;
    public volatile boolean running;

    public LegacyCameraTorch(CameraFacing facing) throws PrimaryFlashUnavailableException, PrimaryCameraUnavailableException, SecondaryFlashUnavailableException, SecondaryCameraUnavailableException {
        if (facing == CameraFacing.CAMERA_FRONT) {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
            camera = Camera.open(cameraId);
            if (camera == null) {
                throw new SecondaryCameraUnavailableException("Secondary Camera is not available in this device");
            }
            // The camera is released before throwing, so a failed constructor leaves no camera
            // open.
            if (!supportsFlash(camera)) {
                camera.release();
                throw new SecondaryFlashUnavailableException("Secondary Camera flash is not available in this device");
            }
        } else {
            if (facing == CameraFacing.CAMERA_BACK) {
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraId = i;
                    }
                }
                camera = Camera.open(cameraId);
                if (camera == null) {
                    throw new PrimaryCameraUnavailableException("Primary Camera is not available in this device");
                }
                if (!supportsFlash(camera)) {
                    camera.release();
                    throw new PrimaryFlashUnavailableException("Primary Camera flash is not available in this device");
                }
            }
        }
        // Both facings reach here with an open camera that has torch support, and the flash starts
        // off.
        cameraParams = camera.getParameters();
        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraParams);
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public void blink(int times, long onTime, long offTime) {
        stopRequested = false;
        if (times == 0) {
            return;
        }
        if (camera == null) {
            camera = Camera.open(cameraId);
        }
        // Both parameter sets are read from the same camera and differ only in flash mode, so each
        // cycle switches just the flash.
        Camera.Parameters onParams = camera.getParameters();
        Camera.Parameters offParams = camera.getParameters();
        onParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        SurfaceTexture texture = new SurfaceTexture(1);

        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();

        int i = 0;
        // The stop flag is read only between cycles, so a stop waits for the current on and off
        // sleeps. Any exception in a cycle, an interrupt included, is printed and the loop goes on
        // to the next cycle.
        while (i++ < times) {
            if (stopRequested) {
                break;
            }
            try {
                running = true;
                camera.setParameters(onParams);
                Thread.sleep(onTime);
                camera.setParameters(offParams);
                Thread.sleep(offTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Turns the flash off and releases the camera and the texture. The camera is released and
        // running cleared even if turning the flash off fails.
        try {
            if (camera != null) {
                camera.setParameters(offParams);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        texture.release();
        running = false;
    }

    /**
     * Check if device supports flash light
     *
     * @param camera camera instance
     * @return true or false
     */
    public final boolean supportsFlash(Camera camera) {
        // Returns true only when the supported flash modes include torch mode. A null list counts
        // as no flash.
        Camera.Parameters params = camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes == null) {
            return false;
        }
        for (String flashMode : flashModes) {
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRunning() {
        return running;
    }

}
