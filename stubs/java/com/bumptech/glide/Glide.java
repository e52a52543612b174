/* Stand-in for Glide (its AAR does not resolve in Maven). */
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class Glide {

    public static Glide with(Activity activity) {
        return new Glide();
    }

    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<>(url);
    }
}
