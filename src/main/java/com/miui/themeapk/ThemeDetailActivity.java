/*
 * Shows a theme package's preview images in a horizontally paged screen view, with a button that
 * installs a companion APK or downloads it first. On creation, setupUI reads the theme title from
 * description.xml inside the theme archive. bindScreenView then extracts that archive's preview
 * entries to local files and adds one placeholder image per preview. Bitmaps are filled in lazily:
 * each screen change sets the decoder's current index and decodes that screen and its two
 * neighbours, and decoder callbacks redraw only screens within one step of it. Receivers
 * registered in onResume install a finished download and call reload when the companion package is
 * added or changed.
 */
package com.miui.themeapk;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.themeapk.idA3470159258E4E62B9C1BFB625B12345.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.entity.InputStreamEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThemeDetailActivity extends Activity {
    /**
     * Bundle key under which the current preview screen index is saved and later restored.
     */
    private final String PREVIEW_INDEX = "PREVIEW_INDEX";
    protected TextView mTitleBar, mApplyBtn, mDownloadBtn;
    protected ResourceScreenView mPreview;
    /**
     * Theme archive path with every '/' replaced by '_'; appended to the preview cache root so
     * each archive gets its own flat folder name. Set in loadResourcePreviews.
     */
    protected String mEncodedPath;
    /**
     * Cached preview files last modified before this time are deleted and re-extracted; while it
     * stays 0, only the size check in extract forces re-extraction.
     */
    public long mLastModified = 0;
    /**
     * Entry name prefixes searched under preview/ in the archive, in this order; the order fixes
     * the order of screens, so images for the first prefix come first.
     */
    protected String[] mPrefix = new String[] {
            "preview_lockscreen_", "preview_launcher_", "preview_icons_"
    };
    /**
     * Width of one preview screen: three quarters of the display width in pixels, e.g. 810 on a
     * 1080-pixel-wide display.
     */
    protected int mPreviewWidth;
    /**
     * Screen index to show after binding; restored from saved state, otherwise 0.
     */
    protected int mPreviewOffset;

    /**
     * The receivers are created in onCreate and registered in onResume.
     */
    DownloadManager iManager;
    DownloadReceiver iDownloadReceiver;
    InstallReceiver iInstallReceiver;

    /**
     * Pairs a preview's extracted local path with an online path; bindScreenImageView fills in
     * only localPath, so onlinePath stays null here.
     */
    private class PreviewInfo {
        String localPath;
        String onlinePath;
    }

    /**
     * Replaced on each rebind, with the previous instance cleaned first.
     */
    private ImageCacheDecoder mImageCacheDecoder;

    /**
     * One entry per preview screen, in screen order, so a list index equals the screen index used
     * by mPreview and the decoder.
     */
    private List<PreviewInfo> mPreviewInfos = new ArrayList<PreviewInfo>();
    /**
     * Shared layout for every preview container: mPreviewWidth wide and full parent height.
     */
    private ViewGroup.LayoutParams mNormalParams;
    private String mPath;
    /**
     * Guards onResume so the receivers are registered once per instance, not on every resume.
     */
    private boolean mReceiversRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_detail);

        iManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        iDownloadReceiver = new DownloadReceiver();
        iInstallReceiver = new InstallReceiver();

        // Must be set before bindScreenView, which opens this screen.
        if (savedInstanceState != null) {
            mPreviewOffset = savedInstanceState.getInt(PREVIEW_INDEX);
        }

        // setupUI must run first because binding uses mPreview and mNormalParams, which it
        // creates.
        setupUI();
        bindScreenView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPreview != null) {
            outState.putInt(PREVIEW_INDEX, mPreview.getCurrentScreenIndex());
        }
    }

    protected void setupUI() {
        mPreview = (ResourceScreenView)findViewById(R.id.previews);
        mPreview.setOverScrollRatio(0.2f);
        mPreview.setOvershootTension(0f);
        mPreview.setScreenAlignment(ScreenView.SCREEN_ALIGN_CENTER);
        // Each screen change decodes images for the new screen and its neighbours.
        mPreview.setScreenChangeListener(new ResourceScreenView.ScreenChangeListener() {
            @Override
            public void snapToScreen(int whichScreen) {
                initImageForScreenView(whichScreen);
            }
        });
        // Places the seek bar horizontally centred at the bottom, 20 pixels above the edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        int margin = 20;
        params.setMargins(0, 0 ,0 , margin);
        mPreview.setSeekBarPosition(params);
        mPreviewWidth = getResources().getDisplayMetrics().widthPixels * 3 / 4;

        mNormalParams = new ViewGroup.LayoutParams(mPreviewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        String title = getString(R.string.resource_apply);
        mApplyBtn = (TextView) findViewById(R.id.applyButton);
        mApplyBtn.setText(title);
        // The apply button stays hidden; only the download button is active.
        mApplyBtn.setVisibility(View.GONE);

        title = getString(R.string.resource_update);
        mDownloadBtn = (TextView) findViewById(R.id.downloadButton);
        mDownloadBtn.setText(title);
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the APK is already in the app's external files directory, it is installed
                // directly; the file name matches the download destination set in downLoadFile.
                File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + "MiHome2.apk");
                if (file.exists()) {
                    installApk(file);
                } else {
                    String text = getString(R.string.download_tip);
                    downloadTip(text);
                    downLoadFile("https://downloads.example/mihome/MiHome2_themeapk_latest.apk");
                }
            }
        });

        mTitleBar = (TextView) findViewById(R.id.title);
        String themeName = "";
        // On any failure themeName stays empty, so the title shows only the theme_title string.
        String filePath = Utils.THEME_PATH + Utils.getThemeApkFileName(this);
        InputStream inStream = null;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(filePath);
            ZipEntry fileEntry = zipfile.getEntry("description.xml");
            if (fileEntry != null) {
                inStream = zipfile.getInputStream(fileEntry);
                themeName = getThemeDescription(inStream);
            }
        } catch (FileNotFoundException e1) {
            Log.e("ThemeDetailActivity", "File Not Found Exception ", e1);
        } catch (Exception e2) {
            Log.e("ThemeDetailActivity", "Exception ", e2);
        } finally {
            // Closes the entry stream and then the archive, each in its own try, so one failure
            // does not skip the other close.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e3) {
                    Log.e("ThemeDetailActivity", "IOException ", e3);
                }
            }
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e3) {
                    Log.e("ThemeDetailActivity", "IOException ", e3);
                }
            }
        }
        title = getString(R.string.theme_title);
        mTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleBar.setText(themeName + title);
    }

    private void downloadTip(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Cleans the previous decoder's cache, then creates a new decoder and routes its callbacks
     * back to the screens.
     */
    private void initImageDecoder() {
        if (mImageCacheDecoder != null) {
            mImageCacheDecoder.clean(true);
        }
        mImageCacheDecoder = new ImageCacheDecoder(10);
        mImageCacheDecoder.regeisterListener(new ImageCacheDecoder.ImageDecodingListener() {
            @Override
            public void handleDownloadResult(boolean result, String localPath, String onlinePath) {
                int screenIndex = getScreenViewIndexForPreviewImage(localPath);
                if (screenIndex < 0 || !isVisiableScreen(screenIndex)) {
                    return;
                }
                if (result) {
                    mImageCacheDecoder.decodeImageAsync(localPath, onlinePath, screenIndex);
                } else {
                    Toast.makeText(ThemeDetailActivity.this, R.string.download_preview_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleDecodingResult(boolean result, String localPath, String onlinePath) {
                if (!result) {
                    return;
                }
                int screenIndex = getScreenViewIndexForPreviewImage(localPath);
                if (screenIndex < 0 || !isVisiableScreen(screenIndex)) {
                    return;
                }
                decodeImageForScreenView(screenIndex);
            }
        });
    }

    /**
     * True for the current screen and its direct neighbours: with current index 4, screens 3, 4
     * and 5 qualify, while 2 and 6 do not.
     */
    private boolean isVisiableScreen(int screen) {
        return Math.abs(screen - mImageCacheDecoder.getCurrentUseBitmapIndex()) < 2;
    }

    /**
     * Linear search; the first match wins for duplicate paths, and -1 means no screen shows this
     * file.
     */
    private int getScreenViewIndexForPreviewImage(String imageLocalPath) {
        for (int i = 0; i < mPreviewInfos.size(); i++) {
            PreviewInfo pInfo = mPreviewInfos.get(i);
            if (pInfo == null) {
                continue;
            }
            if (TextUtils.equals(pInfo.localPath, imageLocalPath)) {
                return i;
            }
        }
        return -1;
    }

    private void initImageForScreenView(int currentScreen) {
        // Sets the current index first so the callbacks' visibility checks use it, then decodes
        // the current screen before its right and left neighbours. Out-of-range neighbours such as
        // -1 are rejected by decodeImageForScreenView.
        mImageCacheDecoder.setCurrentUseBitmapIndex(currentScreen);
        decodeImageForScreenView(currentScreen + 0);
        decodeImageForScreenView(currentScreen + 1);
        decodeImageForScreenView(currentScreen - 1);
    }

    private void decodeImageForScreenView(int screenViewIndex) {
        // Skips indices outside the preview list and null entries.
        if (screenViewIndex < 0 || screenViewIndex >= mPreviewInfos.size() || mPreviewInfos.get(screenViewIndex) == null) {
            return;
        }

        PreviewInfo pInfo = mPreviewInfos.get(screenViewIndex);
        String localPath = pInfo.localPath;
        String onlinePath = pInfo.onlinePath;
        Bitmap bitmap = mImageCacheDecoder.getBitmap(localPath);
        if (bitmap != null) {
            // Each screen is the container built in addImageView, whose first child is the
            // ImageView.
            ImageView imageView = (ImageView) ((ViewGroup) mPreview.getScreen(screenViewIndex)).getChildAt(0);
            imageView.setImageBitmap(bitmap);
        } else {
            // Not cached yet; the result arrives later through handleDecodingResult.
            mImageCacheDecoder.decodeImageAsync(localPath, onlinePath, screenViewIndex);
        }
    }

    /**
     * Wraps the image in a container sized by mNormalParams and appends it as the next screen.
     */
    private void addImageView(ImageView imageView) {
        FrameLayout imageContainer = new FrameLayout(this);
        imageContainer.addView(imageView);
        enterNormalMode(imageContainer);
        mPreview.addView(imageContainer, mNormalParams);
    }

    private void enterNormalMode(View imageContainer) {
        imageContainer.setLayoutParams(mNormalParams);
        // Leaves 6 pixels on each side and 60 at the bottom.
        imageContainer.setPadding(6, 0, 6, 60);
        imageContainer.setBackgroundResource(0);

        ImageView imageView = (ImageView) ((ViewGroup) imageContainer).getChildAt(0);
        imageView.setAdjustViewBounds(true);
        // The empty listener makes the image clickable but gives it no action.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    protected void bindScreenView() {
        // Clearing first keeps a rebind from duplicating screens.
        mPreview.removeAllScreens();

        bindScreenImageView();
        // The seek bar appears only when there is more than one screen to page through.
        mPreview.setSeekBarVisibility(mPreview.getScreenCount() > 1 ? View.VISIBLE : View.GONE);
        mPreview.setCurrentScreen(mPreviewOffset);
    }

    private void bindScreenImageView() {
        // A fresh decoder and an empty list keep indices in mPreviewInfos aligned with the screens
        // added below.
        initImageDecoder();
        mPreviewInfos.clear();
        List<String> localPreview = loadResourcePreviews();
        if (localPreview != null) {
            // At most 15 previews become screens, although loadResourcePreviews can return up to
            // 30: three prefixes with ten indices each.
            final int count = Math.min(15, localPreview.size());
            final ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.drawable.resource_preview_bg);
                imageView.setLayoutParams(imageParams);

                String localPath = localPreview.get(i);
                File file = new File(localPath);
                // Removes an extracted file older than mLastModified; the screen and path are
                // still added.
                if (file.exists() && file.lastModified() < mLastModified) {
                    file.delete();
                }

                addImageView(imageView);
                PreviewInfo pInfo = new PreviewInfo();
                pInfo.localPath = localPath;
                mPreviewInfos.add(pInfo);
            }

            // With no previews, one non-clickable empty placeholder is shown, and no PreviewInfo
            // is added for it.
            if (count == 0) {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.drawable.resource_preview_empty);
                imageView.setLayoutParams(imageParams);

                addImageView(imageView);
                imageView.setClickable(false);
            } else {
                // Starts decoding at the restored screen and its neighbours.
                initImageForScreenView(mPreviewOffset);
            }
        }
    }

    /**
     * Collects local paths of extracted preview images, prefix by prefix in mPrefix order; if the
     * archive cannot be opened, the list is empty.
     */
    protected ArrayList<String> loadResourcePreviews() {
        String filePath = Utils.THEME_PATH + Utils.getThemeApkFileName(this);

        mPath = filePath;
        // For example, a path such as /x/y.apk becomes _x_y.apk.
        mEncodedPath = filePath.replace('/', '_');

        ArrayList<String> preview = new ArrayList<String>();
        try {
            ZipFile zipfile = new ZipFile(mPath);
            for (int i = 0; i < mPrefix.length; ++i) {
                String prefix = "preview/";
                // An empty prefix would search for preview/ followed directly by the number.
                if (!TextUtils.isEmpty(mPrefix[i])) {
                    prefix = prefix + mPrefix[i];
                }
                ArrayList<String> biglist = loadPreviews(zipfile, prefix);
                preview.addAll(biglist);
            }
            zipfile.close();
        } catch (IOException e1) {
            Log.e("ThemeDetailActivity", "IOException ", e1);
        }
        return preview;
    }

    protected ArrayList<String> loadPreviews(ZipFile zipfile, String prefix) {
        ArrayList<String> result = new ArrayList<String>();
        // Tries indices 0 to 9. For each one, the .jpg entry is preferred and the .png is checked
        // only when the .jpg is absent; a missing index is skipped rather than ending the search.
        // For example, preview/preview_icons_ tries preview/preview_icons_0.jpg, then
        // preview/preview_icons_0.png.
        for (int i = 0; i < 10; i++) {
            if (!loadPreview(zipfile, String.format("%s%d.jpg", prefix, i), result)) {
                loadPreview(zipfile, String.format("%s%d.png", prefix, i), result);
            }
        }
        return result;
    }

    /**
     * Returns false without touching the list when the entry is absent.
     */
    protected boolean loadPreview(ZipFile zipfile, String name, ArrayList<String> list) {
        ZipEntry entry = zipfile.getEntry(name);
        if (entry == null) {
            return false;
        }
        list.add(extract(zipfile, entry, name));
        return true;
    }

    /**
     * Mirrors the entry path under the preview cache folder. An existing file is reused unless it
     * is older than mLastModified or its length differs from the entry's uncompressed size; an
     * unknown size of -1 never matches, so such entries are rewritten every time. The local path
     * is returned even if writing fails.
     */
    protected String extract(ZipFile zipfile, ZipEntry entry, String path) {
        String localPath = getPreviewPathPrefix() + File.separator + path;
        File file = new File(localPath);
        if (file.exists() && (file.lastModified() < mLastModified || file.length() != entry.getSize())) {
            file.delete();
        }
        if (!file.exists()) {
            try {
                writeTo(zipfile.getInputStream(entry), localPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return localPath;
    }

    /**
     * Creates parent directories, copies the whole stream into the file through buffers, and sets
     * permissions 0775. It then stamps the file with the current time so later mLastModified
     * checks see it as fresh. Errors are logged, not thrown.
     */
    public static void writeTo(InputStream is, String filename) {
        try {
            ExtraFileUtils.mkdirs(new File(filename).getParentFile(), 0775, -1, -1);
            // A length of -1 means unknown, so the entity copies until the end of the stream.
            InputStreamEntity inputEntity = new InputStreamEntity(new BufferedInputStream(is), -1);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
            FileUtils.setPermissions(filename, 0775, -1, -1);
            inputEntity.writeTo(out);
            out.close();
            is.close();
            new File(filename).setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            Log.e("ThemeDetailActivity", "IOException ", e);
        }
    }

    protected String getPreviewPathPrefix() {
        return ExtraFileUtils.standardizeFolderPath(ResourceConstants.PREVIEW_PATH + mEncodedPath);
    }

    /**
     * Shows a toast for the first failing check, network or external storage. Otherwise it
     * enqueues a download over mobile or Wi-Fi to the same file name that the click handler and
     * DownloadReceiver look for, and disables the button until the receiver sees completion.
     */
    private void downLoadFile(String url) {
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.online_no_network, Toast.LENGTH_SHORT).show();
        } else if (!ThemeUtils.isSDcardExist()) {
            Toast.makeText(this, R.string.insert_sd_card,Toast.LENGTH_SHORT).show();
        } else {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            req.setShowRunningNotification(true);
            req.setVisibleInDownloadsUi(true);
            req.setDestinationInExternalFilesDir(this, null, "MiHome2.apk");
            iManager.enqueue(req);
            mDownloadBtn.setEnabled(false);
        }
    }

    /**
     * Null files and names not ending in .apk are ignored; otherwise a view intent with the APK
     * MIME type is started.
     */
    protected void installApk(File file) {
        if(file == null || !file.toString().endsWith(".apk")) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // The package data scheme is required for package added or changed broadcasts to match
        // this filter.
        if (!mReceiversRegistered) {
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(iDownloadReceiver, downloadFilter);

            IntentFilter installFilter = new IntentFilter();
            installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            installFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            installFilter.addDataScheme("package");
            registerReceiver(iInstallReceiver, installFilter);
            mReceiversRegistered = true;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if(iDownloadReceiver != null) {
            unregisterReceiver(iDownloadReceiver);
        }
        if(iInstallReceiver != null) {
            unregisterReceiver(iInstallReceiver);
        }
        super.onDestroy();
    }

    /**
     * Opens the theme archive with type application/mtz in a named activity of the companion
     * package and shows a toast if that activity is absent. This activity finishes in either case.
     */
    public void reload() {
        String filePath = Utils.THEME_PATH + Utils.getThemeApkFileName(this);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/mtz");
        intent.setClassName("com.miui.mihome2", "com.android.thememanager.ThemeResourceDetailActivity");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Returns the text of the first title element. If parsing fails, or no title exists so that
     * item(0) is null and getTextContent throws, the exception is caught and an empty string is
     * returned.
     */
    public String getThemeDescription(InputStream inStream) {
        String text = "";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(inStream);
            NodeList titleNodes = document.getElementsByTagName("title");
            Node titleNode = titleNodes.item(0);
            text = titleNode.getTextContent();
        } catch (Exception e) {
            Log.e("ThemeDetailActivity", "Exception ", e);
        }
        return text;
    }

    /**
     * Looks up the finished download's status by its id and re-enables the button. On success it
     * installs the fixed-path APK; otherwise it deletes any file at that path and shows a toast.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                File downLoadFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + "MiHome2.apk");
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downId);
                Cursor cursor = iManager.query(query);
                try {
                    // If the id has no record, the cursor is empty and nothing happens, so the
                    // button stays disabled.
                    if (cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusIndex);
                        mDownloadBtn.setEnabled(true);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            installApk(downLoadFile);
                        } else {
                            if(downLoadFile != null && downLoadFile.exists()) {
                                downLoadFile.delete();
                                String text = getString(R.string.download_failed);
                                downloadTip(text);
                            }
                        }
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Uses contains on the data string, so any package name that includes the companion package
     * name also triggers reload.
     */
    class InstallReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED))
                    && intent.getDataString().contains("com.miui.mihome2")) {
                reload();
            }
        }
    }
}
