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
     * Package-private, so only code in this package can call it.
     */
    EyesUpRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each override narrows the return type for chaining. The cast checks only the class;
     * TranscodeType is erased, so the cast does not verify it.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> e() {
        return (EyesUpRequestBuilder<TranscodeType>) super.e();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> f() {
        return (EyesUpRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> g() {
        return (EyesUpRequestBuilder<TranscodeType>) super.g();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> h() {
        return (EyesUpRequestBuilder<TranscodeType>) super.h();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> i() {
        return (EyesUpRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> j() {
        return (EyesUpRequestBuilder<TranscodeType>) super.j();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> a() {
        return (EyesUpRequestBuilder<TranscodeType>) super.a();
    }

    /**
     * b() and clone() both route through a(), so changing a() changes both.
     */
    @Override
    public BaseRequestOptions b() {
        return a();
    }

    /**
     * apply() only calls a(options), so the two must stay in step.
     */
    @Override
    public BaseRequestOptions apply(BaseRequestOptions options) {
        return a(options);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (EyesUpRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> override(int width, int height) {
        return (EyesUpRequestBuilder<TranscodeType>) super.override(width, height);
    }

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

    @Override
    public EyesUpRequestBuilder<TranscodeType> a(RequestBuilder requestBuilder) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(requestBuilder);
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
    public EyesUpRequestBuilder<TranscodeType> a(Transformation transformation) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> decode(Class resourceClass) {
        return (EyesUpRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    /**
     * An int argument autoboxes to Integer and lands here, not in load(Object).
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    /**
     * Overloads resolve at compile time. An Object-typed argument always takes this one, and a
     * bare null does not compile because the String, Integer and Drawable overloads are equally
     * specific.
     */
    @Override
    public EyesUpRequestBuilder<TranscodeType> load(Object model) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> load(String string) {
        return (EyesUpRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    @Deprecated
    public EyesUpRequestBuilder<TranscodeType> a(Transformation... transformations) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(transformations);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> a(int value) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(value);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> a(BaseRequestOptions options) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(options);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> a(RequestListener listener) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(listener);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> a(boolean flag) {
        return (EyesUpRequestBuilder<TranscodeType>) super.a(flag);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return a();
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> b(int value) {
        return (EyesUpRequestBuilder<TranscodeType>) super.b(value);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> b(RequestListener listener) {
        return (EyesUpRequestBuilder<TranscodeType>) super.b(listener);
    }

    @Override
    public EyesUpRequestBuilder<TranscodeType> b(boolean flag) {
        return (EyesUpRequestBuilder<TranscodeType>) super.b(flag);
    }

}
