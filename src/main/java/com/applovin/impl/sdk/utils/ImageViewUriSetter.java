/*
 * Runnable that holds a Uri and an ImageView so that l_2.g(uri, imageView) can be queued and run
 * later.
 */
package com.applovin.impl.sdk.utils;

import android.net.Uri;
import android.widget.ImageView;

public final class ImageViewUriSetter
        implements Runnable {

    public final Uri uri;
    public final ImageView imageView;

    public ImageViewUriSetter(Uri uri, ImageView imageView) {
        this.uri = uri;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        l_2.g(uri, imageView);
    }
}
