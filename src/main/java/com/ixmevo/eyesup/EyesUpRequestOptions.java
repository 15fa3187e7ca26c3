/*
 * A final RequestOptions subclass that redeclares the chainable option setters with this class as
 * the return type. Each setter calls the superclass method and casts the result, which relies on
 * that result being this object or a copy of the same class. Only instance methods are redeclared,
 * so RequestOptions' static factory methods, even when called through this class, still return
 * plain RequestOptions. Instances of this type therefore come from its implicit constructor.
 */
package com.ixmevo.eyesup;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Request options whose chained calls return this type.
public final class EyesUpRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public EyesUpRequestOptions centerCrop() {
        return (EyesUpRequestOptions) super.centerCrop();
    }

    @Override
    public EyesUpRequestOptions centerInside() {
        return (EyesUpRequestOptions) super.centerInside();
    }

    @Override
    public EyesUpRequestOptions circleCrop() {
        return (EyesUpRequestOptions) super.circleCrop();
    }

    @Override
    public EyesUpRequestOptions fitCenter() {
        return (EyesUpRequestOptions) super.fitCenter();
    }

    @Override
    public EyesUpRequestOptions dontTransform() {
        return (EyesUpRequestOptions) super.dontTransform();
    }

    @Override
    public EyesUpRequestOptions dontAnimate() {
        return (EyesUpRequestOptions) super.dontAnimate();
    }

    /**
     * Stops Glide from decoding into hardware bitmaps, whose pixels software cannot read or
     * change.
     */
    @Override
    public EyesUpRequestOptions disallowHardwareConfig() {
        return (EyesUpRequestOptions) super.disallowHardwareConfig();
    }

    /**
     * Unlike centerCrop, the optional form is skipped, rather than failing, for resource types it
     * cannot transform.
     */
    @Override
    public EyesUpRequestOptions optionalCenterCrop() {
        return (EyesUpRequestOptions) super.optionalCenterCrop();
    }

    /**
     * Accepts any BaseRequestOptions and copies over the values set there.
     */
    @Override
    public EyesUpRequestOptions apply(BaseRequestOptions<?> options) {
        return (EyesUpRequestOptions) super.apply(options);
    }

    /**
     * Must lie between 0 and 1; Glide throws IllegalArgumentException otherwise.
     */
    @Override
    public EyesUpRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (EyesUpRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public EyesUpRequestOptions override(int width, int height) {
        return (EyesUpRequestOptions) super.override(width, height);
    }

    @Override
    public EyesUpRequestOptions frame(long frame) {
        return (EyesUpRequestOptions) super.frame(frame);
    }

    @Override
    public EyesUpRequestOptions priority(Priority priority) {
        return (EyesUpRequestOptions) super.priority(priority);
    }

    @Override
    public EyesUpRequestOptions format(DecodeFormat format) {
        return (EyesUpRequestOptions) super.format(format);
    }

    @Override
    public EyesUpRequestOptions downsample(DownsampleStrategy strategy) {
        return (EyesUpRequestOptions) super.downsample(strategy);
    }

    @Override
    public EyesUpRequestOptions set(Option option, Object value) {
        return (EyesUpRequestOptions) super.set(option, value);
    }

    @Override
    @Deprecated
    @SafeVarargs
    public final EyesUpRequestOptions transforms(Transformation... transformations) {
        return (EyesUpRequestOptions) super.transforms(transformations);
    }

    @Override
    public EyesUpRequestOptions placeholder(int value) {
        return (EyesUpRequestOptions) super.placeholder(value);
    }

    @Override
    public EyesUpRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (EyesUpRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public EyesUpRequestOptions signature(Key signature) {
        return (EyesUpRequestOptions) super.signature(signature);
    }

    @Override
    public EyesUpRequestOptions transform(Transformation transformation) {
        return (EyesUpRequestOptions) super.transform(transformation);
    }

    @Override
    public EyesUpRequestOptions decode(Class resourceClass) {
        return (EyesUpRequestOptions) super.decode(resourceClass);
    }

    /**
     * With true, results are neither read from nor written to the memory cache; the disk cache
     * still applies.
     */
    @Override
    public EyesUpRequestOptions skipMemoryCache(boolean flag) {
        return (EyesUpRequestOptions) super.skipMemoryCache(flag);
    }

    /**
     * Returns an object of this class, so a shared set of options can be cloned before further
     * chaining.
     */
    @Override
    public EyesUpRequestOptions clone() {
        return (EyesUpRequestOptions) super.clone();
    }

    @Override
    public EyesUpRequestOptions error(int value) {
        return (EyesUpRequestOptions) super.error(value);
    }

    @Override
    public EyesUpRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (EyesUpRequestOptions) super.onlyRetrieveFromCache(flag);
    }
}
