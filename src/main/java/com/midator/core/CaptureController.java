/*
 * Runs the one camera of the process and feeds its preview frames to the core. getInstance makes
 * the single instance, and getCamera opens the camera through CameraControl on first use. The
 * resulting control lives in _cameraControl, which start, stopCapturing, shutdown and
 * setSharpParameters all share. setPreviewTexture must come before start, which sets orientation
 * and texture, passes the camera's settings to EVCamera.initializeCamera, queues preview buffers
 * and starts the preview. Each frame then goes through onPreviewFrame to EVCamera.previewTaken,
 * and its buffer goes back to the camera. stopCapturing halts the preview, and shutdown releases
 * the camera so the next getCamera opens it anew.
 */
package com.midator.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;

/**
 * The camera pipeline, one for the process: opens the camera through CameraControl, shows its
 * preview on the capture view's texture and hands every preview frame to the core through
 * EVCamera.
 */
public class CaptureController implements Camera.PreviewCallback {

    private static final String TAG = CaptureController.class.getSimpleName();
    /**
     * Set once by getInstance and never cleared, so the Context from the first call is the one
     * kept.
     */
    private static CaptureController _instance;

    private final Context _context;
    /**
     * Null until getCamera opens a camera and again after shutdown; it is only assigned once
     * startCamera has succeeded.
     */
    private CameraControl _cameraControl;
    private SurfaceTexture _previewTexture;

    private CaptureController(Context context) {
        _context = context;
    }

    /**
     * Synchronized so that two first calls cannot make two instances; later calls ignore their
     * context argument.
     */
    public static synchronized CaptureController getInstance(Context context) {
        if (_instance == null) {
            _instance = new CaptureController(context);
        }
        return _instance;
    }

    /**
     * @return the open camera, opened here when it is not open yet; null when it cannot be opened.
     */
    public synchronized Camera getCamera() {
        // A failed open leaves _cameraControl null, so the next call tries again.
        if (_cameraControl == null) {
            // The front_camera setting is read only when a camera is opened, so a change takes
            // effect after shutdown.
            int cameraId = CameraControl.getCameraID(EVSettings.getBoolean(EVSettings.front_camera));
            CameraControl cameraControl = new CameraControl(_context, cameraId, null);
            cameraControl.isVideo = EVSettings.getBoolean(EVSettings.use_video);
            try {
                if (!cameraControl.startCamera())
                    return null;
            } catch (RuntimeException ex) {
                // A RuntimeException from opening is logged and turned into a null result, the
                // same as a false return.
                Log.e(TAG, "Failed to open camera: cameraId=" + cameraId, ex);
                return null;
            }
            _cameraControl = cameraControl;
        }
        return _cameraControl.getCamera();
    }

    public void setPreviewTexture(SurfaceTexture previewTexture) {
        _previewTexture = previewTexture;
    }

    /**
     * Starts the preview on the texture set before, and the frames' way to the core.
     */
    public synchronized void start() {
        // Opens the camera if needed; when it cannot be opened, start returns with no preview.
        Camera camera = getCamera();
        if (camera == null) {
            Log.w(TAG, "Cannot start capture: no camera.");
            return;
        }

        try {
            // An IOException from setPreviewTexture ends start before any buffer or callback is
            // set.
            camera.setDisplayOrientation(getCameraDisplayOrientation());
            camera.setPreviewTexture(_previewTexture);
        } catch (IOException ex) {
            Log.e(TAG, "Failed to set preview texture.", ex);
            return;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Facing is read for the index the control actually opened, not from the front_camera
        // setting.
        Camera.getCameraInfo(_cameraControl.mCameraIndex, cameraInfo);

        EVCamera.EVCameraParams cameraParams = new EVCamera.EVCameraParams();
        cameraParams.isFrontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraParams.isVideo = EVSettings.getBoolean(EVSettings.use_video);
        cameraParams.frameRotation = EVSettings.getInt(EVSettings.camera_image_rotation);
        cameraParams.hasExposure = _cameraControl.canAdjustExposure();
        cameraParams.hasAutoFocus = _cameraControl.hasAutoFocus;
        EVCamera.initializeCamera(camera, cameraParams);

        // NV21 frames: 12 bits a pixel.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Example: a 640x480 preview gives 640*480*12/8 = 460800 bytes; multiplying before
        // dividing by 8 keeps the byte count exact.
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // Each buffer is queued once and onPreviewFrame returns it after use, so
        // preview_buffer_count bounds how many frames are in flight; with none free the camera
        // drops frames.
        for (int i = 0; i < _cameraControl.preview_buffer_count; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        camera.setPreviewCallbackWithBuffer(this);

        camera.startPreview();
        _cameraControl.preview_started = true;
        Log.d(TAG, "Capture started: preview=" + size.width + "x" + size.height);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The core gets the frame before the buffer is queued again, since the camera may
        // overwrite it once it is back in the queue.
        EVCamera.previewTaken(camera, data, false, 0);
        // Give the buffer back for the next frame.
        camera.addCallbackBuffer(data);
    }

    public synchronized void stopCapturing() {
        // Does nothing before a camera is opened or after shutdown, so repeated calls are
        // harmless.
        if (_cameraControl == null || _cameraControl.getCamera() == null)
            return;

        Camera camera = _cameraControl.getCamera();
        // The callback is removed before stopPreview so no further frame reaches onPreviewFrame.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        _cameraControl.preview_started = false;
    }

    /**
     * Stops capturing and releases the camera, so the next getCamera opens it again.
     */
    public synchronized void shutdown() {
        // Stops the preview and clears the callback before the camera is released.
        stopCapturing();
        if (_cameraControl != null) {
            _cameraControl.releaseCamera();
            // Null makes the next getCamera open a camera again.
            _cameraControl = null;
        }
    }

    public int getCameraDisplayOrientation() {
        return EVSettings.getInt(EVSettings.camera_display_orientation);
    }

    public void setSharpParameters(String mode) {
        // Ignored when no camera is open.
        if (_cameraControl != null)
            _cameraControl.setSharpParameters(mode);
    }
}
