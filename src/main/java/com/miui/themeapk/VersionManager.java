/*
 * Compares Build.VERSION.SDK_INT against Android API levels so callers can branch on the platform
 * version.
 */
package com.miui.themeapk;

import android.os.Build;

public class VersionManager {

    public static int getCurrentSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isBeforeThanICS() {
        return getCurrentSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellybeanSeries() {
        // This is an inclusive range covering API levels 16 through 18.
        return getCurrentSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN
                && getCurrentSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

}
