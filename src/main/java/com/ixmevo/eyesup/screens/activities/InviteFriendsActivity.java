/*
 * Shows the device's contacts as a searchable list in which each entry can be invited by text
 * message, followed, unfollowed after a confirmation, or opened in a chat. The activity is the
 * view half of a ContactsPresenter: onCreate builds the presenter before setupViews, because the
 * recycler's pull and scroll events go straight to it, and the presenter drives the screen back
 * through ContactsView2 callbacks such as showUsers, showList, showEmptyContacts and
 * showNoSearchResults. The contacts permission is tracked with the initialized,
 * permissionRequesting and contactsLoaded flags, and onResume reads them to decide whether to ask
 * again or to load the list. Follow and unfollow taps share the followInProgress flag and a
 * countdown timer, so only one such action is accepted per timer period. Leaving the screen opens
 * the main tab when the previous screen was "SignupSuccessfulActivity", and otherwise just
 * finishes.
 */
package com.ixmevo.eyesup.screens.activities;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.ListDividerDecoration;
import com.ixmevo.eyesup.adapters.SuggestAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.labels.TimerConfig;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.presenters.ContactsPresenter;
import com.ixmevo.eyesup.presenters.MainActivityPresenter;
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment;
import com.ixmevo.eyesup.screens.views.ContactsView2;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the adapter, recycler, search view and alert dialog listener interfaces, so this one
 * instance receives every UI callback. Its own onPositiveClick and onNegativeClick answer the
 * settings dialog from showTitle, while the unfollow dialog gets a separate anonymous listener.
 */
public final class InviteFriendsActivity extends BaseActivity implements View.OnClickListener, SuggestAdapter.ActionListener, SuggestAdapter.ContactClickListener, EyesUpRecyclerView.RefreshEventListener, EyesUpSearchView.SearchListener, AlertDialogFragment.ButtonListener, ContactsView2 {
    /**
     * Single shared instance of the companion, which holds no state.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Key under which onFollowersClick puts the invite text into the SMS intent.
     */
    private static String smsBodyKey = "sms_body";
    /**
     * Prefixed to the contact's phone number to build the URI that onFollowersClick opens.
     */
    private static String smsScheme = "sms:";
    /**
     * Set to true by loadContacts, and nothing in this class sets it back to false, so after the
     * permission is granted onResume loads the contacts at most once per activity instance.
     */
    private boolean contactsLoaded;

    /**
     * Assigned in onCreate. Every use checks it and throws UninitializedPropertyAccessException if
     * it is still null, so any presenter-dependent call made before onCreate fails at once.
     */
    public ContactsPresenter presenter;
    /**
     * True from a follow or unfollow tap until followTimer finishes. While it is true, further
     * taps only show the follow_error toast.
     */
    private boolean followInProgress;
    /**
     * Set to true in onCreate and cleared in onPositiveClick when the user is sent to the app
     * settings. onResume requests the permission by itself only while this is false.
     */
    private boolean initialized;
    /**
     * Marks a contacts permission request as outstanding. It is set by requestContacts and by
     * onResume, and cleared by either button of the settings dialog.
     */
    private boolean permissionRequesting;
    private SuggestAdapter adapter;
    /**
     * Maps view ids to the views found by findCachedViewById. It is created lazily on the first
     * lookup.
     */
    private HashMap viewCache;
    /**
     * Filled from the "mobile_search" extra and may become null there. setupToolbar treats null
     * and empty alike.
     */
    private String mobileSearch = "";
    private String searchQuery = "";
    /**
     * Compared with "SignupSuccessfulActivity" on back press, in handleBackNavigation and on the
     * negative dialog button, to choose between opening the main screen and finishing.
     */
    private String previousActivity = "";

    /**
     * When mobileSearch is null or empty (TextUtils.isEmpty accepts both), the right side shows
     * the "done" text and the left button is made invisible; otherwise only a back icon is set on
     * the left. The bottom line background, the title text and the black title colour are applied
     * in both cases.
     */
    private final void setupToolbar() {
        setToolbar((Toolbar) findCachedViewById(R.id.toolbar));
        if (TextUtils.isEmpty(this.mobileSearch)) {
            setToolbarRightText(R.string.done);
            ImageButton leftButton = (ImageButton) this.findCachedViewById(R.id.toolbarLeftButton);
            if (leftButton != null) {
                ViewUtilsKt.makeInvisible(leftButton);
            }
        } else {
            setToolbarLeftIcon(R.drawable.back_icon);
        }

        ((Toolbar) this.findCachedViewById(R.id.toolbar)).setBackgroundResource(R.drawable.shape_line_bottom);
        showTitleView();
        setTitleRes(R.string.mobile_contact);
        setTitleColor(R.color.black);
    }

    /**
     * Configures the two empty-state panels, one for no contacts and one for a search with no
     * match, and hides both until a show method reveals them. The no-search panel's create button
     * is hidden, and its animation is started here rather than when the panel appears.
     */
    private final void setupEmptyStates() {
        View emptyMobile = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobile, "emptyMobileContacts");
        ViewUtilsKt.hide(emptyMobile);
        View emptyMobileImage = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileImage, "emptyMobileContacts");
        ((ImageView) emptyMobileImage.findViewById(R.id.emptyErrorAnimationView)).setImageResource(R.drawable.empty_mobile_contacts);
        View emptyMobileTitleHolder = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileTitleHolder, "emptyMobileContacts");
        TextView emptyMobileTitle = (TextView) emptyMobileTitleHolder.findViewById(R.id.emptyErrorTitleText);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileTitle, "emptyMobileContacts.emptyErrorTitleText");
        emptyMobileTitle.setText(getString(R.string.empty_mobile_contact_title));
        View emptyMobileDescriptionHolder = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileDescriptionHolder, "emptyMobileContacts");
        TextView emptyMobileDescription = (TextView) emptyMobileDescriptionHolder.findViewById(R.id.emptyErrorDescriptionText);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileDescription, "emptyMobileContacts.emptyErrorDescriptionText");
        emptyMobileDescription.setText(getString(R.string.empty_mobile_contact_description));
        View noSearch = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearch, "noSearchFound");
        ViewUtilsKt.hide(noSearch);
        View noSearchAnimationHolder = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchAnimationHolder, "noSearchFound");
        ((LottieAnimationView) noSearchAnimationHolder.findViewById(R.id.emptyAnimationView)).setAnimation("empty_search.json");
        View noSearchTitleHolder = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchTitleHolder, "noSearchFound");
        TextView noSearchTitle = (TextView) noSearchTitleHolder.findViewById(R.id.emptyTitleText);
        Intrinsics.checkExpressionValueIsNotNull(noSearchTitle, "noSearchFound.emptyTitleText");
        noSearchTitle.setText(getString(R.string.empty_search_title));
        View noSearchDescriptionHolder = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchDescriptionHolder, "noSearchFound");
        TextView noSearchDescription = (TextView) noSearchDescriptionHolder.findViewById(R.id.emptyDescriptionText);
        Intrinsics.checkExpressionValueIsNotNull(noSearchDescription, "noSearchFound.emptyDescriptionText");
        noSearchDescription.setText(getString(R.string.empty_search_description));
        View noSearchButtonHolder = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchButtonHolder, "noSearchFound");
        Button createButton = (Button) noSearchButtonHolder.findViewById(R.id.createButton);
        Intrinsics.checkExpressionValueIsNotNull(createButton, "noSearchFound.createButton");
        ViewUtilsKt.hide(createButton);
        View noSearchAnimationHolder2 = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchAnimationHolder2, "noSearchFound");
        ((LottieAnimationView) noSearchAnimationHolder2.findViewById(R.id.emptyAnimationView)).playAnimation();
    }

    /**
     * Static accessor used from the unfollow dialog's anonymous listener to reach the adapter.
     */
    public static final SuggestAdapter getAdapter(InviteFriendsActivity inviteFriendsActivity) {
        return inviteFriendsActivity.adapter;
    }

    /**
     * Static setter used by followTimer's onFinish to release the follow lock.
     */
    public static final void setFollowInProgress(InviteFriendsActivity inviteFriendsActivity, boolean followInProgress) {
        inviteFriendsActivity.followInProgress = followInProgress;
    }


    /**
     * Switches to the loading state and marks the contacts as loaded before asking the presenter
     * to count them. Because the flag is set before any answer arrives, an onResume that comes
     * while loading does not start a second load.
     */
    @Override
    public void loadContacts() {
        showLoading();
        contactsLoaded = true;
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.countContacts();
    }

    /**
     * Opens the main screen on the tab position held by MainActivityPresenter and the dashboard's
     * first tab index. If that call throws anything, the code falls back to starting MainActivity
     * with a cleared task. finish runs on both paths, so this screen does not stay in the back
     * stack.
     */
    @Override
    public void openMainScreen() {
        try {
            IntentsKt.openMainTab((Context) this, MainActivityPresenter.Companion.getTabPosition(), DashboardFragment.COMPANION.getFirstTabIndex());
            finish();
        } catch (Exception e) {
            IntentsKt.openActivityClearingTask((Context) this, MainActivity.class);
            finish();
        }

    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onConnected() {
        showConnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    @Override
    public void onDisconnected() {
        showDisconnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    @Override
    public void handleBackNavigation() {
        if (Intrinsics.areEqual(this.previousActivity, "SignupSuccessfulActivity")) {
            openMainScreen();
        } else {
            finish();
        }
    }

    @Override
    public int showUsers(List<? extends User> response) {
        Intrinsics.checkParameterIsNotNull(response, "response");
        ArrayList<User> users = (ArrayList) response;
        SuggestAdapter suggestAdapter = adapter;
        if (suggestAdapter != null) {
            suggestAdapter.setUsers(users);
        }

        SuggestAdapter listAdapter = adapter;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        showList();
        EyesUpRecyclerView progressRecycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (progressRecycler != null) {
            progressRecycler.updateLoadMoreProgress(false);
        }
        EyesUpRecyclerView loadingRecycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (loadingRecycler != null) {
            loadingRecycler.setLoadingMore(false);
        }
        EyesUpRecyclerView forceRecycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (forceRecycler != null) {
            forceRecycler.setForceLoadMore(false);
        }

        return ((Collection) response).size();
    }

    @Override
    public void onFriendshipRequested(int position, final User user) {
        Intrinsics.checkParameterIsNotNull(user, "user");
        if (!followInProgress) {
            followInProgress = true;
            followTimer.start();
            if (this.isActivityActive()) {
                try {

                    StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                    String string = getString(R.string.unfollow_message);
                    Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.unfollow_message)");
                    Object[] args = {user.getFirstName()};
                    String message = String.format(string, Arrays.copyOf(args, args.length));
                    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");

                    final AlertDialogFragment dialog = AlertDialogFragment.newTextInstanceWithLabels(message, 2, R.string.unfollow, R.string.cancel_, "", true);
                    Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
                    dialog.setCancelable(true);
                    dialog.setListener(new AlertDialogFragment.ButtonListener() {
                        @Override
                        public void onPositiveClick(String tag) {
                            Intrinsics.checkParameterIsNotNull(tag, "tag");
                            ContactsPresenter presenter = getPresenter();
                            String userId = user.get_id();
                            presenter.updateFriend(userId == null ? "" : userId, false);
                            SuggestAdapter suggestAdapter = InviteFriendsActivity.getAdapter(InviteFriendsActivity.this);
                            if (suggestAdapter != null) {
                                suggestAdapter.setFollowing(position, user, false);
                            }
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick(String tag) {
                            Intrinsics.checkParameterIsNotNull(tag, "tag");
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A tap while the lock is held only shows the follow_error toast, and the timer is not
            // restarted.
            setLevel(R.string.follow_error);
        }

    }

    @Override
    public void onFollowersClick(View view, User contact) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(contact, "contact");

        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(smsScheme + contact.getPhone()));
            intent.putExtra(smsBodyKey, this.getString(R.string.invite_message));
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (this.isActivityActive()) {
                Toast.makeText((Context) this, R.string.sms_contacts_app, 0).show();
            }
        }

    }

    @Override
    public void setLoadingEnabled(Boolean enabled) {
        this.setLoadingEnabled(enabled.booleanValue());
    }

    /**
     * Turns load-more on or off and, whatever the value, stops the pull-to-refresh spinner.
     */
    public void setLoadingEnabled(boolean enabled) {
        EyesUpRecyclerView loadingRecycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (loadingRecycler != null) {
            loadingRecycler.setLoadingMoreEnable(enabled);
        }

        EyesUpRecyclerView refreshRecycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (refreshRecycler != null) {
            refreshRecycler.setRefreshing(false);
        }

    }

    @Override
    public boolean onFollowRequested(User user) {
        Intrinsics.checkParameterIsNotNull(user, "user");
        if (!followInProgress) {
            followInProgress = true;
            followTimer.start();
            String userId = user.get_id();
            if (userId != null) {
                ContactsPresenter contactsPresenter = presenter;
                if (contactsPresenter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("presenter");
                }
                contactsPresenter.updateFriend(userId, true);
            }

            return true;
        } else {
            setLevel(R.string.follow_error);
            return false;
        }
    }


    @Override
    public void onPositiveClick(String tag) {
        this.initialized = false;
        this.permissionRequesting = false;
        MediaUtils.openAppSettings((Context) this);
    }

    @Override
    public void onSearchQueryChanged(String query, boolean z) {
        Intrinsics.checkParameterIsNotNull(query, "query");
        searchQuery = query;
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.search(query);
    }

    @Override
    public void onUserSelected(User user) {
        Intrinsics.checkParameterIsNotNull(user, "user");
        IntentsKt.openChatWithUser(this, user.get_id(), user.isFriend(), user.getFullName(), user.getFirstName());
    }

    @Override
    public void onNegativeClick(String tag) {
        this.permissionRequesting = false;
        if (Intrinsics.areEqual(previousActivity, "SignupSuccessfulActivity")) {
            openMainScreen();
        } else {
            this.finish();
        }
    }

    @Override
    public void updateUser(User user) {
        Intrinsics.checkParameterIsNotNull(user, "user");
        SuggestAdapter suggestAdapter = this.adapter;
        if (suggestAdapter != null) {
            suggestAdapter.updateUser(user);
        }
    }

    @Override
    public void showError(String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        if (this.isActivityActive()) {
            IntentsKt.showToast(this, message);
        }
    }

    @Override
    public void onSearchSubmitted(String query) {
        Intrinsics.checkParameterIsNotNull(query, "query");
    }

    @Override
    public void setLevel(int stringRes) {
        if (this.isActivityActive()) {
            if (stringRes > -1) {
                String message = this.getString(stringRes);
                Intrinsics.checkExpressionValueIsNotNull(message, "getString(stringRes)");
                IntentsKt.showToast(this, message);
            }
        }
    }

    @Override
    public void showEmpty() {
        ProgressBar progressBar = (ProgressBar) findCachedViewById(R.id.loadingProgress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "loadingProgress");
        ViewUtilsKt.hide(progressBar);
    }

    @Override
    public void showTitle(int messageRes) {
        if (this.isActivityActive()) {
            try {
                AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithLabels(messageRes, 1, R.string.go_to_settings, R.string.cancel_, "", true);
                dialog.show(this.getSupportFragmentManager(), "error");
                dialog.setListener((AlertDialogFragment.ButtonListener) this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public View findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);

            this.viewCache.put(viewId, view);
        }
        return view;
    }


    @Override
    public void onClearClicked() {
    }

    @Override
    public void onBackPressed() {
        if (Intrinsics.areEqual(this.previousActivity, "SignupSuccessfulActivity")) {
            this.openMainScreen();
        } else {
            this.finish();
        }

    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkParameterIsNotNull(view, "v");
        super.onClick(view);
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.onToolbarClick(view.getId());
    }

    // Blocks repeated follow actions until the timer has finished.
    private final CountDownTimer followTimer = new CountDownTimer(TimerConfig.MAX_TIMER_SPAM_FOLLOW, TimerConfig.TIMER_INTEVAL) {
        @Override
        public void onFinish() {
            // Runs once MAX_TIMER_SPAM_FOLLOW has elapsed since start and releases the lock.
            // onTick does nothing, so TIMER_INTEVAL only sets how often the empty tick fires.
            InviteFriendsActivity.setFollowInProgress(InviteFriendsActivity.this, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_invite_friends);
        PreferenceStore.INSTANCE.clearUserData((Context) this);
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();

        if (extras != null) {
            mobileSearch = extras.getString("mobile_search");
        }
        if (getIntent().hasExtra("prev_activity")) {
            // Intent.hasExtra is true only when extras exist and contain the key, so extras is not
            // null on this line.
            String preActivity = extras.getString("prev_activity");
            Intrinsics.checkExpressionValueIsNotNull(preActivity, "extras.getString(Consts.EXTRA_PREV_ACTIVITY)");
            previousActivity = preActivity;
        }
        // Keeps onResume from requesting the permission by itself until onPositiveClick clears the
        // flag.
        initialized = true;

        Activity context = this;
        ContactsView2 activityView = this;
        Lifecycle lifecycle = getLifecycle();
        Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
        // The presenter has to exist before setupViews, which registers it as the recycler's pull
        // and scroll listener and would otherwise throw. The first refresh runs only after the
        // views are wired.
        presenter = new ContactsPresenter((Context) context, activityView, lifecycle);
        setupViews();
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.unregisterBus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkParameterIsNotNull(permissions, "permissions");
        Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!MediaUtils.hasContactsPermission((Context) this) && !this.initialized && !this.permissionRequesting) {
            this.permissionRequesting = true;
            this.requestContacts();
        } else if (MediaUtils.hasContactsPermission((Context) this) && !this.contactsLoaded) {
            ContactsPresenter contactsPresenter = presenter;
            if (contactsPresenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("presenter");
            }
            contactsPresenter.reset();
            this.loadContacts();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        contactsPresenter.registerBus();
    }

    /**
     * Used by the unfollow dialog's listener. It throws if called before onCreate has assigned the
     * presenter.
     */
    public final ContactsPresenter getPresenter() {
        ContactsPresenter contactsPresenter = presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        return contactsPresenter;
    }

    @Override
    public void setupViews() {
        this.setupToolbar();
        TextView rightButton = (TextView) this.findCachedViewById(R.id.toolbarRightTextButton);
        InviteFriendsActivity listener = this;
        View.OnClickListener clickListener = (View.OnClickListener) this;
        rightButton.setOnClickListener(clickListener);
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener(clickListener);
        ((EyesUpSearchView) this.findCachedViewById(R.id.listSearch)).setHint(R.string.search_mobile_contacts);
        ((EyesUpSearchView) this.findCachedViewById(R.id.listSearch)).setSearchListener((EyesUpSearchView.SearchListener) listener);
        ((EyesUpSearchView) this.findCachedViewById(R.id.listSearch)).setTypingState(0);
        Context context = (Context) this;
        adapter = new SuggestAdapter(context, new ArrayList<User>(), (SuggestAdapter.ActionListener) this, this.getGlideRequestManager(), (SuggestAdapter.ContactClickListener) this
        );
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setLayoutManager((RecyclerView.LayoutManager) (new EyesUpLinearLayoutManager(context, 1, false)));
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setHasFixedSize(true);
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setAdapter((RecyclerView.Adapter) this.adapter);
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        Intrinsics.checkExpressionValueIsNotNull(recyclerSuggest, "recyclerSuggest");
        // The animator goes on the inner RecyclerView found under eyesUpRecycler. If that view is
        // absent, the default animator stays.
        RecyclerView innerRecycler = (RecyclerView) recyclerSuggest.findCachedView(R.id.eyesUpRecycler);
        if (innerRecycler != null) {
            innerRecycler.setItemAnimator((RecyclerView.ItemAnimator) (new CommentItemAnimator()));
        }

        EyesUpRecyclerView recyclerView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        // This read relies on onCreate having assigned the presenter before calling setupViews.
        ContactsPresenter contactsPresenter = this.presenter;

        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        recyclerView.setPullEventListener((EyesUpRecyclerView.PullEventListener) contactsPresenter);
        recyclerView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        contactsPresenter = this.presenter;
        if (contactsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }

        recyclerView.setOnVerticalScrollListener((EyesUpRecyclerView.OnVerticalScrollListener) contactsPresenter);
        recyclerView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (recyclerView != null) {
            recyclerView.setLoadingMoreEnable(true);
        }

        recyclerView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (recyclerView != null) {
            recyclerView.setPullToRefreshEnabled(true);
        }

        recyclerView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (recyclerView != null) {
            // Pull-to-refresh events come back to onRefresh2 in this activity, while pull and
            // scroll events go straight to the presenter.
            recyclerView.setRefreshEventListener(listener);
        }

        recyclerView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (recyclerView != null) {
            recyclerView.addItemDecoration(new ListDividerDecoration(context));
        }

        setupEmptyStates();
    }

    /**
     * Loading state: shows the progress bar and hides the list and all three empty panels.
     */
    public final void showLoading() {
        ProgressBar progressBar = (ProgressBar) findCachedViewById(R.id.loadingProgress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "loadingProgress");
        ViewUtilsKt.show(progressBar);
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) findCachedViewById(R.id.recyclerSuggest);
        Intrinsics.checkExpressionValueIsNotNull(recyclerSuggest, "recyclerSuggest");
        ViewUtilsKt.hide(recyclerSuggest);
        View emptyMobileContacts = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileContacts, "emptyMobileContacts");
        ViewUtilsKt.hide(emptyMobileContacts);
        View noSearchFound = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchFound, "noSearchFound");
        ViewUtilsKt.hide(noSearchFound);
        View emptySearchMobileContacts = findCachedViewById(R.id.emptySearchMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptySearchMobileContacts, "emptySearchMobileContacts");
        ViewUtilsKt.hide(emptySearchMobileContacts);
    }

    @Override
    public void showList() {
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setEmptyErrorVisible(false);
        ProgressBar progressBar = (ProgressBar) findCachedViewById(R.id.loadingProgress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "loadingProgress");
        ViewUtilsKt.hide(progressBar);
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) findCachedViewById(R.id.recyclerSuggest);
        Intrinsics.checkExpressionValueIsNotNull(recyclerSuggest, "recyclerSuggest");
        ViewUtilsKt.show(recyclerSuggest);
        View emptyMobileContacts = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileContacts, "emptyMobileContacts");
        ViewUtilsKt.hide(emptyMobileContacts);
        View noSearchFound = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchFound, "noSearchFound");
        ViewUtilsKt.hide(noSearchFound);
        View emptySearchMobileContacts = findCachedViewById(R.id.emptySearchMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptySearchMobileContacts, "emptySearchMobileContacts");
        ViewUtilsKt.hide(emptySearchMobileContacts);
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).updateLoadMoreProgress(false);
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setRefreshing(false);
    }

    @Override
    public void showEmptyContacts() {
        ProgressBar progressBar = (ProgressBar) findCachedViewById(R.id.loadingProgress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "loadingProgress");
        ViewUtilsKt.hide(progressBar);
        View emptyMobileContacts = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileContacts, "emptyMobileContacts");
        ViewUtilsKt.show(emptyMobileContacts);
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) findCachedViewById(R.id.recyclerSuggest);
        Intrinsics.checkExpressionValueIsNotNull(recyclerSuggest, "recyclerSuggest");
        ViewUtilsKt.hide(recyclerSuggest);
        View emptySearchMobileContacts = findCachedViewById(R.id.emptySearchMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptySearchMobileContacts, "emptySearchMobileContacts");
        ViewUtilsKt.hide(emptySearchMobileContacts);
        View noSearchFound = findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchFound, "noSearchFound");
        ViewUtilsKt.hide(noSearchFound);
    }

    @Override
    public void showNoSearchResults() {
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setEmptyErrorVisible(false);
        ProgressBar progressBar = (ProgressBar) findCachedViewById(R.id.loadingProgress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "loadingProgress");
        ViewUtilsKt.hide(progressBar);
        View emptyMobileContacts = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileContacts, "emptyMobileContacts");
        ViewUtilsKt.hide(emptyMobileContacts);
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) findCachedViewById(R.id.recyclerSuggest);
        Intrinsics.checkExpressionValueIsNotNull(recyclerSuggest, "recyclerSuggest");
        ViewUtilsKt.hide(recyclerSuggest);
        View noSearchFound = this.findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(noSearchFound, "noSearchFound");
        ViewUtilsKt.show(noSearchFound);
    }

    @Override
    public void onRefresh2() {
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        if (recyclerSuggest != null) {
            if (!recyclerSuggest.isRefreshing()) {
                ContactsPresenter contactsPresenter = presenter;
                if (contactsPresenter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("presenter");
                }
                contactsPresenter.refresh();
            }

        }
    }

    @Override
    public void clearList() {
        ProgressBar progressBar = (ProgressBar) findCachedViewById(R.id.loadingProgress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "loadingProgress");
        ViewUtilsKt.hide(progressBar);
        View emptyMobileContacts = findCachedViewById(R.id.emptyMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyMobileContacts, "emptyMobileContacts");
        ViewUtilsKt.hide(emptyMobileContacts);

        SuggestAdapter suggestAdapter = this.adapter;
        if (suggestAdapter != null) {
            suggestAdapter.setUsers(new ArrayList<User>());
        }

        SuggestAdapter listAdapter = this.adapter;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        EyesUpRecyclerView recyclerSuggest = (EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest);
        Intrinsics.checkExpressionValueIsNotNull(recyclerSuggest, "recyclerSuggest");
        ViewUtilsKt.show((View) recyclerSuggest);
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recyclerSuggest)).setEmptyErrorVisible(true);
        View emptyView = this.findCachedViewById(R.id.emptySearchMobileContacts);
        Intrinsics.checkExpressionValueIsNotNull(emptyView, "emptySearchMobileContacts");
        ViewUtilsKt.hide(emptyView);
        emptyView = this.findCachedViewById(R.id.noSearchFound);
        Intrinsics.checkExpressionValueIsNotNull(emptyView, "noSearchFound");
        ViewUtilsKt.hide(emptyView);
    }

    @Override
    public void requestContacts() {
        this.permissionRequesting = true;
        MediaUtils.requestContactsPermission(this, 314);
    }

    /**
     * Holds no members. The public constructor ignores its marker argument and defers to the
     * private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
