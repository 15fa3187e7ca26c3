/*
 * Backs a user search screen: it runs queries through ServerRepository, keeps the matching users
 * in a mutable list held by usersLiveData, and keeps follow state in step with EventBus friend
 * updates. search chooses between a query deferred by 400 ms, an immediate query, and clearing the
 * list. Results come back through onItemsAdded and onItemsReplaced, which drop excluded users;
 * only onItemsReplaced advances loadedCount. Follow toggles either post an unfollow-dialog event
 * or call SocialFacade, whose reply is merged back by replaceUser. The constructor registers on
 * the EventBus, so a matching unregisterEventBus call is needed to stop deliveries.
 */
package com.ixmevo.eyesup.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.FriendsAdapter;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.events.FriendUpdateEvent;
import com.ixmevo.eyesup.repository.SocialFacade;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.utils.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SearchUsersViewModel extends ViewModel implements FriendsAdapter.FriendActionListener, Callbacks.ListChangeListener<User> {
    private final SocialFacade friendRepository = new SocialFacade();

    /**
     * Holds the accumulated result list; handlers change the ArrayList in place and then set it
     * again so observers are notified.
     */
    private MutableLiveData<ArrayList<User>> usersLiveData = new MutableLiveData<>();

    public final MutableLiveData<ArrayList<User>> getSearchUsers() {
        return usersLiveData;
    }

    /**
     * In search mode, receives only the filtered latest page instead of the whole list.
     */
    private MutableLiveData<List<User>> pagedUsersLiveData = new MutableLiveData<>();

    public final MutableLiveData<List<User>> getPagedUsers() {
        return pagedUsersLiveData;
    }

    /**
     * Posted with a user after replaceUser swaps it into the list, so observers can refresh one
     * entry instead of the whole list.
     */
    private MutableLiveData<User> updatedUserLiveData = new MutableLiveData<>();

    public final MutableLiveData<User> getUpdatedUser() {
        return updatedUserLiveData;
    }

    /**
     * Holds the query text; search reads it on each call, and a null or empty value clears the
     * results.
     */
    private MutableLiveData<String> searchQueryLiveData = new MutableLiveData<>();

    public final MutableLiveData<String> getSearchQuery() {
        return searchQueryLiveData;
    }

    /**
     * Carries a string resource id, not message text.
     */
    private MutableLiveData<Integer> messageLiveData = new MutableLiveData<>();

    public final MutableLiveData<Integer> getMessage() {
        return messageLiveData;
    }

    /**
     * Number of users received so far, passed to findUsers; it grows by each replaced page's size
     * and changes otherwise only through setLoadedCount.
     */
    private int loadedCount;
    /**
     * Stays empty when no user is signed in at construction; friend updates for this id are
     * ignored.
     */
    private String currentUserId = "";
    /**
     * Users hidden from results; it must not be null when results arrive, because the filter loops
     * throw on null.
     */
    private ArrayList<User> excludedUsers = new ArrayList<>();
    /**
     * Records the flag of the last search so onItemsReplaced knows whether to publish a single
     * page or the full list.
     */
    private boolean searchMode;

    /**
     * Runs the query-driven search after its delay.
     */
    private final DelayedTaskScheduler backgroundExecutor = new DelayedTaskScheduler();

    public SearchUsersViewModel() {
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        if (currentUser != null) {
            String id = currentUser.get_id();
            if (id == null) {
                throw new NullPointerException();
            }
            currentUserId = id;
        }
        // Both lists start empty and non-null, so the result handlers can append to them in place.
        usersLiveData.setValue(new ArrayList<>());
        pagedUsersLiveData.setValue(new ArrayList<>());
        registerEventBus();
    }

    public final int getLoadedCount() {
        return loadedCount;
    }

    public final void setLoadedCount(int loadedCount) {
        this.loadedCount = loadedCount;
    }

    public final String getCurrentUserId() {
        return currentUserId;
    }

    public final void setExcludedUsers(ArrayList<User> users) {
        this.excludedUsers = users;
    }

    /**
     * Each event is built by its factory on first access and then reused.
     */
    private final Lazy<SingleLiveEvent<Boolean>> loading = LazyKt.lazy(LoadingEventFactory.INSTANCE);
    private final Lazy<SingleLiveEvent<Boolean>> successFetchingUsers = LazyKt.lazy(SuccessFetchingEventFactory.INSTANCE);
    private final Lazy<SingleLiveEvent<Boolean>> failedFetchingUsers = LazyKt.lazy(FailedFetchingEventFactory.INSTANCE);
    private final Lazy<SingleLiveEvent<User>> showUnfollowDialog = LazyKt.lazy(ShowUnfollowDialogEventFactory.INSTANCE);

    public final SingleLiveEvent<Boolean> loading() {
        return loading.getValue();
    }

    public final SingleLiveEvent<Boolean> successFetchingUsers() {
        return successFetchingUsers.getValue();
    }

    /**
     * Event fired when fetching users failed.
     */
    public final SingleLiveEvent<Boolean> failedFetchingUsers() {
        return failedFetchingUsers.getValue();
    }

    /**
     * Event asking to show the unfollow dialog for a user.
     */
    public final SingleLiveEvent<User> showUnfollowDialog() {
        return showUnfollowDialog.getValue();
    }

    public final void registerEventBus() {
        // register only once
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onFriendUpdateEvent(FriendUpdateEvent event) {
        User updateUser = event.getUser();
        // Updates about the signed-in user are ignored. Any other user replaces an entry only if
        // replaceUser finds it by indexOf, so User.equals decides the match.
        if (!currentUserId.equals(updateUser.get_id())) {
            replaceUser(updateUser);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        // Once the socket reports connected, the current query runs again at once: mask 1 forces
        // useSearchQuery to false, so search takes the immediate branch.
        searchWithDefaults(this, false, 1, null);
    }

    @Override
    public void onFriendAction(User user, boolean status) {
        // Following happens right away. Unfollowing only posts the user to showUnfollowDialog and
        // changes nothing here.
        if (status) {
            updateFollowing(user, status);
        } else {
            showUnfollowDialog().postValue(user);
        }
    }

    @Override
    public void onError2(String message) {
        // The server text is ignored and the generic message is shown; setValue, unlike postValue,
        // must run on the main thread.
        messageLiveData.setValue(R.string.errorMessageSomethingWentWrong);
        failedFetchingUsers().postValue(true);
    }

    /**
     * Calls search, using false for useSearchQuery when bit 0 of defaultsMask is set.
     */
    public static void searchWithDefaults(SearchUsersViewModel model, boolean useSearchQuery, int defaultsMask, Object unused) {
        // Example: mask 1 with useSearchQuery true still calls search(false), while mask 0 passes
        // useSearchQuery through unchanged.
        model.search((defaultsMask & 1) != 0 ? false : useSearchQuery);
    }

    public final void search(boolean useSearchQuery) {
        // Stored before branching, so that the result handlers see the mode of this search.
        searchMode = useSearchQuery;
        if (useSearchQuery && !TextUtils.isEmpty(searchQueryLiveData.getValue())) {
            // The deferred branch posts loading false, while the immediate branch below posts
            // true.
            loading().postValue(false);
            backgroundExecutor.schedule(Void.class, new Runnable() {
                @Override
                public final void run() {
                    // The query is read again when the task runs, so the text present after the
                    // 400 ms wait is what gets sent; it may have become null in the meantime,
                    // hence the check.
                    String query = searchQueryLiveData.getValue();
                    if (query == null) {
                        throw new NullPointerException();
                    }
                    // loadedCount is read when the task runs, and results reach this object
                    // through its list listener methods.
                    ServerRepository.INSTANCE.findUsers(2, query, null, loadedCount,
                            SearchUsersViewModel.this, null);
                }
            }, 400L, TimeUnit.MILLISECONDS);
        } else if (!TextUtils.isEmpty(searchQueryLiveData.getValue())) {
            loading().postValue(true);
            String query = searchQueryLiveData.getValue();
            if (query == null) {
                throw new NullPointerException();
            }
            ServerRepository.INSTANCE.findUsers(2, query, null, loadedCount,
                    this, null);
        } else {
            // With no query, the list is cleared in place without notifying observers.
            ArrayList<User> users = usersLiveData.getValue();
            if (users != null) {
                users.clear();
            }
        }
    }

    public final void replaceUser(User user) {
        ArrayList<User> users = usersLiveData.getValue();
        // indexOf matches by User.equals, so the stored entry is replaced by the new object even
        // if its other fields differ.
        int index = users != null ? users.indexOf(user) : -1;
        if (index > -1 && usersLiveData.getValue() != null) {
            ArrayList<User> current = usersLiveData.getValue();
            if (current != null && !current.isEmpty()) {
                ArrayList<User> target = usersLiveData.getValue();
                if (target != null) {
                    // The list changes in place; only updatedUserLiveData is posted, and
                    // usersLiveData is not set again.
                    target.set(index, user);
                }
                updatedUserLiveData.postValue(user);
            }
        }
    }

    /**
     * Receives the user returned by fetchUserByFlag and merges it into the list; on error it only
     * shows the generic message, and the follow fields already set on the local User stay as they
     * are.
     */
    private final Callbacks.ResultCallback<User> searchCallback = new Callbacks.ResultCallback<User>() {
        @Override
        public void onResult(User result) {
            if (result != null) {
                replaceUser(result);
            }
        }

        @Override
        public void onError2(String error) {
            messageLiveData.setValue(R.string.errorMessageSomethingWentWrong);
        }
    };

    public final void updateFollowing(User user, boolean status) {
        user.setFollowing(status);
        Boolean follower = user.isFollower();
        // Friend is true only when following and the user already follows back. Example: status
        // true with isFollower null gives friend false.
        user.setFriend(status && (follower != null ? follower : false));
        String id = user.get_id();
        if (id == null) {
            throw new NullPointerException();
        }
        // status is passed on as the flag, and the reply goes to searchCallback.
        friendRepository.fetchUserByFlag(id, status, searchCallback);
    }

    @Override
    public void onItemsAdded(List<? extends User> items) {
        if (items != null) {
            // Appends filtered users, then sets the list again to notify observers; loadedCount
            // does not change here.
            ArrayList<User> users = usersLiveData.getValue();
            if (users != null) {
                // skip users that are excluded from the results
                List<User> filtered = new ArrayList<>();
                // contains uses User.equals, so the cost is the number of items times the number
                // of excluded users.
                for (User user : items) {
                    if (excludedUsers == null) {
                        throw new NullPointerException();
                    }
                    if (!excludedUsers.contains(user)) {
                        filtered.add(user);
                    }
                }
                users.addAll(filtered);
            }
            // set the same list again to notify observers
            usersLiveData.setValue(usersLiveData.getValue());
            // false marks an appended batch; onItemsReplaced posts true.
            successFetchingUsers().postValue(false);
        }
    }

    @Override
    public void onItemsReplaced(List<? extends User> items) {
        if (items != null) {
            ArrayList<User> users = usersLiveData.getValue();
            if (users != null) {
                List<User> filtered = new ArrayList<>();
                for (User user : items) {
                    if (excludedUsers == null) {
                        throw new NullPointerException();
                    }
                    if (!excludedUsers.contains(user)) {
                        filtered.add(user);
                    }
                }
                // Items are appended to the full list here as well, not swapped in, so the list
                // grows with every page.
                users.addAll(filtered);
            }
            // In search mode, observers get only this page through pagedUsersLiveData, and
            // usersLiveData is updated in place without a notification.
            if (searchMode) {
                List<User> filtered = new ArrayList<>();
                for (User user : items) {
                    if (excludedUsers == null) {
                        throw new NullPointerException();
                    }
                    if (!excludedUsers.contains(user)) {
                        filtered.add(user);
                    }
                }
                pagedUsersLiveData.setValue(filtered);
            } else {
                usersLiveData.setValue(usersLiveData.getValue());
            }
            // Counts every received item, excluded ones included: 20 items with 3 excluded adds
            // 20.
            loadedCount += items.size();
            successFetchingUsers().postValue(true);
        }
    }
}
