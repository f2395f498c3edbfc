/*
 * Static helpers and path fields for theme handling; isSDcardExist reports external storage as
 * usable when it is mounted, with an extra folder check on the device model that
 * BuildModelUtil.isDefy reports.
 */
package com.miui.themeapk;

import java.io.File;

public class ThemeUtils {

    private static String sApplyThemePath = null;
    private static String sBuildInThemePath = null;
    private static String sMiuiDefaultLockscrrenPath = null;
    /**
     * Relative path advance/manifest.xml, built with the platform separator.
     */
    public static final String sIdentifyLockscreenAdvanceExistName = "advance" + File.separator + "manifest.xml";
    private static String sCurrentLanguage = "";
    public static String sPackageDataPath = null;
    private static String sBuildInGadgetPath = null;
    private static String sCustomizedIconsPath = null;
    private static String sExternalAppsPath = null;

    public static boolean isSDcardExist() {
        boolean isSDCardExistflag = false;
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            isSDCardExistflag = true;
            // On that model, a mounted state alone is not enough; the folder check must also pass.
            if (BuildModelUtil.isDefy() && !isDefyReallyHasSDCard()) {
                isSDCardExistflag = false;
            }
        }
        return isSDCardExistflag;
    }

    /**
     * True only if a fixed folder exists at the external storage root.
     */
    public static boolean isDefyReallyHasSDCard() {
        boolean isDefyHasSDCardflag = true;
        File file = new File(android.os.Environment.getExternalStorageDirectory()
                .toString() + "/MIUI");
        if (!file.exists()) {
            isDefyHasSDCardflag = false;
        }
        return isDefyHasSDCardflag;
    }
}
