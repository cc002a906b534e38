/*
 * Stand-in for the photo view library's zoomable image view (uk.co.senab.photoview.PhotoView),
 * which is not served here: an ImageView that fits the photo in its bounds and reports a
 * confirmed single tap on the photo to its OnPhotoTapListener, as the library does. It does not
 * zoom.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        // Only a confirmed single tap is acted on here, while the library's PhotoView also zooms
        // on double tap and pinch and lets a zoomed photo be dragged.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return dispatchPhotoTap(e.getX(), e.getY());
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    private boolean dispatchPhotoTap(float viewX, float viewY) {
        if (photoTapListener == null) {
            return false;
        }
        RectF shown = getShownRect();
        if (shown == null || !shown.contains(viewX, viewY)) {
            return false;
        }
        float x = (viewX - shown.left) / shown.width();
        float y = (viewY - shown.top) / shown.height();
        photoTapListener.onPhotoTap(this, x, y);
        return true;
    }

    /**
     * Where the photo is drawn, in view coordinates, or null when there is none.
     */
    private RectF getShownRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Here the image matrix holds only the fit in the view, whereas the library also maps
        // through its zoom and pan matrix.
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        if (rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }
        return rect;
    }
}
