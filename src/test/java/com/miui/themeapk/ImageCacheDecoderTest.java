/*
 * Drives ImageCacheDecoder against real files under the cleared storage folder, using a listener
 * that records each result as text and, like the detail screen, decodes a file once its download
 * succeeds. The fetch test serves a PNG from the JDK's HttpServer on a free loopback port; the
 * cache test decodes three local files into a two-bitmap cache and checks which one is evicted.
 * Results arrive through the main looper after the worker thread runs, so each test waits for the
 * recorded count before asserting.
 */
package com.miui.themeapk;

import static com.miui.themeapk.ThemeDetailActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.themeapk.idA3470159258E4E62B9C1BFB625B12345.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheDecoderTest {
    private final List<String> results = new ArrayList<String>();
    /**
     * Room for two bitmaps, so a third decode must evict one.
     */
    private final ImageCacheDecoder decoder = new ImageCacheDecoder(2);
    private byte[] png;

    @Before
    public void listen() throws Exception {
        Utils.run("rm -rf '%s'", ResourceConstants.MIUI_PATH);
        // The bytes of an image bundled with the app are both served over HTTP and written as
        // local files.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.resource_preview_bg)) {
            png = in.readAllBytes();
        }
        // As the detail screen does: a fetched file is decoded next.
        decoder.regeisterListener(new ImageCacheDecoder.ImageDecodingListener() {
            @Override
            public void handleDownloadResult(boolean result, String localPath, String onlinePath) {
                results.add("download " + result);
                if (result) {
                    // This call gets through only because the path left the in-progress set before
                    // the listener ran.
                    decoder.decodeImageAsync(localPath, onlinePath, 0);
                }
            }

            @Override
            public void handleDecodingResult(boolean result, String localPath, String onlinePath) {
                results.add("decode " + result);
            }
        });
    }

    @Test
    public void missingPreviewIsFetchedFromItsOnlinePath() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/preview.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            String online = "http://127.0.0.1:" + server.getAddress().getPort();
            String local = ResourceConstants.PREVIEW_PATH + "fetched/preview.png";
            decoder.decodeImageAsync(local, online + "/preview.png", 0);
            // Two results are expected: the download, then the decode it triggers.
            waitUntil(() -> results.size() == 2);
            assertEquals(Arrays.asList("download true", "decode true"), results);
            assertTrue(new File(local).isFile());
            assertNotNull(decoder.getBitmap(local));

            // Anything else is answered 404.
            String missing = ResourceConstants.PREVIEW_PATH + "fetched/missing.png";
            // Only /preview.png has a handler, so this fetch fails and no file is written.
            decoder.decodeImageAsync(missing, online + "/missing.png", 1);
            waitUntil(() -> results.size() == 3);
            assertEquals("download false", results.get(2));
            assertFalse(new File(missing).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fullCacheDropsTheBitmapFarthestFromTheCurrentScreen() throws Exception {
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            paths[i] = ResourceConstants.PREVIEW_PATH + "local/" + i + ".png";
            ThemeDetailActivity.writeTo(new ByteArrayInputStream(png), paths[i]);
        }
        // With current index 2, cached indexes 1 and 0 lie 1 and 2 away, so the index-0 bitmap is
        // the one evicted.
        decoder.setCurrentUseBitmapIndex(2);
        // A null online path decodes the existing files directly, with no download.
        decoder.decodeImageAsync(paths[1], null, 1);
        decoder.decodeImageAsync(paths[0], null, 0);
        // Waiting here puts both bitmaps in the cache before the third decode, so that decode
        // finds the cache full.
        waitUntil(() -> results.size() == 2);
        decoder.decodeImageAsync(paths[2], null, 2);
        waitUntil(() -> results.size() == 3);
        assertEquals(Arrays.asList("decode true", "decode true", "decode true"), results);
        // Screen 0 lies farthest from screen 2, though 1 was added first.
        assertNotNull(decoder.getBitmap(paths[1]));
        assertNotNull(decoder.getBitmap(paths[2]));
        assertNull(decoder.getBitmap(paths[0]));
    }
}
