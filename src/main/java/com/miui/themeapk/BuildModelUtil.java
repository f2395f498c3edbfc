package com.miui.themeapk;

import android.os.Build;

public class BuildModelUtil {

    /**
     * Check the phone is a Samsung Galaxy Note (GT-N7000) running Android 2.3.5.
     */
    public static boolean isSamsungGalaxyNote() {
        return Build.MODEL.equals("GT-N7000") && Build.VERSION.RELEASE.equals("2.3.5");
    }

    /**
     * Whether the phone is Motorola Defy.
     */
    public static boolean isDefy() {
        // Putting the constant first means a null Build.MODEL returns false instead of throwing.
        // The match ignores case.
        return "MB525".equalsIgnoreCase(Build.MODEL);
    }
}
