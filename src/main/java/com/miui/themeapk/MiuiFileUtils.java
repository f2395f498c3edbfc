/*
 * File helpers over android.os.FileUtils: copying and permission setting pass straight through,
 * and mkdirs builds a folder chain recursively, applying mode and owner to each folder it creates.
 */
package com.miui.themeapk;

import android.os.FileUtils;

import java.io.File;
import java.io.InputStream;

public class MiuiFileUtils {

    /**
     * Makes the folder and its missing parents; each folder made here is given the mode.
     */
    public static boolean mkdirs(File file, int mode, int uid, int gid) {
        // An existing path succeeds only if it is a folder, and it keeps its own permissions.
        if (file.exists()) {
            return file.isDirectory();
        }
        File parent = file.getParentFile();
        if (parent != null && !mkdirs(parent, mode, uid, gid)) {
            return false;
        }
        if (!file.mkdir()) {
            return false;
        }
        setPermissions(file.getPath(), mode, uid, gid);
        return true;
    }

    public static boolean copyToFile(InputStream inputStream, File destFile) {
        return FileUtils.copyToFile(inputStream, destFile);
    }

    public static int setPermissions(String path, int mode, int uid, int gid) {
        return FileUtils.setPermissions(path, mode, uid, gid);
    }
}
