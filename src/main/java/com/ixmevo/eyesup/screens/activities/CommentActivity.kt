/*
 * Connects a CommentsViewModel to a CommentsAdapter and a RichEditorView. onCreate reads the
 * extras into the view model factory, builds the adapter, passes the editor's queries, text
 * changes and mentions to the view model, then observes its LiveData. Each LiveData either adds,
 * replaces or removes adapter rows, switches the progress bar, unavailable text and composer, or
 * shows errors and connection state. The view model's bus subscription lasts from onCreate to
 * onDestroy, and onStart asks it to process comments gathered in between. The public methods below
 * are entry points the adapter uses to open other screens, menus and dialogs.
 */
package com.ixmevo.eyesup.screens.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.google.gson.Gson
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.CommentsAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.openComments
import com.ixmevo.eyesup.utils.format.openEditComment
import com.ixmevo.eyesup.utils.format.openLikes
import com.ixmevo.eyesup.utils.format.openReportComment
import com.ixmevo.eyesup.utils.format.openReportPost
import com.ixmevo.eyesup.viewmodels.CommentsViewModel

/**
 * A post with its comments: write a comment (with @mentions), like, reply, edit, delete, copy and
 * report comments, and act on the post (share, mute, remove my tag, report).
 * Extras: EXTRA_POST_ID, EXTRA_POST_PRIVACY_FILTERED, showKeyboard, EXTRA_FIRST_NAME (the post
 * owner, for the title), not_scroll_to_comments, KEY_CHECK_SERVER.
 */
class CommentActivity : BaseActivity(), CommentsAdapter.LoadMoreListener {

    private lateinit var viewModel: CommentsViewModel
    private lateinit var adapter: CommentsAdapter
    /**
     * Starts true unless not_scroll_to_comments is set, and is cleared after the first non-empty
     * replaceComments. Later replacements therefore keep the user's scroll position.
     */
    private var scrollToComments = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        val postId = intent.getStringExtra("EXTRA_POST_ID") ?: ""
        // A missing extra counts as filtered. The same flag goes to both the view model factory
        // and the adapter.
        val privacyFiltered = intent.getBooleanExtra("EXTRA_POST_PRIVACY_FILTERED", true)
        scrollToComments = !intent.getBooleanExtra("not_scroll_to_comments", false)

        val firstName = intent.getStringExtra("EXTRA_FIRST_NAME")
        // A missing or empty first name gives the plain comments title; otherwise names_post is
        // formatted with the owner's name.
        findViewById<TextView>(R.id.toolbarText).text =
                if (TextUtils.isEmpty(firstName)) getString(R.string.comments)
                else String.format(getString(R.string.names_post), firstName)
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)
        findViewById<Button>(R.id.sendButton).setOnClickListener(this)

        // The adapter looks the view model up from this activity, so it is created first, here.
        viewModel = ViewModelProviders.of(this,
                CommentsViewModel.CommentsViewModelFactory(application, postId, privacyFiltered))
                .get(CommentsViewModel::class.java)
        viewModel.setupView(true)

        adapter = CommentsAdapter(this, viewModel.currentUserId, glideRequestManager, privacyFiltered)
        adapter.setLoadMoreListener(this)
        adapter.setScreenWidth(resources.displayMetrics.widthPixels)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        val editor = findViewById<RichEditorView>(R.id.messageEditor)
        // Typed @queries and text changes go to the view model; its suggestions return through the
        // suggestionResult observer below.
        editor.setQueryTokenReceiver(viewModel)
        editor.addTextChangedListener(viewModel)
        // The view model keeps the picked mentions, whose users go with the comment.
        editor.findViewById<MentionsEditText>(R.id.captionEditText).addMentionListener(viewModel)
        observeViewModel()
        // Live comments of this post arrive while the screen exists, also under other screens.
        viewModel.subscribeEventBus()
        viewModel.showPendingComments()
        // The keyboard opens at start only when showKeyboard is set.
        if (intent.getBooleanExtra("showKeyboard", false)) focusComposer()
    }

    override fun onStart() {
        super.onStart()
        // Live comments that came while another screen (edit, replies) was on top are shown now.
        viewModel.preProcessingComments()
    }

    override fun onDestroy() {
        // Mirrors onCreate in reverse: pending comments are dismissed and the bus subscription is
        // closed before super tears the activity down.
        viewModel.dismissPendingComments()
        viewModel.unSubscribeEventBus()
        super.onDestroy()
    }

    private fun observeViewModel() {
        viewModel.post.observe(this, Observer<Post> { post ->
            adapter.setPost(post)
            adapter.refreshFirstItem()
        })
        viewModel.replaceComments.observe(this, Observer<MutableList<CommentParent>> { list ->
            list ?: return@Observer
            adapter.addCommentsOf(list)
            if (scrollToComments && list.isNotEmpty()) {
                // Position 1 is the row after the first one, which refreshFirstItem fills with the
                // post, so the screen opens on the first comment.
                findViewById<RecyclerView>(R.id.recycler).scrollToPosition(1)
                scrollToComments = false
            }
        })
        viewModel.addComments.observe(this, Observer<MutableList<CommentParent>> { list ->
            // Comments that came or changed under another screen replace their rows (an edit), or are added.
            list?.let { adapter.addCommentsOf(it) }
        })
        viewModel.comment.observe(this, Observer<CommentParent> { comment ->
            comment ?: return@Observer
            adapter.addCommentsOf(listOf(comment))
            findViewById<RecyclerView>(R.id.recycler).scrollToPosition(adapter.itemCount - 1)
        })
        viewModel.updatedComment.observe(this, Observer<CommentParent> { comment ->
            comment?.let { adapter.addCommentsOf(listOf(it)) }
        })
        viewModel.removedComment.observe(this, Observer<CommentParent> { comment ->
            comment?.let { adapter.deleteComment(it); adapter.notifyDataSetChanged() }
        })
        viewModel.removedComments.observe(this, Observer<MutableList<CommentParent>> { list ->
            list?.forEach { adapter.deleteComment(it) }
            adapter.notifyDataSetChanged()
        })
        viewModel.state.observe(this, Observer<Int> { state ->
            // 1: the post is not available to this user; 3: it could not be loaded.
            val unavailable = state == 1 || state == 3
            findViewById<View>(R.id.progressBar).visibility = if (state == -1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.messageText).apply {
                setText(R.string.post_unavailable)
                visibility = if (unavailable) View.VISIBLE else View.GONE
            }
            findViewById<View>(R.id.composer).visibility = if (unavailable) View.GONE else View.VISIBLE
        })
        viewModel.isPostDeleted.observe(this, Observer<Boolean> { deleted ->
            if (deleted == true) {
                setLevel(R.string.post_deleted)
                finish()
            }
        })
        viewModel.errorMessage.observe(this, Observer<String> { message ->
            if (!TextUtils.isEmpty(message)) showError(message!!)
        })
        viewModel.showErrorResource.observe(this, Observer<Int> { res -> res?.let { setLevel(it) } })
        viewModel.showErrorDialog.observe(this, Observer<Int> { res -> res?.let { errorDialog(it) } })
        viewModel.enableSendButton.observe(this, Observer<Boolean> {
            // A null value disables the button, the same as false.
            findViewById<Button>(R.id.sendButton).isEnabled = it == true
        })
        viewModel.suggestionResult.observe(this, Observer { result ->
            result?.let { findViewById<RichEditorView>(R.id.messageEditor).onReceiveSuggestionsResult(it, "users") }
        })
        viewModel.isServerDisconnected.observe(this, Observer<Boolean> { down ->
            val anchor = findViewById<CoordinatorLayout>(R.id.coordinatorParent)
            // Only true shows the disconnected state; null and false both show connected.
            if (down == true) showDisconnected(anchor) else showConnected(anchor)
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbarLeftButton -> onBackPressed()
            R.id.sendButton -> {
                val editor = findViewById<RichEditorView>(R.id.messageEditor)
                // The markup is the comment text as the server receives it. Empty markup shows an
                // error and keeps whatever is in the editor.
                val markup = SocialLinkifier.toMarkup(editor)
                if (TextUtils.isEmpty(markup)) {
                    setLevel(R.string.error_message_empty_comment)
                    return
                }
                // The plain trimmed text goes with the markup, and the editor is cleared only
                // after send is called.
                val pretty = editor.text.toString().trim()
                viewModel.send(markup!!, pretty)
                editor.setText("")
            }
            else -> super.onClick(v)
        }
    }

    override fun onLoadMore(isEmpty: Boolean) {
        // The adapter's isEmpty flag is not used; each request asks the view model for more
        // comments the same way.
        viewModel.onLoadComments(false)
    }

    // ---- Called by CommentsAdapter ----

    fun focusComposer() {
        val editor = findViewById<RichEditorView>(R.id.messageEditor)
        editor.requestFocus()
        MediaUtils.showKeyboard(this, editor)
    }

    /** Likers of a comment. */
    fun openItem(itemId: String, isComment: Boolean, likersCount: Int) {
        openLikes(this, itemId, isComment, likersCount)
    }

    /**
     * The replies of a comment: opened on [replyId] when given; a user id instead starts a reply
     * that mentions that user.
     */
    fun openReplies(commentId: String?, replyOrUserId: String?) {
        // Without a comment id nothing opens.
        commentId ?: return
        val intent = Intent(this, CommentReplyActivity::class.java)
        intent.putExtra("EXTRA_COMMENT_ID", commentId)
        if (replyOrUserId != null) {
            // The given id counts as a user when the adapter holds the comment with that id
            // written by that user. For example, comment c1 by u7 called with ("c1", "u7") sends
            // extra_user_id; called with ("c1", "r3") it sends reply_id.
            val isUser = adapter.getDiffer().let { list ->
                (0 until list.size()).any { list[it]._id == commentId && list[it].userId == replyOrUserId }
            }
            intent.putExtra(if (isUser) "extra_user_id" else "reply_id", replyOrUserId)
        }
        startActivity(intent)
    }

    fun showCommentMenu(menuArray: IntArray, typeArray: IntArray, item: Any, isReply: Boolean, name: String,
                        listener: BottomMenuFragment.SelectionListener) {
        // Any exception while building or showing the menu is printed and swallowed, and nothing
        // is shown while the activity is inactive.
        try {
            if (isActivityActive()) {
                // An empty name gives the generic options title. Otherwise the name is formatted
                // into the reply title or the comment title, depending on isReply.
                val title = if (name.isEmpty()) getString(R.string.comment_options)
                else String.format(getString(if (isReply) R.string.reply_comment else R.string.names_comment), name)
                val menu = BottomMenuFragment.newInstanceWithTitle(menuArray, title, null)
                menu.setSelectionListener(listener)
                menu.setSelectedValue(item)
                menu.show(supportFragmentManager, "TAG_COMMENT_MENU")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showDeleteCommentDialog(isParent: Boolean, listener: AlertDialogFragment.ButtonListener) {
        // Exceptions are printed and swallowed like those of the comment menu; the label changes
        // with isParent between comment and reply.
        try {
            if (isActivityActive()) {
                val dialog = AlertDialogFragment.newTextInstanceWithLabels(
                        getString(R.string.delete_comment_confirmation, getString(if (isParent) R.string.comment_ else R.string.reply_)),
                        2, R.string.delete, R.string.cancel_, "DELETE_COMMENT_TAG", true)
                dialog.show(supportFragmentManager, "DELETE_COMMENT_TAG")
                dialog.isCancelable = true
                dialog.setListener(listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Edit a comment or a reply. */
    fun showPrompt(commentId: String?, isReply: Boolean) {
        openEditComment(this, commentId, isReply)
    }

    /** Report a comment (the menu's "Report" entry). */
    fun copyToClipboard(commentId: String?, name: String?) {
        commentId ?: return
        openReportComment(this, commentId, name ?: "")
    }

    /** The shared (original) post opens in its own comments screen. */
    fun showPostDetails(post: Post?) {
        // A null post, or a post without an id, opens nothing.
        val id = post?._id ?: return
        openComments(this, id, true)
    }

    /** Share this post: PostActivity writes the share. */
    fun showShareDialog() {
        // Does nothing until the adapter holds a post. The post travels to PostActivity as Gson
        // JSON under request code 500, which onActivityResult checks.
        val post = adapter.getPost() ?: return
        val intent = Intent(this, PostActivity::class.java)
        intent.putExtra(PostActivity.sharedPostKey, Gson().toJson(post))
        startActivityForResult(intent, 500)
    }

    /** The post's own menu: mute or unmute its notifications, remove my tag, report. */
    fun showPostOptions(post: Post) {
        // The menu is rebuilt on every call from the post's current state.
        if (!isActivityActive()) return
        // A null tag list counts as not tagged.
        val tagged = post.taggedUserIds?.contains(viewModel.currentUserId) == true
        val own = post.ownerId == viewModel.currentUserId
        val items = ArrayList<Int>()
        // The mute entry is always first. Remove-tag appears only when tagged, and report only on
        // another user's post. For example, my own post that tags me gives [mute or unmute,
        // remove_tag].
        items.add(if (post.notificationsMuted) R.string.unmute_notifications else R.string.mute_notifications)
        if (tagged) items.add(R.string.remove_tag)
        if (!own) items.add(R.string.report_post)
        val menu = BottomMenuFragment.newInstance(items.toIntArray(), R.string.post_options)
        menu.setItemClickListener(object : BottomMenuFragment.ItemClickListener {
            override fun onItemClick(position: Int) {
                // The position is mapped back through the same items list, so it matches whichever
                // entries were built.
                when (items[position]) {
                    R.string.mute_notifications -> viewModel.mute(true)
                    R.string.unmute_notifications -> viewModel.mute(false)
                    R.string.remove_tag -> viewModel.removeTag()
                    // A missing post id or owner name is sent as an empty string.
                    R.string.report_post -> openReportPost(this@CommentActivity, post._id ?: "", post.owner?.firstName ?: "")
                }
            }
        })
        menu.show(supportFragmentManager, "TAG_POST_MENU")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful share (request 500) reloads the post; other results are left to super.
        if (requestCode == 500 && resultCode == RESULT_OK) viewModel.refreshPost()
    }

    companion object {
        /** Clipboard label for copied comments. */
        const val TAG = "CommentActivity"
    }
}
