/*
 * Stand-in for the photo view library's attacher (uk.co.senab.photoview.PhotoViewAttacher), which
 * is not served here: only the tap listener type that PhotoView reports to.
 */
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    /**
     * Private here, unlike the library, whose public constructor takes an ImageView to make it
     * zoomable.
     */
    private PhotoViewAttacher() {
    }

    public interface OnPhotoTapListener {
        /**
         * A tap on the photo, at x and y given as fractions (0 to 1) of the shown photo's width
         * and height.
         */
        void onPhotoTap(View view, float x, float y);
    }
}
