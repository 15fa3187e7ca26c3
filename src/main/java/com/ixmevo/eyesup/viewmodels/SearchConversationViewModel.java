/*
 * Runs a text search over conversations and then messages, using the query held in searchQuery,
 * and publishes both result lists plus loading, success and failure events. loadConversations
 * starts the chain; its result arrives in onItemsReplaced, which stores the conversations and then
 * calls loadMessages, whose result arrives in onSuccess. Each arrival goes through
 * finishLoadingIfDone, which tracks with the two done flags whether the search counts as complete.
 * A TelemetryTag event on EventBus reruns the search while the view model is registered.
 */
package com.ixmevo.eyesup.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SearchConversationViewModel extends ViewModel implements Callbacks.ListChangeListener<Conversation>, Callbacks.ListCallback<Message> {
    /**
     * Property references for the three lazily built events; each getter reads the entry at its
     * own index, 0 for loading, 1 for success, 2 for failure.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SearchConversationViewModel.class), "loading", "getLoading()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SearchConversationViewModel.class), "successFetchingChat", "getSuccessFetchingChat()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SearchConversationViewModel.class), "failedFetchingChat", "getFailedFetchingChat()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;"))};
    private boolean conversationsDone;
    private MutableLiveData<ArrayList<Conversation>> conversations;
    private String currentUserId;
    private final Lazy failureDelegate$delegate;
    private boolean hasMore;
    private final Lazy loadingDelegate$delegate;
    private MutableLiveData<ArrayList<Message>> messages;
    private boolean messagesDone;
    /**
     * Messages received since the last loadConversations: it resets to 0 there, grows in onSuccess
     * and is sent to searchMessages.
     */
    private int loadedCount;
    private MutableLiveData<String> searchQuery;
    private final Lazy successDelegate$delegate;

    public SearchConversationViewModel() {
        User currentUser = ServerRepository.INSTANCE.getCurrentUser();
        // Null when ServerRepository has no current user.
        this.currentUserId = currentUser != null ? currentUser.get_id() : null;
        this.conversations = new MutableLiveData();
        this.messages = new MutableLiveData();
        this.searchQuery = new MutableLiveData();
        // Each event is built by its factory on first access through the matching getter, not
        // here.
        this.loadingDelegate$delegate = LazyKt.lazy((Function0) LoadingEventFactory.INSTANCE);
        this.successDelegate$delegate = LazyKt.lazy((Function0) SuccessEventFactory.INSTANCE);
        this.failureDelegate$delegate = LazyKt.lazy((Function0) FailureEventFactory.INSTANCE);
        this.hasMore = true;
        // The lists start empty, not null, so the callbacks can clear and fill them in place.
        this.conversations.setValue(new ArrayList());
        this.messages.setValue(new ArrayList());
        this.searchQuery.setValue("");
    }

    // Signals success once either result set has arrived non-empty, or both have arrived
    private final void finishLoadingIfDone(boolean messagesDone, boolean conversationsDone) {
        this.messagesDone = messagesDone;
        this.conversationsDone = conversationsDone;
        // Trace: messages arrive with 3 items while conversations are pending, so messagesDone is
        // true, the list is non-empty and the search is finished. Both arrive empty, so the first
        // test finishes it. If neither holds, it returns with the flags kept for the next arrival.
        boolean finished = conversationsDone && messagesDone;
        if (!finished && messagesDone) {
            ArrayList<Message> messageList = this.messages.getValue();
            finished = messageList != null && messageList.size() > 0;
        }
        if (!finished && conversationsDone) {
            ArrayList<Conversation> conversationList = this.conversations.getValue();
            finished = conversationList != null && conversationList.size() > 0;
        }
        if (!finished) {
            return;
        }
        // On finishing, both flags reset for the next search and hasMore becomes false.
        this.messagesDone = false;
        this.conversationsDone = false;
        this.hasMore = false;
        this.getSuccessFetchingChat().clear();
    }

    public final MutableLiveData<ArrayList<Conversation>> getConversations() {
        return this.conversations;
    }

    public final MutableLiveData<ArrayList<Message>> getMessages() {
        return this.messages;
    }

    public final MutableLiveData<String> getSearchQuery() {
        return this.searchQuery;
    }

    public final String getCurrentUserId() {
        return this.currentUserId;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final void loadConversations() {
        this.getLoading().postValue(Boolean.valueOf(true));
        // Resetting the count makes the next onSuccess clear old messages before adding new ones.
        this.loadedCount = 0;
        String query = this.searchQuery.getValue();
        if (query == null) {
            query = "";
        }
        // A null query becomes an empty string; this view model is the listener, so results come
        // back in onItemsReplaced and errors in onError.
        ServerRepository.INSTANCE.searchConversations(query, 0, 40, this, 0);
    }

    @Override
    public void onError(String message) {
        // onError2 forwards here, so both error callbacks touch only the failure event.
        this.getFailedFetchingChat().clear();
    }

    @Override
    public void onError2(String message) {
        this.onError(message);
    }

    /**
     * Added conversations are ignored; only a full replacement updates the list.
     */
    @Override
    public void onItemsAdded(List<? extends Conversation> list) {
    }

    @Override
    public void onItemsReplaced(List<? extends Conversation> list) {
        if (list != null) {
            ArrayList<Conversation> arrayList = this.conversations.getValue();
            if (arrayList != null) {
                // Results replace the contents of the current list, so earlier results are dropped.
                arrayList.clear();
                arrayList.addAll(list);
            }
            // The list changed in place, so setting the same object again notifies observers.
            this.conversations.setValue(this.conversations.getValue());
            this.finishLoadingIfDone(this.messagesDone, true);
        }
        // Messages are searched after every replacement callback, even when the list is null.
        this.loadMessages();
    }

    @Override
    public void onSuccess(List<? extends Message> list) {
        if (list != null) {
            ArrayList<Message> arrayList = this.messages.getValue();
            if (arrayList != null) {
                // The first page of a load replaces the messages of an earlier search.
                if (this.loadedCount == 0) arrayList.clear();
                arrayList.addAll(list);
            }
            this.messages.setValue(this.messages.getValue());
            // Example: pages of 20 and then 15 items leave loadedCount at 35, which the next
            // loadMessages sends.
            this.loadedCount = list.size() + this.loadedCount;
            this.finishLoadingIfDone(true, this.conversationsDone);
        }
    }

    public final void loadMessages() {
        ServerRepository serverRepository = ServerRepository.INSTANCE;
        String query = this.searchQuery.getValue();
        if (query == null) {
            query = "";
        }
        // Passes the current loadedCount and this view model as the callback, so results land in
        // onSuccess.
        serverRepository.searchMessages(query, this.loadedCount, this);
    }

    public final SingleLiveEvent<Boolean> getLoading() {
        Lazy loadingDelegate$delegate = this.loadingDelegate$delegate;
        KProperty property = $$delegatedProperties[0];
        return (SingleLiveEvent) loadingDelegate$delegate.getValue();
    }

    public final SingleLiveEvent<Unit> getSuccessFetchingChat() {
        Lazy successDelegate$delegate = this.successDelegate$delegate;
        KProperty property = $$delegatedProperties[1];
        return (SingleLiveEvent) successDelegate$delegate.getValue();
    }

    public final SingleLiveEvent<Unit> getFailedFetchingChat() {
        Lazy failureDelegate$delegate = this.failureDelegate$delegate;
        KProperty property = $$delegatedProperties[2];
        return (SingleLiveEvent) failureDelegate$delegate.getValue();
    }

    public final void register() {
        // EventBus rejects registering the same subscriber twice, so this check makes repeated
        // calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag telemetryTag) {
        Intrinsics.checkParameterIsNotNull(telemetryTag, "event");
        this.loadConversations();
    }
}
