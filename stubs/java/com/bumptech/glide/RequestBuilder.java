/* Stand-in for Glide (its AAR does not resolve in Maven). */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder<TranscodeType> {

    private final String url;
    private int placeholder;

    RequestBuilder(String url) {
        this.url = url;
    }

    public RequestBuilder<TranscodeType> placeholder(int resourceId) {
        placeholder = resourceId;
        return this;
    }

    /** Shows the placeholder at once, then the image downloaded and decoded off the main thread. */
    public void into(ImageView view) {
        if (placeholder != 0)
            view.setImageResource(placeholder);
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null)
                    new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(bitmap));
            } catch (IOException e) {
                Log.e("Glide", "load failed: " + url, e);
            }
        }).start();
    }
}
