/*
 * Runnable that holds an ImageView and a Bitmap so that l_2.b(imageView, bitmap) can be posted and
 * run later, for example on another thread.
 */
package com.applovin.impl.sdk.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageViewBitmapSetter
        implements Runnable {

    public final ImageView imageView;
    public final Bitmap bitmap;

    public ImageViewBitmapSetter(ImageView imageView, Bitmap bitmap) {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        l_2.b(imageView, bitmap);
    }
}
