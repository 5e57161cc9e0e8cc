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

import e2.f;

import java.security.MessageDigest;

import y1.d_2;

/**
 * Draws the bitmap with rounded corners; the radius is given in dp.
 */
public class CircleTransformation extends f {
    /**
     * Corner radius in pixels, already converted from dp.
     */
    private final float radius;

    public CircleTransformation(Context context, int radius) {
        // Density comes from system resources, not from the given context. For example, 2 dp at
        // density 3.0 gives a 6 px radius.
        this.radius = Resources.getSystem().getDisplayMetrics().density * radius;
    }

    private Bitmap roundBitmap(d_2 pool, Bitmap bm) {
        Bitmap bitmap;

        // A null input yields null instead of a rounded bitmap.
        if (bm == null) {
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        bitmap = pool.d(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The shader paints the source bitmap through the rounded rectangle. CLAMP only matters
        // outside the bitmap bounds, and the rectangle never reaches there.
        paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);

        return bitmap;
    }

    /*
     * (non-Javadoc)
     * @see e2.f#a(java.security.MessageDigest)
     */
    @Override
    public void a(@NonNull MessageDigest digest) {
    }

    /*
     * (non-Javadoc)
     * @see e2.f#c(y1.d_2, android.graphics.Bitmap, int, int)
     */
    @Override
    protected Bitmap c(@NonNull d_2 pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        // The output keeps the source size; outWidth and outHeight are not used.
        return roundBitmap(pool, bitmap);
    }
}
