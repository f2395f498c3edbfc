package com.miui.themeapk;

import android.os.Environment;

public class ResourceConstants {

    /**
     * Fixed when the class loads; the trailing slash lets names be appended directly.
     */
    public static final String MIUI_PATH = Environment.getExternalStorageDirectory().toString() + "/MIUI/";

    // Previews extracted from theme files, one folder per encoded theme path.
    public static final String PREVIEW_PATH = MIUI_PATH + ".preview/";
}
