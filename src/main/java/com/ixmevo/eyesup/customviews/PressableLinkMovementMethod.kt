package com.ixmevo.eyesup.customviews

import android.graphics.RectF
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * A LinkMovementMethod implementation that adds support for:
 * - distinguishing taps vs. long-presses
 * - offering a clicked span's URL (or its text) to a UrlClickListener
 * - propagating span clicks not handled by the listener to the span's onClick
 *
 * Instances are managed via the companion [InstanceHolder] to reuse a single shared instance.
 *
 */
class PressableLinkMovementMethod protected constructor(): LinkMovementMethod() {

    // ----------------------
    // Listener / Runnable
    // ----------------------
    class LongPressRunnable : Runnable {
        // listener invoked when run() executes
        private var pendingListener: LongPressListener? = null

        fun setListener(listener: LongPressListener) {
            this.pendingListener = listener
        }

        override fun run() {
            pendingListener?.onLongPress()
        }

        interface LongPressListener {
            fun onLongPress()
        }
    }

    // ----------------------
    // Callbacks / Data
    // ----------------------
    interface UrlClickListener {
        fun onUrlClick(textView: TextView, url: String): Boolean
    }

    class SpanInfo(val span: ClickableSpan, val url: String) {
        companion object SpanInfoFactory {
            fun create(textView: TextView, span: ClickableSpan): SpanInfo {
                // The TextView's text must be Spanned, or this cast throws.
                val spannable = textView.text as Spanned
                // A URLSpan yields its URL. Any other ClickableSpan yields the text it covers,
                // e.g. a span over "@name" gives "@name".
                val url = if (span is URLSpan) span.url else spannable.subSequence(
                    spannable.getSpanStart(span), spannable.getSpanEnd(span)
                ).toString()
                return SpanInfo(span, url)
            }
        }
    }

    // ----------------------
    // State
    // ----------------------
    private var urlClickListener: UrlClickListener? = null

    // reusable rect for hit detection
    private val lineBounds = RectF()

    // the ClickableSpan currently pressed between ACTION_DOWN and ACTION_UP
    private var pressedSpan: ClickableSpan? = null

    // keep track of the TextView we last used this instance with
    private var lastTextViewHash: Int = 0

    // runnable used to detect long press transitions
    private var longPressRunnable: LongPressRunnable? = null

    /**
     * Set by the long-press runnable; ACTION_UP skips the click while it is true.
     */
    private var longPressTriggered = false

    // ----------------------
    // Instance holder
    // ----------------------
    companion object InstanceHolder
    {
        private val invalidIndex = -2

        private var sharedInstance: PressableLinkMovementMethod? = null

        // Every TextView shares this one lazily created instance, so the per-touch state below is
        // shared too.
        fun getInstance(): PressableLinkMovementMethod? {
            if (sharedInstance == null) {
                sharedInstance = PressableLinkMovementMethod()
            }
            return sharedInstance
        }
    }

    // ----------------------
    // Reset / helper methods
    // ----------------------
    private fun resetTouchState(textView: TextView) {
        longPressTriggered = false
        pressedSpan = null
        cancelLongPress(textView)
    }

    /**
     * Find the ClickableSpan (if any) under the touch location for the TextView.
     */
    protected fun findTouchedSpan(textView: TextView, spannable: Spannable, event: MotionEvent): ClickableSpan? {
        // adjust touch coordinates for text view padding and scrolling
        var x = event.x.toInt()
        var y = event.y.toInt()
        // Subtracting padding and adding scroll maps view coordinates to layout coordinates, e.g.
        // x=50, totalPaddingLeft=10, scrollX=0 gives 40.
        x -= textView.totalPaddingLeft
        y -= textView.totalPaddingTop
        x += textView.scrollX
        y += textView.scrollY

        val layout = textView.layout
        // Layout clamps here: a touch below the text maps to the last line, and a touch past a
        // line's end maps to its nearest character.
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())

        // narrow hit test to the area of the touched line to avoid false positives
        lineBounds.left = layout.getLineLeft(line)
        lineBounds.top = layout.getLineTop(line).toFloat()
        lineBounds.right = lineBounds.left + layout.getLineWidth(line)
        lineBounds.bottom = layout.getLineBottom(line).toFloat()

        // The line-bounds check rejects those clamped touches outside the drawn text of the line.
        if (lineBounds.contains(x.toFloat(), y.toFloat())) {
            // find any ClickableSpan at this offset
            val spans = spannable.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
            // When several spans overlap at the offset, the first non-null one wins.
            for (span in spans) {
                if (span != null) {
                    return span
                }
            }
        }
        return null
    }

    /**
     * Cancels any pending long-press runnable previously scheduled for this TextView.
     */
    protected fun cancelLongPress(textView: TextView) {
        // Nulling the field after removal makes repeated cancels harmless.
        longPressRunnable?.let { runnable ->
            textView.removeCallbacks(runnable)
            longPressRunnable = null
        }
    }

    /**
     * Forward span click to the configured UrlClickListener (if handled) or call span's onClick.
     */
    protected fun handleSpanClick(textView: TextView, clickableSpan: ClickableSpan) {
        val spanInfo = SpanInfo.SpanInfoFactory.create(textView, clickableSpan)
        // first give the listener a chance to handle the click
        val handledByListener = urlClickListener?.onUrlClick(textView, spanInfo.url) ?: false
        if (!handledByListener) {
            // if not handled, propagate to the span itself (keeps default behaviour)
            spanInfo.span.onClick(textView)
        }
    }

    /**
     * Starts detection of a long press for the given TextView. When detected the provided listener is invoked.
     */
    protected fun startLongPress(textView: TextView, listener: LongPressRunnable.LongPressListener) {
        // The field keeps this runnable so cancelLongPress can remove it later.
        longPressRunnable = LongPressRunnable().apply { this.setListener(listener) }

        // schedule a runnable that will execute after ViewConfiguration.getLongPressTimeout() ms
        textView.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
    }

    // ----------------------
    // TouchEvent wiring to source TextView
    // ----------------------
    override fun onTouchEvent(textView: TextView, spannable: Spannable, event: MotionEvent): Boolean {
        // The TextView is tracked by hash code, so the autolink mask is cleared once per switch,
        // not on every event.
        val textViewChanged = lastTextViewHash != textView.hashCode()
        if (textViewChanged) {
            lastTextViewHash = textView.hashCode()
            // remove autolink mask for this TextView
            textView.autoLinkMask = 0
        }
        // The span is looked up for every action, but only ACTION_DOWN stores it; later actions
        // compare against the stored one.
        val touchedSpan = findTouchedSpan(textView, spannable, event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            pressedSpan = touchedSpan
        }
        // handled stays true for the whole gesture that began on a span, even after the finger
        // leaves it.
        val handled = pressedSpan != null
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (handled) {
                    startLongPress(textView, object: LongPressRunnable.LongPressListener {override fun onLongPress() {
                        // mark that a long press occurred so ACTION_UP won't also trigger the click
                        longPressTriggered = true
                        // give a small haptic feedback to indicate long press
                        textView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    }})
                }
                return handled
            }
            MotionEvent.ACTION_MOVE -> {
                // Leaving the pressed span cancels the long press but not the gesture; returning
                // to it before UP still allows the click.
                if (touchedSpan !== pressedSpan) {
                    cancelLongPress(textView)
                }
                return handled
            }
            MotionEvent.ACTION_UP -> {
                // A completed long press suppresses the click, and UP must land on the span
                // pressed at DOWN.
                if (!longPressTriggered && handled && touchedSpan != null && touchedSpan == pressedSpan) {
                    handleSpanClick(textView, touchedSpan)
                }
                // cleanup
                resetTouchState(textView)
                return handled
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel clears all press state and reports the event as not handled.
                resetTouchState(textView)
                return false
            }
            else -> return false
        }
    }
}
