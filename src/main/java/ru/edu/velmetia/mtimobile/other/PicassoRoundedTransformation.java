/*
 * Picasso transformation that center-crops an image to a square and draws it as a circle with a
 * stroked ring on top. The ring uses the given stroke width and an optional color string.
 */
package ru.edu.velmetia.mtimobile.other;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class PicassoRoundedTransformation implements Transformation {

    public static final float STROKE_WIDTH = 4;

    private float strokeWidth;
    /**
     * Parsed with Color.parseColor; null selects the built-in default border color.
     */
    private String customColor;

    public PicassoRoundedTransformation(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public PicassoRoundedTransformation(String color, float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.customColor = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The crop offsets center the square. For example, a 300x200 source gives size 200, x 50
        // and y 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers all of it. The source is
        // therefore recycled only when a new bitmap was made, as Picasso expects when a
        // transformation returns a different bitmap.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Paint paintBorder = new Paint();
        paintBorder.setColor(Color.parseColor(customColor != null ? customColor : "#e2e3e4"));
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(strokeWidth);
        paintBorder.setAntiAlias(true);

        float r = size / 2f;

        // The radius is reduced by half the stroke width so the ring, which is centered on the
        // circle's edge, stays inside the bitmap. Size 200 and stroke 4 give radius 98, and the
        // ring then reaches out to 100.
        canvas.drawCircle(r, r, r - strokeWidth / 2, paint);
        canvas.drawCircle(r, r, r - strokeWidth / 2, paintBorder);

        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Picasso caches transformed results under this key, so it includes both the stroke width
        // and the color. Instances with equal values share cache entries.
        return "circle" + strokeWidth + customColor;
    }
}
