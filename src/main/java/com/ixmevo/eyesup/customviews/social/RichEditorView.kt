/*
 * Wraps the MentionsEditText inflated from editor_view (id captionEditText) and adds @-mention
 * suggestions in a ListPopupWindow, plus loading stored post and comment text whose mention
 * placeholders become spans. A typed token reaches onQueryReceived from the edit text, is passed
 * on to tokenReceiver, and the results come back through onReceiveSuggestionsResult. That method
 * shows a loading prompt on the initial load, fills the adapter, and asks for further pages of 20
 * through an EventBus IndexEvent once the list is scrolled to its end. suggestionsEnabled,
 * loadingMore, suggestionsAdapter and suggestionPopup are shared by these callbacks. initView must
 * inflate the child before any other member runs, because nearly every member looks the child up
 * with findViewById.
 */
package com.ixmevo.eyesup.customviews.social

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.support.v7.widget.ListPopupWindow
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.linkedin.android.spyglass.mentions.MentionSpan
import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode.FULL
import com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode.PARTIAL
import com.linkedin.android.spyglass.mentions.MentionsEditable
import com.linkedin.android.spyglass.suggestions.SuggestionsAdapter
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.suggestions.impl.BasicSuggestionsListBuilder
import com.linkedin.android.spyglass.suggestions.interfaces.OnSuggestionsVisibilityChangeListener
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsListBuilder
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.linkedin.android.spyglass.tokenization.interfaces.TokenSource
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.events.IndexEvent
import com.ixmevo.eyesup.models.LoadSuggestResults
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.repository.api.ApiMarker
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.mention.MentionTokenizer
import org.greenrobot.eventbus.EventBus

class RichEditorView : RelativeLayout, TextWatcher, SuggestionsResultListener, SuggestionsVisibilityManager,
        QueryTokenReceiver {

    /**
     * Footer added to the popup list while the next page loads; popupLoadingView is the prompt
     * shown in place of the list on an initial load.
     */
    private var loadingView: View? = null
    private var popupLoadingView: View? = null
    /**
     * Set when a page request is posted from the scroll listener and cleared when the next result
     * is shown. While it is set, no further page is requested, and an empty result does not close
     * the popup.
     */
    private var loadingMore = false

    private var onRichEditorActionListener: OnSuggestionsVisibilityChangeListener? = null
    private var suggestionsAdapter: SuggestionsAdapter? = null

    /**
     * Anchored to the edit text; setupSuggestionPopup replaces it with a fresh popup each time it
     * runs.
     */
    private var suggestionPopup: ListPopupWindow? = null
    private var layoutParams: ViewGroup.LayoutParams? = null
    private var captionPaddingBottom: Int = 0

    private var maxHeight: Int = -1

    /**
     * Stores the value and applies it to the child at once, so the child must already be inflated.
     */
    fun setMaxHeight(value: Int) {
        maxHeight = value
        findViewById<MentionsEditText>(R.id.captionEditText).maxHeight = value
    }

    /**
     * Forwarded to the child with a safe call, so nothing reaches the child if it is absent.
     */
    var emptyMentionCallback: ApiMarker? = null
        set(callback) {
            field = callback
            findViewById<MentionsEditText>(R.id.captionEditText)?.emptyMentionCallback = callback
        }

    /**
     * Delegates to the child: reads give null and writes are dropped while the child is absent.
     * initView installs a MentionTokenizer here.
     */
    var tokenizer: Tokenizer?
        get() = if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText).tokenizer
        } else null
        set(value) {
            if (findViewById<MentionsEditText>(R.id.captionEditText) != null)
                findViewById<MentionsEditText>(R.id.captionEditText).tokenizer = value
        }

    /**
     * Outer receiver that onQueryReceived forwards each token to; while it is null, queries yield
     * no buckets and the adapter is not told about them.
     */
    private var tokenReceiver: QueryTokenReceiver? = null
    /**
     * Assigned in initView and used by UserSuggestionsBuilder to load avatars.
     */
    private lateinit var glideRequestManager: RequestManager

    /**
     * The child's text must be a MentionsEditable for the cast to succeed; an empty
     * MentionsEditable is returned when the child is absent.
     */
    val text: MentionsEditable
        get() = if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText).text as MentionsEditable
        } else MentionsEditable("")

    /**
     * The popup click handler compares this list's size before and after insertMention to learn
     * whether a span was added.
     */
    val mentionSpans: List<MentionSpan>
        get() = if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText).getMentionsText().mentionSpans
        } else ArrayList<MentionSpan>()

    /**
     * Pixel size set in each constructor before initView, used as both width and height when
     * avatars are loaded.
     */
    private var avatarSize = 0

    val currentKeywordsString: String
        get() = if (findViewById<MentionsEditText>(R.id.captionEditText) == null) ""
        else findViewById<MentionsEditText>(R.id.captionEditText).currentKeywordsString

    /**
     * Input type saved when the popup opens, so that it can be restored when the popup closes.
     */
    private var savedInputType = InputType.TYPE_CLASS_TEXT
    private var wrapContent = true
    private var textCountLimit = -1
    private var withinCountLimitTextColor = Color.BLACK
    private var beyondCountLimitTextColor = Color.RED
    /**
     * -1 means no limit. It is read from the view attributes in createMentionSpanConfig, and
     * insertMention checks it only when it is above 0.
     */
    private var maxLength = -1
    /**
     * Set by displaySuggestions and by onQueryReceived. While it is false,
     * onReceiveSuggestionsResult drops incoming results.
     */
    private var suggestionsEnabled = true
    /**
     * An id is appended each time a mention is chosen from the popup, so picking the same person
     * twice stores the id twice.
     */
    var personMentionsId: ArrayList<String> = ArrayList<String>()
    private var scrollToBottomPending = false

    private var hashtagEnabled = true
    /**
     * Users that replaceMentionsWithSpans looks up by id. setSocialText replaces the list only
     * when the source has one, so otherwise the previous list stays in use.
     */
    private var mentionUsers: List<User> = ArrayList<User>()
    /**
     * Spans queued while placeholders are replaced. They are applied after setText, because
     * setText replaces the whole content, and the queue is then cleared.
     */
    var tempPlaceHolderSpans: ArrayList<MentionsEditText.PlaceholderSpan> = ArrayList<MentionsEditText.PlaceholderSpan>()

    val currentTokenString: String
        get() {
            return if (findViewById<MentionsEditText>(R.id.captionEditText) == null) {
                ""
            } else findViewById<MentionsEditText>(R.id.captionEditText).currentTokenString
        }

    /**
     * Called by insertMention instead of inserting when the mention would push the text past
     * maxLength.
     */
    var maxCharactersReachedCallback: MaxCharactersCallback? = null

    /**
     * All three constructors set avatarSize before initView, because the suggestion rows built
     * later read it.
     */
    constructor(context: Context) : super(context) {
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initView(context, attrs, defStyle)
    }

    /**
     * Returns the stored value, not the child's current max height.
     */
    fun getMaxHeight(): Int {
        return maxHeight
    }

    /**
     * Builds the mention colours from the styled attributes, falling back to white for each one.
     * As a side effect it also applies min and max lines, hint, text size and a length filter to
     * the child, and sets maxLength. With null attrs it returns a default config and leaves the
     * child untouched.
     */
    private fun createMentionSpanConfig(attrs: AttributeSet?, defStyle: Int): MentionSpanConfig {
        val ctx = context
        val mentionSpanConfigBuilder = MentionSpanConfig.Builder()

        if (attrs != null) {
            val primaryColor: Int
            val secondaryColor: Int
            val a = ctx.theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.RichEditorView,
                    defStyle, 0
            )
            try {
                primaryColor = a.getColor(3, Color.WHITE)
                secondaryColor = a.getColor(2, Color.WHITE)
                val primaryHoverColor = a.getColor(6, Color.WHITE)
                val secondaryHoverColor = a.getColor(5, Color.WHITE)

                mentionSpanConfigBuilder.setMentionTextColor(primaryColor)
                mentionSpanConfigBuilder.setMentionTextBackgroundColor(secondaryColor)
                mentionSpanConfigBuilder.setSelectedMentionTextColor(primaryHoverColor)
                mentionSpanConfigBuilder.setSelectedMentionTextBackgroundColor(secondaryHoverColor)

                // With no value for this attribute the hint is set to an empty string.
                val text = if (a.hasValue(7))
                    a.getString(7)
                else
                    ""

                maxLength = a.getInteger(0, -1)

                val minLines = a.getInt(4, 1)
                // The default of -1 means max lines are applied only when the attribute is
                // positive, so otherwise the layout's own setting stays.
                val maxLines = a.getInt(1, -1)
                // Falls back to the font_size_14 dimension; the value is applied in raw pixels
                // below.
                val textSize = a.getDimensionPixelSize(
                        8,
                        ctx.resources.getDimension(R.dimen.font_size_14).toInt()
                )

                if (maxLines > 0) findViewById<MentionsEditText>(R.id.captionEditText).setMaxLines(maxLines)
                findViewById<MentionsEditText>(R.id.captionEditText).setMinLines(minLines)

                findViewById<MentionsEditText>(R.id.captionEditText).setHint(text)

                findViewById<MentionsEditText>(R.id.captionEditText).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

                if (maxLength > -1) {
                    // This replaces every filter the child had. The filter blocks typing past the
                    // limit, while insertMention checks mentions separately.
                    findViewById<MentionsEditText>(R.id.captionEditText).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
                }

            } finally {
                // The TypedArray is recycled in finally, so it is released even if a read throws.
                a.recycle()
            }
        }
        return mentionSpanConfigBuilder.build()
    }

    /**
     * Creates a popup bound to the current suggestionsAdapter. Any exception is printed, and the
     * popup may then be left partly set up.
     */
    private fun setupSuggestionPopup() {
        try {
            suggestionPopup = ListPopupWindow(context)
            suggestionPopup!!.anchorView = findViewById<MentionsEditText>(R.id.captionEditText)
            suggestionPopup!!.setListSelector(context.getDrawable(R.drawable.shape_default_list_selector))
            // Lets the keyboard stay up while the popup is shown over the edit text.
            suggestionPopup!!.inputMethodMode = ListPopupWindow.INPUT_METHOD_NEEDED
            suggestionPopup!!.setAdapter(suggestionsAdapter)
            suggestionPopup!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val adapter = suggestionsAdapter

                    // Items are cast to Person, so the adapter must hold Person suggestions only.
                    if (adapter != null && position > -1 && adapter.getItem(position) != null) {
                        val mention = adapter.getItem(position) as Person

                        // The id is recorded only when insertMention added a span, since it may
                        // refuse the mention when maxLength would be exceeded.
                        val spanCount = mentionSpans.size
                        insertMention(mention)
                        if (mentionSpans.size > spanCount) {
                            personMentionsId.add(mention.id!!)
                            // The space goes at the end of the text, not at the cursor, so the
                            // next typed word does not join the mention.
                            findViewById<MentionsEditText>(R.id.captionEditText).text?.append(" ")
                        }
                        suggestionPopup?.dismiss()
                        // Clearing after dismissal keeps stale rows from showing when the popup
                        // opens again.
                        adapter.clear()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns keyboard suggestions off while the mention popup is open and restores the saved type
     * when it closes. The selection is read first and set again after the type change so the
     * cursor stays put. With no selection, nothing changes, not even savedInputType.
     */
    private fun setNoSuggestionsInputType(disable: Boolean) {
        val selectionStart = findViewById<MentionsEditText>(R.id.captionEditText).selectionStart
        val selectionEnd = findViewById<MentionsEditText>(R.id.captionEditText).selectionEnd

        if (selectionStart == -1 || selectionEnd == -1) {
            return
        }
        // Saving only on disable matters: if it also ran on enable, the no-suggestions type would
        // be saved over the original.
        if (disable) {
            savedInputType = findViewById<MentionsEditText>(R.id.captionEditText).inputType
        }
        findViewById<MentionsEditText>(R.id.captionEditText).setRawInputType(if (disable) InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS else savedInputType)
        findViewById<MentionsEditText>(R.id.captionEditText).setSelection(selectionStart, selectionEnd)
    }

    /**
     * Returns -1 until the edit text has a layout or while it has no selection.
     */
    private fun getCurrentCursorLine(): Int {
        val selectionStart = findViewById<MentionsEditText>(R.id.captionEditText).selectionStart
        val layout = findViewById<MentionsEditText>(R.id.captionEditText).layout

        return if (layout == null || selectionStart == -1) -1 else layout.getLineForOffset(selectionStart)
    }

    /**
     * The order matters. Replacing placeholders fills tempPlaceHolderSpans with offsets into the
     * replaced text; hashtags are then linked; setText installs the result; and only after that
     * are the queued spans attached at their offsets.
     */
    private fun setToSpannedText(text: String) {
        val spannable = SpannableStringBuilder(text)
        tempPlaceHolderSpans.clear()
        val spans = replaceMentionsWithSpans(spannable)

        val linkedHashTags = SocialLinkifier.linkifyHashtags(context, spans)

        findViewById<MentionsEditText>(R.id.captionEditText)?.setText(linkedHashTags)
        for (i in tempPlaceHolderSpans) {
            findViewById<MentionsEditText>(R.id.captionEditText)?.insertMentionAt(i.holder.mention, findViewById<MentionsEditText>(R.id.captionEditText)?.text!!, i.spanStart, i.spanEnd)
        }
        tempPlaceHolderSpans.clear()
    }

    // Replaces each mention placeholder in the text with the matching user's name and queues a span for it
    private fun replaceMentionsWithSpans(text: SpannableStringBuilder, from: Int = 0): SpannableStringBuilder {

        var spannableStringBuilder = text

        // With no users loaded the text comes back unchanged, placeholders included.
        if (mentionUsers.isNotEmpty()) {
            val matcher = SocialLinkifier.getMentionPattern().matcher(text)
            if (matcher.find(from)) {
                // The next pass searches after this match, so a placeholder of an unknown user is
                // left as it is and skipped.
                var next = matcher.end()
                // Strips the characters $, {, } and the double quote, then splits on ':'. For
                // example, content that becomes abc:a gives id abc and style a.
                val data = text.subSequence(matcher.start(), matcher.end()).toString().replace("$", "").replace("}", "").replace("{", "").replace(""" " """.trim(), "").split(":")
                if (data.isNotEmpty()) {
                    // With no style part the Person is built in FULL mode, but the span below is
                    // switched to PARTIAL and shows the first name. Only style a shows the full
                    // name.
                    var mentionStyle = "f"
                    var displayStyle = FULL
                    val id = data[0]
                    if (data.size > 1) {
                        mentionStyle = data[1]
                        displayStyle = if (mentionStyle == "f") PARTIAL else FULL
                    }

                    // indexOf relies on User equality, so a User built from the id alone must
                    // compare equal to the stored user for a match.
                    val user = mentionUsers.getOrNull(mentionUsers.indexOf(User(id)))
                    if (user != null) {
                        // firstName must be non-null here, or the !! throws.
                        val spanConfig = Person(user._id, user.firstName!!, user.lastName, user.profilePhotoUrl, user.username, user.isAvailable, displayStyle)
                        val span = MentionSpan(spanConfig)
                        if (mentionStyle == "a") {
                            // The replacement changes the text length, so the span end is computed
                            // from the inserted name rather than from the old match end. Example:
                            // a 10-character placeholder at 3 replaced by Ann gives a span from 3
                            // to 6.
                            spannableStringBuilder = spannableStringBuilder.replace(matcher.start(), matcher.end(), user.fullName)
                            span.setDisplayMode(FULL)
                            tempPlaceHolderSpans.add(MentionsEditText.PlaceholderSpan(span, matcher.start(), matcher.start() + user.fullName.length))
                        } else {
                            spannableStringBuilder = spannableStringBuilder.replace(matcher.start(), matcher.end(), user.firstName)
                            span.setDisplayMode(PARTIAL)
                            tempPlaceHolderSpans.add(MentionsEditText.PlaceholderSpan(span, matcher.start(), matcher.start() + user.firstName?.length!!))
                        }
                        // Resuming at the span end keeps the inserted name from being scanned
                        // again; in the example, the next search starts at 6.
                        next = tempPlaceHolderSpans.last().spanEnd
                    }
                }
                // A new matcher is needed because the builder was changed, and each placeholder
                // found adds one level of recursion.
                spannableStringBuilder = if (SocialLinkifier.getMentionPattern().matcher(spannableStringBuilder).find(next)) {
                    replaceMentionsWithSpans(spannableStringBuilder, next)
                } else {
                    spannableStringBuilder
                }
            }
        }
        return spannableStringBuilder
    }

    /**
     * Inflation comes first because every later step looks the child up. The child is then wired
     * back to this view as visibility manager, text watcher and token receiver. suggestionsAdapter
     * is still null at setSuggestionsListBuilder, so the builder reaches the adapter through its
     * constructor.
     */
    fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(R.layout.editor_view, this, true)

        this.glideRequestManager = Glide.with(context)

        val spanConfig = createMentionSpanConfig(attrs, defStyle)

        findViewById<MentionsEditText>(R.id.captionEditText).setMentionSpanConfig(spanConfig)
        findViewById<MentionsEditText>(R.id.captionEditText).tokenizer = MentionTokenizer()
        findViewById<MentionsEditText>(R.id.captionEditText).setSuggestionsVisibilityManager(this)
        findViewById<MentionsEditText>(R.id.captionEditText).addTextChangedListener(this)
        findViewById<MentionsEditText>(R.id.captionEditText).setQueryTokenReceiver(this)
        findViewById<MentionsEditText>(R.id.captionEditText).setAvoidPrefixOnTap(true)

        if (maxHeight > 0) {
            findViewById<MentionsEditText>(R.id.captionEditText).maxHeight = maxHeight
        }

        val suggestionsBuilder = UserSuggestionsBuilder()
        setSuggestionsListBuilder(suggestionsBuilder)

        suggestionsAdapter = SuggestionsAdapter(context, this, suggestionsBuilder)

        // The popup is set up after the adapter exists, because it binds the adapter.
        setupSuggestionPopup()
        setEditTextShouldWrapContent(wrapContent)

        captionPaddingBottom = findViewById<MentionsEditText>(R.id.captionEditText).paddingBottom

        // Inflated without a parent; they are attached later as the popup's prompt view or as a
        // list footer.
        loadingView = li.inflate(R.layout.progressbar_load, null, false)
        popupLoadingView = li.inflate(R.layout.progressbar_popup_load, null, false)
    }

    /**
     * Adds another watcher alongside this view's own; a null watcher or missing child is ignored.
     */
    fun addTextChangedListener(input: TextWatcher?) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null && input != null)
            findViewById<MentionsEditText>(R.id.captionEditText)!!.addTextChangedListener(input)
    }

    fun addMentionListener(input: MentionsEditText.MentionListener) {
        findViewById<MentionsEditText>(R.id.captionEditText)!!.addMentionListener(input)
    }

    /**
     * Works out whether the mention fits in maxLength before inserting it. Example: maxLength 100,
     * text length 99, display name "Ann " (4 characters, 3 trimmed): existing is 99 - 1 = 98, and
     * 3 + 98 = 101 > 100, so the callback fires and nothing is inserted. With a text length of 90,
     * the total is 92 and the mention is inserted.
     */
    fun insertMention(mention: Person) {
        val completionTextLength = mention.displayName.trim().length
        val spanTextLength = mention.displayName.length

        val existingTextLength = ((findViewById<MentionsEditText>(R.id.captionEditText)?.text?.length ?: 0) - (spanTextLength - completionTextLength))

        if (maxLength > 0 && maxLength < completionTextLength + existingTextLength) {
            maxCharactersReachedCallback?.onMaxCharactersReached()
        } else {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.insertMention(mention)
        }
    }

    fun removeTextChangedListener(input: TextWatcher?) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null && input != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.removeTextChangedListener(input)
        }
    }

    fun removeMentionListener(input: MentionsEditText.MentionListener) {
        findViewById<MentionsEditText>(R.id.captionEditText)!!.removeMentionListener(input)
    }

    fun append(text: String) {
        findViewById<MentionsEditText>(R.id.captionEditText)!!.append(text)
    }

    fun setQueryTokenReceiver(receiver: QueryTokenReceiver?) {
        tokenReceiver = receiver
    }

    /**
     * Notified only when displaySuggestions actually changes the popup between shown and hidden.
     */
    fun setOnRichEditorActionListener(listener: OnSuggestionsVisibilityChangeListener?) {
        onRichEditorActionListener = listener
    }

    /**
     * The three TextWatcher callbacks are registered on the child in initView but do nothing.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Returns null and leaves suggestionsEnabled as it was when no receiver is set. Otherwise the
     * adapter is given the buckets the receiver will answer for, before any results arrive.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String>? {
        var buckets: List<String>? = null
        if (tokenReceiver != null) {
            // A new query takes results again, after suggestions were hidden for text with no token.
            suggestionsEnabled = true
            buckets = tokenReceiver!!.onQueryReceived(queryToken)
            suggestionsAdapter!!.notifyQueryTokenReceived(queryToken, buckets)
        }
        return buckets
    }

    /**
     * Has no effect while suggestionsAdapter is null.
     */
    fun setSuggestionsListBuilder(builder: SuggestionsListBuilder) {
        if (suggestionsAdapter != null)
            suggestionsAdapter!!.setSuggestionsListBuilder(builder)
    }

    /**
     * Replaces this view as the visibility manager of both the child and the adapter, so
     * displaySuggestions here stops receiving their calls.
     */
    fun setSuggestionsManager(manager: SuggestionsVisibilityManager) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null && suggestionsAdapter != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.setSuggestionsVisibilityManager(manager)
            suggestionsAdapter!!.setSuggestionsManager(manager)
        }
    }

    /**
     * The flag is stored even when nothing else changes. The popup, the input type and the
     * listener are touched only when the requested state differs from what the popup shows.
     */
    override fun displaySuggestions(display: Boolean) {
        suggestionsEnabled = display

        if (display != isDisplayingSuggestions() && findViewById<MentionsEditText>(R.id.captionEditText) != null) {

            if (display) {
                setNoSuggestionsInputType(true)
                try {
                    if (suggestionPopup != null && !suggestionPopup!!.isShowing)
                        suggestionPopup!!.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (onRichEditorActionListener != null)
                    onRichEditorActionListener!!.onSuggestionsDisplayed()

            } else {
                setNoSuggestionsInputType(false)
                suggestionPopup?.dismiss()

                if (onRichEditorActionListener != null)
                    onRichEditorActionListener!!.onSuggestionsHidden()
            }

            requestLayout()
            invalidate()
        }
    }

    /**
     * Requires suggestionPopup to exist; the !! turns a missing popup into an exception.
     */
    override fun isDisplayingSuggestions(): Boolean {
        return suggestionPopup?.isShowing!!
    }

    /**
     * The flag is stored even when the child is absent. When the height already matches, nothing
     * is done. Otherwise new params with MATCH_PARENT width replace the old ones, so any rules or
     * margins on them are dropped.
     */
    fun setEditTextShouldWrapContent(shouldWrapContent: Boolean) {

        this.wrapContent = shouldWrapContent

        if (findViewById<MentionsEditText>(R.id.captionEditText) == null) {
            return
        }
        layoutParams = findViewById<MentionsEditText>(R.id.captionEditText)!!.layoutParams
        val height = if (shouldWrapContent)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            ViewGroup.LayoutParams.MATCH_PARENT

        if (layoutParams != null && layoutParams!!.height == height) {
            return
        }
        findViewById<MentionsEditText>(R.id.captionEditText)!!.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)
        requestLayout()
        invalidate()
    }

    /**
     * Sets plain text; unlike setSocialText, placeholders are not turned into spans.
     */
    fun setText(text: CharSequence) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.setText(text)
        }
    }

    fun setTextCountLimit(textCountLimit: Int) {
        this.textCountLimit = textCountLimit
    }

    fun setWithinCountLimitTextColor(color: Int) {
        this.withinCountLimitTextColor = color
    }

    fun setBeyondCountLimitTextColor(color: Int) {
        this.beyondCountLimitTextColor = color
    }

    fun setInputType(type: Int) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.inputType = type
        }
    }

    /**
     * Replaces every filter on the child, including the length filter built from the attributes.
     */
    fun setInputFilters(vararg filters: InputFilter) {
        findViewById<MentionsEditText>(R.id.captionEditText).filters = filters
    }

    fun setHashtagEnabled(enabled: Boolean) {
        this.hashtagEnabled = enabled
        findViewById<MentionsEditText>(R.id.captionEditText)!!.setHashtagEnabled(enabled)
    }

    fun setHint(hint: CharSequence) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.hint = hint
        }
    }

    fun setMentionSpanFactory(mentionSpanFactory: MentionsEditText.MentionSpanFactory) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.setMentionSpanFactory(mentionSpanFactory)
        }
    }

    fun setSelection(index: Int) {
        if (findViewById<MentionsEditText>(R.id.captionEditText) != null) {
            findViewById<MentionsEditText>(R.id.captionEditText)!!.setSelection(index)
        }
    }

    /**
     * Inflates a new row for each suggestion instead of reusing convertView, and expects every
     * suggestion to be a Person.
     */
    private inner class UserSuggestionsBuilder : BasicSuggestionsListBuilder() {

        override fun getView(suggestion: Suggestible,
                             convertView: View?,
                             parent: ViewGroup,
                             context: Context,
                             inflater: LayoutInflater,
                             resources: Resources): View {

            val root = inflater.inflate(R.layout.row_suggestion_user, parent, false)

            val userAvatar = root.findViewById<AvatarView>(R.id.contactAvatar)

            val nameText = root.findViewById<TextView>(R.id.nameText)
            val idText = root.findViewById<TextView>(R.id.idText)
            val verified = root.findViewById<ImageView>(R.id.suggestionVerified)

            val mention = suggestion as Person
            nameText.text = mention.fullName
            val idtext = String.format(context.getString(R.string.mention_prefix_at), mention.username)
            idText.text = idtext

            // The badge is only ever shown here, never hidden; rows are freshly inflated, so they
            // start from the layout's default visibility.
            if (mention.isHighlighted) {
                verified.setVisibleIf(true)
            }

            // Enabled users get their avatar loaded with a placeholder built from the full name;
            // others get a fixed drawable.
            if (mention.isEnabled)
                ViewUtils.loadAvatarWithPlaceholder(
                        glideRequestManager,
                        userAvatar,
                        mention.fullName, mention.avatarUrl,
                        avatarSize,
                        avatarSize
                )
            else
                userAvatar.setImageResource(R.drawable.deactivated_account_small)

            return root
        }
    }

    /**
     * Results are dropped while suggestionsEnabled is false. Otherwise the work is posted to the
     * view's message queue, so the popup is changed on the UI thread after the current callback.
     * An initial LoadSuggestResults shows the loading prompt; a LoadSuggestResults that is not
     * initial changes nothing; any other result fills or closes the list.
     */
    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {

        if (!suggestionsEnabled) {
            return
        }
        post {
            if (result is LoadSuggestResults) {
                val hasResults = result.isInitialLoad()
                // show the loading view on the initial load
                if (hasResults) {

                    // Dismissing first lets the popup reopen with the new height and prompt.
                    if (suggestionPopup != null && suggestionPopup!!.isShowing) {
                        suggestionPopup!!.dismiss()
                    }

                    if (suggestionPopup != null && !suggestionPopup!!.isShowing) {
                        // A fixed height of 100 pixels and a null adapter make only the loading
                        // prompt show.
                        suggestionPopup!!.height = 100
                        suggestionPopup!!.setPromptView(popupLoadingView)
                        suggestionPopup!!.setAdapter(null)

                        val suggestionsBuilder = UserSuggestionsBuilder()
                        setSuggestionsListBuilder(suggestionsBuilder)

                        // A fresh adapter drops earlier rows. The listener builder is also set on
                        // the old adapter just above, before this one replaces it.
                        suggestionsAdapter = SuggestionsAdapter(context, this@RichEditorView, suggestionsBuilder)

                        try {
                            val activity = context
                            // The popup is shown only for an active BaseActivity, so it is not
                            // opened from a context that is not active.
                            if (activity is BaseActivity && activity.isActivityActive()) {
                                suggestionPopup?.show()
                            }
                        } catch (e: Exception) {
                            // If showing fails, a new popup is built and given the loading state,
                            // but it is not shown here.
                            setupSuggestionPopup()
                            suggestionPopup?.height = 100
                            suggestionPopup?.setPromptView(popupLoadingView)
                            suggestionPopup?.setAdapter(null)
                        }
                    }
                }
            } else {
                // Removes the loading prompt and the paging footer before the real rows are shown.
                suggestionPopup?.setPromptView(null)
                suggestionPopup?.listView?.removeFooterView(loadingView)

                // Goes ahead unless the adapter is empty and the result has zero suggestions. A
                // result with null suggestions still goes ahead, since null is not equal to 0.
                if (suggestionsAdapter == null || suggestionsAdapter!!.count != 0 || result.suggestions?.size != 0) {
                    if (text.length != 0) {
                        // An empty result closes the popup, except while a page is loading; then
                        // an empty last page keeps the rows already shown.
                        if (result.suggestions != null && result.suggestions!!.size == 0 && !loadingMore) {

                            suggestionsAdapter?.clear()
                            suggestionPopup?.dismiss()
                            return@post
                        }

                        val activity = context
                        if (activity is BaseActivity && activity.isActivityActive()) {
                            suggestionPopup?.show()
                        }
                        loadingMore = false

                        suggestionPopup?.height = ListPopupWindow.WRAP_CONTENT
                        suggestionPopup?.setAdapter(suggestionsAdapter)

                        if (suggestionsAdapter != null) {
                            suggestionsAdapter!!.addSuggestions(result, bucket, object : TokenSource {
                                override fun getCurrentTokenString(): String {
                                    // The token source reports the result's own token, so the
                                    // result's queryToken must be non-null.
                                    return result.queryToken?.tokenString!!
                                }
                            })
                        }

                        //scroll to bottom
                        if (scrollToBottomPending && suggestionPopup != null) {
                            // Places the list 20 rows before the end, at the start of the newest
                            // page when pages hold 20. Example: 40 rows gives selection 20.
                            if ((suggestionsAdapter?.count ?: 0) <= 20) {
                                suggestionPopup!!.setSelection(0)
                            } else {
                                suggestionPopup!!.setSelection(suggestionsAdapter?.count!! - 20)
                            }
                            scrollToBottomPending = false
                        } else if ((suggestionsAdapter?.count ?: 0) > 20) {
                            suggestionPopup!!.setSelection(suggestionsAdapter?.count!! - 20)
                        }
                        // request the next page when the list is scrolled to its end
                        suggestionPopup?.listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
                            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                                val popup = suggestionPopup ?: return

                                if (popup.isShowing) {
                                    val listView = popup.listView?.lastVisiblePosition ?: -1
                                    if (listView == -1) {
                                        return
                                    }

                                    val total = suggestionsAdapter?.count!!
                                    // State 0 is SCROLL_STATE_IDLE. A page is requested only when
                                    // the last row is visible and the count is a multiple of 20,
                                    // since a partial page means nothing is left. Example: 40 rows
                                    // with row 39 visible sends IndexEvent(40), while 35 rows
                                    // sends nothing.
                                    if (scrollState == 0 && listView >= total - 1 && !loadingMore && (total % 20 == 0)) {
                                        loadingMore = true
                                        suggestionPopup?.listView?.addFooterView(loadingView)
                                        suggestionPopup?.listView?.post {
                                            // Scrolls to the footer position, so the loading
                                            // footer is in view.
                                            suggestionPopup?.listView?.setSelection(total)
                                        }
                                        // The current count is the offset for the next page; the
                                        // results come back through onReceiveSuggestionsResult.
                                        EventBus.getDefault().post(IndexEvent(total))
                                    }
                                }
                            }

                            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                            }

                        })
                        return@post
                    }
                }

                // Reached when there is no text, or when both the adapter and the result are
                // empty.
                suggestionsAdapter?.clear()
                suggestionPopup?.dismiss()
            }
        }
    }

    /**
     * Implemented by callers to learn that a mention was refused because of maxLength.
     */
    interface MaxCharactersCallback {

        fun onMaxCharactersReached()
    }

    /**
     * A null post, or a post without text, leaves the editor's content unchanged; the mention
     * users are replaced only when the post carries a list.
     */
    fun setSocialText(post: Post?) {
        if (post != null && post.mentionUsers != null) mentionUsers = post.mentionUsers!!
        if (post?.text != null) setToSpannedText(post.text!!)
    }

    fun setSocialText(comment: Comment?) {
        if (comment != null && comment.mentionUsers != null) mentionUsers = comment.mentionUsers!!
        if (comment?.message != null) setToSpannedText(comment.message!!)
    }

    /**
     * Unlike the other overloads, this one focuses the edit text even when parent is null, and it
     * moves the cursor to the end.
     */
    fun setSocialText(parent: CommentParent?) {
        findViewById<MentionsEditText>(R.id.captionEditText).requestFocus()
        if (parent != null && parent.mentionUsers != null) mentionUsers = parent.mentionUsers!!
        if (parent?.message != null) setToSpannedText(parent.message!!)
        findViewById<MentionsEditText>(R.id.captionEditText).setSelection(findViewById<MentionsEditText>(R.id.captionEditText).length())
    }
}
