/*
 * Lets the user edit a caption while searching for people to mention, then returns the caption
 * text to the caller. onCreate reads the caption and mention extras, places a
 * SearchResultsFragment2 in the container and fills the editor. After that, each edit schedules a
 * search 300 ms later on the shared subscriptions scheduler, and emptying the editor closes the
 * screen. Leaving through the toolbar button, the back key or an emptied editor all go through
 * onBackPressed, which returns the current text. Two EventBus handlers switch the connection
 * banner on the root layout.
 */
package com.ixmevo.eyesup.screens.activities.mention

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.screens.search.results.SearchResultsFragment2
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.viewmodels.SearchUsersViewModel
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MentionActivity : BaseActivity(), TextWatcher {
    private lateinit var searchViewModel: SearchUsersViewModel
    /**
     * Set once in onCreate. afterTextChanged calls it with ?., so no search runs while it is null.
     */
    private var mentionFragment: SearchResultsFragment2? = null

    companion object {
        private val TAG = MentionActivity::class.java.simpleName
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

    override fun afterTextChanged(text: Editable?) {
        // Each edit gives the shared scheduler a task with a 300 ms delay. The task moves to the
        // UI thread before it touches the fragment or finishes the screen.
        subscriptions.schedule(Void::class.java, Runnable {
            runOnUiThread {
                if (!text.isNullOrEmpty()) {
                    // A leading '@' is not part of the searched name
                    val searchText = if (text!![0] == '@') {
                        // For example "@ann" searches "ann", and a lone "@" searches the empty
                        // string.
                        text.toString().removeRange(0, 1)
                    } else {
                        text.toString()
                    }

                    mentionFragment?.performSearch(searchText)
                } else {
                    // An emptied editor ends the screen and returns an empty caption with
                    // RESULT_CANCELED.
                    onBackPressed()
                }
            }
        }, 300, TimeUnit.MILLISECONDS)
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

    override fun onBackPressed() {
        val intent = Intent()
        val text = findViewById<RichEditorView>(R.id.captionEditor).text.toString()
        intent.putExtra("EXTRA_MENTION_TEXT", text)
        // The result is always RESULT_CANCELED, but the caption still goes back in
        // EXTRA_MENTION_TEXT.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mention)
        searchViewModel = ViewModelProviders.of(this).get(SearchUsersViewModel::class.java)
        // mentionFilter is a property set when the object is constructed, so it is ready here even
        // though it is declared further down.
        findViewById<RichEditorView>(R.id.captionEditor).setInputFilters(mentionFilter)

        showTitleView()
        setTitleRes(R.string.mention)

        findViewById<ImageButton>(R.id.toolbarLeftButton)?.setOnClickListener { onBackPressed() }
        hide(findViewById<TextView>(R.id.toolbarRightTextButton))

        val text: String? = intent?.extras?.getString("EXTRA_MENTION_TEXT", "")
        val mentions: String? = intent?.extras?.getString("EXTRA_MENTION_USERS", "")
        // text!! requires the launching intent to carry extras; with none, text is null and this
        // throws. mentions may be null and is passed on unchanged.
        mentionFragment = SearchResultsFragment2.newInstanceWithMentions(text!!, 10, mentions)
        mentionFragment?.let {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, it)
                    .commit()
        }

        findViewById<RichEditorView>(R.id.captionEditor).setText(text)
        if (text.isNotEmpty())
            findViewById<RichEditorView>(R.id.captionEditor).setSelection(text.length)
        findViewById<RichEditorView>(R.id.captionEditor).requestFocus()
        // The watcher is attached only after the initial text and cursor are set, so filling the
        // editor here does not queue a search.
        findViewById<RichEditorView>(R.id.captionEditor).addTextChangedListener(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val text: String = intent?.extras?.getString("EXTRA_MENTION_TEXT", "").toString()
        // Only the editor text is replaced; the fragment keeps the mentions it was created with.
        findViewById<RichEditorView>(R.id.captionEditor).setText(text)
        if (text.isNotEmpty())
            findViewById<RichEditorView>(R.id.captionEditor).setSelection(text.length)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        showConnected(findViewById<LinearLayout>(R.id.container))
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // Only a flag whose isEnabled is false shows the disconnected banner; an enabled flag
        // changes nothing here.
        if (!event.isEnabled) {
            showDisconnected(findViewById<LinearLayout>(R.id.container))
        }
    }

    override fun onStart() {
        super.onStart()
        // Passing zero for both animations turns off the transition when the screen appears.
        overridePendingTransition(0, 0)
    }

    private val lineBreak = "\n"

    // Keeps line breaks out of the caption
    private val mentionFilter = InputFilter { source, start, end, dest, dstart, dend ->
        source?.run {
            // This matches when the inserted text holds a line break, and keeps the text
            // without its line breaks.
            val inserted = source.subSequence(start, end).toString()
            // For example, pasting "hi\nthere" inserts "hithere". Only "\n" is removed, not "\r".
            if (inserted.contains(lineBreak)) {
                return@InputFilter inserted.replace(lineBreak, "")
            }
        }
        // Returning null tells the framework to accept the source unchanged. This is also the
        // result when source is null.
        return@InputFilter null
    }
}
