/*
 * Keeps the caption character counter of a PostLayoutView in step with the edited text and
 * reports, after each edit, whether the post now has content. Only afterTextChanged does any work,
 * and the counter text comes from the post_text_counter_format string.
 */
package com.ixmevo.eyesup.customviews

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import com.ixmevo.eyesup.R

class CaptionTextWatcher(private val postLayoutView: PostLayoutView) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        postLayoutView.findViewById<TextView>(R.id.captionTextCounter)
                .text = String.format(postLayoutView.context.getString(R.string.post_text_counter_format),
                editable.toString().length)
        postLayoutView.interactionHandler?.onCaptionStateChanged(postLayoutView.hasContent())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
