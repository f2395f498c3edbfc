/*
 * Exercises the detail screen's preview ScreenView under Robolectric through synthetic touch
 * events and seek-bar clicks. Each test checks the current index, the scroll position after
 * snapping, the seek-mark colours and which previews have been decoded. Every test starts from
 * cleared storage with the card mounted and the detail activity open, and measures scroll
 * positions from the starting one.
 */
package com.miui.themeapk;

import static com.miui.themeapk.ThemeDetailActivityTest.decoded;
import static com.miui.themeapk.ThemeDetailActivityTest.openDetail;
import static com.miui.themeapk.ThemeDetailActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenViewTest {
    private ActivityController<ThemeDetailActivity> controller;
    private ScreenView screens;

    @Before
    public void openDetailScreen() {
        Utils.run("rm -rf '%s'", ResourceConstants.MIUI_PATH);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = openDetail();
        screens = controller.get().mPreview;
    }

    /**
     * down is the gesture's start time and last the time of the latest event; touch stamps each
     * event with both.
     */
    private long down, last;

    /** Touches x and drags dx in the given time, in steps of 10 ms. */
    private void drag(int x, int dx, long millis) {
        down = last = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x);
        for (long t = 10; t <= millis; t += 10) {
            last = down + t;
            // Moves are spread evenly: drag(200, -100, 100) sends x = 190, 180, and so on down to
            // 100, at 10 ms steps.
            touch(MotionEvent.ACTION_MOVE, x + dx * t / millis);
        }
    }

    private void touch(int action, float x) {
        screens.dispatchTouchEvent(MotionEvent.obtain(down, last, action, x, screens.getHeight() / 2, 0));
    }

    private void settle() {
        // Advancing the looper a second outlasts any snap, so the next computeScroll lands on the
        // final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screens.computeScroll();
    }

    private int markColor(int screen) {
        // The seek bar is the child right after the screens.
        ViewGroup seekBar = (ViewGroup) screens.getChildAt(screens.getScreenCount());
        return ((ColorDrawable) seekBar.getChildAt(screen).getBackground()).getColor();
    }

    @Test
    public void swipeShowsTheNextPreview() throws Exception {
        ThemeDetailActivity activity = controller.get();
        waitUntil(() -> decoded(activity, 1));
        assertFalse(decoded(activity, 2));
        int start = screens.getScrollX();

        // A 100 px drag in 100 ms is a fling to the left, so the release moves on to the next
        // screen.
        drag(200, -100, 100);
        touch(MotionEvent.ACTION_UP, 100);
        settle();
        assertEquals(1, screens.getCurrentScreenIndex());
        // Screens lie edge to edge, so one step equals the first screen's width.
        assertEquals(start + screens.getScreen(0).getWidth(), screens.getScrollX());
        assertNotEquals(markColor(0), markColor(1));
        waitUntil(() -> decoded(activity, 2));

        // The current preview must survive recreating the activity.
        controller.recreate();
        assertEquals(1, controller.get().mPreview.getCurrentScreenIndex());
    }

    @Test
    public void slowDragsSnapToTheNearestScreenWithinTheOverScrollBound() {
        int start = screens.getScrollX();
        // A 60 px drag over a second is slow and short of half a screen, so the release returns to
        // screen 0.
        drag(200, -60, 1000);
        assertNotEquals(start, screens.getScrollX());
        touch(MotionEvent.ACTION_UP, 140);
        settle();
        assertEquals(0, screens.getCurrentScreenIndex());
        assertEquals(start, screens.getScrollX());

        // Past the last screen the drag stops a fifth of a screen on.
        int width = screens.getScreen(0).getWidth();
        // The 1000 px drag is held at the over-scroll bound past the last screen.
        drag(300, -1000, 2000);
        assertEquals(start + 2 * width + width / 5, screens.getScrollX());
        touch(MotionEvent.ACTION_UP, -700);
        settle();
        // Released a fifth past screen 2, the nearest screen is 2.
        assertEquals(2, screens.getCurrentScreenIndex());
        assertEquals(start + 2 * width, screens.getScrollX());
    }

    @Test
    public void seekBarMarkGoesToItsScreen() throws Exception {
        ViewGroup seekBar = (ViewGroup) screens.getChildAt(screens.getScreenCount());
        // Clicking a mark snaps with no overshoot.
        seekBar.getChildAt(2).performClick();
        settle();
        assertEquals(2, screens.getCurrentScreenIndex());
        assertNotEquals(markColor(0), markColor(2));
        // Marks other than the current one share a colour.
        assertEquals(markColor(0), markColor(1));
        waitUntil(() -> decoded(controller.get(), 2));
    }
}
