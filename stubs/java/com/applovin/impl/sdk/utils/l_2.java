// Stand-in for an internal class of the AppLovin SDK under the name the app's code uses (the served SDK's
// internals differ): just the members the app calls; ad work itself is only written to the Android log.
package com.applovin.impl.sdk.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public class l_2 {
    public static void b(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public static void g(Uri uri, ImageView imageView) {
        imageView.setImageURI(uri);
    }
}
