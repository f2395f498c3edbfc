/*
 * Static path helpers: mkdirs passes straight to MiuiFileUtils, and standardizeFolderPath adds a
 * trailing separator only when the path lacks one.
 */
package com.miui.themeapk;

import java.io.File;

public class ExtraFileUtils {

    public static boolean mkdirs(File file, int mode, int uid, int gid) {
        return MiuiFileUtils.mkdirs(file, mode, uid, gid);
    }

    public static String standardizeFolderPath(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
