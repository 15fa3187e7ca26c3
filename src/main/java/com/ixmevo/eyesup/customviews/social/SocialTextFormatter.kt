package com.ixmevo.eyesup.customviews.social

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Patterns
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.User
import java.util.regex.Pattern

/**
 * Turns the social text of posts, comments and messages into clickable spans for display:
 * hashtags open their posts, URLs and phone numbers open in the in-app browser (tel: links go to
 * the dialer), mention placeholders (see SocialLinkifier) become the user's name opening the
 * profile. Colours are resolved colour ints.
 */
object SocialTextFormatter {

    fun linkifyHashtagsStyled(context: Context, text: SpannableStringBuilder, textColor: Int, backgroundColor: Int,
                              focusable: Boolean = true): SpannableStringBuilder {
        val matcher = SocialLinkifier.hashtagPattern.matcher(text)
        while (matcher.find()) {
            val span = TagSpan(context, matcher.group(), R.color.hashtag_text_color, focusable)
            span.setTextColor(textColor)
            span.setBackgroundColor(backgroundColor)
            text.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /** [mode] is LinkSpan's styling mode: "chatMessage", "dialog", "searched" or "". */
    fun linkifyUrls(context: Context, text: SpannableStringBuilder, textColor: Int, backgroundColor: Int,
                    mode: String, focusable: Boolean = true): SpannableStringBuilder {
        val matcher = Pattern.compile(SocialLinkifier.urlPattern).matcher(text)
        while (matcher.find()) {
            // Mention placeholders and e-mail addresses are not links.
            if (text.getSpans(matcher.start(), matcher.end(), LinkSpan::class.java).isNotEmpty()) continue
            if (matcher.start() > 0 && text[matcher.start() - 1] == '@') continue
            val url = matcher.group()
            text.setSpan(LinkSpan(context, url, url, textColor, mode, focusable),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    fun linkifyPhones(context: Context, text: SpannableStringBuilder, textColor: Int, backgroundColor: Int,
                      focusable: Boolean = true): SpannableStringBuilder {
        val matcher = Patterns.PHONE.matcher(text)
        while (matcher.find()) {
            val number = matcher.group()
            // Short digit runs (years, counts) are not phone numbers.
            if (number.count { it.isDigit() } < 7) continue
            text.setSpan(TextBackgroundSpan(context, number),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /**
     * Replaces each mention placeholder with the mentioned user's full name (style "a") or first
     * name (style "f") under a MentionSpan; a placeholder whose user is not in [users] is dropped.
     */
    fun linkifyMentions(context: Context, text: SpannableStringBuilder, users: List<User>, textColor: Int,
                        backgroundColor: Int, clickable: Boolean, showAvatar: Boolean = true): SpannableStringBuilder {
        var matcher = SocialLinkifier.getMentionPattern().matcher(text)
        while (matcher.find()) {
            val id = matcher.group(1)
            val user = users.firstOrNull { it._id == id }
            val name = if (user == null) "" else if (matcher.group(2) == "f") user.firstName ?: "" else user.fullName ?: ""
            val start = matcher.start()
            text.replace(start, matcher.end(), name)
            if (user != null && name.isNotEmpty()) {
                val span = MentionSpan(context, user, clickable, showAvatar)
                span.setTextColor(textColor)
                span.setBackgroundColor(backgroundColor)
                text.setSpan(span, start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The text changed under the matcher, so matching starts again after the name.
            matcher = SocialLinkifier.getMentionPattern().matcher(text)
            matcher.region(start + name.length, text.length)
        }
        return text
    }
}
