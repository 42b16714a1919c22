// Stand-in for Glide (com.github.bumptech.glide, not on Maven Central), for the bitmap loads the app makes:
// Glide.with(context).asBitmap().load(url).submit(...).get() fetches the image over HTTP and decodes it with
// BitmapFactory.
package com.bumptech.glide;

import android.content.Context;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
