/*
 * Lays screens edge to edge from x = 0, each as tall as the view, and moves between them by
 * scrolling the view horizontally; a screen's scroll position is its left edge, less half the
 * spare width when centred. A move past the touch slop that is more horizontal than vertical is
 * intercepted as a drag, clamped to an over-scroll bound, and release snaps to a neighbour on a
 * fast fling or to the nearest screen otherwise. Snaps run through a Scroller that computeScroll
 * advances frame by frame. The seek bar is also a child, but it is offset against the scroll so it
 * stays put, and updateSeekBar must run whenever the screen count or current screen changes.
 */
package com.miui.themeapk;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A row of screens that the user swipes between, with a seek bar that marks each screen.
 * The screens are the first children; the seek bar is the last one.
 */
public class ScreenView extends ViewGroup {
    public static final int SCREEN_ALIGN_CENTER = 2;
    /**
     * Speed in dp per second that a release must exceed to move one screen; converted to pixels
     * once in the constructor.
     */
    private static final int SNAP_VELOCITY_DIP = 500;
    /**
     * Longest snap in milliseconds; fast flings shorten it.
     */
    private static final int SNAP_DURATION = 300;
    /**
     * Side of each square mark in dp; the gap between marks is the same size.
     */
    private static final int SEEK_MARK_DIP = 10;
    private static final int SEEK_MARK_COLOR = 0xFF808080;
    private static final int SEEK_MARK_CURRENT_COLOR = 0xFFFFFFFF;

    private final LinearLayout mSeekBar;
    private final int mTouchSlop;
    private final int mSnapVelocity;
    /**
     * Replaced on each snap so the interpolator can differ; computeScroll and onLayout read
     * whichever one is current.
     */
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Screens occupy children 0 to mScreenCount - 1, and the seek bar comes after them.
     */
    private int mScreenCount;
    private int mCurrentScreen;
    private int mScreenAlignment;
    private float mOverScrollRatio;
    private float mOvershootTension = 1.3f;
    /**
     * True while a horizontal drag owns the touch; onLayout leaves the scroll position alone
     * meanwhile.
     */
    private boolean mDragging;
    private float mDownX, mDownY, mLastMotionX;

    public ScreenView(Context context) {
        this(context, null);
    }

    public ScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSnapVelocity = (int) (SNAP_VELOCITY_DIP * getResources().getDisplayMetrics().density);
        mSeekBar = new LinearLayout(context);
        // Added through super with index -1, so it is appended without being counted as a screen.
        super.addView(mSeekBar, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    /**
     * Adds a screen after the others, as wide as the params say and as tall as this view.
     */
    @Override
    public void addView(View screen, ViewGroup.LayoutParams params) {
        // Inserting at mScreenCount keeps the seek bar after every screen.
        super.addView(screen, mScreenCount, params);
        mScreenCount++;
        updateSeekBar();
    }

    public void removeAllScreens() {
        // Removes only the screens; the seek bar stays as the last child.
        removeViews(0, mScreenCount);
        mScreenCount = 0;
        updateSeekBar();
    }

    public int getScreenCount() {
        return mScreenCount;
    }

    public View getScreen(int index) {
        return index >= 0 && index < mScreenCount ? getChildAt(index) : null;
    }

    /**
     * Where the current screen stands when it is narrower than this view: SCREEN_ALIGN_CENTER
     * centres it, anything else puts it at the left.
     */
    public void setScreenAlignment(int alignment) {
        mScreenAlignment = alignment;
    }

    /**
     * How far past the first or last screen a drag goes, as a part of that screen's width.
     */
    public void setOverScrollRatio(float ratio) {
        mOverScrollRatio = ratio;
    }

    public void setOvershootTension(float tension) {
        mOvershootTension = tension;
    }

    public void setSeekBarPosition(FrameLayout.LayoutParams params) {
        mSeekBar.setLayoutParams(params);
    }

    public void setSeekBarVisibility(int visibility) {
        mSeekBar.setVisibility(visibility);
    }

    public int getCurrentScreenIndex() {
        return mCurrentScreen;
    }

    public void setCurrentScreen(int screen) {
        // With no screens, min gives -1 and max turns it into 0.
        mCurrentScreen = Math.max(0, Math.min(screen, mScreenCount - 1));
        // Stops any running snap so computeScroll does not pull the view away from the jump.
        mScroller.forceFinished(true);
        scrollTo(getScrollXForScreen(mCurrentScreen), 0);
        updateSeekBar();
    }

    /**
     * Makes the screen current and scrolls to it; with settle the scroll ends in an overshoot.
     */
    protected void snapToScreen(int whichScreen, int velocity, boolean settle) {
        mCurrentScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));
        int delta = getScrollXForScreen(mCurrentScreen) - getScrollX();
        // With a velocity, the time is 2000 times the distance over the speed, capped at
        // SNAP_DURATION: 480 px at 5000 px/s gives 192 ms, while at 1000 px/s the result of 960 is
        // capped to 300.
        int duration = velocity == 0 ? SNAP_DURATION
                : Math.min(SNAP_DURATION, 2000 * Math.abs(delta) / Math.abs(velocity));
        // A null interpolator gives the Scroller's default motion; the overshoot applies only with
        // settle.
        mScroller = new Scroller(getContext(), settle ? new OvershootInterpolator(mOvershootTension) : null);
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
        updateSeekBar();
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Requests another frame while the scroller still runs, so computeScroll is called
            // again.
            invalidate();
        }
    }

    /**
     * Between layouts the seek bar moves by each scroll delta; onLayout re-places it at its
     * gravity plus the current scroll.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The seek bar stays in place while the screens scroll.
        mSeekBar.offsetLeftAndRight(l - oldl);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Screens get exactly this view's height, and a width from their own layout params with no
        // padding taken off.
        int screenHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < mScreenCount; i++) {
            View screen = getChildAt(i);
            screen.measure(getChildMeasureSpec(widthMeasureSpec, 0, screen.getLayoutParams().width),
                    screenHeightSpec);
        }
        measureChild(mSeekBar, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Screen i's left edge is the sum of the widths of the screens before it.
        int left = 0;
        for (int i = 0; i < mScreenCount; i++) {
            View screen = getChildAt(i);
            screen.layout(left, 0, left + screen.getMeasuredWidth(), screen.getMeasuredHeight());
            left += screen.getMeasuredWidth();
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSeekBar.getLayoutParams();
        // The seek bar's box is the view's own size less the bar's margins, with gravity applied
        // inside it.
        Rect container = new Rect(lp.leftMargin, lp.topMargin, r - l - lp.rightMargin, b - t - lp.bottomMargin);
        Rect bar = new Rect();
        Gravity.apply(lp.gravity, mSeekBar.getMeasuredWidth(), mSeekBar.getMeasuredHeight(), container, bar);
        // Shifted by the scroll so the bar shows at the same place as the screens scroll past.
        bar.offset(getScrollX(), 0);
        mSeekBar.layout(bar.left, bar.top, bar.right, bar.bottom);
        // When neither a snap nor a drag is running, re-aligns to the current screen, because a
        // size change moves its scroll position.
        if (mScroller.isFinished() && !mDragging) {
            scrollTo(getScrollXForScreen(mCurrentScreen), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                mDownY = ev.getY();
                // A touch on moving screens takes them over.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only sets mDragging; once it is true, returning it hands the rest of the gesture
                // to onTouchEvent.
                startDragPastSlop(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onInterceptTouchEvent has taken the touch's start.
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // A touch that no child took arrives here directly, so the slop test has to run
                // here as well.
                startDragPastSlop(ev);
                if (mDragging) {
                    // Moving the finger left raises the scroll.
                    scrollTo(clampScrollX(getScrollX() + (int) (mLastMotionX - ev.getX())), 0);
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Units of 1000 give pixels per second, matching mSnapVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    // A positive velocity is a rightward fling and goes back one screen; at either
                    // end the nearest screen is taken instead.
                    if (velocity > mSnapVelocity && mCurrentScreen > 0) {
                        snapToScreen(mCurrentScreen - 1, velocity, true);
                    } else if (velocity < -mSnapVelocity && mCurrentScreen < mScreenCount - 1) {
                        snapToScreen(mCurrentScreen + 1, velocity, true);
                    } else {
                        snapToScreen(getNearestScreen(), 0, true);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    snapToScreen(getNearestScreen(), 0, true);
                }
                endDrag();
                break;
        }
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    private void startDragPastSlop(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Example: with a slop of 16, moving 20 px across and 30 px down does not start a drag.
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            // Resetting the anchor here keeps the distance covered inside the slop from jumping
            // the view.
            mLastMotionX = ev.getX();
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    /**
     * Runs on every up and cancel, including those seen only by onInterceptTouchEvent, so the
     * tracker is always released.
     */
    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private int getScrollXForScreen(int index) {
        View screen = getScreen(index);
        if (screen == null) {
            return 0;
        }
        // Centred example: a 480 px view and a 400 px screen at left 400 give an offset of 40 and
        // a scroll of 360; an unknown index scrolls to 0.
        int offset = mScreenAlignment == SCREEN_ALIGN_CENTER ? (getWidth() - screen.getWidth()) / 2 : 0;
        return screen.getLeft() - offset;
    }

    private int getNearestScreen() {
        int nearest = 0;
        // Strict < keeps the lower index on a tie; with no screens the result is 0.
        for (int i = 1; i < mScreenCount; i++) {
            if (Math.abs(getScrollXForScreen(i) - getScrollX())
                    < Math.abs(getScrollXForScreen(nearest) - getScrollX())) {
                nearest = i;
            }
        }
        return nearest;
    }

    private int clampScrollX(int x) {
        if (mScreenCount == 0) {
            return getScrollX();
        }
        // Example: a ratio of 0.2 with 480 px screens allows 96 px past either end.
        int min = getScrollXForScreen(0) - (int) (getScreen(0).getWidth() * mOverScrollRatio);
        int max = getScrollXForScreen(mScreenCount - 1)
                + (int) (getScreen(mScreenCount - 1).getWidth() * mOverScrollRatio);
        return Math.max(min, Math.min(max, x));
    }

    /**
     * Gives the seek bar a mark for each screen, the current one in its own colour; a touch on a
     * mark goes to that screen.
     */
    private void updateSeekBar() {
        // Extra marks are removed from the end, so the marks that remain still match their
        // screens' indexes.
        while (mSeekBar.getChildCount() > mScreenCount) {
            mSeekBar.removeViewAt(mSeekBar.getChildCount() - 1);
        }
        int size = (int) (SEEK_MARK_DIP * getResources().getDisplayMetrics().density);
        while (mSeekBar.getChildCount() < mScreenCount) {
            // The new mark's index is the count before it is added, captured for its click
            // handler.
            final int screen = mSeekBar.getChildCount();
            View mark = new View(getContext());
            mark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snapToScreen(screen, 0, false);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            mSeekBar.addView(mark, params);
        }
        for (int i = 0; i < mScreenCount; i++) {
            // Every mark is recoloured on each call, so a change of current screen shows at once.
            mSeekBar.getChildAt(i).setBackgroundColor(i == mCurrentScreen ? SEEK_MARK_CURRENT_COLOR : SEEK_MARK_COLOR);
        }
    }
}
