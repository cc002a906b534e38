/*
 * Draws a circular progress wheel sized to the largest square that fits inside the padding.
 * setProgress clamps the value and redraws. onDraw draws the full contour circle first and then
 * the progress arc over it, using the same square bounds, and both paints are set up once in init.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a thin contour circle with an arc over it whose sweep is the progress,
 * given in degrees (0 to 360).
 */
public class ProgressWheel extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Sweep angle in degrees, kept within 0 to 360 by setProgress.
     */
    private int progress = 0;
    private float barWidth;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 3dp in pixels, so the stroke is 9px at density 3; onDraw also uses this width to inset
        // the bounds.
        barWidth = 3 * getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setColor(Color.WHITE);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        contourPaint.setColor(Color.LTGRAY);
    }

    /**
     * Progress in degrees, 0 to 360.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setContourColor(int color) {
        contourPaint.setColor(color);
        invalidate();
    }

    /**
     * Draws the wheel again with the current progress and colours.
     */
    public void redraw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Side of the largest square inside the padding; when no room is left, nothing is drawn.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        // Centres the square along the longer axis. For example, 100x60 with no padding gives size
        // 60, left 20 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // The stroke is centred on the arc's path, so the bounds are pulled in by half the bar
        // width to keep the bar from being clipped at the view's edges.
        float inset = barWidth / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, 0, 360, false, contourPaint);
        // Starts at -90 degrees (twelve o'clock) and sweeps clockwise by the progress in degrees.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
