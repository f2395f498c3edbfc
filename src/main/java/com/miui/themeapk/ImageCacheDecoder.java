/*
 * Loads each image on one worker thread shared by all decoders. If the local file is missing and
 * an online path is given, the file is downloaded; otherwise it is decoded. Results return on the
 * main looper, where the path leaves the in-progress set, a decoded bitmap enters the cache and
 * the registered listener is told. A download never decodes, so the listener must call
 * decodeImageAsync again to get the bitmap. Once mCacheSize bitmaps are held, adding a new path
 * first evicts the one whose index lies farthest from the index given to setCurrentUseBitmapIndex.
 */
package com.miui.themeapk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Decodes images off the UI thread, fetching a missing one from its online path first, and
 * keeps the decoded bitmaps nearest to the screen in use.
 */
public class ImageCacheDecoder {

    public interface ImageDecodingListener {
        void handleDownloadResult(boolean result, String localPath, String onlinePath);

        void handleDecodingResult(boolean result, String localPath, String onlinePath);
    }

    // One worker thread for all decoders, so that images are fetched and decoded one at a time.
    private static final Executor sWorker = Executors.newSingleThreadExecutor();

    /**
     * Bitmap count at which adding a new path forces an eviction in putBitmap.
     */
    private final int mCacheSize;
    private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    /**
     * Holds the same keys as mBitmaps, with the index each bitmap was decoded for; eviction
     * measures these against mCurrentUseBitmapIndex.
     */
    private final Map<String, Integer> mIndexes = new HashMap<String, Integer>();
    // Paths being downloaded or decoded; touched on the UI thread only.
    private final Set<String> mWorking = new HashSet<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageDecodingListener mListener;
    private int mCurrentUseBitmapIndex;

    public ImageCacheDecoder(int cacheSize) {
        mCacheSize = cacheSize;
    }

    public void regeisterListener(ImageDecodingListener listener) {
        mListener = listener;
    }

    public void decodeImageAsync(final String localPath, final String onlinePath, final int index) {
        // A path already being fetched or decoded is not queued again; the call is dropped, not
        // deferred.
        if (!mWorking.add(localPath)) {
            return;
        }
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                // A download happens only when the file is absent and there is somewhere to fetch
                // it from; with a null online path, a missing file goes straight to decoding and
                // is reported as a failed decode.
                if (!new File(localPath).exists() && onlinePath != null) {
                    final boolean result = download(localPath, onlinePath);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the path before the listener runs lets the listener queue a
                            // decode of the new file.
                            mWorking.remove(localPath);
                            if (mListener != null) {
                                mListener.handleDownloadResult(result, localPath, onlinePath);
                            }
                        }
                    });
                    return;
                }
                // Null when the file is missing or is not a decodable image.
                final Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWorking.remove(localPath);
                        if (bitmap != null) {
                            putBitmap(localPath, bitmap, index);
                        }
                        if (mListener != null) {
                            mListener.handleDecodingResult(bitmap != null, localPath, onlinePath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Success means a file exists at the local path after writing; a null stream or an IOException
     * gives false.
     */
    private static boolean download(String localPath, String onlinePath) {
        try {
            InputStream is = OnlineService.getInstance().getUrlInputStream(onlinePath);
            if (is == null) {
                return false;
            }
            ThemeDetailActivity.writeTo(is, localPath);
            return new File(localPath).exists();
        } catch (IOException e) {
            Log.e("ImageCacheDecoder", "download failed: " + onlinePath, e);
            return false;
        }
    }

    private void putBitmap(String localPath, Bitmap bitmap, int index) {
        // Eviction happens only when a new key enters a full cache; replacing a cached path keeps
        // the size.
        if (!mBitmaps.containsKey(localPath) && mBitmaps.size() >= mCacheSize) {
            // The bitmap lying farthest from the screen in use goes first.
            String farthest = null;
            for (Map.Entry<String, Integer> entry : mIndexes.entrySet()) {
                // Example: with cache size 2, current index 2 and cached indexes 0 and 1, the
                // distances are 2 and 1, so the index-0 bitmap goes; on a tie the entry met first
                // in HashMap order is kept as the choice.
                if (farthest == null || Math.abs(entry.getValue() - mCurrentUseBitmapIndex)
                        > Math.abs(mIndexes.get(farthest) - mCurrentUseBitmapIndex)) {
                    farthest = entry.getKey();
                }
            }
            // The evicted bitmap is dropped from the cache but not recycled.
            mBitmaps.remove(farthest);
            mIndexes.remove(farthest);
        }
        mBitmaps.put(localPath, bitmap);
        mIndexes.put(localPath, index);
    }

    public Bitmap getBitmap(String localPath) {
        return mBitmaps.get(localPath);
    }

    /**
     * Affects only which bitmap the next eviction picks; nothing already cached is dropped.
     */
    public void setCurrentUseBitmapIndex(int index) {
        mCurrentUseBitmapIndex = index;
    }

    public int getCurrentUseBitmapIndex() {
        return mCurrentUseBitmapIndex;
    }

    /**
     * With recycle, every cached bitmap is recycled, so bitmaps handed out by getBitmap must not
     * be drawn afterwards; decodes already queued can still add bitmaps later.
     */
    public void clean(boolean recycle) {
        if (recycle) {
            for (Bitmap bitmap : mBitmaps.values()) {
                bitmap.recycle();
            }
        }
        mBitmaps.clear();
        mIndexes.clear();
    }
}
