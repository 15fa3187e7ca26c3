package com.ixmevo.eyesup.customviews.social

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Patterns
import android.view.View
import com.ixmevo.eyesup.R
import com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode.FULL
import java.util.regex.Pattern

/**
 * The social text formats shared by the editors and the text views.
 *
 * A mention travels in the text (the markup form sent as text/message, beside the plain
 * textClean/messageClean) as a placeholder `${"<user id>":"<style>"}`: style "a" shows the user's
 * full name, "f" the first name only. The mentioned users travel beside it (mentionUserIds,
 * mentionUsers), and RichEditorView and SocialTextFormatter turn each placeholder back into the
 * name. Hashtags are `#` followed by letters, digits or underscores.
 */
object SocialLinkifier {

    private val mentionPattern: Pattern = Pattern.compile("\\$\\{\"([^\"]+)\"(?::\"([af])\")?\\}")

    val hashtagPattern: Pattern = Pattern.compile("#[\\p{L}\\p{N}_]+")

    val urlPattern: String = Patterns.WEB_URL.pattern()

    fun getMentionPattern(): Pattern = mentionPattern

    fun hashTagPattern(): Pattern = hashtagPattern

    /** The markup placeholder of one mention: style "a" for the full name, "f" for the first name. */
    fun buildMentionMarkup(id: String?, style: String): String = "\${\"$id\":\"$style\"}"

    /** Every match of [pattern] in [text], in order. */
    fun extractMatches(pattern: Pattern, text: CharSequence): ArrayList<String> {
        val matches = ArrayList<String>()
        val matcher = pattern.matcher(text)
        while (matcher.find()) matches.add(matcher.group())
        return matches
    }

    fun findMatches(pattern: Pattern, text: CharSequence): ArrayList<String> = extractMatches(pattern, text)

    /**
     * The markup form of an editor's text (the view holding captionEditText, a RichEditorView):
     * each mention span is replaced by its placeholder, full-name mentions with style "a" and
     * first-name ones with "f".
     */
    fun toMarkup(editor: View): String {
        val editText = editor.findViewById<MentionsEditText>(R.id.captionEditText) ?: return ""
        val text = editText.getMentionsText()
        val markup = SpannableStringBuilder(text.toString())
        // Right to left, so each replacement leaves the offsets of the earlier spans valid.
        for (span in text.mentionSpans.sortedByDescending { text.getSpanStart(it) }) {
            val person = span.mention as? Person ?: continue
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            if (start < 0 || end < start) continue
            markup.replace(start, end, buildMentionMarkup(person.id, if (span.displayMode == FULL) "a" else "f"))
        }
        return markup.toString()
    }

    /** Puts a HashtagSpan over every hashtag of [text] and returns the same builder. */
    fun linkifyHashtags(context: Context, text: SpannableStringBuilder): SpannableStringBuilder {
        restyleHashtags(context, text)
        return text
    }

    /**
     * Drops the hashtag spans of an edited text and puts new ones over the hashtags it holds now,
     * so a tag being typed or cut is styled as it stands.
     */
    @JvmStatic
    fun restyleHashtags(context: Context, text: Spannable) {
        for (span in text.getSpans(0, text.length, HashtagSpan::class.java)) text.removeSpan(span)
        val matcher = hashtagPattern.matcher(text)
        while (matcher.find()) {
            text.setSpan(HashtagSpan(context, matcher.group(), R.color.hashtag_text_color),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
