package com.midator.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the device's camera for the tests: one front camera, and preview frames of a pattern,
 * delivered to the preview callback that CaptureController set.
 */
public class CameraFrames {

    /** A pattern for the user's eyes, and one for anybody else's. */
    public static final int EYES = 0;
    public static final int OTHER = 1;

    public static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is the only camera, and it faces front.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Starts capture as the capture view does when its surface is available.
     */
    public static Camera start(Context context) {
        addCamera();
        CaptureController controller = CaptureController.getInstance(context);
        controller.setPreviewTexture(new SurfaceTexture(0));
        controller.start();
        return controller.getCamera();
    }

    /**
     * Delivers this many NV21 frames of the pattern, then runs what they posted to the main thread.
     */
    public static void deliver(Camera camera, int pattern, int count) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size Y plane plus interleaved V/U at a quarter of the resolution each,
        // so 3/2 bytes per pixel. A 640x480 preview gives 460800 bytes. Only the Y plane is
        // filled; chroma stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // EYES brightens left to right and OTHER top to bottom. The values run 0..254, and
                // the byte cast wraps those above 127 to negative, which NV21 readers take as
                // unsigned.
                frame[y * size.width + x] = (byte) (pattern == EYES ? x * 255 / size.width : y * 255 / size.height);
            }
        }
        for (int i = 0; i < count; i++) {
            // The same array is handed over for every frame, so all frames are identical.
            shadowOf(camera).invokePreviewCallback(frame);
        }
        // The callbacks post their results to the main looper, and nothing of them is seen until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void stop(Context context) {
        CaptureController.getInstance(context).shutdown();
    }
}
