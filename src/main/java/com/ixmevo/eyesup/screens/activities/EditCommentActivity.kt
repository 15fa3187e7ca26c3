/*
 * Loads one comment through EditCommentViewModel and puts it in a RichEditorView for editing. The
 * view model is also the editor's query-token receiver, mention listener and text watcher, so it
 * sees every edit and reports suggestions and the save-enabled state back through LiveData
 * observed here. On save, the editor's content is converted to markup by SocialLinkifier and sent
 * with the trimmed plain text to postComment. The outcome returns as errorMessage,
 * commentDeletedEvent or updateSuccessEvent. The event bus is registered only between onStart and
 * onStop.
 */
package com.ixmevo.eyesup.screens.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.viewmodels.EditCommentViewModel

/**
 * Edits one comment or reply (extras EXTRA_COMMENT_ID, EXTRA_IS_REPLY) with @mention suggestions.
 * Save is enabled once the text differs from the loaded comment; the screen closes after the
 * update, or when the comment turns out to be deleted.
 */
class EditCommentActivity : BaseActivity() {

    /**
     * Obtained from ViewModelProviders, so the same instance survives configuration changes such
     * as rotation.
     */
    private lateinit var viewModel: EditCommentViewModel
    /**
     * Read once from the extras and used only to choose the toolbar title.
     */
    private var isReply = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_comment)
        isReply = intent.getBooleanExtra("EXTRA_IS_REPLY", false)
        findViewById<TextView>(R.id.toolbarText).setText(if (isReply) R.string.edit_reply else R.string.edit_comment)
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)
        val save = findViewById<TextView>(R.id.toolbarRightTextButton)
        save.setOnClickListener(this)
        // Save stays disabled until saveEnabled emits true.
        save.isEnabled = false

        viewModel = ViewModelProviders.of(this).get(EditCommentViewModel::class.java)
        val editor = findViewById<RichEditorView>(R.id.messageEditor)
        // The view model receives mention queries, picked mentions and text changes, which is how
        // it decides saveEnabled and produces suggestResults.
        editor.setQueryTokenReceiver(viewModel)
        editor.addMentionListener(viewModel)
        editor.addTextChangedListener(viewModel)
        observeViewModel()
        // getStringExtra yields null when the extra is missing, and that null is passed on as is.
        viewModel.loadComment(intent.getStringExtra("EXTRA_COMMENT_ID"))
    }

    override fun onStart() {
        super.onStart()
        viewModel.registerEventBus()
    }

    override fun onStop() {
        super.onStop()
        viewModel.unregisterEventBus()
    }

    private fun observeViewModel() {
        val editor = findViewById<RichEditorView>(R.id.messageEditor)
        viewModel.commentParentLiveData.observe(this, Observer<CommentParent> { comment ->
            comment ?: return@Observer
            findViewById<View>(R.id.progressBar).visibility = View.GONE
            // Prefers messageClean, then message, then an empty string; the next line puts the
            // cursor at the end, for example at 12 for a 12-character text.
            editor.setText(comment.messageClean ?: comment.message ?: "")
            editor.setSelection(editor.text.length)
        })
        viewModel.saveEnabled.observe(this, Observer<Boolean> {
            // `it == true` turns a null value into a disabled button.
            findViewById<TextView>(R.id.toolbarRightTextButton).isEnabled = it == true
        })
        viewModel.suggestResults.observe(this, Observer { result ->
            result?.let { editor.onReceiveSuggestionsResult(it, "users") }
        })
        viewModel.errorMessage.observe(this, Observer<String> { message ->
            findViewById<View>(R.id.progressBar).visibility = View.GONE
            // Re-enables save, which onClick disabled, so the user can try again after a failure.
            findViewById<TextView>(R.id.toolbarRightTextButton).isEnabled = true
            message?.let { showError(it) }
        })
        viewModel.commentDeletedEvent.observe(this, Observer<String> { message ->
            message?.let { showError(it) }
            // A deleted comment cannot be edited, so the message is shown and the screen closes.
            finish()
        })
        viewModel.updateSuccessEvent.observe(this, Observer<String> { message ->
            message?.let { showError(it) }
            finish()
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbarLeftButton -> onBackPressed()
            R.id.toolbarRightTextButton -> {
                val editor = findViewById<RichEditorView>(R.id.messageEditor)
                // Converts the editor's text, including picked mentions, into the markup sent to
                // the server.
                val markup = SocialLinkifier.toMarkup(editor)
                // Only non-empty markup disables save and shows progress. postComment is still
                // called for empty text, so the view model handles that case while the button
                // stays enabled.
                if (!TextUtils.isEmpty(markup)) {
                    v.isEnabled = false
                    findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
                }
                // The trimmed plain text goes along with the markup as the second argument.
                viewModel.postComment(markup, editor.text.toString().trim())
            }
            else -> super.onClick(v)
        }
    }
}
