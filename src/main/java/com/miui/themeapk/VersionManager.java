package com.miui.themeapk;

import android.os.Build;

public class VersionManager {

    public static int getCurrentSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isBeforeThanICS() {
        // API 14 is Ice Cream Sandwich.
        return getCurrentSdkVersion() < 14;
    }

    public static boolean isJellybeanSeries() {
        // API 16 to 18 are Jelly Bean.
        return getCurrentSdkVersion() >= 16 && getCurrentSdkVersion() <= 18;
    }

}
