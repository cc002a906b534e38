/*
 * Turns taps on an EditText's compound drawables into listener calls. On a finger lift,
 * onTouchEvent asks findDrawable which drawable column or row the point falls in. It informs the
 * listener through both overloads, then rewrites the event as a cancel before the normal text
 * handling sees it. All other touches go straight to the EditText.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search field of the action bar. A tap on one of its compound drawables (the clear icon on the
 * right) is reported to the DrawableClickListener instead of moving the cursor.
 */
public class ReengSearchView extends EditText {
    private DrawableClickListener drawableClickListener;

    /**
     * Each detected tap is reported twice, first with the enum and then with its ordinal, so a
     * right-icon tap calls onDrawableClick(RIGHT) and then onDrawableClick(2).
     */
    public interface DrawableClickListener {
        enum DrawablePosition {LEFT, TOP, RIGHT, BOTTOM}

        void onDrawableClick(DrawablePosition target);

        /**
         * Same tap, given as the index of the drawable: 0 left, 1 top, 2 right, 3 bottom.
         */
        void onDrawableClick(int target);
    }

    public ReengSearchView(Context context) {
        super(context);
    }

    public ReengSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReengSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            DrawableClickListener.DrawablePosition position = findDrawable((int) event.getX(), (int) event.getY());
            if (position != null) {
                drawableClickListener.onDrawableClick(position);
                drawableClickListener.onDrawableClick(position.ordinal());
                // The event object is changed in place, so super receives a cancelled gesture
                // instead of a release.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Checks drawables in the order right, left, top, bottom, and returns the first that matches.
     * Left and right test only x, and top and bottom test only y, so a tap anywhere in that strip
     * counts. It returns null when no drawable matches.
     */
    private DrawableClickListener.DrawablePosition findDrawable(int x, int y) {
        Drawable[] drawables = getCompoundDrawables();
        int w = getWidth();
        int h = getHeight();
        Rect bounds;
        if (drawables[2] != null) {
            bounds = drawables[2].getBounds();
            // Example: width 400, right padding 16 and a 48px icon accept x from 336 to 400; the
            // area includes the padding.
            if (x >= w - getPaddingRight() - bounds.width() && x <= w) {
                return DrawableClickListener.DrawablePosition.RIGHT;
            }
        }
        if (drawables[0] != null) {
            bounds = drawables[0].getBounds();
            if (x >= 0 && x <= getPaddingLeft() + bounds.width()) {
                return DrawableClickListener.DrawablePosition.LEFT;
            }
        }
        if (drawables[1] != null) {
            bounds = drawables[1].getBounds();
            if (y >= 0 && y <= getPaddingTop() + bounds.height()) {
                return DrawableClickListener.DrawablePosition.TOP;
            }
        }
        if (drawables[3] != null) {
            bounds = drawables[3].getBounds();
            if (y >= h - getPaddingBottom() - bounds.height() && y <= h) {
                return DrawableClickListener.DrawablePosition.BOTTOM;
            }
        }
        return null;
    }
}
