/*
 * Presenter for a paged list of users tied to referenceId, with text search. With no query, pages
 * come from fetchLikers; with a query they come from fetchUsersByText, using type 8 for friends
 * and type 5 otherwise. Every request goes through createUserObserver, which passes each page to
 * UserView and advances offset by the page's size. offset and query are shared state: refreshes
 * and new queries reset offset to 0, while pull-loads continue from it. EventBus events redraw
 * friend rows and reload after a socket connect, and the constructor requires a signed-in user.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;
import android.text.TextUtils;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.repository.SocialFacade;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.events.FriendUpdateEvent;
import com.ixmevo.eyesup.screens.views.UserView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class UserListPresenter2
        implements EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.RefreshEventListener, EyesUpSearchView.SearchListener, Callbacks.ResultCallback<User> {

    private final UserView view;
    private final String referenceId;
    /**
     * Chooses between loadFriends and loadFollowers for text searches and is passed to fetchLikers
     * for unfiltered lists.
     */
    private final boolean showFriends;
    private final int pageSize;
    private final SocialFacade friendSource;
    private final SocialFacade followSource;
    /**
     * Number of users already received for the current query; it is the starting point of the next
     * page request.
     */
    private int offset;
    private String query;
    private final String currentUserId;
    private final Lifecycle lifecycle;

    public UserListPresenter2(UserView view, String referenceId, boolean showFriends, int pageSize, Lifecycle lifecycle) {
        this.view = view;
        this.referenceId = referenceId;
        this.showFriends = showFriends;
        this.pageSize = pageSize;
        this.lifecycle = lifecycle;
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        String _id = currentUser != null ? currentUser.get_id() : null;
        // A missing current user and a user without an id both end in a NullPointerException, so
        // the presenter cannot be built when no one is signed in.
        if (_id == null) {
            throw new NullPointerException();
        }
        this.currentUserId = _id;
        this.friendSource = new SocialFacade();
        this.followSource = new SocialFacade();
        this.query = "";
    }

    private final void loadList(boolean refresh) {
        if (this.showFriends) {
            this.loadFriends(refresh);
        } else {
            this.loadFollowers(refresh);
        }
    }

    /**
     * This method is reached only when showFriends is false, so referenceId goes in the third
     * argument and the fourth is null. The request uses friendSource, like loadFriends, with type
     * 5.
     */
    private final void loadFollowers(final boolean refresh) {
        this.friendSource
                .fetchUsersByText(
                        5,
                        this.query,
                        this.showFriends ? null : this.referenceId,
                        this.showFriends ? this.referenceId : null,
                        this.offset
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public final void accept(Disposable d) {
                        UserListPresenter2.this.view.setLoading(refresh);
                    }
                })
                .subscribeWith(this.createUserObserver(refresh));
    }

    /**
     * Unlike the other loads, this one has no doOnSubscribe, so setLoading is not called for
     * friend searches.
     */
    private final void loadFriends(boolean refresh) {
        this.friendSource
                .fetchUsersByText(
                        8,
                        this.query,
                        null,
                        this.referenceId,
                        this.offset
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this.createUserObserver(refresh));
    }

    /**
     * The refresh argument is true for pull-loads of later pages and false for first pages from
     * onRefresh2. Every path ends in onComplete, which hides progress and recomputes the
     * refreshing state.
     */
    private final Observer<List<User>> createUserObserver(final boolean refresh) {
        final Object observer = new Observer<List<? extends User>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (UserListPresenter2.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    UserListPresenter2.this.view.setLevel(R.string.errorMessageSomethingWentWrong);
                    UserListPresenter2.this.view.showEmpty2();
                }

            }

            @Override
            public void onNext(List<? extends User> item) {
                if (UserListPresenter2.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    UserListPresenter2.this.view.setRefreshing(true);
                    int size = item.size();
                    // A non-empty first page goes to showUsersWithFlag and then to showUsers; a
                    // later page goes to showUsers only.
                    if (size > 0 && !refresh) {
                        UserListPresenter2.this.view.showUsersWithFlag(true, item);
                    } else if (size > 0 && refresh) {
                        ;
                    }

                    UserListPresenter2.this.view.showUsers(item);
                    if (!refresh && size == 0) {
                        // An empty first page still calls showUsersWithFlag, with an empty list.
                        UserListPresenter2.this.view.showUsersWithFlag(true, (List) (new ArrayList()));
                    }

                    // For example, offset 20 and a page of 10 users give offset 30, so the next
                    // pull-load asks from 30. An empty page leaves offset where it was.
                    int newOffset = UserListPresenter2.this.getOffset() + size;
                    UserListPresenter2.this.setOffset(newOffset);
                }

            }

            @Override
            public void onComplete() {
                if (UserListPresenter2.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    UserListPresenter2.this.view.hideProgress();
                    UserListPresenter2.this.view.showEmpty2();
                    // fewer items than pageSize means there is nothing more to load
                    UserListPresenter2.this.view.setRefreshing(UserListPresenter2.this.view.getCount() >= UserListPresenter2.this.pageSize);
                }

            }
        };
        return (Observer) observer;
    }

    @Override
    public void onPullLoad() {
        // A pull-load fetches the next page from the current offset; the empty or non-empty query
        // picks the same source that loaded the first page.
        if (TextUtils.isEmpty((CharSequence) this.query)) {
            this.fetchUsers(true);
        } else {
            this.loadList(true);
        }
    }

    public final void setOffset(int i) {
        this.offset = i;
    }

    @Override
    public void onResult(User user) {
        // A null user is ignored, so no row update is attempted.
        if (this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) && user != null) {
            // The followed user's row is redrawn with its new state.
            this.view.updateUser(user, false);
        }
    }

    @Override
    public void onError2(String message) {
        if (this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            this.view.setLevel(R.string.failed_follow);
        }
    }

    /**
     * fetchLikers receives showFriends directly and pages by offset; the caller must set offset
     * beforehand, as onRefresh2 and onPullLoad do.
     */
    public final void fetchUsers(final boolean refresh) {
        this.friendSource
                .fetchLikers(
                        this.referenceId,
                        this.showFriends,
                        this.offset
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public final void accept(Disposable d) {
                        UserListPresenter2.this.view.setLoading(refresh);
                        UserListPresenter2.this.view.setRefreshing(true);
                    }
                })
                .subscribeWith(this.createUserObserver(refresh));
    }

    @Override
    public void onClearClicked() {
    }

    /**
     * offset is reset so the replacing load starts from the first page of the new query.
     */
    @Override
    public void onSearchQueryChanged(String query, boolean shouldRefresh) {
        this.query = query;
        this.offset = 0;
        this.onRefresh2();
    }

    public final void followUser(String userId, boolean flag) {
        // This presenter is the callback, so the outcome of the follow request arrives in onResult
        // or onError2.
        this.followSource.fetchUserByFlag(userId, flag, this);
    }

    public final String getCurrentUserId() {
        return this.currentUserId;
    }

    @Override
    public void onRefresh2() {
        // Resetting to 0 makes this load the first page, which createUserObserver handles with
        // refresh false.
        this.offset = 0;
        if (TextUtils.isEmpty((CharSequence) this.query)) {
            this.fetchUsers(false);
        } else {
            this.loadList(false);
        }

    }

    @Override
    public void onSearchSubmitted(String query) {
    }

    public final int getOffset() {
        return this.offset;
    }

    /**
     * No request is made here; the list loads later, through onRefresh2 or the socket event.
     * Registering while already registered makes EventBus throw.
     */
    public final void reload() {
        this.view.initViews();
        this.offset = 0;
        this.register();
    }

    public final void register() {
        EventBus.getDefault().register(this);
    }

    public final void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public final Lifecycle getLifecycle() {
        return this.lifecycle;
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onFriendUpdateEvent(FriendUpdateEvent event) {
        if (this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            // The update flag is true here, while onResult passes false for the same view call.
            this.view.updateUser(event.getUser(), true);
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onRefresh(TelemetryTag event) {
        // A socket connect event shows progress and reloads from the first page, without checking
        // the lifecycle.
        this.view.showProgress();
        this.onRefresh2();
    }
    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Progress is hidden only when the event reports the flag as disabled.
        if (!event.isEnabled()) {
            this.view.hideProgress();
        }

    }
}
