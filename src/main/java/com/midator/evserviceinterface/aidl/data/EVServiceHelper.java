package com.midator.evserviceinterface.aidl.data;

import java.security.SecureRandom;

/**
 * Helpers shared by the service and its clients.
 */
public class EVServiceHelper {

    /**
     * The 62 characters that generate picks from, each with the same chance.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * One SecureRandom shared by every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return random letters and digits, this many of them.
     */
    public static String generate(int length) {
        // A length of 0 gives an empty string; a negative length throws.
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return text.toString();
    }

    /**
     * @return the data as hex text, two digits a byte; null for null.
     */
    public static String data2string(byte[] data) {
        if (data == null)
            return null;

        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask keeps sign extension out of the high digit. For (byte) 0xA5, which is -91:
            // -91 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'; -91 & 0x0f is 5, giving "a5".
            text.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return text.toString();
    }

    /**
     * The inverse of data2string.
     */
    public static byte[] string2data(String text) {
        // With an odd length, the last digit is ignored. Null text throws.
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each pair becomes one byte: "ff" parses to 255 and casts to -1. Upper-case digits
            // parse as well, and a non-hex pair throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
