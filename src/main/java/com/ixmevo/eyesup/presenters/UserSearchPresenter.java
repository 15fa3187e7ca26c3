/*
 * Drives a user list screen through UsersView. Each load runs either the friends page source
 * (empty query) or the text search on an io thread, then hands the result to the view on the main
 * thread. restart, loadUsers and searchUsers with newSearch set reset offset to 0 and replace the
 * list. onPullLoad and searchUsers without newSearch append from the current offset. requestId and
 * the lifecycle check gate the result, error and completion callbacks, so only the newest request
 * writes to a view that still exists. Between register and unregister, EventBus events switch the
 * connection banner, and a reconnect reloads the list.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.text.TextUtils;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.repository.SocialFacade;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.screens.views.UsersView;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the current user's friends for a new conversation (NewConversationActivity). An empty query
 * pages the friends list, any other text searches among the friends. offset counts the users
 * already received and goes back to 0 whenever the list starts over; requestId lets a newer query
 * drop the answer of an older one.
 */
public final class UserSearchPresenter implements EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.RefreshEventListener {
    /**
     * Not sent to the server; it only judges whether a page was full. A page of 20 or more users
     * tells the view that more may follow.
     */
    private static final int PAGE_SIZE = 20;
    private final Context context;
    private final UsersView view;
    private final Lifecycle lifecycle;
    private final SocialFacade friendSource = new SocialFacade();
    private final String currentUserId;
    private String query = "";
    /**
     * Passed as the paging offset of each fetch and advanced by each accepted result. Only
     * loadUsers and a new search put it back to 0.
     */
    private int offset;
    /**
     * Grows by one on every load, so only callbacks whose captured id still equals it reach the
     * view.
     */
    private int requestId;

    public UserSearchPresenter(Context context, UsersView view, Lifecycle lifecycle) {
        this.context = context;
        this.view = view;
        this.lifecycle = lifecycle;
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        // Without a current user, or without an id, the fetch calls receive an empty id instead of
        // null.
        String id = currentUser != null ? currentUser.get_id() : null;
        this.currentUserId = id != null ? id : "";
    }

    /**
     * Sets the screen up and loads the first page.
     */
    public void restart() {
        this.view.setupToolbar();
        this.query = "";
        this.loadUsers();
    }

    /**
     * Starts the list over from the first page of the current query.
     */
    public void loadUsers() {
        this.offset = 0;
        this.load(false);
    }

    public void searchUsers(String text, boolean newSearch) {
        // The text is trimmed, so whitespace-only input leaves the query empty and load falls back
        // to paging the friends list.
        this.query = text.trim();
        if (newSearch) {
            this.offset = 0;
        }
        // A new search replaces the list from offset 0. Otherwise the same query continues and
        // appends. For example, after two full pages of "ann" the offset is 40, and the next call
        // with newSearch false asks from 40.
        this.load(!newSearch);
    }

    public void showUserDetail(User user) {
        this.view.showUser(user);
    }

    public void onToolbarButtonClick(int viewId) {
        if (viewId == R.id.toolbarLeftButton) {
            this.view.finish();
        }
    }

    @Override
    public void onPullLoad() {
        this.load(true);
    }

    @Override
    public void onRefresh2() {
        this.loadUsers();
    }

    private void load(final boolean append) {
        // Captured before the fetch starts. If load #3 is still running when load #4 starts, #3's
        // answer sees 3 != 4 and is dropped.
        final int id = ++this.requestId;
        Observable<List<User>> source = TextUtils.isEmpty(this.query)
                ? this.friendSource.fetchUsers(this.currentUserId, true, this.offset)
                : this.friendSource.fetchUsersByText(8, this.query, null, this.currentUserId, this.offset);
        // The view learns whether this is an append before the request is subscribed.
        this.view.setLoading(append);
        // The work runs on an io thread, but every Observer callback runs on the main thread, so
        // view calls and the offset and requestId reads and writes happen there.
        source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<User>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<User> users) {
                        if (id != UserSearchPresenter.this.requestId || !isActive()) {
                            return;
                        }
                        // A full page means the server may hold more.
                        boolean hasMore = users.size() >= PAGE_SIZE;
                        if (append) {
                            UserSearchPresenter.this.view.appendUsers(users, hasMore, false);
                        } else {
                            UserSearchPresenter.this.view.showUsers(users, hasMore, false);
                        }
                        // This runs on replace as well as on append, because a replace starts from
                        // offset 0. For example, pages of 20 and then 7 leave offset at 27, and
                        // hasMore false on the last page.
                        UserSearchPresenter.this.offset += users.size();
                        UserSearchPresenter.this.view.setRefreshing3(hasMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stale and current errors are both printed; only the latest request of a
                        // live screen updates the view.
                        e.printStackTrace();
                        if (id == UserSearchPresenter.this.requestId && isActive()) {
                            UserSearchPresenter.this.view.hideEmpty();
                            UserSearchPresenter.this.view.showError(UserSearchPresenter.this.context.getString(R.string.errorMessageSomethingWentWrong));
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Completion hides the empty state only for the newest request while the
                        // screen is alive.
                        if (id == UserSearchPresenter.this.requestId && isActive()) {
                            UserSearchPresenter.this.view.hideEmpty();
                        }
                    }
                });
    }

    private boolean isActive() {
        // True for CREATED, STARTED and RESUMED, and false once the lifecycle reaches DESTROYED.
        // Callbacks for a destroyed screen are therefore ignored.
        return this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED);
    }

    /**
     * Paired with unregister; EventBus rejects registering the same subscriber twice.
     */
    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The socket is back: the connected state is shown and the list starts over.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSocketCompletelyConnected(TelemetryTag event) {
        this.view.showConnectedState();
        this.loadUsers();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the post comes from it. Only an
     * event reporting not enabled changes the view; enabled ones are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSocketCompletelyDisconnected(TelemetryFlag event) {
        if (!event.isEnabled()) {
            this.view.showDisconnectedState();
        }
    }
}
