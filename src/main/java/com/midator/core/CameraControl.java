/*
 * Wraps one legacy android.hardware.Camera device. It opens the camera chosen by index, tunes a
 * single shared Camera.Parameters object and pushes it back with setParameters. Later it pushes
 * that same object again whenever focus areas, metering areas or exposure compensation change.
 * startCamera must run before the focus, exposure and area methods take effect, because they work
 * on mCamera and mParameters, which stay null until then and are cleared again by releaseCamera.
 * Sizes come from EVSettings when set there, and otherwise from findOptimumSize, which matches
 * aspect ratio against the display size read in the constructor. The static helpers pick a camera
 * by facing and probe a resolution by briefly opening and releasing a camera.
 */
package com.midator.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Instance methods that change the device reuse the cached mParameters, so a value staged by one
 * call is pushed again by the next setParameters from any other call.
 */
public final class CameraControl {
    private static final String TAG = "CameraControl";

    private static int FOCUS_AREA_WEIGHT = 1000; // weight from 1 to 1000
    private static int EXPOSURE_AREA_WEIGHT = 1000; // weight from 1 to 1000
    /**
     * Span of the caller's exposure scale; setExposureCompensation maps a value on this 24-step
     * span onto the device's own min-to-max span.
     */
    public static final int EXPOSURE_COMPENSATION_RANGE = 24;

    /**
     * Holds at most one area, because setFocusArea clears the list before adding; runFocus pushes
     * it to the device through applyFocusArea.
     */
    private List<Camera.Area> focus_areas = new LinkedList<Camera.Area>();
    /**
     * Same single-area pattern for metering, pushed by runExposure.
     */
    private List<Camera.Area> metering_areas = new LinkedList<Camera.Area>();
    private Camera mCamera = null;
    /**
     * Cached parameters edited in place and pushed whole. It is null before startCamera and after
     * releaseCamera; most methods test it, while setExposureCompensation relies on its catch
     * instead.
     */
    private Camera.Parameters mParameters = null;
    int mCameraIndex;
    private Camera.AutoFocusCallback autofocus_callback = null;
    /**
     * Set true only by enableAutoFocus when the auto mode is listed; nothing in this class resets
     * it.
     */
    public boolean hasAutoFocus;
    /**
     * Read by enableAutoFocus during startCamera, so it must be set before startCamera to select
     * the continuous video mode.
     */
    public boolean isVideo;
    /**
     * Starts as auto and changes only when enableAutoFocus finds a matching listed mode; runFocus
     * skips autoFocus while this holds a continuous mode.
     */
    private String focus_mode = "auto";

    /**
     * These defaults survive only with the size-only constructor; the context constructor replaces
     * all four from EVSettings.
     */
    public int preview_buffer_count = 2;
    public float acceleration_threshold = 0.7f;
    public float acceleration_steady_delay = 0.7f;
    public int capture_delay_millis = 1000;
    public boolean preview_started = false;
    /**
     * Display size used as the target for the preview and picture size searches; it stays 0 if the
     * constructor's display query fails.
     */
    int desiredWidth;
    int desiredHeight;
    int previewWidth;
    int previewHeight;
    /**
     * Capture size taken from EVSettings or from the size search; startCamera copies it into
     * previewWidth and previewHeight.
     */
    int capturePreviewWidth;
    int capturePreviewHeight;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public  CameraControl(Context context, int camera_index, Camera.AutoFocusCallback autofocus_callback)
    {
        mCameraIndex = camera_index;
        this.autofocus_callback = autofocus_callback;

        capture_delay_millis = EVSettings.getInt(EVSettings.capture_delay_millis);
        preview_buffer_count = EVSettings.getInt(EVSettings.preview_buffer_count);
        acceleration_threshold = EVSettings.getFloat(EVSettings.acceleration_threshold);
        acceleration_steady_delay = EVSettings.getFloat(EVSettings.acceleration_steady_delay);

        // getRealSize reports the full physical display size without subtracting system
        // decorations, which is why the constructor targets API 17; any failure is logged and
        // leaves both desired dimensions at 0.
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // To get native screen resolution
            Point size = new Point();
            display.getRealSize(size);
            desiredWidth = size.x;
            desiredHeight = size.y;
        } catch (Throwable ex) {
            Log.w(TAG,"Failed to get desired camera preview width and height: " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName()));
        }
    }

    /**
     * Skips EVSettings and the display query, so the tuning fields keep their defaults and
     * autofocus_callback stays null.
     */
    public CameraControl(int desiredWidth, int desiredHeight)
    {
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
    }

    public boolean canAdjustFocus()
    {
        // Returns true only after startCamera has fetched parameters whose focus mode list is not
        // null.
        if(mParameters==null || mParameters.getSupportedFocusModes()==null)
            return false;
        return true;
    }

    public boolean canAdjustExposure()
    {
        // Reports true whatever the device state; setExposureCompensation copes with failure by
        // logging.
        return true;
    }

    private static Camera openCamera(int cameraID)
    {
        return Camera.open(cameraID);
    }

    public boolean startCamera()
    {
        boolean has_camera = false;
        // An early return keeps a second call from opening the device again, and no setting is
        // reapplied.
        if(mCamera != null)
        {
            // camera already started
            return true;
        }

        try {
            // If open throws, the catch logs it and has_camera is still false, so the method
            // returns false.
            mCamera = openCamera(mCameraIndex);
            if (mCamera == null)
                return false;
            // Set right after opening, so a later setup failure still returns true while the
            // camera stays open.
            has_camera = true;
            mParameters = mCamera.getParameters();

            // Each optimum helper returns the device's current value or a preferred listed one,
            // and each setter is skipped only on null.
            String scene_mode = findOptimumSceneMode();
            Log.d(TAG,"Optimum scene_mode=" + scene_mode);
            if(scene_mode!=null)
                mParameters.setSceneMode(scene_mode);

            String edge_mode = findOptimumEdgeMode();
            Log.d(TAG,"Optimum edge_mode=" + edge_mode);
            if(edge_mode!=null)
                setEdgeMode(edge_mode);

            String contrast_mode = findOptimumContrastMode();
            Log.d(TAG,"Optimum contrast_mode=" + contrast_mode);
            if(contrast_mode!=null)
                setContrastMode(contrast_mode);

            // The chosen range is staged here and reaches the device with the first setParameters
            // call.
            int max_fps_range[] = findMaximumPreviewFPSRange();
            mParameters.setPreviewFpsRange(max_fps_range[0],max_fps_range[1]);

            capturePreviewWidth = EVSettings.getInt(EVSettings.camera_width);
            capturePreviewHeight =  EVSettings.getInt(EVSettings.camera_height);
            // A configured 0 means choose automatically. For example, a 0x0 setting with a
            // 1080x1920 display searches the preview sizes for a 1.78 ratio.
            if(capturePreviewWidth == 0 || capturePreviewHeight == 0)
            {
                Camera.Size size = findOptimumPreviewSize();
                capturePreviewWidth = size.width;
                capturePreviewHeight = size.height;
            }
            previewWidth = capturePreviewWidth;
            previewHeight = capturePreviewHeight;

            boolean use_video = EVSettings.getBoolean(EVSettings.use_video);
            int photoWidth = EVSettings.getInt(EVSettings.photo_width);
            int photoHeight = EVSettings.getInt(EVSettings.photo_height);

            // A picture size is chosen for still capture, and in video mode only when both photo
            // dimensions are configured; use_video with a 0x0 photo size skips this block.
            if(!use_video || (photoWidth>0 && photoHeight>0))
            {
                if(photoWidth == 0 || photoHeight == 0)
                {
                    Camera.Size size = findOptimumPictureSize();
                    photoWidth = size.width;
                    photoHeight = size.height;
                }
                // The picture size is applied only once a positive capture preview size exists.
                if(capturePreviewWidth>0 && capturePreviewHeight>0)
                {
                    Log.d(TAG,"Picture Size set to " + photoWidth + "x" + photoHeight);
                    mParameters.setPictureSize(photoWidth,photoHeight);
                }
            }

            tryDisableShutterSound();

            // enableAutoFocus calls setParameters on the same shared object, so all values staged
            // above already reach the device here. A failure there reverts only the focus mode,
            // and the final setParameters below tries again with everything.
            enableAutoFocus(true);

            mParameters.set("denoise","denoise-on");
            mParameters.setAntibanding("auto");

            mParameters.set("shutter-sound","0");
            mParameters.set("eye-verify", "on");
            mParameters.setPreviewSize(previewWidth, previewHeight);

            // For two manufacturers, matched by Build.MANUFACTURER ignoring case, vendor keys are
            // written raw. Because they are written last, any key that coincides with one set
            // earlier takes this value.
            if(android.os.Build.MANUFACTURER.compareToIgnoreCase("vivo")==0) {
                mParameters.set("midator-mode", 1);
                mParameters.set("zsd-mode", "off");
                mParameters.set("zsl", "off");
                mParameters.set("scene-mode", "eye");
            }

            if(android.os.Build.MANUFACTURER.compareToIgnoreCase("Nubia")==0) {
                mParameters.set("cropSensorMode_key", "key");
            }

            // If this push throws, the catch logs it and the method still returns true, while
            // mParameters keeps the staged values.
            mCamera.setParameters(mParameters);
        }
        catch(Throwable ex)
        {
            Log.w(TAG,"Failed to complete camera setup: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        return has_camera;
    }

    /**
     * Reads a fresh copy from the device rather than mParameters, so values staged in the cache
     * but never pushed are dropped. The cache is replaced only when the push succeeds.
     */
    public void setSharpParameters(String mode)
    {
        Camera.Parameters parameters = null;
        if(mCamera!=null) {
            try {
                parameters = mCamera.getParameters();
            }catch(Exception ex)
            {
                Log.w(TAG,"Failed to get camera settings: " + ex.getClass().getName() + ": " + ex.getMessage());
            }
            if(parameters!=null)
            {
                parameters.set("midator-mode", mode);
                Log.d(TAG,"Setting Sharp specific camera parameters: " + mode);
                try {
                    mCamera.setParameters(parameters);
                    mParameters = parameters;
                }catch(RuntimeException rex)
                {
                    Log.w(TAG,"Failed to update camera settings: " + rex.getClass().getName() + ": " + rex.getMessage());
                }
            }
        }
    }

    public void setExposureCompensation(int compensation)
    {
        try {
            int min_compensation = mParameters.getMinExposureCompensation();
            int max_compensation = mParameters.getMaxExposureCompensation();
            int range = (max_compensation - min_compensation);
            Log.d(TAG, "Exposure Compensation Allows Values: " + min_compensation + " to " + max_compensation);

            // For a device range of -12 to 12 the span is 24, so a compensation of 6 stays 6. For
            // -4 to 4 the span is 8, so 6 becomes round(6*8/24) = 2.
            int scaled_compensation = Math.round((float) compensation * range / EXPOSURE_COMPENSATION_RANGE);
            // Integer division: with a span of 8 this logs 100*8/24 = 33 percent.
            int percentage_changed = 100 * range / EXPOSURE_COMPENSATION_RANGE;
            Log.d(TAG, "Exposure Compensation Set to: " + scaled_compensation + (percentage_changed != 100 ? " scaled by " + percentage_changed + "% from " + compensation : ""));

            mParameters.setExposureCompensation(scaled_compensation);
            // Before startCamera, mParameters is null; the resulting exception is caught and
            // logged at debug level.
            mCamera.setParameters(mParameters);
        }catch(Throwable ex)
        {
            Log.d(TAG,"Cannot set exposure compensation: error=" + (ex.getMessage()!=null?ex.getMessage():ex.getClass().getName()));
        }
    }

    /**
     * A null list counts as unsupported, and matching uses equals through indexOf.
     */
    private static boolean isSupported(Object value, List<?> supported) {
        if(supported == null)
            return false;
        return supported.indexOf(value) >= 0;
    }

    private void setContrastMode(String contrast_mode) {
        try {
            // getDeclaredMethod finds only methods declared directly on the runtime class, not
            // inherited ones. Any lookup or invoke failure is logged and leaves the parameters
            // unchanged.
            Method method_setContrastMode = mParameters.getClass().getDeclaredMethod("setContrastMode", String.class);
            method_setContrastMode.invoke(mParameters, contrast_mode);
        } catch(Throwable ex) {
            Log.w(TAG,"Cannot find find setContrastMode method, ignoring setContrastMode");
        }
    }

    private String findOptimumContrastMode() {
        // Starts as a non-null empty string, so when reflection fails startCamera still calls
        // setContrastMode with it, and that setter's own lookup decides the outcome. On success it
        // returns the current mode, or high when high is listed.
        String contrast_mode = "";
        try {
            Method method_getContrastMode = mParameters.getClass().getDeclaredMethod("getContrastMode");
            Method method_getSupportedContrastMode = mParameters.getClass().getDeclaredMethod("getSupportedContrastMode");

            contrast_mode = (String) method_getContrastMode.invoke(mParameters);
            List<String> contrast_modes = (List<String>) method_getSupportedContrastMode.invoke(mParameters);
            if(isSupported("high", contrast_modes))
                contrast_mode = "high";
        } catch(Throwable ex) {
            Log.w(TAG,"Cannot find find getContrastMode method, ignoring findOptimumContrastMode");
        }
        return contrast_mode;
    }

    private String findOptimumEdgeMode() {
        // Follows the contrast pattern: returns the current edge mode or high, and an empty string
        // when the reflected methods are absent.
        String edge_mode = "";
        try {
            Method method_getEdgeMode = mParameters.getClass().getDeclaredMethod("getEdgeMode");
            Method method_getSupportedEdgeMode = mParameters.getClass().getDeclaredMethod("getSupportedEdgeMode");

            edge_mode = (String) method_getEdgeMode.invoke(mParameters);
            List<String> edge_modes = (List<String>) method_getSupportedEdgeMode.invoke(mParameters);
            if(isSupported("high", edge_modes))
                edge_mode = "high";
        } catch(Throwable ex) {
            Log.w(TAG,"Cannot find find getEdgeMode method, ignoring findOptimumEdgeMode");
        }
        return edge_mode;
    }

    private void setEdgeMode(String edge_mode) {
        try {
            Method method_setEdgeMode = mParameters.getClass().getDeclaredMethod("setEdgeMode", String.class);
            method_setEdgeMode.invoke(mParameters, edge_mode);
        } catch(Throwable ex) {
            Log.w(TAG,"Cannot find find setEdgeMode method, ignoring setEdgeMode");
        }
    }

    private String findOptimumSceneMode() {
        // Keeps the current scene mode, which may be null, unless barcode is listed; startCamera
        // skips the setter on null.
        String scene_mode = mParameters.getSceneMode();
        List<String> scene_modes = mParameters.getSupportedSceneModes();
        if(isSupported("barcode", scene_modes)) {
            scene_mode = "barcode";
        }
        return scene_mode;
    }

    private Camera.Size findOptimumPreviewSize()
    {
        return findOptimumSize(mParameters.getSupportedPreviewSizes(), desiredWidth, desiredHeight);
    }

    /**
     * Each photo dimension from EVSettings that is 0 or below falls back to the matching display
     * dimension, axis by axis. With a 0x1080 photo setting and a 1080x1920 display, the target
     * becomes 1080x1080.
     */
    private Camera.Size findOptimumPictureSize()
    {
        int desired_photo_width = EVSettings.getInt(EVSettings.photo_width);
        int desired_photo_height = EVSettings.getInt(EVSettings.photo_height);
        if(desired_photo_width<=0)
            desired_photo_width = desiredWidth;
        if(desired_photo_height<=0)
            desired_photo_height = desiredHeight;
        return findOptimumSize(mParameters.getSupportedPictureSizes(), desired_photo_width, desired_photo_height);
    }

    /**
     * The highest upper bound wins, and ties go to the widest span. Given [15000,30000] then
     * [30000,30000], the first is kept: the second has equal top and zero span. An empty list
     * returns {0,0}.
     */
    private int[] findMaximumPreviewFPSRange()
    {
        List<int[]> fps_ranges = mParameters.getSupportedPreviewFpsRange();
        int max_fps[] = {0,0};
        int max_diff = 0;
        for(int fps[] : fps_ranges) {
            int diff = fps[1] - fps[0];
            if(fps[1] >=max_fps[1] && (diff > max_diff || fps[1] > max_fps[1]))
            {
                max_fps = fps;
                max_diff = diff;
            }
        }
        return max_fps;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void tryDisableShutterSound()
    {
        try {
            // enableShutterSound exists from API 17 onward and returns false when the device does
            // not allow disabling.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!mCamera.enableShutterSound(false)) {
                    Log.d(TAG, "Shutter cannot be disabled on this device");
                }
            }
        }catch(Throwable ex)
        {
            Log.w(TAG,"Failed to disable the shutter.", ex);
        }
    }

    public Camera getCamera()
    {
        return mCamera;
    }

    public void releaseCamera()
    {
        // The vendor flag is switched off before preview stops and the camera is released, while
        // the device can still take parameters; if that fails, the camera is released all the same.
        // Both references are then cleared so startCamera can reopen.
        if(mCamera != null) {
            try {
                mParameters.set("eye-verify", "off");
                mCamera.setParameters(mParameters);
            } catch(Throwable ex) {
                Log.w(TAG,"Failed to update camera settings: " + ex.getClass().getName() + ": " + ex.getMessage());
            }
            mCamera.stopPreview();
            preview_started = false;
            mCamera.release();
            mParameters = null;
            mCamera = null;
        }
    }

    /**
     * Prefers auto, then continuous video when isVideo, then continuous picture. Disabling selects
     * fixed. When nothing matches, focus_mode keeps its earlier value, initially auto.
     */
    private void enableAutoFocus(boolean enable)
    {
        List<String> focus_modes = mParameters.getSupportedFocusModes();
        String mode = mParameters.getFocusMode();
        if(enable) {
            if(focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                hasAutoFocus = true;
                focus_mode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else if(isVideo && focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                focus_mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            else if(!isVideo && focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                focus_mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }else if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
            focus_mode = Camera.Parameters.FOCUS_MODE_FIXED;

        // Pushes only when the chosen mode differs from the device's. On a RuntimeException the
        // cached mode is restored, so later pushes of mParameters do not repeat the rejected mode.
        if( !focus_mode.equals(mode) ) {
            mParameters.setFocusMode(focus_mode);
            try {
                mCamera.setParameters(mParameters);
            }catch(RuntimeException ex)
            {
                // revert
                mParameters.setFocusMode(mode);
            }
        }
    }

    public void runFocus()
    {
        // Pushes any pending focus area first so the autofocus scan uses it; the result goes to
        // the constructor's callback.
        applyFocusArea(); // in case it had been updated
        if( focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            // don't need to run
            Log.d(TAG,"Run focus is not applicable to continuous modes");
        }
        else {
            if(mCamera!=null) {
                Log.d(TAG,"Calling autofocus");
                mCamera.autoFocus(autofocus_callback);
            }
        }
    }

    public void runExposure() {
        // Only pushes the pending metering area; nothing else is triggered.
        applyMeteringArea(); // in case it had been updated
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFocusArea(Rect focus_area)
    {
        // Below API 14 the call does nothing and the stored list keeps its previous contents.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            focus_areas.clear();
            focus_areas.add(new Camera.Area(focus_area, FOCUS_AREA_WEIGHT));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setMeteringArea(Rect metering_area)
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            metering_areas.clear();
            metering_areas.add(new Camera.Area(metering_area, EXPOSURE_AREA_WEIGHT));
        }
    }

    /**
     * Returns the live cached object, not a copy, so a caller's edits go out with the next
     * setParameters made here.
     */
    public Camera.Parameters getParameters() {
        if(mCamera != null && mParameters != null)
            return mParameters;
        return null;
    }

    private List<Camera.Area> getFocusAreas()
    {
        // A non-empty pending list is returned as is. Otherwise the field is replaced by what the
        // parameters report, and later setFocusArea calls then work on that list.
        if( focus_areas.size() > 0 )
        {
            return focus_areas;
        }
        if (mParameters != null)
            focus_areas =  mParameters.getFocusAreas();
        return focus_areas;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyFocusArea()
    {
        // An empty list pushes nothing. Failures are logged and the list is kept, so the next
        // runFocus tries again.
        if(!focus_areas.isEmpty() && Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Rect focus_rect = focus_areas.get(0).rect;
            Log.d(TAG,"Setting focus at " + focus_rect.top + ", " + focus_rect.right + ", " + focus_rect.bottom + ", " + focus_rect.left);
            if(mCamera != null && mParameters != null)
            {
                try {
                    mParameters.setFocusAreas(focus_areas);
                    mCamera.setParameters(mParameters);
                    Log.d(TAG,"Set focus at " + focus_rect.top + ", " + focus_rect.right + ", " + focus_rect.bottom + ", " + focus_rect.left);
                }catch(Throwable ex)
                {
                    Log.w(TAG,"Setting focus failed.",ex);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyMeteringArea()
    {
        if(!metering_areas.isEmpty() && Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Rect metering_rect = metering_areas.get(0).rect;
            Log.d(TAG,"Setting exposure at " + metering_rect.top + ", " + metering_rect.right + ", " + metering_rect.bottom + ", " + metering_rect.left);
            if(mCamera != null && mParameters != null)
            {
                try {
                    mParameters.setMeteringAreas(metering_areas);
                    mCamera.setParameters(mParameters);
                }catch(Throwable ex)
                {
                    Log.w(TAG,"Setting exposure failed.",ex);
                }
            }
        }
    }

    private static Camera.Size findOptimumSize(List<Camera.Size> sizes, int desiredWidth, int desiredHeight)
    {
        // The target is height over width while each candidate is width over height. A portrait
        // 1080x1920 display gives 1.78 and matches a 1920x1080 camera size exactly.
        double targetRatio = (double) desiredHeight / desiredWidth;
        Log.d(TAG,"Finding optimum camera preview size: targetRatio=" + String.format("%.2f",targetRatio));
        // A null or empty list returns null; in startCamera the dereference that follows throws
        // into its catch.
        if (sizes == null || sizes.size()==0) {
            Log.e(TAG,"");
            return null;
        }

        Camera.Size optimalSize = null;
        Camera.Size prefSize = null;
        Camera.Size maxSize = null;
        double optimal_tolerance =  EVSettings.getFloat(EVSettings.preview_aspect_ratio_tolerance);
        // The wider fallback tolerance doubles the configured one: 0.1 gives 0.2, while 0.05 or
        // below gives 0.10.
        double pref_tolerance = optimal_tolerance > 0.05 ? optimal_tolerance * 2 : 0.10;

        // Three tiers each keep the tallest height. Sizes beyond the wide tolerance still count
        // toward maxSize, so a non-empty list never returns null.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double ratioDiff = Math.abs(ratio - targetRatio);
            Log.d(TAG,"Camera preview size: " + size.width + "x" + size.height + "; ratio=" + String.format("%.2f",ratio));
            if (maxSize == null || maxSize.height < size.height)
                maxSize = size;
            if (ratioDiff > pref_tolerance)
                continue;
            if (prefSize == null || prefSize.height < size.height)
                prefSize = size;
            if (ratioDiff > optimal_tolerance)
                continue;
            if (optimalSize == null || optimalSize.height < size.height)
                optimalSize = size;
        }
        if(optimalSize!=null) {
            Log.d(TAG, "Found camera preview size with optimal tolerance: " + optimalSize.width + "x" + optimalSize.height);
            return optimalSize;
        }
        Log.w(TAG,"Failed to find optimal camera preview size with min tolerance.");
        if(prefSize!=null) {
            Log.d(TAG, "Found camera preview size with double tolerance: " + prefSize.width + "x" + prefSize.height);
            return prefSize;
        }
        Log.w(TAG,"Failed to find optimal camera preview size with double tolerance. Will use max preview size.");
        Log.w(TAG, "Found camera preview size with max size: " + maxSize.width + "x" + maxSize.height);
        return maxSize;
    }

    /**
     * Returns the first camera index whose facing matches. With back at 0 and front at 1, front
     * gives 1; with no matching camera the result is 0.
     */
    public static int getCameraID(boolean front) {
        int facingType = front ?
                Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        int requiredFacingCameraID = 0;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int numberOfCameras = Camera.getNumberOfCameras();

        for (int cameraID = 0; cameraID < numberOfCameras; cameraID++) {
            Camera.getCameraInfo(cameraID, cameraInfo);

            if (cameraInfo.facing == facingType) {
                try {
                    return cameraID;
                } catch (RuntimeException exception) {
                    Log.e(CameraControl.class.getSimpleName(),
                            "Failed to open camera.",
                            exception);
                }
            }
        }
        return requiredFacingCameraID;

    }

    /**
     * Opens the chosen camera only to read its size list, then releases it; the camera must not
     * already be held by startCamera.
     */
    public static Camera.Size getCameraResolution(boolean frontCamera) {
        Camera.Size size = null;
        int cameraID = getCameraID(frontCamera);
        final Camera camera = openCamera(cameraID);
        boolean usePictureSize = !EVSettings.getBoolean(EVSettings.use_video);
        // These settings are used as is, with no display fallback. With both at 0, 0.0/0 is NaN,
        // no tolerance comparison with it succeeds, and the tallest listed size wins.
        int width = usePictureSize ?
                EVSettings.getInt(EVSettings.photo_width) : EVSettings.getInt(EVSettings.camera_width);
        int height = usePictureSize ?
                EVSettings.getInt(EVSettings.photo_height) : EVSettings.getInt(EVSettings.camera_height);

        if(camera != null){
            final Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> mCameraSizes = usePictureSize ?
                    parameters.getSupportedPictureSizes() : parameters.getSupportedPreviewSizes();

            size = CameraControl.findOptimumSize(mCameraSizes, width, height);
            // Released before returning so the device is free for a later startCamera.
            camera.release();
        }
        return size;
    }
}
