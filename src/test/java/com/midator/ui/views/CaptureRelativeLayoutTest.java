/*
 * Drives the capture view directly by handing it surface events and camera frames in place of a
 * real display. Each test builds a MidaTor and a camera and inflates the capture layout; tearDown
 * shuts the capture controller down and removes the MidaTor's subscriptions. The first test
 * follows the camera from surface to preview, enrollment, stop and release. The second checks the
 * preview's scale and translation against values worked out by hand and the matrix set on the
 * texture.
 */
package com.midator.ui.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import com.midator.MidaTor;
import com.midator.MidaTorProperties;
import com.midator.R;
import com.midator.core.CameraFrames;
import com.midator.core.CaptureController;
import com.midator.core.EVSettings;
import com.midator.core.Subscribers;
import com.midator.listeners.MidaTorListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The capture view and the camera pipeline behind it, with the display and the camera played by
 * the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRelativeLayoutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MidaTor midaTor;
    private CaptureRelativeLayout view;

    @Before
    public void setUp() throws Exception {
        // No listener is passed; the test reads results by asking midaTor directly.
        midaTor = new MidaTor(app, (MidaTorListener) null, new MidaTorProperties("certificate"));
        CameraFrames.addCamera();
        // Inflated with no parent, so the test alone drives its surface callbacks.
        view = (CaptureRelativeLayout) View.inflate(app, R.layout.midator_capture_layout, null);
    }

    @After
    public void tearDown() {
        CaptureController.getInstance(app).shutdown();
        Subscribers.remove(midaTor);
    }

    @Test
    public void surfaceStartsCaptureThatFeedsTheCore() throws Exception {
        TextureView texture = view.findViewById(R.id.layout_camera_view);
        assertSame(view, texture.getSurfaceTextureListener());

        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        Camera camera = CaptureController.getInstance(app).getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // One callback buffer is added for each buffer the settings ask for.
        assertEquals(EVSettings.getInt(EVSettings.preview_buffer_count), shadowOf(camera).getAddedCallbackBuffers().size());

        midaTor.enrollUser("alice", new byte[]{1});
        CameraFrames.deliver(camera, CameraFrames.EYES, 5);
        // Frames reach the core synchronously here, so five eye frames enroll alice before this
        // check.
        assertTrue(midaTor.isUserEnrolled("alice"));

        view.onSurfaceTextureDestroyed(null);
        assertFalse(shadowOf(camera).isPreviewing());

        view.shutdown();
        assertTrue(shadowOf(camera).isReleased());
        // Once shut down, the controller hands out a new camera instead of the released one.
        assertNotSame(camera, CaptureController.getInstance(app).getCamera());
    }

    @Test
    public void previewTransformFollowsSizesAndSettings() {
        // With preview_scale 0 and a horizontal translate of 0.1, the 480-wide view gives a shift
        // of 0.1 × 480 = 48 pixels.
        EVSettings.setFloat(EVSettings.preview_scale, 0);
        EVSettings.setFloat(EVSettings.preview_horizontal_translate, 0.1f);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);

        // Portrait: the preview fills the width, its height follows the preview's aspect ratio.
        Camera.Size size = CaptureController.getInstance(app).getCamera().getParameters().getPreviewSize();
        // Width over height: a 640×480 preview would give 640 / 480 × 480 = 640 and a Y scale of
        // 1.
        int scaledHeight = (int) ((float) size.width / size.height * 480);
        assertEquals(480, view.getPreviewW(), 0);
        assertEquals(1, view.getPreviewScaleX(), 0);
        assertEquals((float) scaledHeight / 640, view.getPreviewScaleY(), 1e-6);
        // The shift is -48 before the post scale and +48 after it, so the scaling happens around x
        // = 48.
        assertEquals(-48, view.getPreviewTranslateX(), 1e-4);
        assertEquals(48, view.getPostPreviewTranslateX(), 1e-4);
        // (480 + 48) × 1.4 / 480 = 528 × 1.4 / 480 = 1.54.
        assertEquals((480 + 48) * 1.4f / 480, view.getPostPreviewScaleX(), 1e-6);

        // Rebuilds the expected transform in the same order: scale, shift left, post scale, shift
        // back. Matrix equality compares every value, so a different order fails.
        Matrix expected = new Matrix();
        expected.setScale(1, view.getPreviewScaleY());
        expected.postTranslate(-48, 0);
        expected.postScale(view.getPostPreviewScaleX(), view.getPostPreviewScaleY());
        expected.postTranslate(48, 0);
        TextureView texture = view.findViewById(R.id.layout_camera_view);
        assertEquals(expected, texture.getTransform(null));
    }
}
