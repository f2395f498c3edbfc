/*
 * Copies the entries bundled under the app's "built_in_theme" assets folder into THEME_PATH, and
 * keeps a per-theme first-run flag in private shared preferences. It also runs shell commands and
 * checks installed packages and network state. The copy loop deletes an existing target through
 * run before it copies each entry again, so old content is replaced. The first-run key is built
 * from getThemeApkFileName, which takes the first asset entry. A new bundled theme name therefore
 * starts with the flag unset.
 */
package com.miui.themeapk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * This is the target root for copied themes. Each asset entry name is appended directly, so
     * the path must end with a separator, as "theme/" does.
     */
    public static final String THEME_PATH = ResourceConstants.MIUI_PATH + "theme/";

    /**
     * 复制内置主题的内容到外部存储空间
     */
    public static boolean copyBuiltInThemeFiles(Context context) {
        // This stays true unless an exception escapes the loop. A failure on one entry stops all
        // the entries after it.
        boolean success = true;

        try {
            AssetManager am = context.getAssets();
            String[] files = am.list("built_in_theme");
            if (files != null) {
                for (String file : files) {
                    File fileFullPath = new File(THEME_PATH + file);
                    // 0774 is an octal mode: owner and group get full access, and others can only
                    // read.
                    MiuiFileUtils.mkdirs(fileFullPath, 0774, -1, -1);
                    if (fileFullPath.exists()) {
                        // The path is single-quoted for sh. run waits for rm to finish, so the
                        // exists check that follows sees the result.
                        run("rm -r '%s'", THEME_PATH + file);
                    }
                    // Copying happens only if the old entry is gone. If rm failed, the entry is
                    // skipped and success does not change.
                    if (!fileFullPath.exists()) {
                        InputStream inputStream = am.open("built_in_theme" + File.separator + file);
                        if (inputStream != null) {
                            copyStreamToFile(inputStream, fileFullPath);
                            // This line is not reached if the copy throws; the outer catch then
                            // makes the method return false.
                            inputStream.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            success = false;
            Log.e("Utils", "copyBuiltInThemeFiles failed", e);
        }

        return success;
    }

    private static void copyStreamToFile(InputStream inputStream, File fileFullPath) {
        if (inputStream == null || fileFullPath == null) {
            return;
        }
        MiuiFileUtils.mkdirs(fileFullPath.getParentFile(), 0774, -1, -1);
        // The copy runs only when the parent directory exists after the mkdirs attempt. Otherwise
        // nothing happens and no error is reported.
        if (fileFullPath.getParentFile().exists()) {
            MiuiFileUtils.copyToFile(inputStream, fileFullPath);
            MiuiFileUtils.setPermissions(fileFullPath.getAbsolutePath(), 0774, -1, -1);
        }
    }

    // Returns true only when the command was run synchronously and exited with 0.
    public static boolean run(boolean asynchronous, String command) {
        boolean exitedWithZero = false;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            // In asynchronous mode the process is started but not awaited, so the result stays
            // false even when the command succeeds.
            if (!asynchronous) {
                exitedWithZero = process.waitFor() == 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            exitedWithZero = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            exitedWithZero = false;
        }
        return exitedWithZero;
    }

    public static boolean run(String format, Object... args) {
        // With no args the string runs verbatim, so a literal percent sign is not parsed. For
        // example, run("rm -r '%s'", "/a/") executes rm -r '/a/'.
        if (args.length > 0) {
            format = String.format(format, args);
        }
        return run(false, format);
    }

    public static boolean isApkFirstRun(Context context) {
        // This returns true until setApkFirstRun stores false under the same key.
        return getApkFlagPref(context).getBoolean(getPreferencesKey(context), true);
    }

    private static SharedPreferences getApkFlagPref(Context context) {
        return context.getSharedPreferences("themeapk_pref_flag", Context.MODE_PRIVATE);
    }

    private static String getPreferencesKey(Context context) {
        // For example, a first asset entry "foo" gives the key themeapk_pref_first_run_foo. An
        // empty name gives the bare prefix.
        return "themeapk_pref_first_run_" + getThemeApkFileName(context);
    }

    public static void setApkFirstRun(Context context) {
        SharedPreferences.Editor editor = getApkFlagPref(context).edit();
        editor.putBoolean(getPreferencesKey(context), false);
        // commit writes synchronously, so the flag is saved before this method returns.
        editor.commit();
    }

    public static boolean isInstalled(Context context, String packageName) {
        boolean installed = false;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package throws here, which leaves pi null and the result false.
            e.printStackTrace();
        }
        if(pi != null){
            installed = true;
        }
        return installed;
    }

    public static String getThemeApkFileName(Context context) {
        String packageName = "";
        try {
            AssetManager am = context.getAssets();
            String[] files = am.list("built_in_theme");
            if (files != null) {
                // Only the first entry counts. An empty listing throws on indexing, and the catch
                // leaves the empty string.
                packageName = files[0];
            }
        } catch (Exception e) {
            Log.e("Utils", "getThemeApkFileName failed", e);
        }

        return packageName;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false.
        return activeNetInfo != null && activeNetInfo.isAvailable();
    }

}
