/*
 * Checks the camera settings CameraControl picks under Robolectric's shadow camera. Each test
 * edits camera 0's Parameters through device(), starts a CameraControl for a 1080x1920 screen, and
 * reads back the Parameters it set. The cases cover preview and picture sizes, fps range, focus
 * mode, exposure compensation, focus and metering areas, and release.
 */
package com.midator.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * CameraControl's choices from what the camera offers, for a 1080x1920 portrait screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

    /** The parameters that camera 0 offers, kept by the device across opens. */
    private static Camera.Parameters device() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private static CameraControl start() {
        CameraControl control = new CameraControl(1080, 1920);
        assertTrue(control.startCamera());
        return control;
    }

    /**
     * Supported sizes are given as "WxH,WxH" text. The camera is released before returning so the
     * next call can open it again.
     */
    private static String previewSize(String supported) {
        device().set("preview-size-values", supported);
        CameraControl control = start();
        Camera.Size size = control.getParameters().getPreviewSize();
        control.releaseCamera();
        return size.width + "x" + size.height;
    }

    @Test
    public void picksSizesByRatioThenHeight() {
        // Within the tolerance, the tallest; then within twice the tolerance; then the tallest of all.
        assertEquals("1920x1080", previewSize("1280x720,1920x1080,2000x1500"));
        // Against the 1920/1080 ≈ 1.78 target, 1200x700 (≈ 1.71, off by 0.06) beats the taller
        // 1024x768 (1.33).
        assertEquals("1200x700", previewSize("1200x700,1024x768"));
        // Both sizes are 1.33, far from 1.78, so the taller 1024x768 is taken.
        assertEquals("1024x768", previewSize("640x480,1024x768"));

        // With video off, a picture size is picked as well; 1920x1080 matches 1.78 and wins over
        // the larger 2000x1500 at 1.33.
        EVSettings.setBoolean(EVSettings.use_video, false);
        device().set("picture-size-values", "2000x1500,1920x1080");
        Camera.Size picture = start().getParameters().getPictureSize();
        assertEquals("1920x1080", picture.width + "x" + picture.height);
    }

    @Test
    public void picksFpsRangeAndFocusMode() {
        Camera.Parameters device = device();
        // Fps ranges are in thousandths of a frame per second, so (15000,30000) means 15 to 30
        // fps. The expected choice is that range over both the lower one and the fixed 30 fps one.
        device.set("preview-fps-range-values", "(10000,20000),(15000,30000),(30000,30000)");
        ((ShadowCamera.ShadowParameters) Shadow.extract(device)).setSupportedFocusModes("continuous-video", "continuous-picture");
        CameraControl control = start();
        int[] range = new int[2];
        control.getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[]{15000, 30000}, range);
        assertEquals("continuous-picture", control.getParameters().getFocusMode());
        // A non-video run takes continuous-picture, and hasAutoFocus stays false with it.
        assertFalse(control.hasAutoFocus);
        control.releaseCamera();

        control = new CameraControl(1080, 1920);
        control.isVideo = true;
        control.startCamera();
        assertEquals("continuous-video", control.getParameters().getFocusMode());
        control.releaseCamera();

        ((ShadowCamera.ShadowParameters) Shadow.extract(device)).setSupportedFocusModes("continuous-video", "auto");
        assertEquals("auto", start().getParameters().getFocusMode());
    }

    @Test
    public void scalesExposureCompensationToTheDeviceRange() {
        Camera.Parameters device = device();
        device.set("min-exposure-compensation", "-6");
        device.set("max-exposure-compensation", "6");
        CameraControl control = start();
        control.setExposureCompensation(8);
        // A device range of ±6 turns 8 into 4, and ±12 leaves 8, which is consistent with scaling
        // by max/12: 8 × 6 / 12 = 4.
        assertEquals(4, control.getParameters().getExposureCompensation());

        // The range is changed after start, and the next call uses it, so the range is read on
        // each call.
        device.set("min-exposure-compensation", "-12");
        device.set("max-exposure-compensation", "12");
        control.setExposureCompensation(8);
        assertEquals(8, control.getParameters().getExposureCompensation());
    }

    @Test
    public void appliesFocusAndMeteringAreasAndReleases() {
        CameraControl control = start();
        Camera camera = control.getCamera();
        // Camera area coordinates run from -1000 to 1000, so this rectangle sits at the frame's
        // centre. The areas come back with weight 1000.
        Rect area = new Rect(-100, -100, 100, 100);
        control.setFocusArea(area);
        control.setMeteringArea(area);
        control.runFocus();
        control.runExposure();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Arrays.asList(new Camera.Area(area, 1000)), control.getParameters().getFocusAreas());
        assertEquals(Arrays.asList(new Camera.Area(area, 1000)), control.getParameters().getMeteringAreas());

        // This reference is taken before release, and the check below expects "off" under
        // "eye-verify" in that same object afterwards.
        Camera.Parameters parameters = control.getParameters();
        control.releaseCamera();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(control.getCamera());
        assertEquals("off", parameters.get("eye-verify"));
    }
}
