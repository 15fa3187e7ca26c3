/*
 * Provides a search box as a compound view that inflates one of three layouts chosen by an XML
 * attribute and forwards typed text, submit and clear events to listeners. typingState picks how
 * text is reported. In state 1, each edit posts a delayed Handler message, and handleMessage
 * reports the query only once typing has paused. In state 0, onTextChanged reports every change at
 * once. The Handler is created in initAttributes, which every constructor runs, so listeners can
 * be attached at any time after construction. The clear button empties the field, and that edit
 * then flows through the same text-watcher path.
 */
package com.ixmevo.eyesup.customviews

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.show

class EyesUpSearchView : LinearLayout, Handler.Callback, TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    companion object {

    }

    /**
     * Layout selector read from the attributes: 0 inflates the toolbar layout, 1 the list layout
     * and 2 the location layout. Any other value inflates nothing, so there is no searchView child
     * for the setup below to find.
     */
    private var off = 0
    private var inputType = 0
    private var hint = ""

    private var handler: Handler? = null
    private var lastTypedTime: Long = 0
    /**
     * 1 means debounced reporting and 0 means immediate reporting. Any other value turns off
     * reporting from text changes.
     */
    private var typingState = 1
    var searchListener: SearchListener? = null
    private var typingListener: TypingListener? = null
    var searchTouchedListener: SearchTouchedListener? = null

    /**
     * Message code that marks the debounced search message.
     */
    private val searchMessageWhat = 9670
    private val debounceMillis = 700

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttributes(context, attrs)
    }


    fun requestSearchFocus() {
        findViewById<AutoCompleteTextView>(R.id.searchView).requestFocus()
    }

    fun initAttributes(context: Context, attrs: AttributeSet?) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.EyesUpSearchView, 0, 0)

        try {
            // These values are read by raw position in the styleable array rather than by named
            // index constants.
            inputType = typedArray.getInt(1, 0)
            off = typedArray.getInt(2, 0)
            // A hint attribute that is present but unresolvable becomes an empty string. A missing
            // attribute falls back to the search string.
            hint = if (typedArray.hasValue(R.styleable.EyesUpSearchView_hint))
                typedArray.getString(R.styleable.EyesUpSearchView_hint) ?: "" else context.getString(R.string.search)
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading an
            // attribute throws.
            typedArray.recycle()
        }

        val layoutInflater = LayoutInflater.from(context)
        when (off) {
            0 -> layoutInflater.inflate(R.layout.layout_toolbar_search, this)
            1 -> layoutInflater.inflate(R.layout.layout_list_search, this)
            2 -> layoutInflater.inflate(R.layout.layout_location_search, this)
        }

        val searchView = findViewById<AutoCompleteTextView>(R.id.searchView)
        searchView.hint = hint
        searchView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only the initial press notifies the touch listener, so one gesture gives one
                // callback.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    searchTouchedListener?.onSearchTouched()
                }
                return super@EyesUpSearchView.onTouchEvent(event)
            }
        })
        // The Handler is bound to the constructing thread's looper, and messages come back to
        // handleMessage.
        handler = Handler(this)
        findViewById<AutoCompleteTextView>(R.id.searchView).addTextChangedListener(this)
        findViewById<AutoCompleteTextView>(R.id.searchView).setOnEditorActionListener(this)

        val clearSearch = findViewById<ImageView>(R.id.clearSearch)
        clearSearch?.setOnClickListener(this)

        if (inputType == 1)
            findViewById<AutoCompleteTextView>(R.id.searchView).inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }

    override fun afterTextChanged(editable: Editable?) {
        val text = findViewById<AutoCompleteTextView>(R.id.searchView).text.toString()
        // The clear button is shown only when the trimmed text is non-empty, so text of only
        // spaces hides it.
        if (text.trim() == "") {
            val clearSearch = findViewById<ImageView>(R.id.clearSearch)
            clearSearch.hide()
        } else {
            val clearSearch = findViewById<ImageView>(R.id.clearSearch)
            clearSearch.show()
        }
        if (typingState == 1) {
            lastTypedTime = System.currentTimeMillis()
            // A message is posted for every edit, and earlier ones are not removed. handleMessage
            // filters out the messages that arrive while typing is still going on.
            handler?.sendEmptyMessageDelayed(searchMessageWhat, debounceMillis.toLong())
        }

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    fun getSearchedText(): String {
        return findViewById<AutoCompleteTextView>(R.id.searchView).text.toString()
    }

    override fun handleMessage(msg: Message?): Boolean {
        // Only report the query once typing has paused for the debounce interval
        if (msg?.what == searchMessageWhat && System.currentTimeMillis() >= lastTypedTime + debounceMillis - 50) {
            val title = findViewById<AutoCompleteTextView>(R.id.searchView).text.toString().trim()
            searchListener?.onSearchQueryChanged(getSearchedText().trim())
            typingListener?.onTypingStateChanged(false)
        }
        // Every message is marked as handled, including ignored ones.
        return true
    }


    override fun onClick(view: View?) {
        if (view?.id == R.id.clearSearch) {
            searchListener?.onClearClicked()
        }
        // The text is cleared for any clicked view, and only the clearSearch button notifies the
        // listener. Clearing fires the text watchers, so an empty query is then reported through
        // the current typing state.
        findViewById<AutoCompleteTextView>(R.id.searchView).text.clear()
    }

    override fun onEditorAction(textView: TextView?, id: Int, keycode: KeyEvent?): Boolean {
        try {
            // The keyboard is hidden before the action is checked, so it closes for every editor
            // action, including ones that return false.
            hideKeyboard(context)
            return when (id) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    searchListener?.onSearchSubmitted(getSearchedText().trim())
                    true
                }
                // Done is consumed without a callback. Other actions return false, which leaves
                // them to default handling.
                EditorInfo.IME_ACTION_DONE -> true
                else -> false
            }
        } catch (e: Exception) {
            // Any exception, including one thrown by a listener, makes the action count as not
            // handled.
            return false
        }

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (typingState == 1) {
            if ((s?.length ?: 0) > 0) {
                // In debounced mode, this only signals that typing started. Typing is set back to
                // false after the debounced query is reported.
                typingListener?.onTypingStateChanged(true)
            }
        } else if (typingState == 0) {
            // Trimming comes before the check, so " # " is skipped and "#a" is reported.
            val text = getSearchedText().trim()
            // A lone "#" is not searched on its own
            if (text.length != 1 || text[0] != '#') {
                searchListener?.onSearchQueryChanged(text)
            }

        }
    }

    fun setHint(stringRes: Int) {
        val hint = resources.getString(stringRes)
        findViewById<AutoCompleteTextView>(R.id.searchView).hint = hint
    }

    fun setImeOptions(imeOptions: Int) {
        findViewById<AutoCompleteTextView>(R.id.searchView).imeOptions = imeOptions
    }

    fun setSearchText(text: String?) {
        findViewById<AutoCompleteTextView>(R.id.searchView).setText(text)
    }


    fun setTextWatcher(watcher: TextWatcher) {
        // Watchers are added, not replaced, so each call adds one more watcher beside this view's
        // own.
        findViewById<AutoCompleteTextView>(R.id.searchView).addTextChangedListener(watcher)
    }

    fun setTypingListener(listener: TypingListener?) {
        typingListener = listener
    }

    fun setTypingState(state: Int) {
        // The new state applies from the next edit on. Messages already posted under state 1 still
        // report when they arrive.
        typingState = state
    }

    /**
     * A child view by id, for screens that reach into this view (SearchActivity reads its
     * searchView).
     */
    fun findCachedViewById(id: Int): View? {
        return findViewById(id)
    }


    interface SearchListener {
        /**
         * Calls from this class pass only the query, so viaSave is always false here.
         */
        fun onSearchQueryChanged(query: String, viaSave: Boolean = false)
        fun onSearchSubmitted(query: String)
        fun onClearClicked()
    }

    interface SearchTouchedListener {
        fun onSearchTouched()
    }

    interface TypingListener {
        fun onTypingStateChanged(typing: Boolean)
    }
}
