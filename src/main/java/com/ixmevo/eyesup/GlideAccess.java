/*
 * Static helpers that return the Glide singleton or the request manager for a context.
 */
package com.ixmevo.eyesup;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideAccess {

    public static Glide getGlide(Context context) {
        Glide glide = Glide.get(context);
        return glide;
    }

    public static GlideRequests getGlideWithProgress(Context context) {
        // Throws ClassCastException unless Glide.with returns a GlideRequests.
        GlideRequests requests = (GlideRequests) Glide.with(context);
        return requests;
    }

}
