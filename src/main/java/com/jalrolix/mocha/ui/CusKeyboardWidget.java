/*
 * Keeps the open state in a flag and shows it through translationY: 0 when open, and the view
 * height minus its first child's height when closed. That offset slides everything but the first
 * child out below. open and close jump there at once. animateClose slides there, and only flips
 * the flag and calls the close listener if the animation ends without being cancelled.
 * setTopOffset places the view through its top margin, and initLayout reapplies that and sets the
 * translation after the next layout, since heights are 0 before then.
 */
package com.jalrolix.mocha.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Drawer under the chat screen that holds the chat bar (its first child) and the custom keyboard
 * area under it (stickers, emoticons, voice mail, image preview). Opened, it stands topOffset
 * pixels below the top of its parent and shows all of its children; closed, it slides down so only
 * the chat bar shows at the bottom.
 */
public class CusKeyboardWidget extends LinearLayout {

    public interface OnDrawerOpenListener {
        /**
         * message: what opened the drawer, or null.
         */
        void onDrawerOpened(String message);
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }

    /**
     * Duration in milliseconds of the closing slide.
     */
    private static final long ANIMATION_TIME = 200;

    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private OnDrawerScrollListener scrollListener;
    private boolean opened = false;
    private int topOffset = 0;

    public CusKeyboardWidget(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CusKeyboardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CusKeyboardWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        this.scrollListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Distance in pixels from the top of the parent to the top of the opened drawer.
     */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).topMargin = topOffset;
            setLayoutParams(params);
        }
        requestLayout();
    }

    /**
     * Puts the drawer in its place with the current top offset, closed or open as it is, once it
     * has been laid out.
     */
    public void initLayout() {
        setTopOffset(topOffset);
        // post runs after the pending layout, so both heights are measured; run at once before
        // layout, closedTranslation would return 0 and the drawer would show in full.
        post(new Runnable() {
            @Override
            public void run() {
                setTranslationY(opened ? 0 : closedTranslation());
            }
        });
    }

    private float closedTranslation() {
        View chatBar = getChildCount() > 0 ? getChildAt(0) : null;
        int barHeight = chatBar == null ? 0 : chatBar.getHeight();
        // A 600 px drawer with a 100 px chat bar gives 500 px; max keeps it at 0 when nothing is
        // measured yet or the bar is the taller one.
        return Math.max(0, getHeight() - barHeight);
    }

    public void open() {
        // Cancelling first stops a running animateClose from moving the view afterwards, and that
        // run's cancel flag keeps it from marking the drawer closed.
        animate().cancel();
        setTranslationY(0);
        // The translation is reset even when already open, but the listener fires only on a real
        // change, always with a null message.
        if (opened) return;
        opened = true;
        if (openListener != null) openListener.onDrawerOpened(null);
    }

    public void close() {
        animate().cancel();
        // Uses the current heights, so before layout this leaves the drawer at translation 0.
        setTranslationY(closedTranslation());
        if (!opened) return;
        opened = false;
        if (closeListener != null) closeListener.onDrawerClosed();
    }

    /**
     * Slides the drawer down until only the chat bar shows.
     */
    public void animateClose() {
        // Already closed means no slide and no scroll callbacks.
        if (!opened) return;
        if (scrollListener != null) scrollListener.onScrollStarted();
        animate().cancel();
        animate().translationY(closedTranslation()).setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    // Per-run flag: Animator calls onAnimationEnd after onAnimationCancel as well,
                    // so the end callback needs it to tell a finished slide from a stopped one.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the listener keeps later animate() calls on this view from
                        // reporting to this run.
                        animate().setListener(null);
                        // Sent for cancelled runs too, so every onScrollStarted is paired with an
                        // onScrollEnded.
                        if (scrollListener != null) scrollListener.onScrollEnded();
                        if (cancelled) return;
                        opened = false;
                        if (closeListener != null) closeListener.onDrawerClosed();
                    }
                }).start();
    }
}
