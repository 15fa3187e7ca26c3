/*
 * Runs a screen for one comment thread: a parent comment, its replies in a list, and an editor for
 * writing a reply. handleIntent reads the intent extras, builds or reuses a
 * CommentRepliesViewModel and a fresh CommentRepliesAdapter, then calls observeViewModel so
 * LiveData streams feed the adapter and switch between the loading, error, deleted and content
 * containers. Replies go out from onClick through viewModel.sendReply, and the view model's
 * scrollState and state codes pick the scroll helpers and containers below. onNewIntent removes
 * the observers and repeats the same setup order on the existing view model, while the view
 * model's event bus registration follows onPostCreate, onNewIntent and onDestroy.
 */
package com.ixmevo.eyesup.screens.activities

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.crashlytics.android.Crashlytics
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.CommentRepliesAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.CommentParentListener
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.utils.format.enableAfterTextEntered
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openCommentReplies
import com.ixmevo.eyesup.utils.format.openCommentsWithKeyboard
import com.ixmevo.eyesup.utils.format.openEditComment
import com.ixmevo.eyesup.utils.format.openLikes
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast
import com.ixmevo.eyesup.viewmodels.CommentRepliesViewModel
import com.ixmevo.eyesup.viewmodels.ServerHealthViewModel
import org.jetbrains.anko.notificationManager

/**
 * Receives clicks for the toolbar, send button and new-comment banner, callbacks for the parent
 * comment row, and the editor's callback when its character limit is hit.
 */
class CommentReplyActivity : BaseActivity(),
    View.OnClickListener,
    com.ixmevo.eyesup.customviews.CommentParentListener,
    RichEditorView.MaxCharactersCallback {

    /**
     * Starts from the "EXTRA_FIRST_NAME" extra and is replaced by the parent comment author's
     * first name once the parent loads; it drives the toolbar title and is passed on when
     * reopening the post's comments.
     */
    private var firstName: String? = ""
    private lateinit var viewModel: CommentRepliesViewModel
    private lateinit var serverViewModel: ServerHealthViewModel
    private lateinit var adapter: CommentRepliesAdapter
    private var errorColor: Int = 0
    private var primaryColor: Int = 0
    /**
     * Comes from the "needs_refetch" extra. While true, the right toolbar button is shown for an
     * available post, and tapping it reopens the post's comments instead of just closing this
     * screen.
     */
    private var needsRefetch = false
    /**
     * Sticky flag: set as soon as state 7 arrives, and cleared only by setupViews, so a new intent
     * can show a thread again.
     */
    private var isCommentUnavailable = false
    /**
     * Written only by the keyboard callbacks, not by lifecycle events; reply and mention handlers
     * read it to skip focusInput when the keyboard is already up.
     */
    private var isResumed: Boolean = false
    /**
     * Created on first use by getId and filled only there.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Long presses on the parent row do nothing on this screen.
     */
    override fun onCommentParentLongClicked(item: CommentParent) {
    }

    override fun onCommentParentReplied(item: CommentParent) {
        // Replying to one's own parent resets the editor to an empty comment. Replying to
        // someone else's parent prefills a mention of its author, if that author is known.
        if (item.userId == viewModel.currentUserId) {
            val comment = Comment()
            findViewById<RichEditorView>(R.id.messageEditor).setSocialText(comment)
        } else if (item.user != null) {
            mentionUser(item.user!!)
        }
        // focusInput runs only while isResumed is false, that is, while the keyboard is hidden or
        // before it was first shown.
        if (!isResumed) {
            focusInput()
        }
    }

    override fun onCommentParentLiked(item: CommentParent) {
        // Forwards the parent's id together with its isLiked value as it is on the item when
        // tapped.
        viewModel.likeParent(item._id, item.isLiked)
    }


    /**
     * Shows the same delete prompt as showDeleteConfirmation(false, listener), always worded for a
     * reply; the caller's listener receives the button result.
     */
    fun getRootLayout(listener: AlertDialogFragment.ButtonListener) {
        try {
            if (isActivityActive()) {
                val dialog: AlertDialogFragment = AlertDialogFragment.newTextInstanceWithLabels(
                    getString(R.string.delete_comment_confirmation, getString(R.string.reply_)),
                    2,
                    R.string.delete,
                    R.string.cancel_,
                    "DELETE_COMMENT_TAG",
                    true
                )
                dialog.show(supportFragmentManager, "DELETE_COMMENT_TAG")
                // Cancelable is set and the listener attached after show has been called on the
                // fragment.
                dialog.isCancelable = true
                dialog.setListener(listener)
            }
        } catch (e: Exception) {
            // Failures while showing, such as a fragment transaction after state was saved, are
            // printed and no dialog appears.
            e.printStackTrace()
        }
    }

    /**
     * Picks the "comment" or "reply" word that is inserted into the shared delete prompt text.
     */
    fun showDeleteConfirmation(isMainComment: Boolean, listener: AlertDialogFragment.ButtonListener) {
        val commentType = if (isMainComment) {
            R.string.comment_
        } else {
            R.string.reply_
        }
        try {
            if (isActivityActive()) {
                val dialog: AlertDialogFragment = AlertDialogFragment.newTextInstanceWithLabels(
                    getString(R.string.delete_comment_confirmation, getString(commentType)),
                    2,
                    R.string.delete,
                    R.string.cancel_,
                    "DELETE_COMMENT_TAG",
                    true
                )
                dialog.show(supportFragmentManager, "DELETE_COMMENT_TAG")
                dialog.isCancelable = true
                dialog.setListener(listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a bottom menu from parallel arrays of labels and types. With an empty name the title
     * is the generic options text; otherwise the name fills reply_comment for replies or
     * names_comment for comments. The item is stored as the menu's selected value so the listener
     * gets it back on selection.
     */
    fun showCommentMenu(
        menuArray: IntArray,
        typeArray: IntArray,
        item: Any,
        isReply: Boolean,
        name: String,
        listener: BottomMenuFragment.SelectionListener
    ) {
        try {
            if (isActivityActive()) {
                val title = if (name.isEmpty()) {
                    getString(R.string.comment_options)
                } else {
                    String.format(getString(if (isReply) R.string.reply_comment else R.string.names_comment), name)
                }
                val menu = BottomMenuFragment.newInstanceWithTitle(menuArray, title, typeArray)
                menu.setSelectionListener(listener)
                menu.setSelectedValue(item)
                menu.show(supportFragmentManager, "TAG_COMMENT_MENU")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no view has focus; otherwise clears that focus and hides the keyboard
     * using the focused view's window token.
     */
    private fun hideKeyboard4() {
        val view = currentFocus
        if (view != null) {
            view.clearFocus()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Replaces the editor's whole content with a comment holding only a mention of this user,
     * built from the user's id. The id is recorded only when present, but the user object is
     * always added, so the editor can render the mention. The trailing space lets typing continue
     * after the mention instead of inside it.
     */
    private fun mentionUser(user: User) {
        val comment = Comment()
        comment.message =
            SocialLinkifier.buildMentionMarkup(user._id, "a")
        if (user._id != null) {
            comment.mentionUserIds.add(user._id as String)
        }
        comment.mentionUsers.add(user)
        findViewById<RichEditorView>(R.id.messageEditor).setSocialText(comment)
        findViewById<RichEditorView>(R.id.messageEditor).append(" ")
    }

    /**
     * Chooses the title format by the name's last character: "James" ends in 's' and uses
     * name_comment, "Anna" uses names_comment. Callers check for an empty name first, since an
     * empty string has no last character to read.
     */
    private fun setToolbarTitle(name: String) {
        val string: String

        if (name[name.length - 1] == 's') {
            string = String.format(getString(R.string.name_comment), name)
            findViewById<TextView>(R.id.toolbarText).setText(string)
        } else {
            string = String.format(getString(R.string.names_comment), name)
            findViewById<TextView>(R.id.toolbarText).setText(string)

        }
    }

    /**
     * Opens the likes screen for a comment or reply, passing its indent level along.
     */
    fun openItem(itemId: String, isMainComment: Boolean, indentLevel: Int) {
        openLikes(this, itemId, isMainComment, indentLevel)
    }

    /**
     * For someone else's comment, clears the mentions already held in the view model's new comment
     * and prefills a mention of the author when the author is loaded. For one's own comment the
     * editor keeps its text. Both cases focus the input unless the keyboard is already shown.
     */
    fun mentionCommentAuthor(comment: Comment) {
        if (comment.userId != viewModel.currentUserId) {
            viewModel.newComment.mentionUsers.clear()
            if (comment.user != null) {
                mentionUser(comment.user!!)
            }
        }
        if (!isResumed) {
            focusInput()
        }
    }

    /**
     * Same flow as the Comment overload, applied to the parent comment.
     */
    fun mentionCommentAuthor(commentParent: CommentParent) {
        if (commentParent.userId != viewModel.currentUserId) {
            viewModel.newComment.mentionUsers.clear()
            if (commentParent.user != null) {
                mentionUser(commentParent.user!!)
            }
        }
        if (!isResumed) {
            focusInput()
        }
    }

    fun navigateToTarget(userId: String?, itemId: String?) {
        // Null ids become empty strings before the replies screen is opened.
        openCommentReplies(this, userId ?: "", itemId ?: "")
    }

    fun navigateToItem(id: String?, isMainComment: Boolean) {
        openEditComment(this, id, isMainComment)
    }

    /**
     * Called by the editor once its character limit is reached; the typed text is left as it is.
     */
    override fun onMaxCharactersReached() {
        val errorMessage = getString(R.string.max_characters_reached)
        showToast(this, errorMessage)
    }

    override fun onClick(v: View) {
        // BaseActivity's click handling runs first, then the ids below are handled here.
        super.onClick(v)
        when (v.id) {
            R.id.newCommentTextView -> {
                // Hides the new-comment banner and smoothly scrolls to the position equal to the
                // current number of replies.
                val textView = findViewById<TextView>(R.id.newCommentTextView)
                hide(textView)
                val recyclerView = findViewById<RecyclerView>(R.id.recycler)
                recyclerView.smoothScrollToPosition(adapter.replies.size())
            }
            R.id.toolbarLeftButton, R.id.toolbarRightTextButton -> {
                // Only the right button with needsRefetch set reopens the post's comments with the
                // keyboard requested and finishes this screen; the left button, or the right one
                // without needsRefetch, goes through closeScreen.
                if (v.id == R.id.toolbarRightTextButton && needsRefetch) {
                    openCommentsWithKeyboard(this, viewModel.postId, false, firstName, true)
                    finish()
                    return
                }
                closeScreen()
            }
            R.id.sendButton -> {
                // The editor text is turned into markup that keeps mentions. Sending needs both
                // non-empty markup and a network connection.
                val markupText = SocialLinkifier.toMarkup(
                    findViewById<RichEditorView>(R.id.messageEditor)
                )
                if (!TextUtils.isEmpty(markupText) && NetworkUtils.hasNetworkConnection(this)) {
                    enableAfterTextEntered(
                        findViewById<Button>(R.id.sendButton),
                        1000L,
                        findViewById<RichEditorView>(R.id.messageEditor)?.findViewById<MentionsEditText>(
                            R.id.captionEditText
                        )
                    )
                    // The displayed text is trimmed and sent along with the markup. The editor is
                    // then cleared and the keyboard hidden, so the next reply starts from an empty
                    // field.
                    val prettyString = findViewById<RichEditorView>(R.id.messageEditor).text.toString()
                    viewModel.sendReply(markupText!!, prettyString.trim())
                    findViewById<RichEditorView>(R.id.messageEditor).setText("")
                    hideKeyboard4()
                } else if (!SocketManager.isReconnectingForever()) {
                    val errorMessage = getString(R.string.error_comment)
                    showToast(this, errorMessage)
                }
            }
        }
    }

    // Looks up views by id and caches the results.
    fun getId(resId: Int): View? {
        // A lookup that returns null is stored too, but the null check sends the next call for
        // that id back to findViewById.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list's layout manager, fixed size and item animator are set before handleIntent,
        // which attaches the adapter and its listeners.
        setContentView(R.layout.activity_comment_reply)


       val recyclerView = findViewById<RecyclerView>(R.id.recycler)
       recyclerView.layoutManager = EyesUpLinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
       val recyclerView2 = findViewById<RecyclerView>(R.id.recycler)
       recyclerView2.setHasFixedSize(true)
       val animator = CommentItemAnimator()
       val recyclerView3 = findViewById<RecyclerView>(R.id.recycler)
       recyclerView3.itemAnimator = animator
   
       val messageEditor = findViewById<RichEditorView>(R.id.messageEditor)
       messageEditor.setHint(getString(R.string.write_comment))
 
        // handleIntent must run before setupViews and any later use of viewModel, because it is
        // where the view model is first assigned.
        handleIntent(this.intent)
        setupViews()
        registerLayoutListener()
        // With "KEY_CHECK_SERVER" set, the screen closes for a logged-out user, and the server
        // health view model is refreshed and observed. handleIntent passes the opposite of this
        // flag to viewModel.initialize.
        if (this.intent
                .extras
                .getBoolean("KEY_CHECK_SERVER", false)
        ) {
            if (!ServerManager.isLoggedIn(this)) {
                finish()
            }
            val factory = ServerHealthViewModel.ServerHealthViewModelFactory(
                this.application
            )
            serverViewModel = ViewModelProviders.of(this, factory)
                .get(ServerHealthViewModel::class.java)
            serverViewModel.refreshHealth()
            serverViewModel
                .currentEndpoint.observe(this, object : Observer<String> {
                override fun onChanged(serverStr: String?) {
                    // A null or non-blank endpoint marks the socket connected and loads the
                    // parent; a blank one such as "" or "  " leaves loading to other paths.
                    if (serverStr == null || serverStr.isNotBlank()) {
                        viewModel.socketConnected = true
                        viewModel.loadParent()
                    }
                }
            })
        }
    }

    /**
     * Reuses the existing view model for the new thread. Observers are removed first so that
     * observeViewModel inside handleIntent does not add a second set; the data is cleared and the
     * event bus unregistered before handleIntent, and registered again after setup. Because the
     * view model already exists, the one-time editor and scroll listeners are not added again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            removeObservers()
            viewModel.clearAllData()
            viewModel.unregisterEventBus()
            handleIntent(it)
            setupViews()
            registerLayoutListener()
            viewModel.registerEventBus()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The suggestions list is closed before teardown. The view model is checked because
        // handleIntent swallows exceptions and may not have assigned it.
        findViewById<RichEditorView>(R.id.messageEditor).displaySuggestions(false)
        if (::viewModel.isInitialized) {
            viewModel.clearAllData()
            viewModel.unregisterEventBus()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so the view model created in handleIntent is already present here.
        viewModel.registerEventBus()
    }

    override fun onStart() {
        super.onStart()
        // Notifications are forwarded to the view model only between onStart and onStop. The
        // notification posted for this parent, tagged with its id and using id 100, is cancelled
        // while the thread is visible.
        viewModel.forwardNotifications = true
        val notificationManager = notificationManager
        notificationManager.cancel(viewModel.parentId, 100)
        // When the view model has marked the data as stale, the parent is reloaded each time the
        // screen returns to the foreground.
        if (viewModel.shouldRefetch.value == true) {
            viewModel.socketConnected = true
            viewModel.loadParent()
        }

    }

    override fun onStop() {
        super.onStop()
        if (::viewModel.isInitialized) {
            // Guarded because onStop can run after a handleIntent that failed before the view
            // model existed.
            viewModel.forwardNotifications = false
        }
    }

    override fun onKeyboardHidden() {
        super.onKeyboardHidden()
        // isResumed is false while the keyboard is hidden, and also before it has ever been shown.
        // It is true after it shows.
        isResumed = false
    }

    override fun onKeyboardShown() {
        super.onKeyboardShown()
        isResumed = true
    }

    /**
     * Reads the thread from the intent and binds the view model, adapter and editor. finish only
     * schedules closing, so the method still runs when the comment id extra is missing. Any
     * exception is logged and the screen stays with whatever setup completed.
     */
    fun handleIntent(intent: Intent) {
        try {
            val targetId = intent.getStringExtra("EXTRA_COMMENT_ID")
            if (targetId == null) finish()

            val queryId = intent.getStringExtra("reply_id")
            needsRefetch = intent.getBooleanExtra("needs_refetch", false)
            firstName = intent.getStringExtra("EXTRA_FIRST_NAME")
            // True only for the first call, from onCreate. Listeners that would stack (mention,
            // text change, list scroll) are added only then, while the adapter, query token
            // receiver and character-limit callback are replaced on every call.
            val isFirstBind = !::viewModel.isInitialized

            if (::viewModel.isInitialized) {
                // On a new intent the parent id changes only when one was given, but the query is
                // always replaced and may become null.
                targetId?.let {
                    viewModel.parentId = it
                }
                viewModel.query = queryId
            } else {
                viewModel = ViewModelProviders.of(
                    this,
                    CommentRepliesViewModel.ViewModelFactory(
                        this.application,
                        targetId!!,
                        queryId
                    )
                ).get(CommentRepliesViewModel::class.java)
            }
            // The view model is initialized with the opposite of "KEY_CHECK_SERVER", so it gets
            // false when the server check in onCreate is running.
            viewModel.initialize(intent.extras.getBoolean("KEY_CHECK_SERVER", false).not())
            findViewById<RichEditorView>(R.id.messageEditor).setQueryTokenReceiver(viewModel)
            if (isFirstBind) findViewById<RichEditorView>(R.id.messageEditor).addMentionListener(viewModel)
            val currentUserId = viewModel.currentUserId
            // A new adapter is built on each call, and the reply named by "reply_id" becomes its
            // highlight target.
            adapter = CommentRepliesAdapter(this, currentUserId, glideRequestManager)
            adapter.highlightEnabled = true
            adapter.highlightId = queryId
            findViewById<RecyclerView>(R.id.recycler).adapter = adapter
            findViewById<RichEditorView>(R.id.messageEditor).maxCharactersReachedCallback = this
            if (isFirstBind) findViewById<RichEditorView>(R.id.messageEditor).addTextChangedListener(viewModel)

            errorColor = ContextCompat.getColor(this, R.color.eyesup_red)
            primaryColor = ContextCompat.getColor(this, R.color.colorPrimary)

            // Observers are attached on every call; onNewIntent removes the old set before getting
            // here.
            observeViewModel()

            // An "extra_user_id" that differs from the current user prefills a mention of that
            // user and focuses the input. The user is taken from UserFacade when it has them;
            // otherwise they are fetched from the server, saved to the model cache, then
            // mentioned. Fetch errors are ignored and the editor stays as it was.
            val userId = intent.getStringExtra("extra_user_id")
            userId?.let {
                if (it != viewModel.currentUserId) {
                    val user = UserFacade.INSTANCE.getUserById(it)
                    if (user != null) {
                        mentionUser(user)
                        focusInput()
                    }
                    if (user == null) {
                        val callback = object : Callbacks.ResultCallback<User> {
                            override fun onResult(result: User?) {
                                ModelCache.saveUserWithDelay(result, false)
                                mentionUser(result!!)
                                focusInput()
                            }

                            override fun onError2(error: String?) {
                            }
                        }
                        ServerRepository.fetchUserById(it, callback)
                    }
                }
            }

            // Hides the new-comment banner when scrolling stops at the bottom, that is when the
            // list cannot scroll further down, or on any scroll step larger than 20 px. A step of
            // dy = 25 or -25 hides it; dy = 15 keeps it.
            if (isFirstBind) findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (!recyclerView.canScrollVertically(1)) {
                        val textView = findViewById<TextView>(R.id.newCommentTextView)
                        hide(textView)
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy > 20 || dy < -20) {
                        val textView = findViewById<TextView>(R.id.newCommentTextView)
                        hide(textView)
                    }
                }
            })
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
    }

    /**
     * Resets the toolbar, click listeners and the deleted-comment placeholder for the current
     * thread. The right toolbar button gets a single space until displayTitle fills in its text.
     * The placeholder starts hidden with the deleted-comment animation and texts and no create
     * button, and isCommentUnavailable is cleared so a reused screen can leave the deleted view.
     */
    fun setupViews() {
        if (!TextUtils.isEmpty(firstName)) {
            setToolbarTitle(firstName!!)
        } else {
            findViewById<TextView>(R.id.toolbarText).setText(getString(R.string.comment))
        }
        val textView = findViewById<TextView>(R.id.toolbarRightTextButton)
        textView.setText(" ")
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbarRightTextButton).setOnClickListener(this)
        findViewById<Button>(R.id.sendButton).setOnClickListener(this)
        findViewById<TextView>(R.id.newCommentTextView).setOnClickListener(this)

        val view = findViewById<View>(R.id.commentDeletedContainer)
        hide(view)
        view.findViewById<LottieAnimationView>(R.id.emptyAnimationView)
            .setAnimation("deleted_comment.json")
        view.findViewById<LottieAnimationView>(R.id.emptyAnimationView).loop(false)
        view.findViewById<TextView>(R.id.emptyTitleText)
            .setText(getString(R.string.empty_comment_deleted_title))
        view.findViewById<TextView>(R.id.emptyDescriptionText)
            .setText(getString(R.string.empty_comment_deleted_description))
        val tempView = view.findViewById<Button>(R.id.createButton)
        hide(tempView)
        isCommentUnavailable = false
    }

    /**
     * Detaches this activity from each view model stream that observeViewModel subscribes to,
     * apart from dismissSuggestion.
     */
    private fun removeObservers() {
        viewModel.post.removeObservers(this)
        viewModel.parentComment.removeObservers(this)
        viewModel.commentReplies.removeObservers(this)
        viewModel.replaceCommentReplies.removeObservers(this)
        viewModel.addCommentReplies.removeObservers(this)
        viewModel.commentReply.removeObservers(this)
        viewModel.updatedCommentReply.removeObservers(this)
        viewModel.removedCommentReply.removeObservers(this)
        viewModel.scrollState.removeObservers(this)
        viewModel.suggestionResult.removeObservers(this)
        viewModel.isNetworkConnected.removeObservers(this)
        viewModel.isReconnecting.removeObservers(this)
        viewModel.state.removeObservers(this)
        viewModel.stateReplies.removeObservers(this)
        viewModel.enableSendButton.removeObservers(this)
        viewModel.displayTitle.removeObservers(this)
        viewModel.onMentionDeleted.removeObservers(this)
        viewModel.shouldRefetch.removeObservers(this)

        viewModel.isPostDeleted.removeObservers(this)
        viewModel.isServerDisconnected.removeObservers(this)
        viewModel.updateLastCommentReply.removeObservers(this)
        viewModel.deleteCommentParent.removeObservers(this)
    }


    private fun observeViewModel() {
        // Gives the adapter the post owner's id, or "" when the owner is unknown. A post that is
        // not available to the current user pushes state 1 and hides the right button; an
        // available post shows that button only when needsRefetch is set.
        viewModel.post.observe(this, object : Observer<Post> {
            override fun onChanged(post: Post?) {
                if (post != null) {
                    val postOwnerId: String = post.owner?._id ?: ""
                    adapter.parentUserId = postOwnerId
                    if (!post.isAvailableUpdated(viewModel.currentUserId)) {
                        viewModel.state.postValue(1)
                        makeInvisible(findViewById<TextView>(R.id.toolbarRightTextButton))
                    } else if (needsRefetch) {
                        show(findViewById<TextView>(R.id.toolbarRightTextButton))
                    }
                }
            }
        })

        viewModel.parentComment.observe(this, object : Observer<CommentParent> {
            override fun onChanged(parentComment: CommentParent?) {
                if (parentComment != null) {

                    // The parent row is always drawn at indent level 0. Its author's first name
                    // replaces firstName so the next title refresh uses it, and a missing post id
                    // is stored as "".
                    adapter.parentComment = parentComment
                    adapter.indentLevel = 0
                    firstName = parentComment.user?.firstName
                    viewModel.postId = parentComment.postId ?: ""

                    if (needsRefetch) {
                        show(findViewById<TextView>(R.id.toolbarRightTextButton))
                    }
                }
            }
        })

        // No-op observer; the adapter is filled through the replace, add and single-reply streams
        // below instead.
        viewModel.commentReplies.observe(this, Observer<MutableList<Comment>> { })

        viewModel.isPostDeleted.observe(this, object : Observer<Boolean?> {
            override fun onChanged(isPostDeleted: Boolean?) {
                if (isPostDeleted != null) {
                    if (isPostDeleted) {
                        // The dialog's positive button closes the screen; the negative button
                        // leaves it open.
                        showMessageDialog(getString(R.string.post_unavailable_description), 1, false)
                        messageDialog?.setListener(object : AlertDialogFragment.ButtonListener {
                            override fun onPositiveClick(actionName: String) {
                                closeScreen()
                            }

                            override fun onNegativeClick(actionName: String) {}
                        })
                    }
                }
            }
        })

        // replaceCommentReplies hands the adapter a whole new reply list through setReplies, while
        // addCommentReplies merges a batch through updateReplies. The single-comment streams below
        // add, update or remove one reply each. Null values are skipped in all of them.
        viewModel.replaceCommentReplies.observe(this, object : Observer<MutableList<Comment>?> {
            override fun onChanged(comments: MutableList<Comment>?) {
                if (comments != null) {
                    adapter.setReplies(comments)
                }
            }
        })

        viewModel.addCommentReplies.observe(this, object : Observer<MutableList<Comment>?> {
            override fun onChanged(comments: MutableList<Comment>?) {
                if (comments != null) {
                    adapter.updateReplies(comments)
                }
            }
        })

        viewModel.commentReply.observe(this, object : Observer<Comment?> {
            override fun onChanged(comment: Comment?) {
                if (comment != null) {
                    adapter.addReply(comment)
                }
            }
        })

        viewModel.updatedCommentReply.observe(this, object : Observer<Comment?> {
            override fun onChanged(comment: Comment?) {
                if (comment != null) {
                    adapter.updateReply(comment)
                }
            }
        })

        viewModel.removedCommentReply.observe(this, object : Observer<Comment?> {
            override fun onChanged(comment: Comment?) {
                if (comment != null) {
                    adapter.removeReply(comment)
                }
            }
        })

        // Codes 5, 3 and 4 choose a scroll helper; any other code does nothing.
        viewModel.scrollState.observe(this, object : Observer<Int?> {
            override fun onChanged(scrollState: Int?) {
                if (scrollState != null) {
                    when (scrollState) {
                        5 -> scrollToLatest()
                        3 -> scrollToBottom()
                        4 -> scrollToPendingPosition()
                    }
                }
            }
        })

        viewModel.suggestionResult.observe(this, object : Observer<SuggestionsResult?> {
            override fun onChanged(result: SuggestionsResult?) {
                // Results are delivered to the editor under the "Users" bucket name.
                if (result != null) findViewById<RichEditorView>(R.id.messageEditor)
                    .onReceiveSuggestionsResult(result, "Users")
            }
        })

        // Any emission, whatever its value, closes the suggestions list.
        viewModel.dismissSuggestion.observe(this, object : Observer<Boolean?> {
            override fun onChanged(dismiss: Boolean?) {
                findViewById<RichEditorView>(R.id.messageEditor).displaySuggestions(
                    false
                )
            }
        })

        viewModel.isNetworkConnected.observe(this, object : Observer<Boolean?> {
            override fun onChanged(networkConnected: Boolean?) {
                if (networkConnected != null) {
                    // On reconnect the state goes to -1 (loading) and the parent is reloaded. With
                    // pending comments, commentReplies is first swapped for a new LiveData. When
                    // the connection drops, the banner is shown only while the screen is resumed,
                    // but the data is cleared in every case.
                    if (networkConnected) {
                        viewModel.state.setValue(-1)
                        if (viewModel.pendingComments.size > 0) {
                            viewModel.commentReplies = MutableLiveData()
                        }
                        viewModel.loadParent()
                        showConnected(findViewById<CoordinatorLayout>(R.id.rootLayout))
                    } else {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            showDisconnected(findViewById<CoordinatorLayout>(R.id.rootLayout))
                        }
                        viewModel.clearAllData()
                    }
                }
            }
        })

        viewModel.isServerDisconnected.observe(this, object : Observer<Boolean?> {
            override fun onChanged(isDisconnected: Boolean?) {
                if (isDisconnected != null) {
                    if (isDisconnected) {
                        showServersDisconnected(findViewById<RecyclerView>(R.id.recycler))
                        // Reset to false right after the banner shows, so each disconnect event
                        // shows it once.
                        viewModel.isServerDisconnected.setValue(false)
                    }
                }
            }
        })

        viewModel.state.observe(this, object : Observer<Int?> {
            override fun onChanged(state: Int?) {
                if (state != null) {
                    // Once the comment is known to be gone, every later state keeps the deleted view.
                    if (state == 7 || isCommentUnavailable) {
                        isCommentUnavailable = true
                        hide(findViewById<LinearLayout>(R.id.commentReplyContainer))
                        show(findViewById<View>(R.id.commentDeletedContainer))
                        findViewById<View>(R.id.commentDeletedContainer)
                            .findViewById<LottieAnimationView>(R.id.emptyAnimationView).playAnimation()
                        hide(findViewById<ProgressBar>(R.id.emptyLoadingProgressBar))
                        hide(findViewById<View>(R.id.emptyErrorViewContainer))
                        makeInvisible(findViewById<TextView>(R.id.toolbarRightTextButton))
                        return
                    }
                    when (state) {
                        -1 -> {
                            // Loading (-1) shows the spinner only while the adapter is empty; with
                            // replies already on screen the list stays visible during a reload.
                            if (adapter.itemCount == 0) {
                                makeInvisible(findViewById<RecyclerView>(R.id.recycler))
                                show(findViewById<ProgressBar>(R.id.emptyLoadingProgressBar))
                                hide(findViewById<View>(R.id.commentDeletedContainer))
                                hide(findViewById<View>(R.id.emptyErrorViewContainer))
                                hide(findViewById<RecyclerView>(R.id.recycler))
                            }
                        }
                        2 -> {
                            // Error (2) shows the error view if there are no items, no post, a
                            // post unavailable to this user, or a highlight id whose position is
                            // below 1. For example, with highlightId "r1" a position of 0 or -1
                            // counts as missing. Otherwise the current views stay as they are.
                            if (adapter.itemCount == 0 || viewModel.post.value == null || (viewModel.post.value != null && !viewModel.post.value!!.isAvailableUpdated(
                                    viewModel.currentUserId
                                )) || (!TextUtils.isEmpty(adapter.highlightId) && adapter.findHighlightPosition() < 1)
                            ) {
                                hide(findViewById<LinearLayout>(R.id.commentReplyContainer))
                                show(findViewById<View>(R.id.commentDeletedContainer))
                                hide(findViewById<View>(R.id.commentDeletedContainer))
                                hide(findViewById<ProgressBar>(R.id.emptyLoadingProgressBar))
                                show(findViewById<View>(R.id.emptyErrorViewContainer))
                                makeInvisible(findViewById<TextView>(R.id.toolbarRightTextButton))
                            }

                        }

                        1 -> {
                            // Unavailable (1) uses the same checks as state 2. When initialLoad is
                            // false the placeholder and toolbar say the post is unavailable; when
                            // it is true they say the comment was deleted. Either way the
                            // placeholder animation plays and the right button is hidden.
                            if (adapter.itemCount == 0 || viewModel.post.value == null || (viewModel.post.value != null && !viewModel.post.value!!.isAvailableUpdated(
                                    viewModel.currentUserId
                                )) || (!TextUtils.isEmpty(adapter.highlightId) && adapter.findHighlightPosition() < 1)
                            ) {
                                hide(findViewById<LinearLayout>(R.id.commentReplyContainer))
                                if (!viewModel.initialLoad) {
                                    findViewById<TextView>(R.id.toolbarText).setText(getString(R.string.post))
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<LottieAnimationView>(R.id.emptyAnimationView)
                                        .setAnimation("no_longer_available.json")
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<LottieAnimationView>(R.id.emptyAnimationView)
                                        .loop(false)
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<TextView>(R.id.emptyTitleText)
                                        .setText(getString(R.string.post_unavailable))
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<TextView>(R.id.emptyDescriptionText)
                                        .setText(getString(R.string.post_unavailable_description))

                                } else {
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<LottieAnimationView>(R.id.emptyAnimationView)
                                        .setAnimation("deleted_comment.json")
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<LottieAnimationView>(R.id.emptyAnimationView)
                                        .loop(false)
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<TextView>(R.id.emptyTitleText)
                                        .setText(getString(R.string.empty_comment_deleted_title))
                                    findViewById<View>(R.id.commentDeletedContainer)
                                        .findViewById<TextView>(R.id.emptyDescriptionText)
                                        .setText(getString(R.string.empty_comment_deleted_description))
                                }
                                show(findViewById<View>(R.id.commentDeletedContainer))
                                findViewById<View>(R.id.commentDeletedContainer)
                                    .findViewById<LottieAnimationView>(R.id.emptyAnimationView).playAnimation()
                                hide(findViewById<ProgressBar>(R.id.emptyLoadingProgressBar))
                                hide(findViewById<View>(R.id.emptyErrorViewContainer))
                                makeInvisible(findViewById<TextView>(R.id.toolbarRightTextButton))
                            }
                        }

                        // Loaded (0) shows the reply container and the list. State 3 shows the
                        // list but leaves the reply container's visibility unchanged.
                        0 -> {
                            hide(findViewById<ProgressBar>(R.id.emptyLoadingProgressBar))
                            hide(findViewById<View>(R.id.commentDeletedContainer))
                            hide(findViewById<View>(R.id.emptyErrorViewContainer))
                            show(findViewById<LinearLayout>(R.id.commentReplyContainer))
                            show(findViewById<RecyclerView>(R.id.recycler))
                        }
                        3 -> {
                            hide(findViewById<ProgressBar>(R.id.emptyLoadingProgressBar))
                            hide(findViewById<View>(R.id.commentDeletedContainer))
                            hide(findViewById<View>(R.id.emptyErrorViewContainer))
                            show(findViewById<RecyclerView>(R.id.recycler))
                        }
                    }
                }
            }
        })

        viewModel.stateReplies.observe(this, object : Observer<Int?> {
            override fun onChanged(state: Int?) {
                if (state != null) {
                    // The input row is shown for any code. Code 0 sets the "no replies" text and 2
                    // sets the error text; other codes return right after showing the input.
                    show(findViewById<View>(R.id.inputLayout))
                    when (state) {
                        0 -> adapter.setNoRepliesText(getString(R.string.no_replies))
                        2 -> adapter.setNoRepliesText(getString(R.string.no_replies_error))
                        else -> return
                    }
                    show(findViewById<View>(R.id.inputLayout))
                }
            }
        })

        viewModel.enableSendButton.observe(this, object : Observer<Boolean?> {
            override fun onChanged(isEnabled: Boolean?) {
                if (isEnabled != null) {
                    findViewById<Button>(R.id.sendButton).setEnabled(isEnabled)
                }
            }
        })

        // Any non-null value, true or false, rebuilds the title from firstName, which the parent
        // observer may have updated, and labels the right button "view post".
        viewModel.displayTitle.observe(this, object : Observer<Boolean?> {
            override fun onChanged(displayTitle: Boolean?) {
                if (displayTitle != null) {
                    if (!TextUtils.isEmpty(firstName)) {
                        setToolbarTitle(firstName!!)
                    } else {
                        findViewById<TextView>(R.id.toolbarText).setText(getString(R.string.comment))
                    }
                    findViewById<TextView>(R.id.toolbarRightTextButton).setText(
                        getString(
                            R.string.view_post
                        )
                    )

                }
            }
        })

        viewModel.onMentionDeleted.observe(this, object : Observer<Unit?> {
            override fun onChanged(empty: Unit?) {
                // After a mention is deleted, the send button is enabled only if the editor still
                // holds text.
                findViewById<Button>(R.id.sendButton).setEnabled(
                    !TextUtils.isEmpty(
                        findViewById<RichEditorView>(R.id.messageEditor).text
                    )
                )
            }
        })

        viewModel.shouldRefetch.observe(this, object : Observer<Boolean?> {
            override fun onChanged(value: Boolean?) {
                if (value != null) {
                    // A true value hides the keyboard; onStart then reloads the parent on the next
                    // return to the foreground.
                    if (value)
                        hideKeyboard4()
                }
            }
        })

        viewModel.updateLastCommentReply.observe(this, object : Observer<Unit?> {
            override fun onChanged(value: Unit?) {
                // Handled by the adapter itself, not by the activity's delayed scroll helpers.
                adapter.scrollToBottom()
            }
        })

        viewModel.deleteCommentParent.observe(this, object : Observer<Unit?> {
            override fun onChanged(comment: Unit?) {
                // The parent comment is gone, so the screen goes back.
                onBackPressed()
            }
        })
    }

    /**
     * Always reports RESULT_OK. As the task's root the back-press path is used; otherwise the
     * activity just finishes.
     */
    private fun closeScreen() {
        setResult(RESULT_OK)
        if (isTaskRoot) {
            onBackPressed()
        } else {
            finish()
        }
    }

    /**
     * Waits 300 ms for the list to lay out new items. If the last visible position is within the
     * last two items it scrolls to the end: with 10 items, a last visible position of 8 scrolls to
     * 9. At 7 or less the new-comment banner appears instead, so the reader's position is kept.
     */
    private fun scrollToLatest() {
        val runnable = object : Runnable {
            override fun run() {
                val replies = findViewById<RecyclerView>(R.id.recycler)
                val manager = replies?.layoutManager
                if ((manager as LinearLayoutManager).findLastVisibleItemPosition() >= adapter.itemCount - 2
                ) {
                    findViewById<RecyclerView>(R.id.recycler)?.smoothScrollToPosition(adapter
                        .itemCount - 1)
                } else {
                    setVisibleIf(findViewById<TextView>(R.id.newCommentTextView), true)
                }
            }
        }
        Handler().postDelayed(runnable, 300L)
    }

    /**
     * Does nothing on an empty list. It can be called from any thread; the work moves to the UI
     * thread, then waits 500 ms on the list before smooth-scrolling to the last item and hiding
     * the banner.
     */
    private fun scrollToBottom() {
        if (adapter.itemCount > 0)
            runOnUiThread(object : Runnable {
                override fun run() {
                    val recyclerView = findViewById<RecyclerView>(R.id.recycler)
                    recyclerView?.postDelayed(object : Runnable {
                        override fun run() {
                            findViewById<RecyclerView>(R.id.recycler)
                                ?.smoothScrollToPosition(adapter.itemCount - 1)
                            val textView = findViewById<TextView>(R.id.newCommentTextView)
                            hide(textView)
                        }
                    }, 500)
                }
            })
    }

    /**
     * After 500 ms, jumps without animation to the highlighted reply and lets the adapter mark it.
     * A position of 0 or below, which is how a missing highlight shows up, leaves the list where
     * it is.
     */
    private fun scrollToPendingPosition() {
        runOnUiThread(object : Runnable {
            override fun run() {
                findViewById<RecyclerView>(R.id.recycler)
                    .postDelayed(object : Runnable {
                        override fun run() {
                            val scrollPosition = adapter.findHighlightPosition()
                            if (scrollPosition > 0) {
                                findViewById<RecyclerView>(R.id.recycler).scrollToPosition(
                                    scrollPosition
                                )
                                adapter.scrollToHighlight()
                            }
                        }
                    }, 500)
            }
        })
    }

    fun focusInput() {
        // The keyboard is requested only if the inner caption field actually took focus.
        // SHOW_IMPLICIT asks for it without forcing it open.
        if (findViewById<MentionsEditText>(R.id.captionEditText).requestFocus()) {
            val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.showSoftInput(
                findViewById<MentionsEditText>(R.id.captionEditText),
                InputMethodManager.SHOW_IMPLICIT
            )
        }
        // Focus then goes to the editor view, and 500 ms later the list is scrolled to its last
        // item.
        findViewById<RichEditorView>(R.id.messageEditor).requestFocus()
        Handler().postDelayed(object : Runnable {
            override fun run() {
                scrollToBottom()
            }
        }, 500)

    }
}
