/*
 * Shows a searchable list of users for starting a new conversation, driven by a
 * UserSearchPresenter. onCreate creates the presenter, then restarts and registers it.
 * setupToolbar then builds the recycler, adapter and listeners, and hands the presenter to the
 * recycler as its pull and refresh listener. Typing schedules a delayed search through the
 * presenter. The presenter answers through the UsersView callbacks, which keep only available
 * users, feed the adapter and set the recycler's view state. Tapping a contact goes to the
 * presenter, and showUser then opens the chat and closes this screen.
 */
package com.ixmevo.eyesup.screens.activities;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.ContactListAdapter;
import com.ixmevo.eyesup.adapters.ListDividerDecoration;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.events.DashboardRedirectEvent;
import com.ixmevo.eyesup.presenters.UserSearchPresenter;
import com.ixmevo.eyesup.screens.views.UsersView;
import com.ixmevo.eyesup.utils.DelayedTaskScheduler;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public final class NewConversationActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ContactListAdapter.ContactListener, EyesUpRecyclerView.OnEmptyListener, UsersView {
    /**
     * Assigned in onCreate. Every read goes through a null check that throws an
     * uninitialized-property exception, so any path that uses it must run after onCreate.
     */
    private UserSearchPresenter presenter;
    /**
     * Created in setupToolbar. The UsersView callbacks allow it to be null and then count zero
     * items.
     */
    private ContactListAdapter adapter;
    /**
     * Map from view id to view, created on first use by _$_findCachedViewById.
     */
    private HashMap viewCache25;
    /**
     * Runs the delayed search task. It is reached from the anonymous text watcher through
     * getDelayedTaskRunner.
     */
    private final DelayedTaskScheduler delayedTaskRunner = new DelayedTaskScheduler();

    /**
     * Called near the end of setupToolbar, after the recycler and adapter are attached, because
     * the watchers below use the recycler and the presenter.
     */
    private final void setupListeners() {
        ((SwipeRefreshLayout)_$_findCachedViewById(R.id.swipeRefresh)).setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)this);
        // The refresh listener stays attached, but the swipe layout is disabled right away, so its
        // own gesture starts no refresh here.
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)_$_findCachedViewById(R.id.swipeRefresh);
        Intrinsics.checkExpressionValueIsNotNull(swipeRefresh, "swipeRefresh");
        swipeRefresh.setEnabled(false);
        ((ImageButton)_$_findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener)this);
        ((EditText)_$_findCachedViewById(R.id.searchTextEditText)).addTextChangedListener((TextWatcher)(new TextWatcher() {
            @Override
            public void afterTextChanged( final Editable editable) {
                // Throws if the framework passes null.
                Intrinsics.checkParameterIsNotNull(editable, "s");
                ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).setPullToRefreshEnabled(editable.toString().length() == 0);
                // Debounce the search while the user is typing
                getDelayedTaskRunner(NewConversationActivity.this).schedule(Void.class, (Runnable)(new Runnable() {

                    @Override
                    public final void run() {
                        // Reads editable only when the task runs, so the search uses the text as
                        // it stands 300 ms later, not as it was when the task was scheduled.
                        UserSearchPresenter searchPresenter = getPresenter(NewConversationActivity.this) ;
                        if(searchPresenter != null) {
                            searchPresenter.searchUsers(editable.toString(), true);
                        }

                    }
                }), 300, TimeUnit.MILLISECONDS);
                // The clear button tracks the box's current text: typing "a" makes the length 1
                // and shows it, while clearing back to "" gives length 0 and passes false.
                EditText searchText = (EditText)_$_findCachedViewById(R.id.searchTextEditText);
                Intrinsics.checkExpressionValueIsNotNull(searchText, "searchTextEditText");
                CharSequence text = searchText.getText();
                Intrinsics.checkExpressionValueIsNotNull(text, "searchTextEditText.text");
                if(text.length() > 0) {
                    ImageView clearButton = (ImageView)_$_findCachedViewById(R.id.clearSearchConvo);
                    Intrinsics.checkExpressionValueIsNotNull(clearButton, "clearSearchConvo");
                    ViewUtilsKt.setVisibleIf((View)clearButton, true);
                } else {
                    ImageView clearButton = (ImageView)_$_findCachedViewById(R.id.clearSearchConvo);
                    Intrinsics.checkExpressionValueIsNotNull(clearButton, "clearSearchConvo");
                    ViewUtilsKt.setVisibleIf((View)clearButton, false);
                }

            }

            // Only afterTextChanged acts; this callback just checks its argument for null.
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {
                Intrinsics.checkParameterIsNotNull(s, "s");
            }

            // Only afterTextChanged acts; this callback just checks its argument for null.
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {
                Intrinsics.checkParameterIsNotNull(s, "s");
            }
        }));
        ((EditText)_$_findCachedViewById(R.id.searchTextEditText)).setOnEditorActionListener((TextView.OnEditorActionListener)(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction( TextView textView,  int id,  KeyEvent event) {
                // Only the Done action is consumed: it hides the keyboard and returns true. Any
                // other action returns false, so the default editor handling still runs.
                if(id !=  EditorInfo.IME_ACTION_DONE) {
                    return false;
                }else {
                    Intrinsics.checkExpressionValueIsNotNull(textView, "textView");
                    ViewUtilsKt.hideKeyboard((View)textView, (Context)NewConversationActivity.this);
                    return true;
                }
            }
        }));
        ((ImageView)_$_findCachedViewById(R.id.clearSearchConvo)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            // Setting empty text goes back through afterTextChanged. That hides this button, turns
            // pull-to-refresh back on and schedules a search with empty text.
            @Override
            public final void onClick( View it) {
                ((EditText)_$_findCachedViewById(R.id.searchTextEditText)).setText((CharSequence)"");
            }
        }));
    }

    /**
     * Pull-to-refresh reloads the full user list rather than repeating the current search text.
     */
    @Override
    public void onRefresh() {
       UserSearchPresenter searchPresenter = this.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        searchPresenter.loadUsers();
    }

    @Override
    public void onListChanged() {
        // The recycler may be absent, in which case nothing happens.
        EyesUpRecyclerView  recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        if(recycler != null) {
            List contacts;
            int size;
            // A missing adapter or a null visible list counts as 0. For example, 5 visible
            // contacts pass size 5 with state 3.
            if (this.adapter != null && (contacts = adapter.getVisibleContacts()) != null) {
                size = contacts.size();
            } else {
                size = 0;
            }

            EyesUpRecyclerView.updateViewStateDefault(recycler, 3, false,size, 2, (Object)null);
        }
    }

    /**
     * The tapped user goes to the presenter. Its showUserDetail decides what happens next, which
     * includes the showUser callback below.
     */
    @Override
    public void onItemClick(View  view,
                            int  position,
                            User  data) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(data, "data");
        UserSearchPresenter searchPresenter = this.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        searchPresenter.showUserDetail(data);
    }

    /**
     * Opens the chat with the user's id, friend flag and names, then finishes so this screen does
     * not stay behind the chat.
     */
    @Override
    public void showUser(User user) {
        Intrinsics.checkParameterIsNotNull(user, "user");
        String userId = user.get_id();
        // A user without an id still opens a chat, with an empty id string.
        if(userId == null ) {
                userId = "";
        }

        boolean isFriend = user.isFriend();
        String fullName = user.getFullName();
        String firstName = user.getFirstName();
        IntentsKt.openChatWithUser(this, userId, Boolean.valueOf(isFriend), fullName, firstName);
        finish();
    }

    /**
     * Replaces the adapter's contacts wholesale. A null list leaves the adapter unchanged, but the
     * view state and spinner below are still updated.
     */
    @Override
    public void showUsers( List<? extends User> users,
                          boolean hasMore,
                          boolean isCache) {
        if(users != null) {
            if(adapter != null) {
                // Keeps only users whose isAvailable is true. For example, 4 users of which 1 is
                // unavailable give 3 contacts.
                Collection available = (Collection)(new ArrayList());
                for (User it : users) {
                    if (it.isAvailable()) {
                        available.add(it);
                    }
                }
                adapter.setContacts((List) available);
            }
        }


        // The adapter's item count, not the size of the incoming list, decides the state.
        int count = adapter != null?adapter.getItemCount():0;
        EyesUpRecyclerView recycler;
        // State 6 is chosen only when the data came from cache and nothing is shown. For example,
        // cached with 0 items gives 6, while network data with 0 items or cached with 2 gives 3.
        if(isCache && count == 0) {
            recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
            if(recycler != null) {
                recycler.updateViewState(6, hasMore, count);
            }
        } else {
            recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
            if(recycler != null) {
                recycler.updateViewState(3, hasMore, count);
            }
        }

        // Throws if the swipe layout is missing; otherwise it ends any running refresh spinner.
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)_$_findCachedViewById(R.id.swipeRefresh);
        Intrinsics.checkExpressionValueIsNotNull(swipeRefresh, "swipeRefresh");
        swipeRefresh.setRefreshing(false);
    }

    /**
     * true shows the load-more progress. false puts the recycler in state 1 with count 0 and the
     * same default mask used elsewhere.
     */
    @Override
    public void setLoading( boolean isLoading) {
        if(isLoading) {
            ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).updateLoadMoreProgress(true);
        } else {
            EyesUpRecyclerView recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
            if(recycler != null) {
                EyesUpRecyclerView.updateViewStateDefault(recycler, 1, false,0, 2, (Object)null);
            }
        }

    }

    /**
     * Adds to the existing contacts instead of replacing them, applying the same availability
     * filter as showUsers.
     */
    @Override
    public void appendUsers( List<? extends User> users,
                            boolean hasMore, boolean isCache) {
        if(adapter != null) {
            List contacts;
            if(users != null) {
                    Collection available = (Collection)(new ArrayList());
                    Iterator iterator = users.iterator();
                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        User it = (User)element;
                        if (it.isAvailable()) {
                            available.add(element);
                        }
                    }
                    contacts = (List) available;
            } else {
                contacts = null;
            }

            // With an adapter present, a null users list ends here as a NullPointerException
            // before the adapter is touched. Without an adapter the list is not inspected at all.
            if(contacts == null) {
                Intrinsics.throwNpe();
            }

            adapter.addContacts((List) contacts);
        }


        // Runs whether or not anything was appended, clearing both the load-more progress and the
        // loading flag.
        this.stopLoadingMore();
        int count = adapter != null?adapter.getItemCount():0;
        EyesUpRecyclerView recycler;
        // Same state rule as showUsers. Unlike showUsers, it returns early when the recycler is
        // missing and does not touch the swipe spinner.
        if(isCache && count == 0) {
            recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
            if(recycler == null) {
                return;
            }
            recycler.updateViewState(6, hasMore, count);

        } else {
            recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
            if(recycler == null) {
                return;
            }
            recycler.updateViewState(3, hasMore, count);
        }

    }

    /**
     * Called from the recycler's empty view, registered at the end of setupToolbar. It does
     * nothing unless the activity is active, and any exception while building or showing the sheet
     * is printed, not rethrown.
     */
    @Override
    public void onEmptyAction() {
        try {
            if(this.isActivityActive()) {
                // Two entries with a titled header, and one icon value per entry.
                int[] items = new int[]{R.string.mobile_contact, R.string.dashboard_suggested};
                BottomMenuFragment.MenuSheetFactory factory = BottomMenuFragment.MenuSheetFactory;
                String title = this.getString(R.string.friends_add);
                Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.friends_add)");
                int[] icons = new int[]{0, 0};
                BottomMenuFragment menu;
                menu = factory.newInstanceWithTitle(items, title, icons);
                menu.setItemClickListener((BottomMenuFragment.ItemClickListener)(new BottomMenuFragment.ItemClickListener() {

                    @Override
                    public void onItemClick( int id) {
                        // Ids 0 and 1 are handled; any other id does nothing.
                        switch(id) {
                            case 0:
                                IntentsKt.openInviteFriends(NewConversationActivity.this);
                                break;
                            case 1:
                                // The redirect event is posted on the default EventBus before this
                                // screen finishes.
                                EventBus eventBus = EventBus.getDefault();
                                DashboardRedirectEvent event = new DashboardRedirectEvent(false);
                                eventBus.post(event);
                                finish();
                                break;
                        }

                    }
                }));
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "supportFragmentManager");
                menu.show(fragmentManager, "user");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the message in a dialog whose buttons run no action here, and only while the activity
     * is active. Exceptions from showing it are printed, not rethrown.
     */
    @Override
    public void showError( String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");

        try {
            if(this.isActivityActive()) {
                AlertDialogFragment dialog = AlertDialogFragment.newTextInstance(message, 1, "", true);
                NoOpDialogListener listener = new NoOpDialogListener();

                dialog.setListener((AlertDialogFragment.ButtonListener)listener);
                dialog.show(this.getSupportFragmentManager(), "error");
                Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
                // Applied to the same instance after show. With false, back presses and taps
                // outside do not dismiss the dialog.
                dialog.setCancelable(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the recycler's load-more behaviour on or off; it does not touch the swipe layout.
     */
    @Override
    public void setRefreshing3(boolean enable) {
        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).setLoadingMoreEnable(enable);
    }

    /**
     * Returns the view for an id and stores it in the map. A null lookup is stored too, but it
     * reads back as null, so the next call calls findViewById again.
     */
    public View _$_findCachedViewById(int id) {
        if(this.viewCache25 == null) {
            this.viewCache25 = new HashMap();
        }

        View view = (View)this.viewCache25.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache25.put(id, view);
        }

        return view;
    }

    /**
     * Registered on the toolbar's left button in setupListeners. It runs the base class handling
     * first and then passes the clicked view's id to the presenter.
     */
    @Override
    public void onClick( View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        super.onClick(v);
        UserSearchPresenter searchPresenter = this.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        searchPresenter.onToolbarButtonClick(v.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupToolbar or any view lookup can find its views.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_conversation);
        Window window = this.getWindow();
        // SOFT_INPUT_ADJUST_PAN
        window.setSoftInputMode(32);
            Lifecycle lifecycle = this.getLifecycle();
            Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
            // The presenter gets this activity both as Context and as its UsersView, plus the
            // lifecycle.
            UserSearchPresenter searchPresenter = new UserSearchPresenter((Context)this, (UsersView)this, lifecycle);
            this.presenter = searchPresenter;
            // The field was just assigned, so these checks cannot throw here.
            searchPresenter = this.presenter;
            if(searchPresenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("presenter");
            }

            // restart runs before register. register is undone by unregister in onDestroy.
            searchPresenter.restart();
            searchPresenter = this.presenter;
            if(searchPresenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("presenter");
            }

            searchPresenter.register();
    }

    @Override
    protected void onDestroy() {
        // Balances the register call made in onCreate.
        super.onDestroy();
        UserSearchPresenter searchPresenter = this.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        searchPresenter.unregister();
    }

    /**
     * Styles the toolbar, configures two recycler placeholders, wires the presenter, layout
     * manager, adapter and divider, and then the listeners. It needs the presenter from onCreate,
     * or the reads below throw.
     */
    @Override
    public void setupToolbar() {
        this.setToolbar((Toolbar)_$_findCachedViewById(R.id.toolbar));
        ((Toolbar)this._$_findCachedViewById(R.id.toolbar)).setBackgroundResource(R.drawable.shape_line_bottom);
        this.setToolbarLeftIcon(R.drawable.back_icon_selector);
        this.setTitleRes(R.string.new_message);
        this.setTitleColor(R.color.black);
        this.showTitleView();
        // Placeholder for an empty contact list, with an action button. The trailing mask and null
        // follow the recycler's default-argument helper.
        EyesUpRecyclerView recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        if(recycler != null) {
            String title = this.getString(R.string.empty_contact_title);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.empty_contact_title)");
            String description = this.getString(R.string.empty_contact_description);
            Intrinsics.checkExpressionValueIsNotNull(description, "getString(R.string.empty_contact_description)");
            String buttonTitle = this.getString(R.string.empty_feed_button_title);
            Intrinsics.checkExpressionValueIsNotNull(buttonTitle, "getString(R.string.empty_feed_button_title)");
            // The mask selects which arguments take their default values
            EyesUpRecyclerView.configureEmptyViewDefault(recycler, "empty_friends.json", title, description, buttonTitle, R.drawable.shape_round_blue_normal, R.color.text_empty_blue_selector, true,false, false, false, 896, (Object)null);
        }

        // Second placeholder, for empty search results. It has no button title, zero resource ids
        // and its own mask.
        recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        if(recycler != null) {
            String searchTitle = this.getString(R.string.empty_friends_search_title);
            Intrinsics.checkExpressionValueIsNotNull(searchTitle, "getString(R.string.empty_friends_search_title)");
            String searchDescription = this.getString(R.string.empty_friends_search_description);
            Intrinsics.checkExpressionValueIsNotNull(searchDescription, "getString(R.string.empty\u2026iends_search_description)");
            EyesUpRecyclerView.configureCustomizeViewDefault(recycler, "empty_friends.json", searchTitle, searchDescription, (String)null, 0, 0,false, false, false, 440, (Object)null);
        }

        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).setLoadingMoreEnable(true);
        // The presenter serves as both the pull listener and the refresh listener of the recycler.
        EyesUpRecyclerView listView = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        UserSearchPresenter searchPresenter = this.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        listView.setPullEventListener((EyesUpRecyclerView.PullEventListener)searchPresenter);
        listView = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        searchPresenter = this.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        listView.setRefreshEventListener((EyesUpRecyclerView.RefreshEventListener)searchPresenter);
        Context context = (Context)this;
        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).setLinearLayoutManager(new EyesUpLinearLayoutManager(context));
        // The adapter is created and attached before setupListeners, so early text callbacks and
        // onListChanged see it.
        this.adapter = new ContactListAdapter(context, (ContactListAdapter.ContactListener)this, this.getGlideRequestManager());
        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).addItemDecoration((RecyclerView.ItemDecoration)(new ListDividerDecoration(context)));
        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).setAdapter((RecyclerView.Adapter)this.adapter);
        this.setupListeners();
        // Registers onEmptyAction for the empty view's button.
        recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        if(recycler != null) {
            recycler.setOnEmptyListener((EyesUpRecyclerView.OnEmptyListener)this);
        }

    }

    @Override
    public void hideEmpty() {
        EyesUpRecyclerView recycler = (EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler);
        if(recycler != null) {
            // Moves the recycler to state 3 (the list, or its empty view) using the adapter's current item count, and stops any
            // refresh spinner.
            EyesUpRecyclerView.updateViewStateDefault(recycler, 3, false, this.adapter != null?adapter.getItemCount():0, 2, (Object)null);
        }

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)_$_findCachedViewById(R.id.swipeRefresh);
        Intrinsics.checkExpressionValueIsNotNull(swipeRefresh, "swipeRefresh");
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Called at the end of every appendUsers.
     */
    public void stopLoadingMore() {
        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).updateLoadMoreProgress(false);
        ((EyesUpRecyclerView)_$_findCachedViewById(R.id.recycler)).setLoadingMore(false);
    }

    /**
     * Shows the connection banner on the root layout.
     */
    @Override
    public void showConnectedState() {
        this.showConnected((LinearLayout)_$_findCachedViewById(R.id.coordinatorLayout));
    }

    /**
     * Shows the disconnected banner on the same root layout.
     */
    @Override
    public void showDisconnectedState() {
        this.showDisconnected((LinearLayout)_$_findCachedViewById(R.id.coordinatorLayout));
    }

    /**
     * Static accessor that the anonymous text watcher uses to reach the private scheduler.
     */
    public static final DelayedTaskScheduler getDelayedTaskRunner( NewConversationActivity activity) {
        return activity.delayedTaskRunner;
    }

    /**
     * Never returns null: it throws if onCreate has not assigned the presenter yet.
     */
    public static final UserSearchPresenter getPresenter( NewConversationActivity activity) {
        UserSearchPresenter searchPresenter = activity.presenter;
        if(searchPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        return searchPresenter;
    }
}
