package com.midator.utility;

/**
 * Static class with all of the internal constants.
 */
public class InternalConstants {
    /**
     * The color models are distinct single bits, so they can be combined into one mask and tested
     * with bitwise AND.
     */
    public static final int COLOR_MODEL_NV21 = 0x01;
    public static final int COLOR_MODEL_BGRA = 0x02;
    public static final int COLOR_MODEL_JPEG = 0x04;
    public static final int COLOR_MODEL_BAYER = 0x08;
    public static final int COLOR_MODEL_YUYV = 0x10;

    // The min SDK version for compliance.
    public static final int COMPLIANCE_MIN_SDK = 14;

    // Range of suggested allowed UI parameters.
    public static final int COMPLIANCE_MIN_SIZE = 500;
    public static final int COMPLIANCE_MAX_SIZE = 900;
    public static final int COMPLIANCE_MIN_CAMERA_HEIGHT = 720;
}//InternalConstants
