/*
 * Shows the hashtag search results for one query in a list, driven by SearchHashtagViewModel.
 * Observers are registered in onCreate; onViewCreated then builds the list and adapter and writes
 * the query argument into the view model's searchQuery. That new value starts fetchHashTags, and
 * the hashtags observer adds the results to the adapter. The loading, success and failure streams
 * switch the recycler's view state. A pull schedules a refetch, tapping a hashtag opens
 * HashtagPostsActivity, and onDestroy stops the scheduler and unregisters the event bus.
 */
package com.ixmevo.eyesup.screens.search.results

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.adapters2.SearchHashtagAdapter
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.screens.activities.search.HashtagPostsActivity
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.viewmodels.SearchHashtagViewModel
import kotlinx.android.synthetic.main.fragment_search_results_tab_list.*
import java.util.concurrent.TimeUnit

class SearchHashtagResultsFragment : BaseFragment(), SearchHashtagAdapter.HashtagClickListener, EyesUpRecyclerView.PullEventListener {
    companion object {
        private val TAG = SearchHashtagResultsFragment::class.java.simpleName!!

        /**
         * The query is stored under "EXTRA_SEARCHED", which onViewCreated reads back. If that
         * argument is missing, an empty string is used.
         */
        fun newInstance(searchQuery: String): SearchHashtagResultsFragment {
            val fragment = SearchHashtagResultsFragment()
            val args = Bundle()
            args.putString("EXTRA_SEARCHED", searchQuery)
            fragment.arguments = args
            return fragment
        }
    }

    private var viewModel: SearchHashtagViewModel? = null
    private var adapter: SearchHashtagAdapter? = null
    /**
     * Runs the delayed refetch from onPullLoad and is shut down in onDestroy.
     */
    private val taskScheduler = DelayedTaskScheduler()


    /**
     * Clears any load-more progress before setting whether further loading is allowed. It is
     * called with false when the view is created and again after each batch of results.
     */
    private fun updateRecyclerLoading(isLoadingEnabled: Boolean) {
        recycler.setLoadingMore(false)
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMoreEnable(isLoadingEnabled)
    }


    private fun showEmptyState() {
        recycler?.let {
            val title = getString(R.string.empty_search_conversations_title)
            val description = getString(R.string.empty_search_conversations_description)
            // Uses the "empty_search.json" animation with the empty-search title and description
            // strings, and passes an empty string as the fourth argument.
            it.configureEmptyView("empty_search.json", title, description, "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, true, false, true, false)
        }
    }

    private fun observeViewModel() {
        // The emitted query is not passed on, because fetchHashTags takes no arguments.
        viewModel?.searchQuery?.observe(this, Observer { query ->
            viewModel?.fetchHashTags()
        })

        viewModel?.hashtags?.observe(this, Observer { results ->
            results?.let {
                // Results are added to the differ rather than replacing its contents. For example,
                // 40 results enable load-more, while 7 or 0 disable it.
                adapter?.differ?.addAll(it)
                // a full page of 20 results means more may be loaded
                updateRecyclerLoading(it.size > 0 && it.size % 20 == 0)
            }
        })

        viewModel?.loading?.observe(this, Observer { isLoading ->
            isLoading?.let {
                // Any non-null value, whether true or false, sets state 1 with the current item
                // count.
                recycler?.updateViewState(1, true, adapter?.itemCount ?: 0)
            }
        })

        viewModel?.successFetchingHashTags?.observe(this, Observer { isError ->
            isError?.let {
                // State 3 is shown, and the emitted boolean is passed through as the second
                // argument.
                recycler.updateViewState(3, it, adapter?.itemCount ?: 0)
            }
        })

        viewModel?.failedFetchingHashTags?.observe(this, Observer { isNetworkConnected ->
            isNetworkConnected?.let {
                // If the socket is active, the failure uses state 3 with the emitted value.
                // Otherwise it uses state 2 with true.
                if (SocketManager.isActive()) {
                    recycler.updateViewState(3, it, adapter?.itemCount ?: 0)
                } else
                    recycler.updateViewState(2, true, adapter?.itemCount ?: 0)
            }
        })
    }


    override fun onHashtagClicked(query: SearchSuggestion) {
        // SINGLE_TOP reuses a HashtagPostsActivity that is already on top. The suggestion's _id is
        // sent as "EXTRA_HASHTAG".
        startActivity(Intent(activity, HashtagPostsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.putExtra("EXTRA_HASHTAG", query._id))
    }

    /**
     * Reload data when the swipe to refresh occurs
     */
    override fun onPullLoad() {
        // The refetch runs 500 ms after the pull, on the scheduler's own task.
        taskScheduler.schedule(Void::class.java, Runnable {
            viewModel?.fetchHashTags()
        }, 500L, TimeUnit.MILLISECONDS)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SearchHashtagViewModel::class.java)
        // Observing here, with the fragment as owner, registers each observer once per fragment
        // instance rather than once per view.
        observeViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        return inflater.inflate(R.layout.fragment_search_results_tab_list, container,
            false)
    }


    override fun onDestroy() {
        super.onDestroy()
        taskScheduler.shutdown()
        viewModel?.unregisterEventBus()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler.setLayoutManager(EyesUpLinearLayoutManager(context, 1, false))
        recycler.addItemDecoration(ListDividerDecoration(context))
        // Sets CommentItemAnimator on the inner list with id eyesUpRecycler, if one is found.
        recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler)?.let {
            it.itemAnimator = CommentItemAnimator()
        }

        recycler?.setPullEventListener(this)
        updateRecyclerLoading(false)
        adapter = SearchHashtagAdapter(requireContext(),
            this,
            glideRequestManager)

        // The adapter must exist before the query is set below. Setting the query starts a fetch,
        // and the hashtags observer ignores results while the adapter is null.
        recycler.adapter = adapter as SearchHashtagAdapter
        val query = arguments?.getString("EXTRA_SEARCHED") ?: ""

        viewModel?.let {
            it.searchQuery?.value = query
            it.registerEventBus()
        }
        showEmptyState()
    }
}
