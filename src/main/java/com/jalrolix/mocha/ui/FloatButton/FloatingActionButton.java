/*
 * Draws a round button: onDraw paints a shadow disc shifted slightly down, then a smaller filled
 * disc over it, then lets ImageButton draw the icon on top. init, run by every constructor, sets
 * both paints and clears the background so only the circles show behind the centred icon.
 */
package com.jalrolix.mocha.ui.FloatButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round action button floating over the content: its icon is drawn on a filled circle with a
 * faint shadow ring.
 */
public class FloatingActionButton extends ImageButton {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingActionButton(Context context) {
        super(context);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        circlePaint.setColor(Color.rgb(0x2E, 0x9B, 0xE6));
        shadowPaint.setColor(0x33000000);
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Shadow depth is 2dp in pixels. At density 3 it is 6px, so a 96px view (radius 48) draws
        // the shadow at radius 45 shifted down 3px, and the fill at radius 42.
        float shadow = 2 * getResources().getDisplayMetrics().density;
        canvas.drawCircle(cx, cy + shadow / 2f, radius - shadow / 2f, shadowPaint);
        canvas.drawCircle(cx, cy, radius - shadow, circlePaint);
        super.onDraw(canvas);
    }
}
