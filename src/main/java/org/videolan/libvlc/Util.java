package org.videolan.libvlc;

import android.os.Build;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

public class Util {
    /**
     * Toasts are disabled; does nothing.
     *
     * @param message Toast message
     * @param length  Toast length
     */
    @Deprecated
    public static void toaster(String message, int length) {

    }

    /**
     * Toasts are disabled; does nothing.
     *
     * @param message Toast message
     */
    @Deprecated
    public static void toaster(String message) {
        toaster(message, 0);
    }

    /**
     * Toasts are disabled; does nothing.
     *
     * @param message Toast message resource id
     * @param length  Toast length
     */
    public static void toaster(int message, int length) {

    }

    /**
     * Toasts are disabled; does nothing.
     *
     * @param message Toast message resource id
     */
    public static void toaster(int message) {
        toaster(message, 0);
    }

    /**
     * Convert milliseconds to a string of hours, minutes and seconds
     *
     * @param milliSeconds
     * @return string as h:mm:ss, or m:ss when under an hour
     */
    public static String millisToString(long milliSeconds) {
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, printed as "1:02:05"; 65000
        // ms prints as "1:05".
        long seconds = milliSeconds / 1000;
        int sec = (int) (seconds % 60);
        long minutes = seconds / 60;
        int min = (int) (minutes % 60);
        long hours = minutes / 60;
        String time;
        DecimalFormat twoDigits = new DecimalFormat("00");
        // Hours are not padded and are not wrapped at 24.
        if (hours > 0) {
            time = hours + ":" + twoDigits.format(min) + ":" + twoDigits.format(sec);
        } else {
            time = min + ":" + twoDigits.format(sec);
        }

        return time;
    }

    /*
     *  Cached API level. SDK_INT is read by reflection because it does not
     *  exist on API level 3.
     */
    private static int apiLevel = 0;

    /**
     * A result of 0 is never cached, so a failed reflection lookup is retried on the next call.
     */
    public static int getApiLevel() {
        if (apiLevel > 0)
            return apiLevel;
        if (android.os.Build.VERSION.SDK.equalsIgnoreCase("3"))
            apiLevel = 3;
        else {
            try {
                Field f = android.os.Build.VERSION.class.getDeclaredField("SDK_INT");
                apiLevel = f.getInt(null);
            }
            catch (Exception e) { return 0; }
        }
        return apiLevel;
    }
}
