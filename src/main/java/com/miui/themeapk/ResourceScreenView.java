/*
 * A ScreenView that reports each snap target to an optional listener before handing the actual
 * snap to the superclass.
 */
package com.miui.themeapk;

import android.content.Context;
import android.util.AttributeSet;

public class ResourceScreenView extends ScreenView {

    private ScreenChangeListener mScreenChangeListener;

    public ResourceScreenView(Context context) {
        super(context);
    }

    public ResourceScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener sees only the target screen index, and hears of it before the superclass starts
     * moving; with no listener set, the snap proceeds unchanged.
     */
    @Override
    protected void snapToScreen(int whichScreen, int velocity, boolean settle) {
        if (mScreenChangeListener != null)
            mScreenChangeListener.snapToScreen(whichScreen);
        super.snapToScreen(whichScreen, velocity, settle);
    }

    public void setScreenChangeListener(ScreenChangeListener l) {
        mScreenChangeListener = l;
    }

    public interface ScreenChangeListener {

        public void snapToScreen(int whichScreen);

    }
}
