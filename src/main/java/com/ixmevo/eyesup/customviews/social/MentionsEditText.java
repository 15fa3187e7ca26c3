/*
 * Lets the user type @mentions, hand the token at the cursor to a query receiver, and turn a
 * chosen Mentionable into a MentionSpan. Typed edits go through
 * MentionTextWatcher.afterTextChanged, and collapsed cursor moves go through onSelectionChanged;
 * both lead to queryCurrentToken, which sends a valid token to the QueryTokenReceiver or hides the
 * suggestions. When an edit touches a mention, the watcher removes the mention or shortens it to
 * the first name. Edits this class makes itself set blockCompletion, so their nested text and
 * selection callbacks neither query nor re-enter the watcher. A tokenizer must be set first:
 * without one, querying, inserting and replacing return early.
 */
package com.ixmevo.eyesup.customviews.social;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.ixmevo.eyesup.repository.api.ApiMarker;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.mentions.MentionsEditable;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.tokenization.interfaces.TokenSource;
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's text field with @mentions, after Spyglass's MentionsEditText: its text is a
 * MentionsEditable; while the cursor ends a valid mention token the token goes to the
 * QueryTokenReceiver; a chosen Mentionable replaces the token and is covered by a MentionSpan;
 * an edit inside a mention removes the mention (or, in PARTIAL_NAME_DELETE style, first shortens
 * it to the first name), and the watchers hear each change.
 */
public class MentionsEditText extends AppCompatEditText implements TokenSource {

    /**
     * While null, getCurrentTokenString returns "", insertMention and replaceToken do nothing, and
     * neither typing nor cursor moves query anything.
     */
    private Tokenizer tokenizer;
    private QueryTokenReceiver queryTokenReceiver;
    private SuggestionsVisibilityManager suggestionsVisibilityManager;
    /**
     * addMentionListener refuses duplicates, and each notification loops over a copy, so a watcher
     * may remove itself inside its callback.
     */
    private final List<MentionWatcher> mentionWatchers = new ArrayList<>();
    private MentionSpanConfig mentionSpanConfig = new MentionSpanConfig.Builder().build();
    private MentionSpanFactory mentionSpanFactory = new MentionSpanFactory();
    private boolean avoidPrefixOnTap;
    private boolean hashtagEnabled = true;
    /**
     * True only while this class edits the text or moves the cursor itself; it makes the watcher
     * skip span handling and the query, and it makes onSelectionChanged return early.
     */
    private boolean blockCompletion;
    private ApiMarker emptyMentionCallback;

    public MentionsEditText(Context context) {
        super(context);
        init();
    }

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The factory must be installed before setText, so that the text already in the view is
     * re-wrapped as a MentionsEditable. The watcher is added afterwards, so that re-wrapping does
     * not reach it.
     */
    private void init() {
        setEditableFactory(new Editable.Factory() {
            @Override
            public Editable newEditable(CharSequence source) {
                return new MentionsEditable(source);
            }
        });
        setText(getText());
        addTextChangedListener(new MentionTextWatcher());
    }

    /** Told when a mention is added, deleted whole, or shortened. */
    public interface MentionWatcher {
        void onMentionAdded(Mentionable mention, String text, int start, int end);

        void onMentionDeleted(Mentionable mention, String text, int start, int end);

        void onMentionPartiallyDeleted(Mentionable mention, String text, int start, int end);
    }

    /** The same watcher under the name the comment screens use. */
    public interface MentionListener extends MentionWatcher {
    }

    /** Makes the span that covers an inserted mention. */
    public static class MentionSpanFactory {
        /**
         * With a null config the span uses MentionSpan's own default styling.
         */
        public MentionSpan createMentionSpan(Mentionable mention, MentionSpanConfig config) {
            return config != null ? new MentionSpan(mention, config) : new MentionSpan(mention);
        }
    }

    /** A mention span waiting to be put over the text between spanStart and spanEnd. */
    public static class PlaceholderSpan {
        public final MentionSpan holder;
        public final int spanStart;
        public final int spanEnd;

        public PlaceholderSpan(MentionSpan holder, int spanStart, int spanEnd) {
            this.holder = holder;
            this.spanStart = spanStart;
            this.spanEnd = spanEnd;
        }
    }

    /**
     * When the view's text is not a MentionsEditable, this returns a new MentionsEditable built
     * from it (or from "" when it is null) rather than the view's own editable.
     */
    public MentionsEditable getMentionsText() {
        CharSequence text = super.getText();
        return text instanceof MentionsEditable ? (MentionsEditable) text : new MentionsEditable(text != null ? text : "");
    }

    public Tokenizer getTokenizer() { return tokenizer; }

    public void setTokenizer(Tokenizer tokenizer) { this.tokenizer = tokenizer; }

    public ApiMarker getEmptyMentionCallback() { return emptyMentionCallback; }

    public void setEmptyMentionCallback(ApiMarker callback) { this.emptyMentionCallback = callback; }

    public void setQueryTokenReceiver(QueryTokenReceiver receiver) { this.queryTokenReceiver = receiver; }

    public void setSuggestionsVisibilityManager(SuggestionsVisibilityManager manager) { this.suggestionsVisibilityManager = manager; }

    public void setMentionSpanConfig(MentionSpanConfig config) { this.mentionSpanConfig = config; }

    public void setMentionSpanFactory(MentionSpanFactory factory) { this.mentionSpanFactory = factory; }

    /** With this set, a tap on a token no longer opens suggestions for it. */
    public void setAvoidPrefixOnTap(boolean avoid) { this.avoidPrefixOnTap = avoid; }

    public void setHashtagEnabled(boolean enabled) { this.hashtagEnabled = enabled; }

    public void addMentionListener(MentionWatcher watcher) {
        if (!mentionWatchers.contains(watcher)) mentionWatchers.add(watcher);
    }

    public void removeMentionListener(MentionWatcher watcher) {
        mentionWatchers.remove(watcher);
    }

    /** The token that ends at the cursor, explicit char included ("@ann"), or "". */
    @Override
    public String getCurrentTokenString() {
        Editable text = getText();
        // getSelectionStart is -1 when there is no selection, so the cursor is clamped to 0.
        int cursor = Math.max(getSelectionStart(), 0);
        if (tokenizer == null || text == null) return "";
        int start = tokenizer.findTokenStart(text, cursor);
        int end = tokenizer.findTokenEnd(text, cursor);
        // Guards against tokenizer bounds outside the text. Example: in "hi @ann" with the cursor
        // at 7, a word tokenizer gives 3..7 and the result is "@ann".
        if (start < 0 || end < start || end > text.length()) return "";
        return text.subSequence(start, end).toString();
    }

    /** The current token without its explicit char ("ann"). */
    public String getCurrentKeywordsString() {
        String token = getCurrentTokenString();
        // Only a leading explicit character is stripped, so an implicit token comes back
        // unchanged.
        if (token.length() > 0 && tokenizer != null && tokenizer.isExplicitChar(token.charAt(0))) {
            return token.substring(1);
        }
        return token;
    }

    /** Replaces the token at the cursor with the mention's text and spans it. */
    public void insertMention(Mentionable mention) {
        Editable text = getText();
        if (tokenizer == null || text == null) return;
        // The same clamping and bounds as getCurrentTokenString, so the token replaced is the one
        // the suggestions were queried for.
        int cursor = Math.max(getSelectionStart(), 0);
        int start = tokenizer.findTokenStart(text, cursor);
        int end = tokenizer.findTokenEnd(text, cursor);
        if (start < 0 || start > end) return;
        String name = mention.getSuggestiblePrimaryText();
        MentionSpan span = mentionSpanFactory.createMentionSpan(mention, mentionSpanConfig);
        // Set before the replace, so the watcher does not treat the inserted name as an edit to a
        // mention, and setSelection does not start a new query.
        blockCompletion = true;
        text.replace(start, end, name);
        // Example: with the token "@an" at 3..6 and the name "Ann Lee", the text becomes ...Ann
        // Lee, the span covers 3..10 and the cursor moves to 10.
        int spanEnd = start + name.length();
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the name outside the span.
        text.setSpan(span, start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(Math.min(spanEnd, text.length()));
        blockCompletion = false;
        // Suggestions close once the mention is in, because the new selection did not query.
        hideSuggestions();
        for (MentionWatcher watcher : new ArrayList<>(mentionWatchers)) {
            watcher.onMentionAdded(mention, text.toString(), start, spanEnd);
        }
    }

    /**
     * Spans the text already between start and end as the mention: the full name shows as FULL,
     * anything shorter as PARTIAL.
     */
    public void insertMentionAt(Mentionable mention, Editable text, int start, int end) {
        // Empty or out-of-range ranges are ignored. This method spans existing text and changes no
        // characters, so blockCompletion is not needed.
        if (start < 0 || end > text.length() || start >= end) return;
        MentionSpan span = mentionSpanFactory.createMentionSpan(mention, mentionSpanConfig);
        String full = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL);
        // Only lengths are compared. Example: the full name "Ann Lee" has length 7, so a
        // 3-character range "Ann" is shown as PARTIAL and a 7-character range as FULL.
        span.setDisplayMode(end - start < full.length() ? Mentionable.MentionDisplayMode.PARTIAL : Mentionable.MentionDisplayMode.FULL);
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (MentionWatcher watcher : new ArrayList<>(mentionWatchers)) {
            watcher.onMentionAdded(mention, text.toString(), start, end);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // avoidPrefixOnTap, a missing tokenizer, or an edit by this class all stop the query here.
        if (avoidPrefixOnTap || tokenizer == null || blockCompletion) return;
        // A cursor placed inside a token (not only typed into it) also offers suggestions.
        if (selStart == selEnd && selStart >= 0 && hasFocus()) {
            queryCurrentToken();
        }
    }

    private void hideSuggestions() {
        if (suggestionsVisibilityManager != null) suggestionsVisibilityManager.displaySuggestions(false);
    }

    private void queryCurrentToken() {
        Editable text = getText();
        if (text == null || tokenizer == null) return;
        int cursor = getSelectionStart();
        if (cursor < 0) return;
        int start = tokenizer.findTokenStart(text, cursor);
        int end = tokenizer.findTokenEnd(text, cursor);
        // A cursor strictly inside a mention span suppresses the query, but a cursor at either
        // edge of the span does not.
        MentionSpan[] inside = text.getSpans(cursor, cursor, MentionSpan.class);
        boolean inMention = false;
        for (MentionSpan s : inside) {
            if (text.getSpanStart(s) < cursor && cursor < text.getSpanEnd(s)) inMention = true;
        }
        if (!inMention && start >= 0 && tokenizer.isValidMention(text, start, end)) {
            String token = text.subSequence(start, end).toString();
            char explicit = 0;
            // A WordTokenizer reports the explicit character before the cursor itself. Otherwise
            // the token's first character is used when it is explicit, and 0 means an implicit
            // query.
            if (tokenizer instanceof WordTokenizer) {
                explicit = ((WordTokenizer) tokenizer).getExplicitChar(text, cursor);
            } else if (token.length() > 0 && tokenizer.isExplicitChar(token.charAt(0))) {
                explicit = token.charAt(0);
            }
            // With no receiver set, a valid token neither shows nor hides suggestions.
            if (queryTokenReceiver != null) queryTokenReceiver.onQueryReceived(new QueryToken(token, explicit));
        } else {
            hideSuggestions();
        }
    }

    /** Watches edits: an edit inside a mention removes or shortens it; other edits query the token. */
    private class MentionTextWatcher implements TextWatcher {
        /**
         * Carries the mention touched by an edit from beforeTextChanged to afterTextChanged;
         * editedStart and editedEnd keep its range from before the edit, and that range is what
         * watchers are told.
         */
        private MentionSpan editedSpan;
        private int editedStart;
        private int editedEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Reset on every edit, so a span found earlier is never acted on again.
            editedSpan = null;
            if (blockCompletion || !(s instanceof Spanned)) return;
            Spanned spanned = (Spanned) s;
            for (MentionSpan span : spanned.getSpans(start, start + count, MentionSpan.class)) {
                int spanStart = spanned.getSpanStart(span);
                int spanEnd = spanned.getSpanEnd(span);
                // typing right after or right before a mention leaves it whole
                if (count == 0 && (start == spanEnd || start == spanStart)) continue;
                // Skips spans that only border the changed range. Example: for a mention at 3..10,
                // deleting the character at 9 (start 9, count 1) edits it, while deleting the
                // character at 10 (start 10) does not.
                if (start + count <= spanStart || start >= spanEnd) continue;
                editedSpan = span;
                editedStart = spanStart;
                editedEnd = spanEnd;
                // Only the first overlapping mention is handled for each edit.
                break;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (blockCompletion) return;
            if (editedSpan != null) {
                MentionSpan span = editedSpan;
                editedSpan = null;
                blockCompletion = true;
                // These are the span's bounds after the edit, which may have shifted or shrunk.
                // They are -1 if the edit removed the span, and then only the watchers hear of it.
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);
                s.removeSpan(span);
                Mentionable mention = span.getMention();
                // A mention is shortened only when its style allows it, it is still shown in full,
                // and it has a non-empty first-name form; otherwise it is deleted whole. A second
                // edit to a shortened mention deletes it.
                boolean partial = mention.getDeleteStyle() == Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE
                        && span.getDisplayMode() == Mentionable.MentionDisplayMode.FULL
                        && mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.PARTIAL).length() > 0;
                if (spanStart >= 0 && spanEnd >= spanStart) {
                    if (partial) {
                        String first = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.PARTIAL);
                        // Example: backspacing at the end of "Ann Lee" at 3..10 leaves "Ann Le" at
                        // 3..9. That range is replaced by "Ann", the span is put back over 3..6
                        // and the cursor moves to 6.
                        s.replace(spanStart, spanEnd, first);
                        span.setDisplayMode(Mentionable.MentionDisplayMode.PARTIAL);
                        s.setSpan(span, spanStart, spanStart + first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        setSelection(spanStart + first.length());
                    } else {
                        // Whatever is left of the mention's text goes, and the cursor stays where
                        // the mention began.
                        s.delete(spanStart, spanEnd);
                        setSelection(spanStart);
                    }
                }
                // Cleared before notifying, so edits that watchers make are handled normally.
                blockCompletion = false;
                for (MentionWatcher watcher : new ArrayList<>(mentionWatchers)) {
                    if (partial) watcher.onMentionPartiallyDeleted(mention, s.toString(), editedStart, editedEnd);
                    else watcher.onMentionDeleted(mention, s.toString(), editedStart, editedEnd);
                }
                // Returning here skips the hashtag restyle and the query for this edit.
                return;
            }
            if (hashtagEnabled) {
                SocialLinkifier.restyleHashtags(getContext(), s);
            }
            // Every other edit re-runs the token query, showing or hiding suggestions for the new
            // text.
            queryCurrentToken();
        }
    }

    /** Replaces the token at the cursor with the given text, as typed text without a mention span. */
    public void replaceToken(String replacement) {
        Editable text = getText();
        if (tokenizer == null || text == null) return;
        int cursor = Math.max(getSelectionStart(), 0);
        int start = tokenizer.findTokenStart(text, cursor);
        int end = tokenizer.findTokenEnd(text, cursor);
        if (start < 0 || start > end) return;
        // With blockCompletion set, the watcher ignores this replace: mention spans it overlaps
        // are left to the editable, hashtags are not restyled and no query follows.
        blockCompletion = true;
        text.replace(start, end, replacement);
        blockCompletion = false;
    }
}
