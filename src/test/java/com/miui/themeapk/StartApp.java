package com.miui.themeapk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as a tap on its launcher icon does, on a device with the SD card
 * mounted and neither the theme manager nor the launcher installed, and shows the screen it
 * opens: its text on the console and its picture in target/screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without a mounted card the theme is not copied and the detail screen does not open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ThemeDetailActivity detail = ThemeDetailActivityTest.openDetail().get();
        // The previews are decoded off the main thread.
        Thread.sleep(500);
        // Runs the posted decode results so that the previews appear in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + detail.mTitleBar.getText());
        System.out.println("previews: " + detail.mPreview.getScreenCount()
                + ", showing " + (detail.mPreview.getCurrentScreenIndex() + 1));
        System.out.println("apply button shown: " + (detail.mApplyBtn.getVisibility() == View.VISIBLE));
        System.out.println("button: " + detail.mDownloadBtn.getText());

        // The decor view covers the whole window, title bar included.
        View screen = detail.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class gives real pixels here.
        screen.draw(new Canvas(picture));
        // Relative to the working directory, which Maven sets to the project root.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
