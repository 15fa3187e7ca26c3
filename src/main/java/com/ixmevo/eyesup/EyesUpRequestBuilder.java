/*
 * Subclasses Glide's RequestBuilder and redeclares its chainable methods with this class as the
 * return type, so a chain started here keeps these methods without casts at the call site. Each
 * override only calls the superclass method and casts the result. The cast holds because the
 * result is this builder or a copy of the same class; a result of any other class would throw
 * ClassCastException. The superclass is used raw, so TranscodeType only shapes the declared return
 * types.
 */
package com.ixmevo.eyesup;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

// Request builder whose chained calls return this type.
public class EyesUpRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    /**
     * Package-private, so only code in this package creates these builders; transcodeClass is the
     * resource class the request delivers.
     */
    EyesUpRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The scale-type calls set the transformation applied to the decoded image before delivery.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> centerCrop() {
        return (EyesUpRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> centerInside() {
        return (EyesUpRequestBuilder<TranscodeType>) super.centerInside();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> circleCrop() {
        return (EyesUpRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> fitCenter() {
        return (EyesUpRequestBuilder<TranscodeType>) super.fitCenter();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> dontTransform() {
        return (EyesUpRequestBuilder<TranscodeType>) super.dontTransform();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> dontAnimate() {
        return (EyesUpRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    /**
     * Returns an object of this same class, so a configured builder can serve as a template for
     * separate chains.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> clone() {
        return (EyesUpRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Glide requires a multiplier between 0 and 1 and throws IllegalArgumentException otherwise.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (EyesUpRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * Target size in pixels, used instead of the size the view or target reports.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> override(int width, int height) {
        return (EyesUpRequestBuilder<TranscodeType>) super.override(width, height);
    }

    /**
     * Frame time for video sources, in microseconds.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> frame(long frame) {
        return (EyesUpRequestBuilder<TranscodeType>) super.frame(frame);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> load(Drawable drawable) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(drawable);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> priority(Priority priority) {
        return (EyesUpRequestBuilder<TranscodeType>) super.priority(priority);
    }

    /**
     * The parameter is a raw RequestBuilder, so a thumbnail request of any transcode type is
     * accepted.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> thumbnail(RequestBuilder requestBuilder) {
        return (EyesUpRequestBuilder<TranscodeType>) super.thumbnail(requestBuilder);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (EyesUpRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> format(DecodeFormat format) {
        return (EyesUpRequestBuilder<TranscodeType>) super.format(format);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (EyesUpRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> signature(Key signature) {
        return (EyesUpRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> set(Option option, Object value) {
        return (EyesUpRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> transform(Transformation transformation) {
        return (EyesUpRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> decode(Class resourceClass) {
        return (EyesUpRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> load(Object model) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * A string holding an http or https URL reaches Glide's URL loaders, which EyesUpGlideModule
     * routes through its OkHttp client.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> load(String string) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(string);
    }

    /**
     * Kept deprecated to match the superclass method it overrides.
     */
    @Override
    @Deprecated
    public EyesUpRequestBuilder<TranscodeType> transforms(Transformation... transformations) {
        return (EyesUpRequestBuilder<TranscodeType>) super.transforms(transformations);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> placeholder(int value) {
        return (EyesUpRequestBuilder<TranscodeType>) super.placeholder(value);
    }

    /**
     * Merges another options object, such as an EyesUpRequestOptions, into this request.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> apply(BaseRequestOptions options) {
        return (EyesUpRequestBuilder<TranscodeType>) super.apply(options);
    }

    /**
     * Replaces any listeners set earlier, whereas addListener adds to them.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> listener(RequestListener listener) {
        return (EyesUpRequestBuilder<TranscodeType>) super.listener(listener);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (EyesUpRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> error(int value) {
        return (EyesUpRequestBuilder<TranscodeType>) super.error(value);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> addListener(RequestListener listener) {
        return (EyesUpRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    /**
     * With true, a resource missing from the caches makes the load fail instead of being fetched.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        return (EyesUpRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

}
