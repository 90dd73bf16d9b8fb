/*
 * Java front end to a native camera-frame pipeline: it forwards camera settings, motion readings,
 * preview frames, captured pictures and bursts of images to native methods. Preview and picture
 * callbacks read frame sizes from the Camera's parameters and push each frame through _addFrame.
 * When store_only is set, picture data is written to external storage instead. Bursts are packed
 * into a FrameTaskData and handed to an AsyncTask, so the native burst processing runs off the
 * calling thread. The native libraries are loaded through EVNatives when the class initializes.
 */
package com.midator.core;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.midator.MidaTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EVCamera {

    private static final String     TAG             = EVCamera.class.getSimpleName();
    /**
     * Evaluating EVNatives.require() during class initialization triggers EVNatives' static block,
     * which loads the native libraries that these native methods bind to.
     */
    private static boolean nativeLoad = EVNatives.require();

    /**
     * Preview size cached by the first previewTaken call that receives a Camera; later calls reuse
     * it without querying the Camera parameters again.
     */
    private static Camera.Size _size;
    private static boolean isReleased = false;
    private static boolean isAELocked = false;

    private static int serviceCount = 0;



    /**
     * Settings copied field by field into _initializeCamera; frameRotation defaults to 90 and
     * every boolean defaults to false unless set.
     */
    public static class EVCameraParams {
        boolean isFrontFacing;
        boolean isVideo;
        int frameRotation = 90;
        boolean hasExposure;
        boolean hasAutoFocus;
    }


    private native static void _initializeCamera(boolean isFrontFacing, boolean isVideo, int frameRotation, boolean hasExposure, boolean hasAutoFocus);
    private native static boolean _isCameraInitialized();
    private native static void _releaseCamera();
    private native static void _addFrame(byte[] bytes, int image_width, int image_height, int format, boolean is_capture, boolean is_burst, double exposure_value);
    private native static void _processBurstImages(byte[][] bytes, int image_width, int image_height, int format, double exposure_value, int full_image_width, int full_image_height, int offset_x, int offset_y);
    private native static void _updateAccelerationRate(double accelerationRate_x, double accelerationRate_y, double accelerationRate_z);

    private native static void _updateQuaternion(float q_input_0, float q_input_1, float q_input_2, float q_input_3);
    /**
     * Only indices 0 to 3 are read, so the array needs at least four elements; a shorter one
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void updateQuaternion(float[] quaternion){
        _updateQuaternion(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
    }

    private static Camera.Size getPreviewSize(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        return params.getPreviewSize();
    }

    private static Camera.Size getPictureSize(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        return params.getPictureSize();
    }

    /**
     * Synchronized so only one caller fills _size; the cached width and height are then passed to
     * the overload below.
     */
    static synchronized void previewTaken(Camera camera, byte[] data, boolean is_capture, double exposureValue) {
        if (_size == null) {
            _size = getPreviewSize(camera);
        }

        previewTaken(data, _size.width, _size.height, is_capture, exposureValue);
    }

    static void previewTaken(byte[] data, int width, int height, boolean is_capture, double exposureValue) {
        // Preview frames always reach native code with format code 1 and is_burst false;
        // is_capture comes from the caller.
        _addFrame(data, width, height, 1, is_capture, false, exposureValue);
    }

    static void pictureTaken(Camera camera, byte[] data, int format, boolean store_only, double exposureValue) {
        // Unlike the preview size, the picture size is read from the Camera on every call rather
        // than cached.
        final Camera.Size size = getPictureSize(camera);

        Log.d(TAG, "Picture taken (" + size.width + " x " + size.height + ") with "
                + (data == null ? "NULL" : data.length) + " bytes, format "
                + format);

        // Null data is only logged; nothing is stored or passed to native code.
        if (data != null) {
            if(store_only) {
                Log.d(TAG, "Storing Frame only");
                try {
                    String picture_format = EVSettings.getString(EVSettings.picture_format);
                    // Files go to a subfolder of external storage named after the picture_format
                    // setting, so a format X gives .../pictureTaken/X; mkdirs also creates any
                    // missing parent folders.
                    String path = Environment.getExternalStorageDirectory() + "/pictureTaken/" + picture_format;
                    final File file = new File(path);
                    if(!file.exists()) {
                        file.mkdirs();
                    }
                    // The name joins the username, the picture width and height, and the current
                    // time in milliseconds, with the format setting as the extension, e.g.
                    // name_1920_1080_<millis>.X.
                    String filename = MidaTor.currentMidaTor.getUsername()
                            + "_" + size.width + "_" + size.height
                            + "_" + System.currentTimeMillis() + "." + picture_format;

                    FileOutputStream out = new FileOutputStream(path + "/" + filename);
                    try {
                        out.write(data);
                    } finally {
                        // close runs in finally, so the stream is released even when write throws.
                        out.close();
                    }
                } catch (IOException e) {
                    // IO failures, including failure to open the output file, are printed and
                    // swallowed, and the caller is not told.
                    e.printStackTrace();
                }
            }
            else {
                Log.d(TAG, "Adding Photo Frame: data.size = " + data.length + ": width = " + size.width + ": height = " + size.height + ": Exposure = " + exposureValue);

                // Full pictures are sent to native code marked as both capture and burst, with the
                // caller's format code.
                _addFrame(data, size.width, size.height, format, true, true, exposureValue);
            }
        }
    }

    static void initializeCamera(Camera camera, EVCameraParams cameraParams){
        _initializeCamera(cameraParams.isFrontFacing, cameraParams.isVideo, cameraParams.frameRotation, cameraParams.hasExposure, cameraParams.hasAutoFocus);
    }

    static void updateAccelerationRate(double accelerationRate_x, double accelerationRate_y, double accelerationRate_z){
        _updateAccelerationRate(accelerationRate_x, accelerationRate_y, accelerationRate_z);
    }

    static boolean getIsInitialized(){
        return _isCameraInitialized();
    }

    static void processBurstImages(byte[][] bytes, int format, double exposureValue, Camera.Size pictureSize){
        // Whole-picture form: both offsets are 0 and the crop equals the full size, so a 1920x1080
        // picture is passed as full 1920x1080, offset (0,0), crop 1920x1080.
        processBurstImages(bytes, format, exposureValue, pictureSize.width, pictureSize.height, 0, 0, pictureSize.width, pictureSize.height);
    }

    static void processBurstImages(byte[][] bytes, int format, double exposureValue, int full_image_width, int full_image_height, int offset_x, int offset_y,int image_width, int image_height) {
        // The full image size is passed along so the crop can be located by offset_x and offset_y.
        FrameTaskData frameTaskData = new FrameTaskData();
        frameTaskData.frames = bytes;
        frameTaskData.width = image_width;
        frameTaskData.height = image_height;
        frameTaskData.format = format;
        frameTaskData.exposureValue = exposureValue;
        frameTaskData.fullImageWidth = full_image_width;
        frameTaskData.fullImageHeight = full_image_height;
        frameTaskData.xOffset = offset_x;
        frameTaskData.yOffset = offset_y;
        // A new AsyncTask is built for each burst because an AsyncTask instance can be executed
        // only once; execute returns at once and the work runs on a background thread.
        AsyncFrameProcessor frameProcessor = new AsyncFrameProcessor();
        frameProcessor.execute(frameTaskData);
    }

    /**
     * Holder that carries one burst's arguments across the thread boundary into
     * AsyncFrameProcessor.
     */
    private static class FrameTaskData {
        byte[][] frames;
        int width;
        int height;
        int format;
        double exposureValue;
        int fullImageWidth;
        int fullImageHeight;
        int xOffset;
        int yOffset;
    }

    private static class AsyncFrameProcessor extends AsyncTask<FrameTaskData, Void, Void> {

        protected void onProgressUpdate(Void... progress) {
            // Ignore
        }

        protected void onPostExecute(Void result) {
            // Ignore
        }

        protected Void doInBackground(FrameTaskData... params) {
            // Only params[0] is processed; processBurstImages always passes exactly one
            // FrameTaskData.
            FrameTaskData data = params[0];

            Log.d(TAG, "Processing " + data.frames.length + " frames of size " + data.width + "x" + data.height);
            EVCamera._processBurstImages(data.frames, data.width, data.height, data.format, data.exposureValue, data.fullImageWidth, data.fullImageHeight, data.xOffset, data.yOffset);

            return null;
        }
    }
}
