/*
 * A fragment lists users matching a search, pages through the results, and in mention mode returns
 * the picked user to its activity. The SearchUsersViewModel owns the query, result, paging,
 * loading, error and unfollow LiveData. onCreate registers the observers, and onViewCreated builds
 * the adapter before it sets the query, which starts the first search. Later queries come through
 * performSearch, which clears the list and the loaded count first. A pull at the list end requests
 * a paged search, whose results are appended to the list.
 */
package com.ixmevo.eyesup.screens.search.results

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.FriendsAdapter as ContactListAdapter
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.viewmodels.SearchUsersViewModel

class SearchResultsFragment2 : BaseFragment(), ContactListAdapter.MessageListener,
        ContactListAdapter.MentionListener, EyesUpRecyclerView.PullEventListener {

    private var adapter: ContactListAdapter? = null
    private var viewModel: SearchUsersViewModel? = null
    private var searchText: String = ""

    private var gson = Gson()
    /**
     * Gson needs this TypeToken to parse the mention extra as ArrayList<User>, because erasure
     * drops the element type.
     */
    private val userListType = object : TypeToken<ArrayList<User>>() {}.type
    private var mentionedUsers: ArrayList<User> = ArrayList()
    /**
     * Cleared only in mention mode (action type 10). It gates every load-more update and makes the
     * success state use an item count of 1.
     */
    private var loadMoreEnabled: Boolean = true
    private val debouncer = DelayedTaskScheduler()

    /**
     * Turns each non-null user from showUnfollowDialog into a confirm dialog. It skips users while
     * the fragment is not added, because getString and activity need an attached fragment. Any
     * exception is printed instead of being thrown.
     */
    private class UnfollowObserver(private val fragment: SearchResultsFragment2) : Observer<User?> {
        override fun onChanged(user: User?) {
            try {
                if (user != null && fragment.isAdded) {
                    val message = String.format(fragment.getString(R.string.unfollow_message), user.firstName)
                    val dialog = AlertDialogFragment.newTextInstanceWithLabels(
                            message, 2, R.string.unfollow, R.string.cancel_, "", true
                    )
                    dialog.setCancelable(true)
                    // The listener keeps this observer so that it can reach the fragment's view
                    // model.
                    dialog.setListener(UnfollowDialogListener(user, dialog, this))
                    dialog.show(fragment.activity?.supportFragmentManager, "error")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private class UnfollowDialogListener(private val user: User,
                                             private val dialog: AlertDialogFragment,
                                             private val observer: UnfollowObserver) : AlertDialogFragment.ButtonListener {
            override fun onPositiveClick(tag: String) {
                // Asks the view model to set following to the opposite of the user's current
                // isFollowing value.
                observer.fragment.viewModel?.updateFollowing(user, !user.isFollowing)
            }

            override fun onNegativeClick(tag: String) {
                dialog.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance backs every observer registered
        // in observeViewModel.
        viewModel = ViewModelProviders.of(this).get(SearchUsersViewModel::class.java)
        setHasOptionsMenu(false)
        // The observers use the fragment as lifecycle owner. They fire only while it is started,
        // which comes after onViewCreated, so their view lookups find the recycler.
        observeViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_results_tab_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup follows the fragment lifecycle, not the view lifecycle, matching where the
        // observers were registered in onCreate.
        viewModel?.unregisterEventBus()
        debouncer.shutdown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<EyesUpRecyclerView>(R.id.recycler)
        recycler.setLayoutManager(EyesUpLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        recycler.addItemDecoration(ListDividerDecoration(context))
        val eyesUpRecycler = recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler)
        eyesUpRecycler?.itemAnimator = CommentItemAnimator()
        recycler.setPullEventListener(this)
        // Load-more stays off until a full page of results arrives.
        updateLoadingState(false)

        val actionType = arguments?.getInt("extra_action_type") ?: 0
        // currentUserId!! throws if the view model has no current user id when the view is
        // created.
        adapter = ContactListAdapter(requireActivity(), viewModel?.currentUserId!!, ArrayList(), null, false, actionType, viewModel, null, false, null, this, glideRequestManager)
        // Action type 10 means mention picking: adapter selections go to onMentionSelected, and
        // paging is disabled.
        if (actionType == 10) {
            adapter!!.mentionListener = this
            loadMoreEnabled = false
        }
        recycler.setAdapter(adapter as ContactListAdapter)

        val mentions = arguments?.getString("EXTRA_MENTION_USERS") ?: ""
        // A missing or empty mention extra skips parsing and leaves mentionedUsers as an empty
        // list.
        if (!TextUtils.isEmpty(mentions)) {
            mentionedUsers = gson.fromJson(mentions, userListType)
            viewModel?.setExcludedUsers(mentionedUsers)
        }
        val searched = arguments?.getString("EXTRA_SEARCHED") ?: ""
        searchText = searched
        // Setting the query triggers the searchQuery observer, which runs search(false). The first
        // search therefore starts here, even when the text is empty.
        viewModel?.searchQuery?.setValue(searched)
        showEmptyState()
    }

    /**
     * Clears the load-more flag and its progress, then sets whether a pull may load more. view!!
     * means it must only run while the view exists.
     */
    private fun updateLoadingState(enable: Boolean) {
        val recycler = view!!.findViewById<EyesUpRecyclerView>(R.id.recycler)
        recycler.setLoadingMore(false)
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMoreEnable(enable)
    }

    private fun showEmptyState() {
        view?.findViewById<EyesUpRecyclerView>(R.id.recycler)?.configureEmptyView(
                "empty_search.json", getString(R.string.empty_search_title), getString(R.string.empty_search_description),
                "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true, false
        )
    }

    private fun observeViewModel() {
        viewModel?.searchQuery?.observe(this, Observer {
            viewModel?.search(false)
        })
        viewModel?.searchUsers?.observe(this, Observer {
            if (it != null) {
                adapter?.setAllUsers(it)
                // A full page of 20 means more results may follow
                updateLoadingState(loadMoreEnabled && it.size > 0 && it.size % 20 == 0)
            }
        })
        viewModel?.pagedUsers?.observe(this, Observer {
            if (it != null) {
                adapter?.appendUsers(it)
                // Same rule as for full results. For example, 40 appended users gives 40 % 20 ==
                // 0, so load-more is enabled; 35 users or an empty page disables it.
                updateLoadingState(loadMoreEnabled && it.size > 0 && it.size % 20 == 0)
            }
        })
        viewModel?.loading()?.observe(this, Observer {
            if (it != null) {
                // Every loading emission puts the recycler in state 1 with the current item count.
                // A false value also marks load-more as running and shows its progress.
                view?.findViewById<EyesUpRecyclerView>(R.id.recycler)?.updateViewState(1, true, adapter?.itemCount ?: 0)
                if (!it) {
                    view!!.findViewById<EyesUpRecyclerView>(R.id.recycler).setLoadingMore(true)
                    view!!.findViewById<EyesUpRecyclerView>(R.id.recycler).updateLoadMoreProgress(true)
                }
            }
        })
        viewModel?.successFetchingUsers()?.observe(this, Observer {
            if (it != null) {
                // In mention mode the count passed is always 1, whatever the adapter holds.
                val itemCount = if (loadMoreEnabled) adapter?.itemCount ?: 0 else 1
                view!!.findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(
                        3, it, itemCount
                )
            }
        })
        viewModel?.failedFetchingUsers()?.observe(this, Observer {
            if (it != null) {
                // While SocketManager reports endless reconnecting, a failure shows state 3
                // instead of 2.
                val state = if (SocketManager.isReconnectingForever()) 3 else 2
                view!!.findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(
                        state, true, adapter?.itemCount ?: 0
                )
            }
        })

        viewModel?.showUnfollowDialog()?.observe(this, UnfollowObserver(this))
        viewModel?.updatedUser?.observe(this, Observer {
            if (it != null) {
                adapter?.updateUser(it)
            }
        })
    }

    /**
     * Requests the next page with search(true). Its users arrive through pagedUsers and are
     * appended to the adapter.
     */
    override fun onPullLoad() {
        viewModel?.search(true)
    }

    override fun showMessage(resourceId: Int) {
        // Adapter messages are passed to setLevel.
        setLevel(resourceId)
    }

    /**
     * Returns the chosen user as a Parcelable, together with the text that found it, to the
     * calling activity with RESULT_OK, then finishes that activity.
     */
    override fun onMentionSelected(user: User) {
        val intent = Intent()
        intent.putExtra("EXTRA_MENTION_USER", user as android.os.Parcelable)
        intent.putExtra("EXTRA_MENTION_TEXT", searchText)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    fun performSearch(query: String) {
        // Emptying searchUsers also fires its observer, which clears the adapter and disables
        // load-more because the size is 0. setValue requires the main thread.
        viewModel?.searchUsers?.setValue(ArrayList())
        // value!! relies on the empty list that setValue has just stored synchronously.
        adapter?.setAllUsers(viewModel?.searchUsers?.value!!)
        // The loaded count is reset before the query changes, so the new search does not continue
        // the old paging.
        viewModel?.loadedCount = 0
        searchText = query
        // Setting the query triggers search(false) through the searchQuery observer.
        viewModel?.searchQuery?.setValue(query)
    }

    companion object {

        private val TAG = SearchResultsFragment2::class.java.simpleName!!

        /**
         * Stores the query and action type under the keys that onViewCreated reads. It adds no
         * mention extra, so no users are excluded.
         */
        fun newInstance(searchQuery: String, actionType: Int): SearchResultsFragment2 {
            val fragment = SearchResultsFragment2()
            val args = Bundle()
            args.putString("EXTRA_SEARCHED", searchQuery)
            args.putInt("extra_action_type", actionType)
            fragment.arguments = args
            return fragment
        }

        /**
         * mentionUsers should be a JSON array of users. A null or empty value leaves the exclusion
         * list empty.
         */
        fun newInstanceWithMentions(searchQuery: String, actionType: Int, mentionUsers: String?): SearchResultsFragment2 {
            val fragment = SearchResultsFragment2()
            val args = Bundle()
            args.putString("EXTRA_SEARCHED", searchQuery)
            args.putString("EXTRA_MENTION_USERS", mentionUsers)
            args.putInt("extra_action_type", actionType)
            fragment.arguments = args
            return fragment
        }
    }
}
