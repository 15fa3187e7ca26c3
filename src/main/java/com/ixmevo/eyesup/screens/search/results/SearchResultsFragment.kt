/*
 * Shows search results for one query as a list of conversations and of matching messages. The
 * query comes in through the fragment arguments and is written to the view model's searchQuery in
 * onViewCreated, which triggers loadConversations; the conversations and messages LiveData then
 * fill the adapter, with messages filtered first. Loading, success and failure LiveData drive the
 * recycler's view state. Observers are attached in onCreate, before any view exists, so each
 * callback looks the recycler up through view, and register in onViewCreated is paired with
 * unregister in onDestroyView.
 */
package com.ixmevo.eyesup.screens.search.results

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.adapters2.ConversationSearchAdapter as SearchConversationAdapter
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.ParticipantHistory
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.format.openChat
import com.ixmevo.eyesup.utils.format.openChatConversation
import com.ixmevo.eyesup.viewmodels.SearchConversationViewModel

class SearchResultsFragment : BaseFragment(), SearchConversationAdapter.OnItemClickListener,
        EyesUpRecyclerView.PullEventListener {

    private var viewModel: SearchConversationViewModel? = null
    private var adapter: SearchConversationAdapter? = null

    companion object {
        private val TAG = SearchResultsFragment::class.java.simpleName

        /**
         * Stores the query under "EXTRA_SEARCHED", the key onViewCreated reads back; a fragment
         * built without it searches for an empty string.
         */
        fun newInstance(searchQuery: String): SearchResultsFragment {
            return SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_SEARCHED", searchQuery)
                }
            }
        }
    }

    /**
     * The trailing boolean flags are passed through to configureEmptyView unchanged.
     */
    private fun showEmptyState() {
        view?.findViewById<EyesUpRecyclerView>(R.id.recycler)?.configureEmptyView(
                "empty_search.json",
                getString(R.string.empty_search_conversations_title),
                getString(R.string.empty_search_conversations_description),
                "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true, false
        )
    }

    private fun observeViewModel() {
        // Any change of the query triggers a conversation reload (the messages follow it),
        // including the first value set in onViewCreated.
        viewModel?.searchQuery?.observe(this, Observer {
            viewModel?.loadConversations()
        })

        viewModel?.conversations?.observe(this, Observer {
            // A null list is ignored, so the adapter keeps whatever it showed before.
            val conversationList = it ?: return@Observer
            adapter?.conversations = conversationList
            adapter?.notifyDataSetChanged()
            // The load-more indicator is hidden once the view model reports that no further pages
            // remain.
            if (!viewModel?.hasMore!!) {
                hideLoadingMore()
            }
        })

        viewModel?.messages?.observe(this, Observer {
            val messagesList = it ?: return@Observer
            val currentUserId = viewModel?.currentUserId ?: ""
            // Keep unique, undeleted messages of valid conversations sent after the current user joined
            adapter?.messages = (messagesList.distinctBy { msg -> msg._id }.filter { msg ->
                val conv = msg.conversation
                // Elvis binds tighter than &&, so this reads (valid or false) && isDeleted ==
                // false; a null isDeleted compares unequal to false and drops the message.
                var valid = conv?.isConversationValid(currentUserId) ?: false && msg.isDeleted == false
                // indexOf compares with equals against a probe that sets only participant, so a
                // match depends on how ParticipantHistory defines equality; a null conversation or
                // history gives -1.
                val partIndex = conv?.participantsHistory?.indexOf(ParticipantHistory().apply { participant = currentUserId })
                        ?: -1
                if (partIndex >= 0) {
                    val joinDate = conv?.participantsHistory?.get(partIndex)?.joinDate ?: ""
                    val joinMillis = DateUtil.toMillis(joinDate)
                    val sendMillis = DateUtil.toMillis(msg.createdAt)
                    // For example, a user who joined at 1000 ms keeps a message sent at 1000 ms
                    // but drops one sent at 900 ms.
                    valid = valid && sendMillis >= joinMillis

                } else {
                    // Messages in conversations whose history does not list the current user are
                    // always dropped.
                    valid = false
                }
                valid
            }.toMutableList())
            adapter?.notifyDataSetChanged()
            if (!viewModel?.hasMore!!) {
                hideLoadingMore()
            }
        })

        viewModel?.loading?.observe(this, Observer {
            // Any non-null value, true or false, sets the same state with an item count of zero.
            if (it != null) {
                view?.findViewById<EyesUpRecyclerView>(R.id.recycler)?.updateViewState(
                        1, true,
                        0)
            }
        })

        viewModel?.successFetchingChat?.observe(this, Observer {
            view?.findViewById<EyesUpRecyclerView>(R.id.recycler)?.updateViewState(
                    3, true,
                    adapter?.itemCount ?: 0)
        })

        viewModel?.failedFetchingChat?.observe(this, Observer {
            // While the socket keeps reconnecting, a failure is shown with the same state as a
            // successful fetch.
            if (SocketManager.isReconnectingForever()) {
                view!!.findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(
                        3,
                        true,
                        adapter?.itemCount ?: 0)
            } else {
                view?.findViewById<EyesUpRecyclerView>(R.id.recycler)?.updateViewState(
                        2, true,
                        adapter?.itemCount ?: 0)
            }
        })
    }

    /**
     * Uses view!!, so it may only run while the fragment has a view.
     */
    private fun hideLoadingMore() {
        view!!.findViewById<EyesUpRecyclerView>(R.id.recycler).let {
            it.setLoadingMore(false)
            it.updateLoadMoreProgress(false)
        }
    }

    /**
     * A pull reloads through the same call that a query change makes.
     */
    override fun onPullLoad() {
        viewModel?.loadConversations()
    }

    override fun onConversationClick(conversation: Conversation) {
        conversation._id?.let { conversationId -> openChatConversation(requireContext(), conversationId) }
    }

    override fun onMessageClick(message: Message) {
        // Messages without a conversation id are ignored; the current query is passed on with the
        // message id and index.
        val conversationId = message.conversationId ?: return
        openChat(requireContext(), message._id!!,
                message.index,
                viewModel?.searchQuery?.value!!,
                conversationId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it is shared by every observer set up
        // below.
        viewModel = ViewModelProviders.of(this).get(SearchConversationViewModel::class.java)
        // Uses the fragment itself as lifecycle owner, so these observers outlive individual
        // views.
        observeViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_results_tab_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the register call made in onViewCreated, so each new view registers once.
        viewModel?.unregister()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<EyesUpRecyclerView>(R.id.recycler).let {
            it.setLayoutManager(EyesUpLinearLayoutManager(context, RecyclerView.VERTICAL, false))
            it.addItemDecoration(ListDividerDecoration(context))

            it.findViewById<RecyclerView>(R.id.eyesUpRecycler)?.let {
                it.itemAnimator = CommentItemAnimator()
            }
        }
        view.findViewById<EyesUpRecyclerView>(R.id.recycler)?.pullEventListener = this
        // Starts with the load-more flag and progress both off.
        hideLoadingMore()
        val searchQuery = arguments?.getString("EXTRA_SEARCHED") ?: ""
        // The adapter starts with empty lists and gets the query and this fragment as click
        // listener.
        adapter = SearchConversationAdapter(requireContext(), arrayListOf(), mutableListOf(), searchQuery, this, glideRequestManager)
        view.findViewById<EyesUpRecyclerView>(R.id.recycler).adapter = adapter as SearchConversationAdapter
        // Set after the adapter exists, so the reload it triggers has an adapter to fill.
        viewModel?.searchQuery?.value = searchQuery
        view.findViewById<EyesUpRecyclerView>(R.id.recycler)?.loadingMoreEnable = false

        viewModel?.register()
        showEmptyState()
    }
}
