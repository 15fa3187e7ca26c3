/*
 * Shows one list that holds recent or suggested searches, user results or hashtag results, and
 * swaps the recycler's adapter to match `viewModel.searchMode` (0, 1 or 2). Query changes from
 * `SearchActivity` go into `viewModel.search`, and the view model sends results back through
 * LiveData observers that act only when the mode matches theirs. Each adapter is built on its
 * first matching emission and reused after that. `userResultsQuery` and `hashtagResultsQuery`
 * record which query each result list belongs to, so paging can count the newly added rows. The
 * event bus is registered in `onViewCreated` and unregistered in `onDestroyView`, and
 * `searchActivity` stays null until `onActivityCreated`.
 */
package com.ixmevo.eyesup.screens.search.results

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.adapters2.SearchHashtagAdapter
import com.ixmevo.eyesup.adapters2.SearchSuggestionAdapter
import com.ixmevo.eyesup.adapters2.UserSearchAdapter as SearchUserAdapter
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.SearchHashtag
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.screens.activities.ContactActivity
import com.ixmevo.eyesup.screens.activities.search.HashtagPostsActivity
import com.ixmevo.eyesup.screens.activities.search.SearchActivity
import com.ixmevo.eyesup.screens.views.MarkerView
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.viewmodels.SearchSuggestionViewModel
import kotlinx.android.synthetic.main.fragment_search_suggestion.*

class SearchSuggestionFragment : BaseFragment(), View.OnClickListener,
    SearchHashtagAdapter.HashtagClickListener, SearchSuggestionAdapter.RowClickListener,
    SearchUserAdapter.UserClickListener, EyesUpRecyclerView.PullEventListener,
    SearchActivity.SearchEventListener, MarkerView {

    // Scoped to this fragment through `ViewModelProviders.of(this)` and created on first access,
    // so every observer and callback below shares one instance.
    private val viewModel : SearchSuggestionViewModel by lazy {
        ViewModelProviders.of(this).get(SearchSuggestionViewModel::class.java)
    }

    // These three adapters are kept across emissions; only one of them is attached to `recycler`
    // at a time.
    private var suggestionAdapter: SearchSuggestionAdapter? = null
    private var hashtagAdapter: SearchHashtagAdapter? = null
    private var userAdapter: SearchUserAdapter? = null
    // Set only when the host activity is a `SearchActivity`; while it is null, every
    // `searchActivity?.` call below does nothing.
    private var searchActivity : SearchActivity?  = null
    // Holds the query the shown user list belongs to; a later emission for the same query is
    // treated as a page extending that list.
    private var userResultsQuery : String? = null
    private var hashtagResultsQuery : String? = null


    // OnClickListener
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches neither branch.
        when(v?.id) {
            R.id.clearHistoryText -> showClearHistoryDialog()
            R.id.seeMore -> {
                // Submits whatever query is current, or an empty string when none is set.
                onSearchSubmitted(viewModel.searchQuery.value ?: "")
            }
        }
    }


    // CREATE VIEWS
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_suggestion, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.unregisterEventBus()
    }

    override fun onResume() {
        super.onResume()
        // Clears any loader left visible; the `searchQuery` observer shows it again on the next
        // query.
        loadingView.hide()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any exception during setup is logged and the remaining setup steps are skipped.
        try {
            // Click listeners and list setup
            clearHistoryText.setOnClickListener(this)
            seeMore.setOnClickListener(this)
            recycler.setLayoutManager(EyesUpLinearLayoutManager(context, 1, false))
            recycler.addItemDecoration(ListDividerDecoration(context))
            recycler.setHasFixedSize(true)

            // Setup Animations
            recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler)?.itemAnimator =
                CommentItemAnimator()

            // Pull Listener
            recycler.setPullEventListener(this)

            // Disable
            setLoadingMoreState(false)

            // Register EventBus Manager
            viewModel.registerEventBus()

            // Observe View Model Events
            observeViewModel()
        }
        catch(e:Exception) {
            Crashlytics.logException(e)
        }
    }


    private fun showClearHistoryDialog() {
        try {
            if (canShowDialogs()) {
                val dialog = AlertDialogFragment.newTextInstanceWithLabels(
                    getString(R.string.confirmation_clear_recent_search),
                    2, R.string.clear, R.string.cancel_, "", true
                )
                // Not cancelable, so the dialog can only be closed through its buttons.
                dialog.isCancelable = false
                dialog.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        viewModel.clearHistory()
                    }

                    override fun onNegativeClick(tag: String) {
                        dialog.dismiss()
                    }
                })
                dialog.show(childFragmentManager, "error")
            }
        }
        catch(e1:Exception) {e1.printStackTrace()}
    }


    // View Model Methods
    private fun observeViewModel() {
        try {
            // Set Listener
            viewModel.setScreen(this)

            // Request Suggestions Update
            viewModel.suggestions.observe(viewLifecycleOwner, Observer<ArrayList<SearchSuggestion>?> {
                loadingView.hide()
                hideNoSearchResults()

                // Emissions that arrive while the screen is in user or hashtag mode are ignored
                // here.
                if(it != null && viewModel.searchMode == 0) {
                    if(suggestionAdapter != null) {
                        suggestionAdapter?.setSuggestions(it)
                        // The adapter is notified only while it is attached; a detached adapter
                        // gets the new data and is attached just below, so the recycler reads it
                        // fresh.
                        if(recycler.adapter == suggestionAdapter) {
                            suggestionAdapter?.notifyDataSetChanged()
                        }
                    }
                    else {
                        suggestionAdapter =
                            SearchSuggestionAdapter(requireContext(), it, viewModel, this, this, this, glideRequestManager)
                    }

                    if(recycler.adapter != suggestionAdapter) {
                        recycler.adapter = suggestionAdapter
                    }

                    setLoadingMoreState(false)
                    // With no suggestions, the history button is hidden and the no-recents hint
                    // may appear, but only for an empty query.
                    if(it.isEmpty()) {
                        updateRecentsEmptyState()

                        clearHistoryText.hide()
                    }
                    else {
                        hideNoRecentSearch()

                        clearHistoryText.show()
                    }

                    seeMore.hide()
                    recycler.updateViewState(3, true, 1)
                }
            })

            viewModel.users.observe(viewLifecycleOwner, Observer<ArrayList<User>?> {
                loadingView.hide()

                // Only handled in user mode (1); null emissions are skipped.
                if(it != null && viewModel.searchMode == 1) {
                    val totalSize : Int
                    if(userAdapter != null) {
                        // New rows are counted against the old list only when the query is
                        // unchanged. Example: 20 rows shown for the same query and 40 arrive, so
                        // `totalSize` is 20; for a new query with 20 results, the base is 0 and
                        // `totalSize` is also 20.
                        val sizeBeforeUpdate = if(userResultsQuery == viewModel.searchQuery.value) userAdapter?.differ?.size() ?: 0 else 0
                        val sizeAfterUpdate = it.size
                        totalSize = sizeAfterUpdate - sizeBeforeUpdate
                        userAdapter?.differ?.replaceAll(it)
                        userResultsQuery = viewModel.searchQuery.value
                    }
                    else {
                        userAdapter = SearchUserAdapter(requireContext(), this, glideRequestManager)
                        userAdapter?.differ?.addAll(it)
                        totalSize = it.size
                        userResultsQuery = viewModel.searchQuery.value
                    }

                    if(it.isEmpty()) {
                        showNoSearchResults()
                    }
                    else {
                        hideNoSearchResults()
                    }

                    if(recycler.adapter != userAdapter) {
                        recycler.adapter = userAdapter
                    }

                    // Load-more stays enabled only if exactly 20 new users arrived. For example,
                    // 20 enables it and 15 disables it.
                    setLoadingMoreState(totalSize == 20)
                    // The "see more" label is filled with the current query text.
                    seeMore.text = String.format(getString(R.string.see_more_results), viewModel.searchQuery.value)
                    seeMore.show()

                    recycler.updateViewState(3, true, 1)
                }
            })

            viewModel.hashtags.observe(viewLifecycleOwner, Observer<ArrayList<SearchHashtag>?> {
                loadingView.hide()

                // Only handled in hashtag mode (2), and uses the same new-row counting as the user
                // list.
                if(it != null && viewModel.searchMode == 2) {
                    val totalSize : Int
                    if(hashtagAdapter != null) {
                        val sizeBeforeUpdate = if(hashtagResultsQuery == viewModel.searchQuery.value) hashtagAdapter?.differ?.size() ?: 0 else 0
                        val sizeAfterUpdate = it.size
                        totalSize = sizeAfterUpdate - sizeBeforeUpdate
                        hashtagAdapter?.differ?.replaceAll(it)
                        hashtagResultsQuery = viewModel.searchQuery.value
                    }
                    else {
                        hashtagAdapter = SearchHashtagAdapter(requireContext(), this, glideRequestManager)
                        hashtagAdapter?.differ?.replaceAll(it)
                        totalSize = it.size
                        hashtagResultsQuery = viewModel.searchQuery.value
                    }

                    if(it.isEmpty()) {
                        showNoSearchResults()
                    }
                    else {
                        hideNoSearchResults()
                    }

                    val update = recycler.adapter != hashtagAdapter
                    if(update) {
                        recycler.adapter = hashtagAdapter
                    }

                    // Unlike the user list, any count of 20 or more new hashtags keeps load-more
                    // enabled.
                    setLoadingMoreState(totalSize >= 20)

                    recycler.updateViewState(3, true, 1)
                }
            })

            //Update Screen title
            viewModel.searchQuery.observe(viewLifecycleOwner, Observer<String> {
                // Every query change shows the loader; the next result or failure observer hides
                // it.
                loadingView.show()

                // A null or empty query gives the Recents title, and any other query gives
                // Suggested.
                if(TextUtils.isEmpty(it)) {
                    applyRecentsTitle()
                }
                else {
                    applySuggestedTitle()
                }
            })

            // Failed events
            viewModel.suggestionsFailedEvent.observe(viewLifecycleOwner, Observer<Unit> {
                loadingView.hide()
                // When the socket is idle, the recycler state changes after 500 ms. `recycler?.`
                // is used because the view may be gone by the time the delayed task runs.
                if(SocketManager.isIdle()) {
                    Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                        override fun run() {
                            recycler?.updateViewState(2, true, 0)
                        }
                    }, 500)
                }
                else {
                    recycler.updateViewState(3, true, 1)
                }
            })
            viewModel.hashtagsFailedEvent.observe(viewLifecycleOwner, Observer<Unit> {
                loadingView.hide()
                // A failed hashtag load turns load-more off.
                setLoadingMoreState(false)
            })
        }
        catch(e: Exception) {
            Crashlytics.logException(e)
        }
    }

    private fun applySuggestedTitle() {
        searchTitleText.text = getString(R.string.suggested)
        hideNoRecentSearch()
    }

    private fun applyRecentsTitle() {
        searchTitleText.text = getString(R.string.recents)
    }

    private fun updateRecentsEmptyState() {
        // Checks the adapter's item count rather than the emitted list, and shows the hint only
        // when the query is null or empty.
        val sizeVisible = suggestionAdapter?.itemCount ?: 0
        if(sizeVisible == 0 && viewModel.searchQuery.value.isNullOrEmpty()) {
            noRecentSearchText.show()
        }
    }

    private fun hideNoRecentSearch() {
        noRecentSearchText.hide()
    }

    private fun showNoSearchResults() {
        val size = suggestionAdapter?.itemCount ?: 0
        if(size == 0) {
            noSearchResults.show()
        }
    }

    private fun hideNoSearchResults() {
        noSearchResults.hide()
    }


    // PULL EVENT LISTENER
    override fun onPullLoad() {
        // A pull on the list asks the view model to reload.
        viewModel.reload()
    }

    // ADAPTERS LISTENER METHODS
    override fun onHashtagClicked(query: SearchSuggestion) {
        // The tapped hashtag is saved as a suggestion, then `HashtagPostsActivity` opens with its
        // `_id` as `EXTRA_HASHTAG`.
        viewModel.saveSuggestion(query)

        val secondActivity = Intent(activity, HashtagPostsActivity::class.java)
        secondActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        secondActivity.putExtra("EXTRA_HASHTAG", query._id)
        startActivity(secondActivity)
    }

    override fun onUserClicked(searchSuggestion: SearchSuggestion, user: User) {
        viewModel.saveSuggestion(searchSuggestion)

        // For a user with a null `_id`, the suggestion is still saved but no contact screen opens.
        if (user._id != null) {
            val secondActivity = Intent(context, ContactActivity::class.java)
            secondActivity.putExtra("USERID", user._id)
            requireContext().startActivity(secondActivity)
        }
    }

    // Hides the keyboard, saves the current query, asks the activity to show results, then stores
    // the query text as a suggestion (an empty string when it is null).
    override fun onSearchSubmitted(query: String) {
        MediaUtils.hideKeyboard(context, view)

        viewModel.saveCurrentQuery(true)
        searchActivity?.showSearchedResults()

        // Save suggestion
        val suggestion = SearchSuggestion(viewModel.searchQuery.value ?: "")
        viewModel.saveSuggestion(suggestion)
    }

    // Clears any in-progress load-more flags first, then enables loading more only when asked. The
    // null check covers calls made while the view is gone.
    fun setLoadingMoreState(isNetworkIsLookingForResults: Boolean) {
        if (recycler != null) {
            recycler.setLoadingMore(false)
            recycler.updateLoadMoreProgress(false)
            recycler.setLoadingMoreEnable(isNetworkIsLookingForResults)
        }
    }

    override fun onRowClicked(query: SearchSuggestion) {
        // `_id!!` throws for a suggestion without an id; otherwise the activity's query and its
        // search text are both set to it.
        searchActivity?.setSearchQuery(query._id!!)
        searchActivity?.setSearchText(query._id!!)
    }

    override fun onSearchQueryChanged(query: String, showLoader: Boolean) {
        // `showLoader` is not used here; the view model receives only the query.
        viewModel.search(query)
    }

    // Clearing the search text needs no handling in this fragment.
    override fun onClearClicked() {
    }


    // BIND FOR OPERATIONS
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host is cast only when it is a `SearchActivity`, so other hosts leave
        // `searchActivity` null.
        if(activity is SearchActivity) {
            searchActivity = activity as SearchActivity
        }
    }
}
