/*
 * On each draw, turns the current drawable into a bitmap and scales it so the circle's bounding
 * square is fully covered. A shader matrix centres that bitmap on the padded content area, and one
 * filled circle is painted with the shader. The border flag only decides whether a second, stroked
 * circle is drawn on top. Its paint is set up once in init, which every constructor calls.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a circle, with an optional white border ring.
 */
public class CircleImageView extends ImageView {
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private boolean borderShown = false;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // Stroke width is 2 dp, e.g. 3 px on a density of 1.5.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows (true) or hides (false) the border ring around the circle.
     */
    public void setBorderState(boolean show) {
        // An unchanged state skips invalidate, so repeated calls cause no redraw.
        if (borderShown == show) return;
        borderShown = show;
        invalidate();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is used directly, with no copy made here.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size falls back to the view's size, so it is rendered into
        // a bitmap as large as the view.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        // Before layout both sizes can be 0; null then makes onDraw draw nothing.
        if (w <= 0 || h <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) return;
        Bitmap bitmap = toBitmap(drawable);
        if (bitmap == null) return;
        // The circle fits the shorter side: a 100 by 80 content area gives a radius of 40, centred
        // in that area.
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Centre-crop the bitmap into the circle's square.
        float side = radius * 2;
        // max makes the bitmap cover the square both ways. A 200 by 100 bitmap in an 80 px square
        // gives max(0.4, 0.8) = 0.8, i.e. 160 by 80, and the translate then splits the 80 px
        // overflow equally left and right.
        float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP repeats edge pixels past the bitmap; with the covering scale the circle stays
        // inside the bitmap anyway.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, bitmapPaint);
        if (borderShown) {
            // The radius shrinks by half the stroke width so the stroke's outer edge meets the
            // circle's edge instead of spilling past it.
            canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2f, borderPaint);
        }
    }
}
