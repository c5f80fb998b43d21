/*
 * Gates all library logging on one static switch: the trace and exception methods write to the
 * Android log under a single tag only while debugMode is true. The hex helpers format bytes for
 * such messages whatever the switch is set to.
 */
package com.melvaren.usb;

import android.util.Log;

/**
 * Trace logging for the library, written through android.util.Log only while debug mode is on.
 */
public final class DebugLog {
    private static final String TAG = "CieUsbPrinter";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Static, so one setDebugMode call turns logging on or off for every caller.
     */
    private static boolean debugMode = false;

    private DebugLog() {
    }

    public static void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    /**
     * Logs the name of the method that called it.
     */
    public static void logTrace() {
        if (debugMode) {
            // [0] getStackTrace, [1] this method, [2] its caller
            Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        }
    }

    public static void logTrace(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    public static void logException(Exception exception) {
        if (debugMode) {
            Log.e(TAG, exception.toString(), exception);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, masked so a negative byte such as 0x9C gives "9C" instead of a
            // sign-extended index.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    public static String bytesToHex(byte b) {
        return bytesToHex(new byte[]{b});
    }
}
