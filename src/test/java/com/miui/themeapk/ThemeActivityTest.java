/*
 * Launches ThemeActivity as the launcher does, under Robolectric, and checks what it does with the
 * bundled theme: whether the theme file is copied and the first-run flag cleared, which activity
 * it starts and with what intent, and which toast or dialog it shows. Installed packages are faked
 * through the shadow package manager and card state through ShadowEnvironment, and each test
 * starts with the storage folder removed. The cases cover no card, a theme manager reached by its
 * detail activity or only its tab activity, a refused start, an older SDK, and the launcher
 * package.
 */
package com.miui.themeapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.miui.themeapk.idA3470159258E4E62B9C1BFB625B12345.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    /**
     * Package names the activity looks for; DETAIL is the class expected under either package.
     */
    static final String THEME_MANAGER = "com.android.thememanager";
    static final String LAUNCHER = "com.miui.mihome2";
    static final String DETAIL = "com.android.thememanager.ThemeResourceDetailActivity";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearStorage() {
        Utils.run("rm -rf '%s'", ResourceConstants.MIUI_PATH);
    }

    static Activity launch() {
        // setup takes the activity through create, start and resume, so everything it does on
        // launch has happened by the time it returns.
        return Robolectric.buildActivity(ThemeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private File themeFile() {
        return new File(Utils.THEME_PATH + Utils.getThemeApkFileName(app));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering a bare PackageInfo is enough for the package manager to report the package
        // as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void assertThemeHandedTo(Intent intent, String packageName, String className) {
        // The handoff must name the exact component, point at the copied file by a file URI and
        // carry the application/mtz type.
        assertEquals(new ComponentName(packageName, className), intent.getComponent());
        assertEquals(Uri.fromFile(themeFile()), intent.getData());
        assertEquals("application/mtz", intent.getType());
    }

    @Test
    public void firstLaunchCopiesTheThemeAndOpensTheDetailScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = launch();

        assertEquals("plain.mtz", themeFile().getName());
        assertTrue(themeFile().isFile());
        // The first-run flag is cleared once the copy is made.
        assertFalse(Utils.isApkFirstRun(app));
        assertEquals(ThemeDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With the flag cleared, a second launch copies nothing, even though the file is gone.
        themeFile().delete();
        launch();
        assertFalse(themeFile().exists());
    }

    @Test
    public void withoutCardNothingIsCopiedUntilACardIsMounted() {
        launch();
        // With no mounted card there is a toast, no file, and the first-run flag stays set, so a
        // later launch tries again.
        assertEquals(app.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
        assertFalse(themeFile().exists());
        assertTrue(Utils.isApkFirstRun(app));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        assertTrue(themeFile().isFile());
    }

    @Test
    public void themeManagerGetsTheThemeFileOrItsTabActivity() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install(THEME_MANAGER);
        Activity activity = launch();
        assertTrue(themeFile().isFile());
        // With only the package registered and activity checks off, the detail component is
        // started as named.
        assertThemeHandedTo(shadowOf(activity).getNextStartedActivity(), THEME_MANAGER, DETAIL);
        assertTrue(activity.isFinishing());

        // Only the tab activity is there: the detail activity is not found.
        String tab = "com.android.thememanager.ThemeResourceTabActivity";
        // This filter lets the tab activity resolve a VIEW intent for an application/mtz file URI.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/mtz");
        filter.addDataScheme("file");
        ComponentName tabActivity = new ComponentName(THEME_MANAGER, tab);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tabActivity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tabActivity, filter);
        // From here, a start that no activity resolves fails, so the detail component is not found
        // and the tab activity is used instead.
        shadowOf(app).checkActivities(true);
        activity = launch();
        assertThemeHandedTo(shadowOf(activity).getNextStartedActivity(), THEME_MANAGER, tab);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLaunchOfTheThemeManagerToasts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install(THEME_MANAGER);
        // Every start that reaches the instrumentation throws, as a permission denial would.
        ActivityThread.currentActivityThread().getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                throw new SecurityException("Permission Denial");
            }
        });
        Activity activity = launch();
        // The refusal is reported with the not-found toast, and the activity still finishes.
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeManagerBeforeIcsShowsTheTipDialog() {
        install(THEME_MANAGER);
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be SDK 13, with no card mounted; the finally block restores the real value,
        // which other tests share.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            Activity activity = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog can't be dismissed by a touch outside it, and nothing is started while it
            // shows.
            assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets anything the click posted run before the activity is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void launcherGetsTheThemeFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install(LAUNCHER);
        Activity activity = launch();
        // The launcher is handed the theme under the same DETAIL class name.
        assertThemeHandedTo(shadowOf(activity).getNextStartedActivity(), LAUNCHER, DETAIL);
        assertTrue(activity.isFinishing());
    }
}
