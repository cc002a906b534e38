/*
 * Composes a round group avatar from up to four member bitmaps. drawAvatarGroup stretches each
 * bitmap to a dimension-sized square, then translates and scales it by the offsets from
 * AvatarLayoutHelper. It then cuts the bitmap with clipRectMask followed by clipCircleMask, so
 * only its slice of the final disc survives. maxUser picks the layout in all three helper lookups
 * and also decides how many divider bars drawGroupBorders paints. Tiles go onto one ARGB_8888
 * bitmap in index order, with bars and a 2-pixel ring drawn on top; the result is returned and
 * optionally copied onto a caller canvas.
 */
package com.jalrolix.mocha.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.jalrolix.mocha.log.AppLogger;

import java.util.List;

public class AvatarBitmapUtil {

    private static final String TAG = "f";

    /**
     * Returns a new bitmap the size of source in which only the pixels inside the rectangle
     * posRatios[0..3] keep the source, and everything else is transparent. The rectangle is left,
     * top, right, bottom in source pixels. The source is drawn at 0,0 unscaled, so the rectangle
     * must already be in its coordinates.
     */
    public static Bitmap clipRectMask(Bitmap source, float scale, float[] posRatios) {
        Bitmap mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawRect(posRatios[0], posRatios[1], posRatios[2],
                posRatios[3], paint);
        // The transfer mode is set only after the rectangle is drawn, so the rectangle lands
        // normally and becomes the destination alpha; SRC_IN then keeps source pixels only where
        // that alpha is present.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return mask;
    }

    /**
     * Paints over bmp in place and returns the same object, so bmp must be mutable. The whole
     * bitmap is filled light grey and the caption is drawn in black with its baseline at
     * width/3.9, hight/1.7, e.g. 25.6, 58.8 for a 100 by 100 bitmap.
     */
    public static Bitmap drawCaption(Bitmap bmp, String caption, float txtSize, int width, int hight) {
        android.graphics.Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(0xfff3f3f3);
        paint.setColor(Color.BLACK);
        paint.setTextSize(txtSize);
        canvas.drawText(caption, width / 3.9f, hight / 1.7f, paint);
        return bmp;
    }

    /**
     * Same masking as clipRectMask, but with a circle whose centre x, centre y and radius are
     * posRatios[0], [1] and [2].
     */
    public static Bitmap clipCircleMask(Bitmap source, float[] posRatios, float scale) {
        Bitmap mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawCircle(posRatios[0], posRatios[1], posRatios[2], paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return mask;
    }


    /**
     * Returns null when the list is null, and a null entry is replaced by a blank transparent
     * square so its slot still gets a slice. Entries past the fourth are ignored. The save and
     * restore inside the loop keep each tile's translate from carrying into the next.
     */
    public static Bitmap drawAvatarGroup(Canvas avatar, int dimension, List<Bitmap> bListAvatarFriend, int maxUser, float scale) {
        if (bListAvatarFriend == null) return null;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap groupAvatar = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(groupAvatar);
        canvas.save();
        canvas.drawColor(0xFFFFFF);

        // margin between the outer edge and the avatar circle
        float[] centerPoint = AvatarLayoutHelper.getCenterOffset(dimension);

        // mix avatar
        for (int index = 0; index < bListAvatarFriend.size() && index < 4; index++) {
            Bitmap bmp = bListAvatarFriend.get(index);
            if (bmp == null) {
                bmp = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
            }
            // matrix for scaling the child bitmaps
            float scaleAvatar = (float) dimension / bmp.getWidth();
            float scaleAvatarHeight = (float) dimension / bmp.getHeight();
            Matrix shapeMatrix = new Matrix();
            shapeMatrix.postScale(scaleAvatar, scaleAvatarHeight);

            canvas.save();
            //get area draw
            float posRatio[] = AvatarLayoutHelper.getLayoutRectsAlt(maxUser, index, dimension);
            // posRatio holds the tile's x and y offset and a uniform scale applied after the
            // stretch, so the tile is dimension * scale pixels wide, e.g. 60 for dimension 100 in
            // the four-way layout.
            canvas.translate(posRatio[0], posRatio[1]);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(posRatio[2], posRatio[2]);
            shapeMatrix.postConcat(scaleMatrix);

            Bitmap shapeBmp;
            // With more than five members the fourth slot shows a '+' tile instead of a face. A
            // blank square of the child's height goes through the same matrix so it gets the tile
            // size. It is then filled grey with a '+' whose text size is the tile width / 1.7.
            if (index == 3 && maxUser > 5) {
                Bitmap newBmp = Bitmap.createBitmap(bmp.getHeight(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                AppLogger.info(TAG, "join bitmap newBitmap.getWidth() = " + newBmp.getWidth() + " -  dimension " + dimension + " -  bitmap.getWidth() " + bmp.getWidth());
                Bitmap newBmp2 = Bitmap.createBitmap(newBmp, 0, 0, newBmp.getWidth(),
                        newBmp.getHeight(), shapeMatrix, true);
                shapeBmp = drawCaption(newBmp2, "+", (int) (newBmp2.getWidth() / 1.7), newBmp2.getWidth(), newBmp2.getHeight());
            } else {
                shapeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), shapeMatrix, true);
            }
            //draw bitmap to dest area
            float[] posRatiosCircle = AvatarLayoutHelper.getLayoutSlots(
                    maxUser, index, dimension);
            // Both masks use the tile's own pixel space: the rectangle limits the tile to its half
            // or quarter and the circle rounds the outer edge, so together they leave a half or
            // quarter disc.
            shapeBmp = clipRectMask(shapeBmp, scale, posRatiosCircle);
            Bitmap shape = clipCircleMask(shapeBmp, AvatarLayoutHelper.getLayoutRects(maxUser, index, dimension), scale);
            // Drawn at 0,0 on the translated canvas, so the slice lands at the slot offset.
            canvas.drawBitmap(shape, 0, 0, paint);
            canvas.restore();

        }    // draw separate lines
        // Bars and ring are drawn after all tiles so they overlay the seams between slices.
        drawGroupBorders(maxUser, canvas, centerPoint, dimension, paint);
        canvas.restore();
        canvas.save();

        canvas.drawColor(0xFFFFFF);
        // When a target canvas is given the finished avatar is also drawn onto it at 0,0; the
        // bitmap is returned either way.
        if (avatar != null)
            avatar.drawBitmap(groupAvatar, 0, 0, paint);
        // return canvas to default
        canvas.restore();
        return groupAvatar;
    }

    /**
     * Paints 2-pixel-wide bars centred on the middle of the square, each inset from the edge by
     * centerPoint. There is a vertical bar for more than one member, the right half of the
     * horizontal for more than two, and the left half for more than three. It then switches the
     * shared paint to a 2-pixel stroke, which stays set for the caller. The ring has radius
     * (dimension - 2 * centerPoint[0]) / 2, e.g. 47.5 for dimension 100 and inset 2.5.
     */
    public static void drawGroupBorders(int maxUser, Canvas avatar, float[] centerPoint, float dimension, Paint paint) {
        // define border color
        paint.setColor(0xffe5e5e5);
        if (maxUser > 1) {
            // vertical line
            float x = dimension / 2f - 1;
            avatar.drawRect(x, centerPoint[1], x + 2, dimension - centerPoint[1], paint);
        }
        if (maxUser > 2) {
            // horizontal right line
            float y = dimension / 2f - 1;
            avatar.drawRect(dimension / 2f, y, dimension - centerPoint[0], y + 2, paint);
        }

        if (maxUser > 3) {
            // horizontal left line
            float y = dimension / 2f - 1;
            avatar.drawRect(centerPoint[0], y, dimension / 2f, y + 2, paint);
        }
        // draw border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        // draw border circle
        float radius = (float) (dimension - centerPoint[0] * 2) / 2;
        avatar.drawCircle(dimension / 2f, dimension / 2f, radius, paint);
    }

}
