/*
 * Sends one payload to chosen friends or conversations: start() takes it from a message fetched by
 * id, a post fetched by id, or a passed-in contact. Conversation lists come back through this
 * presenter's own PagedListChangeListener methods. Pages of users come back through
 * userListCallback or searchCallback and are rendered friends-only with offset paging.
 * onConversationSend and onUserSend (after creating a conversation) call sendMessage, whose
 * outcome reaches messageCallback. The fields offset, loadingMore, searchRevision, listReady and
 * refreshing coordinate paging, stale-result filtering and list visibility, and register() must be
 * called before EventBus events reach the subscriber methods.
 */
package com.ixmevo.eyesup.presenters;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.ForwardAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.events.ConversationSelectedEvent;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent;
import com.ixmevo.eyesup.models.events.FriendUpdateEvent;
import com.ixmevo.eyesup.models.events.MessageDeletedEvent;
import com.ixmevo.eyesup.models.events.MessageUpdatedEvent;
import com.ixmevo.eyesup.models.events.PostListDeleteEvent;
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent;
import com.ixmevo.eyesup.models.repository.request.ConversationRequest;
import com.ixmevo.eyesup.models.repository.request.MessageRequest;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.connectivity.SocketManager;
import com.ixmevo.eyesup.repository.ConversationFacade;
import com.ixmevo.eyesup.repository.MessageFacade;
import com.ixmevo.eyesup.repository.SocialFacade;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.repository.api.MessageService;
import com.ixmevo.eyesup.screens.views.ContactsView;
import com.ixmevo.eyesup.utils.format.StringUtilsKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Implements the adapter, list, search-view and paged-list listener interfaces so each widget
 * calls straight back into it; it also passes itself to friendRepository as the receiver of
 * conversation results.
 */
public final class ConversationPresenter implements ForwardAdapter.ForwardListener, ForwardAdapter.CountListener,
        EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.RefreshEventListener, EyesUpSearchView.SearchListener,
        Callbacks.PagedListChangeListener<Conversation> {

    /**
     * Starts true and becomes false after the first message result or send attempt;
     * messageCallback.onError2 shows the send error only when it is already false, so a failure of
     * the initial getMessage load is not reported as a send failure.
     */
    private boolean idle = true;
    /**
     * Set from post.isPublic() in loadPost, defaulting to true when that is null; when false,
     * onFriendUpdateEvent also reacts to the watched user no longer being a friend.
     */
    private boolean friendsOnly = true;

    /**
     * Conversations picked as send targets, appended before each sendMessage; the delayed task in
     * messageCallback scans it to find the conversation a send result belongs to.
     */
    private final ArrayList<Conversation> conversations;

    private boolean sending;
    private boolean listReady;
    private boolean refreshing;

    private int mode;
    /**
     * Reset to 0 when the query changes, overwritten by onContactsCountChanged and increased by
     * the size of each added conversation batch.
     */
    private int loadedCount;
    /**
     * Retry counters: each failure schedules a reload 3 s later until the counter passes 2, so
     * three retries are made and the fourth consecutive failure gives up; any success resets them.
     */
    private int listRetryCount;
    private int postRetryCount;

    /**
     * Raw search-view text; loadFriends uses it to choose between searching conversations and
     * fetching them all.
     */
    private String queryText = "";
    private final String currentUserId;
    /**
     * Query last passed to search(); onPullLoad uses it to decide whether the next page comes from
     * the default user list or from the search.
     */
    private String searchQuery = "";
    /**
     * Sender of the loaded message or owner of the loaded post, or "" when unknown;
     * onFriendUpdateEvent compares updated users against it.
     */
    private String watchedUserId = "";
    private int lastRequestId;
    /**
     * Incremented by every search() and sent with the request; paged callbacks drop results whose
     * revision is lower. Example: typing "a" gives revision 1, "ab" gives 2, and a late page
     * tagged 1 fails 1 >= 2 and is ignored.
     */
    private int searchRevision;
    /**
     * Count of raw user rows loaded so far and the start offset of the next fetch; 0 means no page
     * is loaded yet, so onPullLoad does nothing.
     */
    private int offset;
    /**
     * True only while a pull-load page is pending; renderUsers then appends and advances offset
     * instead of restarting it.
     */
    private boolean loadingMore;
    /**
     * Page size; a page with fewer rows ends paging in renderUsers unless it replaced the list
     * while online.
     */
    private int pageLimit = 20;

    /**
     * Payload for sendMessage, set from a fetched message whose id matches messageId or built in
     * loadPost.
     */
    private Message currentMessage;
    /**
     * Set only by a ConversationDeletedEvent matching conversationId; while it is flagged deleted,
     * sendMessage refuses to send.
     */
    private Conversation deletedConversation;

    private final ContactsView view;
    private Lifecycle lifecycle;
    private final String messageId;
    private final String postId;
    private final String referenceId;

    private final User contact;
    private final String conversationId;

    /**
     * Fetches the message by id, creates conversations and sends messages.
     */
    private final MessageService chatRepository;
    private final BaseActivity activity;
    /**
     * Supplies user pages for the default list (fetchUsersWithFlag) and for searches
     * (fetchUsersPage).
     */
    private final SocialFacade conversationRepository;
    /**
     * Supplies conversation lists, searched or complete, delivered to this presenter's onItems
     * methods.
     */
    private final ConversationFacade friendRepository;
    /**
     * Members gathered by loadConversationMembers; renderUsers selects each of them again after
     * every user page it shows.
     */
    private List<User> conversationMembers;

    private final List<Conversation> noConversations;

    /**
     * Shared by loadMessage and every sendMessage; onResult tells them apart by comparing the
     * result id with messageId.
     */
    private final Callbacks.ResultCallback<Message> messageCallback;

    /**
     * Dialog listener: the positive button opens the main activity, the negative one does nothing.
     */
    private final AlertDialogFragment.ButtonListener searchViewCallback;

    /**
     * Receives user pages from loadConversations directly and from searches via searchCallback,
     * retrying failed loads.
     */
    private final Callbacks.ListChangeListener<User> userListCallback;

    /**
     * Passed to fetchUsersPage; add, replace and error go to userListCallback, while paged results
     * are filtered by search revision first.
     */
    private final Callbacks.PagedListChangeListener<User> searchCallback;

    /**
     * Requires a signed-in user: a null current user or id throws NullPointerException before any
     * facade or callback is built.
     */
    public ConversationPresenter(ContactsView view, Lifecycle lifecycle, String messageId, String postId,
            String referenceId, User contact, String conversationId, BaseActivity activity) {
        this.view = view;
        this.lifecycle = lifecycle;
        this.messageId = messageId;
        this.postId = postId;
        this.referenceId = referenceId;
        this.contact = contact;
        this.conversationId = conversationId;
        this.activity = activity;
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        String userId = currentUser != null ? currentUser.get_id() : null;
        if (userId == null) {
            throw new NullPointerException();
        }
        currentUserId = userId;
        chatRepository = new MessageFacade();
        conversationRepository = new SocialFacade();
        friendRepository = new ConversationFacade();
        conversations = new ArrayList<>();
        noConversations = Collections.emptyList();
        conversationMembers = new ArrayList<>();

        // Every branch first clears sending, and nothing touches the view once the lifecycle is
        // below CREATED, which covers a destroyed screen.
        messageCallback = new Callbacks.ResultCallback<Message>() {
            @Override
            public void onError2(String error) {
                setSending(false);
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    if (!idle) {
                        ConversationPresenter.this.view.setLevel(R.string.error_send_message);
                    }
                    idle = false;
                }
            }

            @Override
            public void onResult(Message message) {
                setSending(false);
                idle = false;
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && message != null) {
                    // A result whose id equals messageId is the initial load of the payload; any
                    // other result is the outcome of a send.
                    if (TextUtils.equals(ConversationPresenter.this.messageId, message.get_id())) {
                        currentMessage = message;
                        String senderId = currentMessage != null ? currentMessage.getSenderId() : null;
                        // A deleted source message is kept as payload, but the view is told it is
                        // unavailable.
                        watchedUserId = senderId != null ? senderId : "";
                        if (currentMessage != null && currentMessage.isDeleted()) {
                            ConversationPresenter.this.view.showUnavailableMessage();
                        }
                    } else {
                        // The lookup runs 200 ms later on a Handler bound to the calling thread's
                        // looper; only the first conversation in conversations with the result's
                        // conversation id is updated.
                        new Handler().postDelayed(() -> {
                            for (Conversation conversation : conversations) {
                                if (!TextUtils.equals(conversation.get_id(), message.getConversationId())) {
                                    continue;
                                }
                                // For conversations whose type is null or not 1, the first other
                                // member's user row is updated too: state 2 when
                                // isMessageSentOrReceive, state 0 when the delivery status is not
                                // -1, unchanged when it is -1.
                                Integer type = conversation.getType();
                                if (type == null || type != 1) {
                                    // the first member who is not the current user
                                    for (User user : conversation.getMembers()) {
                                        if (!TextUtils.equals(user.get_id(), currentUserId)) {
                                            if (message.isMessageSentOrReceive()) {
                                                ConversationPresenter.this.view.selectUserAt(user, 2);
                                            } else if (message.getDeliveryStatus() != -1) {
                                                ConversationPresenter.this.view.selectUserAt(user, 0);
                                            }
                                            break;
                                        }
                                    }
                                }

                                // The conversation row gets the same state; a delivery status of 2
                                // also shows the send error. Example: not sent, status 2 gives row
                                // state 0 plus the error; status -1 changes nothing.
                                if (message.isMessageSentOrReceive()) {
                                    if (message.getConversationId() != null) {
                                        ConversationPresenter.this.view.selectConversationAt(
                                                new Conversation(message.getConversationId()), 2);
                                    }
                                } else if (message.getDeliveryStatus() != -1) {
                                    if (message.getConversationId() != null) {
                                        ConversationPresenter.this.view.selectConversationAt(
                                                new Conversation(message.getConversationId()), 0);
                                    }
                                    if (message.getDeliveryStatus() == 2) {
                                        ConversationPresenter.this.view.setLevel(R.string.error_send_message);
                                    }
                                }
                                break;
                            }
                        }, 200L);
                    }
                }
            }
        };

        // Built once and handed out through getSearchViewCallback.
        searchViewCallback = new AlertDialogFragment.ButtonListener() {
            @Override
            public void onPositiveClick(String extra) {
                ConversationPresenter.this.view.openMainActivity();
            }

            @Override
            public void onNegativeClick(String extra) {}
        };

        userListCallback = new Callbacks.ListChangeListener<User>() {
            // Added pages are rendered with replace true and replaced pages with replace false;
            // both mark the list ready and clear the retry count.
            @Override
            public void onItemsAdded(List<? extends User> items) {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && items != null) {
                    listRetryCount = 0;
                    setListReady(true);
                    renderUsers(items, true);
                }
            }

            @Override
            public void onItemsReplaced(List<? extends User> items) {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && items != null) {
                    listRetryCount = 0;
                    setListReady(true);
                    renderUsers(items, false);
                }
            }

            @Override
            public void onError2(String error) {
                // The Handler binds to the looper of the thread running this callback.
                Handler handler = new Handler();

                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    // Example: failures with counts 0, 1 and 2 each schedule loadConversations
                    // after 3 s; at count 3 the error text (if any) and empty state are shown and
                    // the counter restarts.
                    if (listRetryCount > 2) {
                        listRetryCount = 0;
                        if (!TextUtils.isEmpty(error)) {
                            ConversationPresenter.this.view.showError(error);
                        }
                        setListReady(true);
                        ConversationPresenter.this.view.showEmptyError();
                        ConversationPresenter.this.view.setListVisible(false);
                    } else {
                        handler.postDelayed(() -> loadConversations(), 3000L);
                        listRetryCount++;
                    }
                }
            }
        };

        searchCallback = new Callbacks.PagedListChangeListener<User>() {

            @Override
            public void onItemsAdded(List<? extends User> items) {
                getUserListCallback().onItemsAdded(items);
            }

            @Override
            public void onItemsReplaced(List<? extends User> items) {
                getUserListCallback().onItemsReplaced(items);
            }

            @Override
            public void onItemsPaged(List<? extends User> items, Integer revision) {
                // A null revision counts as 0, which passes only while searchRevision is still 0.
                if ((revision != null ? revision : 0) >= getSearchRevision()) {
                    if (items != null) {
                        renderUsers(items, false);
                    }
                }
            }

            @Override
            public void onError2(String error) {
                getUserListCallback().onError2(error);
            }
        };
    }

    /**
     * Does nothing without a network connection. Otherwise fetches the post on the io scheduler,
     * handles the response on the main thread and, if it is usable, makes it the payload before
     * the lists load.
     */
    @SuppressLint("CheckResult")
    private void loadPost() {
        if (NetworkUtils.hasNetworkConnection(activity)) {
            view.setSteps(-1);

            DisposableObserver<Response<SingleResponse<Post>>> observer =
                    new DisposableObserver<Response<SingleResponse<Post>>>() {
                @Override
                public void onNext(Response<SingleResponse<Post>> postResponse) {
                    if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        postRetryCount = 0;
                        // Status 200 is parsed; 400 falls through to the confirm dialog; any other
                        // status returns with nothing shown. Example: a 404 leaves the screen
                        // unchanged.
                        int code = postResponse.code();
                        if (code != 200) {
                            if (code != 400) {
                                return;
                            }
                        } else {
                            SingleResponse<Post> body = postResponse.body();
                            Post post = body != null ? body.getData() : null;
                            view.hideLoading();
                            // A 200 with no post, or a post that is not available to the current
                            // user, also ends at the confirm dialog.
                            if (post != null && post.isAvailableUpdated(currentUserId)) {
                                // The payload is a new Message built from "" and 6 that carries
                                // only the post id.
                                currentMessage = new Message("", 6);
                                if (currentMessage != null) {
                                    currentMessage.setPostId(postId);
                                }
                                String ownerId = post.getOwnerId();
                                watchedUserId = ownerId != null ? ownerId : "";
                                Boolean isPublic = post.isPublic();
                                friendsOnly = isPublic != null ? isPublic : true;
                                // The lists load only here, once a usable post is known, which is
                                // why start() returns early for posts.
                                loadFriends();
                                loadConversations();
                                return;
                            }
                        }
                        view.showConfirmDialog();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Handler handler = new Handler();

                    if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        // Same schedule as the list retries: three reloads 3 s apart, then the
                        // empty-state error.
                        if (postRetryCount > 2) {
                            postRetryCount = 0;
                            view.showEmptyError();
                        } else {
                            handler.postDelayed(() -> loadPost(), 3000L);
                            postRetryCount++;
                        }
                    }
                }

                @Override
                public void onComplete() {
                    postRetryCount = 0;
                }
            };
            // A null postId is requested as "".
            ServerRepository.INSTANCE.getPost(postId == null ? "" : postId, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    /**
     * Shows the removal dialog only at STARTED or later and only when the recorded conversation is
     * flagged deleted.
     */
    public final void showRemovedNotice() {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED) && deletedConversation != null) {
            if (deletedConversation.isDeleted()) {
                view.showMessageDialog(activity.getString(R.string.removed_from_convo_forward));
            }
        }
    }

    /**
     * Subscriber methods below receive events only between register() and unregister(), which must
     * be paired.
     */
    public final void register() {
        EventBus.getDefault().register(this);
    }

    public final void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A message id takes priority and falls through to load both lists; a post id defers list
     * loading to loadPost; with neither and no contact the screen finishes. onRefresh calls this
     * again, so setupViews runs again too.
     */
    public final void start() {
        view.setupViews();
        if (!TextUtils.isEmpty(messageId)) {
            loadMessage();
        } else if (!TextUtils.isEmpty(postId)) {
            loadPost();
            return;
        } else if (contact == null) {
            view.finish();
            return;
        }
        loadFriends();
        loadConversations();
    }

    /**
     * Fetches the next page only after a first one exists, continuing from offset in the same
     * mode: search when searchQuery is set, default list otherwise.
     */
    @Override
    public void onPullLoad() {
        if (offset != 0) {
            loadingMore = true;
            view.showLoading();
            if (searchQuery.isEmpty()) {
                loadConversations();
            } else {
                search(searchQuery, false);
            }
        }
    }

    @Override
    public void onVisibleCountChanged(int count) {
        mode = count;
    }

    /**
     * The conversation is recorded first so messageCallback can match the result to it.
     */
    @Override
    public void onConversationSend(Conversation conversation) {
        conversations.add(conversation);
        sendMessage(conversation);
    }

    @Override
    public void onUserSend(User user) {
        String userId = user.get_id();
        if (userId == null) {
            throw new NullPointerException();
        }
        // Creates a conversation of type 0 with only the chosen user; a user without an id throws
        // NullPointerException first.
        ConversationRequest request = new ConversationRequest(0, Arrays.asList(userId), null, null);
        sending = true;
        chatRepository.createConversation(activity, request, new Callbacks.ResultCallback<Conversation>() {
            @Override
            public void onError2(String error) {
                // On creation failure the user row goes back to state 0 and the send error is
                // shown; on success the new conversation is recorded and sent to.
                setSending(false);
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    view.selectUserAt(user, 0);
                    view.setLevel(R.string.error_send_message);
                }
            }

            @Override
            public void onResult(Conversation conversation) {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && conversation != null) {
                    conversations.add(conversation);
                    sendMessage(conversation);
                }
            }
        });
    }

    /**
     * Sends only when the matched conversation is not deleted and there is a payload; contact
     * takes precedence over currentMessage. On success sending stays true until messageCallback
     * clears it.
     */
    public final void sendMessage(Conversation conversation) {
        try {
            sending = true;
            if (!isConversationDeleted() && (currentMessage != null || contact != null)) {
                MessageRequest request;
                // A contact payload is sent as a type 4 request carrying the contact and its id,
                // with the other fields empty.
                if (contact != null) {
                    request = new MessageRequest(false, 4, null, null, null, contact.get_id(), null, null, null, null,
                            contact, "", "", null, null, null, null, null, 0, null, null, null, null);
                } else {
                    List<String> mentionIds = new ArrayList<>();
                    List<User> mentionUsers = new ArrayList<>();
                    // A null member id becomes "", so the id and user lists stay the same length
                    // and aligned by index.
                    if (currentMessage.getMentionUsers() != null && !currentMessage.getMentionUsers().isEmpty()) {
                        for (User user : currentMessage.getMentionUsers()) {
                            String id = user.get_id() != null ? user.get_id() : "";
                            mentionIds.add(id);
                            mentionUsers.add(user);
                        }
                    }
                    Integer type = currentMessage.getType();

                    if (type != null && (type == 1 || type == 2 || type == 3)
                            && URLUtil.isValidUrl(currentMessage.getAttachmentUrl())) {
                        String pathUrl = currentMessage.getAttachmentUrl();

                        // A malformed attachment or thumbnail URL throws URISyntaxException here,
                        // which leaves the method through the catch below.
                        URI uri = new URI(pathUrl);
                        currentMessage.setAttachmentUrl(StringUtilsKt.lastPathSegment(uri.getPath()));

                        if (!TextUtils.isEmpty(currentMessage.getThumbnailUrl())) {
                            currentMessage.setThumbnailUrl(
                                    StringUtilsKt.lastPathSegment(new URI(currentMessage.getThumbnailUrl()).getPath()));
                        }
                    }
                    User messageContact = currentMessage.getContact();
                    // Attachment and thumbnail URLs are each passed twice, in two argument
                    // positions.
                    request = new MessageRequest(currentMessage.isSecret(), currentMessage.getType(),
                            currentMessage.getText(), currentMessage.getTextClean(),
                            currentMessage.getAttachmentUrl(),
                            messageContact != null ? messageContact.get_id() : null,
                            currentMessage.getThumbnailUrl(),
                            currentMessage.getAudioDuration(),
                            currentMessage.getAttachmentUrl(),
                            currentMessage.getThumbnailUrl(),
                            messageContact, currentUserId, currentMessage.getPostId(), currentMessage.getPost(),
                            mentionIds, mentionUsers,
                            currentMessage.getWidth(), currentMessage.getHeight(), currentMessage.getVideoDuration(),
                            currentMessage.getRichLinkTitle(), currentMessage.getRichLinkImageUrl(),
                            currentMessage.getRichLinkFinalUrl(), currentMessage.getRichLinkDescription());
                }

                // Cleared before the request so that a later failure in messageCallback.onError2
                // shows the send error.
                idle = false;
                String conversationId = "";
                if (conversation != null && conversation.get_id() != null) {
                    conversationId = conversation.get_id();
                }
                // A missing or empty conversation id skips the request and falls through to the
                // send error.
                if (!conversationId.equals("")) {
                    chatRepository.sendMessage(activity, conversationId, request, messageCallback);
                    return;
                }
            } else {
                // Refused send: sending is cleared, and if the screen is alive and the
                // conversation has an id its row is reset to state 0 before the error shows.
                this.sending = false;
                if (!this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) || conversation == null) {
                    return;
                }
                String convoId = conversation.get_id();
                if (convoId == null) {
                    return;
                }
                view.selectConversationAt(new Conversation(convoId), 0);
            }
            view.setLevel(R.string.error_send_message);
        } catch (URISyntaxException e) {
            // sneakyThrow raises e itself; the throw keyword only lets the compiler treat this
            // line as the end of the method.
            throw sneakyThrow(e);
        }
    }

    /**
     * isDynamic must not be null because it is unboxed. Every call bumps searchRevision so older
     * pages are discarded.
     */
    public final void search(String search, Boolean isDynamic) {
        boolean flag = false;
        searchRevision++;
        int revision = searchRevision;
        // A new query restarts from offset 0 and re-enables load-more; a pull-load (false) keeps
        // the offset to fetch the following page.
        if (isDynamic) {
            offset = 0;
            this.view.setLoadingMoreEnabled(true);
        }
        searchQuery = search;
        // An empty query loads the default user list instead of searching.
        if (searchQuery.isEmpty()) {
            flag = true;
        }
        if (flag) {
            loadConversations();
        } else if (conversationRepository != null) {
            conversationRepository.fetchUsersPage(7, searchQuery, currentUserId, offset, searchCallback,
                    searchRevision);
        }
    }

    /**
     * Marks the user list not ready, then fetches a page of users of size pageLimit starting at
     * offset into userListCallback.
     */
    private void loadConversations() {
        listReady = false;
        ServerRepository.INSTANCE.setRefreshing(false);
        lastRequestId = searchRevision;
        conversationRepository.fetchUsersWithFlag(currentUserId, offset, pageLimit, userListCallback, null);
    }

    /**
     * Clears refreshing, which the conversation callbacks set again; a non-empty query searches
     * from offset 0 tagged with the current searchRevision.
     */
    private void loadFriends() {
        refreshing = false;
        if (!TextUtils.isEmpty(queryText)) {
            friendRepository.searchConversations(queryText, 0, this, searchRevision);
        } else {
            friendRepository.fetchAllConversations(this);
        }
    }

    private void loadMessage() {
        chatRepository.getMessage(this.messageId, messageCallback);
    }

    /**
     * Empties the shown conversations and restarts both lists for the new text.
     */
    @Override
    public void onSearchQueryChanged(String query, boolean immediate) {
        queryText = query;
        view.showConversations(new ArrayList<Conversation>(), true);
        loadedCount = 0;
        if (NetworkUtils.hasNetworkConnection(activity)) {
            view.setSteps(R.string.app_name);
            // Pull-to-refresh stays enabled only while the query is empty; offline, it is
            // re-enabled only when SocketManager reports idle.
            view.setPullToRefreshEnabled2(query.length() == 0);
            search(query, true);
            loadFriends();
        } else if (SocketManager.INSTANCE.isIdle()) {
            view.setPullToRefreshEnabled2(true);
        }
    }

    @Override
    public void onSearchSubmitted(String query) {
    }

    @Override
    public void onContactsCountChanged(int count) {
        loadedCount = count;
    }

    @Override
    public void onClearClicked() {
    }

    /**
     * Keeps only friends, but advances offset by the raw page size so the next request lines up
     * with the unfiltered data. Example: offset 20 and a pull-loaded page of 20 with 15 friends
     * appends 15 rows and sets offset to 40.
     */
    private void renderUsers(List<? extends User> items, boolean replace) {
        List<User> users = new ArrayList<>();
        for (User user : items) {
            if (user.isFriend()) {
                users.add(user);
            }
        }
        // Appending during a pull-load past the first page goes to showFriends; every other page
        // goes to showUsers.
        if (offset > 0 && loadingMore) {
            view.showFriends(users, replace);
        } else {
            view.showUsers(users, replace);
        }
        if (loadingMore) {
            offset = offset + items.size();
        } else {
            view.setLoadingMoreEnabled(true);
            offset = items.size();
        }
        loadingMore = false;
        listReady = true;
        // refreshing is set once conversations have arrived and listReady once users have, so
        // whichever load finishes second calls setListVisible(false).
        if (refreshing) {
            view.setListVisible(false);
        }
        // Example: a page of 12 with pageLimit 20 disables load-more when replace is false or the
        // device is offline, and re-enables it when replace is true while online.
        if (items.size() < pageLimit) {
            if (replace && NetworkUtils.hasNetworkConnection(activity)) {
                view.setLoadingMoreEnabled(true);
            } else {
                view.setLoadingMoreEnabled(false);
            }
        }
        // Members gathered from the shown conversations are selected again after each render.
        for (User user : conversationMembers) {
            view.selectUser(user);
        }
    }

    /**
     * Adds the batch, passing true to showConversations only while a query is active, and counts
     * it into loadedCount.
     */
    @Override
    public void onItemsAdded(List<? extends Conversation> items) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && items != null) {
            refreshing = true;
            this.view.selectCount(3);
            this.view.showConversations(items, !queryText.isEmpty());
            this.loadedCount += items.size();
            loadConversationMembers(items, 3);
            if (this.listReady) {
                this.view.setListVisible(false);
            }
        }
    }

    /**
     * Same as onItemsAdded but always replaces with false and leaves loadedCount unchanged.
     */
    @Override
    public void onItemsReplaced(List<? extends Conversation> items) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && items != null) {
            this.view.selectCount(3);
            this.refreshing = true;
            this.view.showConversations(items, false);
            this.loadConversationMembers(items, 3);
            if (this.listReady) {
                this.view.setListVisible(false);
            }
        }
    }

    /**
     * Drops pages whose revision (null counts as 0) is older than the current searchRevision.
     */
    @Override
    public void onItemsPaged(List<? extends Conversation> items, Integer revision) {
        int revisionFact = 0;
        if (revision != null) {
            revisionFact = revision;
        }
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && items != null
                && revisionFact >= searchRevision) {
            this.view.selectCount(3);
            this.refreshing = true;
            this.view.showConversations(items, false);
            this.loadConversationMembers(items, 3);
            if (this.listReady) {
                this.view.setListVisible(false);
            }
        }
    }

    /**
     * A conversation load failure is not retried: it shows the error text when present and the
     * empty state, and sets refreshing so a later user page still triggers setListVisible(false).
     */
    @Override
    public void onError2(String error) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            if (!TextUtils.isEmpty(error)) {
                view.showError(error);
            }
            refreshing = true;
            view.showEmptyError();
        }
    }

    // Collects the members of direct conversations among the first `max` entries.
    private void loadConversationMembers(List<? extends Conversation> conversations, int max) {
        conversationMembers.clear();
        int i = 0;
        for (Conversation conversation : conversations) {
            Integer type = conversation.getType();
            if (type != null && type == 0) {
                for (User user : conversation.getMembers()) {
                    view.selectUser(user);
                    conversationMembers.add(user);
                }
            }
            // The counter advances for every conversation, so with max 3 only the first three are
            // examined. Example: types 1, 0, 0, 0 take members from the second and third only.
            i++;
            if (i >= max) {
                break;
            }
        }
    }

    /**
     * True only after a matching ConversationDeletedEvent delivered a conversation flagged
     * deleted.
     */
    public final boolean isConversationDeleted() {
        return deletedConversation != null && deletedConversation.isDeleted();
    }

    /**
     * A friend who became unavailable clears the selected conversation; the watched user causes
     * the confirm dialog when unavailable or, while friendsOnly is false, not a friend, since &&
     * binds tighter than ||.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFriendUpdateEvent(FriendUpdateEvent event) {
        User user = event.getUser();
        if (user.isFriend() && !user.isAvailable()) {
            EventBus.getDefault().post(new ConversationSelectedEvent(null));
        }
        if (TextUtils.equals(watchedUserId, user.get_id())
                && (!user.isAvailable() || !friendsOnly && !user.isFriend())) {
            view.showConfirmDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onPostListDeleteEvent(PostListDeleteEvent event) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            Post post = event.getPost();
            // TextUtils.equals treats two nulls as equal, so an event without a post matches when
            // postId is null.
            if (TextUtils.equals(post != null ? post.get_id() : null, postId)) {
                view.showConfirmDialog();
            }
        }
    }

    /**
     * A matching post that is no longer available to the current user brings up the confirm
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onPostListUpdatedEvent(PostListUpdatedEvent event) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            if (event.getPost() != null && TextUtils.equals(event.getPost().get_id(), postId)) {
                if (!event.getPost().isAvailableUpdated(currentUserId)) {
                    view.showConfirmDialog();
                }
            }
        }
    }

    /**
     * Deleting the source message closes the screen as canceled; an update marking it deleted only
     * shows the notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageDeletedEvent(MessageDeletedEvent event) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)
                && TextUtils.equals(event.getMessage().get_id(), this.messageId)) {
            view.showUnavailableMessage();
            view.finishCanceled();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageUpdatedEvent(MessageUpdatedEvent event) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            if (TextUtils.equals(event.getMessage().get_id(), this.messageId) && event.getMessage().isDeleted()) {
                view.showUnavailableMessage();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onConversationDeletedEvent(ConversationDeletedEvent event) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && event.getConversation() != null) {
            Conversation conversation = event.getConversation();
            // An event for this screen's conversation is recorded and may show the removal notice;
            // any other deleted conversation is passed to the view.
            if (TextUtils.equals(this.conversationId, conversation.get_id())) {
                deletedConversation = conversation;
                showRemovedNotice();
            } else {
                view.selectConversation(conversation);
            }
        }
    }

    /**
     * Posted in order on the main thread; resets paging and revision state and runs start() again,
     * reloading the payload and both lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onRefresh(TelemetryTag event) {
        view.onConnectionRestored();
        view.setPullToRefreshEnabled2(false);
        // Zeroing searchRevision also lets paged results tagged with a null revision pass again.
        lastRequestId = 0;
        offset = 0;
        searchRevision = offset;
        start();
    }

    /**
     * Only an event with isEnabled false reports the lost connection; nothing here handles
     * reconnects, which arrive through onRefresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        if (!event.isEnabled()) {
            view.onConnectionLost();
        }
    }

    /**
     * Pull-to-refresh restarts the user list at offset 0 and reloads conversations; searchRevision
     * is kept.
     */
    @Override
    public void onRefresh2() {
        view.setLoadingMoreEnabled(true);
        offset = 0;
        loadFriends();
        loadConversations();
    }

    public final String getCurrentUserId() {
        return currentUserId;
    }

    public final String getSearchQuery() {
        return searchQuery;
    }

    public final int getSearchRevision() {
        return searchRevision;
    }

    public final boolean isSending() {
        return sending;
    }

    /**
     * Cleared by every send outcome and refused-send path.
     */
    public final void setSending(boolean sending) {
        this.sending = sending;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final boolean isListReady() {
        return listReady;
    }

    /**
     * Also set by the user list callbacks on success and after giving up on retries.
     */
    public final void setListReady(boolean listReady) {
        this.listReady = listReady;
    }

    public final AlertDialogFragment.ButtonListener getSearchViewCallback() {
        return searchViewCallback;
    }

    public final Callbacks.ListChangeListener<User> getUserListCallback() {
        return userListCallback;
    }

    public final ContactsView getView() {
        return view;
    }

    public final Lifecycle getLifecycle() {
        return lifecycle;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final String getPostId() {
        return postId;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged and unwrapped.
        throw (T) thrown;
    }
}
