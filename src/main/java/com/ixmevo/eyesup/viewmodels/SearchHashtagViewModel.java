/*
 * Holds hashtag search results for a screen and fetches them from the server one page at a time.
 * fetchHashTags sends the current searchQuery and the running resultCount to ServerRepository with
 * this object as the callback. onSuccess and onError then publish the results and outcome flags
 * through LiveData, which is safe from any thread because postValue is used. The three
 * SingleLiveEvent flags are created lazily on first access. While registered on the default
 * EventBus, each TelemetryTag event starts another fetch, so searchQuery must hold a value before
 * that happens.
 */
package com.ixmevo.eyesup.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.SearchHashtag;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SearchHashtagViewModel
        extends ViewModel
        implements Callbacks.ListCallback {

    private MutableLiveData<ArrayList<SearchHashtag>> hashtags = new MutableLiveData<>();
    private MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private String lastQuery = "";

    public final MutableLiveData<ArrayList<SearchHashtag>> getHashtags() {
        return hashtags;
    }

    /**
     * Number of results received so far, used as the offset of the next search, e.g. 20 and then
     * 40 after two pages of 20; nothing here resets it.
     */
    private int resultCount;
    private final kotlin.Lazy loading$delegate;
    private final kotlin.Lazy successFetchingHashTags$delegate;
    private final kotlin.Lazy failedFetchingHashTags$delegate;

    @Override
    public void onError(String error) {
        // The error text is not passed on; observers learn only that the fetch failed.
        getFailedFetchingHashTags().postValue(true);
    }

    @Override
    public void onSuccess(List list) {
        if (list != null) {
            // Each page replaces the hashtags value with a copy of that page alone rather than
            // adding to earlier pages; a null list posts nothing, not even a failure.
            hashtags.postValue(new ArrayList(list));
            resultCount += list.size();
            getSuccessFetchingHashTags().postValue(true);
        }
    }

    public final MutableLiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public SearchHashtagViewModel() {
        super();
        loading$delegate = kotlin.LazyKt.lazy(LoadingEventFactory.INSTANCE);
        successFetchingHashTags$delegate = kotlin.LazyKt
                .lazy(SuccessFlagEventFactory.INSTANCE);
        failedFetchingHashTags$delegate = kotlin.LazyKt
                .lazy(FailedEventFactory.INSTANCE);
        hashtags.setValue(new ArrayList());
    }

    public final SingleLiveEvent<Boolean> getLoading() {
        return (SingleLiveEvent<Boolean>) this.loading$delegate.getValue();
    }

    public final SingleLiveEvent<Boolean> getSuccessFetchingHashTags() {
        return (SingleLiveEvent<Boolean>) this.successFetchingHashTags$delegate.getValue();
    }

    public final SingleLiveEvent<Boolean> getFailedFetchingHashTags() {
        return (SingleLiveEvent<Boolean>) this.failedFetchingHashTags$delegate.getValue();
    }

    public final void fetchHashTags() {
        getLoading().postValue(true);
        ServerRepository repository = ServerRepository.INSTANCE;
        // Loading is already posted before this point; an unset query then throws a
        // NullPointerException.
        String query = (String) this.searchQuery.getValue();
        if (query == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(query, "searchQuery.value!!");
        repository.searchHashtags(query, this.resultCount, (Callbacks.ListCallback) this);
    }

    public final void registerEventBus() {
        // The check stops a second call from throwing, since EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(SearchHashtagViewModel.this)) {
            EventBus.getDefault()
              .register(SearchHashtagViewModel.this);
        }

    }

    public final void unregisterEventBus() {
        EventBus.getDefault()
          .unregister(SearchHashtagViewModel.this);
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread after the posting call returns.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        this.fetchHashTags();
    }
}
