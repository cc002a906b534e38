/*
 * Lets the pager's swiping be switched off. With swipe false, both touch methods return false
 * before the pager sees the event. The pager then neither intercepts gestures from its pages nor
 * scrolls.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off; pages can still be changed with
 * setCurrentItem.
 */
public class ReengViewPager extends ViewPager {
    private boolean swipe = true;

    public ReengViewPager(Context context) {
        super(context);
    }

    public ReengViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets the touch reach the page's own children.
        return swipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe && super.onTouchEvent(ev);
    }
}
