/*
 * Plays a GIF file full screen in a PopupWindow and closes it when the animation finishes or the
 * user touches it. newInstance inflates the layout, sizes the window to match its parent and
 * applies a transparent background. showGif stores the path, decodes the file into a GifDrawable
 * through buildContentView, and shows the window after a 10 ms post on the anchor. The popup
 * listens to its own drawable, so onAnimationCompleted calls dismiss, which recycles the drawable
 * and clears the reference.
 */
package com.jalrolix.mocha.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.AppLogger;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

@SuppressLint("StaticFieldLeak")
public class GifPreviewPopup extends PopupWindow implements AnimationListener {
    private static final String TAG = "s";
    private View contentView;
    private View anchorView;
    private Drawable background;
    private ProgressBar progressBar;
    private ImageView imageView;
    private String filePath;
    /**
     * Owned by this popup from buildContentView until dismiss recycles it; null whenever nothing
     * is loaded.
     */
    private GifDrawable gifDrawable;

    public GifPreviewPopup(View contentView) {
        super(contentView);
    }

    private View buildContentView() {
        long start = System.currentTimeMillis();
        final View view = getContentView();
        imageView = view.findViewById(R.id.img_sticker_preview);
        progressBar = view.findViewById(R.id.progress_loading_sticker);
        // The spinner stays hidden because the decode below runs synchronously on the calling
        // thread.
        progressBar.setVisibility(View.GONE);
        AppLogger.warn(TAG, "filePath: " + filePath);
        // Any exception while building the drawable is caught and printed, and the popup still
        // opens, with no new image.
        try {
            gifDrawable = new GifDrawableBuilder().from(filePath).build();
            imageView.setImageDrawable(gifDrawable);
            // Registering this popup makes onAnimationCompleted fire when a loop ends, which
            // closes the preview after the first pass.
            gifDrawable.addAnimationListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.warn(TAG, "initControl take : " + (System.currentTimeMillis() - start));
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the content closes the preview; returning false leaves the event
                // unconsumed.
                dismiss();
                return false;
            }
        });
        return view;
    }

    public static GifPreviewPopup newInstance(Context context, View anchorView) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_play_full_gif, null);
        GifPreviewPopup popupWindow = new GifPreviewPopup(contentView);
        popupWindow.anchorView = anchorView;
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.background = ContextCompat.getDrawable(context, R.color.transparent);

        // Applied at creation, so the transparent background is already in place before showGif.
        popupWindow.setBackgroundDrawable(popupWindow.background);

        return popupWindow;
    }

    public void showGif(String filePath) {
        this.filePath = filePath;
        contentView = buildContentView();
        setContentView(contentView);
        // After a 10 ms post on the anchor, RIGHT|TOP gravity with offsets of 0 places the
        // full-size window at the top-right corner.
        anchorView.postDelayed(new Runnable() {
            public void run() {
                showAtLocation(anchorView, Gravity.RIGHT | Gravity.TOP, 0, 0);
            }
        }, 10);
    }

    @Override
    public void dismiss() {
        // Recycling frees the decoded frames; setting the field to null keeps a second dismiss,
        // for example from the touch listener and the completion callback both firing, from
        // recycling the drawable twice.
        background = null;
        if (gifDrawable != null) {
            gifDrawable.recycle();
            gifDrawable = null;
        }
        super.dismiss();
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        AppLogger.warn(TAG, "onAnimationCompleted : ");
        dismiss();
    }
}
