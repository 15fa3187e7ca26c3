/*
 * Extends views, image views and Glide request managers with helpers for visibility, keyboard
 * handling, expand and collapse animations, and sized image loading. Image URLs are sized by
 * resizeImageUrl, scaleImageUrl or appendImageSize, which add w and h query parameters to http(s)
 * addresses. They are then handed to glideLoad, which chooses whether Glide receives the raw
 * string or a UrlCacheKey. The load* functions fall back to the view's measured size when no size
 * is given, so they give real sizes only after layout. expand and collapse share state through
 * layoutParams.height and visibility, and collapse also uses isClickable as its in-progress flag.
 */
@file:JvmName("ViewUtilsKt")

package com.ixmevo.eyesup.utils.format

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.design.widget.CheckableImageButton
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.GlideAccess
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.ImageLoader
import com.ixmevo.eyesup.utils.Dismissible
import com.ixmevo.eyesup.utils.Refreshable
import com.ixmevo.eyesup.utils.UrlCacheKey

/**
 * Searches depth first, so a button inside an earlier nested ViewGroup is found before a later
 * sibling; returns null if none exists.
 */
fun ViewGroup.findCheckableButton(): View? {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is ViewGroup) {
            val button = child.findCheckableButton()
            if (button != null) {
                return button
            }
        } else if (child is CheckableImageButton) {
            return child
        }
    }
    return null
}

fun RequestManager.glideLoad(url: String?): RequestBuilder<Drawable> {
    // File URLs, invalid strings and null are loaded as they are, and only valid non-file URLs are
    // wrapped in UrlCacheKey.
    val loadReference: Any? = if (URLUtil.isFileUrl(url) || !URLUtil.isValidUrl(url)) {
        url
    } else {
        UrlCacheKey(url)
    }

    return load(loadReference)
}

/**
 * Reads the size from a name ending in "_WxH.jpg". "pic_a_640x480.jpg" is scaled to fit a square
 * of defaultSize. A square source gets defaultSize for both sides. Non-numeric sizes leave the URL
 * unchanged. Any other shape gets the square default size.
 */
fun String.resizeImageUrl(defaultSize: Int): String {
    val urlArray = this.split("_")
    if (urlArray.isNotEmpty() && (urlArray.size >= 3)) {
        val resolution = urlArray[urlArray.size - 1]
        if (resolution.contains(".jpg") && resolution.contains("x")) {
            val sizesNumbers = resolution.replace(".jpg", "").split("x")
            val imgWidth = sizesNumbers[0].toIntOrNull()
            val imgHeight = sizesNumbers[1].toIntOrNull()
            if (imgWidth != null && imgHeight != null) {
                return if (imgWidth == imgHeight) {
                    this.appendImageSize(defaultSize, defaultSize)
                } else {
                    this.scaleImageUrl(imgWidth, imgHeight, defaultSize, defaultSize)
                }
            }
            return this
        }
    }

    return this.appendImageSize(defaultSize, defaultSize)
}

/**
 * Example: 640x480 into 300x300 gives ratio 1.33 and maxRatio 1.0, so the width-limited branch
 * gives w=300 and h=225. If both maximums exceed the source, the source size is kept.
 */
fun String.scaleImageUrl(startWidth: Int, startHeight: Int, maxWidth: Int, maxHeight: Int): String {
    var finishWidth = startWidth
    var finishHeight = startHeight

    //scale only if size of container is smaller than image size
    if (maxWidth <= startWidth || maxHeight <= startHeight) {
        val ratio = startWidth.toFloat() / startHeight.toFloat()
        val maxRatio = maxWidth.toFloat() / maxHeight.toFloat()
        if (maxRatio > ratio) {
            //set height restricted width
            finishWidth = (maxHeight.toFloat() * ratio).toInt()
            finishHeight = maxHeight

        } else {
            //set width restricted height
            finishWidth = maxWidth
            finishHeight = (maxWidth.toFloat() / ratio).toInt()
        }
    }

    return this.appendImageSize(finishWidth, finishHeight)
}

/**
 * Only http and https strings get the query appended; a null size is written as the text "null".
 */
fun String.appendImageSize(width: Int?, height: Int?): String {
    return if (!URLUtil.isHttpUrl(this) && !URLUtil.isHttpsUrl(this)) {
        this
    } else {
        "$this?w=$width&h=$height"
    }
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Runs only on a visible view that is not clickable, and isClickable stays true while the
 * animation runs, so repeated calls do nothing. The duration in ms is layoutParams.height plus
 * extraDuration, for example 300 + 195 = 495, floored at 0.
 */
fun View.collapse(extraDuration: Int) {
    val initialClickable = isClickable
    if (isVisible() && !initialClickable) {
        isClickable = true
        val initialHeight = measuredHeight
        val a = object : Animation() {
            override fun willChangeBounds(): Boolean {
                return true
            }

            override fun applyTransformation(factor: Float, t: Transformation) {
                // At the end the view is gone but keeps its last shrunken height; expand later
                // resets the height to 0 and then to WRAP_CONTENT.
                if (factor == 1f) {
                    visibility = View.GONE
                    isClickable = false
                } else {
                    // The height shrinks linearly with the animation's progress: with 300 px and a
                    // factor of 0.5 it is set to 150.
                    layoutParams.height = initialHeight - (initialHeight * factor).toInt()
                    requestLayout()
                }
            }
        }

        val duration = layoutParams.height + extraDuration
        a.duration = if (duration > 0) {
            duration.toLong()
        } else {
            0
        }
        startAnimation(a)
    }

}

fun View.setMargins2(left: Int, top: Int, right: Int, bottom: Int) {
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        (layoutParams as ViewGroup.MarginLayoutParams).setMargins(left, top, right, bottom)
        requestLayout()
    }
}

fun View.expand(extraDuration: Int, withAnimation: Boolean = true) {
    if (isVisible()) {
        return
    }

    val parentWidth = (parent as? View)?.width ?: 0
    // Measures at the parent's exact width, or unspecified if the parent has no width yet, with
    // unspecified height, to get the height the content needs before the view is shown.
    measure(View.MeasureSpec.makeMeasureSpec(parentWidth, if (parentWidth > 0) View.MeasureSpec.EXACTLY else View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val initialHeight = measuredHeight

    if (isShown) {
        collapse(195)
    } else {
        if (withAnimation) {
            // Hide view then use observer to expand view only after layout occurs
            val vto = viewTreeObserver
            // With animation, the zero height and VISIBLE are applied only at the next global
            // layout, and the listener removes itself so it runs once.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    vto.removeOnGlobalLayoutListener(this)
                    layoutParams.height = 0
                    visibility = View.VISIBLE
                }
            })
        } else {
            layoutParams.height = 0
            visibility = View.VISIBLE
        }
        val a = object : Animation() {
            override fun willChangeBounds(): Boolean {
                return true
            }

            override fun applyTransformation(factor: Float, t: Transformation) {
                // Ends at WRAP_CONTENT rather than the measured pixel height, so the view can
                // still resize when its content changes later.
                layoutParams.height = if (factor == 1f) {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    (initialHeight * factor).toInt()
                }
                requestLayout()
            }

            override fun hasEnded(): Boolean {
                return super.hasEnded()
            }
        }

        // The duration in ms grows with the content height, for example 200 px with an extra 100
        // gives 300 ms.
        a.duration = (initialHeight + extraDuration).toLong()
        startAnimation(a)
    }
}

fun View.disableTemporarily(delayMillis: Long) {
    isEnabled = false
    postDelayed({
        isEnabled = true
    }, delayMillis)
}

/**
 * Disables at once; after the delay it is enabled only if editText has text, and it stays disabled
 * if editText is null.
 */
fun View.enableAfterTextEntered(delayMillis: Long, editText: EditText?) {
    isEnabled = false
    postDelayed({
        editText?.let {
            isEnabled = !TextUtils.isEmpty(it.text)
        }
    }, delayMillis)
}

/**
 * A failure to get or use the input method manager is logged to Crashlytics instead of thrown.
 */
fun View.hideKeyboard(context: Context) {
    try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.setVisibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun ImageView.loadResource(glideRequestManager: RequestManager,
                           resourceId: Int, requestOptions: RequestOptions?=null) {
    val builder = glideRequestManager.load(resourceId)
    requestOptions?.let { builder.apply(it) }
    builder.into(this)
}

/**
 * Does nothing for a null or empty URL; otherwise a new ImageLoader is built for each call.
 */
fun ImageView.loadWithProgress(glideRequestManager: RequestManager,
                   imageUrl: String?, requestOptions: RequestOptions?=null, proressBar: ProgressBar?=null, refreshable: Refreshable?=null, dismissible: Dismissible?=null) {
    if (!TextUtils.isEmpty(imageUrl)){
        val imageLoader = ImageLoader(this, proressBar, glideRequestManager, refreshable, dismissible)
        imageLoader.loadImage(imageUrl!!, requestOptions)
    }
}

/**
 * The image is center-cropped without animation, and the URL goes through glideLoad without a size
 * query being added.
 */
fun ImageView.loadSized(glideRequestManager: RequestManager, imageUrl: String?, width: Int? = 0, height: Int? = 0) {
    val requestOptions: RequestOptions = RequestOptions()
            .centerCrop()
            .dontAnimate()
    if (!TextUtils.isEmpty(imageUrl)) {
        val builder = glideRequestManager.glideLoad(imageUrl)
        builder.apply(requestOptions)
        builder.into(this)
    }
}

fun ImageView.loadResized(glideRequestManager: RequestManager, imageUrl: String?, width: Int?, height: Int?, requestOptions: RequestOptions?) {
    // A null or non-positive size falls back to the measured size, which is 0 before layout,
    // giving "?w=0&h=0".
    val actualWidth = if ((width ?: 0) <= 0) this.measuredWidth else width ?: 0
    val actualHeight = if ((height ?: 0) <= 0) this.measuredHeight else height ?: 0
    val imageUrlWithMeasures = imageUrl?.appendImageSize(actualWidth, actualHeight)
    val builder = glideRequestManager.glideLoad(imageUrlWithMeasures)
    requestOptions?.let { builder.apply(it) }
    builder.into(this)
}

/**
 * Skips null or empty URLs, then delegates to loadResized with the same size fallback.
 */
fun ImageView.loadResizedWithCallbacks(glideRequestManager: RequestManager, imageUrl: String?, width: Int? = 0, height: Int? = 0,
                         requestOptions: RequestOptions?=null, refreshable: Refreshable?=null, dismissible: Dismissible?=null) {
    if (!TextUtils.isEmpty(imageUrl)) {
        loadResized(glideRequestManager, imageUrl, width, height, requestOptions)
    }
}

fun ImageView.loadBlurred(path: String, requestOptionsBlur: RequestOptions, previewImageView: ImageView?) {
    // Chooses between the raw path and UrlCacheKey in the same way as glideLoad, but loads through
    // GlideAccess.getGlideWithProgress.
    val imagePath: Any = if (URLUtil.isFileUrl(path) || !URLUtil.isValidUrl(path)) {
        path
    } else
        UrlCacheKey(path)

    GlideAccess.getGlideWithProgress(context)
            .load(imagePath)
            .dontTransform()
            .dontAnimate()
            .into(this)

    // The optional preview loads the same source with the blur options applied.
    if (previewImageView != null) {
        GlideAccess.getGlideWithProgress(context).load(imagePath)
                .dontAnimate()
                .apply(requestOptionsBlur).into(previewImageView)
    }
}

fun AvatarView.loadAvatar(glideRequestManager: RequestManager, imageUrl: String?, width: Int?,
                          height: Int?, requestOptions: RequestOptions?, username: String?) {
    val actualWidth = if ((width ?: 0) <= 0) this.measuredWidth else width ?: 0
    val actualHeight = if ((height ?: 0) <= 0) this.measuredHeight else height ?: 0
    val imageUrlWithMeasures = imageUrl?.appendImageSize(actualWidth, actualHeight)
    val builder = glideRequestManager.glideLoad(imageUrlWithMeasures)
    requestOptions?.let { builder.apply(it) }
    
    // Both listener methods return true, which tells Glide the event is handled and stops it from
    // setting the target itself. The drawable is therefore set by hand on success, and on failure
    // the view shows the username through setAvatarUser.
    builder
            .listener(object : RequestListener<Drawable?> {
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?,
                                             isFirstResource: Boolean): Boolean {
                    setImageDrawable(resource)
                    return true
                }

                override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable?>?,
                                          isFirstResource: Boolean): Boolean {
                    setAvatarUser(username)
                    return true
                }
            })
            .into(this)
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Fade In Animation of a view
 * @param duration animation duration
 */
fun View.fadeIn(duration: Int = 700) {
    val animation = AlphaAnimation(0f, 1f)
    animation.interpolator = AccelerateInterpolator()
    animation.duration = duration.toLong()
    // The view is made visible at the animation's start, so a hidden view fades in from
    // transparent.
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            show()
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {}
    })
    startAnimation(animation)
}

fun View.showKeyboard(context: Context) {
    try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, 0)
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }
}

fun View.setInvisibleIf(invisible: Boolean) {
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

/**
 * Circle-crops after the center crop, without animation; null or empty URLs are skipped.
 */
fun ImageView.loadCropped(glideRequestManager: RequestManager, imageUrl: String?, width: Int?, height: Int?) {
    val requestOptions: RequestOptions = RequestOptions()
            .centerCrop()
            .circleCrop()
            .dontAnimate()
    if (!TextUtils.isEmpty(imageUrl)) {
        loadMeasured(glideRequestManager, imageUrl, width, height, requestOptions)
    }
}

fun ImageView.loadMeasured(glideRequestManager: RequestManager, imageUrl: String?, width: Int?,
                     height: Int?, requestOptions: RequestOptions?) {
    val actualWidth = if ((width ?: 0) <= 0) this.measuredWidth else width ?: 0
    val actualHeight = if ((height ?: 0) <= 0) this.measuredHeight else height ?: 0
    val imageUrlWithMeasures = imageUrl?.appendImageSize(actualWidth, actualHeight)
    val builder = glideRequestManager.glideLoad(imageUrlWithMeasures)
    requestOptions?.let { builder.apply(it) }
    builder.into(this)
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/**
 * Unlike showKeyboard, this does not catch exceptions.
 */
fun View.focusAndShowKeyboard(context: Context) {
    requestFocus()
    val inMgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inMgr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.setGoneIf(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

/**
 * Re-enables the view after a fixed 1000 ms.
 */
fun View.disableBriefly() {
    isEnabled = false
    postDelayed({ isEnabled = true }, 1000L)
}

// Call forms of the view extensions above, for the screens that pass the view as an argument.
@JvmName("hideView")
fun hide(view: View?) {
    view?.hide()
}

@JvmName("showView")
fun show(view: View?) {
    view?.show()
}

@JvmName("makeViewInvisible")
fun makeInvisible(view: View?) {
    view?.makeInvisible()
}

@JvmName("setViewVisibleIf")
fun setVisibleIf(view: View?, visible: Boolean) {
    view?.setVisibleIf(visible)
}

@JvmName("enableViewAfterTextEntered")
fun enableAfterTextEntered(view: View?, delayMillis: Long, editText: EditText?) {
    view?.enableAfterTextEntered(delayMillis, editText)
}

/** Enables the view and makes it visible. */
fun View.setEnabledAndVisible() {
    isEnabled = true
    show()
}

/**
 * Same as setVisibleIf: false makes the view GONE, not INVISIBLE.
 */
fun View.visibleIf(visible: Boolean) = setVisibleIf(visible)
