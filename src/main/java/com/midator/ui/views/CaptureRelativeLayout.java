package com.midator.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.midator.R;
import com.midator.core.CaptureController;
import com.midator.core.EVSettings;

/**
 * UI container view for drawing the camera preview.
 */
public class CaptureRelativeLayout extends RelativeLayout implements TextureView.SurfaceTextureListener {

    private float previewScaleX;
    private float previewScaleY;
    private float previewTranslateX;
    private float previewTranslateY;
    private float previewW;
    private float previewH;
    private float postPreviewScaleX;
    private float postPreviewScaleY;
    private float postPreviewTranslateX;
    private float postPreviewTranslateY;

    public CaptureRelativeLayout(Context context)
    {
        super(context);
    }//CaptureRelativeLayout()

    public CaptureRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }//CaptureRelativeLayout()

    public CaptureRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }//CaptureRelativeLayout()

    private String TAG = "CaptureRelativeLayout";

    TextureView _cameraView;

    /**
     * This shuts down the shared CaptureController instance, not only this view.
     */
    public void shutdown()
    {
        // Release all resources.
        CaptureController captureController = CaptureController.getInstance(getContext());
        captureController.shutdown();
    }//shutdown()

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        Log.d(TAG, "onFinishInflate");
        // Find all of the views.
        _cameraView = findViewById(R.id.layout_camera_view);
        // This must run after inflation, because the TextureView child only exists once the layout
        // is inflated.
        _cameraView.setSurfaceTextureListener(this);
    }//onFinishInflate()

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        CaptureController captureController = CaptureController.getInstance(getContext());

        // Set the capture surface texture.
        captureController.setPreviewTexture(surface);

        // The preview texture is set before start so the camera has a target when it begins.
        captureController.start();

        // Scale the preview to match the screen, if necessary.
        // Don't wait for onSurfaceTextureSizeChanged, because for the app resume use case, a
        // new/changed surface is not created.
        _scalePreview(width, height);
    }//onSurfaceTextureAvailable

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        // The transform is recomputed on every resize, because it depends on the current view
        // size.
        _scalePreview(width, height);
    }//onSurfaceTextureSizeChanged()

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        CaptureController captureController = CaptureController.getInstance(getContext());
        captureController.stopCapturing();

        // Returning false means the view does not release the SurfaceTexture itself.
        return false;
    }//onSurfaceTextureDestroyed()

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }//onSurfaceTextureUpdated

    /**
     * Analyze preview and screen sizes and center and scale the preview to match the screen, if necessary.
     * @param width destination width
     * @param height destination height
     */
    private void _scalePreview(int width, int height) {
        // The camera must already be open here, or getParameters cannot be called on it.
        Camera camera = CaptureController.getInstance(getContext()).getCamera();

        Camera.Parameters cameraParams = camera.getParameters();
        Camera.Size size = cameraParams.getPreviewSize();

        // This value is overwritten just below, so the branches only ever use 90.
        int orientation = CaptureController.getInstance(getContext()).getCameraDisplayOrientation();

        // The orientation is always treated as 90 degrees.
        orientation = 90;

        float previewScale = 1.0f;

        int scaledWidth;
        int scaledHeight;
        float scaleX;
        float scaleY;
        float xOffset;
        float yOffset;

        // Portrait view: fill the width and derive the height from the preview aspect ratio. For
        // example, a 1280x720 preview in a 1080x1920 view gives ratio 1.777, scaledHeight 1920 and
        // scaleY 1.0.
        if (height > width)
        {
            // Aspect ratio of the preview, with dimensions swapped when the display is rotated.
            float ratio = (orientation != 0) && (orientation != 180)
                    ? (float)size.width / size.height : (float)size.height / size.width;

            // Scaled height of the preview.
            scaledWidth = width;
            scaledHeight = (int) (ratio * width);

            scaleX = previewScale;
            scaleY = previewScale * scaledHeight / height;

            // Offsets are zero while previewScale is 1; they matter only if previewScale is
            // changed.
            xOffset = width * (1 - previewScale) * scaleX / scaleY;
            yOffset = height * (1 - previewScale);
        } else {
            // Aspect ratio of the preview, with dimensions swapped when the display is rotated.
            float ratio = (orientation != 0) && (orientation != 180)
                    ? (float)size.height / size.width : (float)size.width / size.height;

            // Scaled width of the preview.
            scaledWidth = (int) (ratio * height);
            scaledHeight = height;

            scaleX = previewScale * scaledWidth / width;
            scaleY = previewScale;

            xOffset = width * (1 - previewScale);
            yOffset = height * (1 - previewScale) * scaleY / scaleX;
        }//if()

        float preview_horizontal_translate = EVSettings.getFloat(EVSettings.preview_horizontal_translate);
        float preview_vertical_translate = EVSettings.getFloat(EVSettings.preview_vertical_translate);

        // Scale the camera preview by this value.
        // Used to increase the FOV of the camera preview.
        float preview_scale = EVSettings.getFloat(EVSettings.preview_scale);

        // A scale of 0 means the scale is derived from the view width and horizontal translation.
        if (preview_scale == 0) preview_scale = (width + width * preview_horizontal_translate) * 1.4f / scaledWidth;

        // Save out the scaling and translate factors.
        previewW = width;
        previewH = height;
        previewScaleX = scaleX;
        previewScaleY = scaleY;
        previewTranslateX = -scaledWidth * preview_horizontal_translate;
        previewTranslateY = -scaledHeight * preview_vertical_translate;
        postPreviewScaleX = preview_scale;
        postPreviewScaleY = preview_scale;
        postPreviewTranslateX = xOffset + scaledWidth * preview_horizontal_translate;
        postPreviewTranslateY = yOffset + scaledHeight * preview_vertical_translate;

        // The order of these four steps matters. The translate is undone after the post-scale, so
        // preview_scale grows the image about a point shifted by the configured translate
        // fractions, not about the origin.
        Matrix matrix = new Matrix();
        matrix.setScale(previewScaleX, previewScaleY);
        matrix.postTranslate(previewTranslateX, previewTranslateY);
        matrix.postScale(postPreviewScaleX, postPreviewScaleY);
        matrix.postTranslate(postPreviewTranslateX, postPreviewTranslateY);
        _cameraView.setTransform(matrix);
    }//_scalePreview()

    public float getPreviewW() {
        return previewW;
    }

    public float getPreviewH() {
        return previewH;
    }

    public float getPreviewScaleX() {
        return previewScaleX;
    }

    public float getPreviewScaleY() {
        return previewScaleY;
    }

    public float getPreviewTranslateX() {
        return previewTranslateX;
    }

    public float getPreviewTranslateY() {
        return previewTranslateY;
    }

    public float getPostPreviewScaleX() {
        return postPreviewScaleX;
    }

    public float getPostPreviewScaleY() {
        return postPreviewScaleY;
    }

    public float getPostPreviewTranslateX() {
        return postPreviewTranslateX;
    }

    public float getPostPreviewTranslateY() {
        return postPreviewTranslateY;
    }
}//CaptureRelativeLayout
