/*
 * Wraps the support SwipeRefreshLayout so refreshes are reported with a SwipyDirection and touch
 * can be blocked. init installs the base listener once, and it forwards every refresh as TOP to
 * the listener set here. setDirection only toggles enabled, and canTouch gates both touch methods.
 */
package com.jalrolix.mocha.ui.SwipyRefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-to-refresh layout that reports the edge it was pulled from. The pull gesture is taken from
 * the top of the list; with BOTTOM as direction the pull is off. Touch handling can be switched off
 * while another gesture (a pager swipe) is going on.
 */
public class SwipyRefreshLayout extends SwipeRefreshLayout {
    private SwipyDirection direction = SwipyDirection.TOP;
    private boolean canTouch = true;
    private OnRefreshListener listener;

    public interface OnRefreshListener {
        void onRefresh(SwipyDirection direction);
    }

    public SwipyRefreshLayout(Context context) {
        super(context);
        init();
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Always reports TOP, whatever direction is set.
                if (listener != null) listener.onRefresh(SwipyDirection.TOP);
            }
        });
    }

    /**
     * Overloads rather than replaces the base setter, so the listener installed in init stays in
     * place and forwards to this one.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDirection(SwipyDirection direction) {
        this.direction = direction;
        // Disabling the base layout turns the pull gesture off for BOTTOM; TOP and BOTH both leave
        // it on.
        setEnabled(direction != SwipyDirection.BOTTOM);
    }

    public SwipyDirection getDirection() {
        return direction;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With canTouch false, both methods return false, so the layout neither takes the gesture
        // from its child nor responds to it.
        return canTouch && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canTouch && super.onTouchEvent(ev);
    }
}
