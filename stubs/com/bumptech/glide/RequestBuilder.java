// Stand-in for Glide's RequestBuilder (see Glide): loads a bitmap from an http(s) URL on a background thread.
// submit(width, height) scales it, keeping its aspect, so that it covers width x height (Glide's default
// CENTER_OUTSIDE); submit() keeps the original size.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.request.FutureTarget;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class RequestBuilder {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "glide-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private String url;

    RequestBuilder() {
    }

    public RequestBuilder load(String url) {
        this.url = url;
        return this;
    }

    public FutureTarget<Bitmap> submit() {
        return submit(0, 0);
    }

    public FutureTarget<Bitmap> submit(int width, int height) {
        final String source = url;
        Load load = new Load(() -> {
            // Every load fetches anew, with no memory or disk cache as Glide keeps.
            Bitmap bitmap = fetch(source);
            if (width <= 0 || height <= 0) {
                return bitmap;
            }
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        });
        EXECUTOR.execute(load);
        return load;
    }

    private static Bitmap fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                return bitmap;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static final class Load extends FutureTask<Bitmap> implements FutureTarget<Bitmap> {
        Load(Callable<Bitmap> callable) {
            super(callable);
        }
    }
}
