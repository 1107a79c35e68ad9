/*
 * Picasso transformation that center-crops an image to a square and draws it as a circle with a
 * thin colored ring, then paints a wider white ring over the outer edge.
 */
package ru.edu.velmetia.mtimobile.other;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class PicassoRoundedWhiteTransformation implements Transformation {

    /**
     * Width of the white ring. Its circle uses the full radius, so half of the ring falls outside
     * the bitmap and only 4 pixels of it show.
     */
    private final float STROKE_WIDTH = 8f;

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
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
        paintBorder.setColor(Color.parseColor("#E2E3E4"));
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(4f);
        paintBorder.setAntiAlias(true);

        Paint paintWhite = new Paint();
        paintWhite.setColor(Color.parseColor("#FFFFFF"));
        paintWhite.setStyle(Paint.Style.STROKE);
        paintWhite.setStrokeWidth(STROKE_WIDTH);
        paintWhite.setAntiAlias(true);

        float r = size / 2f;

        // With size 200, r is 100. The image circle has radius 96. The 4-pixel border covers 94 to
        // 98. The 8-pixel white ring covers 96 to 104, clipped at 100, so it hides the outer half
        // of the border.
        canvas.drawCircle(r, r, r - 4f, paint);
        canvas.drawCircle(r, r, r - 4f, paintBorder);
        canvas.drawCircle(r, r, r, paintWhite);

        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Constant key because this transformation takes no parameters; Picasso caches its output
        // under this key.
        return "circle";
    }
}
