/*
 * Glide request manager that makes every request it starts produce an EyesUpRequestBuilder and
 * keeps its default options as EyesUpRequestOptions. Only as(Class) builds the builder itself. The
 * load, asBitmap and asDrawable overrides call Glide's RequestManager, which routes through
 * as(...), and narrow the result by cast.
 */
package com.ixmevo.eyesup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
	public GlideRequests(Glide glide,
			Lifecycle lifecycle,
			RequestManagerTreeNode requestTracker,
			Context context) {
		super(glide, lifecycle, requestTracker, context);
	}

	@Override
	protected void setRequestOptions(RequestOptions options) {
		// Every stored options object ends up an EyesUpRequestOptions; plain options are copied
		// into a new one through apply.
		options = options instanceof EyesUpRequestOptions
				? (EyesUpRequestOptions) options
				: new EyesUpRequestOptions().apply(options);
		super.setRequestOptions(options);
	}


	@Override
	public EyesUpRequestBuilder<Drawable> load(
			Drawable drawable) {
		// The cast holds because RequestManager.load goes through asDrawable() and so through the
		// overridden as(...). Without that override, each of these casts would fail at runtime.
		return (EyesUpRequestBuilder<Drawable>) super
				.load(drawable);
	}


	@Override
	public EyesUpRequestBuilder<Drawable> load(
			Integer resourceId) {
		return (EyesUpRequestBuilder<Drawable>) super
				.load(resourceId);
	}


	@Override
	public EyesUpRequestBuilder<Drawable> load(Object model) {
		return (EyesUpRequestBuilder<Drawable>) super
				.load(model);
	}


	@Override
	public EyesUpRequestBuilder<Drawable> load(String path) {
		return (EyesUpRequestBuilder<Drawable>) super
				.load(path);
	}


	@Override
	public <ResourceType> EyesUpRequestBuilder<ResourceType> as(
			Class<ResourceType> resourceClass) {
		// Builds every builder this manager hands out, passing on the shared glide instance, the
		// context and this manager.
		return new EyesUpRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	public EyesUpRequestBuilder<Bitmap> asBitmap() {
		return (EyesUpRequestBuilder<Bitmap>) super.asBitmap();
	}


	@Override
	public EyesUpRequestBuilder<Drawable> asDrawable() {
		return (EyesUpRequestBuilder<Drawable>) super.asDrawable();
	}
}
