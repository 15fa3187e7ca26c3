/*
 * Loads an image from a URL into an ImageView through Glide, showing download percent on a
 * ProgressBar while it arrives. loadImage shows the bar, registers a progress listener for that
 * URL with the Glide module, builds the request with optional options and a result listener, then
 * starts it into the view. On failure the Refreshable is called and on success the Dismissible; in
 * both cases the URL's progress listener is removed and onLoadComplete hides the bar and shows the
 * image. Each collaborator may be null, and any step that needs one is skipped when it is absent.
 */
package com.ixmevo.eyesup.customviews;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixmevo.eyesup.EyesUpGlideModule;
import com.ixmevo.eyesup.utils.Dismissible;
import com.ixmevo.eyesup.utils.Refreshable;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ImageLoader {
    private ImageView imageView;
    private ProgressBar progressBar;
    private RequestManager requestManager;
    private Refreshable failureListener;
    private Dismissible successListener;

    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * The progress bar is shown before any other check, so it appears even when no request is
     * started; options, when non-null, are applied on top of the request glideLoad builds.
     */
    public final void loadImage(final String url, RequestOptions options) {
        showProgress();

        if (progressBar != null) {
            // The listener is keyed by the url string, and both result callbacks remove it by that
            // same string, so the key must match exactly.
            EyesUpGlideModule.companion.addProgressListener(url,
                    new EyesUpGlideModule.ImageProgressListener() {
                        @Override
                        public float getScale() {
                            return 1F;
                        }

                        @Override
                        public void onProgress(long bytesRead, long totalBytes) {
                            ProgressBar bar = getProgressBar();
                            if (bar != null) {
                                // Multiplying before dividing keeps integer precision: 512 of 2048
                                // bytes gives 100*512/2048 = 25, where 512/2048*100 would give 0.
                                bar.setProgress((int) (100L * bytesRead / totalBytes));
                            }
                        }
                    });
        }

        // Without both a request manager and a target view no load is started.
        if (requestManager != null && imageView != null) {
            RequestManager manager = requestManager;
            RequestBuilder<Drawable> requestBuilder = ViewUtilsKt.glideLoad(manager, url);
            if (options != null) {
                requestBuilder.apply(options);
            }

            // dontAnimate makes the drawable appear at once instead of fading in.
            requestBuilder = (RequestBuilder<Drawable>) requestBuilder.listener(
                    new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                boolean isFirstResource) {
                            // On failure the progress listener is dropped first, then the failure
                            // listener runs, then the image view is shown anyway.
                            EyesUpGlideModule.companion.removeProgressListener(url);
                            Refreshable refreshable = getFailureListener();
                            if (refreshable != null) {
                                refreshable.refresh();
                            }

                            onLoadComplete(ImageLoader.this);
                            // Returning false lets Glide continue with its normal failure handling
                            // on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                             Target<Drawable> target,
                                             DataSource dataSource,
                                             boolean isFirstResource) {
                            // On success the dismissible runs before the progress listener is
                            // removed.
                            Dismissible dismissible = getSuccessListener();
                            if (dismissible != null) {
                                dismissible.dismiss();
                            }

                            EyesUpGlideModule.companion.removeProgressListener(url);
                            onLoadComplete(ImageLoader.this);
                            // Returning false lets Glide go on to set the drawable on the view.
                            return false;
                        }
                    }).dontAnimate();
            ImageView view = imageView;

            // into starts the request; both result callbacks run later.
            requestBuilder.into(view);
        }
    }

    public final Refreshable getFailureListener() {
        return this.failureListener;
    }

    public final Dismissible getSuccessListener() {
        return this.successListener;
    }


    public ImageLoader(ImageView imageView, ProgressBar progressBar, RequestManager requestManager,
                       Refreshable failureListener, Dismissible successListener) {
        super();
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.requestManager = requestManager;
        this.failureListener = failureListener;
        this.successListener = successListener;
    }

    // Each set bit of mask, from bit 0 for imageView to bit 4 for successListener, leaves that argument null.
    public ImageLoader(ImageView imageView, ProgressBar progressBar, RequestManager requestManager,
                       Refreshable failureListener, Dismissible successListener,
                       int mask,
                       DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : imageView,
                (mask & 2) != 0 ? null : progressBar,
                (mask & 4) != 0 ? null : requestManager,
                (mask & 8) != 0 ? null : failureListener,
                (mask & 16) != 0 ? null : successListener);
    }

    /**
     * Mask 31 is 1+2+4+8+16, so every field starts null and loadImage can then only show the
     * progress bar if one was set.
     */
    public ImageLoader() {
        this((ImageView) null, (ProgressBar) null, (RequestManager) null, (Refreshable) null,
                (Dismissible) null, 31, (DefaultConstructorMarker) null);
    }

    /**
     * Shared by both result callbacks, so success and failure end with the same visibility.
     */
    public static final void onLoadComplete(ImageLoader loader) {
        loader.showImageHidingProgress();
    }

    private final void showProgress() {
        ProgressBar p = progressBar;
        if (p != null) {
            ViewUtilsKt.show(p);
        }
    }

    /**
     * The image view is shown even after a failed load; this only swaps visibility and sets no
     * content.
     */
    private final void showImageHidingProgress() {
        ProgressBar p = progressBar;
        if (p != null) {
            ViewUtilsKt.hide(p);
        }

        ImageView i = imageView;
        if (i != null) {
            ViewUtilsKt.show(i);
        }
    }
}
