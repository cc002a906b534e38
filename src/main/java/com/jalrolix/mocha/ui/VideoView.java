package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's video player view: the platform VideoView, so pages that play a video can find and
 * cast it by this one type.
 */
public class VideoView extends android.widget.VideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
