/*
 * Robolectric tests that drive the theme detail screen the way a user reaches it: from the intent
 * the launched theme list starts. They check the title, the preview pager and its lazy decoding,
 * and the fallback for a theme with no previews. They also cover the download button's network and
 * storage checks, how download-complete broadcasts are handled, and the handoff to the launcher
 * once it is installed. Every test starts from the storage state set by clearStorage, and the
 * helpers poll the main looper so that work posted back to the UI thread runs before the
 * assertions.
 */
package com.miui.themeapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.themeapk.idA3470159258E4E62B9C1BFB625B12345.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeDetailActivityTest {

    /**
     * Deletes everything under MIUI_PATH so files written by one test cannot leak into the next.
     * It also marks external storage as mounted again, because the download test unmounts it
     * partway through.
     */
    @Before
    public void clearStorage() {
        Utils.run("rm -rf '%s'", ResourceConstants.MIUI_PATH);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches the app as a user does and opens the detail screen that it starts. */
    static ActivityController<ThemeDetailActivity> openDetail() {
        // Using the intent the list screen actually started keeps its extras identical to the
        // app's own. setup() then takes the activity through create, start and resume.
        Intent detail = shadowOf(ThemeActivityTest.launch()).getNextStartedActivity();
        return Robolectric.buildActivity(ThemeDetailActivity.class, detail).setup();
    }

    /**
     * Polls at most 500 times with a 10 ms sleep, about five seconds in all. Each round idles the
     * main looper so results posted back from background decoding get delivered; the final assert
     * fails the test if the condition never holds.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ImageView preview(ThemeDetailActivity activity, int screen) {
        // Each pager screen is a ViewGroup whose first child is the preview image.
        return (ImageView) ((ViewGroup) activity.mPreview.getScreen(screen)).getChildAt(0);
    }

    static int createdFrom(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static boolean decoded(ThemeDetailActivity activity, int screen) {
        // A resource id of -1 means the drawable was not built from a resource, so it is a decoded
        // preview bitmap rather than the placeholder background.
        return createdFrom(preview(activity, screen)) == -1;
    }

    @Test
    public void detailScreenShowsTheThemeAndItsPreviews() throws Exception {
        ThemeDetailActivity activity = openDetail().get();

        // The title bar shows the theme's title followed by the theme_title string.
        assertEquals("Plain" + activity.getString(R.string.theme_title), activity.mTitleBar.getText().toString());
        assertEquals(View.GONE, activity.mApplyBtn.getVisibility());
        assertEquals(3, activity.mPreview.getScreenCount());
        // Index 3 is the child after the three screens; with a single screen the next test finds
        // the equivalent child hidden.
        assertEquals(View.VISIBLE, activity.mPreview.getChildAt(3).getVisibility());
        String[] previews = new File(activity.getPreviewPathPrefix(), "preview").list();
        assertEquals(3, previews.length);
        assertTrue(activity.getPreviewPathPrefix().startsWith(ResourceConstants.PREVIEW_PATH));

        // The current screen and its neighbour are decoded; the third still shows the background.
        waitUntil(() -> decoded(activity, 0) && decoded(activity, 1));
        assertEquals(60, preview(activity, 0).getDrawable().getIntrinsicWidth());
        assertEquals(R.drawable.resource_preview_bg, createdFrom(preview(activity, 2)));
    }

    @Test
    public void themeWithoutPreviewsShowsTheEmptyPreview() throws Exception {
        openDetail();
        // The first open runs before this write. The write then replaces plain.mtz with an archive
        // holding only description.xml, so the second open finds a title but no preview entries.
        File theme = new File(Utils.THEME_PATH, "plain.mtz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(theme))) {
            zip.putNextEntry(new ZipEntry("description.xml"));
            zip.write("<theme><title>Bare</title></theme>".getBytes("UTF-8"));
        }
        ThemeDetailActivity activity = openDetail().get();

        assertEquals("Bare" + activity.getString(R.string.theme_title), activity.mTitleBar.getText().toString());
        // With nothing to preview, the pager still has one screen, showing the empty-preview
        // drawable.
        assertEquals(1, activity.mPreview.getScreenCount());
        assertEquals(R.drawable.resource_preview_empty, createdFrom(preview(activity, 0)));
        assertEquals(View.GONE, activity.mPreview.getChildAt(1).getVisibility());
    }

    @Test
    public void updateButtonDownloadsTheLauncherOrInstallsIt() throws Exception {
        ThemeDetailActivity activity = openDetail().get();
        // The shadow counts enqueued requests, so the test can tell whether a click started a
        // download.
        ShadowDownloadManager downloads = shadowOf(activity.iManager);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a network or an SD card nothing is enqueued, and the button stays usable.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.mDownloadBtn.performClick();
        assertEquals(activity.getString(R.string.online_no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.mDownloadBtn.performClick();
        assertEquals(activity.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
        // Neither the no-network click nor the no-card click reached the download manager.
        assertEquals(0, downloads.getRequestCount());
        assertTrue(activity.mDownloadBtn.isEnabled());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.mDownloadBtn.performClick();
        assertEquals(1, downloads.getRequestCount());
        assertEquals(activity.getString(R.string.download_tip), ShadowToast.getTextOfLatestToast());
        // The button stays disabled while a download is pending, which stops a second request.
        assertFalse(activity.mDownloadBtn.isEnabled());

        File apk = apk(activity);
        // An empty file is enough: once the apk exists, a click opens the installer and the
        // request count stays at 1.
        new FileOutputStream(apk).close();
        activity.mDownloadBtn.performClick();
        assertInstallerOpened(activity, apk);
        assertEquals(1, downloads.getRequestCount());
    }

    static File apk(Activity activity) {
        return new File(activity.getExternalFilesDir(null), "MiHome2.apk");
    }

    static void assertInstallerOpened(Activity activity, File apk) {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void completedDownloadIsInstalledAndAFailedOneDeleted() throws Exception {
        ThemeDetailActivity activity = openDetail().get();
        activity.mDownloadBtn.performClick();
        long id;
        // The one enqueued download is read back through a query to learn the id the activity will
        // receive in broadcasts.
        try (Cursor enqueued = activity.iManager.query(new DownloadManager.Query())) {
            assertTrue(enqueued.moveToFirst());
            id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        // The shadow request lets the test set the status the activity reads when the completion
        // broadcast arrives.
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(shadowOf(activity.iManager).getRequest(id));
        assertEquals("https", download.getUri().getScheme());

        // A failed download can be tried again.
        File apk = apk(activity);
        // The file is created first so the failure path can be seen deleting it.
        new FileOutputStream(apk).close();
        download.setStatus(DownloadManager.STATUS_FAILED);
        completeDownload(activity, id);
        assertFalse(apk.exists());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.mDownloadBtn.isEnabled());

        activity.mDownloadBtn.performClick();
        // The status is set on the request found earlier, and that same id is broadcast again.
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(activity, id);
        assertTrue(activity.mDownloadBtn.isEnabled());
        assertInstallerOpened(activity, apk(activity));
    }

    private static void completeDownload(Activity activity, long id) {
        // The broadcast only reaches the activity's receiver when the main looper is idled, so the
        // assertions run after it has been handled.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installedLauncherGetsTheTheme() {
        // Paused and resumed, the screen still hands the theme over once.
        ThemeDetailActivity activity = openDetail().pause().resume().get();
        // A package-added broadcast for the launcher's package is what starts the handoff.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.miui.mihome2")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(ThemeActivityTest.LAUNCHER, ThemeActivityTest.DETAIL), intent.getComponent());
        assertEquals(Uri.fromFile(new File(Utils.THEME_PATH, "plain.mtz")), intent.getData());
        assertEquals("application/mtz", intent.getType());
        // After handing the theme to the launcher, the detail screen finishes itself.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
