/*
 * Provides typed access to a key/value settings store held in native code: every value is stored
 * and fetched as a string, and the getters convert it to a boolean, float, int or int array. The
 * public String fields name the keys that callers pass in. Setters turn null into an empty string
 * before handing it over. Getters treat null or blank values as missing and return false, NaN, 0
 * or null instead of failing. Failed numeric parses are logged and mapped to the same fallbacks,
 * except in getIntArray.
 */
package com.midator.core;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EVSettings {

	public static final String         TAG             = EVSettings.class.getSimpleName();
    /**
     * Forces EVNatives to load the native libraries before any setting is read or written.
     */
    private static boolean nativeLoad = EVNatives.require();

	/**
	 * Each field holds a key string equal to the field's own name, for use with getString,
	 * setString and the typed accessors.
	 */
	public static String DEVICE_MANUFACTURER 			= "DEVICE_MANUFACTURER";
	public static String DEVICE_MODEL 					= "DEVICE_MODEL";
	public static String DEVICE_IDENTIFIER 				= "DEVICE_IDENTIFIER";
	public static String OS_VERSION 					= "OS_VERSION";
	public static String LICENSE_CERTIFICATE 			= "LICENSE_CERTIFICATE";
	public static String SERVICE_URL 					= "SERVICE_URL";
	public static String test_data_service_enabled 		= "test_data_service_enabled";
	public static String test_data_service_url 		    = "test_data_service_url";
	public static String test_data_service_timeout 		= "test_data_service_timeout";
	public static String log_service_url 				= "log_service_url";
	public static String log_service_timeout 			= "log_service_timeout";
	public static String restricted_mode 				= "restricted_mode";
	public static String straight_mode 					= "straight_mode";
	public static String hide_preview 					= "hide_preview";
	public static String is_tablet 						= "is_tablet";
	public static String save_db_to_sdcard 				= "save_db_to_sdcard";
	public static String use_video 						= "use_video";
	public static String camera_id 						= "camera_id";
	public static String picture_format 					= "picture_format";
	public static String store_pictures_only 				= "store_pictures_only";
    public static String use_burst_mode 				= "use_burst_mode";
    public static String debug_view_enabled 				= "debug_view_enabled";
    public static String capture_delay_millis 			= "capture_delay_millis";
    public static String preview_buffer_count 			= "preview_buffer_count";
    public static String acceleration_threshold 			= "acceleration_threshold";
    public static String acceleration_steady_delay 		= "acceleration_steady_delay";
	public static String front_camera 					= "front_camera";
	public static String preview_scale 					= "preview_scale";
	public static String preview_horizontal_translate 	= "preview_horizontal_translate";
	public static String preview_vertical_translate 	= "preview_vertical_translate";
	public static String preview_aspect_ratio_tolerance = "preview_aspect_ratio_tolerance";
	public static String camera_width 					= "camera_width";
	public static String camera_height 					= "camera_height";
	public static String photo_width 					= "photo_width";
	public static String photo_height 					= "photo_height";
	public static String camera_display_orientation 		= "camera_display_orientation";
	public static String camera_image_rotation 			= "camera_image_rotation";
	public static String capture_session_number 			= "capture_session_number";
	public static String target_enrollment_count 		= "target_enrollment_count";
	public static String max_verification_attempts 		= "max_verification_attempts";
	public static String supported_devices_url 			= "supported_devices_url";
	public static String lighting_low_closer_threshold   = "lighting_low_closer_threshold";
	public static String lighting_low_backlight_threshold   = "lighting_low_backlight_threshold";
	public static String enrollment_session_count       = "enrollment_session_count";
	public static String enrollment_exposure_values      = "enrollment_exposure_values";
	public static String verification_exposure_values    = "verification_exposure_values";

	private native static void _setSetting(String key, String value);
	private native static String _getSetting(String key);
	private native static String _getVersion();
	private native static String _getLicenseCertificate();
	private native static void _setLicenseCertificate(String licenseCertificate);
	private native static String[][] _getSettings();

	/**
	 * getBoolean matches these words case-insensitively, and setBoolean writes the same words
	 * through String.valueOf.
	 */
	public static String BOOL_TRUE = "true";
	public static String BOOL_FALSE = "false";

	/**
	 * Builds a key-sorted copy of all native settings; each inner array is read as {key, value},
	 * and a repeated key keeps its last value.
	 */
	public static Map<String, String> getSettings() {
		String[][] settings = _getSettings();
		Map<String, String> settingMap = new TreeMap<String, String>();

		for (String[] setting : settings) {
			settingMap.put(setting[0], setting[1]);
		}
		return settingMap;
	}

	public static String getVersion() {
		return _getVersion();
	}


	public static String getLicenseCertificate() {
		return _getLicenseCertificate();
	}
	/**
	 * Null is replaced with an empty string before it reaches native code.
	 */
	public static void setLicenseCertificate(String license_certificate) {
		if(license_certificate == null) {
			license_certificate = "";
		}
		_setLicenseCertificate(license_certificate);
	}
	public static String getString(String key) {
		return _getSetting(key);
	}
	/**
	 * A blank or whitespace-only value counts as absent, so "  " gives false.
	 */
	public static boolean containsKey(String key)
	{
		String value = getString(key);
		return value != null && value.trim().length() > 0;
	}
	public static void setString(String key, String value) {
		if(value == null) {
			value = "";
		}
		_setSetting(key, value);
	}

	/**
	 * Accepts "true" or "false" in any case, and otherwise any number that is not zero: "TRUE" and
	 * "0.5" give true, while "0" and "0.0" give false. "yes" fails to parse and gives false.
	 */
	public static boolean getBoolean(String key)
	{

        String value = getString(key);

		if(BOOL_TRUE.equalsIgnoreCase(value))
			return true;
		else if(BOOL_FALSE.equalsIgnoreCase(value))
			return false;
		else
		{
			try {
				// A null value makes Float.valueOf throw NullPointerException, which is caught
				// below, so a missing key also returns false.
				return Float.valueOf(value).compareTo(0f) != 0;
			}
			catch (NumberFormatException | NullPointerException ex) {
				Log.w(TAG, "Can not parse boolean setting: key=" + key + "; value=" + value);
				return false;
			}
		}
	}
	public static void setBoolean(String key, boolean value)
	{
		setString(key, String.valueOf(value));
	}
	/**
	 * NaN marks an empty or unparsable value, so callers must check the result with Float.isNaN
	 * rather than ==, since NaN never equals itself.
	 */
	public static float getFloat(String key)
	{
		String value = getString(key);
		if(value == null || value.trim().length() == 0)
		{
			Log.w(TAG, "Empty float setting: key=" + key);
			return Float.NaN;
		}
		else
		{
			try {
				return Float.valueOf(value).floatValue();
			}
			catch (NumberFormatException ex)
			{
				Log.w(TAG, "Can not parse float setting: key=" + key + "; value=" + value);
				return Float.NaN;
			}
		}
	}
	public static void setFloat(String key, float value)
	{
		setString(key, String.valueOf(value));
	}
	/**
	 * Parsed as a float and then truncated toward zero, so "2.9" gives 2, "-2.9" gives -2 and
	 * "1e3" gives 1000. Empty or unparsable values give 0, which cannot be told apart from a
	 * stored 0.
	 */
	public static int getInt(String key)
	{
		String value = getString(key);
		if(value == null || value.trim().length() == 0)
		{
			Log.w(TAG, "Empty integer setting: key=" + key);
			return 0;
		}
		else
		{
			try {
				return Float.valueOf(value).intValue();
			}
			catch (NumberFormatException ex)
			{
				Log.w(TAG, "Can not parse integer setting: key=" + key + "; value=" + value);
				return 0;
			}
		}
	}
	public static void setInt(String key, int value)
	{
		setString(key, String.valueOf(value));
	}

	/**
	 * Convert a comma-delimited list of integers into an array. The
	 * list "1, 5, 7" will return an array that reads {1, 5, 7}.
	 * @param key
	 * @return The array of values, or null if the setting is empty
	 */
	public static int[] getIntArray(String key) {
		String stringValues = getString(key);
		if(stringValues == null || stringValues.trim().length() <= 0)
			return null;

		// Each piece is trimmed and parsed with Integer.parseInt, which is not caught here, so "1,
		// 2.5" or an empty piece as in "1,,3" throws NumberFormatException to the caller. split
		// drops trailing empty pieces, so "1,5," gives {1, 5}.
		String[] valueStrings = stringValues.split(",");
		int[] values = new int[valueStrings.length];
		for(int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(valueStrings[i].trim());
		}
		return values;
	}
}
