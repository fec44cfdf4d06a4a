/*
 * Tests a front or back camera by opening it, showing a live preview, and taking pictures on a
 * background thread until the share of bright sampled pixels beats the test's quality value.
 * onResume and surfaceCreated both call updateCameraState, which checks permission, setting
 * access, the camera feature, the preview view and surface readiness, and records a coded failure
 * with a short timer when one is missing. Once all are ready it starts the full timer and
 * startPreview, and beginCapture posts takePicture after 1500 ms. onPictureTaken either records a
 * pass and completes the timer, or restarts the preview and schedules another shot. When the timer
 * ends, onProgressFinished submits the stored result, falling back to 4005 if none was stored, and
 * onPause stops the timer, releases the camera and stops the thread.
 */
package in.dortavel.otex.diagnose.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.CameraTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.widget.CircleRoadProgress;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Camera Diagnose Fragment
 */
public class CameraDiagnoseFragment extends DiagnoseFragment implements
        Camera.PictureCallback, CircleRoadProgress.ProgressListener {
    /**
     * Key for Diagnose Context
     */
    private static final String KEY_DIAGNOSE_CONTEXT = "arg_camera_diagnose";
    /**
     * Semaphore for available camera
     */
    public final Semaphore cameraLock = new Semaphore(1);
    /**
     * Test Result
     */
    public KeyValuePair result;
    /**
     * Camera Info
     */
    public CameraInfo cameraInfo;
    /**
     * Display Rotation
     */
    public int displayRotation;
    /**
     * Background Thread
     */
    public HandlerThread backgroundThread;
    /**
     * Background Handler
     */
    public Handler backgroundHandler;
    /**
     * Progress View
     */
    public CircleRoadProgress progress;
    /**
     * Preview View
     */
    public SurfaceView previewView;
    /**
     * Preview Holder
     */
    public SurfaceHolder previewHolder;
    /**
     * Camera
     */
    public Camera camera;
    /**
     * Test Context
     */
    public CameraTest diagnoseContext;
    /**
     * Permission requested
     */
    public boolean permissionRequested;
    /**
     * Surface Readiness State
     */
    public boolean surfaceReady;
    /**
     * Registered on the preview holder in onViewCreated. surfaceReady mirrors the surface's life,
     * and surfaceCreated re-runs updateCameraState because the first resume can come before the
     * surface exists.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format,
                                   final int width, final int height) {
            Log.e("OTEx", "surfaceChanged");
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            Log.e("OTEx", "surfaceCreated");
            surfaceReady = true;
            updateCameraState();
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            Log.e("OTEx", "surfaceDestroyed");
            surfaceReady = false;
            // Only the timer is stopped here; the camera itself is released in onPause.
            stopProgress(progress);
        }
    };

    /**
     * Calculate percentage of bright pixels in the captured image
     *
     * @param data      Image Data
     * @param threshold Bright Threshold
     * @return Percent of pixels consider as bright
     */
    public static int calculatePercentBright(final byte[] data, final double threshold) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int brightpixels = 0;
        // Samples pixels at random steps and counts those whose colour
        // magnitude exceeds the threshold.

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int totalPixels = 0;

        Random random = new Random();
        // Steps are random in 5 to 14 in each direction, so a 640x480 picture yields roughly 67 by
        // 50, about 3400 samples, and repeated calls on the same image can differ slightly.
        for (int y = 0; y < height; y += (5 + random.nextInt(10))) {
            for (int x = 0; x < width; x += (5 + random.nextInt(10))) {
                int pixel = bmp.getPixel(x, y);
                // The int is ARGB; the alpha byte is ignored.
                int color_R = (pixel >> 16) & 255;
                int color_G = (pixel >> 8) & 255;
                int color_B = pixel & 255;

                // This is the length of the RGB vector, ranging from 0 to about 441.7 for white.
                // For example, (200, 150, 100) gives sqrt(72500), about 269.3, which counts as
                // bright for a threshold of 250.
                double brightness = Math.sqrt((color_R * color_R) + (color_G * color_G) + (color_B * color_B));
                if (brightness > threshold) {
                    brightpixels += 1;
                }
                totalPixels += 1;
            }
        }

        // Calculate percentage of pixels above threshold
        float percentBright = 0;
        if (totalPixels > 0) {
            // The float division keeps the fraction: 1200 bright out of 3400 samples gives about
            // 0.353.
            percentBright = brightpixels / (float) totalPixels;
        }

        // The cast truncates, so 0.353 becomes 35 and the result stays between 0 and 100.
        return (int) (percentBright * 100);
    }

    /**
     * Create new instance of the Fragment
     *
     * @param diagnoseContext Test Context
     * @return Camera Diagnose Fragment
     */
    public static CameraDiagnoseFragment newInstance(final CameraTest diagnoseContext) {
        CameraDiagnoseFragment instance = new CameraDiagnoseFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_DIAGNOSE_CONTEXT, diagnoseContext);
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * Combines the camera sensor's mounting angle with the display rotation. A back camera at 90
     * with rotation 90 gives (90 - 90 + 360) % 360 = 0. A rotation value outside the four cases is
     * treated as 0 degrees.
     */
    public int computeDisplayOrientation(final CameraInfo info) {
        int degrees = 0;
        switch (this.displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the sum is negated: orientation 270 at rotation 0
            // gives 270, then (360 - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = ((info.orientation - degrees) + 360) % 360;
        }
        return result;
    }

    public void scheduleCapture(final Camera camera, long time) {
        // backgroundThread must already be set by startBackgroundThread, and a thread that has
        // quit is skipped by isAlive.
        if (camera != null && this.backgroundThread.isAlive()) {
            this.backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the third, JPEG callback is passed, so onPictureTaken receives
                        // encoded JPEG bytes that BitmapFactory can decode.
                        camera.takePicture(null, null, CameraDiagnoseFragment.this);
                    } catch (Exception e) {
                        // After an exception nothing reschedules, so capture stops and the timer
                        // alone decides the result.
                        System.out.println(e);
                    }
                }
            }, time);
        }
    }

    /**
     * findCameraId runs first because it also sets cameraInfo, which the orientation step reads.
     * hasFlashOn reads this.camera, so it must come after open. Any failure, including no matching
     * camera, is printed and no capture starts, so the running timer ends with 4005.
     */
    public final void startPreview(SurfaceHolder previewHolder) {
        try {
            int cameraId = findCameraId();
            this.camera = Camera.open(cameraId);

            Camera camera = this.camera;
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                // Auto focus is set only for the back camera and only when flash-on is a supported
                // mode.
                if (hasFlashOn() && getCameraFacing() == CameraInfo.CAMERA_FACING_BACK) {
                    if (supportsFocusMode(Camera.Parameters.FOCUS_MODE_AUTO, params)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }

                camera.setDisplayOrientation(computeDisplayOrientation(this.cameraInfo));
                camera.setPreviewDisplay(previewHolder);
                camera.setParameters(params);
                camera.startPreview();

                // Capture begins only after startPreview, because takePicture needs a running
                // preview.
                beginCapture();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean hasCameraFeature(Context context) {
        int cameraFacing = getCameraFacing();
        // FEATURE_CAMERA denotes the back-facing camera, so each facing is checked against its own
        // feature.
        return context.getPackageManager().hasSystemFeature(cameraFacing == CameraInfo.CAMERA_FACING_FRONT ?
                PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA
        );
    }

    public final boolean supportsFocusMode(final String focusMode, final Camera.Parameters params) {
        if (params == null) {
            return false;
        }

        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes == null || supportedFocusModes.isEmpty()) {
            return false;
        }
        for (String sup : supportedFocusModes) {
            // Matching ignores case; null params or an empty mode list give false.
            if (sup.equalsIgnoreCase(focusMode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onProgressFinished() {
        if (this.result == null) {
            // Reached when no pass or earlier failure was recorded before the timer ran out.
            this.result = new KeyValuePair(getCameraTypeCode(), 4005, false);
        }
        submitResult(this.result);
    }

    public final void updateCameraState() {
        if (getActivity() == null) {
            return;
        }
        // Taken on every call, so computeDisplayOrientation uses the current rotation.
        this.displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        if (!hasPermission(Manifest.permission.CAMERA)) {
            // Permission is requested only once. When it is still missing on the next resume after
            // the dialog, the short timer is started with code 4002 instead of asking again.
            if (permissionRequested) {
                startProgress(progress, getShortProgressDuration(), this);
                result = new KeyValuePair(getCameraTypeCode(), 4002, false);
                return;
            } else {
                requestCameraPermission();
                this.permissionRequested = true;
                return;
            }
        }

        if (!hasSettingAccess(getActivity(), Build.VERSION_CODES.O)) {
            // This shares permissionRequested with the camera request. If the camera permission
            // was asked for earlier, setting access is not requested and the checks continue even
            // without it.
            if (!this.permissionRequested) {
                requestSettingAccess();
                this.permissionRequested = true;
                return;
            }
        }

        // Check camera availability
        if (!hasCameraFeature(getActivity())) {
            // A missing camera feature gives code 4003, and a missing preview view below gives
            // 4004, each ending on the short timer.
            startProgress(progress, getShortProgressDuration(), this);
            result = new KeyValuePair(getCameraTypeCode(), 4003, false);
            return;
        }

        // Check preview view availability
        if (this.previewView == null) {
            startProgress(progress, getShortProgressDuration(), this);
            result = new KeyValuePair(getCameraTypeCode(), 4004, false);
            return;
        }

        // Without a ready surface, nothing starts here, and surfaceCreated calls back in later.
        // Any short timer is replaced by the full-length one, and a failure recorded before is
        // dropped, since this run measures afresh.
        if (this.surfaceReady) {
            result = null;
            stopProgress(progress);
            startProgress(progress, getProgressDuration(), this);
            startPreview(this.previewHolder);
        }
    }

    public final void stopBackgroundThread() {
        if (this.backgroundThread == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely lets messages already due run and drops delayed ones, such as a pending
            // capture; quit drops everything.
            this.backgroundThread.quitSafely();
        } else {
            this.backgroundThread.quit();
        }

        try {
            // join waits for the thread to end before the fields are cleared; if it is
            // interrupted, both fields stay set.
            this.backgroundThread.join();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (Throwable e) {
        }
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return this.diagnoseContext;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.diagnoseContext = getArguments().getParcelable(KEY_DIAGNOSE_CONTEXT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_diagnosev2, container, false);
    }

    public final void requestCameraPermission() {
        // The outcome is picked up when the fragment resumes after the dialog and
        // updateCameraState runs again with permissionRequested set.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
    }

    public final void releaseCamera() {
        try {
            // The single permit keeps two releases from overlapping.
            this.cameraLock.acquire();
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        } catch (Throwable e) {
        }
        // Kept outside the try so the permit is returned even when camera is null and stopPreview
        // throws.
        this.cameraLock.release();
    }

    @SuppressWarnings("deprecation")
    public final int findCameraId() {
        int cameraFacing = getCameraFacing();

        int numberOfCameras = Camera.getNumberOfCameras();
        // Takes the first camera with the wanted facing and returns -1 if none. cameraInfo is set
        // only on a match.
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                this.cameraInfo = info;
                return i;
            }
        }

        return -1;
    }

    public final int getCameraFacing() {
        // Any test id other than the front-camera id is treated as the back camera, and
        // getCameraTypeCode applies the same rule to choose "cf" or "cb".
        return diagnoseContext.getTestId().equals(ExchangeManager.CameraId.FRONT_CAMERA.getId()) ?
                CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
    }

    public final String getCameraTypeCode() {
        return diagnoseContext.getTestId().equals(ExchangeManager.CameraId.FRONT_CAMERA.getId()) ? "cf" : "cb";
    }

    @Override
    public void onClick(@NonNull final View v) {
        if (v.getId() == R.id.nextButton) {
            // A pass or failure already recorded is submitted as is; otherwise code 4001 with the
            // extra flag is sent.
            if (this.result == null) {
                this.result = new KeyValuePair(getCameraTypeCode(), 4001, false, true);
            }
            submitResult(this.result);
        }
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public void onPause() {
        // The timer stops first, then the camera is released, then the thread is quit, all before
        // super.onPause.
        stopProgress(this.progress);
        releaseCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    @WorkerThread
    public void onPictureTaken(final byte[] data, final Camera camera) {
        // Sensitivity acts as the brightness threshold on the 0 to 441.7 scale, and quality as the
        // minimum percent. With sensitivity 200 and quality 30, a reading of 35 percent passes.
        int percentBright = calculatePercentBright(data, diagnoseContext.getSensitivity());

        // Pass result
        if (percentBright > diagnoseContext.getQuality()) {
            this.result = new KeyValuePair(getCameraTypeCode(), percentBright, true);

            Activity activity = getActivity();
            // UI work happens only while the fragment is attached. result is already set, so when
            // the timer finishes onProgressFinished submits this pass instead of 4005.
            if (isAdded() && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeProgress(progress, getShortProgressDuration());
                    }
                });
            }
        } else {
            try {
                // takePicture stops the preview, so on a failed check it is restarted to keep the
                // view live, and the next picture is taken after the same delay as the first.
                camera.startPreview();
                scheduleCapture(camera, 1500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCameraState();
    }

    public final void startBackgroundThread() {
        // A fresh thread is made on each start, and the handler posts onto its looper.
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    public final void beginCapture() {
        startBackgroundThread();
        // The first picture waits 1500 ms, the same delay used for each retry.
        scheduleCapture(this.camera, 1500L);
    }

    public final boolean hasFlashOn() {
        Camera.Parameters params = this.camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes == null) {
            return false;
        }

        String flashMode;
        for (Iterator<String> it = flashModes.iterator(); it.hasNext(); ) {
            flashMode = it.next();
            // This checks only that flash-on is a supported mode, not that the flash is lit; with
            // no flash modes the result is false.
            if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progress = view.findViewById(R.id.circleProgress);
        this.previewView = view.findViewById(R.id.cameraPreview);
        // previewView is dereferenced here, so the layout must contain cameraPreview.
        this.previewHolder = this.previewView.getHolder();
        // With this callback attached, a surface created after onResume still triggers
        // updateCameraState.
        this.previewHolder.addCallback(surfaceCallback);

        TextView title = view.findViewById(R.id.diagnoseTitle);
        if (title != null) {
            title.setText(getDiagnoseContext().getTitle());
        }

        TextView message = view.findViewById(R.id.diagnoseMessage);
        if (message != null) {
            message.setText(getDiagnoseContext().getMessage());
        }

        Button nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        Button prevButton = view.findViewById(R.id.prevButton);
        if (prevButton != null) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }
    }
}
