/*
 * Gives Glide images rounded corners by painting the source through a clamped BitmapShader onto a
 * same-sized pooled bitmap, using an antialiased round rectangle. The corner radius is converted
 * from dp to pixels once, at construction, and transform ignores the requested output size.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Draws the bitmap with rounded corners; the radius is given in dp.
 */
public class CircleTransformation extends BitmapTransformation {
    private final float radius;

    public CircleTransformation(Context context, int radius) {
        // Uses the system display density, not the given context, so a radius of 2 on a
        // density-3.0 screen becomes 6 pixels.
        this.radius = Resources.getSystem().getDisplayMetrics().density * radius;
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap bm) {
        Bitmap bitmap;

        // A null source gives a null result rather than an empty bitmap.
        if (bm == null) {
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP only matters outside the source bounds; the rectangle drawn below matches those
        // bounds, so the shader maps one-to-one onto the output.
        paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        // Only the area inside the rounded rectangle is painted; the corner pixels keep whatever
        // the pooled bitmap held.
        canvas.drawRoundRect(rect, radius, radius, paint);

        return bitmap;
    }

    /*
     * (non-Javadoc)
     * @see BitmapTransformation#updateDiskCacheKey(java.security.MessageDigest)
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
    }

    /*
     * (non-Javadoc)
     * @see BitmapTransformation#transform(BitmapPool, android.graphics.Bitmap, int, int)
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        return roundBitmap(pool, bitmap);
    }
}
