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

    /**
     * Each override only narrows the return type so that chained calls keep this class; behavior
     * stays in RequestOptions. A cast throws ClassCastException if the parent returns an object of
     * another class.
     */
    @Override
    public EyesUpRequestOptions e() {
        return (EyesUpRequestOptions) super.e();
    }

    @Override
    public EyesUpRequestOptions f() {
        return (EyesUpRequestOptions) super.f();
    }

    @Override
    public EyesUpRequestOptions g() {
        return (EyesUpRequestOptions) super.g();
    }

    @Override
    public EyesUpRequestOptions h() {
        return (EyesUpRequestOptions) super.h();
    }

    @Override
    public EyesUpRequestOptions i() {
        return (EyesUpRequestOptions) super.i();
    }

    @Override
    public EyesUpRequestOptions j() {
        return (EyesUpRequestOptions) super.j();
    }

    @Override
    public EyesUpRequestOptions k() {
        return (EyesUpRequestOptions) super.k();
    }

    @Override
    public EyesUpRequestOptions l() {
        return (EyesUpRequestOptions) super.l();
    }

    @Override
    public EyesUpRequestOptions b() {
        return (EyesUpRequestOptions) super.b();
    }

    @Override
    public EyesUpRequestOptions apply(BaseRequestOptions options) {
        return (EyesUpRequestOptions) super.apply(options);
    }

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

    /**
     * Option is raw and value is Object, so a value of the wrong type for the option is not caught
     * at compile time.
     */
    @Override
    public EyesUpRequestOptions set(Option option, Object value) {
        return (EyesUpRequestOptions) super.set(option, value);
    }

    @Override
    @Deprecated
    @SafeVarargs
    public final EyesUpRequestOptions a(Transformation... transformations) {
        return (EyesUpRequestOptions) super.a(transformations);
    }

    @Override
    public EyesUpRequestOptions a(int value) {
        return (EyesUpRequestOptions) super.a(value);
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
    public EyesUpRequestOptions a(Transformation transformation) {
        return (EyesUpRequestOptions) super.a(transformation);
    }

    @Override
    public EyesUpRequestOptions decode(Class resourceClass) {
        return (EyesUpRequestOptions) super.decode(resourceClass);
    }

    @Override
    public EyesUpRequestOptions a(boolean flag) {
        return (EyesUpRequestOptions) super.a(flag);
    }

    /**
     * Returns whatever b() returns, so the result passes through b()'s cast to this class.
     * CloneNotSupportedException is declared, but b() throws no checked exception.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return b();
    }

    @Override
    public EyesUpRequestOptions b(int value) {
        return (EyesUpRequestOptions) super.b(value);
    }

    @Override
    public EyesUpRequestOptions b(boolean flag) {
        return (EyesUpRequestOptions) super.b(flag);
    }
}
