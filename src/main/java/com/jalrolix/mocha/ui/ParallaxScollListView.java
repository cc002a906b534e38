/*
 * Lets the platform list stretch a header cover image while the user drags down past the top of
 * the list. setParallaxImageView must be called before anything happens. overScrollBy grows the
 * image's layout height by half of each downward over-scroll, up to a cap. onTouchEvent puts the
 * height back when the finger lifts. Both rely on imageHeight, the first real height read from the
 * image once it has been laid out.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView with a cover image in its header: pulling down at the top of the list stretches the
 * cover (up to zoomRatio times its height), and releasing the touch gives it its height back.
 */
public class ParallaxScollListView extends ListView {
    private ImageView parallaxImageView;
    /**
     * Base height of the cover, read once; -1 until the image has been measured, and the reset on
     * release only runs after it is positive.
     */
    private int imageHeight = -1;
    /**
     * Cap factor on the stretch; with the default 1.0 the cap equals the base height, so the image
     * cannot grow.
     */
    private double zoomRatio = 1.0;

    public ParallaxScollListView(Context context) {
        super(context);
    }

    public ParallaxScollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setZoomRatio(double zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public void setParallaxImageView(ImageView imageView) {
        this.parallaxImageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Caches the image's current height as the base the first time it is positive. It returns
     * false while the image is absent or not yet laid out, so no stretch is tried before then.
     */
    private boolean measureImage() {
        if (parallaxImageView == null) return false;
        if (imageHeight <= 0) {
            imageHeight = parallaxImageView.getHeight();
        }
        return imageHeight > 0;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // deltaY < 0: the finger pulls down past the top of the list.
        if (isTouchEvent && deltaY < 0 && measureImage()) {
            ViewGroup.LayoutParams params = parallaxImageView.getLayoutParams();
            // Example: base 300 and ratio 1.5 give a cap of 450.
            int maxHeight = (int) (imageHeight * zoomRatio);
            if (params.height < maxHeight) {
                // Layout params may hold MATCH_PARENT or WRAP_CONTENT (negative values), so the
                // laid-out height is used as the start in that case.
                int current = params.height > 0 ? params.height : parallaxImageView.getHeight();
                // Half the pull is added, using integer division: height 300 with deltaY -40
                // becomes 320, and the result is clamped to the cap.
                params.height = Math.min(maxHeight, current - deltaY / 2);
                parallaxImageView.setLayoutParams(params);
                parallaxImageView.requestLayout();
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Both a lift and a cancelled gesture restore the base height, so an interrupted pull does
        // not leave the cover stretched.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && parallaxImageView != null && imageHeight > 0) {
            ViewGroup.LayoutParams params = parallaxImageView.getLayoutParams();
            if (params.height != imageHeight) {
                params.height = imageHeight;
                parallaxImageView.setLayoutParams(params);
                parallaxImageView.requestLayout();
            }
        }
        return super.onTouchEvent(ev);
    }
}
