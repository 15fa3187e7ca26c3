package com.ixmevo.eyesup.screens.dashboard

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.DiscoverFeedAdapter
import com.ixmevo.eyesup.adapters.PostAdapter
import com.ixmevo.eyesup.adapters.PostFeedAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.PostLayoutView
import com.ixmevo.eyesup.customviews.PostListener
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuDialog
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.FilterBottomMenuFragment
import com.ixmevo.eyesup.models.data.DiscoverFeed
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.presenters.PostFeedPresenter
import com.ixmevo.eyesup.repository.PostReactionFacade
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.views.PostFeedView
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openCommentsWithKeyboard
import com.ixmevo.eyesup.utils.format.openForwardPost
import com.ixmevo.eyesup.utils.format.openReportPost
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show

/**
 * A feed of posts driven by [PostFeedPresenter]: the Board (feed type 0) and the Discover grid
 * (1) of the dashboard, a profile's own or tagged posts (2, 3), and the posts of a hashtag (5).
 * List mode 0 shows one post a row; 1 shows rows of three in a grid. The board also shows the
 * progress of a post being uploaded.
 */
class PostFeedFragment : BaseFragment(), PostFeedView, PostListener, PostLayoutView.OnSharedPostClickListener,
        EyesUpRecyclerView.RefreshEventListener, View.OnClickListener {

    companion object Factory {
        private const val ARG_FEED_TYPE = "arg_feed_type"
        private const val ARG_LIST_MODE = "arg_list_mode"
        private const val ARG_TAG = "arg_tag"
        private const val ARG_PROFILE_USER_ID = "arg_profile_user_id"
        private const val ARG_INITIAL_TAB = "arg_initial_tab"
        private const val TAG_DIALOG = "post_feed_dialog"

        /** Lets Java callers reach the factory as `PostFeedFragment.factory`. */
        @JvmField
        val factory = this

        fun create(feedType: Int): PostFeedFragment = newInstance(feedType, 0, null)

        /** initialTab is the dashboard page shown first; a feed on another page loads when first seen. */
        fun create(feedType: Int, listMode: Int, initialTab: Int): PostFeedFragment {
            val fragment = newInstance(feedType, listMode, null)
            fragment.arguments?.putInt(ARG_INITIAL_TAB, initialTab)
            return fragment
        }

        fun newInstance(feedType: Int, listMode: Int, tag: String?): PostFeedFragment {
            val fragment = PostFeedFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_FEED_TYPE, feedType)
                putInt(ARG_LIST_MODE, listMode)
                putString(ARG_TAG, tag)
                putInt(ARG_INITIAL_TAB, feedType)
            }
            return fragment
        }

        /** A profile user's posts (2) or tagged posts (3). */
        fun newProfileInstance(feedType: Int, listMode: Int, profileUserId: String?): PostFeedFragment {
            val fragment = newInstance(feedType, listMode, null)
            fragment.arguments?.putString(ARG_PROFILE_USER_ID, profileUserId)
            return fragment
        }
    }

    private var presenter: PostFeedPresenter? = null
    private var feedAdapter: PostFeedAdapter? = null
    private var gridAdapter: PostAdapter? = null
    private var discoverAdapter: DiscoverFeedAdapter? = null
    private var feedType = 0
    private var listMode = 0
    private var gridMode = false
    private var loaded = false
    private var reconnectPending = false
    private val handler = Handler()
    private val reactionFacade = PostReactionFacade()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_post_feed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        feedType = args.getInt(ARG_FEED_TYPE)
        listMode = args.getInt(ARG_LIST_MODE)
        val profileUserId = args.getString(ARG_PROFILE_USER_ID)

        val recycler = recycler()
        recycler.setLinearLayoutManager(EyesUpLinearLayoutManager(requireContext()))
        recycler.setPullToRefreshEnabled(true)
        recycler.setRefreshEventListener(this)

        val feedPresenter = PostFeedPresenter(requireContext().applicationContext, this, lifecycle, feedType,
                profileUserId, args.getString(ARG_TAG), listMode)
        presenter = feedPresenter
        lifecycle.addObserver(feedPresenter)

        if (listMode == 0) {
            feedAdapter = PostFeedAdapter(requireContext(), this, feedPresenter, profileUserId, null, this, feedType, false)
            recycler.setAdapter(feedAdapter)
        } else if (feedType == 1) {
            discoverAdapter = DiscoverFeedAdapter(requireContext(), glideRequestManager)
            recycler.setAdapter(discoverAdapter)
        } else {
            gridAdapter = PostAdapter(requireContext(), glideRequestManager)
            recycler.setAdapter(gridAdapter)
        }
        recycler.setPullEventListener(feedPresenter)
        recycler.setOnVerticalScrollListener(feedPresenter)
        recycler.setLoadingMoreEnable(true)

        for (id in intArrayOf(R.id.postImgCancel, R.id.postImgRetry, R.id.newMessageTextView, R.id.filterCountryLbl,
                R.id.sortingLbl)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        view.findViewById<View>(R.id.scrollTopFab).setOnClickListener(this)
        feedPresenter.registerEvents()

        // A dashboard page that is not shown first loads when the user first sees it.
        if (feedType != 1 || args.getInt(ARG_INITIAL_TAB) == 1 || userVisibleHint) {
            loadFirstPage()
        }
    }

    private fun loadFirstPage() {
        val feedPresenter = presenter ?: return
        loaded = true
        feedPresenter.pageIndex = 0
        feedPresenter.refreshFeed(0, false)
        if (feedType == 0) feedPresenter.checkUploadStatus()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !loaded && presenter != null) loadFirstPage()
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        presenter?.let {
            it.unregisterEvents()
            lifecycle.removeObserver(it)
        }
        presenter = null
        loaded = false
        super.onDestroyView()
    }

    private fun recycler(): EyesUpRecyclerView = view!!.findViewById(R.id.recycler)

    private fun itemCount(): Int = recycler().getAdapter()?.itemCount ?: 0

    override fun onClick(v: View) {
        when (v.id) {
            R.id.scrollTopFab -> scrollToTop()
            else -> presenter?.onClick2(v.id)
        }
    }

    override fun onRefresh2() {
        presenter?.let {
            it.pageIndex = 0
            it.refreshFeed(0, false, false)
        }
    }

    private fun scrollToTop() {
        if (view == null) return
        recycler().scrollToPosition(0)
        presenter?.onReachTop()
    }

    // region Called by DashboardFragment and HashtagPostsActivity

    /** Reloads the discover grid from its first page. */
    fun reloadDiscover() {
        if (view == null) return
        scrollToTop()
        reloadFeed()
    }

    fun refreshFeed() {
        if (view == null) return
        scrollToTop()
        reloadFeed()
    }

    /** Upload queue count: the upload panel shows "n of m". */
    fun applyFilter(totalEntries: Int, currentEntry: Int) {
        presenter?.showUploadCount(totalEntries, currentEntry)
    }

    /** Upload progress from the upload service, as MainActivity receives it. */
    fun updateUploadProgress(percentage: Int, totalFiles: Int, currentFile: Int, videoSource: Int, mediaType: String?, multipartParts: Int) {
        presenter?.onUploadProgress(percentage, totalFiles, currentFile, videoSource, mediaType, multipartParts)
    }

    /** The upload finished: the panel goes and the board reloads. */
    fun hideProgressAndRefresh() {
        setUploadVisible(false)
        presenter?.refreshDelayed()
    }

    /** The upload failed: the panel offers retry and cancel. */
    fun showUploadFailed() {
        setUploadVisible(true)
        showRetryOption()
    }

    /** Asks the upload service for the state of a running upload. */
    fun reloadPresenter() {
        presenter?.checkUploadStatus()
    }

    // endregion

    // region PostFeedView

    override fun onIntEvent(index: Int) {
        if (view != null && index > -1 && index < itemCount()) recycler().scrollToPosition(index)
    }

    override fun setPosts(postList: List<Post>, animate: Boolean) {
        feedAdapter?.setPosts(postList)
        recycler().updateViewState(3, true, postList.size)
    }

    override fun addPosts(postList: List<Post>) {
        feedAdapter?.appendPosts(postList)
        recycler().updateViewState(3, true, itemCount())
    }

    override fun insertPost(post: Post, scroll: Boolean) {
        feedAdapter?.updatePost(post, true)
        recycler().updateViewState(3, true, itemCount())
        if (scroll) recycler().scrollToPosition(0)
    }

    override fun updatePost(post: Post) {
        feedAdapter?.updatePost(post)
    }

    /** Takes a deleted post off the list. */
    override fun displayPost(post: Post) {
        feedAdapter?.removePost(post)
        if (itemCount() == 0) showEmpty()
    }

    override fun scrollToPost(post: Post, position: Int) {
        if (position > -1 && position < itemCount()) recycler().scrollToPosition(position)
    }

    override fun showLoading() {
        if (view == null) return
        recycler().updateViewState(1, true, itemCount())
        if (itemCount() > 0) recycler().setRefreshing(true)
    }

    override fun hideLoading() {
        if (view == null) return
        recycler().setRefreshing(false)
        recycler().setLoadingMore(false)
    }

    override fun hideRefreshing() {
        if (view != null) recycler().setRefreshing(false)
    }

    override fun setRefreshing(loading: Boolean) {
        if (view != null) recycler().setRefreshing(loading)
    }

    override fun setHasMore(hasMore: Boolean) {
        if (view == null) return
        recycler().setLoadingMore(false)
        recycler().setLoadingMoreEnable(hasMore)
    }

    override fun showEmpty() {
        if (view == null) return
        recycler().setRefreshing(false)
        recycler().updateViewState(3, true, itemCount())
    }

    override fun showError(errorRes: Int) {
        showError(getString(errorRes))
    }

    override fun showRetryOption() {
        val root = view ?: return
        root.findViewById<View>(R.id.postImgRetry).show()
        root.findViewById<View>(R.id.postImgCancel).show()
        root.findViewById<ProgressBar>(R.id.postUploadProgress).hide()
        root.findViewById<TextView>(R.id.postUploadTitle).setText(R.string.post_upload_failed)
    }

    override fun reloadFeed() {
        presenter?.let {
            it.pageIndex = 0
            it.refreshFeed(0, false)
        }
    }

    override fun showReconnectedFeed() {
        reconnectPending = true
        setNewMessageIndicator(true)
    }

    /** Clears the list and loads from index after delay ms (a new filter or sorting). */
    override fun startFeedLoad(delay: Long, index: Int, showLoading: Boolean) {
        discoverAdapter?.setPosts(ArrayList())
        gridAdapter?.setPosts(ArrayList())
        feedAdapter?.setPosts(ArrayList())
        if (showLoading) showLoading()
        handler.postDelayed({
            presenter?.let {
                it.pageIndex = index
                it.refreshFeed(index, false, showLoading)
            }
        }, delay)
    }

    override fun setGridMode(grid: Boolean) {
        gridMode = grid
        view?.findViewById<View>(R.id.discoverFilterBar)?.setVisibleIf(grid)
    }

    override fun setFabVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.scrollTopFab)?.setVisibleIf(visible && itemCount() > 0)
    }

    override fun setNewMessageIndicator(visible: Boolean) {
        view?.findViewById<View>(R.id.newMessageTextView)?.setVisibleIf(visible)
    }

    /** The new-posts note was tapped: back to the top, with the reconnected feed if one is offered. */
    override fun showNewMessages() {
        setNewMessageIndicator(false)
        scrollToTop()
        if (reconnectPending) {
            reconnectPending = false
            reloadFeed()
        }
    }

    /** The user's own new post is on top of the board. */
    override fun showOwnPostPrompt() {
        if (view != null) recycler().scrollToPosition(0)
    }

    override fun showPostMenu(items: IntArray, title: String, checkedIds: IntArray, listener: BottomMenuFragment.SelectionListener) {
        if (!isAdded) return
        hideMenus()
        val menu = BottomMenuFragment.newInstanceWithTitle(items, title, checkedIds)
        menu.setSelectionListener(listener)
        menu.show(childFragmentManager, TAG_DIALOG)
    }

    override fun hideMenus() {
        (childFragmentManager.findFragmentByTag(TAG_DIALOG) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    override fun confirmDeletePost() {
        confirm(R.string.confirm_delete_post, R.string.delete_post, PostFeedPresenter.deletePostAction)
    }

    override fun confirmRemoveTag() {
        confirm(R.string.confirm_remove_tag, R.string.remove_tag, PostFeedPresenter.removeTagAction)
    }

    private fun confirm(messageRes: Int, positiveRes: Int, action: String) {
        if (!isAdded) return
        val dialog = AlertDialogFragment.newInstanceWithLabels(messageRes, 2, positiveRes, R.string.cancel, action, true)
        dialog.setListener(presenter)
        dialog.show(childFragmentManager, action)
    }

    override fun editPost(post: Post) {
        val intent = Intent(requireContext(), PostActivity::class.java)
        intent.putExtra(PostActivity.editPostKey, Gson().toJson(post))
        startActivity(intent)
    }

    override fun forwardPost(postId: String) {
        openForwardPost(requireContext(), postId)
    }

    override fun reportPost(post: Post) {
        val baseActivity = activity as? BaseActivity ?: return
        openReportPost(baseActivity, post._id, post.owner?.firstName ?: "")
    }

    override fun setPostRows(list: ArrayList<List<Post>>) {
        setPostRows(list, false)
    }

    override fun setPostRows(list: ArrayList<List<Post>>, animate: Boolean) {
        gridAdapter?.setPosts(list)
        recycler().updateViewState(3, true, list.size)
    }

    override fun addPostRows(list: ArrayList<List<Post>>, tailReady: Boolean) {
        gridAdapter?.appendPosts(list, tailReady)
        recycler().updateViewState(3, true, itemCount())
    }

    override fun setDiscoverRows(list: ArrayList<List<DiscoverFeed>>) {
        setDiscoverRows(list, false)
    }

    override fun setDiscoverRows(list: ArrayList<List<DiscoverFeed>>, animate: Boolean) {
        discoverAdapter?.setPosts(list)
        recycler().updateViewState(3, true, list.size)
    }

    override fun addDiscoverRows(list: ArrayList<List<DiscoverFeed>>, tailReady: Boolean) {
        discoverAdapter?.appendPosts(list, tailReady)
        recycler().updateViewState(3, true, itemCount())
    }

    override fun setCountryDropdown(displayNames: ArrayList<String>, flagNames: ArrayList<String>, selectedTitle: String,
                                    listener: FilterBottomMenuFragment.OnItemSelectedListener) {
        if (!isAdded) return
        hideCountryLoading()
        val dropdown = FilterBottomMenuFragment.newInstance(displayNames, selectedTitle, flagNames)
        dropdown.listener = listener
        dropdown.show(childFragmentManager, TAG_DIALOG)
    }

    override fun showCountryLoading() {
        view?.findViewById<View>(R.id.filterLoadingProgress)?.show()
    }

    override fun hideCountryLoading() {
        view?.findViewById<View>(R.id.filterLoadingProgress)?.hide()
    }

    override fun setFilterTitle(title: String, flagRes: Int) {
        val label = view?.findViewById<TextView>(R.id.filterCountryLbl) ?: return
        label.text = title
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(flagRes, 0, 0, 0)
    }

    override fun showSortingMenu(list: ArrayList<String>, iconRes: List<Int>, caption: String, listener: BottomMenuDialog.OnItemSelectedListener) {
        if (!isAdded) return
        val menu = BottomMenuDialog.newInstance(list, caption, iconRes.toIntArray())
        menu.listener = listener
        menu.show(childFragmentManager, TAG_DIALOG)
    }

    override fun setSortingOption(label: String, iconRes: Int) {
        val sorting = view?.findViewById<TextView>(R.id.sortingLbl) ?: return
        sorting.text = label
        sorting.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
    }

    override fun setUploadVisible(visible: Boolean) {
        val panel = view?.findViewById<View>(R.id.postUploadContainer) ?: return
        panel.setVisibleIf(visible)
        if (visible) {
            panel.findViewById<View>(R.id.postImgRetry).hide()
            panel.findViewById<View>(R.id.postImgCancel).hide()
            panel.findViewById<View>(R.id.postUploadProgress).show()
        }
    }

    override fun setTitle(title: String) {
        view?.findViewById<TextView>(R.id.postUploadTitle)?.text = title
    }

    override fun setUploadProgress(max: Int, progress: Int) {
        val bar = view?.findViewById<ProgressBar>(R.id.postUploadProgress) ?: return
        bar.isIndeterminate = false
        bar.max = max
        bar.progress = progress
    }

    override fun showCompressing() {
        view?.findViewById<TextView>(R.id.postUploadTitle)?.setText(R.string.post_compressing)
        view?.findViewById<ProgressBar>(R.id.postUploadProgress)?.isIndeterminate = true
    }

    override fun hideCompressing() {
        view?.findViewById<ProgressBar>(R.id.postUploadProgress)?.isIndeterminate = false
    }

    override fun handleUploadResult(resultCode: Int, resultData: Bundle) {
        updateUploadProgress(resultData.getInt("percentage"), resultData.getInt("totalFiles"), resultData.getInt("currentFile"),
                resultData.getInt("mediaType"), resultData.getString("upload_status"), resultData.getInt("que_file"))
    }

    override fun handleUploadError() {
        setUploadVisible(false)
    }

    override fun updateUploadProgress(resultData: Bundle) {
        presenter?.showUploadProgress(resultData)
    }

    override fun handleUploadDone() {
        hideProgressAndRefresh()
    }

    // endregion

    // region Row actions

    override fun onRetry() {
        reloadFeed()
    }

    /** The comment button or count: the post's comments, with the keyboard when asked. */
    override fun onPostBound(post: Post, firstOption: Boolean, secondOption: Boolean) {
        openCommentsWithKeyboard(requireContext(), post._id, firstOption, post.owner?.firstName)
    }

    /** The like button has already flipped the post; the reaction goes to the server. */
    override fun onPostLiked(post: Post) {
        val callback = object : Callbacks.CompletionCallback {
            override fun onComplete() {}

            override fun onError(message: String?) {
                // The reaction did not reach the server: the row shows the post as it was.
                post.isLiked = !post.isLiked
                post.likersCount = if (post.isLiked) post.likersCount + 1 else post.likersCount - 1
                if (isAdded) updatePost(post)
            }
        }
        if (post.isLiked) reactionFacade.followUser(post._id, callback) else reactionFacade.unfollowUser(post._id, callback)
    }

    /** Share: PostActivity writes a post sharing this one (the original when it is itself a share). */
    override fun onPostShared(post: Post) {
        val intent = Intent(requireContext(), PostActivity::class.java)
        intent.putExtra(PostActivity.sharedPostKey, Gson().toJson(post.sharedPost ?: post))
        activity?.startActivityForResult(intent, 500)
    }

    override fun onSharedPostClicked(post: Post?) {
        if (post != null) openCommentsWithKeyboard(requireContext(), post._id, false, post.owner?.firstName)
    }

    // endregion
}
