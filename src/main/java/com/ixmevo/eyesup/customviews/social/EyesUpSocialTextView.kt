/*
 * Turns plain or pre-spanned text into styled, clickable hashtags, phone numbers, URLs and
 * mentions through SocialTextFormatter, and can collapse the result to a set number of lines with
 * a tappable label. The complete formatted text lives in fullSpan, while the shown text may be a
 * cut copy of it. setSocialText runs formatSocialText to build fullSpan, then setCollapsed passes
 * it to ellipsizeText, which cuts it, appends the label and attaches an ExpandToggleSpan. Tapping
 * that span flips the state when canExpand is set and reports the new state to
 * onCollapsedListener. Set mentionedUsers before formatting, and set maxLine and computedWidth
 * before collapsing.
 */
package com.ixmevo.eyesup.customviews.social

import android.content.Context
import android.os.Build
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.PressableLinkMovementMethod
import com.ixmevo.eyesup.customviews.social.SocialTextFormatter.linkifyHashtagsStyled
import com.ixmevo.eyesup.customviews.social.SocialTextFormatter.linkifyMentions
import com.ixmevo.eyesup.customviews.social.SocialTextFormatter.linkifyPhones
import com.ixmevo.eyesup.customviews.social.SocialTextFormatter.linkifyUrls
import com.ixmevo.eyesup.models.data.User

class EyesUpSocialTextView : EmojiAppCompatTextView {

    /**
     * Holds the complete formatted text, which ellipsizeText measures and cuts and which is shown
     * whole when nothing is collapsed.
     */
    var fullSpan: SpannableStringBuilder = SpannableStringBuilder("")
    /**
     * A count of lines, not an index; -1 or any value of zero or less makes setCollapsed do
     * nothing.
     */
    var maxLine = -1
    /**
     * Set to true by ellipsizeText when the text was actually cut.
     */
    var isCollapsable = false
    var mentionedUsers: List<User> = ArrayList()
    val spanText = resources.getString(R.string.spanned_more) ?: ""
    /**
     * Decides whether tapping the label really toggles the text; the listener is told either way.
     */
    var canExpand: Boolean = false
    /**
     * Width used to lay out the text for cutting; when it gives zero or less after padding,
     * measuredWidth is used instead.
     */
    var computedWidth: Int = 0

    private var hashtagTextColor: Int = ContextCompat.getColor(context, R.color.hashtag_text_color)
    private var aboutColor: Int = ContextCompat.getColor(context, R.color.about_color)
    private var backgroundColor: Int = ContextCompat.getColor(context, R.color.transparent)
    var mentionTextColor: Int = ContextCompat.getColor(context, R.color.black)
    private var mentionBackgroundColor: Int = ContextCompat.getColor(context, R.color.transparent)
    private var linkTextColor: Int = ContextCompat.getColor(context, R.color.link_text_color)

    constructor(context: Context) : super(context) { readStyleAttributes(context, null) }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { readStyleAttributes(context, attrs) }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { readStyleAttributes(context, attrs) }

    /**
     * Returns the widest laid-out line in pixels, or 0 when the layout has no lines.
     */
    private fun measureLongestLine(l: Layout): Float {
        var longestLineWidth = 0f
        for (i in 0 until l.lineCount) {
            if (l.getLineWidth(i) > longestLineWidth) {
                longestLineWidth = l.getLineWidth(i)
            }
        }
        return longestLineWidth
    }

    override fun getAutofillType(): Int = AUTOFILL_TYPE_NONE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidthMeasureSpec = widthMeasureSpec
        var newHeightMeasureSpec = heightMeasureSpec

        // Example: a widest line of 120.3 px with 16 px compound padding on each side gives ceil
        // 121 + 32 = 153, so a previous measuredWidth of 300 is remeasured as AT_MOST 153.
        if (MeasureSpec.getMode(newWidthMeasureSpec) != MeasureSpec.EXACTLY) {
            val layout = layout
            if (layout != null) {
                // Shrink a non-exact width down to the widest laid-out line
                val width =
                    Math.ceil(measureLongestLine(layout).toDouble()).toInt() + compoundPaddingLeft + compoundPaddingRight
                if (width < measuredWidth) {
                    newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                }
            }
        } else if (fullSpan != null) {
            // With an exact width, the height is forced to one line of font height plus vertical
            // padding, whatever the line count; for example top -30 and bottom 8 give 38 px plus
            // padding.
            val fontMetrics = paint.fontMetrics
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                (fontMetrics.bottom - fontMetrics.top).toInt() + paddingTop + paddingBottom, MeasureSpec.EXACTLY)
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    var onCollapsedListener: OnCollapsedListener? = null

    interface OnCollapsedListener { fun onCollapsed(value: Boolean) }

    /**
     * Installs a movement method so the spans react to taps, then reads colors by position in the
     * EyesUpSocialTextView styleable, keeping the resource colors as defaults.
     */
    private fun readStyleAttributes(context: Context, attrs: AttributeSet?) {
        movementMethod = PressableLinkMovementMethod.getInstance()
        val styleAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.EyesUpSocialTextView, 0, 0
        )

        try {
            hashtagTextColor = styleAttributes.getColor(
                1,
                hashtagTextColor
            )
            backgroundColor = styleAttributes.getColor(
                0,
                backgroundColor
            )

            mentionTextColor = styleAttributes.getColor(
                4, mentionTextColor
            )
            mentionBackgroundColor = styleAttributes.getColor(
                3,
                mentionBackgroundColor
            )
            linkTextColor = styleAttributes.getColor(
                2, linkTextColor
            )
        } finally {
            // Recycling in finally returns the TypedArray even when a color read throws.
            styleAttributes.recycle()
        }
    }

    /**
     * Attaches an ExpandToggleSpan to the first occurrence of the label in the current text; if
     * the text is not Spannable, the exception is printed and the label stays plain.
     */
    private fun applyClickSpan(spanText: String, collapse: Boolean) {
        try {
            val startIndex = text.indexOf(spanText, startIndex = 0, ignoreCase = false)
            if (startIndex >= 0) {
                (text as Spannable).setSpan(
                    ExpandToggleSpan(collapse),
                    startIndex,
                    startIndex + spanText.length,
                    0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Cuts the text after maxLine lines and appends the clickable "more" label
    private fun ellipsizeText(collapse: Boolean) {
        val layout: StaticLayout
        if (collapse) {
            // Padding is taken off twice per side; for example computedWidth 400 with 16 px start
            // and end gives 400 - 32 - 32 = 336, and a negative result is clamped to 0.
            var width = computedWidth - totalPaddingStart * 2 - totalPaddingEnd * 2
            if (width <= 0 && measuredWidth > 0) width = measuredWidth - totalPaddingStart * 2 - totalPaddingEnd * 2
            if (width <= 0) width = 0

            val eArgs: TextUtils.TruncateAt = TextUtils.TruncateAt.END

            // From API 23 the builder adds end ellipsizing; older versions use the plain
            // constructor with the view's line spacing.
            if (Build.VERSION.SDK_INT >= 23) {
                val builder = StaticLayout.Builder.obtain(fullSpan, 0, fullSpan.length, paint, width)
                builder.setEllipsize(eArgs)
                layout = builder.build()
            } else {
                layout = StaticLayout(
                    fullSpan,
                    paint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    lineSpacingMultiplier,
                    lineSpacingExtra,
                    false
                )
            }


            // This turns the line count into the index of the last kept line; for maxLine 3 it is
            // index 2, so a layout of three or more lines is considered for cutting.
            val newMaxLine = maxLine - 1
            if (collapse) {
                if (layout.lineCount > newMaxLine) {
                    // This is the index of the last visible character on the last kept line.
                    var end = layout.getLineVisibleEnd(newMaxLine) - 1
                    // Cuts only when characters remain after that position; otherwise the full
                    // text is shown below.
                    if (end < fullSpan.length - 1) {
                        if (end < 0) end = 0
                        // A newline at the cut point moves the cut one back so the label follows
                        // the text on the same line; the kept text is fullSpan[0, end).
                        if (!fullSpan.isBlank() && fullSpan[end] == '\n') end--
                        if (end < 0) end = 0
                        val subSequence = fullSpan.subSequence(0, end)
                        var str = SpannableStringBuilder(subSequence)
                        // If the kept text ends in the first half of a surrogate pair such as an
                        // emoji, the end is widened by one so the pair stays whole.
                        if (str.length > 1 && Character.isSurrogatePair(
                                str[str.length - 1],
                                fullSpan[end]
                            )
                        ) {
                            val subSequence = fullSpan.subSequence(0, end + 1)
                            str = SpannableStringBuilder(subSequence)
                        }
                        // The cut text gets "... " plus the label, then LinkMovementMethod
                        // replaces the pressable one before the span is attached.
                        val builder = str.append("... $spanText")
                        text = builder
                        movementMethod = LinkMovementMethod.getInstance()
                        applyClickSpan(spanText, true)
                        isCollapsable = true

                        return
                    }
                }
            }
        }

        // Reached when not collapsing or when there is nothing to cut.
        text = fullSpan
    }

    /**
     * Applies only URL linking, in the mention color, and stores the result as both the shown and
     * the full text.
     */
    fun setHighlightedText(searchSpans: SpannableStringBuilder, activity: String) {
        val linkifiedText =
            linkifyUrls(context, searchSpans, mentionTextColor, backgroundColor, activity)
        text = linkifiedText
        fullSpan = linkifiedText
    }

    /**
     * Each formatter takes the previous output: hashtags, then phones, then mentions; URLs are not
     * linked here.
     */
    fun setSpannedText(searchSpans: SpannableStringBuilder, showEllipsize: Boolean) {
        val linkifiedText = linkifyHashtagsStyled(
            context,
            searchSpans,
            hashtagTextColor,
            backgroundColor
        )
        val result = linkifyPhones(context, linkifiedText, hashtagTextColor, backgroundColor)
        val resultTwo = linkifyMentions(
            context,
            result,
            mentionedUsers,
            mentionTextColor,
            mentionBackgroundColor,
            showEllipsize
        )
        text = resultTwo
        fullSpan = resultTwo
    }

    fun setSocialText(
        socialText: CharSequence?,
        showEllipsize: Boolean? = true,
        linkPhone: Boolean = false,
        highlightUrls: Boolean = true
    ) {
        formatSocialText(socialText.toString(), linkPhone, highlightUrls)

        // Collapses only when maxLine is positive and showEllipsize is true; otherwise the whole
        // formatted text is shown.
        if (maxLine > 0 && showEllipsize == true) setCollapsed(showEllipsize == true)
        else { text = fullSpan }
    }


    /**
     * Same chain as setSpannedText, but the spans are built with focusable off and mentions
     * without avatars.
     */
    fun setMentionSpannedText(searchSpans: SpannableStringBuilder, showEllipsize: Boolean) {
        val linkifiedText =
            linkifyHashtagsStyled(context, searchSpans, hashtagTextColor, backgroundColor, focusable = false)
        val result = linkifyPhones(context, linkifiedText, hashtagTextColor, backgroundColor, focusable = false)
        val resultTwo =
            linkifyMentions(
                context,
                result,
                mentionedUsers,
                mentionTextColor,
                mentionBackgroundColor,
                showEllipsize,
                showAvatar = false
            )
        text = resultTwo
        fullSpan = resultTwo
    }

    /**
     * Builds fullSpan only and leaves the shown text unchanged; phones are linked first and only
     * when linkPhone is true, using aboutColor, then hashtags, URLs and mentions follow.
     */
    fun formatSocialText(socialText: String, linkPhone: Boolean, highlightUrls: Boolean) {
        var attributedString = SpannableStringBuilder(socialText)
        if (linkPhone) attributedString = linkifyPhones(context, attributedString, aboutColor, backgroundColor)
        attributedString =
            linkifyHashtagsStyled(context, attributedString, hashtagTextColor, backgroundColor, highlightUrls)
        attributedString = linkifyUrls(context, attributedString, linkTextColor, backgroundColor, "", highlightUrls)
        attributedString = linkifyMentions(
            context,
            attributedString,
            mentionedUsers,
            mentionTextColor,
            mentionBackgroundColor,
            highlightUrls
        )
        fullSpan = attributedString
    }


    /**
     * Does nothing without a positive maxLine or with empty fullSpan; tag keeps the text shown
     * before the first collapse and is not overwritten afterward.
     */
    fun setCollapsed(collapse: Boolean) {
        if (maxLine > 0) {
            if (fullSpan.isEmpty()) return
            if (tag == null) tag = text
            ellipsizeText(collapse)
        }
    }

    /**
     * Remembers the state it was created for, so each tap asks for the opposite one.
     */
    inner class ExpandToggleSpan(private val collapse: Boolean) : ClickableSpan() {
        override fun onClick(widget: View) {
            if (canExpand) {
                requestLayout()
                invalidate()
                setCollapsed(!collapse)
            }

            // The listener gets the requested state even when canExpand blocked the change.
            onCollapsedListener?.onCollapsed(!collapse)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // Draws the label bold, without underline, in the bottom_sheet_cancel color.
            textPaint.isFakeBoldText = true
            textPaint.isUnderlineText = false
            textPaint.color = (ContextCompat.getColor(context, R.color.bottom_sheet_cancel))
        }
    }

    /**
     * Expands the text when allowed, and always reports the expanded state to the listener.
     */
    fun refreshLayout() {
        if (canExpand) {
            requestLayout()
            invalidate()
            setCollapsed(false)
        }
        onCollapsedListener?.onCollapsed(false)
    }
}
