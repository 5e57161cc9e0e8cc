/*
 * Blurs a bitmap for Glide by first drawing it into a smaller pooled bitmap, shrunk by the
 * sampling factor. It then blurs that copy with RSBlur and falls back to FastBlur if RSBlur
 * throws. The result keeps the reduced size, and the requested output width and height are not
 * used. Radius and sampling are fixed at construction and go into the disk cache key after a
 * constant id.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import jp.wasabeef.glide.transformations.internal.FastBlur;
import jp.wasabeef.glide.transformations.internal.RSBlur;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class BlurTransformation extends BitmapTransformation {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final byte[] ID_BYTES = "com.sample.glidetest.BlurTransformation".getBytes(UTF8_CHARSET);

    private final Context appContext;
    private final BitmapPool bitmapPool;
    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context) {
        // Uses Glide's shared bitmap pool, a radius of 25 and a sampling of 1, so the image is
        // blurred at full size.
        this(context, Glide.get(context).getBitmapPool(), 25, 1);
    }

    public BlurTransformation(Context context, BitmapPool pool, int radius, int sampling) {
        // The application context is the one later passed to RSBlur.
        appContext = context.getApplicationContext();
        bitmapPool = pool;
        this.radius = radius;
        this.sampling = sampling;
    }

    /*
     * (non-Javadoc)
     * @see BitmapTransformation#updateDiskCacheKey(java.security.MessageDigest)
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        digest.update(ID_BYTES);
        // The parameters are added after the id, so with the default constructor the digest
        // receives the id bytes followed by "radius=25,sampling=1".
        digest.update(("radius=" + radius + ",sampling=" + sampling).getBytes(UTF8_CHARSET));
    }

    /*
     * (non-Javadoc)
     * @see BitmapTransformation#transform(BitmapPool, android.graphics.Bitmap, int, int)
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Integer division truncates, so a 1001x600 source with sampling 4 gives a 250x150 target.
        // A sampling of 0 throws ArithmeticException here.
        int scaledWidth = width / sampling;
        int scaledHeight = height / sampling;

        // This draws from the pool passed to the constructor, not from the pool argument of
        // transform.
        Bitmap out = bitmapPool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(out);
        // Scaling by 1/sampling makes the full-size source fit the smaller target; with sampling 4
        // every 4 source pixels map to 1, and bitmap filtering smooths the reduction.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Any exception from RSBlur falls back to FastBlur on the same downscaled bitmap.
        try {
            out = RSBlur.blur(appContext, out, radius);
        } catch (Exception e) {
            out = FastBlur.blur(out, radius, true);
        }

        return out;
    }

    /*
     * (non-Javadoc)
     * @see BitmapTransformation#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see BitmapTransformation#hashCode()
     */
    @Override
    public int hashCode() {
        return -1101041951;
    }
}
