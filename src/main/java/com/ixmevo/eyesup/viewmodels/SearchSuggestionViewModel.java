/*
 * Drives a search screen in three modes kept in searchMode: 0 for saved suggestions, 1 for users
 * and 2 for hashtags. search() clears every result list, resets offset and picks the mode from the
 * query: empty goes to fetchSearchSuggestions, a leading '#' to searchHashtags with the text after
 * it, and anything else to findUsers. Results come back through three callbacks that append to the
 * matching LiveData list and advance the shared offset. reload() then uses that offset to fetch
 * the next page in the same mode. A TelemetryTag event on the default EventBus reruns the current
 * query or, if there is none, refetches the suggestions.
 */
package com.ixmevo.eyesup.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.SearchHashtag;
import com.ixmevo.eyesup.models.data.SearchSuggestion;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.screens.views.MarkerView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SearchSuggestionViewModel
        extends ViewModel
        implements Callbacks.ListCallback<SearchSuggestion> {

    public static final SearchSuggestionViewModel.Companion Companion;
    private MutableLiveData<ArrayList<SearchSuggestion>> suggestions = new MutableLiveData<>();

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * Paging offset shared by all modes; each success handler adds its page size, and search()
     * sets it back to 0, so a new query always starts from the first page.
     */
    private int offset;

    private MarkerView screen;
    private MutableLiveData<ArrayList<SearchHashtag>> hashtags = new MutableLiveData<>();
    private MutableLiveData<ArrayList<User>> users = new MutableLiveData<>();
    private MutableLiveData<String> searchQuery = new MutableLiveData<>();
    private boolean isSuggestion;

    public final MutableLiveData<ArrayList<SearchHashtag>> getHashtags() {
        return hashtags;
    }

    /**
     * Set only by search() and read by reload(); it stays 0 after construction.
     */
    private int searchMode;

    @Override
    public void onError(String error) {
        this.suggestionsFailedEvent.clear();
    }

    @Override
    public void onSuccess(List<? extends SearchSuggestion> suggestions) {
        if (suggestions != null) {
            // Adds the page to the list already held and sets that same list back so observers are
            // notified. If no list is held, the page is lost, but offset still advances.
            ArrayList<SearchSuggestion> current = this.suggestions.getValue();
            if (current != null) {
                current.addAll(suggestions);
            }
            MutableLiveData<ArrayList<SearchSuggestion>> liveData = this.suggestions;
            liveData.setValue(this.suggestions.getValue());
            // For example, two pages of 20 leave offset at 40 for the next request.
            this.offset += suggestions.size();
        }
    }

    public final MutableLiveData<String> getSearchQuery() {
        return searchQuery;
    }

    private SingleLiveEvent<Unit> suggestionsFailedEvent = new SingleLiveEvent<Unit>();
    private SingleLiveEvent<Unit> hashtagsFailedEvent = new SingleLiveEvent<Unit>();

    private final Callbacks.ListChangeListener<User> userCallback;
    private final Callbacks.ListCallback hashtagCallback;

    // Default-argument bridge: bit 2 of the mask leaves isSuggestion at false
    static void searchUsers$default(SearchSuggestionViewModel model, String query, boolean isSuggestion, int mask, Object marker) {
        model.searchUsers(query, (mask & 2) != 0 ? false : isSuggestion);
    }

    private final void searchUsers(String query, boolean isSuggestion) {
        this.isSuggestion = isSuggestion;
        int currentOffset = this.offset;
        // Results arrive in userCallback; the offset is 0 right after search() and larger on
        // reload().
        ServerRepository.INSTANCE.findUsers(2, query, null, currentOffset, userCallback, null);
    }

    private final void searchHashtags(String query) {
        int currentOffset = this.offset;
        // Results arrive in hashtagCallback, which advances the same shared offset.
        ServerRepository.INSTANCE.searchHashtags(query, currentOffset, hashtagCallback);
    }

    private final void subscribeToRepository() {
        // Results come back to this object's onSuccess and onError.
        ServerRepository.INSTANCE.fetchSearchSuggestions((Callbacks.ListCallback)this);
    }

    public final MutableLiveData<ArrayList<SearchSuggestion>> getSuggestions() {
        return this.suggestions;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final void saveSuggestion(SearchSuggestion query) {
        Intrinsics.checkParameterIsNotNull(query, "query");
        ServerRepository.INSTANCE.saveSearch(query);
    }

    public final void setScreen(MarkerView screen) {
        this.screen = screen;
    }

    public final void saveCurrentQuery(boolean shouldSave) {
        // An unset query becomes an empty string; the repository is called only when shouldSave is
        // true.
        String text = searchQuery.getValue();
        if (text == null) {
            text = "";
        }

        // Mask 14 leaves the second to fourth arguments at their defaults
        SearchSuggestion query = new SearchSuggestion(text, null, 0, null, 14, null);
        if (shouldSave) {
            this.saveSuggestion(query);
        }

    }

    public final void search(String query) {
        // Clearing first keeps results of an earlier query out of the new one. searchQuery is
        // written only when it differs, because setValue would otherwise notify observers again
        // with the same text.
        this.resetResults();
        if (!Intrinsics.areEqual((Object) query, (Object) searchQuery.getValue())) {
            searchQuery.setValue(query);
        }

        offset = 0;
        // TextUtils.isEmpty is true for null as well, so query is non-null in the else branch.
        if (TextUtils.isEmpty((CharSequence)query)) {
            searchMode = 0;
            subscribeToRepository();
        } else {
            if (query == null) {
                Intrinsics.throwNpe();
            }
            if (query.charAt(0) == '#') {
                searchMode = 2;
                // Keeps the text after the first '#', e.g. "#sunset" gives "sunset" and "##a"
                // gives "#a".
                String tag = StringsKt.substringAfter(query, '#', query);
                searchHashtags(tag);
            } else {
                searchMode = 1;
                searchUsers$default(this, query, false, 2, (Object)null);
            }
        }
    }

    public final MutableLiveData<ArrayList<User>> getUsers() {
        return this.users;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final int getSearchMode() {
        return this.searchMode;
    }

    public final SingleLiveEvent<Unit> getSuggestionsFailedEvent() {
        return suggestionsFailedEvent;
    }

    public final SingleLiveEvent<Unit> getHashtagsFailedEvent() {
        return hashtagsFailedEvent;
    }

    /**
     * Uses fresh empty lists so the success handlers have a list to append to; setValue means this
     * must run on the main thread.
     */
    public final void resetResults() {
        users.setValue(new ArrayList());
        hashtags.setValue(new ArrayList());
        suggestions.setValue(new ArrayList());
    }

    /**
     * Fetches the next page from the current offset and appends it to the shown list; mode 0 does
     * nothing. An unset searchQuery throws a NullPointerException.
     */
    public final void reload() {
        switch(this.searchMode) {
            case 1:
                String query = (String)this.searchQuery.getValue();
                if (query == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(query, "searchQuery.value!!");
                searchUsers(query, true);
                break;
            case 2:
                String hashtagQuery = (String)this.searchQuery.getValue();
                if (hashtagQuery == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(hashtagQuery, "searchQuery.value!!");
                String tag = StringsKt.substringAfter(hashtagQuery, '#', hashtagQuery);
                searchHashtags(tag);
        }

    }

    /**
     * The shown suggestions are emptied at once, without waiting for the repository.
     */
    public final void clearHistory() {
        ServerRepository.INSTANCE.clearCache();
        this.suggestions.setValue(new ArrayList());
    }

    public final void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(SearchSuggestionViewModel.this)) {
            EventBus.getDefault()
              .register(SearchSuggestionViewModel.this);
        }

    }

    public final void unregisterEventBus() {
        EventBus.getDefault()
          .unregister(SearchSuggestionViewModel.this);
    }
    @Subscribe(
         threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        // A non-empty query reruns search() from offset 0; otherwise the suggestions list is
        // emptied and fetched again.
        if (this.searchQuery != null) {
            String query = (String)this.searchQuery.getValue();
            if (query != null) {
                boolean hasQuery = ((CharSequence)query).length() > 0;
                if (hasQuery) {
                    this.search((String)this.searchQuery.getValue());
                    return;
                }
            }
        }

        this.suggestions.setValue(new ArrayList());
        this.subscribeToRepository();
    }

    static {
        Companion = new SearchSuggestionViewModel.Companion((kotlin.jvm.internal.DefaultConstructorMarker)null);
    }

   /**
    * Starts with empty lists and requests suggestions straight away, which matches searchMode's
    * initial 0. The repository call needs only this object, not the callbacks built below.
    */
   public SearchSuggestionViewModel() {
      super();
      this.resetResults();
      this.subscribeToRepository();
      this.userCallback = (Callbacks.ListChangeListener)(new Callbacks.ListChangeListener<User>() {
         @Override
         public void onItemsAdded(List<? extends User> objects) {
            SearchSuggestionViewModel.this.getSuggestionsFailedEvent().clear();
         }

         @Override
         public void onItemsReplaced(List<? extends User> objects) {
            // Appends user results with the same append-then-set step as onSuccess and advances
            // the shared offset.
            if (objects != null) {
               ArrayList list = SearchSuggestionViewModel.this.getUsers().getValue();
               if (list != null) {
                  list.addAll((Collection)objects);
               }

               SearchSuggestionViewModel.this.getUsers().setValue(SearchSuggestionViewModel.this.getUsers().getValue());
               SearchSuggestionViewModel.this.setOffset(SearchSuggestionViewModel.this.getOffset() + objects.size());
            }
         }

         @Override
         public void onError2(String error) {
            SingleLiveEvent event;
            // isSuggestion is false for searches started by search() and true for reload(), so a
            // failed user reload calls clear() on hashtagsFailedEvent instead.
            event = !SearchSuggestionViewModel.this.isSuggestion ? SearchSuggestionViewModel.this.getSuggestionsFailedEvent() : SearchSuggestionViewModel.this.getHashtagsFailedEvent();
            event.clear();
         }
      });
      this.hashtagCallback = (Callbacks.ListCallback)(new Callbacks.ListCallback() {
         @Override
         public void onSuccess(List suggestions) {
            // Same append-then-set step as onSuccess, applied to the hashtags list.
            if (suggestions != null) {
               ArrayList list = SearchSuggestionViewModel.this.getHashtags().getValue();
               if (list != null) {
                  list.addAll((Collection)suggestions);
               }

               SearchSuggestionViewModel.this.getHashtags().setValue(SearchSuggestionViewModel.this.getHashtags().getValue());
               SearchSuggestionViewModel.this.setOffset(SearchSuggestionViewModel.this.getOffset() + suggestions.size());
            }
         }

         @Override
         public void onError(String message) {
            SearchSuggestionViewModel.this.getSuggestionsFailedEvent().clear();
         }
      });
   }

}
